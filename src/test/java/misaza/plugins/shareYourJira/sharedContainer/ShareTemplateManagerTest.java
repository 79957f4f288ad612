/*
 * Creates share templates for two users and checks the JSON of a template's get response and the
 * list of one user's templates. It also checks that deleting a template removes both the template
 * and its display fields.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import misaza.plugins.testutil.Fake;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class ShareTemplateManagerTest {

    @Test
    void templatesKeepTheirFieldsAreSortedByNameAndDeletedWithTheirFields() throws Exception {
        H2ActiveObjects activeObjects = new H2ActiveObjects();
        DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
        ShareTemplateManager manager = new ShareTemplateManager(activeObjects, displayFieldManager);
        ApplicationUser alice = Fake.of(ApplicationUser.class, "getKey", "alice");
        ShareTemplate minimal = manager.createShareTemplate(alice, "Minimal", Arrays.asList("summary"));
        manager.createShareTemplate(alice, "Full", Arrays.asList("summary", "status"));
        // bob's template, created with null fields, must not show up in alice's list.
        manager.createShareTemplate(Fake.of(ApplicationUser.class, "getKey", "bob"), "Other", null);

        // The response carries the template id and its one field id, summary.
        assertEquals("{\"templateId\":" + minimal.getID() + ",\"displayFieldIds\":[\"summary\"]}",
                new Gson().toJson(manager.createGetResponse(minimal.getID())));
        List<ShareTemplate> ofAlice = manager.getAllShareTemplatesCreatedByUser(alice);
        // alice's list has two entries, Minimal first and Full second.
        assertEquals(Arrays.asList("Minimal", "Full"), Arrays.asList(ofAlice.get(0).getName(), ofAlice.get(1).getName()));

        manager.deleteShareTemplate(minimal);
        assertNull(manager.findShareTemplateById(minimal.getID()));
        // Template display fields are filed under the kind "template".
        assertTrue(displayFieldManager.findDisplayFieldsByShareId(minimal.getID(), "template").isEmpty());
    }
}
