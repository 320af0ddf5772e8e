/*
 * Implements the user handler for Jira, Confluence, Bitbucket and Bamboo on an AtlasUserAdapter,
 * and leaves SAML markers to SamlUserMigrator. Users are looked up by name through an
 * AtlasUserReference on "ATTR_NAME". Where the caller gives no directory id, -1 is passed.
 * Enumeration searches with directory id -1, sorted by name, and builds a UserWithState for each
 * user, which costs a SAML check and an admin lookup per user. Password clearing refuses admins,
 * then writes PasswordCredential.NONE into the directory where the user was found.
 */
package com.priritor.samlsso.toolbox.user;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.samlsso.toolbox.Utils;
import com.priritor.samlsso.toolbox.user.samluser.SamlUserMigrator;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The FecruComponent slot is filled by NoOpUserHandler instead.
 */
@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
public class AtlasUserBasedUserHandler extends AbstractUserHandler {
	private static final Logger logger = LoggerFactory.getLogger(AtlasUserBasedUserHandler.class);

	protected final AtlasUserAdapter atlasUserAdapter;

	private final SamlUserMigrator samlUserMigrator;

	@Autowired
	AtlasUserBasedUserHandler(AtlasUserAdapter atlasUserAdapter, SamlUserMigrator samlUserMigrator) {
		this.atlasUserAdapter = atlasUserAdapter;
		this.samlUserMigrator = samlUserMigrator;
	}

	/**
	 * Returns true only when the lookup succeeds and yields a user who is admin or sysadmin. A
	 * failed or empty lookup counts as non-admin.
	 */
	boolean isAdminUser(String name) {
		AtlasUserReference atlasUserReference = AtlasUserReference.create("ATTR_NAME", name, -1);
		AtlasUserResult atlasUserResult = this.atlasUserAdapter.readFirstUniqueUser(atlasUserReference);

		if (atlasUserResult.isSuccess()) {
			Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
			if (resultingUser.isPresent()) {
				AtlasUser atlasUser = resultingUser.get();
				return atlasUser.isAdminOrSysAdmin();
			}
		}

		return false;
	}

	boolean isSAMLUser(String username) {
		// Short-circuit: the legacy check runs only when the Crowd check returns false, and either
		// one being true marks the user as SAML.
		return this.samlUserMigrator.isCrowdSamlUser(username) || this.samlUserMigrator.isLegacySamlUser(username);
	}

	@Override
	public boolean convertToSamlUser(String username) {
		return this.samlUserMigrator.migrateToCrowdAttribute(username);
	}

	@Override
	public boolean convertToNonSamlUser(String username) {
		// If removing the legacy attribute returns false, the Crowd attribute is not touched and
		// false is returned.
		return this.samlUserMigrator.removeLegacyAttribute(username) && this.samlUserMigrator.removeCrowdAttribute(username);
	}

	@Override
	public Optional<AtlasUser> getUser(String username, int directoryId) {
		AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
		AtlasUserResult result = this.atlasUserAdapter.readFirstUniqueUser(reference);

		// isSuccess is not checked here; the caller gets whatever optional the result holds.
		return result.getResultingUser();
	}

	@Override
	public AtlasUserResult updateUserAttributes(String username, int directoryId, Map<String, String> attributes) {
		AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
		// Each map entry becomes one attribute on the builder, and an empty map builds an update
		// with no attributes.
		AtlasUserBuilder builder = AtlasUser.builder().findBy(reference);

		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			builder.with(attribute.getKey(), attribute.getValue());
		}

		AtlasUser atlasUser = builder.build();
		logger.info("Updating user: {} ", Utils.asJson(atlasUser));
		AtlasUserResult result = this.atlasUserAdapter.update(atlasUser);
		logger.info("Result: {} ", Utils.asJson(result));

		return result;
	}

	@Override
	public AtlasUserResult deleteUser(String username, int directoryId) {
		AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
		return this.atlasUserAdapter.delete(reference);
	}

	@Override
	public void allUsersWithState(Status status, Consumer<UserWithState> consumer) {
		// Uses the same -1 directory id as the by-name lookups.
		SearchFilter searchFilter = SearchFilter.builder().directoryId(-1).build();
		try {
			// This cancel handle is never triggered here; cancellation is instead checked on the
			// Status between users.
			UserSearchResult search = this.atlasUserAdapter.search(searchFilter, SortBy.name(), new SimpleCancelHandle());
			for (Optional<AtlasUser> atlasUser : search) {
				// Checked before each user: once the status is CANCELLING it becomes CANCELLED,
				// and this user and all later ones are skipped.
				if (status.isCancelling()) {
					status.cancel();
					return;
				}

				if (atlasUser.isPresent()) {
					String username = atlasUser.get().getName();
					// Each user costs two migrator checks plus one more adapter read for the admin
					// flag.
					consumer.accept(new UserWithState(username, this.isSAMLUser(username), this.isAdminUser(username)));
				} else {
					logger.error("Optional AtlasUser was not present");
				}
			}
		} catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
			// Search errors are logged and swallowed, so runForAllUsers still calls done and the
			// run ends DONE with the count reached so far.
			logger.error("Error during fetching users", e);
		}
	}

	@Override
	public boolean clearPassword(String username) {
		// Guards direct single-user calls; the bulk run already skips admins before calling this.
		if (isAdminUser(username)) {
			logger.warn("{} is admin user, password reset not allowed", username);
			return false;
		}

		AtlasUserReference ref = AtlasUserReference.create("ATTR_NAME", username, -1);
		AtlasUserResult read = this.atlasUserAdapter.readFirstUniqueUser(ref);
		Optional<AtlasUser> resultingUserOptional = read.getResultingUser();
		if (read.isSuccess() && resultingUserOptional.isPresent()) {
			AtlasUser existingUser = resultingUserOptional.get();
			// The update targets the directory id read from the existing user, not -1.
			AtlasUser userToUpdate = AtlasUser.builder().findBy("ATTR_NAME", username)
					.in(existingUser.getReference().getDirectoryId())
					.with("ATTR_PASSWORD", PasswordCredential.NONE.toString()).build();

			AtlasUserResult result = this.atlasUserAdapter.update(userToUpdate);
			if (!result.isSuccess()) {
				// Logs through the atlasuser library's Utils, not the toolbox Utils used elsewhere
				// in this class.
				logger.error("Could not reset password: {}", de.priritor.atlasuser.impl.Utils.asJson(result));
			}

			return result.isSuccess();
		}

		// Reached when the read failed or found no user.
		logger.error("Could not load user {} to reset password", username);
		return false;
	}
}
