/*
 * Holds shared drawing constants: {x, y} source offsets into sprite images, grouped into per-side
 * tables and pairs, plus text fonts and menu anchor positions. The board screen takes
 * TOP_FRAMES_BY_SIDE as its sprite table, ROW86_1 as its cursor offset and ICON_ORIGIN_A as its
 * origin. The menu takes the MENU_POS arrays as the top-left of its first row.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Resources {

    /**
     * Frames sit 11 pixels apart in x on row 0, matching the 11-pixel cells the board screen uses.
     */
    public static final int[] TOP_FRAME_0 = {0, 0};
    public static final int[] TOP_FRAME_1 = {11, 0};
    public static final int[] TOP_FRAME_2 = {22, 0};
    public static final int[] TOP_FRAME_3 = {33, 0};
    public static final int[] TOP_FRAME_4 = {44, 0};
    public static final int[] TOP_FRAME_5 = {55, 0};
    public static final int[] TOP_FRAME_6 = {66, 0};
    public static final int[] TOP_FRAME_7 = {77, 0};
    /**
     * Indexed first by side 0 or 1, then by a frame slot; within each side's group of four frames
     * the inner order is 2, 0, 1, 3.
     */
    public static final int[][][] TOP_FRAMES_BY_SIDE = new int[][][]{
        {TOP_FRAME_2, TOP_FRAME_0, TOP_FRAME_1, TOP_FRAME_3},
        {TOP_FRAME_6, TOP_FRAME_4, TOP_FRAME_5, TOP_FRAME_7}
    };

    public static final int[] MID_FRAME_A = {0, 11};
    public static final int[] MID_FRAME_B = {17, 11};
    public static final int[] MID_FRAME_C = {39, 11};
    public static final int[] MID_FRAME_D = {56, 11};
    public static final int[][] MID_PAIR_A = {MID_FRAME_B, MID_FRAME_A};
    public static final int[][] MID_PAIR_B = {MID_FRAME_C, MID_FRAME_D};
    public static final int[][] MID_PAIR_C = {MID_FRAME_A, MID_FRAME_C};

    public static final int[] LOW_FRAME_0 = {0, 33};
    public static final int[] LOW_FRAME_1 = {11, 33};
    public static final int[] LOW_FRAME_2 = {22, 33};
    public static final int[] LOW_FRAME_3 = {33, 33};
    public static final int[] LOW_FRAME_4 = {44, 33};
    public static final int[] LOW_FRAME_5 = {55, 33};
    public static final int[] LOW_FRAME_6 = {66, 33};
    public static final int[] LOW_FRAME_7 = {77, 33};
    /**
     * Same layout as TOP_FRAMES_BY_SIDE, with the frames taken from row 33.
     */
    public static final int[][][] LOW_FRAMES_BY_SIDE = new int[][][]{
        {LOW_FRAME_2, LOW_FRAME_0, LOW_FRAME_1, LOW_FRAME_3},
        {LOW_FRAME_6, LOW_FRAME_4, LOW_FRAME_5, LOW_FRAME_7}
    };

    public static final int[] BAND44_0 = {0, 44};
    public static final int[] BAND44_1 = {17, 44};
    public static final int[] BAND44_2 = {39, 44};
    public static final int[] BAND44_3 = {56, 44};
    public static final int[][] BAND44_PAIR_A = {BAND44_1, BAND44_0};
    public static final int[][] BAND44_PAIR_B = {BAND44_2, BAND44_3};
    public static final int[][] BAND44_PAIR_C = {BAND44_0, BAND44_2};

    public static final int[] CURSOR_OFFSET = {0, 86};
    public static final int[] ROW86_1 = {11, 86};
    public static final int[] ROW66_0 = {0, 66};
    public static final int[] ROW66_1 = {24, 66};

    public static final int[] DIAG_A = {17, 17};
    public static final int[] DIAG_B = {22, 22};
    public static final int[][] DIAG_PAIR_A = {DIAG_B, DIAG_A};
    public static final int[][] DIAG_PAIR_B = {DIAG_A, DIAG_B};

    public static final int[] SIDE_A = {56, 83};
    public static final int[] SIDE_B = {55, 81};
    public static final int[] SIDE_C = {97, 83};
    public static final int[] SIDE_D = {96, 81};
    public static final int[][] SIDE_PAIR_A = {SIDE_B, SIDE_A};
    public static final int[][] SIDE_PAIR_B = {SIDE_C, SIDE_D};

    public static final int[] HALF_66_A = {48, 66};
    public static final int[] HALF_66_B = {65, 66};

    public static final int[] ICON_ORIGIN_A = {6, 28};
    public static final int[] ICON_ORIGIN_B = {6, 26};
    public static final int[] ICON_CENTER = {30, 50};
    public static final int[] SCORE_ORIGIN = {133, 0};
    public static final int[] PREVIEW_ORIGIN = {76, 80};
    public static final int[] PREVIEW_SOURCE = {0, 97};
    public static final int[] BOTTOM_LEFT_A = {50, 105};
    public static final int[] BOTTOM_LEFT_B = {55, 105};

    /**
     * Font.getFont takes face, style and size: 0x40 is FACE_PROPORTIONAL, 1 is STYLE_BOLD and 0 is
     * SIZE_MEDIUM; the five fonts before MENU_FONT are identical.
     */
    public static final Font TITLE_FONT = Font.getFont(0x40, 1, 0x00);

    public static final Font MESSAGE_FONT = Font.getFont(0x40, 1, 0x00);

    public static final Font HINT_FONT = Font.getFont(0x40, 1, 0x00);

    public static final Font LABEL_FONT = Font.getFont(0x40, 1, 0x00);

    public static final Font SMALL_FONT = Font.getFont(0x40, 1, 0x00);

    /**
     * Face 0x00 is FACE_SYSTEM, with the same bold style and medium size as above; the menu draws
     * every entry in this font.
     */
    public static final Font MENU_FONT = Font.getFont(0x00, 1, 0x00);

    /**
     * Each pair is the {x, y} of the first menu row; the rows below follow 22 pixels apart.
     */
    public static final int[] MENU_POS_MAIN = {35, 15};
    public static final int[] MENU_POS_SUB = {30, 40};
    public static final int[] MENU_POS_OPTIONS = {30, 70};
}
