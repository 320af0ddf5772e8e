/*
 * Defines the user operations each product component provides. These are single-user password
 * clearing and SAML conversion, and three matching bulk runs, each with a status getter and a
 * status reset. It also covers enumerating users with SAML and admin flags, and reading, updating
 * or deleting a user by name and directory id.
 */
package com.priritor.samlsso.toolbox.user;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public interface UserHandler {
	boolean clearPassword(String username);

	void clearPasswordForAllUsers();

	Status getClearPasswordForAllUsersStatus();

	/**
	 * Resets the bulk password-clearing status, after which AbstractUserHandler's getter returns
	 * null.
	 */
	void clearPasswordForAllUsersStatus();

	void convertAllToSamlUser();

	Status getConvertAllToSamlUserStatus();

	void clearConvertAllToSamlUserStatus();

	boolean convertToSamlUser(String username);

	void convertAllToNonSamlUser();

	Status getConvertAllToNonSamlUserStatus();

	void clearConvertAllToNonSamlUserStatus();

	boolean convertToNonSamlUser(String username);

	/**
	 * AbstractUserHandler calls this from its background task and relies on it to return before
	 * marking the status done.
	 */
	void allUsersWithState(Status status, Consumer<UserWithState> consumer);

	Optional<AtlasUser> getUser(String username, int directoryId);

	AtlasUserResult updateUserAttributes(String username, int directoryId, Map<String, String> attributes);

	AtlasUserResult deleteUser(String username, int directoryId);
}
