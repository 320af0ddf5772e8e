/*
 * Maps user create, read, update, delete, copy/move and bulk operations onto Crowd's
 * DirectoryManager, reporting each outcome on an AtlasUserResultBuilder rather than throwing.
 * Every operation first resolves its target through findUser. findUser turns user-key references
 * into name references and rejects unsearchable attributes. It then either scans all active
 * directories (directory id -1) or dispatches by id, name, email, a prebuilt AttributeIndex or any
 * other attribute within one directory. Writes run in a fixed order: Crowd fields, groups,
 * password, custom attributes, then application attributes, and the first failure stops the chain.
 * Results are rebuilt from Crowd through buildAtlasUser. buildIndex and applyToAll page through a
 * directory in batches.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.DirectoryEntity;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryInactiveException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.exception.MissingAtttributeException;
import de.priritor.atlasuser.api.exception.MissingResultingUserException;
import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserValidator;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;
import de.priritor.atlasuser.impl.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as the AtlasUserAdapter service. All its fields
 * are final and set in the constructor, so it holds no per-call state; each public operation
 * builds its own result builder and passes it down to the private helpers, which add messages,
 * error types and operations to it.
 */
@Component
@ExportAsService({AtlasUserAdapter.class})
public class CrowdApiAtlasUserAdapter implements AtlasUserAdapter {
    private static final Logger logger = LoggerFactory.getLogger(CrowdApiAtlasUserAdapter.class);
    // Page size for buildIndex and for the three-argument applyToAll; each page costs one
    // searchUsers call plus one attribute reload per user.
    private static final int BATCH_SIZE = 500;
    private final DirectoryManager directoryManager;
    private final AtlasUserValidator atlasUserValidator;
    private final ApplicationAttributeAdapter applicationAttributeAdapter;
    private final CrowdService crowdService;
    private final DirectoryInstanceLoader directoryInstanceLoader;
    private final DirectoryAdapter directoryAdapter;
    private final PermissionChecker permissionChecker;
    private final TransactionTemplate transactionTemplate;
    private final ApplicationAccessAdapter applicationAccessAdapter;
    private final UserSearcher userSearcher;
    // Keys the adapter maps to built-in Crowd fields, control flags or computed values itself.
    // updateCrowdAttributes never writes them as custom attributes, and buildIndex returns null
    // for them instead of building an index.
    public static final List<String> SPECIAL_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("ATTR_EMAIL", "ATTR_FULLNAME", "ATTR_FIRSTNAME", "ATTR_LASTNAME", "ATTR_NAME", "ATTR_NEW_NAME", "ATTR_ID", "ATTR_USER_KEY", "ATTR_ACTIVE", "ATTR_GROUPS", "ATTR_GROUPS_TO_KEEP", "ATTR_IS_CREATE_GROUPS", "ATTR_IS_KEEP_GROUPS", "ATTR_IS_IGNORE_ACTIVE_ON_UPDATE", "ATTR_PASSWORD", "ATLAS_USER_TIMESTAMP", "ATTR_IS_ADMIN", "ATTR_IS_SYSADMIN", "ATTR_LAST_KNOWN_ACTIVITY", "lastActivityMillis", "ATTR_LAST_AUTH_CONSOLIDATED", "ATTR_BITBUCKET_LAST_AUTHENTICATED", "ATTR_CONFLUENCE_LAST_AUTHENTICATED"));
    // Keys checkThatAttributeIsSearchable rejects as lookup attributes in findUser, in addition to
    // any key that starts with an application prefix.
    public static final List<String> NOT_SEARCHABLE_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("ATTR_ACTIVE", "lastAuthenticated", "login.count", "login.lastLoginMillis", "ATTR_PASSWORD", "ATLAS_USER_TIMESTAMP", "ATTR_LAST_KNOWN_ACTIVITY", "lastActivityMillis", "ATTR_LAST_AUTH_CONSOLIDATED", "ATTR_BITBUCKET_LAST_AUTHENTICATED", "ATTR_CONFLUENCE_LAST_AUTHENTICATED"));
    // SPECIAL_ATTRIBUTES followed by the application attribute keys, assembled once in the
    // constructor and handed out by getKeys as this same list.
    private final List<String> keys;
    // Defaults for flag attributes read with Boolean.parseBoolean; any value other than a
    // case-insensitive "true" parses as false, so "yes" or "1" turn a flag off.
    private static final String STRING_TRUE = "true";
    private static final String STRING_FALSE = "false";

    // The text is added as a message, not an error, when Crowd throws
    // DirectoryPermissionException, so a read-only directory leaves the rest of the operation
    // running and the result still counts as successful.
    private static String createReadOnlyMessage(long directoryId, String name) {
        return "Directory <" + directoryId + "> seems to be read only, so the user <" + name + "> won't be updated, even though user update is enabled in settings.";
    }

    // The four @ComponentImport parameters come from the host application and the rest from this
    // plugin. applicationAttributeAdapter.getKeys is read only here, so the key list reflects the
    // application keys known at construction time.
    @Autowired
    public CrowdApiAtlasUserAdapter(@ComponentImport DirectoryManager directoryManager, AtlasUserValidator atlasUserValidator, ApplicationAttributeAdapter applicationAttributeAdapter, @ComponentImport CrowdService crowdService, @ComponentImport DirectoryInstanceLoader directoryInstanceLoader, DirectoryAdapter directoryAdapter, PermissionChecker permissionChecker, @ComponentImport TransactionTemplate transactionTemplate, ApplicationAccessAdapter applicationAccessAdapter, UserSearcher userSearcher) {
        this.directoryManager = directoryManager;
        this.atlasUserValidator = atlasUserValidator;
        this.applicationAttributeAdapter = applicationAttributeAdapter;
        this.crowdService = crowdService;
        this.directoryInstanceLoader = directoryInstanceLoader;
        this.directoryAdapter = directoryAdapter;
        this.permissionChecker = permissionChecker;
        this.transactionTemplate = transactionTemplate;
        this.applicationAccessAdapter = applicationAccessAdapter;
        this.userSearcher = userSearcher;
        this.keys = new ArrayList<>(SPECIAL_ATTRIBUTES);
        this.keys.addAll(applicationAttributeAdapter.getKeys());
    }

    @Override
    public Collection<String> getKeys() {
        return this.keys;
    }

    // Passes this adapter into the UserSearcher so the searcher can call back into it while it
    // works.
    @Override
    @Nonnull
    public UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle) throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException {
        return this.userSearcher.search(searchFilter, sortBy, cancelHandle, this);
    }

    // Creates a user after checking that the directory is active, validating the input and
    // confirming that no user matches the reference. Each check that fails returns the builder
    // with its error type instead of throwing. The created user is reloaded after the transaction
    // so the result shows what Crowd actually stored.
    @Override
    @Nonnull
    public AtlasUserResultBuilder createAndReturnBuilder(@Nonnull AtlasUser userToCreate, long timestampValue, @Nullable AttributeIndex attributeIndex) {
        long directoryId = userToCreate.getReference().getDirectoryId();
        // Captured before the transaction because the reload after it needs the name; a missing
        // ATTR_NAME gives null here, and the create path then fails at the orElseThrow below.
        String username = userToCreate.get("ATTR_NAME").orElse(null);
        // The checks, the creation and the group and attribute writes all run inside one SAL
        // transaction. The lambda always returns a builder, and failures are recorded on it, so
        // the transaction call itself returns normally.
        AtlasUserResultBuilder res = this.transactionTemplate.execute(() -> {
            AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToCreate.getReference()).inputUser(userToCreate);
            try {
                // An inactive or unknown directory is reported as OPERATION_FAILED before
                // validation runs.
                this.checkThatDirectoryIsActive(directoryId);
            } catch (com.atlassian.crowd.exception.DirectoryNotFoundException | DirectoryInactiveException e) {
                return resultBuilder.errorString(e.getMessage()).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            }

            try {
                this.atlasUserValidator.validateForCreate(userToCreate);
            } catch (AtlasUserValidationFailedException e) {
                return resultBuilder.errorString(e.getMessage()).errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED);
            }

            try {
                // Used as an existence test: a match means a duplicate and yields NOT_UNIQUE.
                // UserNotFoundException is the only path into creation. Any other exception, such
                // as a non-unique match or an unsearchable attribute, falls to the outer catch and
                // is reported as a failed existence check.
                this.findUser(userToCreate.getReference(), attributeIndex);
                return resultBuilder.errorType(AtlasUserResult.ErrorType.NOT_UNIQUE).errorString(userToCreate.getReference() + " exists already");
            } catch (UserNotFoundException notFound) {
                // The application attribute adapter may put its own error on the builder; creation
                // only goes on when its result reports success.
                if (!this.applicationAttributeAdapter.prepareForCreate(userToCreate, resultBuilder).isSuccess()) {
                    return resultBuilder;
                } else {
                    try {
                        // The constructor may receive a null name. The setName call below requires
                        // ATTR_NAME and throws MissingAtttributeException, which the inner catch
                        // maps onto the result. ATTR_EMAIL is mandatory in the same way.
                        UserTemplateWithAttributes userTemplate = new UserTemplateWithAttributes(userToCreate.get("ATTR_NAME").orElse(null), directoryId);
                        userTemplate.setAttribute("ATLAS_USER_TIMESTAMP", String.valueOf(timestampValue));
                        userTemplate.setActive(userToCreate.isActive());
                        userTemplate.setName(userToCreate.get("ATTR_NAME").orElseThrow(MissingAtttributeException.username()));
                        userTemplate.setEmailAddress(userToCreate.get("ATTR_EMAIL").orElseThrow(MissingAtttributeException.email()));
                        userTemplate.setDisplayName(userToCreate.get("ATTR_FULLNAME").orElse(null));
                        userTemplate.setFirstName(userToCreate.get("ATTR_FIRSTNAME").orElse(null));
                        userTemplate.setLastName(userToCreate.get("ATTR_LASTNAME").orElse(null));
                        userTemplate.setDirectoryId(directoryId);
                        // Without ATTR_PASSWORD the user is created with PasswordCredential.NONE.
                        PasswordCredential passwordCredential = userToCreate.get("ATTR_PASSWORD").isPresent() ? new PasswordCredential(userToCreate.get("ATTR_PASSWORD").get()) : PasswordCredential.NONE;
                        UserWithAttributes createdUser;
                        // For directories the DirectoryAdapter flags, the user is added directly
                        // through the RemoteDirectory instance loaded for that directory instead
                        // of through DirectoryManager.addUser.
                        if (this.directoryAdapter.isAtlasUser(directoryId)) {
                            Directory directory = this.directoryManager.findDirectoryById(directoryId);
                            RemoteDirectory directoryInstance = this.directoryInstanceLoader.getDirectory(directory);
                            createdUser = directoryInstance.addUser(userTemplate, passwordCredential);
                        } else {
                            createdUser = this.directoryManager.addUser(directoryId, userTemplate, passwordCredential);
                        }

                        // The timestamp is stored again through DirectoryManager, addressed by the
                        // directory id and name Crowd returned, in addition to being set on the
                        // template.
                        this.directoryManager.storeUserAttributes(createdUser.getDirectoryId(), createdUser.getName(), Collections.singletonMap("ATLAS_USER_TIMESTAMP", Collections.singleton(String.valueOf(timestampValue))));
                        // ADDED is set before the group and attribute steps; those steps only
                        // switch to UPDATED when the operation is not already ADDED, so a new user
                        // keeps ADDED.
                        resultBuilder.operation(AtlasUserResult.Operation.ADDED);
                        // Defaults: missing groups are created, and existing memberships not
                        // listed in ATTR_GROUPS are removed unless they match ATTR_GROUPS_TO_KEEP.
                        boolean createGroups = Boolean.parseBoolean(userToCreate.get("ATTR_IS_CREATE_GROUPS").orElse(String.valueOf(true)));
                        boolean keepGroups = Boolean.parseBoolean(userToCreate.get("ATTR_IS_KEEP_GROUPS").orElse(String.valueOf(false)));
                        // A group failure stops creation here; the user already exists, and the
                        // builder carries both ADDED and the error.
                        if (this.updateGroups(createdUser, userToCreate.getAttributeValues("ATTR_GROUPS"), userToCreate.getAttributeValues("ATTR_GROUPS_TO_KEEP"), createGroups, keepGroups, resultBuilder).isFailure()) {
                            return resultBuilder;
                        }

                        if (this.updateCrowdAttributes(createdUser, userToCreate, resultBuilder).isFailure()) {
                            return resultBuilder;
                        }

                        if (!this.applicationAttributeAdapter.updateApplicationAttributes(createdUser, userToCreate, resultBuilder).isFailure()) {
                            return resultBuilder;
                        }

                        return resultBuilder;
                    } catch (Exception e) {
                        // Exceptions raised while creating the user, including a missing name or
                        // email, are turned into result fields by ExceptionToResultBuilderMapper.
                        return ExceptionToResultBuilderMapper.map(resultBuilder, e);
                    }
                }
            } catch (Exception e) {
                // Reached for exceptions from findUser other than UserNotFoundException, for
                // example AtlasUserNotUniqueException when several users match the reference.
                return resultBuilder.exceptionInfo(ExceptionInfo.from(e)).errorString("Check for existing user failed: " + e.getMessage()).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            }
        });

        try {
            // The reload only happens on success. It looks up the name captured before the
            // transaction in the requested directory, so the groups and attributes written by the
            // steps above appear in resultingUser.
            if (res.isSuccess()) {
                UserWithAttributes reloadedUser = this.directoryManager.findUserWithAttributesByName(directoryId, username);
                res.resultingUser(this.buildAtlasUser(reloadedUser));
            }
        } catch (UserNotFoundException | com.atlassian.crowd.exception.DirectoryNotFoundException | OperationFailedException e) {
            // A failed reload turns a successful creation into a mapped error on the same builder.
            return ExceptionToResultBuilderMapper.map(res, e);
        }

        return res;
    }

    // Resolves the reference through findUser and converts the Crowd user. Every exception,
    // including not found and not unique, is mapped onto the built result, so this method never
    // throws for a failed lookup.
    @Override
    @Nonnull
    public AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind, @Nullable AttributeIndex attributeIndex) {
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToFind);

        try {
            UserWithAttributes userWithAttributes = this.findUser(userToFind, attributeIndex);
            AtlasUser atlasUser = this.buildAtlasUser(userWithAttributes);
            return resultBuilder.resultingUser(atlasUser).build();
        } catch (Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e).build();
        }
    }

    // Updates an existing user. The result starts as NOT_MODIFIED, and each step that really
    // changes something raises it to UPDATED. Validation runs before the lookup, the lookup
    // decides the directory, and the steps then run in order: rename, Crowd fields, groups,
    // password, custom attributes, application attributes, reload.
    @Override
    @Nonnull
    public AtlasUserResultBuilder updateAndReturnBuilder(@Nonnull AtlasUser userToUpdate, long timestampValue, @Nullable AttributeIndex attributeIndex) {
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToUpdate.getReference()).inputUser(userToUpdate).operation(AtlasUserResult.Operation.NOT_MODIFIED);

        try {
            this.atlasUserValidator.validateForUpdate(userToUpdate);
        } catch (AtlasUserValidationFailedException e) {
            return resultBuilder.errorString(e.getMessage()).errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED);
        }

        try {
            // The directory comes from the user found, not from the reference, so a reference with
            // directory id -1 still updates the directory the user lives in.
            UserWithAttributes userWithAttributes = this.findUser(userToUpdate.getReference(), attributeIndex);
            long directoryId = userWithAttributes.getDirectoryId();

            try {
                this.checkThatDirectoryIsActive(directoryId);
            } catch (com.atlassian.crowd.exception.DirectoryNotFoundException | DirectoryInactiveException e) {
                return resultBuilder.errorString(e.getMessage()).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            }

            // The timestamp is written before any other change and regardless of whether anything
            // else changes, so every user this update reaches carries it even when a later step
            // fails.
            this.directoryManager.storeUserAttributes(userWithAttributes.getDirectoryId(), userWithAttributes.getName(), Collections.singletonMap("ATLAS_USER_TIMESTAMP", Collections.singleton(String.valueOf(timestampValue))));
            // Snapshot taken before the rename and field changes so the result can show the state
            // before the update.
            resultBuilder.initialUser(this.buildAtlasUser(userWithAttributes));
            // ATTR_NEW_NAME wins over ATTR_NAME. Example: a user found by email with stored name
            // "robert" and input ATTR_NAME "bob" is renamed to "bob"; with ATTR_NEW_NAME "rob" it
            // becomes "rob" instead.
            String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
            String oldName = userWithAttributes.getName();
            if (newName != null && !Objects.equals(newName, oldName)) {
                try {
                    this.atlasUserValidator.validateForRenaming(userToUpdate);
                } catch (AtlasUserValidationFailedException e) {
                    return resultBuilder.errorString(e.getMessage()).errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED);
                }

                try {
                    // After the rename the user is reloaded under the new name so every later
                    // write addresses the renamed user. On a read-only directory the old user
                    // object is kept and only a message is added.
                    User renamedUser = this.directoryManager.renameUser(directoryId, oldName, newName);
                    resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                    userWithAttributes = this.directoryManager.findUserWithAttributesByName(directoryId, renamedUser.getName());
                } catch (DirectoryPermissionException e) {
                    resultBuilder.addMessage(createReadOnlyMessage(directoryId, oldName));
                }
            }

            // Built from the current, possibly renamed, user. A field changes only when the input
            // has the key and its value differs, and runUpdateUser collects all such changes into
            // one updateUser call.
            UserTemplateWithAttributes userTemplate = new UserTemplateWithAttributes(userWithAttributes);
            boolean runUpdateUser = false;
            if (userToUpdate.get("ATTR_FIRSTNAME").isPresent() && !Objects.equals(userToUpdate.get("ATTR_FIRSTNAME").orElse(null), userTemplate.getFirstName())) {
                userTemplate.setFirstName(userToUpdate.get("ATTR_FIRSTNAME").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
            }

            if (userToUpdate.get("ATTR_LASTNAME").isPresent() && !Objects.equals(userToUpdate.get("ATTR_LASTNAME").orElse(null), userTemplate.getLastName())) {
                userTemplate.setLastName(userToUpdate.get("ATTR_LASTNAME").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
            }

            // A full name given without first or last name clears those two in the template, so
            // the stored first and last names are not kept beside a display name given on its own.
            // Example: input ATTR_FULLNAME "Ann Lee" alone sets the first and last names to null.
            if (userToUpdate.get("ATTR_FULLNAME").isPresent() && !Objects.equals(userToUpdate.get("ATTR_FULLNAME").orElse(null), userTemplate.getDisplayName())) {
                if (!userToUpdate.get("ATTR_FIRSTNAME").isPresent()) {
                    userTemplate.setFirstName(null);
                }

                if (!userToUpdate.get("ATTR_LASTNAME").isPresent()) {
                    userTemplate.setLastName(null);
                }

                userTemplate.setDisplayName(userToUpdate.get("ATTR_FULLNAME").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
            }

            if (userToUpdate.get("ATTR_EMAIL").isPresent() && !Objects.equals(userToUpdate.get("ATTR_EMAIL").orElse(null), userTemplate.getEmailAddress())) {
                userTemplate.setEmailAddress(userToUpdate.get("ATTR_EMAIL").get());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
            }

            // With the ignore flag set, the active state is never changed. Without it, ATTR_ACTIVE
            // must be present in the input, so a missing key leaves the stored active state as it
            // is.
            boolean ignoreActiveOnUpdate = Boolean.parseBoolean(userToUpdate.get("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE").orElse(STRING_FALSE));
            if (!ignoreActiveOnUpdate && userToUpdate.get("ATTR_ACTIVE").isPresent() && userToUpdate.isActive() != userTemplate.isActive()) {
                userTemplate.setActive(userToUpdate.isActive());
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                runUpdateUser = true;
            }

            // All field changes go to Crowd in one call; a read-only directory turns this into a
            // message and the remaining steps still run.
            if (runUpdateUser) {
                try {
                    this.directoryManager.updateUser(directoryId, userTemplate);
                } catch (DirectoryPermissionException e) {
                    resultBuilder.addMessage(createReadOnlyMessage(directoryId, userWithAttributes.getName()));
                }
            }

            // Same defaults as on create: create missing groups, and do not keep groups that are
            // not listed.
            boolean createGroups = Boolean.parseBoolean(userToUpdate.get("ATTR_IS_CREATE_GROUPS").orElse(STRING_TRUE));
            boolean keepGroups = Boolean.parseBoolean(userToUpdate.get("ATTR_IS_KEEP_GROUPS").orElse(STRING_FALSE));
            // Groups are only touched when the input contains the ATTR_GROUPS key. The else-if
            // chain then runs password, custom attributes and application attributes in that order
            // and stops at the first step that reports failure.
            if (userToUpdate.containsKey("ATTR_GROUPS") && this.updateGroups(userWithAttributes, userToUpdate.getAttributeValues("ATTR_GROUPS"), userToUpdate.getAttributeValues("ATTR_GROUPS_TO_KEEP"), createGroups, keepGroups, resultBuilder).isFailure()) {
                return resultBuilder;
            } else if (this.updatePassword(userToUpdate, userWithAttributes, resultBuilder).isFailure()) {
                return resultBuilder;
            } else if (this.updateCrowdAttributes(userWithAttributes, userToUpdate, resultBuilder).isFailure()) {
                return resultBuilder;
            } else if (this.applicationAttributeAdapter.updateApplicationAttributes(userWithAttributes, userToUpdate, resultBuilder).isFailure()) {
                return resultBuilder;
            } else {
                // Reloaded under the current name so the result shows the stored state after all
                // the steps.
                UserWithAttributes reloadedUser = this.directoryManager.findUserWithAttributesByName(directoryId, userWithAttributes.getName());
                resultBuilder.resultingUser(this.buildAtlasUser(reloadedUser));
                return resultBuilder;
            }
        } catch (Exception e) {
            // Exceptions from the lookup, the timestamp write, the rename or the reload end up
            // here and are mapped onto the builder.
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
    }

    // Removes the user, then looks the user up again by name in the same directory to confirm the
    // removal. A user that is still found is reported as OPERATION_FAILED, with resultingUser set;
    // only UserNotFoundException from that second lookup yields DELETED.
    @Override
    @Nonnull
    public AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete, @Nullable AttributeIndex attributeIndex) {
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToDelete);

        try {
            UserWithAttributes initialUserWithAttributes = this.findUser(userToDelete, attributeIndex);
            resultBuilder.initialUser(this.buildAtlasUser(initialUserWithAttributes));
            this.directoryManager.removeUser(initialUserWithAttributes.getDirectoryId(), initialUserWithAttributes.getName());

            try {
                // Looks up by name rather than by the original reference, so the check works
                // whatever attribute the caller used to find the user.
                UserWithAttributes reloadedUserWithAttributes = this.findUser(AtlasUserReference.create("ATTR_NAME", initialUserWithAttributes.getName(), initialUserWithAttributes.getDirectoryId()), attributeIndex);
                return resultBuilder.resultingUser(this.buildAtlasUser(reloadedUserWithAttributes)).errorString("Deleting user failed. The user is still present, most likely because of assigned assets.").errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).build();
            } catch (UserNotFoundException e) {
                resultBuilder.operation(AtlasUserResult.Operation.DELETED);
                return resultBuilder.build();
            }
        } catch (Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e).build();
        }
    }

    // Input is validated with the create rules even when it ends in an update. An existing match
    // is updated; updateAndReturnBuilder finds the user again itself. A missing user is created,
    // or with COPY or MOVE it is first looked for by name in every directory so its data can be
    // carried over.
    @Override
    @Nonnull
    public AtlasUserResultBuilder createOrUpdateAndReturnBuilder(@Nonnull AtlasUser userToCreateOrUpdate, AtlasUserAdapter.CopyBehaviour copyBehaviour, long timestampValue, @Nullable AttributeIndex attributeIndex) {
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userToCreateOrUpdate.getReference()).inputUser(userToCreateOrUpdate);

        try {
            this.atlasUserValidator.validateForCreate(userToCreateOrUpdate);
        } catch (AtlasUserValidationFailedException e) {
            return resultBuilder.errorString(e.getMessage()).errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED);
        }

        try {
            try {
                this.findUser(userToCreateOrUpdate.getReference(), attributeIndex);
                return this.updateAndReturnBuilder(userToCreateOrUpdate, timestampValue, attributeIndex);
            } catch (UserNotFoundException e) {
                // Any behaviour other than COPY or MOVE, including null, creates the user
                // directly.
                if (copyBehaviour != AtlasUserAdapter.CopyBehaviour.COPY && copyBehaviour != AtlasUserAdapter.CopyBehaviour.MOVE) {
                    return this.createAndReturnBuilder(userToCreateOrUpdate, timestampValue, attributeIndex);
                } else {
                    // look for a user with the same name in any directory to copy or move from
                    AtlasUserReference fromAny = AtlasUserReference.create("ATTR_NAME", userToCreateOrUpdate.get("ATTR_NAME").orElseThrow(MissingAtttributeException.username()), -1L);
                    // No attribute index is passed because the lookup is by name. Only NOT_FOUND
                    // falls back to a plain create; any other failure, such as several matches,
                    // stops here with that error type.
                    AtlasUserResult userResultFromOtherDirectory = this.readFirstUniqueUser(fromAny, null);
                    if (!userResultFromOtherDirectory.isSuccess()) {
                        if (userResultFromOtherDirectory.getErrorType() == AtlasUserResult.ErrorType.NOT_FOUND) {
                            return this.createAndReturnBuilder(userToCreateOrUpdate, timestampValue, attributeIndex);
                        } else {
                            AtlasUser userFromOther = userResultFromOtherDirectory.getResultingUser().orElse(null);
                            return resultBuilder.initialUser(userFromOther).errorString("Loading user from other directory failed").errorType(userResultFromOtherDirectory.getErrorType());
                        }
                    } else {
                        AtlasUser userFromOther = userResultFromOtherDirectory.getResultingUser().orElseThrow(MissingResultingUserException.supplier());
                        resultBuilder.initialUser(userFromOther);
                        // The copy starts from the other directory's user, moved to the target
                        // directory. Input attributes then overwrite it key by key, and
                        // ATTR_GROUPS is set last from the merged group set.
                        AtlasUserBuilder userBuilder = AtlasUser.builder().from(userFromOther).in(userToCreateOrUpdate.getReference().getDirectoryId());
                        // Input groups plus either all source groups (keep flag set) or only the
                        // source groups that Utils.matchesAny accepts against ATTR_GROUPS_TO_KEEP.
                        // Example: input {dev}, source {dev-old, qa}, and only dev-old accepted
                        // gives {dev, dev-old}.
                        Set<String> groups = new HashSet<>(userToCreateOrUpdate.getAttributeValues("ATTR_GROUPS"));
                        if (Boolean.parseBoolean(userToCreateOrUpdate.get("ATTR_IS_KEEP_GROUPS").orElse(STRING_FALSE))) {
                            groups.addAll(userFromOther.getAttributeValues("ATTR_GROUPS"));
                        } else {
                            Set<String> groupsToKeep = userToCreateOrUpdate.getAttributeValues("ATTR_GROUPS_TO_KEEP");
                            for (String group : userFromOther.getAttributeValues("ATTR_GROUPS")) {
                                if (Utils.matchesAny(group, groupsToKeep)) {
                                    groups.add(group);
                                }
                            }
                        }

                        for (String key : userToCreateOrUpdate.getAttributeKeys()) {
                            userBuilder.with(key, userToCreateOrUpdate.getAttributeValues(key));
                        }

                        // Set after the copy loop so the merged set replaces the plain ATTR_GROUPS
                        // taken from the input.
                        userBuilder.with("ATTR_GROUPS", groups);
                        AtlasUserResultBuilder createResultBuilder = this.createAndReturnBuilder(userBuilder.build(), timestampValue, attributeIndex);
                        createResultBuilder.initialUser(userFromOther);
                        // The source user is removed only for MOVE and only when creation
                        // succeeded. Admins and sysadmins are never deleted; their source side is
                        // reported as NOT_MODIFIED.
                        if (createResultBuilder.isSuccess() && copyBehaviour == AtlasUserAdapter.CopyBehaviour.MOVE) {
                            if (userFromOther.isAdminOrSysAdmin()) {
                                return createResultBuilder.removeInOtherResult(AtlasUserResult.builder(userResultFromOtherDirectory.getReference()).operation(AtlasUserResult.Operation.NOT_MODIFIED).build());
                            } else {
                                return createResultBuilder.removeInOtherResult(this.delete(userFromOther.getReference()));
                            }
                        } else {
                            return createResultBuilder;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return ExceptionToResultBuilderMapper.map(resultBuilder, e);
        }
    }

    // Returns null for special attributes, since lookups for them use built-in fields, and for a
    // cancelled run. Otherwise it pages through every user of the directory and maps each value of
    // the attribute to the external id of the user holding it. A value found a second time throws
    // AttributeNotUniqueException, so a successful index maps each value to exactly one user.
    @Override
    @Nullable
    public AttributeIndex buildIndex(long directoryId, @Nonnull String attributeName, @Nonnull AtlasUserStatusObject statusObject) throws AttributeNotSearchableException, AttributeNotUniqueException, AtlasUserOperationFailedException {
        if (SPECIAL_ATTRIBUTES.contains(attributeName)) {
            logger.debug("{} is a default attribute, returning null", attributeName);
            return null;
        } else if (AtlasUserKeys.APPLICATION_PREFIXES.stream().anyMatch(attributeName::startsWith)) {
            throw new AttributeNotSearchableException(attributeName);
        } else {
            int batchCount = 1;
            Map<String, String> indexMap = new HashMap<>();
            Map<String, Set<String>> duplicateMap = new HashMap<>();
            logger.debug("Building index for attribute name {}", attributeName);

            try {
                int startIndex = 0;

                List<User> currentBatchUserList;
                do {
                    // Cancellation is checked once per batch, before its query.
                    if (statusObject.isCancelled()) {
                        logger.warn("Cancelled while building index");
                        return null;
                    }

                    EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(startIndex).returningAtMost(BATCH_SIZE);
                    currentBatchUserList = this.directoryManager.searchUsers(directoryId, userQuery);
                    logger.debug("Executed batch {} starting at {} returning {} users", batchCount, startIndex, currentBatchUserList.size());

                    for (User crowdUser : currentBatchUserList) {
                        try {
                            // searchUsers returns users without attributes, so each one is
                            // reloaded by name, which costs one extra call per user.
                            UserWithAttributes user = this.directoryManager.findUserWithAttributesByName(directoryId, crowdUser.getName());
                            Set<String> attributeValues = user.getValues(attributeName);
                            if (attributeValues != null) {
                                for (String attributeValue : attributeValues) {
                                    if (indexMap.containsKey(attributeValue)) {
                                        // Names the current user and the external id stored for
                                        // the earlier holder of the same value.
                                        throw new AttributeNotUniqueException(attributeName, attributeValue, user.getName(), indexMap.get(attributeValue));
                                    }

                                    // The external id can be null. findUser tells such entries
                                    // apart from missing values by using containsKey.
                                    indexMap.put(attributeValue, user.getExternalId());
                                }
                            }
                        } catch (UserNotFoundException e) {
                            // A user that disappears between the search and the reload is logged
                            // and skipped, and the index goes on without it.
                            logger.error("Could not load UserWithAttributes for {}", crowdUser.getName());
                        }
                    }

                    // The offset moves by the batch size and the loop stops on the first empty
                    // page. Example: 1200 users are queried at offsets 0, 500, 1000 and 1500, and
                    // the last query returns nothing.
                    startIndex += BATCH_SIZE;
                    ++batchCount;
                } while(!currentBatchUserList.isEmpty());

                return new AttributeIndex(attributeName, indexMap, duplicateMap);
            } catch (com.atlassian.crowd.exception.DirectoryNotFoundException | OperationFailedException e) {
                throw new AtlasUserOperationFailedException("Building index failed: " + e.getMessage(), e);
            }
        }
    }

    // Uses BATCH_SIZE as the page size.
    @Override
    public void applyToAll(long directoryId, @Nonnull AtlasUserFunction functionToApply, @Nonnull AtlasUserStatusObject statusObject) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        this.applyToAll(directoryId, functionToApply, statusObject, BATCH_SIZE);
    }

    // Pages through the directory and applies the function to each user, read fresh through
    // readFirstUniqueUser by name. Users that cannot be read are added to the status object
    // instead of stopping the run. Cancellation is checked before each page and after each user.
    @Override
    public void applyToAll(long directoryId, @Nonnull AtlasUserFunction functionToApply, @Nonnull AtlasUserStatusObject statusObject, int batchSize) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        try {
            int batchCount = 1;
            int startIndex = 0;

            while(true) {
                if (statusObject.isCancelled()) {
                    logger.warn("Cancelled in applyToAll");
                    return;
                }

                EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(startIndex).returningAtMost(batchSize);
                List<User> currentBatchUserList = this.directoryManager.searchUsers(directoryId, userQuery);
                logger.debug("Executed batch {} starting at {} returning {} users", batchCount, startIndex, currentBatchUserList.size());
                // Counts only the users the function reports as DELETED in this batch; the count
                // corrects the next offset.
                int deletedUsers = 0;

                for (User crowdUser : currentBatchUserList) {
                    AtlasUserResult readResult = this.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", crowdUser.getName(), directoryId));
                    if (readResult.isSuccess()) {
                        if (!readResult.getResultingUser().isPresent()) {
                            // Treats a successful read without a user as an inconsistent result
                            // and aborts the whole run.
                            throw new AtlasUserOperationFailedException("Resulting user is not present although isSuccess() returned true", null);
                        }

                        Optional<AtlasUserResult> funcResult = functionToApply.apply(readResult.getResultingUser().orElse(null), statusObject);
                        if (funcResult.isPresent() && funcResult.get().getOperation() == AtlasUserResult.Operation.DELETED) {
                            ++deletedUsers;
                        }
                    } else {
                        statusObject.add(readResult);
                    }

                    if (statusObject.isCancelled()) {
                        logger.warn("Cancelled in applyToAll");
                        return;
                    }
                }

                // deleted users shift the remaining ones forward, so the next batch starts earlier
                startIndex = startIndex + batchSize - deletedUsers;
                // Example: a batch of 500 starting at 1000 in which 3 users were deleted gives a
                // next start of 1497.
                if (deletedUsers > 0) {
                    logger.debug("{} users were deleted, so the next startindex is {}", deletedUsers, startIndex);
                }

                ++batchCount;
                // A short page ends the run; when the last page is exactly full, one more query
                // returns an empty page, which also ends it.
                if (currentBatchUserList.size() < batchSize) {
                    return;
                }
            }
        } catch (com.atlassian.crowd.exception.DirectoryNotFoundException e) {
            // Crowd's exception is translated into the plugin's own DirectoryNotFoundException,
            // carrying the requested id.
            throw new DirectoryNotFoundException(directoryId);
        } catch (OperationFailedException e) {
            throw new AtlasUserOperationFailedException("Applying function failed: " + e.getMessage(), e);
        }
    }

    // A non-null result from CrowdService means a group of this name is known there. updateGroups
    // uses this to create the group in the user's directory even when createGroups is false.
    private boolean groupExistsInOtherDirectory(String groupName) {
        return this.crowdService.getGroup(groupName) != null;
    }

    // Brings the user's direct memberships in line with groupNames. Names are trimmed and
    // de-duplicated case-insensitively; missing memberships are added, creating the group when
    // allowed; memberships not listed are removed unless keepGroups is set or the group matches
    // groupsToKeep. Example: ["dev", " Dev "] keeps "dev" and adds a message about skipping "Dev".
    private AtlasUserResultBuilder updateGroups(@Nonnull User user, @Nonnull Collection<String> groupNames, @Nonnull Collection<String> groupsToKeep, boolean createGroups, boolean keepGroups, @Nonnull AtlasUserResultBuilder resultBuilder) {
        TreeSet<String> checkedGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Collection<String> groupNamesToUpdate = groupNames.stream().filter(Objects::nonNull).map(String::trim).filter((groupName) -> {
            if (!checkedGroups.add(groupName)) {
                resultBuilder.addMessage("Skipped duplicate group <" + groupName + "> from inputUser.");
                return false;
            } else {
                return true;
            }
        }).collect(Collectors.toList());

        try {
            boolean modified = false;
            Set<String> currentGroups = this.getGroupNamesForUser(user);
            // A quick exact-case check; the per-group check below ignores case, so "Dev" is not
            // added again when "dev" is already a membership.
            if (!currentGroups.containsAll(groupNamesToUpdate)) {
                for (String groupName : groupNamesToUpdate) {
                    if (currentGroups.stream().noneMatch(groupName::equalsIgnoreCase)) {
                        try {
                            // GroupNotFoundException from this lookup is how a missing group is
                            // told apart from an existing one.
                            this.directoryManager.findGroupByName(user.getDirectoryId(), groupName);
                            this.directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), groupName);
                            modified = true;
                        } catch (GroupNotFoundException e) {
                            // When groups may not be created and no group of this name is known
                            // elsewhere, the group is skipped without a message and the user is
                            // not added to it.
                            if (createGroups || this.groupExistsInOtherDirectory(groupName)) {
                                try {
                                    this.directoryManager.addGroup(user.getDirectoryId(), new GroupTemplate(groupName, user.getDirectoryId()));
                                } catch (InvalidGroupException invalidGroup) {
                                    // An invalid group name stops the update with
                                    // OPERATION_FAILED; memberships added before it stay in place.
                                    return resultBuilder.exceptionInfo(ExceptionInfo.from(invalidGroup)).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString("Creating group " + groupName + " in directory " + user.getDirectoryId() + " failed: " + invalidGroup.getMessage());
                                }

                                this.directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), groupName);
                                modified = true;
                            }
                        }
                    }
                }
            }

            // Removal uses a case-insensitive comparison with the requested names. Example:
            // current {dev, qa, old-x}, requested {DEV}, groupsToKeep matching old-x removes only
            // qa.
            if (!keepGroups && !groupNamesToUpdate.containsAll(currentGroups)) {
                for (String groupName : currentGroups) {
                    if (groupNamesToUpdate.stream().noneMatch(groupName::equalsIgnoreCase) && !Utils.matchesAny(groupName, groupsToKeep)) {
                        this.directoryManager.removeUserFromGroup(user.getDirectoryId(), user.getName(), groupName);
                        modified = true;
                    }
                }
            }

            // A newly created user keeps ADDED even when its groups changed.
            if (modified && resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
            }

            return resultBuilder;
        } catch (DirectoryPermissionException e) {
            return resultBuilder.addMessage(createReadOnlyMessage(user.getDirectoryId(), user.getName()));
        } catch (Exception e) {
            // Any other failure, including a failed membership change, becomes OPERATION_FAILED
            // with the exception info attached.
            return resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e)).errorString("Updating groups failed: " + e.getLocalizedMessage());
        }
    }

    // Only direct memberships are returned, with no upper limit on the count, and the names are
    // given as Crowd stores them; updateGroups and buildAtlasUser rely on this.
    private Set<String> getGroupNamesForUser(User crowdUser) throws com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(crowdUser.getName()).returningAtMost(Integer.MAX_VALUE);
        List<Group> groups = this.directoryManager.searchDirectGroupRelationships(crowdUser.getDirectoryId(), query);
        return groups.stream().map(DirectoryEntity::getName).collect(Collectors.toSet());
    }

    // Syncs custom attributes, meaning keys that are neither special nor application-prefixed, and
    // only for keys present in the input. Keys absent from the input are left alone. An input key
    // with no values removes the stored attribute, a new key with values is added, and an existing
    // key whose values differ is replaced. Example: input {dept:[], site:[B]} with stored
    // {dept:[x], site:[A]} removes dept and stores site=[B].
    private AtlasUserResultBuilder updateCrowdAttributes(UserWithAttributes crowdUser, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder) {
        try {
            Set<String> attributeNames = atlasUser.getAttributeKeys().stream().filter((key) -> {
                return !SPECIAL_ATTRIBUTES.contains(key);
            }).filter((key) -> {
                return AtlasUserKeys.APPLICATION_PREFIXES.stream().noneMatch(key::startsWith);
            }).collect(Collectors.toSet());
            Set<String> crowdUserKeys = crowdUser.getKeys();
            Set<String> keysToRemove = crowdUserKeys.stream().filter((key) -> {
                return attributeNames.contains(key) && atlasUser.getAttributeValues(key).isEmpty();
            }).collect(Collectors.toSet());
            Set<String> keysToAdd = attributeNames.stream().filter((key) -> {
                return !atlasUser.getAttributeValues(key).isEmpty() && !crowdUserKeys.contains(key);
            }).collect(Collectors.toSet());
            Map<String, Set<String>> attributesToAdd = new HashMap<>();

            for (String key : keysToAdd) {
                attributesToAdd.put(key, atlasUser.getAttributeValues(key));
            }

            Set<String> keysToUpdate = attributeNames.stream().filter((key) -> {
                return !atlasUser.getAttributeValues(key).isEmpty() && crowdUserKeys.contains(key) && !Utils.containsSame(atlasUser.getAttributeValues(key), crowdUser.getValues(key));
            }).collect(Collectors.toSet());
            boolean updated = false;

            // Removals run before the stores; a key is never both removed and stored, because
            // removal needs empty input values and storing needs non-empty ones.
            for (String key : keysToRemove) {
                this.directoryManager.removeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), key);
                updated = true;
            }

            if (!attributesToAdd.isEmpty()) {
                this.directoryManager.storeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), attributesToAdd);
                updated = true;
            }

            Map<String, Set<String>> attributesToUpdate = new HashMap<>();

            for (String key : keysToUpdate) {
                attributesToUpdate.put(key, atlasUser.getAttributeValues(key));
            }

            if (!attributesToUpdate.isEmpty()) {
                this.directoryManager.storeUserAttributes(crowdUser.getDirectoryId(), crowdUser.getName(), attributesToUpdate);
                updated = true;
            }

            if (updated) {
                // Keeps ADDED for a newly created user and otherwise marks the result UPDATED.
                resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            }

            return resultBuilder;
        } catch (DirectoryPermissionException | OperationFailedException | UserNotFoundException | com.atlassian.crowd.exception.DirectoryNotFoundException e) {
            // All four Crowd failures, including a read-only directory, are reported as
            // OPERATION_FAILED here, unlike the group and field steps, which only add a message
            // for a read-only directory.
            return resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e)).errorString("Updating attributes for user " + crowdUser.getName() + " in directory " + crowdUser.getDirectoryId() + " failed");
        }
    }

    // Runs only when the input carries ATTR_PASSWORD. An inactive directory or a failed credential
    // update records only the exception info on the builder; no error type or error string is set
    // here.
    private AtlasUserResultBuilder updatePassword(AtlasUser atlasUser, UserWithAttributes userWithAttributes, AtlasUserResultBuilder resultBuilder) {
        atlasUser.get("ATTR_PASSWORD").ifPresent((password) -> {
            try {
                this.checkThatDirectoryIsActive(userWithAttributes.getDirectoryId());
                this.directoryManager.updateUserCredential(userWithAttributes.getDirectoryId(), userWithAttributes.getName(), new PasswordCredential(password));
                resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            } catch (Exception e) {
                resultBuilder.exceptionInfo(ExceptionInfo.from(e));
            }

        });
        return resultBuilder;
    }

    // Converts a Crowd user into an AtlasUser. The user is referenced by external id, or by name
    // when that id is null or empty. The builder receives the Crowd fields, direct groups, every
    // non-empty stored attribute, the admin flags and the application attributes. Timestamp
    // consolidation runs last so it sees the values added by all the earlier steps.
    private AtlasUser buildAtlasUser(@Nonnull UserWithAttributes user) throws UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        String findByAttributeName = "ATTR_ID";
        String findByAttributeValue = user.getExternalId();
        // users without an external id are referenced by name
        if (findByAttributeValue == null || findByAttributeValue.isEmpty()) {
            findByAttributeName = "ATTR_NAME";
            findByAttributeValue = user.getName();
        }

        AtlasUserBuilder userBuilder = AtlasUser.builder().findBy(findByAttributeName, findByAttributeValue).in(user.getDirectoryId()).active(user.isActive()).with("ATTR_NAME", user.getName()).with("ATTR_FULLNAME", user.getDisplayName()).with("ATTR_FIRSTNAME", user.getFirstName()).with("ATTR_LASTNAME", user.getLastName()).with("ATTR_EMAIL", user.getEmailAddress()).with("ATTR_GROUPS", this.getGroupNamesForUser(user));
        // ATTR_ID is only set when the user is referenced by external id, so users without one
        // carry no ATTR_ID.
        if (findByAttributeName.equals("ATTR_ID")) {
            userBuilder = userBuilder.with("ATTR_ID", user.getExternalId());
        }

        for (String key : user.getKeys()) {
            Set<String> values = user.getValues(key);
            if (values != null && !values.isEmpty()) {
                userBuilder.with(key, values);
            }
        }

        userBuilder.with("ATTR_IS_ADMIN", this.permissionChecker.isAdmin(user.getName()));
        userBuilder.with("ATTR_IS_SYSADMIN", this.permissionChecker.isSysAdmin(user.getName()));
        this.applicationAttributeAdapter.readApplicationAttributes(user, userBuilder);
        this.consolidateLastAuthenticatedAndActivity(userBuilder);
        return userBuilder.build();
    }

    // ATTR_LAST_AUTH_CONSOLIDATED becomes the largest of four login timestamps, and
    // ATTR_LAST_KNOWN_ACTIVITY the larger of that and lastActivityMillis. Each is written only
    // when positive. A non-numeric stored value makes Long.parseLong throw NumberFormatException,
    // which reaches the callers of buildAtlasUser.
    private void consolidateLastAuthenticatedAndActivity(AtlasUserBuilder userBuilder) {
        String lastAuthenticated = userBuilder.getFirstIfPresent("lastAuthenticated");
        long lastAuthenticatedLong = lastAuthenticated == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(lastAuthenticated);
        String lastLoginInMillis = userBuilder.getFirstIfPresent("login.lastLoginMillis");
        long lastLoginInMillisLong = lastLoginInMillis == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(lastLoginInMillis);
        String bitbucketLastLogin = userBuilder.getFirstIfPresent("ATTR_BITBUCKET_LAST_AUTHENTICATED");
        long bitbucketLastLoginLong = bitbucketLastLogin == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(bitbucketLastLogin);
        String confluenceLastLogin = userBuilder.getFirstIfPresent("ATTR_CONFLUENCE_LAST_AUTHENTICATED");
        long confluenceLastLoginLong = confluenceLastLogin == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(confluenceLastLogin);
        // Example: lastAuthenticated 1000 and login.lastLoginMillis 3000, with no larger value
        // from the other two sources, give 3000.
        long biggestLastLogin = Math.max(Math.max(confluenceLastLoginLong, Math.max(lastAuthenticatedLong, lastLoginInMillisLong)), bitbucketLastLoginLong);
        if (biggestLastLogin > 0L) {
            userBuilder.with("ATTR_LAST_AUTH_CONSOLIDATED", String.valueOf(biggestLastLogin));
        }

        String lastActivity = userBuilder.getFirstIfPresent("lastActivityMillis");
        long lastActivityLong = lastActivity == null ? AtlasUserKeys.NO_TIMESTAMP_AVAILABLE : Long.parseLong(lastActivity);
        // A login later than the last recorded activity still raises the last known activity.
        long biggestLastActivity = Math.max(lastActivityLong, biggestLastLogin);
        if (biggestLastActivity > 0L) {
            userBuilder.with("ATTR_LAST_KNOWN_ACTIVITY", String.valueOf(biggestLastActivity));
        }

    }

    // Central lookup used by every operation. Directory id -1 searches all active directories.
    // Otherwise the given directory must be active, and the lookup goes by external id, name,
    // email, a matching AttributeIndex or an exact match on any other attribute. Several matches
    // within one directory throw AtlasUserNotUniqueException unless exactly one of them is active.
    @Nonnull
    private UserWithAttributes findUser(@Nonnull AtlasUserReference userReferenceToFind, @Nullable AttributeIndex attributeIndex) throws UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, DirectoryInactiveException, OperationFailedException, AtlasUserNotUniqueException, AttributeNotSearchableException {
        // A user-key reference is turned into a name reference in a concrete directory first, so
        // it never takes the any-directory branch.
        AtlasUserReference effectiveUserReference = this.replaceReferenceWithUserKey(userReferenceToFind);
        this.checkThatAttributeIsSearchable(effectiveUserReference);
        if (effectiveUserReference.getDirectoryId() == -1L) {
            return this.findUserInAnyDirectory(effectiveUserReference, attributeIndex);
        } else {
            this.checkThatDirectoryIsActive(effectiveUserReference.getDirectoryId());
            if (effectiveUserReference.isFindById()) {
                return this.directoryManager.findUserWithAttributesByExternalId(effectiveUserReference.getDirectoryId(), effectiveUserReference.getFindByAttributeValue());
            } else if (effectiveUserReference.isFindByName()) {
                return this.directoryManager.findUserWithAttributesByName(effectiveUserReference.getDirectoryId(), effectiveUserReference.getFindByAttributeValue());
            } else if (effectiveUserReference.isFindByEmail()) {
                return this.findUserByEmail(effectiveUserReference.getDirectoryId(), effectiveUserReference.getFindByAttributeValue());
            } else if (attributeIndex != null && attributeIndex.getAttributeName().equals(effectiveUserReference.getFindByAttributeName())) {
                // The index maps an attribute value to the external id of the user holding it.
                String id = attributeIndex.getIndexMap().get(effectiveUserReference.getFindByAttributeValue());
                // The value is indexed, but its holder has no external id, so the lookup falls
                // back to an attribute search.
                if (id == null && attributeIndex.getIndexMap().containsKey(effectiveUserReference.getFindByAttributeValue())) {
                    // the user holding the value has no external id
                    return this.findUserByOtherAttribute(effectiveUserReference);
                } else if (id == null) {
                    // The value is absent from the index, so no user in the indexed directory
                    // holds it, and no search is made.
                    throw new UserNotFoundException(effectiveUserReference.getFindByAttributeValue());
                } else {
                    return this.directoryManager.findUserWithAttributesByExternalId(effectiveUserReference.getDirectoryId(), id);
                }
            } else {
                return this.findUserByOtherAttribute(effectiveUserReference);
            }
        }
    }

    // ATTR_USER_KEY may only be used with directory id -1. The key is turned into a username by
    // the application attribute adapter, and CrowdService then supplies the directory that user
    // lives in. A failure at either step throws UserNotFoundException.
    private AtlasUserReference replaceReferenceWithUserKey(AtlasUserReference userReference) throws OperationFailedException, UserNotFoundException {
        if (Objects.equals("ATTR_USER_KEY", userReference.getFindByAttributeName())) {
            if (userReference.getDirectoryId() != -1L) {
                throw new OperationFailedException("Searching by ATTR_USER_KEY does not allow specifying a directory.");
            } else {
                String username = this.applicationAttributeAdapter.getUsernameForKey(userReference.getFindByAttributeValue());
                if (username == null) {
                    throw new UserNotFoundException("User " + Utils.asJson(userReference) + " was not found");
                } else {
                    com.atlassian.crowd.embedded.api.User user = this.crowdService.getUser(username);
                    if (user == null) {
                        throw new UserNotFoundException("User " + Utils.asJson(userReference) + " was not found");
                    } else {
                        return AtlasUserReference.create("ATTR_NAME", user.getName(), user.getDirectoryId());
                    }
                }
            }
        } else {
            return userReference;
        }
    }

    // AtlasUserKeys.isUnique decides whether the first hit across directories is accepted or
    // whether all directories must be searched to prove the match is unique.
    private UserWithAttributes findUserInAnyDirectory(AtlasUserReference reference, @Nullable AttributeIndex attributeIndex) throws UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, DirectoryInactiveException, OperationFailedException, AtlasUserNotUniqueException, AttributeNotSearchableException {
        if (AtlasUserKeys.isUnique(reference.getFindByAttributeName())) {
            return this.findUserByUniqueIdentifier(reference, attributeIndex);
        } else {
            return this.findUserByNonUniqueIdentifier(reference, attributeIndex);
        }
    }

    @Nonnull
    private UserWithAttributes findUserByUniqueIdentifier(@Nonnull AtlasUserReference reference, @Nullable AttributeIndex attributeIndex) throws UserNotFoundException, OperationFailedException, AtlasUserNotUniqueException, DirectoryInactiveException, com.atlassian.crowd.exception.DirectoryNotFoundException, AttributeNotSearchableException {
        // Inactive directories are skipped, and the order findAllDirectories returns decides which
        // match wins. Only UserNotFoundException moves on to the next directory; any other
        // exception ends the search.
        for (Directory directory : this.directoryManager.findAllDirectories()) {
            if (directory.isActive()) {
                AtlasUserReference currentRef = AtlasUserReference.create(reference.getFindByAttributeName(), reference.getFindByAttributeValue(), directory.getId());

                try {
                    return this.findUser(currentRef, attributeIndex);
                } catch (UserNotFoundException e) {
                    logger.debug("User {} was not found ", currentRef);
                }
            }
        }

        throw new UserNotFoundException(reference.getFindByAttributeValue());
    }

    // Collects one match per active directory, each found through the single-directory branch of
    // findUser. Example: an email found in two directories throws AtlasUserNotUniqueException, and
    // found in none throws UserNotFoundException.
    @Nonnull
    private UserWithAttributes findUserByNonUniqueIdentifier(@Nonnull AtlasUserReference reference, @Nullable AttributeIndex attributeIndex) throws UserNotFoundException, AtlasUserNotUniqueException, OperationFailedException, DirectoryInactiveException, com.atlassian.crowd.exception.DirectoryNotFoundException, AttributeNotSearchableException {
        List<UserWithAttributes> usersAcrossDirectories = new ArrayList<>();

        for (Directory directory : this.directoryManager.findAllDirectories()) {
            if (directory.isActive()) {
                AtlasUserReference currentRef = AtlasUserReference.create(reference.getFindByAttributeName(), reference.getFindByAttributeValue(), directory.getId());

                try {
                    usersAcrossDirectories.add(this.findUser(currentRef, attributeIndex));
                } catch (UserNotFoundException e) {
                    logger.debug("User {} was not found ", currentRef);
                }
            }
        }

        if (usersAcrossDirectories.isEmpty()) {
            logger.debug("User {} was not found", reference);
            throw new UserNotFoundException(reference.getFindByAttributeValue());
        } else if (usersAcrossDirectories.size() > 1) {
            throw new AtlasUserNotUniqueException();
        } else {
            return usersAcrossDirectories.get(0);
        }
    }

    private UserWithAttributes findUserByEmail(long directoryId, String email) throws UserNotFoundException, AtlasUserNotUniqueException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        // Exact email match with at most two results: two are enough for getOnlyOrFirstActiveUser
        // to detect ambiguity without loading every match.
        TermRestriction<String> tr = new TermRestriction<>(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, email);
        EntityQuery<User> eq = new UserQuery<>(User.class, tr, 0, 2);
        List<User> foundUsers = this.directoryManager.searchUsers(directoryId, eq);
        if (foundUsers != null && !foundUsers.isEmpty()) {
            return this.getOnlyOrFirstActiveUser(foundUsers, directoryId);
        } else {
            throw new UserNotFoundException(email);
        }
    }

    private UserWithAttributes findUserByOtherAttribute(AtlasUserReference atlasUserReference) throws AtlasUserNotUniqueException, UserNotFoundException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        // An ad-hoc String property lets Crowd search on any attribute name the reference carries.
        Property<String> property = new Property<String>() {
            public String getPropertyName() {
                return atlasUserReference.getFindByAttributeName();
            }

            public Class<String> getPropertyType() {
                return String.class;
            }
        };
        TermRestriction<String> tr = new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, atlasUserReference.getFindByAttributeValue());
        // Same cap of two results as the email search, and for the same reason.
        EntityQuery<User> eq = new UserQuery<>(User.class, tr, 0, 2);
        List<User> resultList = this.directoryManager.searchUsers(atlasUserReference.getDirectoryId(), eq);
        if (resultList.isEmpty()) {
            throw new UserNotFoundException(atlasUserReference.getFindByAttributeValue());
        } else {
            return this.getOnlyOrFirstActiveUser(resultList, atlasUserReference.getDirectoryId());
        }
    }

    // With two or more users, exactly one active user wins, no active user falls back to the first
    // one found, and two active users throw AtlasUserNotUniqueException. Example: one active and
    // one inactive user with the same email gives the active one. The winner is reloaded with its
    // attributes by external id, or by name when the id is null.
    private UserWithAttributes getOnlyOrFirstActiveUser(List<User> foundUsers, long directoryId) throws UserNotFoundException, AtlasUserNotUniqueException, com.atlassian.crowd.exception.DirectoryNotFoundException, OperationFailedException {
        User foundUser;
        if (foundUsers.size() > 1) {
            List<User> activeUsers = foundUsers.stream().filter(com.atlassian.crowd.embedded.api.User::isActive).collect(Collectors.toList());
            if (activeUsers.size() > 1) {
                throw new AtlasUserNotUniqueException();
            }

            if (activeUsers.isEmpty()) {
                foundUser = foundUsers.get(0);
            } else {
                foundUser = activeUsers.get(0);
            }
        } else {
            foundUser = foundUsers.get(0);
        }

        if (foundUser.getExternalId() != null) {
            return this.directoryManager.findUserWithAttributesByExternalId(directoryId, foundUser.getExternalId());
        } else {
            return this.directoryManager.findUserWithAttributesByName(directoryId, foundUser.getName());
        }
    }

    // Rejects lookups on application-prefixed keys and on keys in NOT_SEARCHABLE_ATTRIBUTES before
    // any directory call is made.
    private void checkThatAttributeIsSearchable(AtlasUserReference reference) throws AttributeNotSearchableException {
        if (AtlasUserKeys.APPLICATION_PREFIXES.stream().anyMatch((prefix) -> {
            return reference.getFindByAttributeName().startsWith(prefix);
        }) || NOT_SEARCHABLE_ATTRIBUTES.contains(reference.getFindByAttributeName())) {
            throw new AttributeNotSearchableException(reference.getFindByAttributeName());
        }
    }

    // An unknown id throws Crowd's DirectoryNotFoundException from findDirectoryById; a known but
    // inactive directory throws DirectoryInactiveException.
    private void checkThatDirectoryIsActive(long directoryId) throws DirectoryInactiveException, com.atlassian.crowd.exception.DirectoryNotFoundException {
        Directory dirToSearch = this.directoryManager.findDirectoryById(directoryId);
        if (!dirToSearch.isActive()) {
            throw new DirectoryInactiveException(dirToSearch);
        }
    }

    // Delegates to the ApplicationAccessAdapter.
    @Override
    public Set<String> getAvailableApplicationKeys() {
        return this.applicationAccessAdapter.getAvailableApplicationKeys();
    }

    // Delegates to the ApplicationAccessAdapter, which returns the groups that give access to the
    // application key.
    @Override
    public Set<String> getGroupsForApplicationAccess(String applicationAccessKey) {
        return this.applicationAccessAdapter.getGroupsGivingAccess(applicationAccessKey);
    }
}
