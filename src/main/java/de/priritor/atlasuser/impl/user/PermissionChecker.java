/*
 * Answers whether a username is an administrator or a system administrator by asking SAL's
 * UserManager, which the host product provides; it keeps no state, and every call goes to the
 * host.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Whether a user is an administrator of the host product.
 */
@Component
public class PermissionChecker {

    private final UserManager userManager;

    @Autowired
    public PermissionChecker(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    public boolean isAdmin(String username) {
        return userManager.isAdmin(username);
    }

    public boolean isSysAdmin(String username) {
        return userManager.isSystemAdmin(username);
    }
}
