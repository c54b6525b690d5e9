/*
 * Full-screen canvas that hands painting and key input to GameMIDlet and draws labels for up to
 * two soft-key commands at the bottom corners. keyPressed sends key codes -6 and -7 to the stored
 * primary and secondary commands and every other key to the midlet. setSoftKey and removeSoftKey
 * fill those two slots by command type. setActive(true) makes the screen current and arms a flag
 * that swallows the next showNotify, while setActive(false) stops hideNotify from pausing the app;
 * every callback discards any Throwable.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements GameEvents, CommandListener {
    protected GameMIDlet midlet = null;
    private boolean skipShowNotify = false;
    private boolean suspended = false;
    private Command primaryCommand = null;
    private Command secondaryCommand = null;
    private Image primaryIcon = null;
    private Image secondaryIcon = null;
    private Font labelFont;

    public GameScreen() {
        // false keeps key events flowing to keyPressed and the other key callbacks instead of
        // suppressing them.
        super(false);
        this.setFullScreenMode(true);
        // Proportional, bold, small font.
        this.labelFont = Font.getFont(32, 1, 8);
    }

    public final void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void paint(Graphics graphics) {
        try {
            // Soft keys are drawn after the midlet's content so they stay on top.
            this.midlet.paintScreen(graphics);
            this.drawSoftKeys(graphics);
        } catch (Throwable e) {
        }

    }

    protected final void keyPressed(int keyCode) {
        try {
            if (keyCode == -6) {
                if (this.primaryCommand != null) {
                    this.midlet.commandAction(this.primaryCommand, this);
                }
            } else if (keyCode == -7) {
                if (this.secondaryCommand != null) {
                    this.midlet.commandAction(this.secondaryCommand, this);
                }
            } else {
                this.midlet.handleKeyPressed(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    protected final void keyRepeated(int keyCode) {
        try {
            // Codes -6 and -7 are never passed on as repeats or releases, since keyPressed turns
            // them into commands.
            if (keyCode != -6 && keyCode != -7) {
                this.midlet.handleKeyRepeated(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    protected final void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                this.midlet.handleKeyReleased(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    protected final void hideNotify() {
        try {
            // Skipped after setActive(false), so a deliberate suspension does not trigger
            // pauseApp.
            if (!this.suspended) {
                this.midlet.pauseApp();
            }
        } catch (Throwable e) {
        }

    }

    protected final void showNotify() {
        try {
            // The showNotify caused by setActive(true) is consumed here without calling
            // resumeGame.
            if (this.skipShowNotify) {
                this.skipShowNotify = false;
            } else {
                this.midlet.resumeGame();
            }
        } catch (Throwable e) {
        }

    }

    public final void setActive(boolean active) {
        if (active) {
            this.suspended = false;
            this.skipShowNotify = true;
            Display display = Display.getDisplay(this.midlet);
            display.setCurrent(this);
        } else {
            this.suspended = true;
        }

    }

    public final void setSoftKey(Command command, Image icon) {
        // SCREEN, OK, HELP and ITEM commands take the left slot, while BACK, CANCEL, STOP and EXIT
        // take the right one; other types are ignored.
        switch(command.getCommandType()) {
            case 1:
            case 4:
            case 5:
            case 8:
                this.primaryCommand = command;
                this.primaryIcon = icon;
                return;
            case 2:
            case 3:
            case 6:
            case 7:
                this.secondaryCommand = command;
                this.secondaryIcon = icon;
                return;
        }
    }

    public final void removeSoftKey(Command command) {
        // Clears the slot for the command's type, whichever command is stored there.
        switch(command.getCommandType()) {
            case 1:
            case 4:
            case 5:
            case 8:
                this.primaryCommand = null;
                this.primaryIcon = null;
                return;
            case 2:
            case 3:
            case 6:
            case 7:
                this.secondaryCommand = null;
                this.secondaryIcon = null;
                return;
        }
    }

    private void drawSoftKeys(Graphics graphics) {
        int baseY = GameMIDlet.screenHeight - 2;
        // Clips to a bottom strip one line of the label font plus 6 pixels tall.
        graphics.setClip(0, GameMIDlet.screenHeight - (this.labelFont.getHeight() + 2 + 4), GameMIDlet.screenWidth, this.labelFont.getHeight() + 2 + 4);
        graphics.setFont(this.labelFont);
        if (this.primaryCommand != null) {
            if (this.primaryIcon != null) {
                // Anchor 36 is BOTTOM | LEFT, placing the icon 2 pixels from the left and bottom
                // edges.
                graphics.drawImage(this.primaryIcon, 2, baseY, 36);
            } else {
                int textY = baseY - 1;
                // black outline around the label, then the label itself in white
                graphics.setColor(0);
                graphics.drawString(this.primaryCommand.getLabel(), 2, textY, 36);
                graphics.drawString(this.primaryCommand.getLabel(), 3, textY - 1, 36);
                graphics.drawString(this.primaryCommand.getLabel(), 4, textY, 36);
                graphics.drawString(this.primaryCommand.getLabel(), 3, textY + 1, 36);
                graphics.setColor(16777215);
                graphics.drawString(this.primaryCommand.getLabel(), 3, textY, 36);
            }
        }

        if (this.secondaryCommand != null) {
            if (this.secondaryIcon != null) {
                // Anchor 40 is BOTTOM | RIGHT, mirroring the left key.
                graphics.drawImage(this.secondaryIcon, GameMIDlet.screenWidth - 2, baseY, 40);
            } else {
                int rightX = GameMIDlet.screenWidth - 2;
                int textY = baseY - 1;
                graphics.setColor(0);
                // Same one-pixel outline as the left label, drawn around the right-anchored point.
                graphics.drawString(this.secondaryCommand.getLabel(), rightX - 1, textY, 40);
                graphics.drawString(this.secondaryCommand.getLabel(), rightX, textY - 1, 40);
                graphics.drawString(this.secondaryCommand.getLabel(), rightX + 1, textY, 40);
                graphics.drawString(this.secondaryCommand.getLabel(), rightX, textY + 1, 40);
                graphics.setColor(16777215);
                graphics.drawString(this.secondaryCommand.getLabel(), rightX, textY, 40);
            }
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        // Forwards commands from the platform's command mechanism to the midlet, the same path the
        // soft keys use.
        this.midlet.commandAction(command, displayable);
    }
}
