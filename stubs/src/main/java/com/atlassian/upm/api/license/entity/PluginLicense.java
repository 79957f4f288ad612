// Stand-in for the plug-in licensing API: only the members this plug-in calls.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();

    String getPluginName();
}
