/*
 * Carries a numeric code, a source label, a description and a previous-result flag, and formats
 * the message as "[code] description", e.g. "[255] Certificate path not set". The shorter
 * constructors delegate to the four-argument one, defaulting the code to 255 and the source to
 * "cyviFen.Client". Constructors taking a Throwable fold its text into the description through
 * addText.
 */
package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ResultException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code;
	private String source;
	private String description;
	private boolean previousResult = false;
	public static final String LS = System.getProperty("line.separator");

	public ResultException(int code, String description) {
	this(code, "cyviFen.Client", description, false);
	}

	public ResultException(String description) {
	this("cyviFen.Client", description);
	}

	/**
	 * The cause is only folded into the text and is not passed to the superclass, so getCause
	 * returns null.
	 */
	public ResultException(String description, Throwable e) {
	this(addText(description, e));
	}

	public ResultException(Throwable e) {
	this(null, e);
	}

	public ResultException(String source, String description) {
	this(255, source, description, false);
	}

	public ResultException(int code, String source, String description, boolean previousResult) {

		super("[" + code + "] " + description);

		this.code = code;
		this.source = source;
		this.description = description;
		this.previousResult = previousResult;
	}

	public String getSource() {
	return source;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public boolean isPreviousResult() {
	return previousResult;
	}

	/**
	 * A ResultException yields only its description; any other throwable yields its full stack
	 * trace as text, or toString if printing fails.
	 */
	public static String getText(Throwable e) {

	if (e instanceof ResultException)
	    return ((ResultException)e).description;

	try {

	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);

	    e.printStackTrace(pw);

	    pw.close();

	    return sw.toString();

	} catch (Exception x)        {
	    return e.toString();
	}
	}

	public static String addText(String description, Throwable e) {
	return addText(description, e, CurrentSettings.isDebug());
	}

	public static String addText(String description, Throwable e, boolean isDebug) {

	if (e == null)
	    return description;

	// In debug mode the cause contributes its stack text, otherwise its message, or toString when
	// the message is null or empty; e.g. "Key Management error" with cause message "bad key" gives
	// "Key Management error +> bad key".
	String s = (isDebug
		? getText(e)
		: ( e.getMessage() == null || e.getMessage().length() == 0
		    ? e.toString()
		    : e.getMessage()
		  )
	  	);

	if (description == null || description.length() == 0)
	    return s;
	else
	    return description + " +> " + s;
	}
}
