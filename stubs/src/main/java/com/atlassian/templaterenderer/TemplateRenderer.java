// Stand-in for the template renderer API: only the members this plug-in calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;

    String renderFragment(String fragment, Map<String, Object> context);
}
