/*
 * Runs off the UI thread to fetch every stored device id through the activity's CameraManager,
 * normalizing each to lower case without hyphens (e.g. "ABCD-1234" becomes "abcd1234").
 */
package com.talveno.client.kivos;

import java.util.ArrayList;

class DeviceIdLoader implements Runnable
{

    final AddDeviceActivity activity;

    DeviceIdLoader(AddDeviceActivity addDeviceActivity)
    {
        activity = addDeviceActivity;
    }

    @Override
    public void run()
    {
        ArrayList deviceIds = activity.cameraManager.listDeviceIds();
        ArrayList normalizedIds = new ArrayList();
        for(java.util.Iterator iterator = deviceIds.iterator(); iterator.hasNext();)
        {
            String deviceId = (String)iterator.next();
            String normalized = deviceId.toLowerCase().replaceAll("-", "");
            normalizedIds.add(normalized);
        }

        // The whole list is replaced in one assignment instead of being changed in place.
        activity.deviceIdList = normalizedIds;
    }
}
