/*
 * Keeps a six-row high score table in one record-store record, draws it over a tiled background,
 * and adds new scores through a name-entry form. The constructor loads the record or resets it to
 * defaults. insertScore places a score in memory and shows the form. The save command then writes
 * the scores, the names and the last player name back and shows the table. returnScreen, set by
 * insertScore or showHighScores, is the screen the back command returns to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends Canvas implements CommandListener {
    /**
     * Store whose single record holds six pairs of an int score and a UTF name, followed by the
     * last entered player name.
     */
    public final String recordName = "Flintstone HighScore";
    public final int size = 6;

    public Image titleImage;
    public Image tileImage;
    public Image extraImage;
    public String[] names;
    public int[] scores;

    private Command saveCommand = new Command(Strings.get(8), Command.BACK, 1);
    private Command backCommand = new Command(Strings.get(9), Command.BACK, 1);

    public FlintstoneMidlet midlet;
    public Displayable returnScreen = null;
    public int editIndex;

    public TextField nameField;
    /**
     * Prefills the name prompt; replaced by the stored name on load and by each saved name.
     */
    public String playerName = Strings.get(16);

    public HighScoreCanvas(FlintstoneMidlet midlet) {
        int i;

        this.midlet = midlet;

	addCommand(backCommand);
	setCommandListener(this);

        names = new String[size];
        scores = new int[size];

        try {
            RecordStore records = RecordStore.openRecordStore(recordName, true);

            // Any count other than one, including a new empty store, resets the table to zero
            // scores and default names.
            if(records.getNumRecords() != 1) {
                records.closeRecordStore();

                // Deleting and reopening gives the new record ID 1, which the read branch depends
                // on.
                RecordStore.deleteRecordStore(recordName);

                records = RecordStore.openRecordStore(recordName, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

		String defaultName = Strings.get(16);

                for(i = 0; i < size; i++) {
                    scores[i] = 0;
                    names[i] = defaultName;

                    dos.writeInt(0);
                    dos.writeUTF(defaultName);
                }
		dos.writeUTF(playerName);
                    
                byte[] data = baos.toByteArray();
                records.addRecord(data, 0, data.length);
                records.closeRecordStore();
            } else {
                // Reads in the same order the record is written: six int and UTF pairs, then the
                // player name.
                byte[] data = records.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                for(i = 0; i < size; i++) {
                    scores[i] = dis.readInt();
                    names[i] = dis.readUTF();
                }
		playerName = dis.readUTF();

                records.closeRecordStore();
            }
        } catch(Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Images are loaded only while the canvas is visible and are dropped again in hideNotify to
     * free memory.
     */
    public void showNotify() {
        try {
            titleImage = Image.createImage("/resources/highscores.png");
            tileImage = Image.createImage("/resources/highscoretile.png");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void hideNotify() {
        titleImage = null;
        tileImage = null;
        extraImage = null;
        System.gc();
    }

    public void commandAction(Command command, Displayable d) {
        if(command == saveCommand) {
            try {
		// The typed name becomes both the new row's name and the default for the next prompt.
		playerName = nameField.getString();
                names[editIndex] = playerName;

                // Recreating the store instead of updating it keeps exactly one record, with ID 1.
                RecordStore.deleteRecordStore(recordName);

                RecordStore records = RecordStore.openRecordStore(recordName, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                for(byte i = 0; i < size; i++) {
                    dos.writeInt(scores[i]);
                    dos.writeUTF(names[i]);
                }
		dos.writeUTF(playerName);

                byte[] data = baos.toByteArray();
                records.addRecord(data, 0, data.length);
                records.closeRecordStore();
            } catch(Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
            }

            // After saving, the updated table is shown; back then leads to returnScreen.
            Display.getDisplay(midlet).setCurrent(this);
        } else if(command == backCommand) {
            Display.getDisplay(midlet).setCurrent(returnScreen);
        }
    }

    public void paint(Graphics g) {
        int x, y, xborder = 5, yborder = 0, r, c;

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        y = yborder + titleImage.getHeight();

        // Tile counts round up so that partial tiles cover the edges: a 130-pixel width gives 8
        // plus 1, so 9 columns.
        c = getWidth() / 16;
        r = getHeight() / 16;

        if(getWidth() % 16 != 0) c++;
        if(getHeight() % 16 != 0) r++;

        x = 0;

        // The outer loop walks the c columns and the inner loop walks the r rows, despite the loop
        // variable names.
        for(byte r1 = 0; r1 < c; r1++) {
            int tileY = 0;

            for(byte c1 = 0; c1 < r; c1++) {
                g.drawImage(tileImage, x, tileY, Graphics.TOP | Graphics.LEFT);

                tileY += 16;
            }

            x += 16;
        }

        g.drawImage(titleImage, getWidth() / 2, yborder, Graphics.HCENTER | Graphics.TOP);

        y += 6;

        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        for(byte i = 0; i < size; i++) {
            g.drawString((i + 1) + ". " + names[i], xborder, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(scores[i] + "", getWidth() - xborder, y, Graphics.RIGHT | Graphics.TOP);

            // Rows are 17 pixels apart, starting 6 pixels below the title image.
            y += 17;
        }
    }

    /**
     * Finds the first row with a strictly lower score and shifts it and the rows below down one
     * place, so the last row drops off, then asks for a name. Example: scores 50,40,30,20,10,0 and
     * a new score of 35 give 50,40,35,30,20,10 with editIndex 2. A tie does not displace a row.
     * Returns false with nothing changed when the score beats no row. The table reaches the store
     * only when the name is saved.
     */
    public boolean insertScore(int score, Displayable returnTo) {
	returnScreen = returnTo;

	for(byte i = 0; i < size; i++) {
	    if(score > scores[i]) {
		
		for(byte j = (byte)(size - 1); j > i; j--) {
		    scores[j] = scores[j-1];
		    names[j] = names[j-1];
		}

		editIndex = i;
		scores[i] = score;

		Form form = new Form(Strings.get(17));

		String[] params = new String[] { (i + 1) + "", score + "" };

		// Name entry is limited to six characters and starts from the last saved name.
		nameField = new TextField(Strings.get(18, params), playerName, 6,
					  TextField.ANY);
		form.append(nameField);
		form.addCommand(saveCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);

		return true;
	    }
	}

	return false;
    }

    public void showHighScores(Displayable returnTo) {
	returnScreen = returnTo;
	Display.getDisplay(midlet).setCurrent(this);
    }
}
