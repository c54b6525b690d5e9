/*
 * Timer task that passes each scheduled run on to the menu's tick.
 */
import java.util.TimerTask;

public class FrameTask extends TimerTask {
    public MenuCanvas menu;

    public FrameTask(MenuCanvas menu) {
	this.menu = menu;
    }

    public void run() {
	menu.tick();
    }
}
