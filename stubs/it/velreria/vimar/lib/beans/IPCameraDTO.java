package it.velreria.vimar.lib.beans;

/**
 * Stand-in for the panel library's bean: an IP camera as its JSON configuration describes it.
 */
public class IPCameraDTO {
	private String name;
	private String camCodec;
	private String networkProtocol;
	private String username;
	private String password;
	private String ipAddress;
	private String ipPort;
	private String width;
	private String height;
	private int channel;
	private int elvoxStreamIndex;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCamCodec() {
		return camCodec;
	}

	public void setCamCodec(String camCodec) {
		this.camCodec = camCodec;
	}

	public String getNetworkProtocol() {
		return networkProtocol;
	}

	public void setNetworkProtocol(String networkProtocol) {
		this.networkProtocol = networkProtocol;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpPort() {
		return ipPort;
	}

	public void setIpPort(String ipPort) {
		this.ipPort = ipPort;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getElvoxStreamIndex() {
		return elvoxStreamIndex;
	}

	public void setElvoxStreamIndex(int elvoxStreamIndex) {
		this.elvoxStreamIndex = elvoxStreamIndex;
	}
}
