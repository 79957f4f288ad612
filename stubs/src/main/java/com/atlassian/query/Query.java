// Stand-in for the query API: only the members this plug-in calls.
package com.atlassian.query;

public interface Query {
}
