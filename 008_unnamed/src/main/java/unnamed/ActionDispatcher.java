/*
 * Maps MIDP game actions to GameController calls: each of the four directions calls the matching
 * move method, and FIRE calls poll. Presses always dispatch, but keyReleased drops FIRE, so
 * GameView's key repeats, which arrive there, never poll again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Forwards game actions to the game controller.
 */
public class ActionDispatcher implements KeyHandler {

	private GameController model;

	public ActionDispatcher(GameController model) {
		this.model = model;
	}

	public void keyPressed(int keyCode) {
		dispatchAction(keyCode);
	}

	public void keyReleased(int keyCode) {
		if (keyCode != Canvas.FIRE) {
			dispatchAction(keyCode);
		}
	}

	private void dispatchAction(int action) {
		// Any other action, including 0 for an unmapped key, is ignored.
		switch (action) {
			case Canvas.UP:
				model.moveUp();
				break;
			case Canvas.LEFT:
				model.moveLeft();
				break;
			case Canvas.RIGHT:
				model.moveRight();
				break;
			case Canvas.DOWN:
				model.moveDown();
				break;
			case Canvas.FIRE:
				model.poll();
				break;
		}
	}
}
