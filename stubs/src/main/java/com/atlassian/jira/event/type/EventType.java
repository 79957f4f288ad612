// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.event.type;

/**
 * An issue event type: its id (given when it is stored), name, description and template id.
 */
public class EventType {
    private final Long id;
    private final String name;
    private final String description;
    private final Long templateId;

    public EventType(String name, String description, Long templateId) {
        this(null, name, description, templateId);
    }

    public EventType(Long id, String name, String description, Long templateId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.templateId = templateId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getTemplateId() {
        return templateId;
    }
}
