/*
 * Persists share templates in Active Objects and reads them back. A template row holds the
 * creating user's key and a name. Its display fields are separate rows, made and listed through
 * DisplayFieldManager and keyed by the template ID and the type SHARE_TYPE_TEMPLATE. Creation
 * saves the template before adding fields, and deletion removes the fields before the template.
 * The response builders use the same lookups to fill ShareTemplateResponse objects.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import misaza.plugins.shareYourJira.shareTemplate.ShareTemplateResponse;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ShareTemplateManager {

    private final ActiveObjects activeObjects;

    private final DisplayFieldManager displayFieldManager;

    public ShareTemplateManager(ActiveObjects activeObjects, DisplayFieldManager displayFieldManager) {
        this.activeObjects = activeObjects;
        this.displayFieldManager = displayFieldManager;
    }

    /**
     * Creates a share template and its display fields
     *
     * @param user            the ApplicationUser who creates the template
     * @param name            the name of the template
     * @param displayFieldIds the ids of the fields which should be displayed
     * @return the created share template
     * @throws Exception when creating the share template fails
     */
    public ShareTemplate createShareTemplate(ApplicationUser user, String name, List<String> displayFieldIds) throws Exception {
        // USER_KEY and NAME are passed as DBParams so the row is inserted with both columns set.
        // The user must be non-null, since its key is read here.
        ShareTemplate shareTemplate = activeObjects.create(ShareTemplate.class,
                new DBParam("USER_KEY", user.getKey()),
                new DBParam("NAME", name)
        );

        // The template is saved before the loop below hands it to createDisplayField.
        shareTemplate.save();

        // A null list yields a template with no display fields. Each id in the list, repeated ones
        // included, gets one createDisplayField call, in list order.
        if (displayFieldIds != null) {
            for (String displayFieldId : displayFieldIds) {
                displayFieldManager.createDisplayField(shareTemplate, displayFieldId);
            }
        }

        return shareTemplate;
    }

    /**
     * Returns the template with this ID, or null when no row matches; the first found row is
     * taken.
     */
    public ShareTemplate findShareTemplateById(int shareTemplateId) {
        ShareTemplate[] dataResult = activeObjects.find(ShareTemplate.class,
                Query.select().where("ID = ?", shareTemplateId));

        if (dataResult.length == 0) {
            return null;
        }

        return dataResult[0];
    }

    /**
     * Returns every template of all users in a new list, which is empty when none exist and which
     * callers may modify.
     */
    public List<ShareTemplate> getAllShareTemplates(){
        List<ShareTemplate> result = new ArrayList<>();
        ShareTemplate[] foundResult = activeObjects.find(ShareTemplate.class);
        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }

        return result;
    }


    /**
     * Returns only this user's templates, sorted by name descending, so "Beta" comes before
     * "Alpha". The alias lets the order clause qualify NAME as shareTemplate.NAME.
     */
    public List<ShareTemplate> getAllShareTemplatesCreatedByUser(ApplicationUser user) {
        List<ShareTemplate> result = new ArrayList<>();
        ShareTemplate[] foundResult = activeObjects.find(ShareTemplate.class, Query.select()
                .alias(ShareTemplate.class, "shareTemplate")
                .where("USER_KEY = ?", user.getKey())
                .order("shareTemplate.NAME DESC"));

        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }

        return result;
    }

    /**
     * A null template is ignored. Otherwise the template's display fields of the template share
     * type are deleted, then the template row.
     */
    public void deleteShareTemplate(ShareTemplate shareTemplate) {
        if (shareTemplate == null) {
            return;
        }

        // Display fields go first so none remain that point at a deleted template.
        List<DisplayField> displayFields = displayFieldManager.findDisplayFieldsByShareId(shareTemplate.getID(), DisplayFieldManager.SHARE_TYPE_TEMPLATE);
        for (DisplayField displayField : displayFields) {
            activeObjects.delete(displayField);
        }

        activeObjects.delete(shareTemplate);
    }

    /**
     * Deletes each template the same way deleteShareTemplate does, one template at a time, with
     * its fields first.
     */
    public void deleteAllShareTemplates() {
        List<ShareTemplate> shareTemplates = getAllShareTemplates();
        for (ShareTemplate shareTemplate : shareTemplates) {
            List<DisplayField> displayFields = displayFieldManager.findDisplayFieldsByShareId(shareTemplate.getID(), DisplayFieldManager.SHARE_TYPE_TEMPLATE);
            for (DisplayField displayField : displayFields) {
                activeObjects.delete(displayField);
            }

            activeObjects.delete(shareTemplate);
        }
    }

    /**
     * Loads the template first and passes the result to DisplayFieldManager; that result is null
     * when the ID is unknown. The ids come back in a fresh list.
     */
    public List<String> getDisplayFieldIdsByShareTemplateId(int shareTemplateId) {
        List<String> displayFieldIds = new ArrayList<>();
        displayFieldIds.addAll(displayFieldManager.getListOfDisplayFieldIds(findShareTemplateById(shareTemplateId)));
        return displayFieldIds;
    }


    /**
     * Copies the field ids into a new ArrayList, so changes to the result do not reach the list
     * DisplayFieldManager returned.
     */
    public List<String> getDisplayFieldIds(ShareTemplate shareTemplate) {
        List<String> displayFieldIds = new ArrayList<>();
        displayFieldIds.addAll(displayFieldManager.getListOfDisplayFieldIds(shareTemplate));
        return displayFieldIds;
    }


    /**
     * Fills the id, the display field ids and the name from the given template, which must be
     * non-null.
     */
    public ShareTemplateResponse createPostResponse(ShareTemplate shareTemplate) {
        ShareTemplateResponse response = new ShareTemplateResponse();
        response.setTemplateId(shareTemplate.getID());
        response.setDisplayFieldIds(getDisplayFieldIds(shareTemplate));
        response.setName(shareTemplate.getName());
        return response;
    }


    /**
     * Sets only the id and the field ids, and the field ids are found by loading the template for
     * that id. The name stays unset.
     */
    public ShareTemplateResponse createGetResponse(int shareTemplateId) {
        ShareTemplateResponse response = new ShareTemplateResponse();
        response.setTemplateId(shareTemplateId);
        response.setDisplayFieldIds(getDisplayFieldIdsByShareTemplateId(shareTemplateId));
        return response;
    }
}
