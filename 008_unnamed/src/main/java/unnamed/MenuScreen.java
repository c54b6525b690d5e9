/*
 * Draws a two-choice menu over the splash image into an offscreen Graphics; LEFT or RIGHT toggles
 * the choice and FIRE passes it to the view's saveToSlot. setMode must run first, because it sets
 * the offset tables paintMenu reads and resets the choice to 0. Each toggle repaints and flushes
 * at once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScreen implements KeyHandler {
  private int mode;
  private int selectedIndex;
  private int[][] imageOffsets;
  private int[][] altImageOffsets;
  private GameView canvas;
  private Graphics graphics;
  
  /**
   * The Graphics is the view's offscreen buffer, pushed to the screen by flushGraphics.
   */
  public MenuScreen(GameView host, Graphics offscrean) {
    canvas = host;
    graphics = offscrean;
  }
  
  /**
   * Mode 0 uses one pair of sprite offset tables and also draws highlight boxes; any other mode
   * uses the second pair without boxes.
   */
  public void setMode(int mode) {
    selectedIndex = 0;
    this.mode = mode;
    if (mode == 0) {
      imageOffsets = Resources.MID_PAIR_A;
      altImageOffsets = Resources.MID_PAIR_B;
    } else {
      imageOffsets = Resources.BAND44_PAIR_A;
      altImageOffsets = Resources.BAND44_PAIR_B;
    }
  }
  
  public void keyPressed(int keyCode) {
    switch (keyCode) {
      case Canvas.LEFT:
      case Canvas.RIGHT:
        // With two options, either direction flips between 0 and 1.
        if (selectedIndex == 0) {
          selectedIndex = 1;
        } else {
          selectedIndex = 0;
        }
        flushScreen();
        break;
      case Canvas.FIRE:
        canvas.saveToSlot(selectedIndex);
        break;
    }
  }
  
  public void keyReleased(int keyCode) {
    
  }
  
  public void paintMenu(Graphics graphics) {
    graphics.setColor(0xffffbf);
    graphics.setClip(
        0,
        0,
        176,
        220
    );
    graphics.drawImage(
        GameImages.splashImage,
        176,
        220,
        Graphics.BOTTOM | Graphics.RIGHT
    );
    
    graphics.drawString(
      Utils.textLines[18],
      88, 
      Resources.ICON_CENTER[1], 
      Graphics.HCENTER | Graphics.TOP
    );
    
    if (mode == 0) {
      // setColor ignores the high byte, so this fills in white.
      graphics.setColor(0x0fffffff);
      // Each box reaches one pixel beyond its sprite rectangle on every side.
      graphics.fillRect(
        Resources.SIDE_PAIR_A[selectedIndex][0] - 1, 
        Resources.SIDE_PAIR_A[selectedIndex][1] - 1,
        Resources.DIAG_PAIR_A[selectedIndex][0] + 2, 
        Resources.DIAG_PAIR_A[selectedIndex][1] + 2
      );
      graphics.fillRect(
        Resources.SIDE_PAIR_B[selectedIndex][0] - 1, 
        Resources.SIDE_PAIR_B[selectedIndex][1] - 1,
        Resources.DIAG_PAIR_B[selectedIndex][0] + 2, 
        Resources.DIAG_PAIR_B[selectedIndex][1] + 2
      );
    }
    // Clipping to the item's rectangle and shifting the sheet by the mode's offsets makes only
    // that sprite of the sheet appear.
    graphics.setClip(
      Resources.SIDE_PAIR_A[selectedIndex][0], 
      Resources.SIDE_PAIR_A[selectedIndex][1],
      Resources.DIAG_PAIR_A[selectedIndex][0], 
      Resources.DIAG_PAIR_A[selectedIndex][1]
    );
    graphics.drawImage(
        GameImages.elementsImage,
        Resources.SIDE_PAIR_A[selectedIndex][0] - imageOffsets[selectedIndex][0],
        Resources.SIDE_PAIR_A[selectedIndex][1] - imageOffsets[selectedIndex][1],
        Graphics.TOP | Graphics.LEFT
    );
    graphics.setClip(
      Resources.SIDE_PAIR_B[selectedIndex][0], 
      Resources.SIDE_PAIR_B[selectedIndex][1],
      Resources.DIAG_PAIR_B[selectedIndex][0], 
      Resources.DIAG_PAIR_B[selectedIndex][1]
    );
    graphics.drawImage(
        GameImages.elementsImage,
        Resources.SIDE_PAIR_B[selectedIndex][0] - altImageOffsets[selectedIndex][0],
        Resources.SIDE_PAIR_B[selectedIndex][1] - altImageOffsets[selectedIndex][1],
        Graphics.TOP | Graphics.LEFT
    );
  }
  
  /**
   * Painting alone only changes the offscreen buffer, so the flush is what shows it.
   */
  public void flushScreen() {
    paintMenu(graphics);
    canvas.flushGraphics();
  }
}
