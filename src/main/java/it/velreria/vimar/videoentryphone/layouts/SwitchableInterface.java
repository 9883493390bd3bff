/*
 * Contract for swappable panels: display name, save hook, teardown.
 */
package it.velreria.vimar.videoentryphone.layouts;

public interface SwitchableInterface {
	
	String getName();
	void saveChanges();
	void destroy();
}
