package it.velreria.vimar.lib.beans;

/**
 * Stand-in for the panel library's bean: one item that the installer configures (ringtone,
 * function, camera, intercom, door).
 */
public class ConfigurableItemDTO {
	private int id;
	private String value;
	private String targa;
	private String function;
	private String description;
	private String image_name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTarga() {
		return targa;
	}

	public void setTarga(String targa) {
		this.targa = targa;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage_name() {
		return image_name;
	}

	public void setImage_name(String image_name) {
		this.image_name = image_name;
	}
}
