package com.dranotec.bolt;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The Logger class is a static class that provides a framework for optional logging. Logging can be enabled or
 * disabled before the log is initialized, and the level defaults to Major.
 * <p>
 * Logger currently provides 3 levels of detail: Major, Minor and Verbose. An entry is written when its level is at or
 * below the configured level.
 * <p>
 * Log files are named log_[TIMESTAMP].txt and written to the working directory. If Logger.logName is set to a
 * non-empty string, the file will instead be named [logName]_log.txt and saved in the user's home directory. */
public final class Logger {
	/** If the log can't be initialized for whatever reason, then sending output to the Java console will be used instead
	 * of writing to a file. If writing to a file fails while running, writing to the console will also be enabled if it
	 * wasn't already. */
	public static boolean logToConsole;
	public static boolean enabled = true;
	/** The most detailed level that is written. */
	public static LogLevel level = LogLevel.MAJOR;
	public static boolean debugMode = true;
	/** Set to empty string for the default name: log_[timestamp], or set to a non-empty string to instead use:
	 * [logName]_log.txt */
	public static String logName = "";
	private static BufferedWriter writer;
	private static boolean initialized;
	private static boolean paused;
	private static String logPath;

	/** Prepares the log to begin writing. Generates a filename, opens the actual log file, envokes the current
	 * class-wide preferences, and writes the initial timestamp. */
	public static void initialize()
	{
		// When disabled, initialized stays false, so log() and logMessage() write nothing at all,
		// not even to the console.
		if (!enabled)
		{
			initialized = false;
		}
		else
		{
			// Form the filename and open-up a writer.
			try
			{
				// Get a timestamp for the name and file.
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
				final Calendar cal = Calendar.getInstance();
				final String timestamp = dateFormat.format(cal.getTime());
				// If we have a log name specified by the user, use it. If not we use a default name.
				String filename = "";
				String directory = "";
				// The default name carries a timestamp, so each run gets a new file in the working
				// directory. A named log keeps the same path and is truncated by FileWriter on
				// every run.
				if (logName.equals(""))
				{
					filename = "log_" + timestamp + ".txt";
				}
				else
				{
					filename = logName + "_log.txt";
					// Backslashes become forward slashes so the trailing-separator check below
					// works the same for Windows home paths.
					directory = System.getProperty("user.home").replace("\\", "/");
					if (directory.charAt(directory.length() - 1) != '/')
					{
						directory = directory + "/";
					}
				}
				// The path is stored before the file is opened, so getLogPath() returns it even
				// when opening fails.
				logPath = directory + filename;
				writer = new BufferedWriter(new FileWriter(logPath));
				writer.write("Timestamp: " + timestamp + "\r\n");
				// A successful initialize switches output back to the file, even if an earlier
				// failure had turned console output on.
				logToConsole = false;
				initialized = true;
				paused = false;
			}
			catch (final Exception exc)
			{
				// We're not going to be writing to a log now.
				enabled = false;
				// initialized is still set to true so that, with logToConsole on, later entries go
				// to the console instead of being dropped.
				initialized = true;
				System.err.println("Unable to initialize log! Error details follow.");
				System.err.println(exc.toString());
				System.err.println("Logging to file has been disabled due to errors.");
				System.out.flush();
				logToConsole = true;
			}
		}
	}

	/** Logs the message message, if debugLevel is at or below the configured level. If not, nothing happens.
	 * 
	 * @param debugLevel
	 *            The detail level of the log entry message. */
	public static void log(final LogLevel debugLevel, final String message)
	{
		// Levels compare by ordinal: MAJOR 0, MINOR 1, VERBOSE 2. With level MINOR, MAJOR and
		// MINOR entries pass and VERBOSE entries are dropped.
		if (initialized && debugLevel.ordinal() <= level.ordinal() && !paused)
		{
			try
			{
				// write detailed message
				if (!logToConsole)
				{
					writer.write(message + "\r\n");
					// Flushed after every entry so the file holds everything written so far if the
					// process ends without close().
					writer.flush();
				}
				else
				{
					System.out.println(message);
					System.out.flush();
				}
			}
			catch (final Exception exc)
			{
				// There was a problem. Let the user know.
				System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + message
						+ "\"");
				System.err.println(exc.toString());
				System.err.println("Logging to file has been disabled due to errors.");
				// The failed entry is not written again; only later entries go to the console.
				logToConsole = true;
			}
		}
	}

	/** Logs the message message, regardless of the debug level.
	 * 
	 * @param message
	 *            The message to record. */
	public static void logMessage(final String message)
	{
		// Same output path as log(), but with no level check.
		if (initialized && !paused)
		{
			try
			{
				if (!logToConsole)
				{
					writer.write(message + "\r\n");
					writer.flush();
				}
				else
				{
					System.out.println(message);
					System.out.flush();
				}
			}
			catch (final Exception exc)
			{
				// There was a problem. Let the user know.
				System.err.println("Unable to write to log! Error details follow. Attempted to write \"" + message
						+ "\"");
				System.err.println(exc.toString());
				System.err.println("Logging to file has been disabled due to errors.");
				logToConsole = true;
			}
		}
	}

	/** Retrieves the path of the log file formed by the last initialization.
	 * 
	 * @return The path and filename of the log file as a String object. Returns null if no path has been formed. */
	public static String getLogPath()
	{
		return logPath;
	}

	/** Closes the log file and flushes the buffers, to prevent corruption. */
	public static void close()
	{
		if (initialized && writer != null)
		{
			try
			{
				writer.close();
			}
			catch (final Exception exc)
			{
				// There was a problem. Let the user know.
				System.err.println("Unable to close log! Error details follow.");
				System.err.println(exc.toString());
				logToConsole = true;
			}
		}
	}
}
