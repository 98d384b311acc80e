/*
 * Checked exception that the byte readers throw for bad lengths, failed reads or premature end of
 * data.
 */
package fentario.android.common;

public class ParseException extends Exception {

	private static final long serialVersionUID = 0x0001;
	
	public ParseException(String detailMessage) {
		super(detailMessage);
	}
	
	public ParseException() {
		super();
	}
}
