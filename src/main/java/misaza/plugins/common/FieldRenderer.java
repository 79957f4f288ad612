/*
 * Turns Jira issue data into HTML fragments for display: a field's column view, attachment and
 * comment lists via Velocity templates, and field names or column headings. Jira managers and the
 * base URL come from the component accessor at construction, while the i18n resolver, template
 * renderer and date formatter factory are passed in. Each renderer catches exceptions and returns
 * the exception message or an empty string, so one failing field does not stop a page from
 * rendering.
 */
package misaza.plugins.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FieldRenderer {

	private final I18nResolver i18nResolver;
	private final FieldManager fieldManager;
	private final FieldLayoutManager fieldLayoutManager;
	private final ApplicationProperties applicationProperties;
	private final TemplateRenderer templateRenderer;
	private final DateTimeFormatterFactory dateTimeFormatterFactory;
		
	public FieldRenderer(I18nResolver i18nResolver, TemplateRenderer templateRenderer, DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.i18nResolver = i18nResolver;
		this.fieldManager = ComponentAccessor.getFieldManager();
		this.fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();
		this.applicationProperties = ComponentAccessor.getApplicationProperties();
		this.templateRenderer = templateRenderer;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
	}

	/**
	 * Non-navigable ids give "". Otherwise the field's layout item for the issue's field layout is
	 * passed with the default Velocity parameters to the field's own column view rendering.
	 */
	public String renderValue(String fieldId, Issue issue, String token, int shareId) {
		Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		try {
			if (!this.fieldManager.isNavigableField(fieldId)) return "";
			NavigableField navigableField = this.fieldManager.getNavigableField(fieldId);
			FieldLayoutItem fieldLayoutItem = this.fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem(fieldId);
			return navigableField.getColumnViewHtml(fieldLayoutItem, context, issue);
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * An empty list gives "" without rendering the template. The base URL, attachments, token and
	 * share id are the values the attachment template reads.
	 */
	public String renderAttachmentsField(List<Attachment> attachments, String token, int shareId) {
		try {
			if (attachments.size() == 0) {
				return "";
			}
			Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
			context.put("baseUrl", this.getBaseUrl());
			context.put("attachments", attachments);
			context.put("token", token);
			context.put("shareId", shareId);
			StringWriter writer = new StringWriter();
		    this.templateRenderer.render("templates/common/attachmentField.vm",context, writer);
		    return writer.toString();
		} catch (Exception e) {
			return e.getMessage();
		}
	}	
	
	/**
	 * The caller's list is sorted in place, oldest comment first, before it goes to the template.
	 */
	public String renderCommentsField(List<Comment> comments) {
		try {
			if (comments.size() == 0) {
				return "";
			}
			/* Order by creation date */
	    	Collections.sort(comments, new Comparator<Comment>() {
			    public int compare(Comment comment1, Comment comment2) {
			        return comment1.getCreated().compareTo(comment2.getCreated());
			    }
			});		
			Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
			context.put("comments", comments);
			// Dates are formatted for the logged-in user, and the wiki renderer lets the template
			// render comment bodies as wiki markup.
			context.put("formatter", this.dateTimeFormatterFactory.formatter().forLoggedInUser());
			context.put("wikiRenderer", ComponentAccessor.getRendererManager().getRendererForType("atlassian-wiki-renderer"));

			StringWriter writer = new StringWriter();
		    this.templateRenderer.render("templates/common/commentField.vm",context, writer);
		    return writer.toString();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	
	/**
	 * Any failure, such as an unknown id that leaves the field null, gives "".
	 */
	public String renderName(String fieldId) {
		try {
			NavigableField field = ComponentAccessor.getFieldManager().getNavigableField(fieldId);
	        return field.getName();
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Only issue type and priority are shortened, to their first character, so "Priority" becomes
	 * "P". The shortenIfAllowed flag must not be null, because it is unboxed in the condition. An
	 * empty name is never shortened.
	 */
	public String renderName(String fieldId, Boolean shortenIfAllowed) {
		String name = renderName(fieldId);
		if (name.length() > 0 && shortenIfAllowed && (fieldId.equals("issuetype") || fieldId.equals("priority"))) {
			name = name.substring(0, 1);
		}
		return name;
	}

	
	/**
	 * The field's column heading key is translated through the i18n resolver, and any failure
	 * gives "".
	 */
	public String renderColumnName(String fieldId) {
		try {
			NavigableField field = ComponentAccessor.getFieldManager().getNavigableField(fieldId);
			return this.i18nResolver.getText(field.getColumnHeadingKey());

		} catch (Exception e) {
			return "";
		}
	}
	
	private String getBaseUrl() {
		return this.applicationProperties.getString("jira.baseurl");
	}

}
