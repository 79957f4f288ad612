// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.util.json;

/**
 * A JSON array, handing the work on to org.json.
 */
public class JSONArray extends org.json.JSONArray {
    @Override
    public JSONArray put(Object value) {
        super.put(value);
        return this;
    }
}
