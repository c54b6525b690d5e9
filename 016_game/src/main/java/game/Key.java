/*
 * Keeps the pressed state of input keys as flags: a press sets a flag, a release clears it, and
 * unlisted codes are ignored. GameScreen forwards its key events here and also clears flags itself
 * once it has acted on them.
 */
package game;

//====================================================================================================================================================
// ##                                                                                    Key
//====================================================================================================================================================
//  Keys support Class
//----------------------------------------------------------------------------------------------------------------------------------------------------

public class Key {

    boolean up = false;
    boolean down = false;
    boolean left = false;
    boolean right = false;
    boolean menu_left = false;
	boolean menu_right = false;
    /**
     * Digit keys, indexed by digit 0–9.
     */
    boolean []key_num = new boolean[10];
	
    public Key() {
	for (int i = 0; i < 10; i++) key_num [i] = false;
	}

//====================================================================================================================================================
// ##                                                                         Key                         keyPressed(int keyCode)
//====================================================================================================================================================
//  Updates the keys in memory
//----------------------------------------------------------------------------------------------------------------------------------------------------
  

    public void keyPressed(int i) {
        if (i == 1)  up = true;
        if (i == 6)  down = true;
        if (i == 2)  left = true;
        if (i == 5)  right = true;
        // Codes 20 and 21 both set menu_left.
        if (i == 20 /*menu*/ || i ==21) {
	        menu_left = true;
		} 
		if (i == 22 /*menu*/) {
	        menu_right = true;
		}
        // Codes 48–57 are the characters '0'–'9', so 53 sets key_num[5].
        if (i >= 48 &&i <= 48+9) key_num [i-48] = true;
    }
    /**
     * Clears the same flags that keyPressed sets; GameScreen may already have cleared them.
     */
    public void keyReleased(int i) {
        if (i == 1)  up = false;
        if (i == 6)  down = false;
        if (i == 2)  left = false;
        if (i == 5)  right = false;
        if (i == 20 /*menu*/ || i ==21) menu_left = false;
		if (i == 22 /*menu*/) menu_right = false;
        if (i >= 48 &&i <= 48+9) key_num [i-48] = false;
    }
}
