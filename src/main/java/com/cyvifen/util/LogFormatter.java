package com.cyvifen.util;

import java.sql.Timestamp;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a debug record as one line: time, level and message, e.g.
 * "2015-03-02 10:15:01.123 INFO >> <V_XML ...".
 */
public class LogFormatter extends Formatter {

	private static final String LS = System.getProperty("line.separator");

	public String format(LogRecord record) {
		return new Timestamp(record.getMillis()) + " " + record.getLevel() + " " + formatMessage(record) + LS;
	}
}
