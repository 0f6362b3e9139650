/*
 * Static logger that writes info lines to a log4j Logger and, when androidLogEnabled is set, also
 * to logcat; log() does nothing until logger is assigned.
 */
package app.logging;

import android.os.Process;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Logger;

public class AppLog
{
	//-------------------------------------------------------------------------
	// Fields.
	//-------------------------------------------------------------------------
	public static String logPrefix = ""; // 每条文本增加前缀
	
	//-------------------------------------------------------------------------
	// Methods.
	//-------------------------------------------------------------------------
	/**
	 * 打印日志内容.
	 * @param tag 标签
	 * @param message 内容
	 */
	public static void log(String tag, String message)
	{
		if(logger == null) return;
		
		tag = logPrefix + tag;
		// With pid 1200, tid 1205, prefix "App" and tag "Cam", the line reads " 1200 1205 I
		// AppCam: message".
		logger.info(String.format(" %d %d %s %s: %s", Process.myPid(), Process.myTid(), "I", tag, message));
		if(androidLogEnabled) Log.i(tag, message);
	}
	
	public static boolean androidLogEnabled = false;
	public static LogConfigurator logConfigurator = null;
	public static Logger logger = null;
}
