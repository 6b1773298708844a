/*
 * Shows the unit's log: one row per key of the map, in key order, and in each row one line per
 * entry, with the icon under LogActivity.ICO_RESOURCE_LOG and the text under
 * LogActivity.TITLE_FOR_LOG.
 */
package com.dorririx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbelor.R;
import com.lanbelor.aero.diagnostic.LogActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Position and map key are the same number: getCount is the map's size, and getItem and getView
 * look up the key equal to position, so the keys are expected to run from 0 to size − 1.
 */
public class LogListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final HashMap<Integer, ArrayList<HashMap<Integer, Integer>>> data;

    public LogListAdapter(Context context, HashMap<Integer, ArrayList<HashMap<Integer, Integer>>> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's list of lines, found by boxing position into the Integer key.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so lines from an earlier row never carry over
        // into this one.
        View row = inflater.inflate(R.layout.log_list_item, parent, false);
        LinearLayout lines = (LinearLayout) row.findViewById(R.id.log_list_item_layount);
        // Both values in a line are resource ids, a drawable and a string, and each line needs
        // both LogActivity keys.
        for (HashMap<Integer, Integer> line : data.get(position)) {
            View subRow = inflater.inflate(R.layout.log_list_item_sub_row, lines, false);
            ((ImageView) subRow.findViewById(R.id.list_image)).setImageResource(line.get(LogActivity.ICO_RESOURCE_LOG));
            ((TextView) subRow.findViewById(R.id.title)).setText(line.get(LogActivity.TITLE_FOR_LOG));
            // Lines are added in list order, so they appear top to bottom as stored.
            lines.addView(subRow);
        }
        return row;
    }
}
