// Stand-in for Jira's user services: users, groups and the logged-in user, kept in memory.
package standin.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;

/**
 * The logged-in user is bound to the thread that serves a request; without one the caller is
 * anonymous. A group exists while some user belongs to it.
 */
public class Users implements com.atlassian.jira.user.util.UserManager, com.atlassian.sal.api.user.UserManager,
        UserSearchService, GroupManager, JiraAuthenticationContext, GlobalPermissionManager, AvatarService {
    private static final ThreadLocal<JiraData.User> LOGGED_IN = new ThreadLocal<>();
    private final JiraData data;
    private final Instance instance;

    public Users(JiraData data, Instance instance) {
        this.data = data;
        this.instance = instance;
    }

    static void bind(ApplicationUser user) {
        if (user == null) {
            LOGGED_IN.remove();
        } else {
            LOGGED_IN.set((JiraData.User) user);
        }
    }

    ApplicationUser authenticate(String name, String password) {
        return data.users.stream().filter(user -> user.active && user.name.equals(name)
                && user.password != null && user.password.equals(password)).findFirst().orElse(null);
    }

    public ApplicationUser getUserByKey(String userKey) {
        return data.userByKey(userKey);
    }

    public UserProfile getRemoteUser(HttpServletRequest request) {
        JiraData.User user = LOGGED_IN.get();
        return user == null ? null : () -> new UserKey(user.key);
    }

    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && isSystemAdmin(userKey.getStringValue());
    }

    /** Accepts the user's key or name. */
    public boolean isSystemAdmin(String username) {
        return data.users.stream().anyMatch(user -> user.systemAdmin
                && (user.key.equals(username) || user.name.equals(username)));
    }

    public List<ApplicationUser> findUsers(String query, UserSearchParams userSearchParams) {
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        if (text.isEmpty() && !userSearchParams.allowEmptyQuery()) {
            return List.of();
        }
        return data.users.stream()
                .filter(user -> user.active ? userSearchParams.includeActive() : userSearchParams.includeInactive())
                .filter(user -> contains(user.name, text) || contains(user.displayName, text) || contains(user.email, text))
                .collect(Collectors.toList());
    }

    private static boolean contains(String value, String lowerCaseText) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowerCaseText);
    }

    public Group getGroup(String groupName) {
        // A group with no members gives null in this stub, whereas Jira keeps groups that have no
        // members.
        return data.users.stream().anyMatch(user -> user.groups.contains(groupName)) ? () -> groupName : null;
    }

    public Collection<Group> getGroupsForUser(ApplicationUser user) {
        if (user == null) {
            return List.of();
        }
        return ((JiraData.User) user).groups.stream().map(name -> (Group) () -> name).collect(Collectors.toList());
    }

    public ApplicationUser getLoggedInUser() {
        return LOGGED_IN.get();
    }

    public ApplicationUser getUser() {
        return LOGGED_IN.get();
    }

    public boolean isLoggedInUser() {
        return LOGGED_IN.get() != null;
    }

    public Locale getLocale() {
        // Always English, whatever the logged-in user's own locale setting is.
        return Locale.ENGLISH;
    }

    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        // Only SYSTEM_ADMIN is granted, and only to users flagged as system admins; every other
        // global permission gives false, unlike Jira, which looks up granted permissions.
        return permissionKey == GlobalPermissionKey.SYSTEM_ADMIN && user != null && ((JiraData.User) user).systemAdmin;
    }

    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return URI.create(instance.getString("jira.baseurl") + "/secure/useravatar?size="
                + size.name().toLowerCase(Locale.ROOT) + "&ownerId=" + (avatarUser == null ? "" : avatarUser.getKey()));
    }
}
