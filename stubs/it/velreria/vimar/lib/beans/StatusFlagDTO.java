package it.velreria.vimar.lib.beans;

/**
 * Stand-in for the panel library's bean: one named flag (status or system) and its value.
 */
public class StatusFlagDTO {
	private String name;
	private int value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
