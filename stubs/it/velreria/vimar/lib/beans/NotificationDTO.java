package it.velreria.vimar.lib.beans;

/**
 * Stand-in for the panel library's bean: the notification that one module shows on the panel.
 */
public class NotificationDTO {
	private String moduleName;
	private String description;
	private String timestamp;
	private int display;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}
}
