import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

// The display the engine draws on and reads keys from (005's GameScreen canvas).
public interface GameEvents {
    void setMidlet(GameMIDlet midlet);

    void setActive(boolean active);

    void setSoftKey(Command command, Image icon);

    void removeSoftKey(Command command);

    /**
     * Maps a raw key code to a Canvas game action. MainScreen compares the result with UP, DOWN
     * and FIRE.
     */
    int getGameAction(int keyCode);

    int getWidth();

    int getHeight();

    void repaint();

    void serviceRepaints();
}
