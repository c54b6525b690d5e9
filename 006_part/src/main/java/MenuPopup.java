/*
 * Draws a boxed three-row carousel menu: a bold title, the current item in white on a black bar
 * between its two neighbours, and a "Select" label. Callers toggle the visible flag, and paint
 * draws nothing when it is false or n is zero or less. Items are looked up through menuOrderArray,
 * so the shown order can differ from the items order.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuPopup {
    boolean visible = false;
    int prevIndex, currentIndex, nextIndex;
    String[] items;
    String title;

    public MenuPopup(String[] items) {
        this.items = items;
        title = "Main menu";
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    boolean isVisible(){
        return this.visible;
    }

    public void setTitle(String title){
        this.title = title;
    }

    void paint(Graphics g, byte menuPosition, byte n, byte[] menuOrderArray) {
        if(n<=0) return;
        if (visible) {
            g.setColor(0);
            g.drawRect(4, 4, 91, 54);
            g.drawRect(5, 5, 91, 54);
            g.setColor(0xffffff);
            g.fillRect(5, 5, 90, 53);
            g.setColor(0);
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(f);
            g.drawString(title, 5, 6, Graphics.TOP | Graphics.LEFT);
            g.drawLine(4, 18, 95, 18);

            prevIndex = menuPosition-1;
            currentIndex = menuPosition;
            nextIndex = menuPosition+1;

            // Neighbours wrap around: with n=4 and menuPosition 0, prevIndex becomes 3 and
            // nextIndex 1. menuPosition must lie in 0..n-1.
            if(prevIndex<0)prevIndex=n-1;
            if(nextIndex>=n)nextIndex=0;

            f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(f);
            g.drawString(items[menuOrderArray[prevIndex]], 5, 20, Graphics.TOP | Graphics.LEFT);
            g.drawString(items[menuOrderArray[nextIndex]], 5, 46, Graphics.TOP | Graphics.LEFT);
            // These black bars must be drawn before the white text, because they are its
            // background.
            g.fillRect(5, 32, 90, 13);
            g.fillRect(57,64,44,13);

            g.setColor(0xffffff);
            f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(f);
            g.drawString(items[menuOrderArray[currentIndex]], 5, 33, Graphics.TOP | Graphics.LEFT);
            g.drawString("Select", 62, 65, Graphics.TOP | Graphics.LEFT);
            // Leaves the colour black after the white text.
            g.setColor(0);
        }
    }
}
