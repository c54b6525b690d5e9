import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameStage {
    void update();

    void reset();

    void pointerPressed(int x, int y);

    void render(Graphics graphics);

    void pointerDragged(int x, int y);

    void pointerReleased(int x, int y);

    void handleCommand(Command command);
}
