/*
 * Supplies one page of a picture grid. The constructor copies up to four name and path pairs,
 * starting at pageIndex times four, into PictureEntry items. getView decodes each entry's file
 * into a bitmap. Each cell's layout is tagged with its index in the full arrays, and clicks on it
 * go to the activity.
 */
package com.talveno.client.kivos;

import app.data.model.PictureEntry;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片网格适配器
 * 用于在ViewPager中每页显示最多4张图片
 */
class PictureGridAdapter extends BaseAdapter {
    private String[] names;
    private String[] paths;
    private List items;
    private int selectedPosition;     // 当前选定项
    private Context context;
    private LayoutInflater inflater;
    private int pageIndex;
    private boolean selected;
    final PictureManaActivity activity;
    
    PictureGridAdapter(PictureManaActivity activity, Context context, String[] names, String[] paths, int pageIndex) {
        this.names = null;
        this.paths = null;
        this.activity = activity;
        this.selectedPosition = -1;
        this.selected = false;
        this.context = context;
        this.pageIndex = pageIndex;
        this.names = names;
        this.paths = paths;
        this.items = new ArrayList();
        // For pageIndex 2 with ten paths, i runs 0 and 1 and covers entries 8 and 9, so the last
        // page can hold fewer than four items. A page past the end holds none. names must be at
        // least as long as paths.
        for (int i = 0; i < 4 && pageIndex * 4 + i < paths.length; i++)
            this.items.add(new PictureEntry(this.names[(pageIndex * 4 + i)], this.paths[(pageIndex * 4 + i)]));
        this.inflater = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PictureItemHolder holder;
        // i is the index in the full arrays, so position 3 on page 1 gives 7.
        int i = this.pageIndex * 4 + position;
        if (convertView != null) {
            holder = (PictureItemHolder)convertView.getTag();
        }
        else {
            convertView = this.inflater.inflate(R.layout.langsi_popup_item, null);
            holder = new PictureItemHolder();
            holder.icon = ((ImageView)convertView.findViewById(R.id.langsi_popup_app_icon));
            holder.itemLayout = ((RelativeLayout)convertView.findViewById(R.id.langsi_popup_item_layout));
            convertView.setTag(holder);
        }
        // The bitmap is decoded for every call, so a recycled convertView shows this position's
        // picture.
        Bitmap bitmap = BitmapFactory.decodeFile(((PictureEntry)this.items.get(position)).getPath());
        holder.icon.setImageBitmap(bitmap);
        if (this.selectedPosition == position)
            holder.itemLayout.setBackgroundResource(R.drawable.picturebox);
        // The tag holds the index in the full arrays, not the position on the page, so one
        // listener on the activity serves every page.
        holder.itemLayout.setTag(Integer.valueOf(i));
        holder.itemLayout.setOnClickListener(this.activity);
        return convertView;
    }
}
