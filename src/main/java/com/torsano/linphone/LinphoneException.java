/*
 * A checked exception whose four constructors only pass a message and cause to Exception.
 */
package com.torsano.linphone;

public class LinphoneException extends Exception {

	public LinphoneException() {
		super();
	}

	public LinphoneException(String message) {
		super(message);
	}

	public LinphoneException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LinphoneException(Throwable throwable) {
		super(throwable);
	}

}
