// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.web.bean;

/**
 * Which page of results a search returns: the first index and how many at most.
 */
public class PagerFilter<T> {
    private final int start;
    private final int max;

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter<?> getUnlimitedFilter() {
        return new PagerFilter<>(0, -1);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
