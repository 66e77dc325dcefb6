/*
 * One Wi-Fi entry reported by the device: SSID, display text, capabilities and channel.
 */
package com.talveno.client.kivos;

class DeviceResult {
	String ssid;
	String other;
	int capabilities;
	int channel;
}
