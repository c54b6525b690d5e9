/*
 * Draws every menu screen of the game and turns key presses into screen changes, championship
 * progress and result codes for the caller. The static text tables are filled by loadTexts, which
 * must run before the first paint because every drawing path reads them; the constructor then
 * loads the images. Each frame, update advances the animations, moves the selection and switches
 * screenId, and paint dispatches on screenId to a draw routine built from the shared layout
 * helpers. Option values, volume and championship progress are written to and read back from data
 * streams in a fixed field order.
 */
package unnamed;

import com.melderio.formula.Formula;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu resources and behaviour:
 * - Automagic code for drawing menu screens
 * - Input handling
 * - Saving the menu state
 */
public final class MenuScreen
{
    // UIColour theme
    private static final int[] backgroundColor       = {  0,   0,   0};
    /**
     * Each colour is an {r, g, b} triple in 0..255 that the drawing helpers spread into
     * Graphics.setColor.
     */
    private static final int[] borderFillColor      = {  0,   0,   0};
    private static final int[] borderColor          = {144, 144, 144};
    private static final int[] whiteColor           = {255, 255, 255};
    private static final int[] panelFillColor       = {  0,   0,   0};
    /**
     * Aliases borderColor, so hint panels and inner frames share one outline colour array.
     */
    private static final int[] panelBorderColor     = borderColor;
    private static final int[] labelTextColor       = {245, 235, 212};
    private static final int[] shadowColor          = { 64,  64,  64};
    private static final int[] barFillColor         = {128, 128, 128};
    /**
     * The high and low ends of the blend that setPulseColor makes for arrows, the pointer and a
     * new best lap.
     */
    private static final int[] pulseHighColor       = {250, 100, 100};
    private static final int[] pulseLowColor        = {150,  30,  30};

    // Background image
    private Image backgroundImage = null;
    /**
     * Scrolled leftwards by update and drawn twice side by side by drawBackground.
     */
    private Image swooshImage = null;
    /**
     * Horizontal offset in pixels, running from 0 down to minus the swoosh width before update
     * wraps it back to 0.
     */
    private float swooshScrollX = 0.0f;
    private float swooshScrollPhase = 0.0f;

    // Menu screen ID
    public int screenId = 0;

    // Menu content stuff
    private int selectedIndex = 0;
    /**
     * selectedIndex means something different on each screen: the highlighted row on list screens,
     * the table on the table screen, the track on track selection, the alphabet position of the
     * current letter on name entry, and the bottom row of the page on help. selectionPhase picks
     * which letter of the name is edited; only its value modulo 4 is used, so it may go negative.
     */
    private int selectionPhase = 0;
    /**
     * Milliseconds of menu time, kept non-negative by update; it drives the pulse colour.
     */
    private int animationTime = 0;

    // Highscore tables
    private HighScores profiles = null;

    // Option tables
    private static int[] sliderValues = new int[] { 2, 3, 0, 5, 1 };
    /**
     * Option rows are int arrays. Index 0 is the kind (0 plain entry, 1 on/off toggle, 2 slider)
     * and index 1 the value; for sliders, index 2 and 3 are the minimum and maximum and index 4
     * holds flags, where bit 1 shows the third on/off label at the minimum. sliderValues is a
     * slider from 0 to 5 holding 3, and this toggle starts on.
     */
    private static int[] toggleValues = new int[] { 1, 1 };
    /**
     * Rows of the options screen in menu order; drawOptionList and adjustOptions index it by row
     * number, so it must have an entry for each row of that menu. Plain int[1] rows are kind 0 and
     * draw no control.
     */
    private static int[][] sliderItems = new int[][] { sliderValues, toggleValues, new int[1], new int[1] };
    /**
     * Rows of the in-game menu. The slider and toggle are the same arrays as in sliderItems, so a
     * change on either screen shows on both.
     */
    private static int[][] optionRows = new int[][] { new int[1], new int[1], new int[1], sliderValues, toggleValues, new int[1] };
    /**
     * Off, on and a third label, in that order, as drawSliderRow uses them.
     */
    private static String[] onOffLabels;
    
    // Menu texts
    private static String titleText, leftSoftKey, rightSoftKey, midLeftSoftKey, midRightSoftKey, topSoftKey, bottomSoftKey, leftSoftKeyAlt, rightSoftKeyAlt;
    public static String hintText;
    /**
     * Letters the name entry cycles through; while a name is edited, selectedIndex holds the
     * current letter's position in this string.
     */
    private static String nameAlphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Rows of the scrolling credits, where empty strings give blank rows; loadTexts replaces the
     * second row with the version text.
     */
    private static final String[] creditLines = 
    {
        "Formula GP Racing " + "\u2122", "", "", "Copyright \u00a9 2005", "by Northwind Games Ltd.", "", "Developed by", "Bluefield Studio Ltd.", "____", "",
        "Bluefield Studio Ltd.", "", "Producer", "Alex Carter", "", "Game Designers", "Alex Carter", "Robin Hale", "", "Lead Programmer", "Robin Hale", "",
        "Programmer", "Chris Dalton", "", "Graphic Artists", "Dana Brooks", "Jordan Price", "", "Music Composer", "Casey Morgan", "____", "",
        "Northwind Games Ltd.", "", "Producer", "Taylor Reed", "", "QA Team", "Jamie Ellis", "Riley Stone", "Avery Lane", "", "Game Testers", "Quinn Parker", "Drew Fisher", "Kim Porter", "", "Executive Producer", "Pat Sullivan", "",
    };
    /**
     * Text rows for each screenId from 0 to 18. loadTexts first sets every slot to an empty array,
     * so the size and selection helpers see zero rows on screens without a menu. Screens 10, 13
     * and 14 swap in championship texts later.
     */
    private static String[][] menuOptions = new String[19][];
    private static String[] loadingHelpTexts, helpTexts;
    /**
     * The outer index is the league for the league texts and the track for trackSelectionDescs;
     * each inner array is a list of display rows.
     */
    private static String[][] leagueWonTexts, leagueSameTexts2, leagueSameTexts3, leagueSameTexts4, leagueLostTexts, trackSelectionDescs;
    private static String[] trackLockedDescs;
    private static String championshipInfoTitle, bestLapText;
    /**
     * driverNames holds three names per league, picked through driverIndexes. The last
     * completedDescs row is overwritten with the total time each time the completed screen is
     * painted.
     */
    private static String[] raceNumbers, leagueNames, driverNames, championshipDescs, completedDescs = null;
    private static String completedTitle = null;

    /**
     * Points per result, read as leaguePoints[result-1]: a result of 1 earns 3 points, 4 earns
     * none, and any other result is out of range.
     */
    private static final int[] leaguePoints = { 3, 2, 1, 0 };
    /**
     * Track slot of each race, one row per league; the row length is also the number of races in
     * that league, e.g. league 0 races tracks 0, 0 and 1.
     */
    private static int[][] championshipSchedule = { {0, 0, 1}, {0, 1, 2}, {1, 2, 2} };
    /**
     * Which three entries of driverNames race against the player in each league.
     */
    private static int[][] driverIndexes = { {0, 1, 2}, {3, 4, 5}, {6, 7, 8} };

    // Championship state
    private static class ChampionshipState
    {
        /**
         * Set once a name has been confirmed; the main menu then offers new-or-continue instead of
         * the intro.
         */
        public boolean named = false;
        public String playerName = "";
        /**
         * Sum of the HUD total times of all championship races. It is shown as a time on the
         * completed screen and stored in highscore table 0.
         */
        public int totalScore = 0;
        public int leagueIndex = 0;
        public int raceIndex = 0;
        /**
         * Index 0 holds the player's points and 1 to 3 the opponents'; all four are cleared at the
         * end of each league.
         */
        public int[] racePoints = new int[4];

        /**
         * Starts from last place and moves up one for each opponent whose points the player
         * matches or beats, so ties go to the player: {5,3,5,1} gives rank 1, {2,3,5,1} gives rank
         * 3.
         */
        public final int getRank()
        {
            int rank = 4;
            for (int i=1; i<racePoints.length; ++i)
                if (racePoints[0] >= racePoints[i])
                    --rank;
            return rank;
        }

        /**
         * True when no opponent has more points, so a shared lead counts as leading.
         */
        public final boolean isLeading()
        {
            for (int i=1; i<racePoints.length; ++i)
                if (racePoints[0] < racePoints[i])
                    return false;
            return true;
        }

        /**
         * True when no opponent has fewer points. When all points are equal, both this and
         * isLeading hold, and the league-end code checks isLeading first.
         */
        public final boolean isTrailing()
        {
            for (int i=1; i<racePoints.length; ++i)
                if (racePoints[0] > racePoints[i])
                    return false;
            return true;
        }

