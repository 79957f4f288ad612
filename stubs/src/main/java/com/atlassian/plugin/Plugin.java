// Stand-in for the plug-in framework: only the members this plug-in calls.
package com.atlassian.plugin;

import java.io.InputStream;

public interface Plugin {
    InputStream getResourceAsStream(String name);
}
