/*
 * Binds ListItem entries to rows of custom_list_item, showing the image resource and name of each
 * entry. getView inflates a row when it gets none, stores the row's two child views in a
 * ViewHolder tag, and reads them back from that tag when the list hands in a recycled row.
 */
package com.se.cpodmini.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.se.cpodmini.R;
import com.se.cpodmini.utils.ListItem;

import java.util.List;

public class CustomListAdapter extends ArrayAdapter<ListItem> {

    private Context context;
    private List<ListItem> items;

    public CustomListAdapter(Context context, int resId, List<ListItem> objects) {
        super(context, resId, objects);
        this.context = context;
        this.items = objects;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the list passed to the constructor, which the superclass also counts.
        ListItem item = items.get(position);
        ViewHolder holder = new ViewHolder();
        // A recycled row already carries its holder as its tag, so the lookups run only for newly
        // inflated rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_list_item, null);
            holder.imgRow = convertView.findViewById(R.id.ivRowItem);
            holder.tvRowString = convertView.findViewById(R.id.tvRowName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getImageId must be a drawable resource id; the name is shown as it is.
        holder.imgRow.setImageResource(item.getImageId());
        holder.tvRowString.setText(item.getImageName());
        return convertView;
    }

    private class ViewHolder {
        ImageView imgRow;
        TextView tvRowString;
    }
}
