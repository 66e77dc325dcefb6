package com.talveno.client.kivos;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached child views of one device row, stored as the row view's tag.
 */
class ItemViewHolder
{

    ImageView arrowIcon;
    ViewGroup deletePanel;
    ViewGroup detailPanel;
    ImageView indicator;
    TextView infoText;
    TextView nameText;
    ViewGroup onlinePanel;
    ImageView signalIcon;
    ImageView statusIcon;
    TextView countText;
}
