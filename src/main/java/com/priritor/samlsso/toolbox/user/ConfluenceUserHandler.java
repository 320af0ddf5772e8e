/*
 * Reports every user in the Confluence user store with two flags: whether its property set carries
 * the createdFromSAMLSingleSignOn marker, and whether it is a Confluence or system administrator.
 * It can also change a single user, either by blanking its password or by setting that marker.
 * Both listing methods walk userAccessor.getUsers() and build one UserWithState per user, passing
 * the name, the SAML flag and the admin flag. The property key links isSAMLCreated and
 * convertToSamlUser.
 */
package com.priritor.samlsso.toolbox.user;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceUserHandler extends AbstractUserHandler {

  private final UserAccessor userAccessor;
  private final PermissionManager permissionManager;

  @Autowired
  public ConfluenceUserHandler(
      @ConfluenceImport final UserAccessor userAccessor,
      @ConfluenceImport final PermissionManager permissionManager) {
    this.userAccessor = userAccessor;
    this.permissionManager = permissionManager;
  }

  @Override
  public void getAllUsernames(final Status status, final Consumer<UserWithState> consumer) {
    // Streams users to the consumer one at a time instead of collecting them, so the caller can
    // act on each one before the walk ends.
    final Pager<User> users = userAccessor.getUsers();
    for (final User user : users) {
      // Cancellation is checked before each user. Users already handed to the consumer stay handed
      // over, and status.cancelled() is called once before returning.
      if (status.isCancelling()) {
        status.cancelled();
        return;
      }
      consumer.accept(
          new UserWithState(user.getName(), isSAMLCreated(user), isAdminUser(user.getName())));
    }
  }

  @Override
  public List<UserWithState> getAllUsersWithState() {
    final List<UserWithState> usersWithState = new ArrayList<>();
    final Pager<User> users = userAccessor.getUsers();
    for (final User user : users) {
      usersWithState.add(
          new UserWithState(user.getName(), isSAMLCreated(user), isAdminUser(user.getName())));
    }
    return usersWithState;
  }

  /**
   * Looks the user up again by name and counts either kind of administrator as admin.
   */
  private boolean isAdminUser(final String userid) {
    final ConfluenceUser user = userAccessor.getUserByName(userid);
    return permissionManager.isConfluenceAdministrator(user)
        || permissionManager.isSystemAdministrator(user);
  }

  @Override
  public boolean clearPassword(final String userid) {
    final ConfluenceUser user = userAccessor.getUserByName(userid);
    // Administrators of either kind are refused before their password is touched, and the result
    // is false.
    if (permissionManager.isConfluenceAdministrator(user)
        || permissionManager.isSystemAdministrator(user)) {
      return false;
    }
    try {
      // Sets the password to the value of Credential.NONE. An EntityException is printed and falls
      // through to false.
      userAccessor.alterPassword(user, Credential.NONE.getValue());
      return true;
    } catch (final EntityException e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public boolean convertToSamlUser(final String userid) {
    final ConfluenceUser user = userAccessor.getUserByName(userid);
    final PropertySet userProperties = userAccessor.getPropertySet(user);
    // The return value reads the marker back through isSAMLCreated instead of assuming the write
    // worked.
    userProperties.setBoolean("createdFromSAMLSingleSignOn", true);
    return isSAMLCreated(user);
  }

  private boolean isSAMLCreated(final User user) {
    final PropertySet userProperties = userAccessor.getPropertySet(user);
    return userProperties.getBoolean("createdFromSAMLSingleSignOn");
  }
}
