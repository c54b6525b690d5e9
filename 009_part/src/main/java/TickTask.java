/*
 * Forwards each timer run to map.update(); map must be set first.
 */
import java.util.TimerTask;

public class TickTask extends TimerTask {
	public GameCanvas map;
	@Override
	public void run() {
		map.update();
	}
}
