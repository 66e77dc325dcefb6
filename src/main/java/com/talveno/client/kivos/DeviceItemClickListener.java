/*
 * Click handler tied to one row position of DeviceListAdapter, dispatching on the clicked view's
 * id. A snapshot tap opens DeviceLiveActivity when the device has a handle and otherwise shows an
 * offline toast. An indicator tap toggles between the delete-confirmation panel and the normal
 * panel, keeping the state in the row's map under "have_clicked_once". Confirming removes the
 * camera from the database, the SDK connection and the on-screen list, then refreshes in the
 * background.
 */
package com.talveno.client.kivos;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import java.util.Map;

class DeviceItemClickListener implements View.OnClickListener
{
     final DeviceListAdapter owner;
    private final int position;

    DeviceItemClickListener(DeviceListAdapter adapter, int position)
    {
        super();
        this.owner = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.snapshot:
                handleSnapshotClick();
                break;
            case R.id.indicator:
                handleIndicatorClick(v);
                break;
            case R.id.confirm_delete:
                handleConfirmDelete();
                break;
            default:
                break;
        }
    }

    private void handleSnapshotClick() {
        // Taps are ignored unless the activity is resumed.
        if (!owner.activity.resumed) {
            return;
        }
        Map device = (Map) owner.activity.deviceList.get(position);
        String devId = (String) device.get("dev_id");
        int handle = owner.activity.deviceManager.getHandle(devId);
        // getHandle returns -1 for a device with no live connection, which counts as offline.
        if (handle >= 0) {
            Intent intent = new Intent(owner.activity, DeviceLiveActivity.class);
            intent.putExtra("position_of_data", position);
            owner.activity.startActivity(intent);
        } else {
            Toast toast = Toast.makeText(owner.activity,
                    owner.activity.getString(R.string.offline), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void handleIndicatorClick(View clicked) {
        // Walk up the view tree to find the holder
        android.view.ViewParent parent = clicked.getParent();
        ItemViewHolder holder = null;
        while (parent != null) {
            if (parent instanceof View) {
                Object tag = ((View) parent).getTag();
                if (tag instanceof ItemViewHolder) {
                    holder = (ItemViewHolder) tag;
                    break;
                }
            }
            parent = parent.getParent();
        }
        Map device = (Map) owner.activity.deviceList.get(position);
        // The expanded state is stored in the row's data map, not in the view; absent or false
        // means collapsed.
        Boolean expanded = (Boolean) device.get("have_clicked_once");

        if (expanded == null || !expanded) {
            device.put("have_clicked_once", true);
            clicked.setBackgroundResource(R.drawable.remove2);
            if (holder != null) {
                holder.confirmDeletePanel.setVisibility(View.VISIBLE);
                holder.otherPanel.setVisibility(View.GONE);
            }
        } else {
            device.remove("have_clicked_once");
            holder.indicator.setBackgroundResource(R.drawable.remove1);
            holder.confirmDeletePanel.setVisibility(View.GONE);
            holder.otherPanel.setVisibility(View.VISIBLE);
        }
    }

    private void handleConfirmDelete() {
        // The database row is deleted before the device is disconnected, and the list entry is
        // removed before the background refresh starts.
        Map device = (Map) owner.activity.deviceList.get(position);
        String devId = (String) device.get("dev_id");
        owner.activity.deviceManager.deleteCamera(devId);
        owner.activity.deviceManager.disconnectDevice(devId);
        owner.activity.deviceManager.pushClient.sendPing();
        owner.activity.deviceList.remove(device);
        owner.activity.deviceManager.refreshDevices(false);
        if (owner.activity.deviceAdapter != null) {
            // The adapter is refreshed only when it exists, with the list view hidden around
            // notifyDataSetChanged.
            owner.activity.deviceListView.setVisibility(View.GONE);
            owner.activity.deviceAdapter.notifyDataSetChanged();
            owner.activity.deviceListView.setVisibility(View.VISIBLE);
        }
    }

}
