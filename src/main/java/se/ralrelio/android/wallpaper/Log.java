package se.ralrelio.android.wallpaper;

/**
 * Logging wrapper around android.util.Log that filters messages by verbosity.
 */
public final class Log {

	/**
	 * Each level is its own bit, so levels combine with | and are tested one at a time. NONE is
	 * the empty mask and turns all output off.
	 */
	public final static int NONE = 0x00;
	public final static int ERROR = 0x01;
	public final static int WARNING = 0x02;
	public final static int INFO = 0x04;
	public final static int VERBOSE = 0x08;
	public final static int DEBUG = 0x10;

	/**
	 * Shared by every caller in the process. setVerbosity() replaces it, so the last engine to
	 * call it decides what is logged.
	 */
	static int mVerbosity = ERROR | WARNING | INFO;

	/**
	 * Sets the verbosity level for logging. The default value is (ERROR | WARNING | INFO).
	 * @param level (NONE, ERROR, WARNING, INFO, VERBOSE, DEBUG)
	 */
	public static void setVerbosity(int level) {
		// This replaces the whole mask rather than adding to it. Passing DEBUG alone stops ERROR
		// messages.
		mVerbosity = level;
	}

	/**
	 * Sends an error message if ERROR is set in verbosity.
	 * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
	static public void e(String tag, String msg) {
		if ((mVerbosity & ERROR) == ERROR) {
			android.util.Log.e(tag,msg);
		}
	}

	/**
	 * Sends a warning message if WARNING is set in verbosity.
	 * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
	static public void w(String tag, String msg) {
		if ((mVerbosity & WARNING) == WARNING) {
			android.util.Log.w(tag, msg);
		}
	}

	/**
	 * Sends an info message if INFO is set in verbosity.
	 * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
	static public void i(String tag, String msg) {
		if ((mVerbosity & INFO) == INFO) {
			android.util.Log.i(tag, msg);
		}
	}

	/**
	 * Sends a verbose message if VERBOSE is set in verbosity.
	 * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
	static public void v(String tag, String msg) {
		if ((mVerbosity & VERBOSE) == VERBOSE) {
			android.util.Log.v(tag, msg);
		}
	}

	/**
	 * Sends a debug message if DEBUG is set in verbosity.
	 * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
	static public void d(String tag, String msg) {
		if ((mVerbosity & DEBUG) == DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

}
