/*
 * Feeds the drawer list, inflating the given row layout or reusing a recycled row. The icon
 * follows the list's checked state, which NfcActivity.selectItem sets, so each redraw picks the on
 * or off icon anew.
 */
package com.cyvaren.nfc.configurator.navdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvaren.nfc.configurator.R;

import java.util.List;

/**
 * Shows each drawer entry with its label, and its on icon when it is the checked row of the list.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

    private final int layoutId;

    public NavDrawerAdapter(Context context, int layoutId, List<NavDrawerItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list adds the row itself.
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        // Cast to NavMenuItem to reach the icons, so every item must be a NavMenuItem even though
        // the adapter is typed on NavDrawerItem.
        NavMenuItem item = (NavMenuItem) getItem(position);
        // The parent is taken to be the ListView itself, which holds the checked state.
        boolean checked = ((ListView) parent).isItemChecked(position);
        ((TextView) view.findViewById(R.id.navdrawer_item_label)).setText(item.getLabel());
        ((ImageView) view.findViewById(R.id.navdrawer_item_icon)).setImageResource(checked ? item.getIconOn() : item.getIconOff());

        return view;
    }
}
