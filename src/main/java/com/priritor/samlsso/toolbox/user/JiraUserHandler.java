/*
 * Serves Jira, reporting every user with a SAML-created flag and an admin flag, and changes single
 * users by replacing a password or marking a user as SAML-created. The SAML flag comes first from
 * the user's extended preferences. If the preference is absent, it falls back to a Crowd attribute
 * of the same name, and a user found only there gets the preference written. Later reads then
 * succeed on the first check. Admin status comes from the SAL UserManager's isAdmin or
 * isSystemAdmin, and password replacement is refused for those users.
 */
package com.priritor.samlsso.toolbox.user;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraUserHandler extends AbstractUserHandler {

  private static final Logger logger = LoggerFactory.getLogger(JiraUserHandler.class);

  private final UserUtil userUtil;
  private final UserManager userManager;
  private final UserService userService;
  private final UserPreferencesManager userPreferencesManager;
  private final CrowdService crowdService;

  @Autowired
  public JiraUserHandler(
      @JiraImport final UserUtil userUtil,
      @JiraImport final UserManager userManager,
      @JiraImport final UserService userService,
      @JiraImport final UserPreferencesManager userPreferencesManager,
      @JiraImport final CrowdService crowdService) {
    this.userUtil = userUtil;
    this.userManager = userManager;
    this.userService = userService;
    this.userPreferencesManager = userPreferencesManager;
    this.crowdService = crowdService;
  }

  @Override
  public void getAllUsernames(final Status status, final Consumer<UserWithState> consumer) {
    final Collection<ApplicationUser> allApplicationUsers = userUtil.getUsers();
    for (final ApplicationUser applicationUser : allApplicationUsers) {
      // Checked before each user, so a cancel leaves earlier users already delivered.
      // status.cancelled() is reported once before returning.
      if (status.isCancelling()) {
        status.cancelled();
        return;
      }
      consumer.accept(
          new UserWithState(
              applicationUser.getName(),
              isSAMLCreated(applicationUser),
              isAdminUser(applicationUser.getName())));
    }
  }

  @Override
  public List<UserWithState> getAllUsersWithState() {
    final List<UserWithState> usersWithState = new ArrayList<>();
    final Collection<ApplicationUser> allApplicationUsers = userUtil.getUsers();
    for (final ApplicationUser applicationUser : allApplicationUsers) {
      usersWithState.add(
          new UserWithState(
              applicationUser.getName(),
              isSAMLCreated(applicationUser),
              isAdminUser(applicationUser.getName())));
    }
    return usersWithState;
  }

  private boolean isAdminUser(final String name) {
    return userManager.isAdmin(name) || userManager.isSystemAdmin(name);
  }

  /**
   * Each call may write to preferences, so listing users can also migrate them from the Crowd
   * attribute to the preference.
   */
  private boolean isSAMLCreated(final ApplicationUser appUser) {
    final ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
    final boolean hasSAMLPref = pref.getBoolean("createdFromSAMLSingleSignOn");
    if (hasSAMLPref) {
      return true;
    }

    // fallback to CrowdService
    final UserWithAttributes userWithAttributes =
        crowdService.getUserWithAttributes(appUser.getUsername());

    // A user that Crowd cannot find by username is reported as not SAML-created, and a warning is
    // logged.
    if (userWithAttributes == null) {
      logger.warn(
          "CrowdService returned no user for userid {}, just returning false",
          appUser.getUsername());
      return false;
    }

    // Only presence counts, not the stored text. An attribute whose value is "false" is still
    // non-null, so it yields true.
    final boolean hasOldTag = userWithAttributes.getValue("createdFromSAMLSingleSignOn") != null;
    if (hasOldTag) {
      logger.info("User has old SAML-Tag, adding the new one");
      // A failed preference write is only logged. The method still returns true from the Crowd
      // attribute, and the migration is retried on the next read.
      try {
        pref.setBoolean("createdFromSAMLSingleSignOn", true);
      } catch (final AtlassianCoreException e) {
        logger.error("Adding SAML-Attribute to {} failed", appUser.getUsername(), e);
      }
    }
    return hasOldTag;
  }

  @Override
  public boolean clearPassword(final String username) {
    // Admins are refused before any lookup or password generation happens.
    if (isAdminUser(username)) {
      return false;
    }
    // This Jira UserManager is a different type from the SAL UserManager field that it shadows
    // here. It supplies both the random password and the user lookup.
    final com.atlassian.jira.user.util.UserManager userManager = UserUtils.getUserManager();
    // The generated password is neither returned nor logged, so the caller learns only whether the
    // change succeeded.
    final String randomPassword = userManager.generateRandomPassword();
    final ApplicationUser applicationUser = userManager.getUserByName(username);
    try {
      // Any of the four declared exceptions is logged with the username and turns the result into
      // false.
      userUtil.changePassword(applicationUser, randomPassword);
      return true;
    } catch (final UserNotFoundException
        | InvalidCredentialException
        | OperationNotPermittedException
        | PermissionException e) {
      logger.error("Could not reset password for user {}", username, e);
    }
    return false;
  }

  @Override
  public boolean convertToSamlUser(final String userid) {
    final ApplicationUser createdUser = userUtil.getUser(userid);
    final ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(createdUser);
    try {
      pref.setBoolean("createdFromSAMLSingleSignOn", true);
      // Unlike the Confluence handler, success is reported as soon as setBoolean returns without
      // throwing, with no read-back. An AtlassianCoreException from the write is logged and gives
      // false.
      return true;
    } catch (final AtlassianCoreException e) {
      logger.error("Could not convert user {} to saml user", userid, e);
    }
    return false;
  }
}