        /**
         * Writes the fields in exactly the order loadState reads them; the two must change
         * together or stored progress will be misread.
         */
        public final void saveState(DataOutputStream out) throws Exception
        {
            out.writeBoolean(named);
            out.writeUTF(playerName);
            out.writeInt(totalScore);
            out.writeInt(leagueIndex);
            out.writeInt(raceIndex);
            for (int i=0; i<racePoints.length; ++i)
                out.writeInt(racePoints[i]);
        }

        /**
         * Reads back what saveState wrote, four race point entries included.
         */
        public final void loadState(DataInputStream in) throws Exception
        {
            named = in.readBoolean();
            playerName = in.readUTF();
            totalScore = in.readInt();
            leagueIndex = in.readInt();
            raceIndex = in.readInt();
            for (int i=0; i<racePoints.length; ++i)
                racePoints[i] = in.readInt();
        }
    }

    /**
     * Replaced by a new instance when a championship restarts or is completed.
     */
    private ChampionshipState championshipState = new ChampionshipState();
    /**
     * championshipMode is cleared each frame on the main menu; 1 is the championship, 2 and 3 are
     * chosen from main menu rows 1 and 2, and 3 hides the position image on the score screen.
     * selectedSlot is the chosen track, and 1+selectedSlot is its highscore table.
     */
    public int championshipMode, selectedSlot;

    // Trophy images
    private Image[] positionImages, trophyImages, trackImages;
    private Image completionTrophyImage, loadingImage;

    // Credit list scrolling
    private float scrollPosition;
    /**
     * scrollPosition is how many pixels the scrolling text has moved up; the credits grow it over
     * time and help sets it from selectedIndex. maxVisibleRows is the number of small-font rows
     * that fit the help frame, recomputed by update.
     */
    private int maxVisibleRows = 0;

    // Font cache
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    // Static interface ///////////////////////////////////////////////////////
    
    public static void loadTexts() throws Exception
    {
        // Every drawing routine reads these statics, so this must run before the first paint.
        loadingHelpTexts = Formula.getTexts("LOADING_HELP_TEXT", 8);
        leagueWonTexts = Formula.getTextTable("LEAGUE_WON_TEXTS", 1, 2, 3);
        leagueSameTexts2 = Formula.getTextTable("LEAGUE_SAME_TEXTS_2", 0, 3, 5);
        leagueSameTexts3 = Formula.getTextTable("LEAGUE_SAME_TEXTS_3", 0, 3, 5);
        leagueSameTexts4 = Formula.getTextTable("LEAGUE_SAME_TEXTS_4", 0, 3, 5);
        leagueLostTexts = Formula.getTextTable("LEAGUE_LOST_TEXTS", 0, 2, 5);
        trackSelectionDescs = Formula.getTextTable("TRACK_SELECTION_DESC", 0, 3, 3);
        trackLockedDescs = Formula.getTexts("TRACK_LOCKED_DESC", 1);
        raceNumbers = Formula.getTexts("CHAMPIONSHIP_RACE_NUMBERS", 3);
        leagueNames = Formula.getTexts("CHAMPIONSHIP_LEAGUE_NAMES", 3);
        driverNames = Formula.getTexts("CHAMPIONSHIP_DRIVER_NAMES", 9);
        championshipDescs = Formula.getTexts("CHAMPIONSHIP_DESC", 3);
        completedDescs = Formula.getTexts("CHAMPIONSHIP_COMPLETED_DESC", 4);
        // Help gets as many rows as there are entries between the HELP_TEXT and MAIN_MENU keys,
        // counted from their positions in the text list.
        helpTexts = Formula.getTexts("HELP_TEXT", Formula.findTextIndex("MAIN_MENU") - Formula.findTextIndex("HELP_TEXT") - 1);

        // Automagic menu text tables
        final String[] EMPTY = new String[0];
        // Empty arrays rather than null keep the length checks in the layout and selection helpers
        // working for screens without a text table.
        for (int i=0; i<menuOptions.length; ++i)
            menuOptions[i] = EMPTY;
        menuOptions[ 0] = Formula.getTexts("MAIN_MENU", 6);
        menuOptions[ 1] = Formula.getTexts("OPTIONS_MENU", 4);
        menuOptions[ 2] = Formula.getTexts("HIGHSCORE_MENU", 4);
        menuOptions[ 3] = Formula.getTexts("INGAME_MENU", 5);
        menuOptions[ 5] = Formula.getTexts("ENTER_NAME_SCREEN", 6);
        menuOptions[ 6] = Formula.getTexts("TRACK_SELECTION_MENU", 3);
        menuOptions[12] = Formula.getTexts("NEW_OR_CONTINUE_CHAMPIONSHIP_MENU", 2);
        menuOptions[18] = Formula.getTexts("EXIT_CONFIRM_SCREEN", 2);
        titleText = Formula.getText("OTHER_TEXTS", 0);
        completedTitle = Formula.getText("OTHER_TEXTS", 1);
        hintText = Formula.getText("OTHER_TEXTS", 2);
        creditLines[1] = "Version " + Formula.appVersion;
        // Soft key captions are upper-cased once here, so drawing needs no conversion.
        String[] TEXTS = Formula.getTexts("SOFTKEYS", 9);
        for (int i=0; i<TEXTS.length; ++i)
            TEXTS[i] = TEXTS[i].toUpperCase();
        leftSoftKey = TEXTS[0];
        rightSoftKey = TEXTS[1];
        midLeftSoftKey = TEXTS[2];
        midRightSoftKey = TEXTS[3];
        topSoftKey = TEXTS[4];
        bottomSoftKey = TEXTS[5];
        leftSoftKeyAlt = TEXTS[7];
        rightSoftKeyAlt = TEXTS[8];
        championshipInfoTitle = Formula.getText("CHAMPIONSHIP_INFO_SCREEN_TITLE", 0);
        bestLapText = Formula.getText("BEST_LAP_TEXT", 0);
        onOffLabels = Formula.getTexts("ONOFF_TEXTS", 3);
        // The language screen lists the language names that Formula provides.
        menuOptions[17] = Formula.langNames;
    }

    // Object interface ///////////////////////////////////////////////////////

    public MenuScreen(Canvas canvas, Image backgroundImage, HighScores profiles) throws Exception
    {
        this.backgroundImage = backgroundImage;
        this.swooshImage = Formula.loadImage("/menu/swoosh_2.png");
        this.profiles = profiles;

        // Position and trophy images hold four entries indexed by finishing place minus one; track
        // images hold three, indexed by track slot.
        this.positionImages = new Image[4];
        for (int i=0; i<positionImages.length; ++i)
            positionImages[i] = Formula.loadImage("/menu/pos_" + (i+1) + ".png");

        this.trackImages = new Image[3];
        for (int i=0; i<trackImages.length; ++i)
            trackImages[i] = Formula.loadImage("/menu/track" + (i+1) + ".png");

        this.completionTrophyImage = Formula.loadImage("/menu/completion_trophy.png");

        this.loadingImage = Formula.loadImage("/menu/championship_loading.png");

        this.trophyImages = new Image[4];
        trophyImages[0] = Formula.loadImage("/menu/golden_trophy.png");
        trophyImages[1] = Formula.loadImage("/menu/silver_trophy.png");
        trophyImages[2] = Formula.loadImage("/menu/bronze_trophy.png");
        trophyImages[3] = Formula.loadImage("/menu/checkerflag.png");
    }
    
