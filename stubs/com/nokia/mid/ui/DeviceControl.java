package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device control, which no registry serves. The backlight is a
 * device: this only records the last setting asked for.
 */
public final class DeviceControl {
	public static int lightNumber;
	public static int lightLevel;

	private DeviceControl() {
	}

	public static void setLights(int num, int level) {
		lightNumber = num;
		lightLevel = level;
	}
}
