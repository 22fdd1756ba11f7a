/*
 * Backs an AutoCompleteTextView dropdown with a list of strings that can be prefix-filtered and
 * pruned by the user. The full list lives in data, while mList holds what the dropdown currently
 * shows. The filter rebuilds mList from data. Each row's close icon removes its entry and saves
 * the remaining list through Store. Tapping a row's text copies it into the text view and closes
 * the dropdown.
 */
package com.quavomex.brid.windows.remote.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.util.Store;

import java.util.ArrayList;
import java.util.List;

public class AutoAdapter extends BaseAdapter implements Filterable {

    AutoCompleteTextView mAutoCompleteTextView;
    Context mContext;
    /**
     * mList and data start as the same list object; each filter result then replaces mList, while
     * data stays the complete list.
     */
    List<String> mList, data;
    int mResource;

    public AutoAdapter(AutoCompleteTextView autoCompleteTextView, Context context, int resource, List<String> objects) {
        mAutoCompleteTextView = autoCompleteTextView;
        mContext = context;
        mList = data = objects;
        mResource = resource;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the dropdown shows no rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row; convertView is not reused.
        View v = LayoutInflater.from(mContext).inflate(mResource, null);
        final TextView tvAuto = v.findViewById(R.id.auto_text);
        final ImageView ivAuto = v.findViewById(R.id.auto_close);
        tvAuto.setText(mList.get(position));
        tvAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoCompleteTextView.setText(tvAuto.getText());
                mAutoCompleteTextView.dismissDropDown();
            }
        });
        ivAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the row's string from the shown list by index, then removes that same
                // string from the full list before saving it.
                data.remove(mList.remove(position));
                setAutoTextList(data);
                notifyDataSetChanged();
            }
        });
        return v;
    }

    public void setAutoTextList(List<String> objects) {
        Store.setObject("authCode2", objects);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> newList = new ArrayList<String>();
                // Matching is a case-sensitive prefix test: constraint "ab" keeps "abc" but not
                // "Abc" or "xab". A null constraint yields no matches.
                if (constraint != null) {
                    for (String code : data) {
                        if (code.startsWith(constraint.toString())) {
                            newList.add(code);
                        }
                    }
                }
                results.count = newList.size();
                results.values = newList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the shown list is swapped; data keeps every entry, so later filters still
                // search the whole set.
                mList = (List<String>) results.values;
                notifyDataSetChanged();
            }

        };
    }
}
