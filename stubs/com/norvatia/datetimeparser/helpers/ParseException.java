// Stand-in for the date/time parser's exception: a failure of the natty parser behind Parser.
package com.norvatia.datetimeparser.helpers;

public class ParseException extends Exception {

	public ParseException(Throwable cause) {
		super(cause);
	}
}
