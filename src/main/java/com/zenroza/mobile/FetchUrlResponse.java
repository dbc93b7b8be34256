package com.zenroza.mobile;

/**
 * Result holder for URL query
 */
public class FetchUrlResponse {

	/** Is the operation successful */
	public Boolean status;

	/** HTTP response code */
	public Integer code;
	
	/** HTTP response's body */
	public String message;

	/** Exception if one is thrown during IO */
	public Exception exception;
}
