/*
 * Drives the front end. A 50 ms timer calls tick, which runs a small state machine and repaints: 0
 * shows the intro image, 1 the logo with text, 2 the splash with a blinking key prompt, and 3 a
 * wipe before the game starts. commandAction only records commands from the menu, the level list
 * and the forms, and handleCommand runs them on the next tick, so command handling happens on the
 * timer thread. Settings flags and the highest reached level are read from two record stores at
 * construction into static GameCanvas fields, and are written back by saveSettings and saveLevels.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends Canvas implements CommandListener {
    public byte state;
    public Image logo;
    public Image anyKeyImage;
    public Image introImage = null;
    public short screenHeight;
    public short screenWidth;
    public Command startCommand = new Command(Strings.get(0), Command.SCREEN, 1);
    public static Command backCommand = new Command(Strings.get(9), Command.BACK, 1);
    /**
     * backCommand and okCommand share a label and a type but are separate objects, and
     * handleCommand tells them apart by identity.
     */
    public static Command okCommand = new Command(Strings.get(9), Command.BACK, 1);
    public static List mainMenu;

    /**
     * Settings is not in this array; it is inserted into the main list at index 3, so menu choices
     * are matched by text rather than by index.
     */
    public static String[] menuItems = new String[] { Strings.get(1), Strings.get(2), Strings.get(3), Strings.get(5), Strings.get(6), Strings.get(7) };
    /**
     * When true, any key or the start command jumps to the main menu; it is cleared while the wipe
     * into the game runs.
     */
    public boolean skippable = false;
    public static Image bigIcon;
    public static Image newGameIcon;
    public static Image levelsIcon;
    public static Image highScoreIcon;
    public static Form settingsForm;
    public static Form helpForm;
    public static Form aboutForm;
    public static ChoiceGroup settingsChoices;
    public List levelList;

    public FlintstoneMidlet midlet;

    public FrameTask ticker;
    public Timer timer;
    public Image splashScreen;

    /* Wipe effect */
    public short wipeX = 0;
    /**
     * Insets of the shrinking clip from each side in state 3; both grow on every tick.
     */
    public short wipeY = 0;

    /* Anykey effect */
    private boolean blinkOn = false;
    private long lastBlink;

    /* Command press delayed */
    public Command pendingCommand;
    /**
     * Only the latest command since the last tick is kept; an earlier one not yet handled is
     * overwritten.
     */
    public Displayable pendingDisplayable;

    /* Frame timing */
    public long elapsed;
    public long lastTime = 0;
    public boolean active = true;

    public MenuCanvas(FlintstoneMidlet midlet, boolean isAllowed) throws Exception {
	byte[] data;
	int i;

	this.midlet = midlet;

	screenHeight = (short)getHeight();
	screenWidth = (short)getWidth();

	splashScreen = Image.createImage("/resources/splash.png");
	anyKeyImage = Image.createImage("/resources/anykey.png");
	// Starts in the splash state, so the intro and logo states are skipped here.
	state = 2;

	Image[] squareIcon = new Image[6];

	for(i = 0; i < 6; i++)
	    squareIcon[i] = Image.createImage("/resources/icon" + i + ".png");

	bigIcon = Image.createImage("/resources/icon9.png");
	newGameIcon = squareIcon[1];
	levelsIcon = squareIcon[2];
	highScoreIcon = squareIcon[0];

	/* Settings icons follow the menu icons */
	Image[] settingsIcons = new Image[3];

	// Settings icons come from icon6 to icon8, right after the six menu icons.
	for(i = 0; i < 3; i++)
	    settingsIcons[i] = Image.createImage("/resources/icon" + (i + squareIcon.length) + ".png");

	System.gc();

	/* Load and parse flags */
	try {
	    // Any failure in this block is ignored, leaving the GameCanvas flags and highestLevel as
	    // they were.
	    RecordStore records = RecordStore.openRecordStore("settings", true);

	    if(records.getNumRecords() == 0) {
		data = new byte[1];
		// A new store gets the default byte 7, which sets all three flags.
		data[0] = 7;
		records.addRecord(data, 0, 1);
	    } else {
		data = records.getRecord(1);
	    }

	    records.closeRecordStore();

	    // Bit 0 is useDirectMode, bit 1 hasStarted and bit 2 isPaused; saveSettings writes the
	    // same layout.
	    GameCanvas.useDirectMode = ((data[0] & 1) == 1);
	    GameCanvas.hasStarted = ((data[0] & 2) == 2);
	    GameCanvas.isPaused = ((data[0] & 4) == 4);

	    RecordStore levelRecords = RecordStore.openRecordStore("levels", true);

	    if(levelRecords.getNumRecords() == 0) {
		data = new byte[1];		
		data[0] = (byte)0;
		levelRecords.addRecord(data, 0, 1);
	    } else {
		data = levelRecords.getRecord(1);
	    }

	    levelRecords.closeRecordStore();

	    // One byte holds the highest level reached; the level list offers that many entries plus
	    // one.
	    GameCanvas.highestLevel = data[0];

	} catch(Exception e) {
	}

	settingsForm = new Form(Strings.get(4));
	String[] form = { Strings.get(13), Strings.get(14), Strings.get(15) };
	settingsChoices = new ChoiceGroup("", Choice.MULTIPLE, form, settingsIcons);

	// Check boxes start from the loaded flags so that saveSettings can detect changes.
	settingsChoices.setSelectedIndex(0, GameCanvas.useDirectMode);
	settingsChoices.setSelectedIndex(1, GameCanvas.hasStarted);
	settingsChoices.setSelectedIndex(2, GameCanvas.isPaused);

	settingsForm.append(settingsChoices);
	settingsForm.addCommand(okCommand);
	settingsForm.setCommandListener(this);

	helpForm = new Form(Strings.get(5));
	helpForm.append(Strings.get(11));
	helpForm.addCommand(backCommand);
	helpForm.setCommandListener(this);

	aboutForm = new Form(Strings.get(6));
	aboutForm.append(Strings.get(12));
	aboutForm.addCommand(backCommand);
	aboutForm.setCommandListener(this);

	// Six items with their icons, then Settings inserted at index 3, for a list of seven.
	mainMenu = new List(Strings.get(0), List.IMPLICIT, menuItems, squareIcon);
	mainMenu.insert(3, Strings.get(4), settingsIcons[0]);
	mainMenu.setCommandListener(this);

	addCommand(startCommand);
	setCommandListener(this);

	// Ticks every 50 ms after a 50 ms delay; elapsed assumes this period.
	timer = new Timer();
	ticker = new FrameTask(this);
	timer.schedule(ticker, 50, 50);

	if(state == 2) {
	    skippable = true;

	    GameCanvas.noopB(5, 0);
	}

	repaint();
    }

    /**
     * Writes only when a check box differs from its flag. The store is deleted and recreated so
     * that its one record keeps ID 1 for the next load.
     */
    public static void saveSettings() {
	if(settingsChoices.isSelected(0) != GameCanvas.useDirectMode
	   || settingsChoices.isSelected(1) != GameCanvas.hasStarted
	   || settingsChoices.isSelected(2) != GameCanvas.isPaused) {
	    
	    GameCanvas.useDirectMode = settingsChoices.isSelected(0);
	    GameCanvas.hasStarted = settingsChoices.isSelected(1);
	    GameCanvas.isPaused = settingsChoices.isSelected(2);

	    try {
		RecordStore.deleteRecordStore("settings");
		RecordStore records = RecordStore.openRecordStore("settings", true);

		byte[] data = new byte[1];

		data[0] = 0;
		if(GameCanvas.useDirectMode) data[0] |= 1;
		if(GameCanvas.hasStarted) data[0] |= 2;
		if(GameCanvas.isPaused) data[0] |= 4;

		records.addRecord(data, 0, 1);
		records.closeRecordStore();
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	}
    }

    public void commandAction(Command c, Displayable d) {
	// Deferred so that handleCommand runs the command from tick, on the timer thread.
	pendingCommand = c;
	pendingDisplayable = d;
    }

    public void handleCommand(Command c, Displayable d) {
	if(c == startCommand) {
	    // Ignored until the splash can be skipped.
	    if(skippable) {
		Display.getDisplay(midlet).setCurrent(mainMenu);
	    }
	} else if(c == backCommand) {
	    Display.getDisplay(midlet).setCurrent(mainMenu);
	} else if(c == okCommand) {
	    saveSettings();

	    if(!GameCanvas.useDirectMode) GameCanvas.noopD(5);
	    else GameCanvas.noopB(5, 0);

	    Display.getDisplay(midlet).setCurrent(mainMenu);
	} else if(c == List.SELECT_COMMAND) {
	    if(d == levelList) {
		// A negative index means nothing is selected; the canvas is shown again with its state
		// unchanged.
		if(levelList.getSelectedIndex() >= 0) {
		    // The list index is zero-based, so the first entry starts level 0.
		    GameCanvas.startLevel = (byte)levelList.getSelectedIndex();
		    skippable = false;
		    state = 3;
		}

		Display.getDisplay(midlet).setCurrent(this);
	    } else {
		int i;
		String curItem;

		i = mainMenu.getSelectedIndex();
		// Matched by text because the inserted Settings entry shifts the indices from position 3
		// on.
		curItem = mainMenu.getString(i);

		if(curItem.equals(menuItems[0])) {
		    /* Start game */
		    GameCanvas.startLevel = 0;

		    Display.getDisplay(midlet).setCurrent(this);
		    skippable = false;
		    state = 3;
		} else if(curItem.equals(menuItems[1])) {
		    /* Start Level */
		    String[] levelNames = new String[(int)GameCanvas.highestLevel + 1];
		    Image[] levelIcons = new Image[(int)GameCanvas.highestLevel + 1];

		    for(i = 0; i <= GameCanvas.highestLevel; i ++) {
			levelIcons[i] = newGameIcon;
			levelNames[i] = Strings.get(22, new String[] { (i + 1) + "" });
		    }

		    levelList = new List(Strings.get(2), List.IMPLICIT,
					 levelNames, levelIcons);

		    levelList.addCommand(backCommand);
		    levelList.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(levelList);
		} else if(curItem.equals(menuItems[2])) {
		    /* High score */
		    midlet.highScores.showHighScores(mainMenu);
		} else if(curItem.equals(menuItems[3])) {
		    /* Help */
		    Display.getDisplay(midlet).setCurrent(helpForm);
		} else if(curItem.equals(menuItems[4])) {
		    /* About */
		    Display.getDisplay(midlet).setCurrent(aboutForm);
		} else if(curItem.equals(Strings.get(4))) {
		    /* Settings */
		    Display.getDisplay(midlet).setCurrent(settingsForm);
		} else if(curItem.equals(menuItems[5])) {
		    /* Exit */
		    timer.cancel();
		    // The menu's own timer is cancelled just before this, since shutdown only cancels the
		    // midlet's timer field.
		    FlintstoneMidlet.shutdown();
		}
	    }
	}
    }

    /**
     * Stores highestLevel as the one byte the constructor reads back, recreating the store so that
     * the record ID stays 1.
     */
    public static void saveLevels() {
	try {
	    RecordStore.deleteRecordStore("levels");
	    RecordStore records = RecordStore.openRecordStore("levels", true);
	    byte[] data = new byte[] { GameCanvas.highestLevel };

	    records.addRecord(data, 0, 1);
	    records.closeRecordStore();
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    public void paint(Graphics g) {
        Font font;

        switch (state) {
        case 0:
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 1:
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(font);

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(0x000000);
            // Centres the logo plus two text lines: a height of 208, a logo of 60 and a font of 15
            // give y = 104 - 45 = 59, and the text at 134.
            int y = screenHeight / 2 - (logo.getHeight() + font.getHeight() * 2) / 2;

            g.drawImage(logo, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += logo.getHeight() + font.getHeight();
            g.setFont(font);
            g.drawString(Strings.get(24), screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);

            break;

        case 2:
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(splashScreen, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

            // blinkOn flips every 400 ms in tick.
            if(blinkOn) {
                g.drawImage(anyKeyImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            break;

        case 3:
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // The clip shrinks by wipeX and wipeY on each side until either inset reaches half the
            // screen, then the waiting text is drawn instead.
            if(wipeX < screenWidth / 2 && wipeY < screenHeight / 2) {
                g.setClip(wipeX, wipeY, screenWidth - (wipeX * 2), screenHeight - (wipeY * 2));

                g.drawImage(splashScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(font);
                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(0x000000);
                g.drawString(Strings.get(21), screenWidth / 2, (screenHeight - font.getHeight()) / 2,
                                Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public void keyPressed(int keyCode){
        // Any key leaves the splash once it can be skipped; keys do nothing during the wipe.
        if(skippable) Display.getDisplay(midlet).setCurrent(mainMenu);
    }

    public void tick() {
	if(pendingCommand != null) {
	    handleCommand(pendingCommand, pendingDisplayable);
	    pendingCommand = null;
	    pendingDisplayable = null;
	    return;
	}

	// Timing pauses while another screen is shown, but pending commands still run.
	if(!isShown()) return;

	// Counts nominal timer periods rather than measured time, so 1500 means 30 ticks.
	elapsed += 50;

        switch(state) {
        case 0:
            if (elapsed >= 1500) {
                introImage = null;
                state = 1;
                repaint();
                elapsed = 0;
            }

            break;

        case 1:
            if (elapsed >= 1500) {
                logo = null;
                state = 2;
                skippable = true;
                repaint();

		GameCanvas.noopB(5, 0);
            }

            break;

        case 2:
            // The blink uses the wall clock rather than elapsed, and serviceRepaints draws it at
            // once.
            if(System.currentTimeMillis() - lastBlink >= 400) {
                blinkOn = !blinkOn;
                lastBlink = System.currentTimeMillis();
                repaint();
                serviceRepaints();
            }

            break;

        case 3:
            // With a width of 176 the step is 5: the text replaces the image after 18 ticks, wipeX
            // reaches 180 after 36, and the next tick starts the game.
            if (wipeX >= screenWidth) {

		GameCanvas.noopD(5);

                // Cancelling stops further ticks, and the splash image and level list are dropped
                // before the game canvas is built.
                timer.cancel();

                splashScreen = null;
                levelList = null;
                ticker = null;
                timer = null;

                System.gc();

		midlet.startGame();
            } else {
        	wipeX += screenWidth / 30;
        	wipeY += screenHeight / 30;

        	repaint();
            }
        }
    }
}
