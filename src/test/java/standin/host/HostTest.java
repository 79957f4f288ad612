/*
 * Drives the plug-in end to end: start builds the Host on a free port, then takes the
 * ActiveObjects component the Host registered and builds managers over it. Shares and templates
 * made through those managers therefore sit in the same store the REST resources read. Each test
 * then sends HTTP requests through call or rest as admin, dev, guest or nobody. It checks status
 * codes and bodies, then reads the store back through the managers. The host, base URL and
 * managers are static, set once in start and torn down in stop.
 */
package standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.history.ShareHistoryItem;
import misaza.plugins.shareYourJira.history.ShareHistoryManager;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplate;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplateManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host started on a free port with the test data; each job called over HTTP as a browser or
 * curl would. The licence stays refused, so shares are made behind the check through the managers.
 */
class HostTest {
    /**
     * The text that licence-guarded jobs answer with; tests check only that a body starts with or
     * contains it.
     */
    private static final String LICENCE = "Invalid license";
    private static Host host;
    private static String baseUrl;
    private static ActiveObjects activeObjects;
    private static DisplayFieldManager displayFields;
    private static IssueShareManager issueShares;
    private static FilterShareManager filterShares;
    private static ShareHistoryManager history;
    /**
     * JUnit's default per-method lifecycle builds a fresh instance, and so a fresh HttpClient, for
     * each test, while the static fields stay shared.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at the end of the
        // try so the Host can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            baseUrl = "http://localhost:" + socket.getLocalPort() + "/jira";
        }
        // Set before the Host is built and cleared in stop, so the property is present while the
        // host runs and does not outlive this class in the JVM.
        System.setProperty("jira.baseurl", baseUrl);
        host = new Host(Paths.get("src/test/resources/test-jira-data.json"));
        // Looked up only after the Host is constructed, because the Host is what registers the
        // component; the managers built on it share the host's store.
        activeObjects = ComponentAccessor.getComponent(ActiveObjects.class);
        displayFields = new DisplayFieldManager(activeObjects);
        issueShares = new IssueShareManager(activeObjects, new TokenManager(activeObjects), displayFields);
        filterShares = new FilterShareManager(activeObjects, new TokenManager(activeObjects), displayFields);
        history = new ShareHistoryManager(activeObjects);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        System.clearProperty("jira.baseurl");
    }

    /**
     * A Content-Type of JSON is always sent, but a body only when json is not null. With a user,
     * Basic credentials use the user's first letter as password, so "dev" sends "dev:d". With a
     * null user no Authorization header goes out, which is how the anonymous 401 case is made.
     */
    private HttpResponse<String> call(String method, String path, String user, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (user != null) {
            String password = user.substring(0, 1);
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * All plug-in REST resources live under this prefix, so tests pass only the resource path and
     * query.
     */
    private HttpResponse<String> rest(String method, String path, String user, String json) throws Exception {
        return call(method, "/rest/shareYourJira/1.0/" + path, user, json);
    }

    /**
     * Gson's fromJson parses leniently, which lets tests write request bodies with unquoted keys
     * and single-quoted strings such as {displayingFields:['summary']}.
     */
    private static <T> T request(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    @Test
    void issueShareLinks() throws Exception {
        // Both reading and creating a share link pass the licence check, so neither can make the
        // share this test needs.
        assertTrue(rest("GET", "issueShareLink?issueId=11", "dev", null).body().startsWith(LICENCE));
        assertTrue(rest("POST", "issueShareLink", "dev", "{\"issueId\":11}").body().startsWith(LICENCE));
        IssueShare share = issueShares.createIssueShare(TestJira.user("dev"), TestJira.issue(11),
                request("{displayingFields:['summary']}", misaza.plugins.shareYourJira.issue.CreateShareLinkRequest.class));
        int id = share.getID();

        // validPeriodTo is epoch milliseconds and is read back unchanged through
        // getValidPeriodTo().getTime(); the password "new" is checked against the stored hash
        // rather than stored text.
        HttpResponse<String> edited = rest("PUT", "issueShareLink", "dev", "{\"id\":" + id
                + ",\"displayingFields\":[\"summary\",\"status\"],\"validPeriodTo\":1893456000000,\"password\":\"new\"}");
        assertEquals(200, edited.statusCode(), edited.body());
        // The link in the edit answer carries the token created with the share and the share id,
        // so an edit keeps the existing token.
        assertTrue(edited.body().contains("showIssue?&token=" + share.getToken().getToken() + "&id=" + id));
        IssueShare found = issueShares.findIssueShareById(id);
        assertEquals(1893456000000L, found.getValidPeriodTo().getTime());
        // containsAll only proves both fields are present; order and extra fields are not checked
        // here, unlike the exact list in filterShareLinks.
        assertTrue(displayFields.getListOfDisplayFieldIds(found).containsAll(java.util.Arrays.asList("summary", "status")));
        assertTrue(new PasswordHashConverter().authenticate("new".toCharArray(), found.getPasswordHash()));
        assertEquals(ShareHistoryItem.HistoryType.CHANGED,
                history.getAllByShareId(id, ShareHistoryItem.SharedItemType.ISSUE).get(0).getHistoryType());

        // This relies on the previous edit having set the password to "new"; sending the
        // placeholder must leave that hash as it was.
        rest("PUT", "issueShareLink", "dev", "{\"id\":" + id + ",\"password\":\"PASSWORD_PLACEHOLDER\"}");
        assertTrue(new PasswordHashConverter().authenticate("new".toCharArray(), issueShares.findIssueShareById(id).getPasswordHash()),
                "the edit form's placeholder keeps the password");
        // Each row is method, path and extra JSON appended after the id. For example, the second
        // row sends {"id":<id>,"active":false} to issueShareLink/activeStatus as guest, who does
        // not own the share and must get 401.
        for (String[] foreign : new String[][] {{"PUT", "issueShareLink", ",\"note\":\"x\""}, {"PUT", "issueShareLink/activeStatus", ",\"active\":false"},
                {"DELETE", "issueShareLink", ""}}) {
            assertEquals(401, rest(foreign[0], foreign[1], "guest", "{\"id\":" + id + foreign[2] + "}").statusCode(), foreign[1]);
        }
        // Confirms none of the refused guest calls reached the store: the share is still active
        // and its note still null.
        assertTrue(issueShares.findIssueShareById(id).isActive() && issueShares.findIssueShareById(id).getNote() == null);
        // hasPassword false removes the password entirely, leaving a null hash rather than an
        // empty one.
        rest("PUT", "issueShareLink", "dev", "{\"id\":" + id + ",\"hasPassword\":false}");
        assertNull(issueShares.findIssueShareById(id).getPasswordHash());
        assertEquals(200, rest("PUT", "issueShareLink/activeStatus", "dev", "{\"id\":" + id + ",\"active\":false}").statusCode());
        assertFalse(issueShares.findIssueShareById(id).isActive());

        // No Authorization header at all is refused with 401 as well, before the share is deleted
        // by its owner.
        assertEquals(401, rest("PUT", "issueShareLink", null, "{\"id\":" + id + "}").statusCode());
        assertEquals(200, rest("DELETE", "issueShareLink", "dev", "{\"id\":" + id + "}").statusCode());
        assertNull(issueShares.findIssueShareById(id));
    }

    @Test
    void filterShareLinks() throws Exception {
        assertTrue(rest("GET", "filterShareLink?filterId=1", "dev", null).body().startsWith(LICENCE));
        assertTrue(rest("POST", "filterShareLink", "dev", "{\"filterId\":1}").body().startsWith(LICENCE));
        // The filter is fetched as dev through the registered SearchRequestService, since the
        // licence refusal keeps the REST create from doing it.
        SearchRequest filter = ComponentAccessor.getComponent(com.atlassian.jira.bc.filter.SearchRequestService.class)
                .getFilter(new com.atlassian.jira.bc.JiraServiceContextImpl(TestJira.user("dev")), 1L);
        FilterShare share = filterShares.createFilterShare(TestJira.user("dev"), filter,
                request("{displayingFields:['summary','status']}", misaza.plugins.shareYourJira.filter.CreateShareLinkRequest.class));
        int id = share.getID();

        // A guest edit with only an id is refused before anything changes.
        assertEquals(401, rest("PUT", "filterShareLink", "guest", "{\"id\":" + id + "}").statusCode());
        HttpResponse<String> edited = rest("PUT", "filterShareLink", "dev", "{\"id\":" + id
                + ",\"displayingFields\":[\"status\",\"summary\"],\"note\":\"for the team\"}");
        assertEquals(200, edited.statusCode(), edited.body());
        FilterShare found = filterShares.findFilterShareById(id);
        // Exact list equality shows the edit's order, status then summary, replaces the order the
        // share was created with.
        assertEquals(java.util.Arrays.asList("status", "summary"), displayFields.getListOfDisplayFieldIds(found));
        assertEquals("for the team", found.getNote());
        assertEquals(200, rest("PUT", "filterShareLink/activeStatus", "dev", "{\"id\":" + id + ",\"active\":false}").statusCode());
        assertFalse(filterShares.findFilterShareById(id).isActive());
        assertEquals(200, rest("DELETE", "filterShareLink", "dev", "{\"id\":" + id + "}").statusCode());
        assertNull(filterShares.findFilterShareById(id));
    }

    @Test
    void filterInformationListsColumnsAndWarnsOfProjectsWithoutShareRole() throws Exception {
        HttpResponse<String> allowed = rest("GET", "filterInformation/1", "dev", null);
        // Filter 1 gives only its column list, with no warning key, since every project it covers
        // has a share role.
        assertEquals("{\"fields\":[\"summary\"]}", allowed.body(), "SOFT's share roles came from the settings migration");
        JsonObject information = JsonParser.parseString(rest("GET", "filterInformation/2", "dev", null).body()).getAsJsonObject();
        // Filter 2 reaches SD, which has no share role set, so the warning names SD as the first
        // project without permission.
        assertEquals("SD", information.getAsJsonObject("warning").getAsJsonArray("projectsWithoutPermission")
                .get(0).getAsJsonObject().get("key").getAsString());
        // An id with no filter behind it answers 404 instead of an empty information object.
        assertEquals(404, rest("GET", "filterInformation/99", "dev", null).statusCode());
    }

    @Test
    void mailJobs() throws Exception {
        // Sending mail is licence-guarded like creating links, while the mail-server query below
        // is answered without that check.
        assertTrue(rest("PUT", "mailShare", "dev", "{\"id\":1,\"context\":\"issue\",\"addresses\":[\"a@b.c\"]}").body().startsWith(LICENCE));
        assertEquals("{\"isMailServerDefined\":false}", rest("GET", "mailServer", "dev", null).body());
    }

    @Test
    void userPicker() throws Exception {
        // A search by the start of a display name finds the guest user, whose selection label is
        // "Guest".
        assertTrue(rest("GET", "userPicker?searchText=Gue", "dev", null).body().contains("\"formatSelection\":\"Guest\""));
        // A search text shaped like a mail address comes back as an entry carrying that address.
        assertTrue(rest("GET", "userPicker?searchText=someone@example.org", "dev", null).body()
                .contains("\"email\":\"someone@example.org\""));
        // Without searchText the picker answers an empty JSON array rather than an error.
        assertEquals("[]", rest("GET", "userPicker", "dev", null).body());
    }

    @Test
    void visibilityOptions() throws Exception {
        JsonObject options = JsonParser.parseString(rest("GET", "visibilityOptions?issueId=11", "dev", null).body()).getAsJsonObject();
        // Comments on issue 11 can be limited to project role 10001, which TestJira describes as
        // Developers.
        assertTrue(options.get("commentVisibilityOptions").toString().contains("projectRole__10001"));
        assertTrue(options.get("attachmentVisibilityOptions").toString().contains("notes.txt"));
        // Leaving out issueId gives 500 with a body that is not empty.
        HttpResponse<String> missing = rest("GET", "visibilityOptions", "dev", null);
        assertEquals(500, missing.statusCode());
        assertFalse(missing.body().isEmpty());
    }

    @Test
    void defaultTemplatesAreTheShippedTemplates() throws Exception {
        JsonObject templates = JsonParser.parseString(rest("GET", "defaultTemplates", "dev", null).body()).getAsJsonObject();
        // The default templates are compared byte for byte, as UTF-8, with the .vm files on the
        // test classpath.
        assertEquals(resource("templates/issue/sharedViewDocument.vm"), templates.get("defaultIssueTemplate").getAsString());
        assertEquals(resource("templates/issue/shareMailTemplate.vm"), templates.get("defaultMailTemplate").getAsString());
    }

    private static String resource(String name) throws IOException {
        // getResourceAsStream gives null for a name not on the classpath, so a missing template
        // fails the test with a NullPointerException.
        try (InputStream stream = HostTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void globalConfigurationIsReadByUsersAndChangedByAdminsOnly() throws Exception {
        // Any logged-in user may read the global configuration.
        assertTrue(rest("GET", "globalConfiguration", "dev", null).body().contains("\"emailSystem\":\"shareYourJira\""));
        // The admin's PUT answers with the configuration as stored, so the new variant shows in
        // the reply itself and again in a later read by dev.
        HttpResponse<String> changed = rest("PUT", "globalConfiguration", "admin", "{\"issueTemplateVariant\":\"custom\",\"customIssueTemplate\":\"<p>$summary</p>\"}");
        assertTrue(changed.body().contains("\"issueTemplateVariant\":\"custom\""), changed.body());
        assertTrue(rest("GET", "globalConfiguration", "dev", null).body().contains("\"issueTemplateVariant\":\"custom\""));
        // A non-admin change is refused with 403.
        assertEquals(403, rest("PUT", "globalConfiguration", "dev", "{\"issueTemplateVariant\":\"default\"}").statusCode());
    }

    @Test
    void sharedCounts() throws Exception {
        // Issue 12 is shared nowhere else in this class, so exactly one share is expected; filter
        // 2 is never shared here, hence "0".
        issueShares.createIssueShare(TestJira.user("dev"), TestJira.issue(12),
                request("{}", misaza.plugins.shareYourJira.issue.CreateShareLinkRequest.class));
        assertEquals("1", rest("GET", "sharedCount/issue/12", "dev", null).body());
        assertEquals("0", rest("GET", "sharedCount/filter/2", "dev", null).body());
    }

    @Test
    void projectSettingsAreCreatedThenMergedByProjectAdmins() throws Exception {
        // Project 2 has no stored settings yet, so reading them gives 404; the first PUT creates
        // them.
        assertEquals(404, rest("GET", "projectSettings?projectId=2", "admin", null).statusCode());
        rest("PUT", "projectSettings", "admin", "{\"projectId\":2,\"automaticShareUserKey\":\"dev\"}");
        // The second PUT sends only automaticShareActive, yet the answer still holds the user key
        // from the first. A PUT therefore merges into stored settings instead of replacing them.
        HttpResponse<String> merged = rest("PUT", "projectSettings", "admin", "{\"projectId\":2,\"automaticShareActive\":true}");
        assertTrue(merged.body().contains("\"automaticShareUserKey\":\"dev\"") && merged.body().contains("\"automaticShareActive\":true"), merged.body());
        assertTrue(rest("GET", "projectSettings?projectId=2", "admin", null).body().contains("\"automaticShareActive\":true"));
        // dev is not a project admin, and the refusal comes back as 500 rather than 403.
        assertEquals(500, rest("PUT", "projectSettings", "dev", "{\"projectId\":2,\"customize\":true}").statusCode());
    }

    @Test
    void shareTemplates() throws Exception {
        // Reading and creating templates are licence-guarded, so the template is made through
        // ShareTemplateManager over the shared store.
        assertTrue(rest("GET", "shareTemplate?shareTemplateId=1", "dev", null).body().startsWith(LICENCE));
        assertTrue(rest("POST", "shareTemplate", "dev", "{\"name\":\"t\",\"displayingFields\":[\"summary\"]}").body().startsWith(LICENCE));
        ShareTemplateManager templates = new ShareTemplateManager(activeObjects, displayFields);
        ShareTemplate template = templates.createShareTemplate(TestJira.user("dev"), "Mine", java.util.Arrays.asList("summary"));

        // Only the template's owner may delete it; the guest gets 401 and the template survives
        // for the owner's delete.
        assertEquals(401, rest("DELETE", "shareTemplate?shareTemplateId=" + template.getID(), "guest", null).statusCode());
        assertEquals(200, rest("DELETE", "shareTemplate?shareTemplateId=" + template.getID(), "dev", null).statusCode());
        assertNull(templates.findShareTemplateById(template.getID()));
    }

    @Test
    void shareManagementAndEveryPageAnswerTheLicenceRefusal() throws Exception {
        // The management resource wraps the refusal in its answer, so only contains is checked,
        // not startsWith.
        assertTrue(rest("GET", "shareManagement", "admin", null).body().contains(LICENCE));
        // Every servlet page, including those with a made-up token or id, must answer with the
        // licence text. They are all requested as admin, so the refusal does not depend on missing
        // rights.
        for (String page : new String[] {"createIssueShareLink?issueId=11", "editIssueShareLink?id=1", "showIssue?id=1&token=x",
                "issueAttachment?shareId=1&token=x&attachmentId=201", "createFilterShareLink?filterId=1",
                "editFilterShareLink?filterShareId=1", "showFilter?id=1&token=x", "showFilterShareLink?filterShareId=1",
                "showIssueShareHistory?shareId=1", "showFilterShareHistory?shareId=1", "projectSettings?projectId=1",
                "shareManagement"}) {
            HttpResponse<String> response = call("GET", "/plugins/servlet/shareYourJira/" + page, "admin", null);
            assertTrue(response.body().contains(LICENCE), page + ": " + response.body());
        }
    }
}
