/*
 * Slot of kind 0 that carries no values, returning null from getValues.
 */
package unnamed;

public class EmptyPlayerInfo extends Slot {
  public EmptyPlayerInfo() {
    kind = 0;
  }
  
  public int[] getValues() {
    return null;
  }
}
