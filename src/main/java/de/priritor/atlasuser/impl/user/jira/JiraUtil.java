package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Helpers for acting in Jira.
 */
@JiraComponent
public class JiraUtil {

    private static final Logger logger = LoggerFactory.getLogger(JiraUtil.class);

    private final UserManager jiraUserManager;
    /**
     * Jira's user manager lists the users; SAL's user manager decides the administrator rights.
     */
    private final com.atlassian.sal.api.user.UserManager salUserManager;

    @Autowired
    public JiraUtil(@JiraImport("jiraUserManager") UserManager jiraUserManager,
                    @ComponentImport com.atlassian.sal.api.user.UserManager salUserManager) {
        this.jiraUserManager = jiraUserManager;
        this.salUserManager = salUserManager;
    }

    /**
     * Finds a user to act as, e.g. for changes only administrators may make.
     *
     * @param systemAdmin true for a system administrator, false for an administrator
     * @return the first active user with these rights, null if there is none
     */
    @Nullable
    public ApplicationUser findExecutionUser(boolean systemAdmin) {
        // Returns the first match in the order getAllUsers gives, so which administrator is picked
        // follows that order.
        for (ApplicationUser user : jiraUserManager.getAllUsers()) {
            // An inactive user is skipped even if it has the rights.
            if (!user.isActive()) {
                continue;
            }
            String name = user.getUsername();
            // With systemAdmin false, any user that SAL's isAdmin accepts is enough.
            if (systemAdmin ? salUserManager.isSystemAdmin(name) : salUserManager.isAdmin(name)) {
                return user;
            }
        }
        logger.debug("No active {} found", systemAdmin ? "system administrator" : "administrator");
        return null;
    }
}
