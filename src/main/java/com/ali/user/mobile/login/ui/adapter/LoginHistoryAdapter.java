/*
 * Backs an autocomplete dropdown with two lists: mSource holds every history item and mShown holds
 * the ones the last filter kept. getView draws mShown as single-line rows, masks HistoryAccount
 * names, and attaches the caller's listeners with the item in the tag. The filter matches the
 * typed prefix against the unmasked names and swaps in the result when it publishes.
 */
package com.ali.user.mobile.login.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.utils.AccountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dropdown adapter of the login history; rows carry their item in the view tag.
 */
public class LoginHistoryAdapter<T> extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final View.OnClickListener mClickListener;
    private final View.OnLongClickListener mLongClickListener;
    /**
     * The list the caller passed, held by reference; filtering reads a copy of it.
     */
    private List<T> mSource;
    /**
     * What getCount, getItem and getView use; each filter result replaces it.
     */
    private List<T> mShown;
    private Filter mFilter;

    public LoginHistoryAdapter(Context context, View.OnClickListener clickListener,
                               View.OnLongClickListener longClickListener, List<T> list) {
        mContext = context;
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
        afterDeleteHistory(list);
    }

    // Replaces the source list, e.g. after an account was deleted
    public void afterDeleteHistory(List<T> list) {
        // A null list becomes an empty one, and the shown list is reset to all items, so a filter
        // typed before this call no longer applies until filtering runs again. No change is
        // notified here.
        mSource = list == null ? new ArrayList<T>() : list;
        mShown = new ArrayList<T>(mSource);
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public T getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when filtering moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row;
        // Only a TextView is reused; any other recycled view is ignored and a new row is built.
        if (convertView instanceof TextView) {
            row = (TextView) convertView;
        } else {
            row = createRow();
        }
        T item = getItem(position);
        row.setText(displayName(item));
        // Listeners get the item from the tag, not from a position.
        row.setTag(item);
        row.setOnClickListener(mClickListener);
        row.setOnLongClickListener(mLongClickListener);
        return row;
    }

    private TextView createRow() {
        // Sizes are given in dp and scaled by density: at 2.0 the side padding is 32 px and the
        // row 96 px tall, with fractions cut off by the int cast.
        float density = mContext.getResources().getDisplayMetrics().density;
        TextView row = new TextView(mContext);
        row.setId(R.id.name);
        row.setSingleLine(true);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Opaque dark grey in ARGB.
        row.setTextColor(0xFF333333);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        row.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        return row;
    }

    /**
     * HistoryAccount rows show the masked name; any other item shows its toString, and a null one
     * shows the text "null".
     */
    private static String displayName(Object item) {
        if (item instanceof HistoryAccount) {
            return AccountUtil.hideAccount(((HistoryAccount) item).userInputName);
        }
        return String.valueOf(item);
    }

    /**
     * Unmasked, so filtering matches what the user really typed rather than the masked text.
     */
    private static String filterName(Object item) {
        if (item instanceof HistoryAccount) {
            return ((HistoryAccount) item).userInputName;
        }
        return String.valueOf(item);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // performFiltering runs on a Filter worker thread; the copy gives it a fixed
                    // snapshot to loop over.
                    List<T> source = new ArrayList<T>(mSource);
                    List<T> values;
                    if (constraint == null || constraint.length() == 0) {
                        values = source;
                    } else {
                        // Both sides are lowercased with Locale.US, so "ab" matches a name "ABc"
                        // but not "xab"; items whose name is null are skipped.
                        String prefix = constraint.toString().toLowerCase(Locale.US);
                        values = new ArrayList<T>();
                        for (T item : source) {
                            String name = filterName(item);
                            if (name != null && name.toLowerCase(Locale.US).startsWith(prefix)) {
                                values.add(item);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = values;
                    results.count = values.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; an empty result invalidates the data set, and any
                    // other result notifies a change.
                    mShown = results.values == null ? new ArrayList<T>() : (List<T>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return mFilter;
    }
}
