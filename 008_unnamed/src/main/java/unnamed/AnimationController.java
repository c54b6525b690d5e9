/*
 * Runs timed sequences on the shared Utils timer: each start method schedules an ActionTask with
 * no delay and a fixed period, and the matching step method advances step per tick and ends by
 * cancelling the task and calling back into the game. Only one task runs at a time, since
 * scheduling cancels the previous one. setBoard must run before win, move or selection animations.
 * Key events are ignored here.
 */
package unnamed;

public class AnimationController implements KeyHandler {
  private ActionTask task;
  private GameController game;
  private AbstractBoard board;
  private int step;
  private int deltaX;
  private int deltaY;
  private int[] targetPos;
  private int[] startPos;
  
  public AnimationController(GameController host) {
    game = host;
  }
  
  public void keyPressed(int keyCode) {
    
  }
  
  public void keyReleased(int keyCode) {
    
  }
  
  public void setBoard(AbstractBoard source) {
    this.board = source;
  }
  
  /**
   * Cancelling before replacing keeps two sequences from ticking on the same step counter.
   */
  private void schedule(int actionCode, int delayMs, int intervalMs) {
    if (task != null) {
      task.cancel();
    }
    step = 0;
    task = new ActionTask(this, actionCode);
    Utils.timer.schedule(task, delayMs, intervalMs);
  }
  
  /**
   * Requires a running task; each sequence calls it once at its end.
   */
  private void cancelTask() {
    task.cancel();
    task = null;
    step = 0;
  }
  
  public void startWinAnimation() {
    schedule(
      1, 
      0, 
      200
    );
  }
  
  /**
   * Ticks 0 to 4 grow the win line to index 4, one every 200 ms; the sixth tick shows the menu.
   */
  public void stepWinAnimation() {
    if (step == 5) {
      game.showMenu();
      cancelTask();
    } else {
      board.setWinCount(step);
      step++;
    }
  }
  
  public void startEndAnimation() {
    schedule(
      9, 
      0, 
      100
    );
  }
  
  public void stepEndAnimation() {
    if (step == 2) {
      game.showHome();
      cancelTask();
    } else {
      game.render();
      step++;
    }
  }
  
  public void startBlink() {
    schedule(
      2, 
      0, 
      200
    );
  }
  
  /**
   * One render on the first tick, then finish on the next tick 200 ms later.
   */
  public void stepBlink() {
    if (step > 0) {
      game.finish();
      cancelTask();
    } else {
      game.render();
      step++;
    }
  }
  
  public void startPulse() {
    schedule(
      5, 
      0, 
      1000
    );
  }
  
  /**
   * Same pattern with a 1000 ms period, ending in resumeMenu.
   */
  public void stepPulse() {
    if (step > 0) {
      game.resumeMenu();
      cancelTask();
    } else {
      game.render();
      step++;
    }
  }
  
  /**
   * startPos is kept by reference and only read on tick 6.
   */
  public void startMove(int[] source) {
    startPos = source;
    schedule(
      6, 
      0, 
      50
    );
  }
  
  /**
   * step counts from 1: tick 2 shows the popup, tick 6 reads the target and hides it, and each
   * later tick moves the cursor one cell, x before y. From (7,7) to (5,8): ticks 7 and 8 go left,
   * tick 9 goes down, tick 10 cancels and calls tick.
   */
  public void stepMove() {
    step++;
    if (step == 2) {
      game.showPopupOn();
      game.render();
    } else if (step == 6) {
      targetPos = game.getSlotValues();
      deltaX = targetPos[0] - startPos[0];
      deltaY = targetPos[1] - startPos[1];
      game.hidePopup();
      game.render();
    } else if (step > 6) {
      if (deltaX < 0) {
        board.moveCursorLeft();
        game.render();
        deltaX++;
      } else if (deltaX > 0) {
        board.moveCursorRight();
        game.render();
        deltaX--;
      } else if (deltaY < 0) {
        board.moveCursorUp();
        game.render();
        deltaY++;
      } else if (deltaY > 0) {
        board.moveCursorDown();
        game.render();
        deltaY--;
      } else {
        cancelTask();
        game.tick();
      }
    }
  }
  
  public void startSelection() {
    schedule(
      7, 
      0, 
      150
    );
  }
  
  /**
   * Frames 0, 1 and 2 show at ticks 0 to 2, tick 3 clears the selection and tick 4 stops the task
   * and calls update.
   */
  public void stepSelection() {
    if (step == 3) {
      board.clearSelection();
      game.render();
    } else if (step > 3) {
      cancelTask();
      game.update();
    } else {
      board.setFrame(step);
      game.render();
    }
    step++;
  }
}
