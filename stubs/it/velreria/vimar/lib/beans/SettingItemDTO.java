package it.velreria.vimar.lib.beans;

/**
 * Stand-in for the panel library's bean: the value of one named setting.
 */
public class SettingItemDTO {
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
