/*
 * Maps Jira user properties to and from AtlasUser attributes, and assigns Jira Service Management
 * organizations. Both read and update first look up the Jira user by the crowd user's name and
 * directory ID, and do nothing when no match exists. Reading copies every string property under
 * "jira.meta." into a "JIRA.PROP." attribute and records the user key. Updating does the reverse
 * for each "JIRA.PROP." attribute, writing or removing the property. It then assigns each value of
 * "JIRA.ATTR_ORGANIZATIONS" through the compat API, acting as an execution user found by JiraUtil.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.crowd.model.user.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adapter class to allow access to jira user properties
 */
@JiraComponent
public class JiraApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {

    private static final Logger logger = LoggerFactory.getLogger(JiraApplicationAttributeAdapter.class);

    /**
     * The two prefixes map one name onto the other: the attribute "JIRA.PROP.team" corresponds to
     * the property "jira.meta.team".
     */
    private static final String PREFIX_PROPERTIES = "PROP.";
    private static final String JIRA_PREFIX_PROPERTIES = "jira.meta.";

    private final UserManager jiraUserManager;
    private final UserPropertyManager userPropertyManager;
    private final AtlasCompatApiFactory atlasCompatApiFactory;
    private final JiraUtil jiraUtil;

    @Autowired
    public JiraApplicationAttributeAdapter(@JiraImport("jiraUserManager") UserManager userManager,
                                           @JiraImport UserPropertyManager userPropertyManager,
                                           AtlasCompatApiFactory atlasCompatApiFactory, JiraUtil jiraUtil) {
        this.jiraUserManager = userManager;
        this.userPropertyManager = userPropertyManager;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.jiraUtil = jiraUtil;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.JIRA;
    }

    @Override
    public Collection<String> getKeys() {
        // No keys are exposed, so the adapter only acts through the read and update methods.
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public String getUsernameForKey(@Nonnull String key) {
        // Returns null when no Jira user has this key.
        com.atlassian.jira.user.ApplicationUser applicationUser = jiraUserManager.getUserByKey(key);
        if (applicationUser == null) {
            // Given key not found
            return null;
        }

        return applicationUser.getUsername();
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder) {
        // When the user is not in that directory, the builder comes back unchanged and no user key
        // attribute is set.
        ApplicationUser applicationUser = jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
        if (applicationUser != null) {
            atlasUserBuilder.with("ATTR_USER_KEY", applicationUser.getKey());
            final PropertySet keys = userPropertyManager.getPropertySet(applicationUser);
            // Only properties of STRING type are listed, which keeps the cast below valid;
            // properties of other types are never copied.
            for (Object keyObj : keys.getKeys(PropertySet.STRING)) {
                String key = (String) keyObj;
                if (key.startsWith(JIRA_PREFIX_PROPERTIES)) {
                    final String value = keys.getString(key);
                    if (value != null) {
                        // Use only properties with set values
                        final String shortenedKey = key.substring(JIRA_PREFIX_PROPERTIES.length());
                        atlasUserBuilder.with("JIRA." + PREFIX_PROPERTIES + shortenedKey, value);
                    }
                }
            }
        }
        return atlasUserBuilder;
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser, AtlasUserResultBuilder atlasUserResultBuilder) {
        ApplicationUser applicationUser = jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
        if (applicationUser != null) {
            try {
                PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
                // Only attributes carrying the prefix are handled, so Jira properties with no
                // matching attribute key are left untouched.
                atlasUser.getAttributeKeys().stream().filter(key -> key.startsWith("JIRA." + PREFIX_PROPERTIES)).forEach(key -> {

                    // Reverses the read mapping: "JIRA.PROP.team" becomes the property key
                    // "jira.meta.team".
                    final String propertyKey = JIRA_PREFIX_PROPERTIES + key.substring(("JIRA." + PREFIX_PROPERTIES).length());
                    String propertyValue = propertySet.getString(propertyKey);
                    if (atlasUser.get(key).isPresent()) {
                        if (!Objects.equals(atlasUser.get(key).get(), propertyValue)) {
                            logger.debug("{}/{} Updating: {} {}", key, propertyKey, atlasUser.get(key).get(), propertyValue);
                            propertySet.setString(propertyKey, atlasUser.get(key).get());
                            // A user already marked ADDED keeps that status; otherwise any changed
                            // property marks the result UPDATED.
                            if (!atlasUserResultBuilder.getOperation().equals(AtlasUserResult.Operation.ADDED)) {
                                atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                            }
                        } else {
                            logger.debug("{}/{} No change necessary: {} {}", key, propertyKey, atlasUser.get(key).get(), propertyValue);
                        }
                    } else {
                        // An attribute key that has no value deletes the property, and the result
                        // operation is not changed.
                        propertySet.remove(propertyKey);
                    }
                });
            } catch (IllegalArgumentException | IllegalStateException | PropertyException e) {
                atlasUserResultBuilder.errorString("Reading PropertySet failed: " + e.getMessage())
                        .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                        .exceptionInfo(ExceptionInfo.from(e));
            }

            Optional<JiraServiceDeskApi> jiraServiceDeskApi = atlasCompatApiFactory.getJiraServiceDeskApi();

            Set<String> organizations = atlasUser.getAttributeValues("JIRA.ATTR_ORGANIZATIONS");
            if (!organizations.isEmpty()) {
                if (jiraServiceDeskApi.isPresent()) {
                    // With no execution user, a single message is added and none of the
                    // organizations are assigned.
                    final ApplicationUser adminUser = jiraUtil.findExecutionUser(true);
                    if (adminUser == null) {
                        atlasUserResultBuilder.addMessage("No admin user found with permission for organization assignment.");
                    } else {
                        // Defaults to false when the attribute is absent; Boolean.parseBoolean
                        // also gives false for any text other than "true", ignoring case.
                        final boolean createOrganizations = Boolean.parseBoolean(atlasUser.get("JIRA.ATTR_ORGANIZATIONS_CREATE").orElse(String.valueOf(false)));
                        for (String organization : organizations) {
                            try {

                                // Each organization is assigned on its own, so a failure for one
                                // is logged and noted as a message while the loop goes on.
                                jiraServiceDeskApi.get().assignUserToOrganization(applicationUser.getKey(), adminUser.getKey(), organization, createOrganizations);
                            } catch (AtlasCompatApiException e) {
                                logger.info("Organization '{}' was not assigned to user '{}'", organization, applicationUser.getName(), e);
                                atlasUserResultBuilder.addMessage("No admin user found with permission for organization assignment.");
                            }
                        }
                    }
                } else {
                    // Reached when the compat factory returns an empty Optional for the service
                    // desk API.
                    atlasUserResultBuilder.addMessage("Assigning organization failed because serviceDeskManagerService is null.");
                }
            }
        }
        return atlasUserResultBuilder;
    }

}
