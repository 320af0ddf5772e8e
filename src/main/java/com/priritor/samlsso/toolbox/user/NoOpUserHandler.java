/*
 * Fills the UserHandler slot for Fecru with operations that do nothing. Per-user actions return
 * false. Status getters and both AtlasUserResult methods return null, and getUser returns an empty
 * optional. Bulk runs, status resets and allUsersWithState do nothing, and no Status is ever
 * created. Callers on this product must therefore handle null statuses and results.
 */
package com.priritor.samlsso.toolbox.user;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

@FecruComponent
public class NoOpUserHandler implements UserHandler {
	@Override
	public boolean clearPassword(String username) {
		return false;
	}

	@Override
	public void clearPasswordForAllUsers() {
	}

	@Override
	public Status getClearPasswordForAllUsersStatus() {
		// Returns null, as the real handler does after a status reset, so no bulk run ever appears
		// to have started.
		return null;
	}

	@Override
	public void convertAllToSamlUser() {
	}

	@Override
	public boolean convertToSamlUser(String username) {
		return false;
	}

	@Override
	public void convertAllToNonSamlUser() {
	}

	@Override
	public Status getConvertAllToNonSamlUserStatus() {
		return null;
	}

	@Override
	public void clearConvertAllToNonSamlUserStatus() {
	}

	@Override
	public void clearConvertAllToSamlUserStatus() {
	}

	@Override
	public void allUsersWithState(Status status, Consumer<UserWithState> consumer) {
	}

	@Override
	public void clearPasswordForAllUsersStatus() {
	}

	@Override
	public boolean convertToNonSamlUser(String username) {
		return false;
	}

	@Override
	public Optional<AtlasUser> getUser(String username, int directoryId) {
		return Optional.empty();
	}

	@Override
	public AtlasUserResult updateUserAttributes(String username, int directoryId, Map<String, String> attributes) {
		// Returns null rather than a failed result, so a caller reading isSuccess must check for
		// null first.
		return null;
	}

	@Override
	public AtlasUserResult deleteUser(String username, int directoryId) {
		return null;
	}

	@Override
	public Status getConvertAllToSamlUserStatus() {
		return null;
	}
}
