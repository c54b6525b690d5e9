/*
 * Prints each message, keeps the latest five in a ring buffer, and check logs then throws an Error
 * when its condition fails.
 */
package unnamed;

public final class Log {
	public static String[] recent = new String[5];
	public static int index = 0;

	public static void log(String msg) {
		try {
			recent[++index % recent.length] = msg;
			System.out.println(msg);
		} catch (Throwable t) {

		}

	}

        public static void check(boolean condition, String msg) throws Error {
		if (!condition) {
			Log.log(msg);
			throw new Error(msg);
		}
	}
}
