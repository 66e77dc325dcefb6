/*
 * Feeds the activity's list of prebuilt page views to a ViewPager. Each page is added at full
 * width and wrapped height when it is instantiated and removed when it is destroyed, and the view
 * itself is the page's key.
 */
package com.talveno.client.kivos;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * 图片分页适配器
 */
class PicturePagerAdapter extends PagerAdapter {
    final PictureManaActivity activity;

    PicturePagerAdapter(PictureManaActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public int getCount() {
        return this.activity.pageViews.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager)container).addView((View)this.activity.pageViews.get(position), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this.activity.pageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        this.activity.viewPager.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Comparing by identity works because instantiateItem returns the same view it added.
        return (view == object);
    }
}
