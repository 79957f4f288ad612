/*
 * Creates a filter share with three display fields, replaces them with two in a new order through
 * DisplayFieldManager, and reads the share back to check the stored filter id and the new field
 * order.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import java.util.Arrays;
import misaza.plugins.shareYourJira.filter.CreateShareLinkRequest;
import misaza.plugins.testutil.Fake;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class FilterShareManagerTest {

    @Test
    void updatedDisplayFieldsKeepTheNewOrder() throws Exception {
        H2ActiveObjects activeObjects = new H2ActiveObjects();
        DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
        // The manager and the test use the same DisplayFieldManager and store, so fields updated
        // here are the ones read with the share.
        FilterShareManager manager = new FilterShareManager(activeObjects, new TokenManager(activeObjects), displayFieldManager);
        FilterShare share = manager.createFilterShare(Fake.of(ApplicationUser.class, "getKey", "alice"),
                Fake.of(SearchRequest.class, "getId", 7L),
                new Gson().fromJson("{displayingFields:['issuekey','summary','status']}", CreateShareLinkRequest.class));

        // Reversing the order and dropping summary shows that the update replaces the list instead
        // of adding to it.
        displayFieldManager.updateDisplayFields(share, Arrays.asList("status", "issuekey"));

        FilterShare found = manager.findFilterShareById(share.getID());
        assertEquals(7L, found.getFilterId());
        assertEquals(Arrays.asList("status", "issuekey"), displayFieldManager.getListOfDisplayFieldIds(found));
    }
}
