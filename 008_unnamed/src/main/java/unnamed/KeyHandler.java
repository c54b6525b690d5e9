/*
 * Key press and release callbacks shared by the objects that take input.
 */
package unnamed;

public interface KeyHandler {
  public void keyPressed(int key);
  public void keyReleased(int key);
}
