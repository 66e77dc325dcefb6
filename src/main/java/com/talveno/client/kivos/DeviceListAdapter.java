/*
 * Backs the device list view from the activity's deviceList, where each entry is a Map keyed by
 * strings such as dev_id, cam_name, favorite, snapshot1 and have_clicked_once. getView reuses
 * inflated rows through an ItemViewHolder stored as the view tag. It binds one click listener per
 * row and sets visibility from the activity's editMode and the entry's delete-confirmation flag.
 * The status text comes from the activity's deviceManager by device id.
 */
package com.talveno.client.kivos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

class DeviceListAdapter extends BaseAdapter {
    final DevicesListActivity activity;

    DeviceListAdapter(DevicesListActivity activity) {
        this.activity = activity;
    }

    public int getCount() {
        return this.activity.deviceList.size();
    }

    public Object getItem(int position) {
        return this.activity.deviceList.get(position);
    }

    public long getItemId(int position) {
        // Positions double as ids, so an id shifts when an earlier entry is removed.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new listener per call carries this row's position, since a recycled view may last have
        // shown another row.
        DeviceItemClickListener itemClickListener = new DeviceItemClickListener(this, position);

        Map dataMap = (Map) this.activity.deviceList.get(position);

        // Views are inflated and looked up only for a new row; a recycled row already carries its
        // holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.list_device_item, null, false);
            ItemViewHolder holder = new ItemViewHolder();

            holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
            holder.snapshotImage = (ImageView) convertView.findViewById(R.id.snapshot);
            holder.nameText = (TextView) convertView.findViewById(R.id.camera_name);
            holder.stateText = (TextView) convertView.findViewById(R.id.state);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favorites);
            holder.settingsIcon = (ImageView) convertView.findViewById(R.id.settings);
            
            holder.textPanel = (ViewGroup) convertView.findViewById(R.id.txt_layout);
            holder.confirmDeletePanel = (ViewGroup) convertView.findViewById(R.id.del_layout);
            holder.otherPanel = (ViewGroup) convertView.findViewById(R.id.other_layout);
            holder.confirmDeleteText = (TextView) convertView.findViewById(R.id.confirm_delete);
            
            convertView.setTag(holder);
        }
        
        ItemViewHolder holder = (ItemViewHolder) convertView.getTag();

        // Listeners are reset on every bind because a recycled row's previous listener holds its
        // old position.
        holder.indicator.setOnClickListener(itemClickListener);
        holder.snapshotImage.setOnClickListener(itemClickListener);
        holder.nameText.setOnClickListener(itemClickListener);
        holder.stateText.setOnClickListener(itemClickListener);
        holder.favoriteIcon.setOnClickListener(itemClickListener);
        holder.confirmDeleteText.setOnClickListener(itemClickListener);

        String devId = (String) dataMap.get("dev_id");
        String camName = (String) dataMap.get("cam_name");
        Integer isFavorite = (Integer) dataMap.get("favorite");

        if (this.activity.editMode) {
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }
        
        // snapshot1 holds encoded image bytes, which are decoded to a new bitmap on each bind;
        // without them a default image is shown.
        Object object = dataMap.get("snapshot1");
        if (object != null) {
            byte[] snapShot = (byte[]) object;
            Bitmap snapshotBitmap = BitmapFactory.decodeByteArray(snapShot, 0, snapShot.length);
            holder.snapshotImage.setImageBitmap(snapshotBitmap);
        } else {
            holder.snapshotImage.setImageResource(R.drawable.www_dev);
        }

        if (camName != null) {
            holder.nameText.setText(camName);
        } else {
            holder.nameText.setText("");
        }

        // Only the Integer 1 marks a favorite; null or any other value hides the icon while
        // keeping its space (INVISIBLE).
        if ((isFavorite != null) && (isFavorite.intValue() == 1)) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
        }
        
        // NOTE: 提供 devId 拿状态码
        holder.stateText.setText(this.activity.deviceManager.getStatus(devId));

        Boolean cliked = (Boolean) dataMap.get("have_clicked_once");
        
        // A row in the confirm step shows the second remove image and the delete panel in place of
        // the other panel. Every other row is reset, so a recycled row drops a stale confirm
        // state.
        if ((cliked != null) && (cliked.booleanValue())) {
            holder.indicator.setBackgroundResource(R.drawable.remove2);
            holder.confirmDeletePanel.setVisibility(View.VISIBLE);
            holder.otherPanel.setVisibility(View.GONE);
        } else {
            holder.indicator.setBackgroundResource(R.drawable.remove1);
            holder.confirmDeletePanel.setVisibility(View.GONE);
            holder.otherPanel.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
