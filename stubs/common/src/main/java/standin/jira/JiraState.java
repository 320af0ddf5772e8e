/* Stand-in host: the in-memory Jira's state (applications, user keys, user properties and preferences, application roles,
   projects, issues, service desks with customers, comments, organizations), shared by both API generations' services. */
package standin.jira;

import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.comment.ServiceDeskComment;
import com.atlassian.servicedesk.api.organization.CreateOrganizationParameters;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersOrganizationUpdateParameters;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.crowd.CrowdStore;

/** Failures are IllegalArgumentExceptions; each generation's services turn them into its own error form. */
public final class JiraState {
    /** installed application key to version */
    public final Map<String, String> applications = new LinkedHashMap<>();
    final List<JiraProject> projects = new ArrayList<>();
    final Map<Long, JiraIssue> issues = new HashMap<>();
    private final Map<Long, ServiceDeskComment> comments = new HashMap<>();
    public final List<Organization> organizations = new ArrayList<>();
    private final CrowdStore crowd;
    private final JsonNode applicationAccess;
    private final Map<String, String> keysByName = new HashMap<>();
    private final Map<String, PropertySet> properties = new HashMap<>();
    private final Map<String, Map<String, Boolean>> preferences = new HashMap<>();

    public JiraState(String version, JsonNode seed, CrowdStore crowd) {
        this.crowd = crowd;
        JsonNode jira = seed.path("jira");
        applications.put("jira-core", version);
        applications.put("jira-software", version);
        String serviceDesk = serviceDeskVersion(version, jira.path("serviceDesk"));
        if (serviceDesk != null) {
            applications.put("jira-servicedesk", serviceDesk);
        }
        applicationAccess = seed.path("applicationAccess");
        jira.path("userKeys").fields().forEachRemaining(e -> keysByName.put(lower(e.getKey()), e.getValue().asText()));
        for (JsonNode user : seed.path("users")) {
            if (user.path("legacySaml").asBoolean()) {
                preferencesOf(keyOf(user.path("name").asText())).put("createdFromSAMLSingleSignOn", true);
            }
        }
        jira.path("userProperties").fields().forEachRemaining(user -> user.getValue().fields()
                .forEachRemaining(p -> propertiesOf(keyOf(user.getKey())).setString(p.getKey(), p.getValue().asText())));
        int serviceDeskId = 1;
        for (JsonNode p : jira.path("projects")) {
            JiraProject project = new JiraProject(p.path("key").asText(), p.path("type").asText("software"),
                    p.path("archived").asBoolean());
            if ("service_desk".equals(project.type)) {
                project.serviceDesk = new Desk(serviceDeskId++);
                p.path("customers").forEach(name -> project.serviceDesk.customers.add(keyOf(name.asText())));
            }
            projects.add(project);
        }
        for (JsonNode issue : jira.path("issues")) {
            issues.put(issue.path("id").asLong(), new JiraIssue(issue.path("project").asText()));
        }
        for (JsonNode comment : jira.path("comments")) {
            boolean isPublic = comment.path("public").asBoolean();
            comments.put(comment.path("id").asLong(), () -> isPublic);
        }
        for (JsonNode o : jira.path("organizations")) {
            Organization organization = createOrganization(new CreateOrganizationParameters.Builder().name(o.path("name").asText()).build());
            o.path("users").forEach(name -> organization.userKeys.add(keyOf(name.asText())));
            o.path("serviceDesks").forEach(project -> organization.serviceDeskIds.add(serviceDesk(project(project.asText())).getId()));
        }
    }

