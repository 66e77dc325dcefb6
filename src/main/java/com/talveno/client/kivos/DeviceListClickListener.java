/*
 * Handles clicks on device list rows, reading the row's Map from the clicked view's tag. A
 * snapshot click opens DeviceLiveActivity with the entry's position_of_data. An indicator click
 * toggles the have_clicked_once confirm step. A confirm_delete click removes the device through
 * the deviceManager and drops it from deviceList before the adapter redraws.
 */
package com.talveno.client.kivos;

import android.content.Intent;
import android.view.View;
import android.view.ViewParent;

import java.util.Map;

class DeviceListClickListener implements View.OnClickListener {
    final DevicesListActivity activity;

    DeviceListClickListener(DevicesListActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            default:
            
            break;

            case R.id.snapshot:
                Map dataMap = (Map) v.getTag();
                Intent deviceDetailIntent = new Intent(this.activity, DeviceLiveActivity.class);
                deviceDetailIntent.putExtra("position_of_data", (Integer) dataMap.get("position_of_data"));
                this.activity.startActivity(deviceDetailIntent);
            break;

            case R.id.indicator:// 点击删除按钮
                // Walks up the parents to the row whose tag is the ItemViewHolder, since the
                // indicator's own tag is the data Map.
                ItemViewHolder viewHolder = null;
                ViewParent p = v.getParent();
                while (p != null) {
                    if ((p instanceof View)) {
                        Object tag = ((View) p).getTag();
                        if ((tag instanceof ItemViewHolder)) {
                            viewHolder = (ItemViewHolder) tag;
                            break;
                        }
                    }
                    p = p.getParent();
                }
                Map dataMap1  = (Map) v.getTag();
                Boolean haveCLickedOnce = (Boolean) dataMap1.get("have_clicked_once");
                
                // A second click on the indicator cancels the confirm step and restores the row; a
                // first click marks the entry and shows the delete panel.
                if ((haveCLickedOnce != null) && (haveCLickedOnce.booleanValue()))
                {
                    dataMap1.remove("have_clicked_once");
                    viewHolder.indicator.setBackgroundResource(R.drawable.remove1);
                    viewHolder.confirmDeletePanel.setVisibility(View.GONE);
                    viewHolder.otherPanel.setVisibility(View.VISIBLE);
                }
                else
                {
                    // The flag lives in the data Map, so DeviceListAdapter shows the same state
                    // when the row is rebound.
                    dataMap1.put("have_clicked_once", true);
                    v.setBackgroundResource(R.drawable.remove2);
                    if (viewHolder != null) {
                        viewHolder.confirmDeletePanel.setVisibility(View.VISIBLE);
                        viewHolder.otherPanel.setVisibility(View.GONE);
                    }

                }
            break;
            
            case R.id.confirm_delete://确认删除
                Map dataMap2 = (Map) v.getTag();
                String devId = (String) dataMap2.get("dev_id");
                // Removes the stored device and its session before dropping it from the list.
                this.activity.deviceManager.deleteCamera(devId);
                this.activity.deviceManager.disconnectDevice(devId);
                
                // List removal matches by equals, so the first entry equal to dataMap2 is removed.
                this.activity.deviceList.remove(dataMap2);
                if (this.activity.deviceAdapter != null) {
                    this.activity.deviceListView.setVisibility(View.GONE);
                    this.activity.deviceAdapter.notifyDataSetChanged();
                    this.activity.deviceListView.setVisibility(View.VISIBLE);
                }
            break;
        }
    }
}
