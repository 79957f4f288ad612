/*
 * Picks the search service bridge that fits the running Jira, using the major version read once in
 * the constructor from the build info component. Version 8 and later get the 8 bridge, and older
 * versions get the 7 bridge.
 */
package misaza.plugins.bridge;

import misaza.plugins.searchService.SearchServiceBridge;
import misaza.plugins.searchService.SearchServiceBridge7;
import misaza.plugins.searchService.SearchServiceBridge8;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;

public class BridgeManager {
	private BuildUtilsInfo buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
	private int majorVersion;

	public BridgeManager(){
		int[] versionNumbers = buildUtilsInfo.getVersionNumbers();
		// The first version number is taken as the major version.
		majorVersion = versionNumbers[0];
	}
	
	public SearchServiceBridge getSearchService(){
		// Each call builds a new bridge instance.
		if (majorVersion >= 8){
			return new SearchServiceBridge8();
		}else{
			return new SearchServiceBridge7();
		}
	}
}
