/*
 * Picks and builds the version-specific compat implementation for the running host application,
 * and is exported as an OSGi service through the Spring scanner. The platform id and version are
 * read from SAL ApplicationProperties on every call. getJiraPlatformApi selects a Jira platform
 * implementation from the host version. getJiraServiceDeskApi first obtains that platform API,
 * asks it for the installed Service Desk version, and selects a Service Desk implementation from
 * that. A wrong platform, an unsupported version or a construction failure gives an empty Optional
 * plus a log line, never an exception.
 */
package de.priritor.atlascompat.factory;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.api.exception.AtlasCompatComponentException;
import de.priritor.atlascompat.factory.util.Version;
import de.priritor.atlascompat.jira70.JiraPlatform70Api;
import de.priritor.atlascompat.jira70.JiraServiceDesk30Api;
import de.priritor.atlascompat.jira73.JiraPlatform73Api;
import de.priritor.atlascompat.jira73.JiraServiceDesk33Api;
import de.priritor.atlascompat.jira8.JiraPlatform8Api;
import de.priritor.atlascompat.jira8.JiraServiceDesk4Api;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService({AtlasCompatApiFactory.class})
@Component("AtlasCompatApiFactory")
public class AtlasCompatApiFactoryImpl implements AtlasCompatApiFactory {

    private final static Logger logger = LoggerFactory.getLogger(AtlasCompatApiFactoryImpl.class);

    private final ApplicationProperties applicationProperties;

    @Autowired
    public AtlasCompatApiFactoryImpl(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
        logger.info("atlas-compat starting up on {} platform", getPlatformApplicationDisplayName());
    }

    @Override
    public String getPlatformApplicationId() {
        return this.applicationProperties.getPlatformId();
    }

    @Override
    public String getPlatformApplicationDisplayName() {
        return this.applicationProperties.getDisplayName();
    }

    @Override
    public String getPlatformApplicationVersion() {
        return this.applicationProperties.getVersion();
    }

    // Parses the host version string so the selection methods can compare its major and minor
    // parts.
    private Version getPlatformApplicationVersionObj() {
        return Version.of(this.applicationProperties.getVersion());
    }

    @Override
    public boolean isJiraPlatform() {
        return this.applicationProperties.getPlatformId().equals("jira");
    }

    @Override
    public boolean isConfluencePlatform() {
        return this.applicationProperties.getPlatformId().equals("conf");
    }

    @Override
    public boolean isBitbucketPlatform() {
        String platformId = this.applicationProperties.getPlatformId();
        // Bitbucket may report either of two platform ids, so both are accepted.
        return platformId.equals("stash") || platformId.equals("bitbucket");
    }

    @Override
    public boolean isBambooPlatform() {
        return this.applicationProperties.getPlatformId().equals("bamboo");
    }

    @Override
    public boolean isFecruPlatform() {
        return this.applicationProperties.getPlatformId().equals("fisheye");
    }

    @Override
    public Optional<JiraPlatformApi> getJiraPlatformApi() {
        // Returning here means a non-Jira host never constructs any of the Jira-specific classes
        // below.
        if (!isJiraPlatform()) {
            logger.warn("I'm not a Jira. Not giving out Platform Compat API");
            return Optional.empty();
        }

        Version jiraVersionObj = getPlatformApplicationVersionObj();

        try {
            // Example: host 7.2 gives JiraPlatform70Api, 7.3 or any later 7.x gives
            // JiraPlatform73Api, any 8.x gives JiraPlatform8Api, and 6.x or 9.x gives empty.
            if (jiraVersionObj.getMajorVersion() == 7) {
                if (jiraVersionObj.getMinorVersion() < 3) {
                    return Optional.of(new JiraPlatform70Api());
                } else {
                    return Optional.of(new JiraPlatform73Api());
                }
            } else if (jiraVersionObj.getMajorVersion() == 8) {
                return Optional.of(new JiraPlatform8Api());
            } else {
                logger.warn("Incompatible Jira Platform major version {}", jiraVersionObj);
                return Optional.empty();
            }
        } catch (AtlasCompatComponentException e) {
            logger.warn("Jira Platform components are not ready or not installed.");
            return Optional.empty();
        } catch (AtlasCompatApiException e) {
            logger.warn("Unkown error initializing Jira Platform API.");
            return Optional.empty();
        }
    }
    
    @Override
    public Optional<JiraServiceDeskApi> getJiraServiceDeskApi() {
        // Service Desk is only looked up through a working platform API, so a non-Jira host or an
        // unsupported Jira version also gives empty here.
        Optional<JiraPlatformApi> jiraPlatformApi = getJiraPlatformApi();
        if(!jiraPlatformApi.isPresent()) {
            logger.warn("Jira Platform Compat API could not be loaded to check for Service Desk Presence.");
            return Optional.empty();
        }

        Version serviceDeskVersionObj = null;
        try {
            // This is the Service Desk application key; an empty version means it is not
            // installed, which is logged only at debug level as a normal case.
            Optional<String> serviceDeskVersionOpt = jiraPlatformApi.get().getApplicationVersion("jira-servicedesk");
            if(!serviceDeskVersionOpt.isPresent()) {
                logger.debug("Jira Service Desk Compat API could not be loaded since "
                        + "Service Desk is currently not installed or loaded.");
                return Optional.empty();
            }

            serviceDeskVersionObj = Version.of(serviceDeskVersionOpt.get());
        } catch(AtlasCompatApiException e) {
            logger.debug("Jira Service Desk Compat API could not be loaded since application version could not be queried.");
            return Optional.empty();
        }

        try {
            // Example: Service Desk 3.2 gives JiraServiceDesk30Api, 3.3 or any later 3.x gives
            // JiraServiceDesk33Api, any 4.x gives JiraServiceDesk4Api, and 2.x or 5.x gives empty.
            if (serviceDeskVersionObj.getMajorVersion() == 3) {
                if (serviceDeskVersionObj.getMinorVersion() < 3) {
                    return Optional.of(new JiraServiceDesk30Api());
                } else {
                    return Optional.of(new JiraServiceDesk33Api());
                }
            } else if (serviceDeskVersionObj.getMajorVersion() == 4) {
                return Optional.of(new JiraServiceDesk4Api());
            } else {
                logger.warn("Incompatible Jira Service Desk version {}", serviceDeskVersionObj);
                return Optional.empty();
            }
        } catch (AtlasCompatComponentException e) {
            logger.debug("Jira Service Desk components are not ready or not installed.");
            return Optional.empty();
        } catch (AtlasCompatApiException e) {
            logger.warn("Unknown error initializing Jira Service Desk API.");
            return Optional.empty();
        }
    }
}
