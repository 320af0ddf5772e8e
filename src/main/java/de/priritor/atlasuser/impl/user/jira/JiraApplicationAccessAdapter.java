/*
 * Jira access built from its application roles. Each query rebuilds a map from role key to the
 * role's groups, then answers with its key set, one role's groups or, for ANY_APPLICATION, the
 * union over all roles. No user gets direct access here, so getUsersWithDirectAccess is always
 * empty.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Application access in Jira: its application roles and the groups they name. Jira gives no user direct access.
 */
@JiraComponent
public class JiraApplicationAccessAdapter implements ApplicationAccessAdapter {

    private static final String ANY_APPLICATION = "ANY_APPLICATION";

    private final ApplicationRoleManager applicationRoleManager;

    @Autowired
    public JiraApplicationAccessAdapter(@JiraImport ApplicationRoleManager applicationRoleManager) {
        this.applicationRoleManager = applicationRoleManager;
    }

    @Override
    public Set<String> getAvailableApplicationKeys() {
        // TreeMap returns the keys sorted; a Jira without roles gives an empty set.
        return groupsByApplication().keySet();
    }

    @Override
    public Set<String> getGroupsGivingAccess(String applicationKey) {
        Map<String, Set<String>> groupsByApplication = groupsByApplication();
        if (ANY_APPLICATION.equals(applicationKey)) {
            // A group named by two roles appears only once in the union.
            Set<String> groups = new HashSet<>();
            groupsByApplication.values().forEach(groups::addAll);
            return groups;
        }
        // An unknown key gives an empty set rather than null.
        return groupsByApplication.getOrDefault(applicationKey, Collections.emptySet());
    }

    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {
        return Collections.emptySet();
    }

    private Map<String, Set<String>> groupsByApplication() {
        Map<String, Set<String>> groupsByApplication = new TreeMap<>();
        for (ApplicationRole role : applicationRoleManager.getRoles()) {
            // A copy of the role's groups, so changes to the returned sets do not reach the role.
            groupsByApplication.put(role.getKey().value(), new HashSet<>(role.getGroups()));
        }
        return groupsByApplication;
    }
}
