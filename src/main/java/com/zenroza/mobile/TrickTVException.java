/*
 * A checked exception for the app, offering the four usual constructors, each passing straight to
 * Exception's.
 */
package com.zenroza.mobile;

public class TrickTVException extends Exception {

	public TrickTVException() {
		super();
	}

	public TrickTVException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TrickTVException(String detailMessage) {
		super(detailMessage);
	}

	public TrickTVException(Throwable throwable) {
		super(throwable);
	}

}
