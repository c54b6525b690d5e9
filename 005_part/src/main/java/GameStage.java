/*
 * Contract for a game stage: update, reset, tick with elapsed time, render, key presses and
 * releases, and command handling.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameStage {
    void update();

    void reset();

    void tick(int dt, int elapsed);

    void render(Graphics graphics);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void handleCommand(Command command);
}
