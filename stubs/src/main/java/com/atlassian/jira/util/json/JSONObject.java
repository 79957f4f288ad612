// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.util.json;

/**
 * A JSON object, handing the work on to org.json.
 */
public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
