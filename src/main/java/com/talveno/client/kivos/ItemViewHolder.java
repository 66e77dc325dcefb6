/*
 * Holds one device row's child views; handleIndicatorClick finds it as the tag of an ancestor of
 * the clicked view.
 */
package com.talveno.client.kivos;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder
{

    ImageView snapshotImage;
    ViewGroup otherPanel;
    ViewGroup confirmDeletePanel;
    ImageView indicator;
    TextView stateText;
    TextView nameText;
    ViewGroup textPanel;
    ImageView settingsIcon;
    ImageView favoriteIcon;
    TextView confirmDeleteText;
}
