// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    List<Project> getProjects();

    Project getProjectObj(Long id);
}
