// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A URL made of a base and encoded query parameters.
 */
public class UrlBuilder {
    private final StringBuilder url;
    private boolean hasParameters;

    public UrlBuilder(String base, boolean snippet) {
        this.url = new StringBuilder(base);
        this.hasParameters = base.contains("?");
    }

    public UrlBuilder addParameter(String name, Object value) {
        url.append(hasParameters ? '&' : '?')
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        hasParameters = true;
        return this;
    }

    public String asUrlString() {
        return url.toString();
    }
}
