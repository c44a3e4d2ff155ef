/*
 * Sends debug messages through an slf4j logger and writes them to a size-rolling file via the
 * log4j logger pulled out of that adapter by reflection. The constructor takes that log4j logger,
 * cuts it off from its parent, sets its level to DEBUG and attaches the file appender. setLogFile
 * later swaps the appender for one on a new file. Each event the appender writes is also passed,
 * prefixed, to the callback given to setCallback.
 */
package com.nordaren.extra.log;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.log.LogCallback2;
import com.nordaren.core.log.LogConfigurable;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.impl.Log4jLoggerAdapter;

public class FileLogAdapter implements LogConfigurable, LogCallback {
	/**
	 * Kept so that configureAppender can detach the current appender before attaching its
	 * replacement.
	 */
	RollingFileAppender appender;
    org.apache.log4j.Logger log4jLogger;
	/**
	 * Stays null when the constructor gets a null adapter; every debug method then does nothing.
	 */
	Logger slf4jLogger = null;
	/**
	 * Read by the inner appender on each event, so a callback set after construction still takes
	 * effect.
	 */
	private LogCallback2 callback;

	@Override
	public LogConfigurable setCallback(LogCallback2 callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * A null adapter skips all setup, including filePath. If reflection fails, the appender is
	 * still built but never attached.
	 */
	public FileLogAdapter(Log4jLoggerAdapter logAdapter,String filePath) {
		if (logAdapter !=null){
			slf4jLogger = logAdapter;
			// read the wrapped log4j logger out of the slf4j adapter
			try {
				// Reads the private field "logger" declared by the adapter's runtime class.
				Field field = slf4jLogger.getClass().getDeclaredField("logger");
				field.setAccessible(true);
		        log4jLogger = (org.apache.log4j.Logger)field.get(slf4jLogger);

			} catch (Exception e) {

				log4jLogger = null;
				e.printStackTrace();
			}

	        if (log4jLogger!=null){
				// detach from the parent logger so events only reach this logger's appenders
				try {
					// "parent" is declared on Category, the log4j superclass of Logger, so it is
					// looked up there.
					Field field = org.apache.log4j.Category.class.getDeclaredField("parent");
		            field.setAccessible(true);
		            field.set(log4jLogger, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

	            // With no parent left to inherit a level from, one is set explicitly; DEBUG lets
	            // each debug call through.
	            log4jLogger.setLevel(org.apache.log4j.Level.DEBUG);
	        }
	        if(filePath != null)
	        	configureAppender(filePath);
		}
	}

    private void configureAppender(String fileName) {
        // Removing the old appender first means only the newest file receives events.
        if(appender != null && log4jLogger != null)log4jLogger.removeAppender(appender);
        // Each line holds the date, the level, the caller location (%l), the message and a
        // newline.
        PatternLayout layout = new PatternLayout("%d - [%p::%l] - %m%n");
        try {
            // An IOException opening the file is rethrown unchecked, out of the constructor or
            // setLogFile.
            appender = new CallbackRollingAppender(layout, fileName);
        } catch (IOException e) {
            throw new RuntimeException("Exception configuring log system", e);
        }
        if(log4jLogger!=null)
        {
            // The file rolls at 5*1024*1024 = 5,242,880 bytes, and up to five backups are kept
            // beside it.
            appender.setMaxBackupIndex(5);
            appender.setMaximumFileSize(5*1024*1024);
            appender.setImmediateFlush(true);
            log4jLogger.addAppender(appender);
        }
    }

	@Override
	public void debug(String msg) {
		if(slf4jLogger !=null)
			slf4jLogger.debug(msg);
	}

	@Override
	public void debug(String format, Object arg) {
		if(slf4jLogger !=null)
			slf4jLogger.debug(format, arg);
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		if(slf4jLogger !=null)
			slf4jLogger.debug(format, arg1, arg2);

	}

	@Override
	public void debug(String format, Object... arguments) {

		if(slf4jLogger !=null)
			slf4jLogger.debug(format, arguments);

	}

	@Override
	public LogConfigurable setLogFile(String fileName) {
		// Null or empty names are ignored, and the current appender stays in place.
		if(fileName !=null && !fileName.equals(""))
        	configureAppender(fileName);
		return this;
	}
	private class CallbackRollingAppender extends RollingFileAppender {
		public CallbackRollingAppender(Layout layout, String filename) throws IOException {
			super(layout, filename);
		}

		@Override
		public void append(LoggingEvent loggingEvent) {
			super.append(loggingEvent);
			// The file write happens first; the message is then cast to String and prefixed, e.g.
			// "ready" becomes "extra% ready".
			if(callback!=null)
			{
                String msg=(String) loggingEvent.getMessage();
                callback.onLog("extra% "+msg);
			}
		}

	}

}
