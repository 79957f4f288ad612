// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.plugin.webfragment.model;

/**
 * The request data handed to web fragment conditions.
 */
public class JiraHelper {
}
