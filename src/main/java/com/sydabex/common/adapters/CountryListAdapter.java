/*
 * Shows a list of country objects as text rows, sorted by CountryComparator, with Spinner parents
 * in mind. The constructor sorts the list once. getView inflates the row layout when needed, fills
 * in the country name and restyles every row that is not the spinner's current selection.
 */
package com.sydabex.common.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydabex.common.R;
import com.sydabex.common.models.Countries.CountryComparator;
import com.sydabex.common.models.Countries.CountryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryListAdapter extends BaseAdapter implements Filterable{

    private static final String TAG = CountryListAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private List<CountryObject> countries = new ArrayList<>();
    private final int idRes;

    public static final String countryString  = "%1$s";

    /**
     * Sorts the caller's list in place, so the caller sees the new order too; a null list is kept
     * and counts as empty.
     */
    public CountryListAdapter(Context context, List<CountryObject> countries, int idRes) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.countries = countries;
        this.idRes = idRes;
        if (this.countries != null) {
            //Sort list
            Collections.sort(this.countries, CountryComparator.COMPARATOR);
        }
    }

    @Override
    public int getCount() {
        return countries == null ? 0 : countries.size();
    }

    @Override
    public CountryObject getItem(int position) {
        return countries.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View  convertView, ViewGroup parent) {
        try  {

            if (convertView == null)  {
                // Inflated without a parent, so the layout root's layout parameters are not
                // applied.
                convertView = inflater.inflate(idRes,null);
            }

            Spinner spinner = null;
            boolean selected = false;
            if (parent instanceof Spinner) {
                spinner = (Spinner) parent;
            }

            // A row counts as selected only when the parent is a Spinner whose selected position
            // equals this row; the selected row's background and marker are left as they are.
            if ((spinner != null) && (spinner.getSelectedItemPosition() == position)) {
                selected = true;
            }

            CountryObject c = getItem(position);
            TextView tv             = (TextView) convertView.findViewById(R.id.list_text_row);
            View       view_selected      = convertView.findViewById(R.id.list_text_row_selected);
            // The format inserts the country name unchanged.
            tv.setText(String.format(countryString, c.getCountryName()));
            if (!selected) {
                tv.setBackground(convertView.getResources().getDrawable(R.drawable.textview_shape));
                if (view_selected != null)
                    view_selected.setVisibility(View.INVISIBLE);
            }

            return  convertView;

        } catch(Exception e) {
            // Any failure, such as a missing view id in the row layout, is logged and null is
            // returned.
            Log.e(TAG, ""+e);
            return null;
        }

    }



    @Override
    public Filter getFilter() {
        return null;
    }
}
