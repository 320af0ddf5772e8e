/* Stand-in host: one grant of a permission to a group or a user, as Bamboo, Bitbucket and Confluence list them. */
package standin.host;

public class Grant {
    private final String group;
    private final String userName;

    protected Grant(String group, String userName) {
        this.group = group;
        this.userName = userName;
    }

    /** the group granted, null for a grant to a user */
    public String getGroup() {
        return group;
    }

    /** the user granted, null for a grant to a group */
    public String getUserName() {
        return userName;
    }
}
