/* Stand-in host: the host's user directories (Crowd) in memory, built from the seed: the host's DirectoryManager, CrowdService
   and DirectoryInstanceLoader (com.atlassian.crowd), and what the other stand-ins ask of the users. */
package standin.crowd;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import standin.host.HostEnvironment;

/**
 * Users and groups are keyed by lower-case name (Crowd names are case-insensitive), so they come out in name order.
 * Everything handed out is a copy; every operation holds the store's lock.
 */
public final class CrowdStore implements DirectoryManager, CrowdService, DirectoryInstanceLoader {
    private static final String INTERNAL = "com.atlassian.crowd.directory.InternalDirectory";

    private final List<Dir> directories = new ArrayList<>();

    public static void register(HostEnvironment env) {
        env.beans.put("crowdStore", new CrowdStore(env.seed));
    }

    private CrowdStore(JsonNode seed) {
        for (JsonNode d : seed.path("directories")) {
            directories.add(new Dir(d.path("id").asLong(), d.path("name").asText(), d.path("active").asBoolean(true),
                    d.path("readOnly").asBoolean(false), d.path("implementationClass").asText(INTERNAL)));
        }
        if (directories.isEmpty()) {
            directories.add(new Dir(1, "Internal", true, false, INTERNAL));
        }
        for (JsonNode g : seed.path("groups")) {
            Dir dir = seedDirectory(g);
            dir.groups.put(key(g.path("name").asText()), new GroupTemplate(g.path("name").asText(), dir.id));
        }
        for (JsonNode u : seed.path("users")) {
            Dir dir = seedDirectory(u);
            UserTemplateWithAttributes user = new UserTemplateWithAttributes(u.path("name").asText(), dir.id);
            user.setEmailAddress(text(u, "email"));
            user.setFirstName(text(u, "firstName"));
            user.setLastName(text(u, "lastName"));
            user.setDisplayName(text(u, "displayName"));
            user.setActive(u.path("active").asBoolean(true));
            user.setExternalId(text(u, "externalId"));
            u.path("attributes").fields().forEachRemaining(e -> {
                Set<String> values = new LinkedHashSet<>();
                (e.getValue().isArray() ? e.getValue() : Collections.singletonList(e.getValue())).forEach(v -> values.add(v.asText()));
                user.setAttribute(e.getKey(), values);
            });
            Account account = new Account(dir, user, u.path("password").asText(""));
            dir.users.put(key(user.getName()), account);
            for (JsonNode g : u.path("groups")) {
                dir.groups.computeIfAbsent(key(g.asText()), k -> new GroupTemplate(g.asText(), dir.id));
                account.groups.add(key(g.asText()));
            }
        }
    }

    // ---- the directory manager's work, one directory at a time

