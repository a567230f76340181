/*
 * Keeps page views removed by destroyItem in a list and hands the most recent one back as
 * convertView when the next page is built. Subclasses only implement getView, which must fill a
 * view for the new position whether it is reused or null.
 */
package com.ali.user.mobile.ui.widget.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter that reuses destroyed page views, like a ListView adapter.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final List<View> mRecycledViews = new ArrayList<View>();

    public RecyclingPagerAdapter() {
    }

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Takes from the end of the list, and gives null when nothing has been recycled, so
        // getView must then create a view.
        View convertView = mRecycledViews.isEmpty() ? null
            : mRecycledViews.remove(mRecycledViews.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The list grows only as pages are destroyed and shrinks as pages are built.
        mRecycledViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Rebuild every page on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
