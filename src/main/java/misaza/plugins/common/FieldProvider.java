/*
 * Gives the Jira navigable fields in two shapes: a list sorted by display name for issue sharing
 * and a map keyed by field id for filter sharing. The field manager is fetched lazily on first use
 * and then reused. Selection by id builds on the sorted list.
 */
package misaza.plugins.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldProvider {
	private FieldManager fieldManager = null;

	public FieldProvider() {
		
	}

	public List<Field> getAllFieldsForIssueShare(final I18nResolver i18nResolver) {
		List<Field> allFields = new ArrayList<Field>();
		Set<NavigableField> navigableFields = this.getFieldManager().getNavigableFields();
		for (Field field : navigableFields) {
			allFields.add(field);
		}
		
		/* Order alphabetically by name */
		Comparator<Field> comparator = new Comparator<Field>() {
		    // String.compareTo is case-sensitive, so names starting with uppercase letters sort
		    // before lowercase ones.
		    public int compare(Field field1, Field field2) {
	    		return field1.getName().compareTo(field2.getName());
		    }
		};
		Collections.sort(allFields, comparator);
		
		return allFields;
	}

	public Map<String, Field> getAllFieldsForFilterShare() {
		Map<String, Field> allFields = new HashMap<String, Field>();
		Set<NavigableField> navigableFields = this.getFieldManager().getNavigableFields();
		for (Field field : navigableFields) {
			// If two fields shared an id, the one put last would remain.
			allFields.put(field.getId(), field);
		}
		return allFields;
	}	
	
	private FieldManager getFieldManager() {
		if (this.fieldManager == null) {
			this.fieldManager = ComponentAccessor.getFieldManager();			
		}
		return this.fieldManager;
	}

	/**
	 * The result keeps the alphabetical order of the full list, not the order of fieldIds. Ids
	 * that match no navigable field are dropped, and a repeated id still gives one field.
	 */
	public List<Field> getFieldsByFieldIds(List<String> fieldIds, final I18nResolver i18nResolver){
		List<Field> allFields = getAllFieldsForIssueShare(i18nResolver);
		List<Field> result = new ArrayList<Field>();
		
		for (Field field : allFields) {
			if (fieldIds.contains(field.getId())){
				result.add(field);
			}
		}
		
		return result;
	}

}
