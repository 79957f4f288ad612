/*
 * Reads this plugin's bundle name and version from its manifest.
 */
package misaza.plugins.common;

import com.jcabi.manifests.Manifests;

public class PluginInfoProvider {

	public String readKey() {
		return Manifests.read("Bundle-Name");
	}
	
	public String readVersion() {
		return Manifests.read("Bundle-Version");
	}
}