    /** seed jira.serviceDesk: a version, or Jira version prefix to version (longest prefix of the Jira version wins); null: none */
    private static String serviceDeskVersion(String version, JsonNode serviceDesk) {
        if (!serviceDesk.isObject()) {
            return serviceDesk.isTextual() || serviceDesk.isNumber() ? serviceDesk.asText() : null;
        }
        String best = null;
        for (Iterator<String> keys = serviceDesk.fieldNames(); keys.hasNext(); ) {
            String key = keys.next();
            if ((version.equals(key) || version.startsWith(key + ".")) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : serviceDesk.get(best).asText();
    }

    /** major version of an installed application, -1 if it is not installed */
    public int major(String applicationKey) {
        String version = applications.get(applicationKey);
        return version == null ? -1 : Integer.parseInt(version.replaceAll("^(\\d+).*", "$1"));
    }

    // users

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private String keyOf(String username) {
        return keysByName.getOrDefault(lower(username), lower(username));
    }

    ApplicationUser toUser(com.atlassian.crowd.model.user.User user) {
        return user == null ? null : new JiraUser(keyOf(user.getName()), user.getName(), user.isActive());
    }

    public ApplicationUser userByName(String name) {
        return toUser(crowd.findUser(name));
    }

    public ApplicationUser userByKey(String key) {
        return allUsers().stream().filter(user -> user.getKey().equals(key)).findFirst().orElse(null);
    }

    public List<ApplicationUser> allUsers() {
        List<ApplicationUser> users = new ArrayList<>();
        crowd.allUsers().forEach(user -> users.add(toUser(user)));
        return users;
    }

    public String keyForUsername(String name) {
        ApplicationUser user = userByName(name);
        return user == null ? null : user.getKey();
    }

    private synchronized PropertySet propertiesOf(String key) {
        return properties.computeIfAbsent(key, k -> {
            PropertySet propertySet = new MemoryPropertySet();
            propertySet.init(new HashMap<>(), new HashMap<>());
            return propertySet;
        });
    }

    public PropertySet propertySet(ApplicationUser user) {
        if (user == null) {
            throw new IllegalArgumentException("user must not be null");
        }
        return propertiesOf(user.getKey());
    }

    private synchronized Map<String, Boolean> preferencesOf(String key) {
        return preferences.computeIfAbsent(key, k -> new HashMap<>());
    }

    /** the preferences of a user; those of no user (null) can be read, not stored */
    public ExtendedPreferences preferences(ApplicationUser user) {
        Map<String, Boolean> values = user == null ? Map.of() : preferencesOf(user.getKey());
        return new ExtendedPreferences() {
            @Override
            public boolean getBoolean(String key) {
                // A key that was never set reads as false, whereas Jira's user preferences fall
                // back to the application's default for that key.
                return values.getOrDefault(key, false);
            }

            @Override
            public void setBoolean(String key, boolean value) throws AtlassianCoreException {
                if (user == null) {
                    throw new AtlassianCoreException("Preferences of no user cannot be stored");
                }
                values.put(key, value);
            }
        };
    }

    /** a role per installed application, with the groups seed "applicationAccess" names for it */
    public Set<ApplicationRole> roles() {
        Set<ApplicationRole> roles = new LinkedHashSet<>();
        for (String application : applications.keySet()) {
            Set<String> groups = new LinkedHashSet<>();
            applicationAccess.path(application).path("groups").forEach(group -> groups.add(group.asText()));
            roles.add(new ApplicationRole() {
                @Override
                public ApplicationKey getKey() {
                    return ApplicationKey.valueOf(application);
                }

                @Override
                public Set<String> getGroups() {
                    return groups;
                }
            });
        }
        return roles;
    }

    // projects, issues and Service Desk

    private JiraProject project(String key) {
        return projects.stream().filter(p -> p.key.equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No project " + key));
    }

    public ServiceDesk serviceDesk(Project project) {
        Desk desk = project == null ? null : project(project.getKey()).serviceDesk;
        if (desk == null) {
            throw new IllegalArgumentException("Project " + (project == null ? null : project.getKey()) + " is no service desk");
        }
        return desk;
    }

    public synchronized boolean isCustomer(ApplicationUser user, Issue issue) {
        if (!(issue instanceof JiraIssue)) {
            throw new IllegalArgumentException("No issue given");
        }
        Desk desk = (Desk) serviceDesk(project(((JiraIssue) issue).projectKey));
        return desk.customers.contains(user.getKey()) || organizations.stream()
                .anyMatch(o -> o.serviceDeskIds.contains(desk.id) && o.userKeys.contains(user.getKey()));
    }

    public ServiceDeskComment comment(long id) {
        ServiceDeskComment comment = comments.get(id);
        if (comment == null) {
            throw new IllegalArgumentException("No comment with id " + id);
        }
        return comment;
    }

    public synchronized Organization createOrganization(CreateOrganizationParameters parameters) {
        String name = parameters.getName();
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("The organization name must not be empty");
        }
        if (organizations.stream().anyMatch(o -> o.name.equals(name))) {
            throw new IllegalArgumentException("An organization named " + name + " exists already");
        }
        Organization organization = new Organization(organizations.size() + 1, name);
        organizations.add(organization);
        return organization;
    }

    public synchronized PagedResponse<CustomerOrganization> organizations(OrganizationsQuery query) {
        PagedRequest request = query.getPagedRequest();
        int start = Math.min(request.getStart(), organizations.size());
        int end = Math.min(start + request.getLimit(), organizations.size());
        List<CustomerOrganization> page = new ArrayList<>(organizations.subList(start, end));
        return new PagedResponse<>() {
            @Override
            public boolean hasNextPage() {
                return end < organizations.size();
            }

            @Override
            public Iterator<CustomerOrganization> iterator() {
                return page.iterator();
            }
        };
    }

    public synchronized Organization organization(int id) {
        return organizations.stream().filter(o -> o.id == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No organization with id " + id));
    }

    public synchronized void addUsers(UsersOrganizationUpdateParameters parameters) {
        Organization organization = organization(parameters.getOrganization().getId());
        parameters.getUsers().forEach(user -> organization.userKeys.add(user.getKey()));
    }

    public synchronized void addToServiceDesk(OrganizationServiceDeskUpdateParameters parameters) {
        int id = parameters.getServiceDeskId();
        if (projects.stream().noneMatch(p -> p.serviceDesk != null && p.serviceDesk.id == id)) {
            throw new IllegalArgumentException("No service desk with id " + id);
        }
        organization(parameters.getOrganization().getId()).serviceDeskIds.add(id);
    }

    static final class JiraUser implements ApplicationUser {
        private final String key;
        private final String name;
        private final boolean active;

        JiraUser(String key, String name, boolean active) {
            this.key = key;
            this.name = name;
            this.active = active;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String toString() {
            return name + "(" + key + ")";
        }
    }

    static final class JiraProject implements Project {
        private final String key;
        private final String type;
        private final boolean archived;
        private Desk serviceDesk;

        JiraProject(String key, String type, boolean archived) {
            this.key = key;
            this.type = type;
            this.archived = archived;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public ProjectTypeKey getProjectTypeKey() {
            return new ProjectTypeKey(type);
        }

        @Override
        public boolean isArchived() {
            return archived;
        }
    }

    static final class JiraIssue implements Issue {
        private final String projectKey;

        JiraIssue(String projectKey) {
            this.projectKey = projectKey;
        }
    }

    private static final class Desk implements ServiceDesk {
        private final int id;
        /** keys of the customers */
        private final Set<String> customers = new LinkedHashSet<>();

        Desk(int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }
    }

    public static final class Organization implements CustomerOrganization {
        public final int id;
        public final String name;
        public final Set<String> userKeys = new LinkedHashSet<>();
        public final Set<Integer> serviceDeskIds = new LinkedHashSet<>();

        Organization(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
