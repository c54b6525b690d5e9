/*
 * Turns key actions into a two-way choice on the game controller: actions 2 and 5 flip the
 * selection between 0 and 1, and action 8 confirms it. After arm(), the next key of any kind
 * continues with choice 0 instead.
 */
package unnamed;

public class ChoiceKeyHandler implements KeyHandler {

    private boolean resumePending;
    private GameController game;
    private int toggleIndex = 0;

    public ChoiceKeyHandler(GameController controller) {
        game = controller;
    }

    public void arm() {
        resumePending = true;
    }

    public void keyPressed(int action) {
        if (resumePending) {
            resumePending = false;
            game.continueTurn(0);
            game.render();
            return;
        }
        switch (action) {
            case 2:
            case 5:
                toggleIndex = toggleIndex == 0 ? 1 : 0;
                game.setSelection(toggleIndex);
                break;
            case 8:
                game.continueTurn(toggleIndex);
                // Resetting here makes the next choice start at 0.
                toggleIndex = 0;
                break;
        }
        game.render();
    }

    public void keyReleased(int keyCode) {
    }
}
