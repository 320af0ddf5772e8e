package com.priritor.samlsso.toolbox.user;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractUserHandler implements UserHandler {
	private Status convertToSamlUserStatus;
	private Status convertToNonSamlUserStatus;
	private Status clearPasswordForAllUsersStatus;

	@Override
	public void convertAllToSamlUser() {
		Status status = new Status("convertToSamlUser");
		this.convertToSamlUserStatus = status;
		CompletableFuture.runAsync(() -> {
			this.allUsersWithState(status, user -> {
				if (!user.isAdmin()) {
					this.convertToSamlUser(user.getUsername());
					status.userProcessed();
				}
			});
			status.done();
		});
	}

	@Override
	public Status getConvertAllToSamlUserStatus() {
		return this.convertToSamlUserStatus;
	}

	@Override
	public void clearConvertAllToSamlUserStatus() {
		this.convertToSamlUserStatus = null;
	}

	@Override
	public void convertAllToNonSamlUser() {
		Status status = new Status("convertToNonSamlUser");
		this.convertToNonSamlUserStatus = status;
		CompletableFuture.runAsync(() -> {
			this.allUsersWithState(status, user -> {
				if (!user.isAdmin()) {
					this.convertToNonSamlUser(user.getUsername());
					status.userProcessed();
				}
			});
			status.done();
		});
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
		CompletableFuture.runAsync(() -> {
			this.allUsersWithState(status, user -> {
				if (!user.isAdmin()) {
					this.clearPassword(user.getUsername());
					status.userProcessed();
				}
			});
			status.done();
		});
	}

	@Override
	public Status getClearPasswordForAllUsersStatus() {
		return this.clearPasswordForAllUsersStatus;
	}

	@Override
	public void clearPasswordForAllUsersStatus() {
		this.clearPasswordForAllUsersStatus = null;
	}
}
