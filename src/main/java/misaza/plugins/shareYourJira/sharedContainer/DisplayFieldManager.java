/*
 * Stores and reads the field ids a share displays, as DisplayField rows keyed by share id and a
 * share-type string. Overloads per share kind (issue share, filter share, share template) set the
 * type and all read through findDisplayFieldsByShareId. Issue shares are synced incrementally.
 * Filter shares are rewritten whole whenever the list differs, which keeps the new order. Template
 * fields are only created and read here. Automatic shares are not stored; their fields come from
 * project settings. Two static helpers supply default issue fields and a filter's visible columns.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayout;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DisplayFieldManager {
    private final ActiveObjects activeObjects;

    /**
     * These strings are written to SHARE_TYPE. Rows saved under an old value would no longer match
     * the lookups if a value changed.
     */
    public static final String SHARE_TYPE_ISSUE = "issue";
    public static final String SHARE_TYPE_FILTER = "filter";
    public static final String SHARE_TYPE_TEMPLATE = "template";

    public DisplayFieldManager(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Each call returns a new mutable list in the insertion order below, so callers may alter it
     * freely.
     */
    public static List<String> getDefaultDisplayingIssueFieldIds(){
        List<String> defaultDisplayingFieldIds = new ArrayList<>();
        defaultDisplayingFieldIds.add(IssueFieldConstants.UPDATED);
        defaultDisplayingFieldIds.add(IssueFieldConstants.REPORTER);
        defaultDisplayingFieldIds.add(IssueFieldConstants.ASSIGNEE);
        defaultDisplayingFieldIds.add(IssueFieldConstants.DESCRIPTION);
        defaultDisplayingFieldIds.add(IssueFieldConstants.SUMMARY);
        defaultDisplayingFieldIds.add(IssueFieldConstants.CREATED);
        defaultDisplayingFieldIds.add(IssueFieldConstants.PROJECT);
        defaultDisplayingFieldIds.add(IssueFieldConstants.STATUS);

        return defaultDisplayingFieldIds;
    }

    /**
     * Returns the ids of the columns the user sees in the filter's column layout, in layout order.
     * A null user, or any exception from the layout lookup, yields an empty list instead of an
     * error.
     */
    public static List<String> getDisplayingFieldIdsByFilter(SearchRequest filter, ApplicationUser user) {
        try {
            // No Logged in user
            if(user == null) {
                return new ArrayList<String>();
            }

            ColumnLayout columnLayout = ComponentAccessor.getColumnLayoutManager().getColumnLayout(user, filter);
            List<ColumnLayoutItem> columns = columnLayout.getAllVisibleColumnLayoutItems(user);

            List<String> result = new ArrayList<String>();

            for (ColumnLayoutItem item : columns) {
                result.add(item.getId());
            }

            return result;
        }
        catch (Exception exception) {
            return new ArrayList<String>();
        }
    }

    //region issue share

    public DisplayField createDisplayField(IssueShare issueShare, String displayFieldId) throws Exception {
        // Inserts a row tagged SHARE_TYPE_ISSUE under the share's ID. The filter and template
        // overloads differ only in the type they write.
        final DisplayField displayField = activeObjects.create(DisplayField.class,
                new DBParam("SHARE_ID", issueShare.getID()),
                new DBParam("SHARE_TYPE", SHARE_TYPE_ISSUE),
                new DBParam("FIELD_ID", displayFieldId));

        displayField.save();

        return displayField;
    }

    /**
     * Both id and type are matched because all share kinds keep their rows in the same table. The
     * result is a mutable list, empty when nothing matches.
     */
    public List<DisplayField> findDisplayFieldsByShareId(int shareId, String shareType){
        List<DisplayField> result = new ArrayList<DisplayField>();

        DisplayField [] dataResult = activeObjects.find(DisplayField.class,
                Query.select().where("SHARE_ID = ? AND SHARE_TYPE= ?", shareId, shareType));

        if(dataResult.length > 0) {
            result.addAll(Arrays.asList(dataResult));
        }

        return result;
    }

    /**
     * Works in two passes. First it deletes stored rows whose id is missing from the new list,
     * then it inserts new ids not yet stored. Example: stored [summary, status] and new [status,
     * assignee] delete summary, keep status and create assignee. An id repeated in the new list
     * and not stored before is inserted once per occurrence, because existingDisplayFields is not
     * updated inside the loop.
     */
    public void updateDisplayFields(IssueShare issueShare, List<String> newDisplayFields) throws Exception {
        //delete unused display fields
        for (DisplayField displayField : findDisplayFieldsByShareId(issueShare.getID(), SHARE_TYPE_ISSUE)) {
            if(!newDisplayFields.contains(displayField.getFieldId())) {
                activeObjects.delete(displayField);
            }
        }

        // get exist display fields
        List<String> existingDisplayFields = getListOfDisplayFieldIds(issueShare);

        // insert non existing display fields
        for(String displayFieldId : newDisplayFields) {
            if(!existingDisplayFields.contains(displayFieldId)) {
                createDisplayField(issueShare, displayFieldId);
            }
        }
    }

    /**
     * The instanceof check is needed because Java picks overloads by static type. A caller holding
     * a plain IssueShare reference would otherwise never reach the AutomaticShareItem overload.
     * The result is wrapped so it is always a new ArrayList.
     */
    public ArrayList<String> getListOfDisplayFieldIds(IssueShare issueShare){
        if (issueShare instanceof AutomaticShareItem) {
            return new ArrayList<>(getListOfDisplayFieldIds((AutomaticShareItem) issueShare));
        }

        ArrayList<String> displayFields = new ArrayList<String>();

        for (DisplayField displayField : findDisplayFieldsByShareId(issueShare.getID(), SHARE_TYPE_ISSUE)) {
            displayFields.add(displayField.getFieldId());
        }

        return displayFields;
    }

    public List<String> getListOfDisplayFieldIds(AutomaticShareItem issueShare) {
        return issueShare.getShareFields();
    }
    //endregion issue share

    //region filter share

    public DisplayField createDisplayField(FilterShare filterShare, String displayFieldId) throws Exception {
        final DisplayField displayField = activeObjects.create(DisplayField.class,
                new DBParam("SHARE_ID", filterShare.getID()),
                new DBParam("SHARE_TYPE", SHARE_TYPE_FILTER),
                new DBParam("FIELD_ID", displayFieldId));

        displayField.save();

        return displayField;
    }

    /**
     * The lists are compared in order, so the same ids in a different order count as a change.
     * Example: stored [summary, status] and new [status, summary] cause both rows to be deleted
     * and recreated in the new order. Equal lists cause no writes at all.
     */
    public void updateDisplayFields(FilterShare filterShare, List<String> newDisplayFields) throws Exception {
        List<String> existingDisplayFields = getListOfDisplayFieldIds(filterShare);

        if(!existingDisplayFields.equals(newDisplayFields)) {
            // delete all fields
            for (DisplayField displayField : findDisplayFieldsByShareId(filterShare.getID(), SHARE_TYPE_FILTER)) {
                activeObjects.delete(displayField);
            }

            // recreate all fields in the new order
            for(String displayFieldId : newDisplayFields) {
                createDisplayField(filterShare, displayFieldId);
            }
        }
    }

    public List<String> getListOfDisplayFieldIds(FilterShare filterShare){
        List<String> displayFields = new ArrayList<String>();

        for (DisplayField displayField : findDisplayFieldsByShareId(filterShare.getID(), SHARE_TYPE_FILTER)) {
            displayFields.add(displayField.getFieldId());
        }

        return displayFields;
    }
    //endregion filter share

    //region share template

    public DisplayField createDisplayField(ShareTemplate shareTemplate, String displayFieldId) throws Exception {
        final DisplayField displayField = activeObjects.create(DisplayField.class,
                new DBParam("SHARE_ID", shareTemplate.getID()),
                new DBParam("SHARE_TYPE", SHARE_TYPE_TEMPLATE),
                new DBParam("FIELD_ID", displayFieldId));

        displayField.save();

        return displayField;
    }

    /**
     * Reads the field ids saved for a template under SHARE_TYPE_TEMPLATE. The result is empty when
     * the template has none.
     */
    public List<String> getListOfDisplayFieldIds(ShareTemplate shareTemplate){
        List<String> displayFields = new ArrayList<String>();

        for (DisplayField displayField : findDisplayFieldsByShareId(shareTemplate.getID(), SHARE_TYPE_TEMPLATE)) {
            displayFields.add(displayField.getFieldId());
        }

        return displayFields;
    }
    //endregion share template

    public List<DisplayField> findDisplayFieldsByShareType(String shareType){
        List<DisplayField> result = new ArrayList<DisplayField>();

        DisplayField [] dataResult = activeObjects.find(DisplayField.class,
                Query.select().where("SHARE_TYPE= ?", shareType));

        if(dataResult.length > 0) {
            result.addAll(Arrays.asList(dataResult));
        }

        return result;
    }
}
