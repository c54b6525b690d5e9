/*
 * Draws the race HUD over the 3D view and keeps the numbers it shows. A caller fills in position,
 * laps, times and speed through setters and public fields, and addTime advances the lap, total,
 * blink and sign timers in milliseconds. paint reads this state to draw position, lap count,
 * current and best lap time, speed and an optional centred sign image. formatTime turns
 * milliseconds into minutes, seconds and hundredths using one shared buffer.
 */
package unnamed;

import com.melderio.formula.Formula;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game HUD
 */
public final class Hud {

    // Position 
    private Image positionBg;
    /**
     * One badge per rank 1 to 4; position - 1 indexes it, so position must be between 1 and 4.
     */
    private Image[] positionBadges = new Image[4];
    public int position;
    // Laps
    private Image lapBg;
    private BitmapFont lapFont;
    private int lapNumber;
    private int totalLaps;
    // Lap time
    private BitmapFont lapTimeFont;
    /**
     * Milliseconds, like totalTime and bestLapTime.
     */
    public int lapTime;
    public int totalTime;
    /**
     * Shared by all callers of formatTime and cleared on each call.
     */
    private static StringBuffer timeBuffer = new StringBuffer();
    // Best lap time
    private BitmapFont bestLapFont;
    public int bestLapTime;
    /**
     * Milliseconds left to blink the best lap time; -1 or 0 means steady.
     */
    public int bestLapBlink;
    // Speedometer
    private Image speedBg;
    private BitmapFont speedFont;
    public int speed;
    // Hint Signs
    private Image[] signs;
    private Image signImage;
    /**
     * Milliseconds the current sign stays visible.
     */
    private int signTimer;

    public Hud() throws Exception {
        position = 4;
        lapNumber = 1;
        totalLaps = 3;
        lapTime = 0;
        bestLapTime = 0;
        speed = 0;

        for (int i = 0; i < positionBadges.length; i++) {
            positionBadges[i] = Formula.loadImage("/HUD/pos_" + (i + 1) + ".png");
        }
        positionBg = Formula.loadImage("/HUD/position_bg.png");
        lapBg = Formula.loadImage("/HUD/lap_bg.png");
        // Each font gets its glyph cell size and the characters in image order.
        lapFont = new BitmapFont("/HUD/lap_font_5x6.png", 5, 6, "123/4", 0);
        lapTimeFont = new BitmapFont("/HUD/laptime_font_6x6.png", 6, 6, "0123456789:.", 0);
        bestLapFont = new BitmapFont("/HUD/bestlaptime_font_6x6.png", 6, 6, "0123456789:.", 0);
        speedBg = Formula.loadImage("/HUD/speed_bg.png");
        speedFont = new BitmapFont("/HUD/speed_font_8x15.png", 8, 15, "0123456789", 0);
        signs = new Image[2];
        for (int i = 0; i < signs.length; i++) {
            signs[i] = Formula.loadImage("/HUD/sign" + i + ".png");
        }
    }
    
    public final void reset() {
        position = 4;
        lapNumber = 1;
        lapTime = 0;
        totalTime = 0;
        bestLapTime = 0;
        // reset leaves totalLaps unchanged.
        bestLapBlink = -1;
        signTimer = 0;
        speed = 0;
    }

    public final void setTimes(int lapTime, int bestLapTime) {
        this.lapTime = lapTime;
        this.bestLapTime = bestLapTime;
    }

    /**
     * The total is ignored.
     */
    public final void setPosition(int position, int total) {
        this.position = position;
    }

    public final void setLaps(int lapNumber, int totalLaps) {
        this.lapNumber = lapNumber;
        this.totalLaps = totalLaps;
    }

    /**
     * index must be 0 or 1, the two loaded signs.
     */
    public final void showSign(int index, int duration) {
        signTimer = duration;
        signImage = signs[index];
    }

