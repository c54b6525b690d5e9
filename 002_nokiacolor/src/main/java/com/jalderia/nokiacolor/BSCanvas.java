package com.jalderia.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

// Abstract class to handle play/pause etc. for the canvas, and operations like save game, start game, load game, etc. which are different for each sub-game.

public abstract class BSCanvas extends	FullCanvas
{
	protected boolean paused;
	protected boolean demo;
	protected int score;

	//Current language bytes for this game
	public byte[] langA;

	//Current translation text for this game
	public String[] langT;




	protected CommandListener commandListener;
	/**
	 * Each command is a distinct instance, so listeners must compare them by identity because all
	 * labels are empty.
	 */
	public static final Command GAME_ENDED = new Command("", Command.SCREEN, 0); //not visible
	public static final Command DEMO_ENDED = new Command("", Command.SCREEN, 0); //not visible
	public static final Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0); //not visible
	public static final Command LEVEL_ENDED = new Command("", Command.SCREEN, 0); //not visible

	public static final Command DISPLAY_MENU = new Command("", Command.SCREEN, 0); //not visible



	protected static final int KEY_OPTIONS = -7;
	/**
	 * Static, so setting sound or vibration on one canvas changes it for every canvas.
	 */
	private static boolean soundOn;
	private static boolean vibrateOn;
	private static Random random = new Random(new Date().getTime());


	public abstract void loadGame(byte[] image, Gauge gauge) throws Exception;
	public abstract void nextLevel(Gauge gauge);
	public abstract byte[] saveGame(Gauge gauge);
	public abstract void startGame(int level, Gauge gauge);


	public void setCommandListener(CommandListener menu)
	{
		this.commandListener = menu;
	}
	public void setSound(boolean on)
	{
		soundOn = on;
	}
	public boolean getSound()
	{
		return soundOn;
	}
	public void setVibrate(boolean on)
	{
		vibrateOn = on;
	}
	public boolean getVibrate()
	{
		return vibrateOn;
	}
	public void setDemo(boolean on)
	{
		this.demo = on;
	}
	public void setPaused(boolean b)
	{
		this.paused = b;
	}
	public int getScore()
	{
		return score;
	}



  // maps a non-negative random int onto the range 0..range
  public static synchronized int getRandom(int range)
  {
    int n = random.nextInt();
    // -(n+1) folds negatives into 0..MAX_VALUE without overflowing on MIN_VALUE. The result
    // includes range itself: for range 10 the divisor is 214748364, and MAX_VALUE gives 10. A
    // range of 0 throws ArithmeticException.
    return n < 0 ? (-(n + 1)) / (Integer.MAX_VALUE / range) : n / (Integer.MAX_VALUE / range);
  }

  public static void playSound(Object snd)
  {
    try
    {
      // Any failure, including a non-Sound argument, is ignored.
      if(soundOn)((Sound)snd).play(1);
    }
    catch (Exception e)
    {}
  }

  public static void vibrate(int freq1, int freq2)
  {
    try
    {
      if(vibrateOn)DeviceControl.startVibra(freq1, freq2);
    }
    catch(Exception e)
    {}
  }




	public void setLights(boolean on)
	{
		try
		{
			if(on)DeviceControl.setLights(0, 100); //light 0 is the display backlight, 100 is full brightness
			else
			{
				DeviceControl.setLights(0, 0);
			}
		}
		catch(Exception e)
		{}
	}




	public Font getFont(int style)
	{
		return
	    Font.getFont(
			  (style & 96), //face flags
			  (style & 7), //style flags
			  (style & 24) //size flags
			  );
	}


}
