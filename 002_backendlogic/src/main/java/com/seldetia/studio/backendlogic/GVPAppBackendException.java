package com.seldetia.studio.backendlogic;

/* Checked exception raised when a backend request can't be processed */
public class GVPAppBackendException extends Exception {

	private static final long serialVersionUID = 1L;

	public GVPAppBackendException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is not lost.
	 */
	public GVPAppBackendException(String message, Throwable cause) {
		super(message, cause);
	}
}
