/*
 * Timer task that forwards each tick to one AnimationController step method chosen by its action
 * code; an unknown code cancels the task on its first run.
 */
package unnamed;

import java.util.TimerTask;

public class ActionTask extends TimerTask {
  private AnimationController controller;
  private int action;
  
  public ActionTask(AnimationController conductor, int code) {
    controller = conductor;
    action = code;
  }
  
  /**
   * Runs on the timer's own thread, not the UI event thread.
   */
  public void run() {
    switch (action) {
      case 1:
        controller.stepWinAnimation();
        break;
      case 2:
        controller.stepBlink();
        break;
      case 5:
        controller.stepPulse();
        break;
      case 6:
        controller.stepMove();
        break;
      case 7:
        controller.stepSelection();
        break;
      case 9:
        controller.stepEndAnimation();
        break;
      default:
        cancel();
    }
  }
}
