package unnamed;

/**
 * Base class of a player seat in a game.
 */
public abstract class Slot {
	public int kind;
	/**
	 * 1 when {@link #active} is 0, otherwise 0.
	 */
	public int state;
	public int active;

	public int getKind() {
		return kind;
	}

	/**
	 * Returns active, not the state field documented above.
	 */
	public int getState() {
		return active;
	}

	public void setState(int code) {
		active = code;
		if (code == 0) {
			state = 1;
		} else {
			state = 0;
		}
	}

	public abstract int[] getValues();

	public void reset() {

	}
}