    @Override
    public synchronized Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return dir(directoryId);
    }

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return new ArrayList<>(directories);
    }

    @Override
    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        List<T> found = new ArrayList<>();
        for (Account account : dir(directoryId).users.values()) {
            if (matches(query.getSearchRestriction(), account.user)) {
                found.add(as(query.getReturnType(), account.user));
            }
        }
        return page(found, query.getStartIndex(), query.getMaxResults());
    }

    /** the members of the named groups, or the groups of the named users */
    @Override
    public synchronized <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException {
        Dir dir = dir(directoryId);
        Set<String> names = query.getEntityNamesToMatch().stream().map(CrowdStore::key).collect(Collectors.toSet());
        List<T> found = new ArrayList<>();
        if (query.isFindChildren()) {
            for (Account account : dir.users.values()) {
                if (!Collections.disjoint(account.groups, names)) {
                    found.add(as(query.getReturnType(), account.user));
                }
            }
        } else {
            Set<String> groupKeys = new HashSet<>();
            names.stream().map(dir.users::get).filter(Objects::nonNull).forEach(account -> groupKeys.addAll(account.groups));
            dir.groups.forEach((groupKey, group) -> {
                if (groupKeys.contains(groupKey)) {
                    found.add(query.getReturnType() == String.class ? query.getReturnType().cast(group.getName()) : query.getReturnType().cast(group));
                }
            });
        }
        // The query's start index is not applied here, so results always begin at the first match,
        // while Crowd's membership search skips to the start index before taking up to the maximum
        // count.
        return page(found, 0, query.getMaxResults());
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException {
        return copy(account(dir(directoryId), name));
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByExternalId(long directoryId, String externalId) throws UserNotFoundException, DirectoryNotFoundException {
        for (Account account : dir(directoryId).users.values()) {
            if (externalId != null && externalId.equals(account.user.getExternalId())) {
                return copy(account);
            }
        }
        throw new UserNotFoundException(externalId);
    }

    @Override
    public UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes template, PasswordCredential credential)
            throws DirectoryNotFoundException, DirectoryPermissionException, OperationFailedException {
        return addUser(directoryId, template, credential, true);
    }

    /** the directory's own implementation writes without the permission check */
    @Override
    public RemoteDirectory getDirectory(Directory directory) {
        return (user, credential) -> {
            try {
                return addUser(directory.getId(), user, credential, false);
            } catch (DirectoryNotFoundException | DirectoryPermissionException e) {
                throw new OperationFailedException(e.getMessage());
            }
        };
    }

    private synchronized UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes template, PasswordCredential credential, boolean checkPermission)
            throws DirectoryNotFoundException, DirectoryPermissionException, OperationFailedException {
        Dir dir = checkPermission ? writable(directoryId) : dir(directoryId);
        if (template.getName() == null || template.getName().isEmpty()) {
            throw new OperationFailedException("A user needs a name");
        }
        if (dir.users.containsKey(key(template.getName()))) {
            throw new OperationFailedException("User <" + template.getName() + "> already exists in directory <" + directoryId + ">");
        }
        UserTemplateWithAttributes user = new UserTemplateWithAttributes(template);
        user.setDirectoryId(dir.id);
        if (user.getExternalId() == null) {
            // the host's directories give every new user an id of its own
            user.setExternalId(UUID.randomUUID().toString());
        }
        Account account = new Account(dir, user, credential == null ? "" : credential.toString());
        dir.users.put(key(user.getName()), account);
        return copy(account);
    }

    /** names, email and active state; the attributes are stored apart */
    @Override
    public synchronized UserWithAttributes updateUser(long directoryId, UserTemplateWithAttributes template)
            throws UserNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        Account account = account(writable(directoryId), template.getName());
        account.user.setEmailAddress(template.getEmailAddress());
        account.user.setDisplayName(template.getDisplayName());
        account.user.setFirstName(template.getFirstName());
        account.user.setLastName(template.getLastName());
        account.user.setActive(template.isActive());
        return copy(account);
    }

    @Override
    public synchronized UserWithAttributes renameUser(long directoryId, String oldName, String newName)
            throws UserNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, OperationFailedException {
        Dir dir = writable(directoryId);
        Account account = account(dir, oldName);
        if (!key(oldName).equals(key(newName)) && dir.users.containsKey(key(newName))) {
            throw new OperationFailedException("User <" + newName + "> already exists in directory <" + directoryId + ">");
        }
        dir.users.remove(key(oldName));
        account.user.setName(newName);
        dir.users.put(key(newName), account);
        return copy(account);
    }

    @Override
    public synchronized void updateUserCredential(long directoryId, String name, PasswordCredential credential)
            throws UserNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        account(writable(directoryId), name).password = credential == null ? "" : credential.toString();
    }

    @Override
    public synchronized void removeUser(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        Dir dir = writable(directoryId);
        account(dir, name);
        dir.users.remove(key(name));
    }

    /** attributes live in the host's own database, so read-only directories take them too */
    @Override
    public synchronized void storeUserAttributes(long directoryId, String name, Map<String, Set<String>> attributes) throws UserNotFoundException, DirectoryNotFoundException {
        Account account = account(dir(directoryId), name);
        attributes.forEach(account.user::setAttribute);
    }

    @Override
    public synchronized void removeUserAttributes(long directoryId, String name, String attributeName) throws UserNotFoundException, DirectoryNotFoundException {
        account(dir(directoryId), name).user.removeAttribute(attributeName);
    }

    @Override
    public synchronized Group findGroupByName(long directoryId, String groupName) throws GroupNotFoundException, DirectoryNotFoundException {
        return group(dir(directoryId), groupName);
    }

    @Override
    public synchronized Group addGroup(long directoryId, GroupTemplate template) throws InvalidGroupException, DirectoryNotFoundException, DirectoryPermissionException {
        Dir dir = writable(directoryId);
        if (template.getName() == null || template.getName().trim().isEmpty() || dir.groups.containsKey(key(template.getName()))) {
            throw new InvalidGroupException("Group <" + template.getName() + "> cannot be created in directory <" + directoryId + ">");
        }
        GroupTemplate group = new GroupTemplate(template.getName(), dir.id);
        dir.groups.put(key(group.getName()), group);
        return group;
    }

    @Override
    public synchronized void addUserToGroup(long directoryId, String name, String groupName)
            throws UserNotFoundException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        groupKeys(directoryId, name, groupName).add(key(groupName));
    }

    @Override
    public synchronized void removeUserFromGroup(long directoryId, String name, String groupName)
            throws UserNotFoundException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        groupKeys(directoryId, name, groupName).remove(key(groupName));
    }

    /** the keys of the user's groups, in a writable directory that has the group */
    private Set<String> groupKeys(long directoryId, String name, String groupName)
            throws UserNotFoundException, GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        Dir dir = writable(directoryId);
        Set<String> groups = account(dir, name).groups;
        group(dir, groupName);
        return groups;
    }

    // ---- by username across the active directories in order: the first directory that has the user wins

    public synchronized boolean authenticate(String name, String password) {
        Account account = effectiveAccounts().get(key(name));
        return account != null && account.user.isActive() && !account.password.isEmpty() && account.password.equals(password);
    }

    /** null if no active directory has the user, or the name is null */
    public synchronized UserWithAttributes findUser(String name) {
        Account account = name == null ? null : effectiveAccounts().get(key(name));
        return account == null ? null : copy(account);
    }

    /** in name order */
    public synchronized List<UserWithAttributes> allUsers() {
        return effectiveAccounts().values().stream().map(CrowdStore::copy).collect(Collectors.toList());
    }

    public synchronized boolean isUserInGroup(String name, String group) {
        Account account = effectiveAccounts().get(key(name));
        return account != null && account.groups.contains(key(group));
    }

    /** creates the group in the user's directory if it is missing there */
    public synchronized void addUserToGroup(String name, String group) {
        Account account = effectiveAccounts().get(key(name));
        if (account == null) {
            throw new IllegalArgumentException("No user " + name);
        }
        account.dir.groups.computeIfAbsent(key(group), k -> new GroupTemplate(group, account.dir.id));
        account.groups.add(key(group));
    }

    public synchronized void removeUserFromGroup(String name, String group) {
        Account account = effectiveAccounts().get(key(name));
        if (account != null) {
            account.groups.remove(key(group));
        }
    }

    @Override
    public UserWithAttributes getUser(String name) {
        return findUser(name);
    }

    @Override
    public UserWithAttributes getUserWithAttributes(String name) {
        return findUser(name);
    }

    /** null if no active directory has the group */
    @Override
    public synchronized Group getGroup(String group) {
        return directories.stream().filter(d -> d.active).map(d -> d.groups.get(key(group))).filter(Objects::nonNull).findFirst().orElse(null);
    }

    // ---- internals

    private TreeMap<String, Account> effectiveAccounts() {
        TreeMap<String, Account> accounts = new TreeMap<>();
        for (Dir dir : directories) {
            if (dir.active) {
                dir.users.forEach(accounts::putIfAbsent);
            }
        }
        return accounts;
    }

    private Dir seedDirectory(JsonNode node) {
        long id = node.path("directory").asLong(directories.get(0).id);
        return directories.stream().filter(d -> d.id == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Seed names unknown directory " + id + ": " + node));
    }

    private Dir dir(long directoryId) throws DirectoryNotFoundException {
        for (Dir dir : directories) {
            if (dir.id == directoryId) {
                return dir;
            }
        }
        throw new DirectoryNotFoundException(directoryId);
    }

    private Dir writable(long directoryId) throws DirectoryNotFoundException, DirectoryPermissionException {
        Dir dir = dir(directoryId);
        if (dir.readOnly) {
            throw new DirectoryPermissionException("Directory <" + directoryId + "> " + dir.name + " is read-only");
        }
        return dir;
    }

    private static Account account(Dir dir, String name) throws UserNotFoundException {
        Account account = dir.users.get(key(name));
        if (account == null) {
            throw new UserNotFoundException(name);
        }
        return account;
    }

    private static GroupTemplate group(Dir dir, String name) throws GroupNotFoundException {
        GroupTemplate group = dir.groups.get(key(name));
        if (group == null) {
            throw new GroupNotFoundException(name);
        }
        return group;
    }

    private static boolean matches(SearchRestriction restriction, UserTemplateWithAttributes user) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction combined = (BooleanRestriction) restriction;
            return combined.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? combined.getRestrictions().stream().allMatch(r -> matches(r, user))
                    : combined.getRestrictions().stream().anyMatch(r -> matches(r, user));
        }
        TermRestriction<?> term = (TermRestriction<?>) restriction;
        String property = term.getProperty().getPropertyName();
        Collection<?> values;
        // Only these four properties are read from the user itself. Any other name, firstName and
        // lastName included, is looked up among the attributes, whereas Crowd searches first and
        // last name as user fields.
        switch (property) {
            case "name": values = Collections.singleton(user.getName()); break;
            case "email": values = Collections.singleton(user.getEmailAddress()); break;
            case "displayName": values = Collections.singleton(user.getDisplayName()); break;
            case "active": values = Collections.singleton(user.isActive()); break;
            default: values = user.getValues(property) == null ? Collections.emptySet() : user.getValues(property);
        }
        return values.stream().anyMatch(value -> matches(value, term.getMatchMode(), term.getValue()));
    }

    /** strings compare ignoring case, as Crowd does for user searches */
    private static boolean matches(Object value, MatchMode mode, Object wanted) {
        // Only CONTAINS is a substring test here. Every other mode, STARTS_WITH among them, needs
        // the whole string to be equal, while Crowd's STARTS_WITH matches on a prefix.
        if (value instanceof String && wanted instanceof String) {
            return mode == MatchMode.CONTAINS ? key((String) value).contains(key((String) wanted)) : key((String) value).equals(key((String) wanted));
        }
        return Objects.equals(value, wanted);
    }

    private static <T> T as(Class<T> type, UserTemplateWithAttributes user) {
        return type == String.class ? type.cast(user.getName()) : type.cast(new UserTemplateWithAttributes(user));
    }

    private static <T> List<T> page(List<T> all, int startIndex, int maxResults) {
        return all.stream().skip(Math.max(0, startIndex)).limit(maxResults < 0 ? Long.MAX_VALUE : maxResults).collect(Collectors.toList());
    }

    private static UserTemplateWithAttributes copy(Account account) {
        return new UserTemplateWithAttributes(account.user);
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    /** a configured directory */
    private static final class Dir implements Directory {
        final long id;
        final String name;
        final boolean active;
        final boolean readOnly;
        final String implementationClass;
        final TreeMap<String, Account> users = new TreeMap<>();
        final TreeMap<String, GroupTemplate> groups = new TreeMap<>();

        Dir(long id, String name, boolean active, boolean readOnly, String implementationClass) {
            this.id = id;
            this.name = name;
            this.active = active;
            this.readOnly = readOnly;
            this.implementationClass = implementationClass;
        }

        @Override
        public Long getId() {
            return id;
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
        public String getImplementationClass() {
            return implementationClass;
        }
    }

    /** a user of one directory with password and the keys of its groups */
    private static final class Account {
        final Dir dir;
        final UserTemplateWithAttributes user;
        final Set<String> groups = new HashSet<>();
        String password;

        Account(Dir dir, UserTemplateWithAttributes user, String password) {
            this.dir = dir;
            this.user = user;
            this.password = password;
        }
    }
}
