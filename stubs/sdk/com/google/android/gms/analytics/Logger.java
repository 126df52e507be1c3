// Stand-in for Google Analytics (not served here): the analytics logger, which only keeps its level.
package com.google.android.gms.analytics;

/**
 * The level is only stored; nothing is ever logged, and there is no getLogLevel as in Google
 * Analytics.
 */
public class Logger
{
	public static class LogLevel
	{
		public static final int VERBOSE = 0;
		public static final int INFO = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	}

	private int nLogLevel = LogLevel.WARNING;

	Logger() {}

	public void setLogLevel(int nLevel)
	{
		nLogLevel = nLevel;
	}

}
