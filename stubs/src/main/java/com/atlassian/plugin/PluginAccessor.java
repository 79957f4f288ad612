// Stand-in for the plug-in framework: only the members this plug-in calls.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);
}
