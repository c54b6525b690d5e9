/*
 * Runs a menu-driven slideshow viewer. Screens are built from the packed screenTable by
 * createScreen and reached through navigateTo, which calls leaveScreen first (saving form fields,
 * list selections and option flags) and then initScreen (building the screen and applying
 * per-screen changes). commandAction turns commands and list picks into action codes, and
 * handleAction then navigates with history, shows an overlay screen or goes back. Screens 13 and
 * 18 start a thread in run that loads a slide index through ScriptLoader and draws each slide into
 * a 101x80 buffer, which paint copies out. Options persist in a record store, and localized
 * strings come from a .lng resource.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GraphicsViewer extends MIDlet implements CommandListener, Runnable, PlayerListener
{
	/**
	 * Id of the shown screen; leaveScreen sets it to -1 and navigateTo assigns the next id right
	 * after.
	 */
	private int screen;
	private List list;
	public Canvas canvas;
	private Form form;
	/**
	 * Text of form fields, indexed by the field number held in bits 10 and up of an item's second
	 * word. leaveScreen copies fields back here, and createScreen uses them as initial text.
	 */
	private String[] fieldValues;
	private Image[] images;
	/**
	 * For the open form, each entry packs field number << 8 with the field's position in the form.
	 */
	private Vector fieldIndexes;
	/**
	 * Action code for each row of the open list, kept parallel to the list's items.
	 */
	private Vector listKeys;
	/**
	 * Each Integer packs a screen or command code << 8 with an 8-bit value, mainly the remembered
	 * selection of an implicit list.
	 */
	private Vector commandCodes;
	/**
	 * Stack of screen ids used by back actions.
	 */
	private Vector history;
	/**
	 * Packed words of the last form, list or canvas entry built; leaveScreen reads its type from
	 * the low 4 bits.
	 */
	private int currentScreenType, currentScreenData;
	// Packed pairs: the first value holds the item type (low 4 bits) and its data,
	// the second holds the screen id (low 10 bits) and the item flags
	private int[] screenTable =
	{
		32790,0,377190,3,295190,6,321,15,-16776411,15,16794099,15,
		6930,4,50035,4,33603939,2052,67207443,2052,100778499,1028,134217747,2052,
		167838515,4,8242,7,16793683,7,-16776811,7,-16776299,7,81920064,1036,
		0,4109,0,4114,13586,17,50348115,17
	};
	/**
	 * flags[0] switches the backlight and flags[1] enables slide sound in run; both are stored
	 * inverted in record 1.
	 */
	private boolean[] flags;
	/**
	 * Source strings whose first character picks a bundled resource ('r') or a file ('f').
	 */
	private Vector playlist;
	private Vector preloadedPlayers;
	private String[] imagePaths;
	private String title, subtitle;
	private Image backBuffer = Image.createImage(101, 80);
	
	/**
	 * Result of parseSource: the path without its type character and the entries run loads in
	 * order.
	 */
	class SourceGroup
	{
		public String path;
		public Vector entries;
		
		public SourceGroup()
		{
			entries=new Vector();
		}
	}

	public GraphicsViewer()
	{
		// The device locale is tried first, then "en"; if neither fills ScriptLoader.data the
		// MIDlet exits, since every screen title comes from it.
		loadLocale(System.getProperty("microedition.locale"));
		if(ScriptLoader.data==null)
		{
			loadLocale("en");
			if(ScriptLoader.data==null) destroyApp(true);
		}
		screen=-1;
		history=new Vector();
		commandCodes=new Vector();
		fieldValues=new String[2];
		images=new Image[2];
		// Loads 0.png and 1.png; a missing image leaves its slot null.
		for(int i=0;i<images.length;i++)
			try
			{
				images[i]=Image.createImage(i + ".png");
			} catch(Exception e) { }
		title="";
		subtitle="";
	}

	protected void startApp()
	{
		// Two flags from record 1; with no stored record loadFlags returns both as true.
		flags=loadFlags(1, 2);
		if(flags[0]) Light.setLightOn();
		else Light.setLightOff();
		playlist = new Vector();
		if(playlist.size() == 0)
		{
			playlist.addElement("r1");
			playlist.addElement("r2");
			playlist.addElement("r3");
		}
		// Screen 12 is the opening screen; paint draws images[0] on it.
		navigateTo(12);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		if(event == PlayerListener.END_OF_MEDIA)
		{
			player.close();
			player = null;
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// A list pick uses the row's key from listKeys, cut to the 14 bits handleAction reads.
		if(command==List.SELECT_COMMAND)
			handleAction(((Integer)listKeys.elementAt(list.getSelectedIndex())).intValue() & 0x3FFF, false);
		else
			handleAction((command.getPriority() & 0x7F | (command.getPriority() & 0xFFFFFC0) << 3) & 0x3FFF, command.getCommandType()==Command.BACK);
	}

	/**
	 * Linear search by the code in the high bits; returns -1 when none matches.
	 */
	private int indexOfCommand(int commandCode)
	{
		for(int pos = 0; pos < commandCodes.size(); pos++)
			if(((Integer)commandCodes.elementAt(pos)).intValue() >>> 8 == commandCode) return(pos);
		return(-1);
	}

	private void setCommandEntry(int commandCode, int entryValue)
	{
		// getCommandEntry reads back only the low 8 bits, so entryValue must stay below 256.
		// Example: code 4 and entry 2 store 0x402.
		int data=commandCode << 8 | entryValue;
		int pos = indexOfCommand(commandCode);
		if(pos==-1) commandCodes.addElement(new Integer(data));
		else commandCodes.setElementAt(new Integer(data), pos);
	}

	private int getCommandEntry(int commandCode)
	{
		int pos= indexOfCommand(commandCode);
		// An unknown code reads as 0, so an implicit list starts on its first row.
		if(pos==-1) return(0);
		else return(((Integer)commandCodes.elementAt(pos)).intValue() & 0xFF);
	}

	public void pushHistory(int screenId)
	{
		history.addElement(new Integer(screenId));
	}

	/**
	 * The stack must not be empty; lastElement throws NoSuchElementException otherwise.
	 */
	private int popHistory()
	{
		int id = ((Integer)history.lastElement()).intValue();
		history.removeElement(history.lastElement());
		return(id);
	}

	public void navigateTo(int screenId)
	{
		// leaveScreen must run while screen and the current-screen fields still describe the old
		// screen.
		leaveScreen();
		screen=screenId;
		initScreen();
	}

	/**
	 * Scans the whole table. Each pair whose second word has screenId in its low 10 bits adds to
	 * the result: types 0, 1, 2 and 6 create the displayable, 3 adds a command, 4 a text field and
	 * 5 a form item or list row. Pairs are applied in table order, so command pairs depend on
	 * their screen pair coming earlier.
	 */
	private Displayable createScreen(int screenId)
	{
		Displayable screenInstance=null;
		for(int pos=0;pos < screenTable.length;pos+=2)
		{
			int itemType= screenTable[pos] & 0xF;
			int itemId= screenTable[pos+1] & 0x3FF;
			int itemTextId;
			if(screenId==itemId)
				switch(itemType)
				{
				case 0x00:
					itemTextId=screenTable[pos] >> 4 & 0x3FF;
					// Viewer style is the first word from bit 14 up; the third argument merges
					// flag bits 10-13 of the second word with the text id.
					int viewerStyle=screenTable[pos] >>> 14;
					screenInstance=new ViewerCanvas(this, viewerStyle, screenTable[pos+1] & 0x3C00 | itemTextId);
					screenInstance.setCommandListener(this);
					currentScreenType=screenTable[pos];
					currentScreenData=screenTable[pos+1];
					break;
				case 0x01:
					itemTextId=screenTable[pos] >> 4 & 0x3FF;
					form = new Form(ScriptLoader.readString(itemTextId));
					screenInstance = form;
					screenInstance.setCommandListener(this);
					fieldIndexes = new Vector();
					currentScreenType=screenTable[pos];
					currentScreenData=screenTable[pos+1];
					break;
				case 0x02:
					int listType;
					// Bits 4-7 of the first word choose the list type.
					switch(screenTable[pos] >> 4 & 0xF)
					{
						case 1: listType = List.IMPLICIT; break;
						case 2: listType = List.EXCLUSIVE; break;
						case 3: listType = List.MULTIPLE; break;
						default: listType = 0; break;
					}
					// For lists the text id starts at bit 8, because bits 4-7 hold the list type.
					itemTextId=screenTable[pos] >> 8 & 0x3FF;
					list = new List(ScriptLoader.readString(itemTextId), listType);
					listKeys = new Vector();
					screenInstance = list;
					screenInstance.setCommandListener(this);
					currentScreenType=screenTable[pos];
					currentScreenData=screenTable[pos+1];
					break;
				case 0x03:
					// The priority carries the command's target and flag bits so commandAction can
					// rebuild an action code from it.
					int commandPriority = screenTable[pos] >>> 25 << 13 | screenTable[pos+1] & 0x3C00 | screenTable[pos] >> 14 & 0x3FF & 0x7F
						| (screenTable[pos] >>> 25 << 13 | screenTable[pos+1] & 0x3C00 | screenTable[pos] >> 14 & 0x3FF & 0xFFFFFC0) >> 3;
					int commandType=Command.SCREEN;
					// Bit 24 makes a BACK command, and handleAction treats BACK as going back for
					// codes without navigation flags.
					if((screenTable[pos] >> 24 & 1) == 1) commandType=Command.BACK;
					itemTextId=screenTable[pos] >> 4 & 0x3FF;
					screenInstance.addCommand(new Command(ScriptLoader.readString(itemTextId), commandType, commandPriority));
					break;
				case 0x04:
					int fieldType = 0;
					// Bits 22 and up choose the constraint; other values keep 0, which is
					// TextField.ANY.
					switch(screenTable[pos] >>> 22)
					{
						case 0: fieldType = TextField.ANY; break;
						case 1: fieldType = TextField.EMAILADDR; break;
						case 2: fieldType = TextField.NUMERIC; break;
						case 3: fieldType = TextField.PASSWORD; break;
						case 4: fieldType = TextField.PHONENUMBER; break;
						case 5: fieldType = TextField.URL; break;
						default: break;
					}
					itemTextId=screenTable[pos] >> 4 & 0x3FF;
					// form.size() is read before the append, so it equals the new field's index in
					// the form.
					fieldIndexes.addElement(new Integer(screenTable[pos+1] >>> 10 << 8 | form.size()));
					form.append(new TextField(ScriptLoader.readString(itemTextId),
						fieldValues[screenTable[pos+1] >>> 10],
						screenTable[pos] >> 14 & 0xFF, fieldType));
					break;
				case 0x05:
					itemTextId=screenTable[pos] >> 4 & 0x3FF;
					Image itemImage = null;
					// The top byte indexes images, and 0xFF means no image. Example: top byte 1
					// gives images[1].
					if(screenTable[pos] >>> 24 != 0xFF) itemImage = images[screenTable[pos] >>> 24];
					if(form != null)
					{
						if(itemImage != null)
							form.append(itemImage);
						else
							form.append(ScriptLoader.readString(itemTextId));
					}
					else if(list != null)
					{
						list.append(ScriptLoader.readString(itemTextId), itemImage);
						// Row key: target id from bits 14-23 plus flag bits 10-13 of the second
						// word.
						listKeys.addElement(new Integer(screenTable[pos] >> 14 & 0x3FF | screenTable[pos+1] & 0x3C00));
					}
					break;
				case 0x06:
					itemTextId=screenTable[pos] >> 4 & 0x3FF;
					Alert messageAlert=new Alert(ScriptLoader.readString(itemTextId));
					// Screen 0 adds a fixed version line after its message.
					if(screenId==0) messageAlert.setString(ScriptLoader.readString(screenTable[pos] >> 14 & 0x3FF) + "\nV " + "1.5 SLG 1");
					else messageAlert.setString(ScriptLoader.readString(screenTable[pos] >> 14 & 0x3FF));
					// The top byte counts 50 ms units and 0 means the alert stays until dismissed.
					// Example: 40 gives 2000 ms.
					int messageTimeout = screenTable[pos] >>> 24;
					messageTimeout *= 50;
					if(messageTimeout == 0) messageTimeout = Alert.FOREVER;
					messageAlert.setTimeout(messageTimeout);
					screenInstance=messageAlert;
					break;
				default:
					break;
				}
		}
		// Implicit lists get back the remembered selection, clamped to the last row; an empty list
		// gives -1 and is skipped.
		if(screenInstance instanceof List && (currentScreenType >> 4 & 0xF) == 1)
		{
			int selectedIndex = getCommandEntry(screenId);
			if(selectedIndex >= list.size()) selectedIndex = list.size() - 1;
			if(selectedIndex >= 0 && selectedIndex < list.size()) list.setSelectedIndex(selectedIndex, true);
		}
		return(screenInstance);
	}

	/**
	 * Shows a screen without leaveScreen and without changing screen, so the current screen's
	 * state stays intact.
	 */
	private void showScreen(int screenId)
	{
		Display.getDisplay(this).setCurrent(createScreen(screenId));
	}

	/**
	 * Only 'r' and 'f' sources give an entry; any other source gives an empty group, so run loads
	 * nothing for it.
	 */
	private SourceGroup parseSource(String source)
	{
		SourceGroup group=new SourceGroup();
		char sourceType = source.charAt(0);
		if(sourceType=='r' || sourceType=='f')
		{
			group.path=source.substring(1);
			group.entries.addElement(source);
		}
		return(group);
	}

	private String getSegment(String source, int num)
	{
		String segment=source;
		int pos;
		while(true)
		{
			pos=segment.indexOf(23);
			if(pos==-1) break;
			if(num==0)
			{
				segment=segment.substring(0, pos);
				break;
			}
			num--;
			segment=segment.substring(pos + 1);
		}
		if(num>0) segment=null;
		return(segment);
	}

	private void initScreen()
	{
		Displayable target=createScreen(screen);
		switch (screen)
		{
			case 4: 
				// Screen 4 resets history to itself alone, so back actions return here. Its three
				// rows carry key 3 (start slideshow), and the row picked is remembered under code
				// 4, which run uses as the playlist index.
				history = new Vector();
				pushHistory(4);
				fieldValues[0] = "";
				list.append(ScriptLoader.readString(33), images[1]);
				listKeys.addElement(new Integer(3));
				list.append(ScriptLoader.readString(39), images[1]);
				listKeys.addElement(new Integer(3));
				list.append(ScriptLoader.readString(45), images[1]);
				listKeys.addElement(new Integer(3));
				// The remembered index may be out of range, and setSelectedIndex throws then.
				try
				{
					list.setSelectedIndex(getCommandEntry(screen), true);
				}
				catch(Exception e) { }
				break;
			case 7:
				// setSelectedFlags needs an array at least as long as the list.
				list.setSelectedFlags(flags);
				break;
			case 13: 
			case 18: 
				// The thread runs run(), which branches on screen; the buffer must exist before it
				// draws.
				createBuffer(); 
				canvas = (Canvas)target; 
				new Thread(this).start();
				break;
			default: break;
		}
		// target stays null for ids with no table entries, and then the display is left unchanged.
		if(target != null) Display.getDisplay(this).setCurrent(target);
	}

	private void leaveScreen()
	{
		switch(screen)
		{
			case 5: 
				fieldValues[1] = null; 
				break;
			case 7:
				// Reads the options back, saves them to record 1 and applies the backlight at
				// once.
				list.getSelectedFlags(flags);
				saveFlags(flags, 1);
				if(flags[0]) Light.setLightOn(); else Light.setLightOff();
				break;
			case 12: 
				// Frees the opening image; paint uses it only on screen 12.
				images[0] = null; 
				break;
			case 13: 
			case 18: 
				releaseBuffer(); 
				break;
			default: break;
		}
		switch(currentScreenType & 0xF)
		{
		case 0x01:
			int fieldIndex, fieldNum;
			for(int i=0;i<fieldIndexes.size();i++)
			{
				fieldIndex=((Integer)fieldIndexes.elementAt(i)).intValue();
				fieldNum=fieldIndex >> 8;
				// The low byte is the form position and the higher bits are the field number.
				fieldValues[fieldNum]=((TextField)form.get(fieldIndex & 0xFF)).getString();
			}
			fieldIndexes = null;
			form = null;
			break;
		case 0x02:
			int listType=currentScreenType >> 4 & 0xF;
			switch(listType)
			{
			case 1:
				// Only implicit lists remember their selection, keyed by screen id.
				setCommandEntry(screen, list.getSelectedIndex());
			}
			list=null;
			listKeys=null;
			break;
		default:
			break;
		}
		// Clearing these means the next leaveScreen will not act on a stale form or list.
		screen=-1;
		currentScreenType=currentScreenData=0;
	}

	/**
	 * Bit 0x400 pushes the current screen and navigates to the low 10 bits. Bit 0x800 shows that
	 * screen as an overlay. Otherwise code 3 starts the slideshow, 4 exits, and any other code
	 * goes back only for a BACK command or action 1. Example: 0x405 pushes the current id and
	 * opens screen 5.
	 */
	public void handleAction(int action, boolean goBack)
	{
		if((action & 0x400)!=0)
		{
			pushHistory(screen);
			navigateTo(action & 0x3FF);
			return;
		}
		if((action & 0x800)!=0)
		{
			showScreen(action & 0x3FF);
			return;
		}
		int actionType=action & 0x3FF;
		switch(actionType)
		{
		case 3:
			navigateTo(13);
			break;
		case 4:
			destroyApp(true);
			break;
		default:
			if(goBack || action==1)
			{
				// The left screen's selection resets to 0. Clearing the list-type bits keeps
				// leaveScreen from storing the selection again over that 0.
				setCommandEntry(screen, 0);
				currentScreenType &= ~0xF0;
				navigateTo(popHistory());
			}
			break;
		}
	}

	private Player loadPlayer(String path)
	{
		Player player=null;
		try
		{
			// Strips the 9-character "resource:" prefix; on any failure the method returns null.
			if(path.startsWith("resource:")) path=path.substring(9);
			player = Manager.createPlayer(path);
		} catch(Exception e) { }
		return(player);
	}

	/**
	 * Shared read buffer for every loadImage call; it doubles when fewer than 256 bytes are free.
	 */
	private byte[] seek = new byte[8000];

	/**
	 * "resource:" paths load a bundled image. Other paths are read whole through FileStream in
	 * 256-byte chunks and decoded. Example: at offset 7800 of 8000 the buffer grows to 16000 and
	 * the 7800 bytes are copied over.
	 */
	private Image loadImage(String path) throws Exception
	{
		int offset=0; 
		if(path.indexOf("resource:")!=-1) return(Image.createImage(path.substring(9)));
		InputStream stream = null; 
		int read=0; 
		try
		{
			stream = FileStream.openStream(path);
			while(true)
			{
				if(offset + 256 > seek.length)
				{
					byte[] grown = new byte[seek.length * 2];
					System.arraycopy(seek, 0, grown, 0, offset);
					seek = grown;
				}
				read= stream.read(seek, offset, 256); 
				if(read <= 0) break;
				offset += read; 
				read = 0;
			}
		} catch(Exception e) { offset += read; }
		if(stream != null) stream.close();
		return(Image.createImage(seek, 0, offset));
	}

	/**
	 * 101x80 off-screen image for the slideshow screens, copied to the canvas by paint.
	 */
	private Image buffer;
	/**
	 * Set by onKeyPressed on the UI thread and polled by the slideshow thread.
	 */
	private boolean stopped;
	/**
	 * Loading-bar counters; total must not be zero when the bar is drawn.
	 */
	public int progress, total;
	private int frameCounter, elapsedTime;
	public Vector slides;
	private Element current;
	public int loadCount;
	private String basePath;
	private boolean scrolling;
	private Player currentPlayer;
	private String message;
	private String scrollText;
	private Vector scrollLines;
	private int scrollOffset;

	private void createBuffer()
	{
		buffer = Image.createImage(101, 80);
	}

	private void releaseBuffer()
	{
		buffer = null;
		canvas = null;
	}

	/**
	 * When stopped, draws string 0 on white. Otherwise draws string 26, wrapped if wider than the
	 * screen, with a progress bar below it.
	 */
	public void drawLoadingScreen()
	{
		Graphics g = buffer.getGraphics();
		int y = 25;
		if(stopped)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 101, 80);
			g.drawString(ScriptLoader.readString(0), 50, 33, Graphics.TOP|Graphics.HCENTER);
			return;
		}
		String message = ScriptLoader.readString(26);
		g.setColor(0x000000);
		Font font = g.getFont();
		if(font.stringWidth(message) >= 101)
		{
			String[] lines = new String[6];
			int start = 0, end = 0;
			int lineIndex = 0;
			// At most six lines are kept.
			while(lineIndex <= 5)
			{
				// 97 px leaves a margin inside the 101 px width. The cut moves back to the last
				// break character at least 5 characters past the line start; without one the line
				// breaks at the current end.
				if(font.stringWidth(message.substring(start, end)) >= 97)
				{
					wrap: for(int index = end; index >= start + 5; index--) switch(message.charAt(index))
					{
						case ' ': case '.': case ',': case ';': case ':': case '-': case '_':
							end = index + 1; 
							break wrap;
						default: 
							break;
					}
					lines[lineIndex] = message.substring(start, end);
					lineIndex++;
					start = end;
				}
				else
				{
					end++;
					if(end >= message.length()) 
					{
						lines[lineIndex] = message.substring(start, end);
						lineIndex++;
						break;
					}
				}
			}
			// Centers the block vertically. Example: 3 lines give 3*12/2+7 = 25.
			y = lineIndex * 12 / 2;
			y += 7;
			for(int lineIndex2 = 0; lineIndex2 < lineIndex; lineIndex2++)
			{
				g.drawString(lines[lineIndex2], 50, y, Graphics.TOP|Graphics.HCENTER);
				y += 12;
			}
		}
		else
		{
			g.drawString(message, 50, y, Graphics.TOP|Graphics.HCENTER);
			y += 12;
		}
		y += 2;
		g.drawRect(10, y, 81, 8);
		// Bar width is proportional. Example: progress 2 of total 4 gives 2*81/4 = 40 px.
		g.fillRect(10, y, progress * 81 / total, 8);
	}

	/**
	 * Draws the slide's own image (cached only when descriptionVisible, else loaded on each draw)
	 * or, if alignment is positive, the image of slide alignment-1. Then a fixed message at the
	 * bottom or the scroll strip.
	 */
	private void drawSlide()
	{
		Graphics g = buffer.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 101, 80);
		if(stopped)
		{
			g.drawString(ScriptLoader.readString(0), 50, 33, Graphics.TOP|Graphics.HCENTER);
			return;
		}
		if(current.description != null)
		{
			try
			{
				if(current.image == null)
				{
					if(current.descriptionVisible)
					{
						current.image = loadImage(current.description);
						g.drawImage(current.image, 0, 0, Graphics.LEFT|Graphics.TOP);
					}
					else
					{
						g.drawImage(loadImage(current.description), 0, 0, Graphics.LEFT|Graphics.TOP);
					}
				}
				else g.drawImage(current.image, 0, 0, Graphics.LEFT|Graphics.TOP);
			} catch(Exception e) { }
		}
		else if(current.alignment > 0)
		{
			Element referredElement = (Element)slides.elementAt(current.alignment - 1);
			try
			{
				if(referredElement.image == null)
				{
					g.drawImage(loadImage(referredElement.description), 0, 0, Graphics.LEFT|Graphics.TOP);
				}
				else g.drawImage(referredElement.image, 0, 0, Graphics.LEFT|Graphics.TOP);
			} catch(Exception e) { }
		}
		if(message != null)
		{
			g.setColor(0x000000);
			g.drawString(message, 50, 66, Graphics.TOP|Graphics.HCENTER);
		}
		else drawScroll();
	}

	/**
	 * Counts image and sound loads as work units, then loads images and prefetches players and
	 * redraws the bar after each. canvas must already be set.
	 */
	void preloadSlides()
	{
		int count = 0;
		for(int index = 0; index < slides.size(); index++)
		{
			Element ss = (Element)slides.elementAt(index);
			if(ss.descriptionVisible) count++;
			if(ss.captionVisible) count++;
		}
		total = count; progress = 0;
		buffer = Image.createImage(101, 80);
		for(int index = 0; index < slides.size(); index++)
		{
			Element e = (Element)slides.elementAt(index);
			if(e.descriptionVisible)
			{
				progress++;
				try
				{
					e.image = loadImage(e.description);
				} catch(Exception ex) { }
				drawLoadingScreen();
				canvas.repaint();
				canvas.serviceRepaints();
			}
			if(e.captionVisible)
			{
				progress++;
				try
				{
					e.player = loadPlayer(e.caption);
					// A failure leaves the image or player null; drawSlide and run then load it
					// when needed.
					e.player.prefetch();
				} catch(Exception ex) { }
				drawLoadingScreen();
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
	}

	/**
	 * Reads index.dat twice: once byte by byte to count its length, then into an array of that
	 * exact size, which goes to ScriptLoader.loadElements. total=1 keeps the bar's division valid.
	 */
	private void loadIndex(String path) throws Exception
	{
		basePath = path;
		progress = 0;
		total = 1;
		drawLoadingScreen();
		canvas.repaint();
		slides=new Vector(); 
		InputStream stream = FileStream.openStream(path + "index.dat");
		int scriptLength=0; 
		byte[] b = new byte[1];
		while(stream.read(b, 0, 1) > 0) { scriptLength++; }
		stream.close();
		stream = FileStream.openStream(path + "index.dat");
		byte[] scriptData = new byte[scriptLength];
		int read = 0, n;
		while (read < scriptLength && (n = stream.read(scriptData, read, scriptLength - read)) > 0) read += n;
		stream.close();
		ScriptLoader.loadElements(this, scriptData, path);
		Graphics g = buffer.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 101, 80);
	}

	/**
	 * Wraps like drawLoadingScreen but with no line limit, and resets the offset so scrolling
	 * starts at the first line.
	 */
	private void wrapScrollText(String message)
	{
		Font font = Font.getDefaultFont();
		scrollText = message;
		scrollLines = new Vector();
		int start=0, end=0;
		scrollOffset = 0;
		scrolling = true;
		while(true)
		{
			if(font.stringWidth(message.substring(start,end)) >= 97)
			{
				wrap: for(int index = end; index >= start + 5; index--) switch(message.charAt(index))
				{
					case ' ': case '.': case ',': case ';': case ':': case '-': case '_':
						end = index + 1; 
						break wrap;
					default: 
						break;
				}
				scrollLines.addElement(message.substring(start, end));
				start = end;
			}
			else
			{
				end++;
				if(end >= message.length()) 
				{
					scrollLines.addElement(message.substring(start, end));
					break;
				}
			}
		}
	}

	/**
	 * Repaints only the 18-pixel strip from y 62, under a clip so the slide image is kept. Each
	 * line lasts 56 offset units.
	 */
	private void drawScroll()
	{
		Graphics g = buffer.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 62, 101, 18);
		g.setClip(0, 62, 101, 18);
		g.setColor(0x000000);
		if(scrolling)
		{
			String line = (String)scrollLines.elementAt(scrollOffset / 56);
			int y = 20;
			if(y > 40) y -= 20;
			else if(y > 20) y = 20;
			if(line != null) g.drawString(line, 50, 65 + y - 19, Graphics.TOP|Graphics.HCENTER);
		}
		g.setClip(0, 0, 101, 80);
		canvas.repaint(); canvas.serviceRepaints();
	}

	/**
	 * 4 units per step; a line lasts 14 steps. Example: 3 lines end after 168 units, 42 steps of
	 * 50 ms.
	 */
	private void advanceScroll()
	{
		scrollOffset += 4;
		if(scrollOffset >= scrollLines.size() * 56) scrolling = false;
		drawScroll();
	}

	/**
	 * Blocks the slideshow thread until the current text has scrolled out or the user stops.
	 */
	private void waitForScroll()
	{
		while(scrolling && !stopped)
		{
			try
			{
				Thread.sleep(50);
			} catch(Exception e) { }
			advanceScroll();
		}
	}

	public void onHidden() { }

	public void run()
	{
		if(screen == 18)
		{
			// The image index is the selection remembered for screen 17.
			String resourcePath = imagePaths[getCommandEntry(17)];
			try
			{
				Image image = loadImage("file:" + resourcePath);
				// Centers vertically. Example: a 60-pixel image is drawn at y 10.
				buffer.getGraphics().drawImage(image, 50, (80 - image.getHeight()) / 2, Graphics.TOP|Graphics.HCENTER);
			} catch(Exception e) { }
			canvas.repaint();
		}
		else if(screen == 13)
		{
			// Playlist index is the row picked on screen 4.
			int playlistEntry = getCommandEntry(4);
			String resourcePath = (String)playlist.elementAt(playlistEntry);
			SourceGroup group=parseSource(resourcePath);
			stopped = false;
			scrolling = false;
			scrollText = null;
			String fullPath;
			for(int rootIndex=0;rootIndex<group.entries.size();rootIndex++)
			{
				String suffix=(String)group.entries.elementAt(rootIndex);
				try
				{
					if(suffix.charAt(0)=='r')
						fullPath="resource:" + suffix.substring(1);
					else fullPath="file:" + suffix.substring(1);
					// Paths longer than the bare "file:" prefix get a trailing slash before
					// index.dat is appended.
					if(fullPath.length() > 5) loadIndex(fullPath + "/"); else loadIndex(fullPath);
				} catch(Exception e) { break; }
				int slideIndex = 0; scrollText = null; scrollLines = null; scrollOffset = 0; scrolling = false; message = null;
				while(slides != null)
				{
					if(flags[0]) Light.setLightOn();
					if(slideIndex >= slides.size()) break;
					// On stop, any playing sound stops, scroll state resets and screen 4 returns.
					if(stopped)
					{
						try
						{
							if(currentPlayer != null)
							{
								currentPlayer.stop(); currentPlayer = null;
							}
						} catch(Exception e) { }
						scrollText = null; scrollLines = null; scrollOffset = 0; scrolling = false; message = null;
						navigateTo(4);
						return;
					}
					current = null;
					current = (Element)slides.elementAt(slideIndex);
					// A selectable text is shown as an alert over the canvas, then cleared, and id
					// becomes 100 so the slide lasts 100 ms.
					if(current.textSelectable)
					{
						Alert alert = new Alert(current.name, current.text, null, null);
						Display.getDisplay(this).setCurrent(alert, canvas);
						current.text = null; current.id = 100;
					}
					while(!canvas.isShown());
					if(current.text != null)
					{
						// The previous text finishes scrolling first; textMarked shows a fixed
						// message, otherwise the text scrolls.
						waitForScroll();
						if(current.textMarked) message = current.text;
						else { message = null; wrapScrollText(current.text); }
					}
					// With sound on, a caption plays a preloaded or newly loaded player after
					// stopping the previous one. Without a caption, hasBounds plays a tone from
					// left and top, pausing the current player around it.
					if(flags[1])
					{
						if(current.caption != null)
						{
							try
							{
								if(currentPlayer != null)
								{
									currentPlayer.stop(); currentPlayer.close(); currentPlayer = null;
								}
								if(current.player != null) currentPlayer=current.player; 
								else currentPlayer = loadPlayer(current.caption);
								if(currentPlayer != null)
								{
									currentPlayer.prefetch();
									currentPlayer.start();
								}
							} catch(Exception e) { }
						}
						else
						{
							try
							{
								if(current.hasBounds)
								{
									if(currentPlayer != null) currentPlayer.stop(); 
									Sound.playTone(current.left, current.top);
									if(currentPlayer != null) currentPlayer.start();
								}
							} catch(Exception e) { }
						}
					}
					drawSlide();
					canvas.repaint();
					canvas.serviceRepaints();
					// Holds the slide for current.id ms in 50 ms steps, advancing any scroll; a
					// stop cuts the wait. Example: id 1000 gives 20 steps.
					long time = System.currentTimeMillis();
					long toWait = current.id - (System.currentTimeMillis() - time);
					while(toWait > 0 && !stopped)
					{
						try
						{
							Thread.sleep(50);
						} catch(Exception e) { }
						toWait -= 50;
						if(message == null && current.text != null) advanceScroll();
					}
					slideIndex++;
				}
			}
			try
			{
				if(currentPlayer != null)
				{
					currentPlayer.stop();
					currentPlayer = null;
				}
			} catch(Exception e) { }
			// After all entries, playback returns to screen 4.
			navigateTo(4);
		}
	}

	public void onKeyRepeated(int keyCode) { }

	/**
	 * Any key leaves screen 18; on screen 13 only keys -12 and -4 set stopped, and the slideshow
	 * thread then ends playback.
	 */
	public void onKeyPressed(int keyCode)
	{
		switch(screen)
		{
			case 18: navigateTo(4); break;
			case 13:
				if(keyCode == -12 || keyCode == -4) stopped = true; 
				break;
			default: break;
		}
	}

	public void paint(Graphics g)
	{
		switch(screen)
		{
			// images[0] is freed when screen 12 is left, and it is drawn only on that screen.
			case 12: g.drawImage(images[0], 0, 0, 0); break;
			case 18: g.drawImage(buffer, 0, 0, 0); break;
			case 13: g.drawImage(buffer, 0, 0, 0); break;
			default: break;
		}
	}

	/**
	 * Returns the stored record, or a new zeroed array when its length differs from size.
	 */
	private byte[] loadRecord(int index, int size)
	{
		byte[] data=null;
		try
		{
			RecordStore database=RecordStore.openRecordStore("GraphicsViewer", false);
			data=database.getRecord(index);
			database.closeRecordStore();
		} catch(Exception e) { }
		if(size!=data.length) data=new byte[size];
		return(data);
	}

	/**
	 * Adds 1-byte records until the index exists, because setRecord only replaces a record that
	 * already exists.
	 */
	private void saveRecord(byte[] data, int index)
	{
		try
		{
			RecordStore database = RecordStore.openRecordStore("GraphicsViewer", true);
			while(database.getNumRecords() < index) database.addRecord(data, 0, 1);
			database.setRecord(index, data, 0, data.length);
			database.closeRecordStore();
		} catch(Exception e) { }
	}

	/**
	 * A stored byte 0 means true; a missing store or record gives all true. Example: bytes {1,0}
	 * give {false,true}.
	 */
	private boolean[] loadFlags(int index, int size)
	{
		boolean[] values=new boolean[size];
		try
		{
			RecordStore database=RecordStore.openRecordStore("GraphicsViewer", false);
			byte[] data=database.getRecord(index);
			for(int i=0;i<size;i++) if(data[i]==0) values[i]=true;
			database.closeRecordStore();
		} catch(Exception e)
		{
			for(int i=0;i<size;i++) values[i]=true;
		}
		return(values);
	}

	private void saveFlags(boolean[] values, int index)
	{
		byte[] data=new byte[values.length];
		// Inverse of loadFlags: true is stored as 0.
		for(int i=0;i<values.length;i++) data[i]= values[i] ? (byte)0 : (byte)1;
		try
		{
			RecordStore database = RecordStore.openRecordStore("GraphicsViewer", true);
			while(database.getNumRecords() < index) database.addRecord(data, 0, 1);
			database.setRecord(index, data, 0, data.length);
			database.closeRecordStore();
		} catch(Exception e) { }
	}

	private void loadLocale(String name)
	{
		try
		{
			// The first two bytes are a little-endian length that counts themselves. Each byte is
			// taken as 0-255 before combining. Example: 0x10,0x02 gives 0x0210-2 = 526 data bytes.
			InputStream stream = getClass().getResourceAsStream(name + ".lng");
			byte[] lengthBytes = new byte[2];
			stream.read(lengthBytes, 0, 2);
			int dataLength = (((lengthBytes[1] + 0x100) % 0x100 << 8) | ((lengthBytes[0] + 0x100) % 0x100)) - 2;
			byte[] localeData = new byte[dataLength];
			// ScriptLoader.data is set only if one read fills the whole array; otherwise it keeps
			// its old value.
			if(stream.read(localeData) == dataLength) ScriptLoader.data = localeData;
			stream.close();
		} catch(Exception e) { }
	}
}
