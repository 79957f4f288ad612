/*
 * Works out which comments of an issue a share exposes, expressing Jira's comment restrictions as
 * visibility options. VisibilityOptionsManager builds each option string and splits it into a type
 * and a value. The option is one of: all users, service desk internal, a project role ID, or a
 * group name. getVisibilityOptions offers the choices suited to the issue's project;
 * getVisibleComments keeps each comment that matches at least one chosen option; and
 * getDisplayText renders a stored option as a label. In service desk projects, a comment is judged
 * by its sd.public.comment property instead of its group or role level.
 */
package misaza.plugins.shareYourJira.common;

import misaza.plugins.common.ProjectManager;
import misaza.plugins.common.VisibilityOptionsManager;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CommentManager 
{
	private final ApplicationProperties applicationProperties;
	private final GroupManager groupManager;
	private final I18nResolver i18nResolver;
	private final VisibilityOptionsManager visibilityOptionsManager;
	
	public final String TYPE_ALL_USERS = "allUsers";
	public final String TYPE_SERVICE_DESK_INTERNAL = "serviceDeskInternal";
	public final String TYPE_PROJECT_ROLE = "projectRole";
	public final String TYPE_GROUP = "group";
	
	public CommentManager(I18nResolver i18nResolver) {
		this.applicationProperties = ComponentAccessor.getApplicationProperties();
		this.groupManager = ComponentAccessor.getGroupManager();
		this.i18nResolver = i18nResolver;
		visibilityOptionsManager = new VisibilityOptionsManager();
	}
	
    public List<Comment> getCommentsByIssue(Issue issue)
    {
        return ComponentAccessor.getCommentManager().getComments(issue);
    }

    /**
     * With no options selected the result is empty, however many comments are passed in.
     * Otherwise, matching comments keep their original order.
     */
    public List<Comment> getVisibleComments(List<Comment> comments, List<String> visibilityOptions, ApplicationUser user) 
    {
    	if (visibilityOptions.size() == 0)
			return new ArrayList<Comment>();
		
    	List<Comment> shownComments = new ArrayList<Comment>();
    	
    	for (Comment comment : comments) {
    		if (isVisible(comment, visibilityOptions, user)) {
    			shownComments.add(comment);
    		}
    	}
    	return shownComments;
    }
    
    private boolean isVisible(Comment comment, List<String> visibilityOptions, ApplicationUser user) 
	{	
		// Comments whose issue or project cannot be resolved are never shown.
		if (comment.getIssue() == null || comment.getIssue().getProjectObject() == null)
			return false;
		
		Project project = comment.getIssue().getProjectObject();
    	
    	// A missing project type key becomes "", so such projects take the non service desk
    	// branch.
    	String projectTypeKey = project.getProjectTypeKey() == null ? "" : project.getProjectTypeKey().getKey();
    	
    	for(String visibilityOption : visibilityOptions) {
			
			String type = visibilityOptionsManager.getVisibilityOptionType(visibilityOption);
	        String value = visibilityOptionsManager.getVisibilityOptionValue(visibilityOption);
	        
	        // In a service desk project only the all users and internal types can match. Group and
	        // role options never show a comment there.
	        if (projectTypeKey.equals("service_desk")) {
	        	if (type.equals(TYPE_ALL_USERS)) {
	        		// All users shows only comments that are not internal, while the internal type
	        		// shows only internal ones; selecting both shows every comment.
	        		if (!isInternalServiceDeskComment(comment, user))
	        			return true;
	        	}
	        	else if (type.equals(TYPE_SERVICE_DESK_INTERNAL)) {
	        		if (isInternalServiceDeskComment(comment, user))
	        			return true;
	        	}
	        }
	        else {
	        	if (type.equals(TYPE_ALL_USERS))
	    		{
	    			// Outside service desk projects, all users matches only unrestricted comments,
	    			// meaning those with neither a group level nor a role level.
	    			if (comment.getGroupLevel() == null && comment.getRoleLevelId() == null)
	    				return true;
	    		}
	    		else if (type.equals(TYPE_GROUP))
	    		{
	    			// A group option matches only a comment restricted to exactly that group name.
	    			if (comment.getGroupLevel() != null && comment.getGroupLevel().equals(value))
	    				return true;
	    		}
	    		else if (type.equals(TYPE_PROJECT_ROLE))
	    		{
	    			// The role level ID is compared as a string; for example, option value "10002"
	    			// matches a comment with role level 10002.
	    			if (comment.getRoleLevelId() != null && comment.getRoleLevelId().toString().equals(value))
	    				return true;
	    		}	
	        }		        
		}
    	return false;
	}

    /**
     * List form of the options for the given user. Group options are added only when the
     * jira.comment.level.visibility.groups application option is on.
     */
    @Deprecated
    public List<String> getVisibilityOptions(Issue issue, ApplicationUser user)
    {
        List<String> visibilityOptions = new ArrayList<String>();

        // Option: all users
        visibilityOptions.add(visibilityOptionsManager.buildVisibilityOption(this.TYPE_ALL_USERS));

        // Service desk projects offer only all users and internal options; other projects get role
        // and group options instead.
        if (ProjectManager.isServiceDeskProject(issue.getProjectObject())) {
        	// Option: Service Desk Agents and Users
        	visibilityOptions.add(visibilityOptionsManager.buildVisibilityOption(this.TYPE_SERVICE_DESK_INTERNAL));
        }
        else {
        	// Option: Project Roles
            List <String> projectRolesVisibilityOptions = getProjectRolesVisibilityOptions(user, issue.getProjectObject());
            if (projectRolesVisibilityOptions.size() > 0)
                visibilityOptions.addAll(projectRolesVisibilityOptions);
            
            // Option: Groups
            List <String> groupsVisibilityOptions = getGroupsVisibilityOptions(user);
            if (groupsVisibilityOptions.size() > 0)
                visibilityOptions.addAll(groupsVisibilityOptions);
        }
        return visibilityOptions;
    }

    /**
     * JSON form for a picker, built for the logged-in user rather than a passed-in one; each entry
     * pairs the stored option id with a display name. Here groups come straight from the group
     * manager, without the application option check that getGroupsVisibilityOptions applies.
     */
    public JSONArray getVisibilityOptions(Issue issue) throws JSONException
    {
    	ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        JSONArray visibilityOptions = new JSONArray();
        
        // All users
        visibilityOptions.put(new JSONObject()
        							.put("id", visibilityOptionsManager.buildVisibilityOption(this.TYPE_ALL_USERS))
        							.put("name", i18nResolver.getText("misaza-syj-visibility-option-all")));

        if (ProjectManager.isServiceDeskProject(issue.getProjectObject())) {
        	// Service Desk Agents and Users option
        	visibilityOptions.put(new JSONObject()
        								.put("id", visibilityOptionsManager.buildVisibilityOption(this.TYPE_SERVICE_DESK_INTERNAL))
        							    .put("name", i18nResolver.getText("misaza-syj-visibility-option-service-desk")));
        }
        else {        	
        	// Project roles
        	Collection<ProjectRole> projectRoles = ProjectManager.getRoles(user, issue.getProjectObject());
        	for (ProjectRole projectRole : projectRoles) {
        		visibilityOptions.put(new JSONObject()
        									.put("id", visibilityOptionsManager.buildVisibilityOption(this.TYPE_PROJECT_ROLE, projectRole.getId().toString()))
        									.put("name", projectRole.getName()));        	
        	}
        	
        	// Groups
        	Collection<Group> groupsVisibilityOptions = groupManager.getGroupsForUser(user);
        	if (groupsVisibilityOptions.size() > 0) {
        		for (Group group : groupsVisibilityOptions) {
        			visibilityOptions.put(new JSONObject()
        										.put("id", visibilityOptionsManager.buildVisibilityOption(this.TYPE_GROUP, group.getName()))
        										.put("name", group.getName()));        	
        		}
        	}
        }
        return visibilityOptions;
    }
    
    private List<String> getProjectRolesVisibilityOptions(ApplicationUser user, Project project)
    {
       List<String> result = new ArrayList<String>();

        Collection<ProjectRole> projectRoles = ProjectManager.getRoles(user, project);

        for(ProjectRole projectRole : projectRoles)
        {
            result.add(visibilityOptionsManager.buildVisibilityOption(this.TYPE_PROJECT_ROLE, projectRole.getId().toString()));
        }

        return result;
    }

    private List<String> getGroupsVisibilityOptions(ApplicationUser user)
    {
        List<String> result = new ArrayList<String>();
        // When group-level comment visibility is turned off in Jira's application options, no
        // group options are offered.
        if(!applicationProperties.getOption("jira.comment.level.visibility.groups"))
            return result;

        Collection<Group> groups = groupManager.getGroupsForUser(user);
        for(Group group : groups)
        {
            result.add(visibilityOptionsManager.buildVisibilityOption(this.TYPE_GROUP, group.getName()));
        }

        return result;
    }
    
    /**
     * The project decides the label for all users: in a service desk project that option means
     * comments visible to customers, so the external label is used.
     */
    public String getDisplayText(String visibilityOption, Project project) 
    {
    	String type = visibilityOptionsManager.getVisibilityOptionType(visibilityOption);
        String value = visibilityOptionsManager.getVisibilityOptionValue(visibilityOption);
        
        if (type.equals(this.TYPE_ALL_USERS))
        {
        	if (project.getProjectTypeKey() != null && project.getProjectTypeKey().getKey().equals("service_desk"))
        		return i18nResolver.getText("misaza-sjy-comment-visibility-service-desk-external");
        	else
        		return i18nResolver.getText("misaza-sjy-comment-visibility-all-users");
        }
            
        if (type.equals(this.TYPE_SERVICE_DESK_INTERNAL))
        {
            return i18nResolver.getText("misaza-sjy-comment-visibility-service-desk-internal");
        }
        
        if (type.equals(this.TYPE_GROUP))
        {
        	// A group or role that can no longer be found displays as the raw stored value. A
        	// non-numeric role value makes Long.parseLong throw.
        	Group group = groupManager.getGroup(value);
        	if (group == null)
        		return value;
        	
        	return group.getName();
        }
        
        if (type.equals(this.TYPE_PROJECT_ROLE))
        {
        	ProjectRole projectRole = ProjectManager.getProjectRoleById(Long.parseLong(value));
        	if (projectRole == null)
        		return value;
        	
        	return projectRole.getName();
        }
        
        // Unrecognized option types display as an empty string.
        return "";
    }
    
    /**
     * Reads the sd.public.comment property as the given user. A comment counts as internal when
     * the property is absent, when its JSON fails to parse, or when it has no boolean internal
     * field. Doubtful comments therefore stay out of the all users view.
     */
    private boolean isInternalServiceDeskComment(Comment comment, ApplicationUser user)
    {
    	CommentPropertyService commentPropertyService = ComponentAccessor
    			.getComponent(CommentPropertyService.class);
    	
    	EntityProperty commentProperty = commentPropertyService.getProperty(user, comment.getId(), "sd.public.comment")
    			.getEntityProperty().getOrNull();
    	
    	if (commentProperty == null)
    		return true;
    	
    	try {
    		String jsonString = commentProperty.getValue();
    		JSONObject json = new JSONObject(jsonString);
    		return json.getBoolean("internal");
    	}
    	catch (Exception exception) {
    		return true;
    	}
    }
}
