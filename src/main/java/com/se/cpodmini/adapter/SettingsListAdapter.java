/*
 * Shows setting labels as rows, one per string, and keeps each row's views in a holder stored in
 * the row's tag so reused rows skip the lookups. Only the label text is set; the arrow image is
 * looked up but left as the layout defines it.
 */
package com.se.cpodmini.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.se.cpodmini.R;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<String> {

    private List<String> items;
    private Context context;

    public SettingsListAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
    }

    /**
     * A null convertView gets a newly inflated row with its holder stored as the tag, and
     * otherwise the holder is read back from the tag. Every view passed back in must therefore
     * have been made here.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        String item = items.get(position);
        if (v == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout parameters of the row's root element are not applied.
            v = vi.inflate(R.layout.settin_item, null);
            holder.imgRow = v.findViewById(R.id.ivRightArrow);
            holder.tvRowString = v.findViewById(R.id.tvSetting);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        holder.tvRowString.setText(item);
        return v;
    }

    private class ViewHolder {
        TextView tvRowString;
        ImageView imgRow;

    }
}
