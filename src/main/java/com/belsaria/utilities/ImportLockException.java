/*
 * Checked exception that AdvanceReporter throws when a server answer carries a true lock flag;
 * since it is never caught there, it reaches the caller of any report method so the import can be
 * stopped.
 */
package com.belsaria.utilities;

public class ImportLockException extends Exception {

	private static final long serialVersionUID = -4694623164411731843L;

	public ImportLockException() {
	}

	public ImportLockException(String message) {
		super(message);
	}

	public ImportLockException(Throwable cause) {
		super(cause);
	}

	public ImportLockException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImportLockException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
