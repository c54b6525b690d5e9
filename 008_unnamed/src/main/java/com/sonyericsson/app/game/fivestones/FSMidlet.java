/*
 * MIDlet entry point that builds the game view on first start, makes it the current display and
 * starts the game; on destroy it pauses the game and has the view release its resources.
 */
package com.sonyericsson.app.game.fivestones;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameView;

public class FSMidlet extends MIDlet {
  private GameView gameCanvas;
  private boolean paused = false;
  
  public void startApp() {
    // paused is only ever set to true here, so a startApp after pauseApp keeps the existing view
    // instead of building a new game.
    if (!paused) {
      gameCanvas = new GameView(this, Display.getDisplay(this));
      Display.getDisplay(this).setCurrent(gameCanvas);
      gameCanvas.startGame();
    }
  }

  public void pauseApp() {
    paused = true;
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // Null when destroyApp runs before startApp has built the view.
    if (gameCanvas != null) {
      gameCanvas.pauseGame();
      gameCanvas.releaseResources();
    }
  }
}
