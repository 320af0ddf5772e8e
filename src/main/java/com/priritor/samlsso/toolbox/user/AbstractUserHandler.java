package com.priritor.samlsso.toolbox.user;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractUserHandler implements UserHandler {
	private Status convertToSamlUserStatus;
	private Status convertToNonSamlUserStatus;
	private Status clearPasswordForAllUsersStatus;

	@Override
	public void convertAllToSamlUser() {
		this.convertToSamlUserStatus = new Status("convertToSamlUser");
		CompletableFuture.runAsync(() -> {
			this.allUsersWithState(this.convertToSamlUserStatus, user -> {
				if (!user.isAdmin()) {
					this.convertToSamlUser(user.getUsername());
					this.convertToSamlUserStatus.userProcessed();
				}
			});
			this.convertToSamlUserStatus.done();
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
		this.convertToNonSamlUserStatus = new Status("convertToNonSamlUser");
		CompletableFuture.runAsync(() -> {
			this.allUsersWithState(this.convertToNonSamlUserStatus, user -> {
				if (!user.isAdmin()) {
					this.convertToNonSamlUser(user.getUsername());
					this.convertToNonSamlUserStatus.userProcessed();
				}
			});
			this.convertToNonSamlUserStatus.done();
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
		this.clearPasswordForAllUsersStatus = new Status("clearPasswordForAllUsers");
		CompletableFuture.runAsync(() -> {
			this.allUsersWithState(this.clearPasswordForAllUsersStatus, user -> {
				if (!user.isAdmin()) {
					this.clearPassword(user.getUsername());
					this.clearPasswordForAllUsersStatus.userProcessed();
				}
			});
			this.clearPasswordForAllUsersStatus.done();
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
