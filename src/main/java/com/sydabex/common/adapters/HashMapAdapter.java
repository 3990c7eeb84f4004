/*
 * Adapts a string-keyed map to a list by copying its entries into a list sorted by a supplied
 * comparator. Subclasses build each row through the abstract getView, which receives the key, the
 * value and whether the row view was just inflated. refresh re-sorts from a new map and redraws.
 */
package com.sydabex.common.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class HashMapAdapter<V> extends BaseAdapter {
    private static final String TAG = HashMapAdapter.class.getSimpleName();

    private int mResource;
    protected Context mContext;
    protected List<Map.Entry<String,V>> mSortedDataList = new ArrayList<>();
    private LayoutInflater      mInflater;
    private Comparator<Map.Entry<String,V>> mComparator;

    public HashMapAdapter(Context context, int resourceId, HashMap<String,V> temp_data, Comparator<Map.Entry<String,V>> comparator) {
        // The comparator must be set before sortData, which sorts with it.
        mComparator = comparator;

        sortData(temp_data);

        mContext  = context;
        mResource = resourceId;
        mInflater = LayoutInflater.from(context);
    }

    private void sortData(HashMap<String,V> temp_data) {
        // Entries come from a shallow clone, so adding or removing keys in the caller's map does
        // not alter the list until refresh is called.
        HashMap<String,V> copy_of_data = (HashMap<String, V>) temp_data.clone();

        Set<Map.Entry<String, V>> entries = copy_of_data.entrySet();

        mSortedDataList.clear();
        mSortedDataList.addAll(entries);

        Collections.sort(mSortedDataList, mComparator);

    }

    // Re-sort with the updated data and display it
    public synchronized void refresh(HashMap<String,V> temp_data) {
       // A null map is ignored and the current list stays shown.
       if (temp_data != null) {
           sortData(temp_data);

           notifyDataSetChanged();
       }
    }

    @Override
    public int getCount() {
        return mSortedDataList.size();
    }

    /**
     * Walks the list up to position; returns null for a position outside 0 to size-1.
     */
    private Map.Entry getEntry(int position) {
        int i = 0;
        for(Map.Entry<String,V> entry : mSortedDataList) {
            if (i==position) {
                return entry;
            }
            i++;
        }
        return null;
    }
    @Override
    public Object getItem(int position) {
        Map.Entry entry = getEntry(position);
        return entry != null ? entry.getValue() : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            Map.Entry entry = getEntry(position);
            String key = (String) entry.getKey();
            Object value = entry.getValue();

            // Inflating view if needed
            boolean needToInit = convertView == null;
            if (needToInit) {
                // Inflated against the parent without attaching, so its layout parameters apply;
                // needToInit tells the subclass to do one-time setup of a new view.
                convertView = mInflater.inflate(mResource,parent,false);
            }
            return getView(position,convertView,parent,key,(V) value, needToInit);
        } catch (Exception e) {
            // Any exception, including a null entry for an unknown position, is logged and null is
            // returned.
            Log.d(TAG,""+e);
            return null;
        }

    }

    abstract protected View getView(int position, View convertView, ViewGroup parent, String key, V value, boolean needToInit);

    public void setFilter() {

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
