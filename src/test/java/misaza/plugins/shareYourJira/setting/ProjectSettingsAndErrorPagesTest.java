/*
 * Renders the project settings page and the two error pages from contexts filled by hand, then
 * checks their HTML.
 */
package misaza.plugins.shareYourJira.setting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import java.util.Map;
import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.testutil.TestJira;
import misaza.plugins.testutil.Views;
import org.junit.jupiter.api.Test;

/** The project settings page, which loads its content through the REST paths, and the two error pages. */
class ProjectSettingsAndErrorPagesTest {

    @Test
    void theProjectSettingsPageOffersTheRolesAndJetiOnlyWhenItIsEnabled() throws Exception {
        TestJira.load();
        Map<String, Object> context = Views.context();
        // Project 1 is the one named Software in the loaded data, as the title check shows.
        context.put("project", ComponentAccessor.getProjectManager().getProjectObj(1L));
        context.put("allProjectRoles", ComponentAccessor.getComponent(ProjectRoleManager.class).getProjectRoles());
        context.put("jetiIsEnabled", false);
        String page = Views.render("templates/setting/projectSettingsDocument.vm", context);
        // The first page string is already rendered with jeti disabled; the flag is flipped only
        // for the second render at the end, which must then offer the option.
        context.put("jetiIsEnabled", true);

        assertTrue(page.contains("Share settings of the project: Software") && page.contains("data-project-id=\"1\""), page);
        // Every project role of the loaded Jira becomes a checkbox with its id as value.
        assertTrue(page.contains("value=\"10001\"> Developers") && page.contains("value=\"10002\"> Administrators"));
        assertFalse(page.contains("value=\"jeti\""));
        assertTrue(Views.render("templates/setting/projectSettingsDocument.vm", context).contains("<option value=\"jeti\">"));
    }

    @Test
    void theErrorPagesShowTheEscapedMessageAndOnlyTheInternalOneTheTechnicalDetails() throws Exception {
        TestJira.load();
        IllegalStateException failure = new IllegalStateException("Bad <id>");
        failure.setStackTrace(new StackTraceElement[0]);
        Map<String, Object> context = Views.context();
        context.put("exception", failure);
        context.put("errorDetailProvider", new ErrorDetailProvider(failure, null));

        String internal = Views.render("templates/errorDocument.vm", context);
        String external = Views.render("/templates/errorDocumentForExternalUser.vm", context);
        // The message is HTML-escaped on both pages; only the internal page adds the technical
        // section.
        assertTrue(internal.contains("<p>Bad &lt;id&gt;</p>") && internal.contains("TECHNICAL INFORMATION START"), internal);
        assertTrue(external.contains("<p>Bad &lt;id&gt;</p>") && !external.contains("TECHNICAL"));
    }
}
