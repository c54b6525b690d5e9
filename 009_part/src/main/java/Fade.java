/**
 * Counts remaining down by one per tick while active, and switches itself off once ten ticks have
 * passed since construction; value and origin are only stored.
 */
public class Fade {
	public int value;
	public short origin;
	public short remaining;
	public short limit;
	public boolean active = true;
	public Fade (int value, int origin, int limit) {
		this.value = value;
		this.origin = (short) origin;
		this.limit = (short) limit;
		this.remaining = this.limit;
	}
	public void tick() {
		if (active) {
			remaining--;
			if (this.limit - this.remaining >= 10) {
				active = false;
			}
		}
	}
}
