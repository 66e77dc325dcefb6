/*
 * Callbacks the camera manager fires after a device list refresh and after a connect attempt
 * finishes.
 */
package com.talveno.client.kivos;

import java.util.List;
import java.util.Map;

public interface DeviceListCallback {

    void onDevicesRefreshed(boolean changed, List<Map<String, String>> deviceList);

    void onConnectFinished();
}
