package io.torberen.torberen_android_framework.Utils;

import io.torberen.torberen_android_framework.SCLogger;

/**
 * Wraps SCLogger with a fixed tag and formats each entry as "message : exception".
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

	private void log(LogLevel logLevel, String message, String exception, Throwable throwable)
	{
		// A missing exception text is logged as "NULL", so every line keeps the " : " separator.
		if (exception == null)
		{
			exception = "NULL";
		}

		String line = String.format("%s : %s", message, exception);

		// The throwable is passed on as given, null included.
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

	/**
	 * The shorter overloads pass null for the arguments they leave out.
	 */
	public void verbose(String message)
	{
		this.log(LogLevel.verbose, message, null, null);
	}
	public void verbose(String message, String exception)
	{
		this.log(LogLevel.verbose, message, exception, null);
	}
	public void verbose(String message, String exception, Throwable throwable)
	{
		this.log(LogLevel.verbose, message, exception, throwable);
	}

	public void debug(String message)
	{
		this.log(LogLevel.debug, message, null, null);
	}
	public void debug(String message, String exception)
	{
		this.log(LogLevel.debug, message, exception, null);
	}
	public void debug(String message, String exception, Throwable throwable)
	{
		this.log(LogLevel.debug, message, exception, throwable);
	}

	public void info(String message)
	{
		this.log(LogLevel.info, message, null, null);
	}
	public void info(String message, String exception)
	{
		this.log(LogLevel.info, message, exception, null);
	}
	public void info(String message, String exception, Throwable throwable)
	{
		this.log(LogLevel.info, message, exception, throwable);
	}

	public void error(String message)
	{
		this.log(LogLevel.error, message, null, null);
	}
	public void error(String message, String exception)
	{
		this.log(LogLevel.error, message, exception, null);
	}
	public void error(String message, String exception, Throwable throwable)
	{
		this.log(LogLevel.error, message, exception, throwable);
	}
}