    /**
     * Paint the menu
     */
    public final void paint(Graphics g)
    {
        try
        {
            // Each screenId picks a draw routine and a flag mask. Bit 1 draws the background, 256
            // the selection pointer and 512 centres the rows; the other bits choose soft key
            // captions and scroll arrows as drawSoftKeys reads them. Screens 10 and 13 refresh
            // their rows from the current league on every frame.
            switch (screenId)
            {
                case  1: drawOptionList(g, 2+4+1+256, sliderItems);     break;
                case  2: drawTableScreen(g, selectedIndex, menuOptions[2][selectedIndex]);  break;
                case  3: drawOptionList(g, 2+256, optionRows);          break;
                case  4: drawChampionshipScore(g);                      break;
                case  5: drawNameEntry(g);                              break;
                case  6: drawTrackSelection(g);                         break;
                case  7: drawChampionshipIntro(g);                      break;
                case  8: drawTrackDetails(g, selectedSlot, 1+4+64);     break;
                case  9: drawCompletedChampionship(g);                  break;
                case 10: menuOptions[10] = leagueWonTexts[championshipState.leagueIndex];        drawMenu(g, 1+64+512); break;
                case 11: drawChampionshipResult(g);                     break;
                case 13: menuOptions[13] = leagueLostTexts[championshipState.leagueIndex];         drawMenu(g, 1+64+512); break;
                case 14: drawMenu(g, 1+64+512); break;
                case 15: drawCredits(g);                                break;
                case 16: drawHelp(g);                                   break;
                case 17: drawMenu(g, 1+64+256+512+(Formula.useQuickStart ? 4 : 0)); break;
                case 18: drawMenu(g, 1+1024+2048); break;
                // Covers 0, 12 and any unlisted id. The main menu gets the midLeft caption (8),
                // where other screens get midRight (4).
                default: drawMenu(g, 1+2+256+(screenId == 0 ? 8 : 4));     break;
            }
        }
        catch (Exception e)
        {
            // A drawing failure is logged, and the frame is left partly drawn instead of the
            // exception reaching the caller.
            Log.log("Menu error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Different screens //////////////////////////////////////////////////////

    private void drawPanel(Graphics g, Image image, int imageWidth, String title, String subTitle, String[] rows, int rowCount, int[] colour, int panelWidth)
    {
        // A negative imageWidth reserves the image's own width.
        if (imageWidth < 0)
            imageWidth = image.getWidth();
        final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final int screenHeight = Formula.screenHeight;
        final int imageHeight = image.getHeight();
        // Panel width is the widest row plus 8 plus the reserved image width, unless panelWidth is
        // given. Height fits the title and rowCount rows, is at least the image height, and gains
        // 8 more plus a second title line when there is a subtitle. rowCount may exceed
        // rows.length so that a panel keeps one size across different texts.
        int textWidth = maxStringWidth(font, rows);
        textWidth += 8;
        int width = textWidth + imageWidth;
        if (panelWidth != -1)
            width = panelWidth;
        int height = titleFont.getHeight() + font.getHeight()*rowCount;
        if (height < imageHeight)
            height = imageHeight;
        height += 8;
        if (subTitle != null)
            height += titleFont.getHeight();

        int x_border = centerX(width);
        // Raised a further tenth of the screen above centerY's position.
        int y_border = centerY(g, height) - screenHeight/10;
        drawBackground(g);
        drawInnerFrame(g, x_border-16, y_border-8, width+32, height+16, 8, 10);

        // Image wider than its reserved space is shifted left
        int x_image = x_border;
        // With 50 px reserved and a 64 px image, the image starts 14 px left of the frame edge.
        if (image.getWidth() > imageWidth)
            x_image -= image.getWidth() - imageWidth;
        // Centres the image vertically in the panel: the middle of y_border and y_border+height,
        // minus half the image height.
        Formula.drawImage(g, image, x_image, (y_border + height + y_border)/2 - imageHeight/2, Graphics.LEFT | Graphics.TOP);

        int x = x_border + imageWidth + 8;
        int y = y_border;
        // Width of the text column alone, used to centre the subtitle over the text rather than
        // the whole panel.
        int x_space = x_border + width - x;
        if (subTitle != null)
        {
            drawStringWithFont(g, titleFont, subTitle, x + x_space/2 - titleFont.stringWidth(subTitle)/2, y);
            y += titleFont.getHeight();
        }
        drawStringWithFont(g, titleFont, title, x, y);
        y += titleFont.getHeight() + 4;
        // With no colour given the rows are white; locked tracks pass red.
        if (colour == null)
            colour = whiteColor;
        for (int i=0; i<rows.length; ++i)
        {
            drawColoredString(g, font, rows[i], x, y, colour);
            y += font.getHeight();
        }
    }

    private void drawShortPanel(Graphics g, Image image, String title, String[] rows, int rowCount, int panelWidth)
    {
        drawPanel(g, image, -1, title, null, rows, rowCount, null, panelWidth);
    }

    /**
     * Draws titleText in large bold red at the screen centre over a one-pixel black shadow, then
     * restores the caller's font.
     */
    public static void drawTitle(Graphics g)
    {
        Font oldFont = g.getFont();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        int textWidth = font.stringWidth(titleText);
        int textHeight = font.getHeight();
        int x = (Formula.screenWidth - textWidth) / 2;
        int y = (Formula.screenHeight - textHeight) / 2;
        g.setColor(0, 0, 0);
        g.drawString(titleText, x+1, y+1, Graphics.LEFT | Graphics.TOP);
        g.setColor(255, 0, 0);
        g.drawString(titleText, x, y, Graphics.LEFT | Graphics.TOP);
        g.setFont(oldFont);
    }

    public final void drawChampionshipScore(Graphics g)
    {
        final Font
            oldFont = g.getFont(),
            largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // This local shadows the field and is true only in mode 3, where no position image is
        // drawn and one text line's height stands in for it.
        final boolean championshipMode = this.championshipMode == 3;
        Font font = g.getFont();
        final int screenWidth = Formula.screenWidth;
        final int screenHeight = Formula.screenHeight;
        final int itemHeight = font.getHeight();
        // The HUD position, 1 to 4, indexes both the position and trophy images.
        final int place = Formula.getHud().position;
        Image image = championshipMode ? null : positionImages[place-1];
        int imageHeight = championshipMode ? itemHeight : image.getHeight();
        Image trophyImage = trophyImages[place-1];
        int trophySpace = trophyImage.getWidth() + 8;
        int score = Formula.getHud().bestLapTime;
        // A negative scoreDelta against table 1+selectedSlot marks a highscore; the time then
        // pulses instead of being drawn dark green.
        boolean highscore = profiles.scoreDelta(score, 1+selectedSlot, -1) < 0;
        int borderWidth = screenWidth/2;
        int borderHeight = imageHeight + itemHeight*2;

        int x_border = centerX(borderWidth);
        int y_border = (screenHeight - borderHeight) / 2;
        drawInnerFrame(g, x_border-16, y_border-8, borderWidth+32, borderHeight+16, 8, 10);

        String scoreTitle = bestLapText;
        int y = y_border;
        // The title and trophy are centred together as one block. x is the midpoint between the
        // text start of that block and the frame's right edge, and the image, title and time are
        // all centred on it.
        int x_centre = (screenWidth - largeFont.stringWidth(scoreTitle) - trophySpace) / 2;
        int x = (x_border + borderWidth + (x_centre + trophySpace)) / 2;
        if (!championshipMode)
        {
            Formula.drawImage(g, image, x - image.getWidth()/2, y, Graphics.TOP | Graphics.LEFT);
            y += image.getHeight();
        }
        g.setFont(largeFont);
        drawString(g, scoreTitle, x - g.getFont().stringWidth(scoreTitle)/2, y);
        y += itemHeight;
        g.setFont(smallFont);
        if (highscore)
            setPulseColor(g);
        else
            g.setColor(0, 64, 0);
        String score_str = Hud.formatTime(score);
        g.drawString(score_str, x - g.getFont().stringWidth(score_str)/2, y, Graphics.LEFT | Graphics.TOP);

        Formula.drawImage(g, trophyImage, x_centre, y_border, Graphics.LEFT | Graphics.TOP);
        
        g.setFont(oldFont);
        // Captions are drawn only when screenId is 4, so calls made in other states draw just the
        // panel.
        if (screenId == 4)
        {
            // A highscore or a championship race gets only the flag 64 caption; otherwise
            // bottomSoftKey goes in corner 0 and leftSoftKey in corner 1.
            if (highscore  ||  this.championshipMode == 1)
                drawSoftKeys(g, 64);
            else
            {
                drawHint(g, 0, bottomSoftKey);
                drawHint(g, 1, leftSoftKey);
            }
        }
    }

    /**
     * Lays out menuOptions[screenId] one small-font row apart from getMenuY and frames the block
     * to the widest row. Bit 1 paints the background first, 512 centres each row within the widest
     * row's width, and 256 draws the pointer at selectedIndex; the same flags go on to
     * drawSoftKeys.
     */
    private void drawMenu(Graphics g, int flags)
    {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int itemHeight = font.getHeight();

        if ((flags & 1) != 0)
            drawBackground(g);
        
        int x = getMenuX(g);
        int y = getMenuY(g);
        int itemWidth = getMenuTextWidth(g);
        // The frame starts 22 px left of the text to leave room for the pointer.
        drawInnerFrame(g, x-6-16, y-8, getMenuWidth(g), getMenuHeight(g), 8, 10);
        for (int i=0; i<menuOptions[screenId].length; ++i)
        {
            String option = menuOptions[screenId][i];
            int x2 = x;
            if ((flags & 512) != 0)
                x2 += (itemWidth - font.stringWidth(option)) / 2;
            drawString(g, option, x2, y + itemHeight * i);
        }
        drawSoftKeys(g, flags);
        if ((flags & 256) != 0)
            drawPointer(g, x, y + itemHeight*selectedIndex);
    }
        
    private void drawOptionList(Graphics g, int flags, int[][] items)
    {
        // Update sound volume control
        {
            // Keeps the sound volume in step with the slider every frame: the clamped value times
            // 100 over the range, plus the minimum. With range 0 to 5 and value 3 this is 0 + 20*3
            // = 60; setVolume is called only when the volume differs.
            int volume = sliderValues[2] + 100/(sliderValues[3]-sliderValues[2]) * clampValue(sliderValues);
            if (Sound.getVolume() != volume)
                Sound.setVolume(volume);
        }
        
        Font oldFont = g.getFont();
        Font font = oldFont;
        // Rows use the caller's current font, unlike drawMenu, which sets the small font.
        final int itemHeight = font.getHeight();
        final int x_border = getMenuX(g);
        final int y_border = getMenuY(g);
        final int itemWidth = getMenuTextWidth(g);
        final int itemMaxWidth = getMenuWidth(g);

        if ((flags & 1) != 0)
            drawBackground(g);
        drawInnerFrame(g, x_border-6-16, y_border-8, itemMaxWidth, getMenuHeight(g), 8, 10);
        for (int i=0; i<menuOptions[screenId].length; ++i)
        {
            final String option = menuOptions[screenId][i];
            // Each control is right-aligned to the end of the widest label, with its width taken
            // from that row's own option array.
            final int valueItemWidth = sliderLabelWidth(g, items[i]);
            final int y = y_border + itemHeight*i;
            drawString(g, option, x_border, y);
            drawSliderRow(g, x_border+itemWidth-valueItemWidth, y, items[i]);
        }
        
        drawSoftKeys(g, flags);
        if ((flags & 256) != 0)
            drawPointer(g, x_border, y_border + itemHeight*selectedIndex);
    }
    
    private void drawTableScreen(Graphics g, int table, String title)
    {
        Font oldFont = g.getFont();
        Font font = oldFont;
        final int screenWidth = Formula.screenWidth;
        final int itemHeight = font.getHeight();

        drawBackground(g);
        
        // Each display row has three columns: the first two are drawn one after the other from the
        // left, and the third is right-aligned unless the second column is the placeholder "---".
        final String table_str[][] = profiles.getDisplayRows(table);
        final int tableCount = profiles.getRowCount(table);
        int tableWidth = maxRowWidth(g, table_str);
        // Adds 16 px of spacing only while the table still fits the screen width.
        if (tableWidth + 16 < screenWidth)
            tableWidth += 16;
        // One extra row for the title, plus a 4 px gap below it.
        int tableHeight = itemHeight * (tableCount+1) + 4;

        int width = 16 + tableWidth + 16;
        int height = 8 + tableHeight + 8;
        int x_space = tableWidth;
        int y_space = tableHeight;
        int x_border = centerX(x_space);
        int y_border = centerY(g, y_space);
        drawInnerFrame(g, x_border-16, y_border-8, width, height, 8, 10);

        int y = y_border;
        drawString(g, title, screenWidth/2 - font.stringWidth(title)/2, y);

        int x;
        y += itemHeight + 4;
        for (int i=0; i<table_str.length; ++i)
        {
            x = x_border;
            drawString(g, table_str[i][0], x, y);
            x += font.stringWidth(table_str[i][0]);
            drawString(g, table_str[i][1], x, y);
            x = x_border + tableWidth - font.stringWidth(table_str[i][2]);
            if (!table_str[i][1].equals("---"))
                drawString(g, table_str[i][2], x, y);
            y += itemHeight;
        }
        
        // Championship results get captions 64 and 4 and no arrows. Browsing shows the up arrow
        // above table 0 and the down arrow while selectedIndex+1 is below 5.
        int softs = 0;
        if (championshipMode == 1)
            softs |= 64 + 4;
        else
        {
            softs |= 4;
            if (selectedIndex > 0)
                softs |= 16;
            if (selectedIndex+1 < 5)
                softs |= 32;
        }
        drawSoftKeys(g, softs);
    }

    private void drawTrackSelection(Graphics g)
    {
        // Shows the track at selectedIndex with the left and mid-right captions, plus the up arrow
        // when a lower track exists and the down arrow when a higher one does.
        drawTrackDetails(g, selectedIndex, (selectedIndex > 0 ? 2+4+16 : 2+4) | (selectedIndex+1 < getTrackCount() ? 32 : 0));
    }
    
    private void drawNameEntry(Graphics g)
    {
        // Draws the entry screen's rows centred; the mid-right caption is added only in
        // championship mode.
        drawMenu(g, 1+64+512 | (championshipMode == 1 ? 4 : 0));

        final int x_border = getMenuX(g);
        final int y_border = getMenuY(g);
        final int width = getMenuTextWidth(g);
        // The name is row 2 of this screen. The marked letter's x is the centred name start plus
        // the width of the letters before it, so letter index 2 adds the width of the first two
        // characters.
        final int selection = getLetterIndex();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final int itemHeight = font.getHeight();
        
        final String name = getNameInput();
        int x = x_border + width/2 - font.stringWidth(name)/2 + font.substringWidth(name, 0, selection);
        int y = y_border + itemHeight*2;
        int itemWidth = font.substringWidth(name, selection, 1);
        // A down-pointing arrow sits above the letter and an up-pointing one below it, both in the
        // pulse colour.
        drawDownArrow(g, x, y - itemHeight/2 - 2, itemWidth, itemHeight/2);
        drawUpArrow(g, x, y + itemHeight + itemHeight/2 - 2, itemWidth, itemHeight/2);
    }

    private void drawCredits(Graphics g)
    {
        drawScrollingText(g, 4, creditLines, smallFont);
    }

    private void drawHelp(Graphics g)
    {
        int hints = 0;
        // The up arrow shows once selectedIndex is past the first full page, and the down arrow
        // while the last row is not yet reached.
        if (this.selectedIndex > this.maxVisibleRows)
            hints |= 16;
        if (this.selectedIndex < this.helpTexts.length-1)
            hints |= 32;
        drawScrollingText(g, hints | 4, helpTexts, smallFont);
    }

    private void drawScrollingText(Graphics g, int flags, String[] rows, Font font)
    {
        final Font oldFont = g.getFont();
        final int width = Formula.screenWidth;
        final int rowHeight = font.getHeight();

        drawBackground(g);
        
        // The frame covers two thirds of the width and half the height; rows are clipped to it and
        // centred on the screen.
        final int x_space = width * 2/3;
        final int y_space = (Formula.screenHeight * 1/2);
        final int x_border = centerX(x_space);
        final int y_border = centerY(g, y_space);
        drawInnerFrame(g, x_border-16, y_border-8, x_space+32, y_space+16, 8, 10);

        // The caller's clip is saved and restored, so later drawing, soft keys included, is not
        // cut to the frame.
        final int clipX = g.getClipX(); 
        final int clipY = g.getClipY(); 
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        Formula.setClipRect(g, x_border-16, y_border, x_space+32, y_space);

        g.setFont(font);
        // Row 0 starts at the frame bottom and moves up by scrollPosition; with a 104 px frame, a
        // scrollPosition of 104 puts row 0 at the frame top.
        int y = y_border + y_space - (int)this.scrollPosition;
        for (int i=0; i<rows.length; ++i)
        {
            final String row = rows[i];
            int x = (width - font.stringWidth(row)) / 2;
            drawString(g, row, x, y);
            y += rowHeight;
            // Stops once rows pass the bottom edge, so only visible rows are drawn. When the last
            // row has left the top, scrolling restarts from 0, which loops the credits.
            if (y > y_border + y_space + rowHeight)
                break;
            else if (y < y_border  &&  i+1 == rows.length)
            {
                scrollPosition = 0.0f;
                break;
            }
        }
        g.setFont(oldFont);
        
        g.setClip(clipX, clipY, clipWidth, clipHeight); 
        drawSoftKeys(g, flags);
    }

    private void drawChampionshipResult(Graphics g)
    {
        // Rebuilds table 4 on every paint from the current race points, the player first and then
        // the league's three opponents named through driverIndexes, and draws it under the league
        // name.
        profiles.resetTable(4);
        profiles.insertScore(4, championshipState.playerName, championshipState.racePoints[0]);
        for (int i=0; i<championshipState.racePoints.length-1; ++i)
            profiles.insertScore(4, driverNames[driverIndexes[championshipState.leagueIndex][i]], championshipState.racePoints[i+1]);
        drawTableScreen(g, 4, leagueNames[championshipState.leagueIndex]);
    }

    private void drawCompletedChampionship(Graphics g)
    {
        // The last description row becomes the formatted total championship time before the panel
        // is drawn.
        completedDescs[completedDescs.length-1] = Hud.formatTime(championshipState.totalScore);
        drawShortPanel(g, completionTrophyImage, completedTitle, completedDescs, completedDescs.length, -1);
        drawSoftKeys(g, 64);
    }

    private void drawChampionshipIntro(Graphics g)
    {
        // Flags 2+4 give the left and mid-right captions under the intro panel.
        drawShortPanel(g, loadingImage, championshipInfoTitle, championshipDescs, championshipDescs.length, -1);
        drawSoftKeys(g, 2+4);
    }

    private void drawTrackDetails(Graphics g, int selection, int flags)
    {
        final int width = Formula.screenWidth;
        drawBackground(g);

        final int TRACK_COUNT = getTrackCount();
        // Panel height uses the longest description of any track, so the panel keeps its size
        // while browsing.
        int rows = 0;
        for (int i=0; i<TRACK_COUNT; ++i)
            if (trackSelectionDescs[i].length > rows)
                rows = trackSelectionDescs[i].length;
        String[] desc = trackSelectionDescs[selection];
        int[] colour = null;
        int[] lockedColour = { 255, 0, 0 };
        // Outside the championship, a set setting flag for the track shows the locked text in red;
        // update uses the same flag to refuse the selection.
        if (championshipMode != 1  &&  Formula.getSettingFlag(selection))
        {
            desc = trackLockedDescs;
            colour = lockedColour;
        }
        String championshipSubTitle = null;
        // In the championship, the subtitle names the current race.
        if (championshipMode == 1)
            championshipSubTitle = raceNumbers[championshipState.raceIndex];
        // Reserves 50 px for the track image and fixes the panel at three quarters of the screen
        // width.
        drawPanel(g, trackImages[selection], 50, menuOptions[6][selection], championshipSubTitle, desc, rows, colour, width*3/4);
        drawSoftKeys(g, flags);
    }

    private void drawBackground(Graphics g)
    {
        final int SCREEN_WIDTH = Formula.screenWidth;
        final int SCREEN_HEIGHT = Formula.screenHeight;
        g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Clears to the background colour and centres the background image; the swoosh strip is
        // drawn 28 px below the image top.
        int x = (SCREEN_WIDTH - backgroundImage.getWidth()) / 2;
        int y = (SCREEN_HEIGHT - backgroundImage.getHeight()) / 2;
        g.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);

        // Two swoosh copies side by side make a seamless scroll
        int x_swoosh = (int)swooshScrollX;
        int y_swoosh = y + 28;
        g.drawImage(swooshImage, x_swoosh + x, y_swoosh, Graphics.LEFT | Graphics.TOP);
        // The second copy starts one image width later, so while swooshScrollX runs from 0 down to
        // minus the width the strip never shows a gap: a 120 px image at -30 covers -30 to 210
        // relative to the background.
        x_swoosh += swooshImage.getWidth();
        g.drawImage(swooshImage, x_swoosh + x, y_swoosh, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawMessage(Graphics g)
    {
        // Shows the loading help rows in a box placed one font height below the screen middle,
        // each row centred within the widest one.
        final String[] rows = loadingHelpTexts;
        final int SCREEN_WIDTH = Formula.screenWidth;
        final int SCREEN_HEIGHT = Formula.screenHeight;
        final Font oldFont = g.getFont();
        final Font font = oldFont;
        final int rowHeight = font.getHeight();
        final int rowWidth = measureMaxWidth(g, rows);
        final int rowCount = rows.length;
        final int messageWidth = 8 + rowWidth + 8;
        final int messageHeight = 8 + (rowHeight*rowCount) + 8;
        final int x_border = (SCREEN_WIDTH - messageWidth) / 2;
        final int y_border = (SCREEN_HEIGHT - messageHeight) / 2 + font.getHeight();
        final int x_space = x_border + 8;
        final int y_space = y_border + 8;
        
        drawBackground(g);
        drawInnerFrame(g, x_border, y_border, messageWidth, messageHeight, 8, 10);
        for (int i=0; i<rows.length; ++i)
        {
            drawString(g,
                rows[i],
                x_space + (rowWidth - font.stringWidth(rows[i]))/2, y_space + rowHeight*i);
        }
    }
    
    private static int measureMaxWidth(Graphics g, String[] table)
    {
        Font font = g.getFont();
        return maxStringWidth(font, table);
    }
    
    private static int maxStringWidth(Font font, String[] table)
    {
        // Returns 0 for an empty table.
        final int COUNT = table.length;
        int maxWidth = 0;
        for (int row=0; row<COUNT; ++row)
        {
            int width;
            if ((width = font.stringWidth(table[row])) > maxWidth)
                maxWidth = width;
        }
        return maxWidth;
    }
    
    private static int measureRowWidth(Graphics g, String[][] table, int row)
    {
        Font font = g.getFont();
        return rowStringWidth(font, table, row);
    }
    
    private static int rowStringWidth(Font font, String[][] table, int row)
    {
        // Sum of the column widths of one row, matching how drawTableScreen sets the first two
        // columns side by side.
        int width = 0;
        final int COLUMN_COUNT = table[row].length;
        for (int i=0; i<COLUMN_COUNT; ++i)
            width += font.stringWidth(table[row][i]);
        return width;
    }
    
    private static int maxRowWidth(Graphics g, String[][] table)
    {
        int maxWidth = 0;
        for (int i=0; i<table.length; ++i)
        {
            int width;
            if ((width = measureRowWidth(g, table, i)) > maxWidth)
                maxWidth = width;
        }
        return maxWidth;
    }
    
    private int getMenuWidth(Graphics g)
    {
        // Widest row plus 12 px padding plus 32 px of frame margin; a 60 px widest row gives a 104
        // px frame.
        final int PADDING = 12;
        final int itemWidth = getMenuTextWidth(g) + PADDING;
        return itemWidth + 32;
    }

    private int getMenuHeight(Graphics g)
    {
        // Row count times font height plus 16; six 13 px rows give 94.
        final int itemHeight = getMenuTextHeight(g);
        return itemHeight + 16;
    }
    
    private void drawSoftKeys(Graphics g, int flags)
    {
        // Flag bits 2, 64 and 1024 put leftSoftKey, rightSoftKey and leftSoftKeyAlt in corner 0;
        // 8, 4, 128 and 2048 put midLeftSoftKey, midRightSoftKey, topSoftKey and rightSoftKeyAlt
        // in corner 1. Two flags for the same corner draw on top of each other, and the later one
        // stays visible.
        int SCREEN_WIDTH = Formula.screenWidth;
        int SCREEN_HEIGHT = Formula.screenHeight;

        // Left
        if ((flags & 2) != 0)
            drawHint(g, 0, leftSoftKey);
        if ((flags & 64) != 0)
            drawHint(g, 0, rightSoftKey);
            
        // Special
        if ((flags & 1024) != 0)
            drawHint(g, 0, leftSoftKeyAlt);

        // Right
        if ((flags & 8) != 0)
            drawHint(g, 1, midLeftSoftKey);
        if ((flags & 4) != 0)
            drawHint(g, 1, midRightSoftKey);
        if ((flags & 128) != 0)
            drawHint(g, 1, topSoftKey);
        
        // Special
        if ((flags & 2048) != 0)
            drawHint(g, 1, rightSoftKeyAlt);

        if ((flags & (16 | 32)) != 0)
        {
            final int ARROW_WIDTH = 8;
            final int ARROW_HEIGHT = 6;
            final int PERSONALITY = 3;
            // Arrows are centred at the bottom: 16 draws the up arrow, 32 the down arrow 3 px
            // lower so both fit together.
            int x = (SCREEN_WIDTH - ARROW_WIDTH) / 2;
            int y = SCREEN_HEIGHT - ARROW_HEIGHT - 9;
            if ((flags & 16) != 0)
                drawUpArrow(g, x, y, ARROW_WIDTH, ARROW_HEIGHT);
            if ((flags & 32) != 0)
                drawDownArrow(g, x, y + PERSONALITY, ARROW_WIDTH, ARROW_HEIGHT);
        }
    }

    private void drawUpArrow(Graphics g, int x, int y, int width, int height)
    {
        // Base along y from x to x+width, tip height pixels above at the middle.
        final int CXB = width;
        final int CYB = height;
        setPulseColor(g);
        g.fillTriangle(x, y, x+CXB, y, x+CXB/2, y-CYB);
    }

    private void drawDownArrow(Graphics g, int x, int y, int width, int height)
    {
        // Base along y from x to x+width, tip height pixels below at the middle.
        final int CXB = width;
        final int CYB = height;
        setPulseColor(g);
        g.fillTriangle(x, y, x+CXB, y, x+CXB/2, y+CYB);
    }

    private void drawHint(Graphics g, int corner, String s)
    {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final int SCREEN_WIDTH = Formula.screenWidth;
        final int SCREEN_HEIGHT = Formula.screenHeight;
        // Panel width is the caption plus 16 px on each side, widened to a quarter of the screen
        // when narrower, with the extra split evenly. On a 176 px screen, an 8 px caption needs
        // 40, so the width becomes 44 and the text moves 2 px right.
        final int x_offs = 16;
        int x_space = font.stringWidth(s);
        final int y_space = font.getHeight() + 4;
        int x_border = x_space;
        final int y_border = y_space;
        int x_border_offs;
        x_border_offs = x_offs;
        x_border += x_offs*2;
        final int maxWidth = SCREEN_WIDTH / 4;
        if (x_border < maxWidth)
        {
            int x_diff = maxWidth - x_border;
            x_border = maxWidth;
            x_border_offs += x_diff / 2;
        }
        
        // Corner 0 is 2 px from the left edge and corner 1 4 px from the right; both sit 4 px
        // above the bottom, except on one named device where hints go to the top.
        final int x_border_final = corner == 0 ? 2 : SCREEN_WIDTH - x_border - 4;
        int y_border_final = SCREEN_HEIGHT - y_border - 4;
        if (Formula.deviceName.equals("Motorola/E680"))
            y_border_final = 4;
        drawPanelFrame(g, x_border_final, y_border_final, x_border, y_border, 7, 8);

        int x_space_final = x_border_final + x_border_offs;
        int y_space_final = y_border_final + 2;

        // Device-specific text offsets
        if (Formula.deviceName.startsWith("Nokia"))
            y_space_final += 2;
        else if (Formula.deviceName.startsWith("Motorola"))
            y_space_final -= 1;
        
        g.setFont(font);
        g.setColor(labelTextColor[0], labelTextColor[1], labelTextColor[2]);
        g.drawString(s, x_space_final, y_space_final, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawColoredString(Graphics g, Font font, String s, int x, int y, int[] colour)
    {
        // Restores the caller's font but leaves the colour set.
        Font oldFont = g.getFont();
        Graphics gg = g;
        Font font2 = font;
        gg.setFont(font2);
        gg.setColor(colour[0], colour[1], colour[2]);
        gg.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        gg.setFont(oldFont);
    }

    private void drawStringWithFont(Graphics g, Font font, String s, int x, int y)
    {
        Font oldFont = g.getFont();
        Graphics gg = g;
        Font font2 = font;
        gg.setFont(font2);
        drawString(g, s, x, y);
        gg.setFont(oldFont);
    }

    private static void drawString(Graphics g, String s, int x, int y)
    {
        // Every plain text row on these screens is white; rows needing another colour go through
        // drawColoredString.
        g.setColor(whiteColor[0], whiteColor[1], whiteColor[2]);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void setPulseColor(Graphics g)
    {
        // A one-second triangle wave: t rises from 0 to 500 and falls back, so a goes from 0 to 1
        // and back. At 250 ms a is 0.5, giving (200, 65, 65), halfway between the low and high
        // colours.
        int t = animationTime % 1000;
        if (t >= 500)
            t = 1000 - t;
        float a = MathUtil.clamp01(t * 1.0f / 500.0f);
        int red = (int)((pulseHighColor[0]-pulseLowColor[0]) * a) + pulseLowColor[0];
        int green = (int)((pulseHighColor[1]-pulseLowColor[1]) * a) + pulseLowColor[1];
        int blue = (int)((pulseHighColor[2]-pulseLowColor[2]) * a) + pulseLowColor[2];
        g.setColor(red, green, blue);
    }
    
    // Helpers ///////////////////////////////////////////////////////////////
    
    private void drawPointer(Graphics g, int x, int y)
    {
        final int EXTRA = 0;
        final Font oldFont = g.getFont();
        final Font font = oldFont;
        final int CX = 6;
        final int CY = 4;
        // A right-pointing 6 by 8 triangle placed 9 px left of the row text, centred on the row
        // height and shifted up 2 px.
        int x_offs = -CX - 3 + EXTRA;
        int y_offs = (font.getHeight() - CY*2) / 2 - 2;
        x += x_offs;
        y += y_offs;
        setPulseColor(g);
        g.fillTriangle(x, y, x+CX, y+CY, x, y+CY*2);
    }

    private static void drawPanelFrame(Graphics g, int x, int y, int width, int height, int line, int radius)
    {
        g.setColor(panelFillColor[0], panelFillColor[1], panelFillColor[2]);
        // Fills a rounded rect 2 px larger on every side with the panel fill, then outlines the
        // exact box; the line argument is used as the outline's arc size.
        g.fillRoundRect(x-1-1, y-1-1, width+2+2, height+2+2, radius, radius);
        g.setColor(panelBorderColor[0], panelBorderColor[1], panelBorderColor[2]);
        g.drawRoundRect(x, y, width, height, line, line);
    }
    
    private static void drawInnerFrame(Graphics g, int x, int y, int width, int height, int line, int radius)
    {
        g.setColor(borderFillColor[0], borderFillColor[1], borderFillColor[2]);
        // Same layering as drawPanelFrame, using the border colours.
        g.fillRoundRect(x-2, y-2, width+2+2, height+2+2, radius, radius);
        g.setColor(borderColor[0], borderColor[1], borderColor[2]);
        g.drawRoundRect(x, y, width, height, line, line);
    }
    
    private int getMenuX(Graphics g)
    {
        // Left edge of the text column, centred on the widest row.
        return centerX(getMenuTextWidth(g));
    }
    
    private int getMenuY(Graphics g)
    {
        return centerY(g, getMenuHeight(g));
    }
    
    private static int centerX(int width)
    {
        final int SCREEN_WIDTH = Formula.screenWidth;
        return (SCREEN_WIDTH - width) / 2;
    }
    
    private static int centerY(Graphics g, int height)
    {
        final int SCREEN_HEIGHT = Formula.screenHeight;
        final Font oldFont = g.getFont();
        // Not a true centre: the block ends one font height plus a tenth of the screen above the
        // bottom. With a 208 px screen, a 13 px font and a 100 px block, the top is 208-13-100-20
        // = 75.
        return (SCREEN_HEIGHT - oldFont.getHeight() - height - SCREEN_HEIGHT/10);
    }
    
    private int getMenuTextWidth(Graphics g)
    {
        // Measured with whatever font g holds, so callers must set the row font first or the sizes
        // will not match the drawing.
        final Font oldFont = g.getFont();
        int maxWidth = 0;
        int width;
        final int ITEM_COUNT = menuOptions[screenId].length;
        for (int i=0; i<ITEM_COUNT; ++i)
        {
            if ((width = oldFont.stringWidth(menuOptions[screenId][i])) > maxWidth)
                maxWidth = width;
        }
        return maxWidth;
    }

    private int getMenuTextHeight(Graphics g)
    {
        final Font oldFont = g.getFont();
        final int itemHeight = oldFont.getHeight();
        final int ITEM_COUNT = menuOptions[screenId].length;
        return itemHeight * ITEM_COUNT;
    }
    
    // Input handling
    
    private static boolean checkPulse(int i, boolean[] keys, float[] timers)
    {
        // Key repeat: once timers[i] passes 0.2 it is set back to 0.075 and a press is reported,
        // so if the caller keeps adding elapsed time while the key is held, a repeat follows every
        // 0.125 s. Otherwise the raw key state is returned.
        if (timers[i] > 0.2f)
        {
            timers[i] = 0.075f;
            return true;
        }
        else
           return keys[i];
    }

    public final int update(float dt, boolean[] keys, float[] timers) throws Exception
    {
        // The addition happens before the mask, so after int overflow the sign bit is cleared and
        // the time stays non-negative for setPulseColor's modulo.
        this.animationTime = this.animationTime + (int)(dt*1000.0f) & 0x7fffffff;
        // Scrolls the swoosh 10 px per second leftwards and wraps it after one image width.
        this.swooshScrollX -= 10.0f * dt;
        if (this.swooshScrollX < -this.swooshImage.getWidth())
            this.swooshScrollX = 0.0f;
        this.swooshScrollPhase -= 10.0f * dt * 1.3312f;
        if (this.swooshScrollPhase < -this.swooshImage.getWidth())
            this.swooshScrollPhase = 0.0f;
        // The main menu clears championshipMode each frame, so later screens see only the mode set
        // by the last main menu choice.
        if (0 == screenId)
            championshipMode = 0;
        // The result code: 0 nothing, 1 moved up, 2 moved down, 5 select pressed. Negative values
        // are set below for the caller: -1 on the exit confirm screen, -2 once a track is chosen,
        // -3 to -5 for the first three in-game menu rows, and -4 also when leaving a score without
        // a highscore.
        int message = 0;
        
        if (15 == screenId)
        {
            // Credits scroll 10 px per second; drawScrollingText wraps the position.
            this.scrollPosition += 10.0f * dt;
        }
        else if (16 == screenId)
        {
            // Help scrolls with key repeat. selectedIndex is the bottom row of the page, clamped
            // between the first full page and the last row, then converted to pixels. With a 208
            // px screen and a 13 px font, 8 rows fit, so at the top scrollPosition is 104; a text
            // shorter than a page is clamped to its last row.
            if (checkPulse(1, keys, timers))
                selectedIndex++;
            if (checkPulse(0, keys, timers))
                selectedIndex--;
            this.maxVisibleRows = Formula.screenHeight * 1/2 / this.smallFont.getHeight();
            if (selectedIndex < maxVisibleRows)
                selectedIndex = maxVisibleRows;
            if (selectedIndex >= this.helpTexts.length)
                selectedIndex = this.helpTexts.length-1;
            this.scrollPosition = selectedIndex * this.smallFont.getHeight();
        }
        else if (5 == screenId)
        {
            boolean updateName = false;
            // Keys 0 and 1 step the current letter through nameAlphabet. Keys 2 and 3 move to the
            // previous or next letter position and reload selectedIndex from the letter already
            // there.
            if (checkPulse(0, keys, timers))
            {
                ++selectedIndex;
                updateName = true;
            }
            if (checkPulse(1, keys, timers))
            {
                --selectedIndex;
                updateName = true;
            }
            if (checkPulse(2, keys, timers))
            {
                --selectionPhase;
                selectedIndex = nameAlphabet.indexOf(getNameInput().charAt(getLetterIndex()));
                updateName = true;
            }
            if (checkPulse(3, keys, timers))
            {
                ++selectionPhase;
                selectedIndex = nameAlphabet.indexOf(getNameInput().charAt(getLetterIndex()));
                updateName = true;
            }
            if (updateName)
            {
                int LEN = nameAlphabet.length();
                final int i = getLetterIndex();
                // Adding a large multiple of the alphabet length before the modulo wraps negative
                // indices: with 27 letters, -1 becomes 26, the last letter, and 27 becomes 0, the
                // underscore.
                final char ch = nameAlphabet.charAt((selectedIndex + LEN*1000000) % LEN);
                String before, after;
                String s = getNameInput();
                // Rebuilds the name with only the letter at position i replaced; the name must be
                // longer than that position.
                before = s.substring(0, i);
                after = s.substring(i+1, s.length());
                setNameInput(before + ch + after);
            }
        }
        else
        {
            // On the two option screens, left and right change the highlighted option row before
            // up and down move the selection.
            if (1 == screenId)
                adjustOptions(sliderItems, keys);
            else if (3 == screenId)
                adjustOptions(optionRows, keys);
            // setSelection wraps around: on a 6-row menu, up from row 0 lands on row 5.
            if (keys[0])
            {
                setSelection(--selectedIndex);
                message = 1;
            }
            if (keys[1])
            {
                setSelection(++selectedIndex);
                message = 2;
            }
        }
        if (keys[4])
        {
            message = 5;
            // Every select clears the menu pause flag before the per-screen action.
            Formula.pausedByMenu = false;
            switch (screenId)
            {
                // Main menu rows: championship, two single-race modes, highscores, options and
                // help.
                case  0:
                    switch (selectedIndex)
                    {
                        case  0:
                            championshipMode = 1;
                            selectedSlot = 0;
                            // A named championship asks new-or-continue; otherwise the intro and
                            // name entry come first.
                            if (championshipState.named)
                                setScreen(12);
                            else
                                setScreen(7);
                            break;
                        case  1:
                            championshipMode = 2;
                            setScreen(6);
                            break;
                        case  2:
                            championshipMode = 3;
                            setScreen(6);
                            break;
                        case  3:
                            setScreen(2);
                            break;
                        case  4:
                            setScreen(1);
                            break;
                        case  5:
                            this.scrollPosition = 0.0f;
                            setScreen(16);
                            break;
                    }
                    break;
                case  1:
                    // Select flips toggle rows; rows 2 and 3 of the options open the credits and
                    // language screens.
                    flipOption(sliderItems[selectedIndex]);
                    switch (selectedIndex)
                    {
                        case   2:
                            this.scrollPosition = 0.0f;
                            setScreen(15);
                            break;
                        case   3:
                            setScreen(17);
                            break;
                    }
                    break;
                case  2:
                    setScreen(0);
                    break;
                case  3:
                    switch (selectedIndex)
                    {
                        // In the in-game menu, the first three rows are handed to the caller and
                        // the others flip their option.
                        case   0:
                            message = -3;
                            break;
                        case   1:
                            message = -4;
                            break;
                        case   2:
                            message = -5;
                            break;
                        default:
                            flipOption(optionRows[selectedIndex]);
                            break;
                    }
                    break;
                case  4:
                    // After a race in the championship, each of the four cars earns leaguePoints
                    // for its result, the rank picks which league text screen 14 will show, the
                    // race time is added to the total and the best lap is stored; then the
                    // standings screen follows with raceIndex advanced. Outside the championship,
                    // a best lap that makes the table leads to name entry, otherwise back to the
                    // main menu.
                    Formula.needsTrackReload = true;
                    if (1 == championshipMode)
                    {
                        for (int i=0; i<4; ++i)
                            championshipState.racePoints[i] += leaguePoints[Formula.getCarSpeed(i)-1];
                        final int PLACE = championshipState.getRank();
                        // Rank 1 leaves menuOptions[14] as it was.
                        switch (PLACE)
                        {
                            case  2: menuOptions[14] = leagueSameTexts2[championshipState.leagueIndex];    break;
                            case  3: menuOptions[14] = leagueSameTexts3[championshipState.leagueIndex];    break;
                            case  4: menuOptions[14] = leagueSameTexts4[championshipState.leagueIndex];    break;
                        }
                        championshipState.totalScore += Formula.getHud().totalTime;
                        profiles.insertScore(1+selectedSlot, championshipState.playerName, Formula.getHud().bestLapTime);
                        setScreen(11);
                        ++championshipState.raceIndex;
                    }
                    else if (profiles.scoreDelta(Formula.getHud().bestLapTime, 1+selectedSlot, -1) < 0)
                        setScreen(5);
                    else
                        setScreen(0);
                    break;
                case  5:
                {
                    if (1 == championshipMode)
                    {
                        // Underscores, the blank letter, become spaces in the stored name, and the
                        // entry row is set to that cleaned name.
                        championshipState.playerName = getNameInput().replace('_', ' ');
                        championshipState.named = true;
                        setNameInput(championshipState.playerName);
                        setScreen(11);
                    }
                    else
                    {
                        // Stores the best lap under the entered name in this track's table, saves
                        // all tables, and shows the highscores with that table selected.
                        profiles.insertScore(1+selectedSlot, getNameInput().replace('_', ' '), Formula.getHud().bestLapTime);
                        profiles.save();
                        setScreen(2);
                        setSelection(1+selectedSlot);
                    }
                    break;
                }
                case  6:
                    // A track with its setting flag set cannot be chosen; the selection jumps back
                    // to track 0.
                    if (Formula.getSettingFlag(selectedIndex))
                    {
                        selectedIndex = 0;
                        break;
                    }
                    selectedSlot = selectedIndex;
                    message = -2;
                    break;
                case  7:
                    setScreen(5);
                    break;
                case  8:
                    message = -2;
                    break;
                case  9:
                {
                    // After the last league, the total time goes into table 0 and a fresh state
                    // keeps only the player's name, so named is false again.
                    profiles.insertScore(0, championshipState.playerName, championshipState.totalScore);
                    setScreen(2);
                    setSelection(0);
                    
                    // Reset state
                    ChampionshipState previous = championshipState;
                    championshipState = new ChampionshipState();
                    championshipState.playerName = previous.playerName;
                    break;
                }
                case 11:
                    // After the last race of a league: leading moves up a league, and winning
                    // league 1 or 2 clears setting flag 1 or 2, which makes that track selectable
                    // outside the championship. Trailing moves down unless already in league 0;
                    // any other result stays. Points and race index then reset, and passing the
                    // last league shows the completed screen.
                    if (championshipState.raceIndex == championshipSchedule[championshipState.leagueIndex].length)
                    {
                        if (championshipState.isLeading())
                        {
                            setScreen(10);
                            if (championshipState.leagueIndex == 1)
                                Formula.clearSettingFlag(1);
                            else if (championshipState.leagueIndex == 2)
                                Formula.clearSettingFlag(2);
                            ++championshipState.leagueIndex;
                        }
                        else if (championshipState.isTrailing()  &&  championshipState.leagueIndex > 0)
                        {
                            setScreen(13);
                            --championshipState.leagueIndex;
                        }
                        else
                            setScreen(14);
                        championshipState.raceIndex = 0;
                        for (int i=0; i<championshipState.racePoints.length; ++i)
                            championshipState.racePoints[i] = 0;
                        if (championshipState.leagueIndex >= championshipSchedule.length)
                            setScreen(9);
                    }
                    else
                        setScreen(8);
                    // The next race's track is looked up only while the league index is in range,
                    // since it reaches 3 after the last league.
                    if (championshipState.leagueIndex < championshipSchedule.length)
                        selectedSlot = championshipSchedule[championshipState.leagueIndex][championshipState.raceIndex];
                    break;
                case 12:
                    switch (selectedIndex)
                    {
                        case 0:
                            setScreen(11);
                            break;
                        case 1:
                            // Starting over discards all progress, the name included, so the intro
                            // and name entry follow.
                            championshipState = new ChampionshipState();
                            setScreen(7);
                            break;
                    }
                    break;
                case 10:
                case 13:
                case 14:
                    setScreen(11);
                    break;
                case 17:
                    // Applies the chosen language and reloads the texts. While useQuickStart is
                    // false the main menu follows; it is then set, so later visits return to the
                    // options screen.
                    Formula.languageIndex = selectedIndex;
                    Formula.loadTexts();
                    setScreen(Formula.useQuickStart ? 1 : 0);
                    Formula.useQuickStart = true;
                    break;
                case 18:
                    message = -1;
                    break;
            }
        }
        // Back key; screens 3 and 9 ignore it.
        if (keys[5])
        {
            switch (screenId)
            {
                case  0:
                    setScreen(18);
                    break;
                case  3:
                case  9:
                    break;
                case  4:
                    // Back from a result without a highscore returns -4 to the caller; otherwise
                    // nothing happens here.
                    if (championshipMode != 1  &&  profiles.scoreDelta(Formula.getHud().bestLapTime, 1+selectedSlot, -1) >= 0)
                        message = -4;
                    break;
                case  5:
                    if (championshipMode == 1)
                        setScreen(7);
                    break;
                case  8:
                    setScreen(11);
                    break;
                case 11:
                    // With no race time recorded yet, the championship goes back to name entry;
                    // otherwise back leaves to the main menu.
                    if (championshipMode == 1  &&  championshipState.totalScore == 0)
                        setScreen(5);
                    else
                        setScreen(0);
                    break;
                case 15:
                    setScreen(1);
                    break;
                case 16:
                    setScreen(0);
                    break;
                case 17:
                    // Back from the language screen works only once the first language choice has
                    // been made.
                    if (Formula.useQuickStart)
                        setScreen(1);
                    break;
                case 18:
                    setScreen(0);
                    break;
                default:
                    setScreen(0);
                    break;
            }
        }
        return message;
    }
    
    private static void flipOption(int[] item)
    {
        // Toggles swap between 0 and 1, sliders have their value negated, and kind 0 rows are left
        // alone.
        switch (item[0])
        {
        case 1:
        {
            item[1] = 1 - item[1];
            break;
        }
        case 2:
        {
            item[1] = -1 * item[1];
            break;
        }
        }
    }

    private void adjustOption(int[] item, int direction)
    {
        // Either direction flips a toggle. A slider moves one step and is clamped, so on a 0 to 5
        // slider at 5, right stays at 5.
        switch (item[0])
        {
        case 1:
        {
            item[1] = 1 - item[1];
            break;
        }
        case 2:
        {
            item[1] = item[1] + direction;
            item[1] = clampValue(item);
            break;
        }
        }
    }

    public final void loadState(DataInputStream in)
    {
        try
        {
            // Reads the volume and then the toggle, in saveState's order. The volume becomes a
            // slider step by dividing it by 100 over the range: with range 5 that is volume/20, so
            // 60 gives 3, the inverse of drawOptionList's mapping.
            int volume = in.readInt();
            sliderValues[1] = (int)(1.0f / (100 / (sliderValues[3]-sliderValues[2])) * volume);
            Sound.setVolume(volume);
            toggleValues[1] = in.readBoolean() ? 1 : 0;
        }
        catch(Exception e)
        {
            // Any read failure, a null stream included, sets the slider to its clamped maximum,
            // the toggle on and the volume to 100.
            sliderValues[1] = sliderValues[3];
            sliderValues[1] = clampValue(sliderValues);
            toggleValues[1] = 1;
            Sound.setVolume(100);
        }
    }

    public final void saveState(DataOutputStream out) throws Exception
    {
        // A null stream writes nothing. The value written is the live sound volume, not the slider
        // step.
        if (out != null)
        {
            int volume = Sound.getVolume();
            out.writeInt(volume);
            out.writeBoolean(isToggleOn());
            Sound.setVolume(volume);
        }
    }
    
    private void adjustOptions(int[][] items, boolean[] keys)
    {
        // Key 2 lowers and key 3 raises the option in the selected row.
        if (keys[2])
            adjustOption(items[selectedIndex], -1);
        if (keys[3])
            adjustOption(items[selectedIndex], 1);
    }

    private void drawSliderRow(Graphics g, int x, int y, int[] slider)
    {
        final int sliderWidth = sliderLabelWidth(g, slider);
        final Font font = g.getFont();
        int h = font.getHeight();
        String button_label = null;
        switch (slider[0])
        {
        case 1:
            // Toggles show the on label for any non-zero value.
            button_label = clampValue(slider) != 0 ? onOffLabels[1] : onOffLabels[0];
            break;
        case 2:
        {
            int change = clampValue(slider);
            boolean isLow = change == slider[2];
            // A slider at its minimum with flag bit 1 shows the third label instead of a bar.
            if (isLow  &&  (slider[4] & 1) != 0)
                button_label = onOffLabels[2];
            else
            {
                h = h - 4;
                y = y + 1;
                g.setColor(shadowColor[0], shadowColor[1], shadowColor[2]);
                g.fillRoundRect(x, y, sliderWidth, h, 3, 3);
                // Bar fill is proportional to the value: a 20 px bar for range 5 and value 3 fills
                // 12 px.
                int w = sliderWidth * slider[1] / (slider[3]-slider[2]);
                g.setColor(barFillColor[0], barFillColor[1], barFillColor[2]);
                g.fillRoundRect(x+1, y+1, w-2, h-2, 2, 2);
            }
        }
        default:
            break;
        }
        if (button_label != null)
            drawString(g, button_label, x + sliderWidth - g.getFont().stringWidth(button_label), y);
    }
    
    private static int sliderLabelWidth(Graphics g, int[] slider)
    {
        int itemWidth = 0;
        switch (slider[0])
        {
            // Control width: none for plain rows, a space plus the first label for toggles, and 4
            // px per step for sliders.
            case 0: itemWidth = 0;  break;
            case 1: itemWidth = g.getFont().stringWidth(" " + onOffLabels[0]);    break;
            case 2: itemWidth = (slider[3] - slider[2]) * 4;    break;
        }
        return itemWidth;
    }

    private static int clampValue(int[] item)
    {
        // Only sliders are limited to [min, max]; other kinds return their raw value.
        int value = item[1];
        switch (item[0])
        {
        case 2:
        {
            if (value < item[2])
                value = item[2];
            else if (value > item[3])
                value = item[3];
        }
        default:
            break;
        }
        return value;
    }

    public final void setScreen(int screenId)
    {
        // A negative id is ignored and leaves the current screen and selection untouched; a real
        // change always resets the row and letter position.
        if (screenId < 0)
            return;
        
        this.screenId = screenId;
        selectedIndex = 0;
        selectionPhase = 0;
    }
    
    private void setSelection(int i)
    {
        // Wraps into 0..count-1, and adding the count first handles -1; on screens with no rows
        // the index is kept as given.
        final int ITEM_COUNT = menuOptions[screenId].length;
        if (ITEM_COUNT > 0)
            i = (i + ITEM_COUNT) % ITEM_COUNT;
        selectedIndex = i;
    }

    public final boolean isToggleOn()
    {
        // Reads the toggle row of the options screen, the same array as toggleValues.
        return clampValue(sliderItems[1]) != 0; 
    }
    
    public final void reset()
    {
        // Returns to the main menu without touching championship state or options.
        this.screenId = 0;
        this.selectedIndex = 0;
        this.selectionPhase = 0;
    }
    
    private static int getTrackCount()
    {
        // The number of tracks is the number of description tables loaded.
        return trackSelectionDescs.length;
    }
    
    public final void saveChampionshipState(DataOutputStream out) throws Exception
    {
        // Delegates to the state object; loadChampionshipState reads the same stream layout back.
        championshipState.saveState(out);
    }
    
    public final void loadChampionshipState(DataInputStream in) throws Exception
    {
        championshipState.loadState(in);
    }

    public final int getLeagueIndex()
    {
        return championshipState.leagueIndex;
    }
    
    private int getLetterIndex()
    {
        // Adding a large multiple of 4 keeps the result in 0..3 for negative phases, so -1 gives
        // 3.
        return (selectionPhase + 4000000) % 4;
    }

    public static String getNameInput()
    {
        // The name being entered lives in row 2 of the name entry texts, so it is replaced
        // whenever loadTexts refills that table.
        return menuOptions[5][2];
    }
    
    public static void setNameInput(String s)
    {
        menuOptions[5][2] = s;
    }
} // MenuScreen
