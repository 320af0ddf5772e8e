/*
 * Runs three bulk user operations in the background (SAML conversion, reverting it, clearing
 * passwords) and keeps one Status per operation for callers to poll and reset. Each bulk method
 * creates a fresh Status and stores it in its field. It then hands a per-user action to
 * runForAllUsers, which streams users from the subclass's allUsersWithState and skips admins.
 * Subclasses supply the per-user actions and the enumeration.
 */
package com.priritor.samlsso.toolbox.user;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public abstract class AbstractUserHandler implements UserHandler {
	private Status convertToSamlUserStatus;
	private Status convertToNonSamlUserStatus;
	private Status clearPasswordForAllUsersStatus;

	@Override
	public void convertAllToSamlUser() {
		Status status = new Status("convertToSamlUser");
		// The status is stored before the background task starts, so the getter returns the new
		// PROCESSING status at once. A repeated call replaces the earlier run's status.
		this.convertToSamlUserStatus = status;
		runForAllUsers(status, this::convertToSamlUser);
	}

	@Override
	public Status getConvertAllToSamlUserStatus() {
		return this.convertToSamlUserStatus;
	}

	@Override
	public void clearConvertAllToSamlUserStatus() {
		// After this, the getter returns null until the next bulk run.
		this.convertToSamlUserStatus = null;
	}

	@Override
	public void convertAllToNonSamlUser() {
		Status status = new Status("convertToNonSamlUser");
		this.convertToNonSamlUserStatus = status;
		runForAllUsers(status, this::convertToNonSamlUser);
	}

	@Override
	public Status getConvertAllToNonSamlUserStatus() {
		return this.convertToNonSamlUserStatus;
	}

	@Override
	public void clearConvertAllToNonSamlUserStatus() {
		this.convertToNonSamlUserStatus = null;
	}

	@Override
	public void clearPasswordForAllUsers() {
		Status status = new Status("clearPasswordForAllUsers");
		this.clearPasswordForAllUsersStatus = status;
		runForAllUsers(status, this::clearPassword);
	}

	@Override
	public Status getClearPasswordForAllUsersStatus() {
		return this.clearPasswordForAllUsersStatus;
	}

	@Override
	public void clearPasswordForAllUsersStatus() {
		this.clearPasswordForAllUsersStatus = null;
	}

	/**
	 * Applies the action to every user but the admins in the background, counting them in the status.
	 */
	private void runForAllUsers(Status status, Consumer<String> action) {
		// runAsync without an executor runs on the common ForkJoinPool, and the calling method
		// returns immediately.
		CompletableFuture.runAsync(() -> {
			this.allUsersWithState(status, user -> {
				if (!user.isAdmin()) {
					action.accept(user.getUsername());
					// The count grows only for non-admins, whether the action succeeded or not: 10
					// users with 2 admins ends at 8.
					status.userProcessed();
				}
			});
			// done() runs after a cancel too, and Status.done keeps CANCELLED in that case.
			status.done();
		});
	}
}
