/*
 * Gives each class a logger bound to one tag. Each of the verbose, debug, info and error methods
 * has three overloads, with optional details and an optional throwable. All of them go through one
 * private method, which formats the line and picks the SCLogger call for the level.
 */
package io.torberen.torberen_android_framework.Utils;

import io.torberen.torberen_android_framework.SCLogger;

/**
 * Wraps SCLogger with a fixed tag and formats each entry as "message : details".
 */
public class ClassLogger
{
	private enum LogLevel
	{
		verbose,
		debug,
		info,
		error
	}

	private String tag;

	public ClassLogger(String tag)
	{
		this.tag = tag;
	}

	/**
	 * Example: debug("resizeHeight", "pass") logs "resizeHeight : pass", and debug("start") logs
	 * "start : NULL". The throwable, which may be null, is handed to SCLogger unchanged.
	 */
	private void log(LogLevel logLevel, String message, String details, Throwable throwable)
	{
		// Missing details are logged as "NULL", so every line keeps the " : " separator.
		if (details == null)
		{
			details = "NULL";
		}

		String line = String.format("%s : %s", message, details);

		// Each level maps to exactly one SCLogger method. The switch has no default, so a new
		// level without a case here would log nothing.
		switch (logLevel)
		{
		case info:
            SCLogger.i(this.tag, line, throwable);
			break;
		case debug:
            SCLogger.d(this.tag, line, throwable);
			break;
		case error:
            SCLogger.e(this.tag, line, throwable);
			break;
        case verbose:
            SCLogger.v(this.tag, line, throwable);
            break;
		}
	}

	public void verbose(String message)
	{
		this.log(LogLevel.verbose, message, null, null);
	}
	public void verbose(String message, String details)
	{
		this.log(LogLevel.verbose, message, details, null);
	}
	public void verbose(String message, String details, Throwable throwable)
	{
		this.log(LogLevel.verbose, message, details, throwable);
	}

	public void debug(String message)
	{
		this.log(LogLevel.debug, message, null, null);
	}
	public void debug(String message, String details)
	{
		this.log(LogLevel.debug, message, details, null);
	}
	public void debug(String message, String details, Throwable throwable)
	{
		this.log(LogLevel.debug, message, details, throwable);
	}

	public void info(String message)
	{
		this.log(LogLevel.info, message, null, null);
	}
	public void info(String message, String details)
	{
		this.log(LogLevel.info, message, details, null);
	}
	public void info(String message, String details, Throwable throwable)
	{
		this.log(LogLevel.info, message, details, throwable);
	}

	public void error(String message)
	{
		this.log(LogLevel.error, message, null, null);
	}
	public void error(String message, String details)
	{
		this.log(LogLevel.error, message, details, null);
	}
	public void error(String message, String details, Throwable throwable)
	{
		this.log(LogLevel.error, message, details, throwable);
	}
}
