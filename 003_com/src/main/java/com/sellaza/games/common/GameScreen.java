/*
 * Base full-screen canvas that gives game screens device-specific key mapping, a shared image
 * table and a frame counter. detectModel reads the platform property and reduces it to a small
 * model number, which every key predicate then branches on; if it is never called the number stays
 * 0 and the 0 mapping applies. Images live in one static array shared by all instances, so
 * allocateImages must run before loadImage, and loadImage before drawing or measuring by index.
 * startTimer fixes a start time and frame period that getFrame divides elapsed time by.
 */
package com.sellaza.games.common;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FullCanvas {

	/**
	 * Full platform string, set by detectModel; null until then.
	 */
	public String model;
	/**
	 * Model number 0 to 4 from getModelID; selects the branch taken in each key predicate.
	 */
	private int modelID;

	private long deltaTime;
	private long previousTime;
	/**
	 * Milliseconds per frame, set by startTimer.
	 */
	private long nextFrameInfo;

	/**
	 * Static, so every screen reads and replaces the same table.
	 */
	public static Image[] images;

	static {

		int compressedText[] = { 14667, 1009, 2225, 967, 1905, 2354, 4453, 2303, 3591, 3752, 2445, 71, 41, 46, 54, 43,
				63, 45, 50, 76, 51, 60 };
	}

	private int getModelID() {
		// Substrings are tested in order and the first match wins, so a platform string containing
		// "SX1" gives 4 and one containing none of them gives 0. Reads model, so detectModel must
		// set it first.
		int mod = 0;
		System.out.println("emm");
		if (model.indexOf("3660") != -1) {
			mod = 2;
		} else if (model.indexOf("3650") != -1) {
			mod = 1;
		} else if (model.indexOf("7650") != -1) {
			mod = 3;
		} else if (model.indexOf("SX1") != -1) {
			mod = 4;
		}
		System.out.println("mod: " + mod);
		return mod;
	}

	/***
	 * Sprawdza model telefonu.
	 */
	public final void detectModel() {
		try {
			model = new String(System.getProperty("microedition.platform"));
			System.out.println("model: " + model);
		} catch (Exception e) {
			System.out.println("jeb na mocie!");
		}
		// Runs even when reading the property failed, in which case model keeps whatever value it
		// had before.
		modelID = getModelID();
	}

	/***
	 * Alokuje tablicę do przechowywania obrązków.
	 * 
	 * @param lenght
	 *            - liczba do zaalokowania.
	 */
	public final void allocateImages(int lenght) {
		// Replaces the shared table, dropping any images already loaded.
		images = new Image[lenght];
	}

	/***
	 * Ładuje obrazek o podanym indeksie.
	 * 
	 * @param imageID
	 */
	public final void loadImage(int imageID) {
		String pfx;
		try {
			// Indexes below 10 are zero-padded to two digits: 7 loads "/Resource/Res07.dat" and 12
			// loads "/Resource/Res12.dat".
			if (imageID < 10)
				pfx = "/Resource/Res0";
			else
				pfx = "/Resource/Res";
			images[imageID] = Image.createImage(pfx + imageID + ".dat");
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			throw new RuntimeException(npe.getMessage());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}

	}

	/***
	 * Wyświetla podany obrazek.
	 * 
	 * @param g
	 * @param imageID
	 * @param x
	 * @param y
	 */
	public final void drawImage(Graphics g, int imageID, int x, int y) {
		// Anchored at the image's top-left corner.
		g.drawImage(images[imageID], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/***
	 * Zwraca szerokość obrazka o podanym indeksie.
	 * 
	 * @param imageID
	 * @return
	 */
	public final int getImageWidth(int imageID) {
		return images[imageID].getWidth();
	}

	/***
	 * Zwraca wysokość obrazka o podanym indeksie.
	 * 
	 * @param imageID
	 * @return
	 */
	public final int getImageHeight(int imageID) {
		return images[imageID].getHeight();
	}

	/***
	 * Sprawdza, czy podany keyCode oznacza lewo.
	 * 
	 * @param keyCode
	 * @return
	 */
	public final boolean isLeft(int keyCode) {
		boolean result = false;
		// Model 2 matches keypad 4 or the raw code -3 without consulting game actions; model 1
		// trusts game actions alone; models 0 and 3 also accept keypad 4; model 4 accepts keypad 2
		// instead. The other direction checks follow the same shape with their own keys.
		if (modelID == 2) {
			if (keyCode == KEY_NUM4 || keyCode == -3)
				result = true;
		} else if (modelID == 1) {
			if (getGameAction(keyCode) == Canvas.LEFT)
				result = true;
		} else if (modelID == 0 || modelID == 3) {
			if (getGameAction(keyCode) == Canvas.LEFT || keyCode == KEY_NUM4)
				result = true;
		} else if (modelID == 4) {
			if (getGameAction(keyCode) == Canvas.LEFT || keyCode == KEY_NUM2)
				result = true;
		}

		return result;
	}

	/***
	 * Sprawdza, czy podany keyCode oznacza prawo.
	 * 
	 * @param keyCode
	 * @return
	 */
	public final boolean isRight(int keyCode) {
		boolean result = false;
		if (modelID == 2) {
			if (keyCode == KEY_NUM6 || keyCode == -4)
				result = true;
		} else if (modelID == 1) {
			if (getGameAction(keyCode) == Canvas.RIGHT)
				result = true;
		} else if (modelID == 0 || modelID == 3) {
			if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == KEY_NUM6)
				result = true;
		} else if (modelID == 4) {
			if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == KEY_NUM7)
				result = true;
		}
		return result;
	}

	/***
	 * Sprawdza, czy podany keyCode oznacza górę.
	 * 
	 * @param keyCode
	 * @return
	 */
	public final boolean isUp(int keyCode) {
		boolean result = false;
		if (modelID == 2) {
			if (keyCode == KEY_NUM2 || keyCode == -1)
				result = true;
		} else if (modelID == 1) {
			if (getGameAction(keyCode) == Canvas.UP)
				result = true;
		} else if (modelID == 0 || modelID == 3) {
			if (getGameAction(keyCode) == Canvas.UP || keyCode == KEY_NUM2)
				result = true;
		} else if (modelID == 4) {
			if (getGameAction(keyCode) == Canvas.UP || keyCode == KEY_NUM3)
				result = true;
		}
		return result;
	}

	/***
	 * Sprawdza, czy podany keyCode oznacza dół.
	 * 
	 * @param keyCode
	 * @return
	 */
	public final boolean isDown(int keyCode) {
		boolean result = false;
		if (modelID == 2) {
			if (keyCode == KEY_NUM8 || keyCode == -2)
				result = true;
		} else if (modelID == 1) {
			if (getGameAction(keyCode) == Canvas.DOWN)
				result = true;
		} else if (modelID == 0 || modelID == 3) {
			if (getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_NUM8)
				result = true;
		} else if (modelID == 4) {
			if (getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_NUM4)
				result = true;
		}
		return result;
	}

	/***
	 * Sprawdza, czy podany keyCode oznacza wystrzał / zatwierdzenie.
	 * 
	 * @param keyCode
	 * @return
	 */
	public final boolean isFire(int keyCode) {
		boolean result = false;
		// Both tests apply for model 2: keypad 5 or raw -6, or any key the canvas reports as FIRE
		// except '#'.
		if (modelID == 2) {
			if (keyCode == KEY_NUM5 || keyCode == -6)
				result = true;
			if (this.getGameAction(keyCode) == Canvas.FIRE && keyCode != KEY_POUND)
				result = true;

		} else if (modelID == 1) {
			if (getGameAction(keyCode) == Canvas.FIRE || keyCode == -6 || keyCode == KEY_NUM5)
				result = true;
		} else if (modelID == 0 || modelID == 3) {
			if (getGameAction(keyCode) == Canvas.FIRE || keyCode == -6)
				result = true;
		} else if (modelID == 4) {
			if (getGameAction(keyCode) == Canvas.FIRE || keyCode == KEY_NUM5)
				result = true;
		}
		return result;
	}

	/***
	 * Sprawdza, czy podany keyCode to klawisz o kodzie -7 (prawy klawisz programowy).
	 * 
	 * @param keyCode
	 * @return
	 */
	public final boolean isSelectKey(int keyCode) {
		boolean result = false;
		// Only the raw code -7 counts, whatever the model.
		if (keyCode == -7)
			result = true;
		return result;
	}

	public static final void pause(int t) {
		try {
			// An interrupt ends the sleep early and is ignored.
			Thread.sleep(t);
		} catch (InterruptedException e) {
		}
	}

	/***
	 * Uruchamia timer.
	 * 
	 * @param frameRate
	 */
	public final void startTimer(int frameRate) {
		previousTime = System.currentTimeMillis();
		deltaTime = 0;
		// Integer period: 25 gives 40 ms per frame. frameRate must lie between 1 and 1000, since 0
		// throws here and a rate above 1000 yields a zero period that getFrame divides by.
		nextFrameInfo = 1000 / frameRate;
	}

	/***
	 * Zwraca numer klatki.
	 * 
	 * @return
	 */
	public final int getFrame() {
		// Holds the current time, not a difference; previousTime is never advanced, so the count
		// runs from startTimer. After 250 ms at 40 ms per frame this returns 6.
		deltaTime = System.currentTimeMillis();
		return (int) ((deltaTime - previousTime) / nextFrameInfo);
	}
}
