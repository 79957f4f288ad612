/*
 * Encodes a visibility option as one string, the type alone or type and value joined by "__", and
 * splits such strings back.
 */
package misaza.plugins.common;

import javax.annotation.Nullable;

public class VisibilityOptionsManager {

	public VisibilityOptionsManager() {

	}

	public String buildVisibilityOption(String type) {
		return buildVisibilityOption(type, null);
	}

	/**
	 * A null or empty value gives the bare type, so ("group", "dev") gives "group__dev" and
	 * ("all", null) gives "all".
	 */
	public String buildVisibilityOption(String type, @Nullable String value) {
		if (value == null || value.isEmpty()) {
			return type;
		}else {
			return type + "__" + value;
		}
	}

	/**
	 * A null or empty option gives "", and "group__dev" gives "group".
	 */
	public String getVisibilityOptionType(String visibilityOption) {
		if (visibilityOption == null || visibilityOption.isEmpty()) {
			return "";
		}
		if (!visibilityOption.contains("__")) {
			return visibilityOption;
		}else {
			return visibilityOption.split("__")[0];
		}
	}

	public String getVisibilityOptionValue(String visibilityOption) {
		if (visibilityOption == null || visibilityOption.isEmpty()) {
			return "";
		}
		if (!visibilityOption.contains("__")) {
			return visibilityOption;
		}else {
			return visibilityOption.split("__")[1];
		}
	}
}
