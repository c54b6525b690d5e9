/*
 * Holds the shared images as static fields: one sprite sheet used by the board and the menu, plus
 * a splash and a board image picked by style index 0 or 1. Load failures are swallowed, leaving
 * the previous image, null at first, in place.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GameImages {
  public static Image elementsImage;
  public static Image splashImage;
  public static Image boardImage;
  
  public static final String[] splashPaths = { 
    "/fivestones_splash_wuziqi.png",
    "/fivestones_splash_5inrow.png"
  };
    
  public static final String[] boardPaths = {
    "/fivestones_board_red.png",
    "/fivestones_board_blue.png"
  };

  public static void loadBoardImage(int style) {
    try {
      boardImage = Image.createImage(boardPaths[style]);
    } catch (Exception ex) {}
  }
  
  public static void loadElementsImage() {
    try {
      elementsImage = Image.createImage("/fivestones_elements.png");
    } catch (Exception ex) {}
  }
  
  public static void loadSplashImage(int style) {
    try {
      splashImage = Image.createImage(splashPaths[style]);
    } catch (Exception ex) {}
  }
  
  public static void releaseImages() {
    elementsImage = null;
    splashImage = null;
    boardImage = null;
  }
}
