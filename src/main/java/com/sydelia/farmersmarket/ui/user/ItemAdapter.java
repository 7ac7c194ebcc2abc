/*
 * Binds a list of icon items to rows that show an icon and a title. The given row layout is
 * inflated only when no row is recycled, and its two views are cached in a holder kept in the
 * row's tag.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.IconItem;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<IconItem> {

    int resId;
    ArrayList<IconItem> items;
    Context context;

    public ItemAdapter(Context context, int resourceId,
                       ArrayList<IconItem> data) {
        super(context, resourceId, data);
        resId = resourceId;
        items = data;
        this.context = context;
    }

    private class ItemHolder {
        ImageView icon;
        TextView txtTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resId, parent, false);

            holder = new ItemHolder();
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.txtTitle = (TextView) row.findViewById(R.id.item_title_textview);

            row.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the two views are not looked up again.
            holder = (ItemHolder) row.getTag();
        }

        IconItem item = items.get(position);
        // A null item leaves the row untouched, so a recycled row still shows the previous item's
        // title and icon.
        if (item != null) {
            holder.txtTitle.setText(item.title);
            holder.icon.setImageResource(item.icon);
        }
        return row;
    }
}