    public final void addTime(float dt) {
        // Seconds are truncated to whole milliseconds. For example, dt 0.0333 adds 33 ms and the
        // fraction is lost each frame.
        int ms = (int) (dt * 1000.0F);
        lapTime += ms;
        totalTime += ms;
        if (bestLapBlink > 0) {
            bestLapBlink -= ms;
        }
        if (signTimer > 0) {
            signTimer -= ms;
        }
    }

    public final void paint(Graphics g) {
        int sw = Formula.screenWidth;
        int sh = Formula.screenHeight;
        g.setColor(0, 0, 0);
        // A 15-pixel black strip behind the top row.
        g.fillRect(0, 0, Formula.screenWidth, 15);

        // Position
        if (Formula.instance.isAnimatingMenu()) {
            Formula.drawImage(g, positionBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            Formula.drawImage(g, positionBadges[position - 1], 
                              20, 2, 
                              Graphics.TOP | Graphics.LEFT);
        }
        // Laps
        Formula.drawImage(g, lapBg, sw, 0, Graphics.TOP | Graphics.RIGHT);
        // Caps the shown lap, so lap 4 of 3 shows "3/3".
        int displayLaps = lapNumber > totalLaps ? totalLaps : lapNumber;
        lapFont.drawText(g, sw - 19, 4, 
                         (new StringBuffer()).append(displayLaps).append("/").append(totalLaps).toString());
        // Lap times
        int cx = (sw - lapTimeFont.getTextWidth("00:00.00")) / 2;
        int cy = 0;
        lapTimeFont.drawText(g, cx, cy, formatTime(lapTime));
        cy += lapTimeFont.heightOfCharacter;
        if (bestLapTime != 0) {
            boolean blink = true;
            if (bestLapBlink > 0) {
                // While blinking, the time is hidden for the second minTickMs of each 2 *
                // minTickMs window.
                int blinkFrame = bestLapBlink % (Formula.minTickMs * 2);
                if (blinkFrame >= Formula.minTickMs) {
                    blink = false;
                }
            }
            if (blink) {
                cy += 2;
                bestLapFont.drawText(g, cx, cy, formatTime(bestLapTime));
            }
        }
        // Speed
        int spd = speed < 0 ? -speed : speed;
        String spdStr = (new StringBuffer()).append(spd).toString();
        int spdBgW = speedBg.getWidth();
        int spdBgH = speedBg.getHeight();
        int spdBgX = sw - spdBgW;
        int spdBgY = sh - spdBgH;
        Formula.drawImage(g, speedBg, spdBgX, spdBgY, Graphics.TOP | Graphics.LEFT);
        spdBgX += 38;
        spdBgY += 16;
        if (spd < 10) {
            spdBgX += speedFont.getTextWidth("00");
        } else if (spd < 100) {
            spdBgX += speedFont.getTextWidth("0");
        }
        speedFont.drawText(g, spdBgX, spdBgY, spdStr);
        
        // Centred on screen.
        if (signTimer > 0) {
            Formula.drawImage(g, signImage, 
                              (sw - signImage.getWidth()) / 2, 
                              (sh - signImage.getHeight()) / 2, 
                              Graphics.TOP | Graphics.LEFT);
        }
    }

    public static String formatTime(int ms) {
        // For example, 83456 ms gives 45 hundredths, 23 seconds and 1 minute, so "1:23.45".
        // Minutes are not padded or capped at 59.
        int msHundredths = ms / 10 % 100;
        int secs = ms / 1000 % 60;
        int mins = ms / 60000;
        timeBuffer.setLength(0);
        timeBuffer.append(mins);
        timeBuffer.append(':');
        if (secs < 10) {
            timeBuffer.append('0');
        }
        timeBuffer.append(secs);
        timeBuffer.append('.');
        if (msHundredths < 10) {
            timeBuffer.append('0');
        }
        timeBuffer.append(msHundredths);
        return timeBuffer.toString();
    }
}
