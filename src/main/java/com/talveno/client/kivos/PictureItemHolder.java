/*
 * Caches a grid cell's layout and icon views, stored as the cell's tag.
 */
package com.talveno.client.kivos;

import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 图片项持有者
 * 用于缓存列表项的视图引用
 */
class PictureItemHolder {
    RelativeLayout itemLayout;
    ImageView icon;
}
