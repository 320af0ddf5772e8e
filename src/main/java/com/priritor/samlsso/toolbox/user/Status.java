/*
 * Tracks one bulk run: the operation name, a state code and the number of users processed. Jackson
 * rebuilds it from the "method" property. A new Status starts in PROCESSING with a count of 0.
 * cancel moves it to CANCELLED, and done moves it to DONE unless it was cancelled.
 */
package com.priritor.samlsso.toolbox.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Status {
	private final String method;
	private StatusCode statusCode;
	private int usersProcessed;

	@JsonCreator
	public Status(@JsonProperty("method") String method) {
		this.method = method;
		this.statusCode = StatusCode.PROCESSING;
		this.usersProcessed = 0;
	}

	public void userProcessed() {
		this.usersProcessed++;
	}

	@JsonIgnore
	public boolean isProcessing() {
		return this.statusCode == StatusCode.PROCESSING;
	}

	@JsonIgnore
	public boolean isCancelling() {
		return this.statusCode == StatusCode.CANCELLING;
	}

	public void cancel() {
		this.statusCode = StatusCode.CANCELLED;
	}

	/**
	 * runForAllUsers calls done after every enumeration, including cancelled ones, so this guard
	 * keeps CANCELLED from becoming DONE.
	 */
	public void done() {
		if (this.statusCode != StatusCode.CANCELLED) {
			this.statusCode = StatusCode.DONE;
		}
	}

	public int getUsersProcessed() {
		return this.usersProcessed;
	}

	public String getMethod() {
		return method;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public enum StatusCode {
		PROCESSING, CANCELLING, CANCELLED, DONE
	}
}
