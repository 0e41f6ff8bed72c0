/*
 * Feeds a ListView of side-menu rows, each an icon and a label built from an AlbumEntry. It uses
 * the caller's list directly in place of the empty list it starts with, so edits to that list show
 * after notifyDataSetChanged. Rows are recycled through a holder kept in the view tag.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import prirenia.amulya_mica.R;

import java.util.ArrayList;

import app.gallery.AlbumEntry;

public class SideMenuAdapter extends BaseAdapter {

    public class SideMenuViewHolder {

        public ImageView icon;
        public TextView label;
    }

    public ArrayList<AlbumEntry> items = new ArrayList<>();
    public Activity activity;

    public SideMenuAdapter(Activity activity, ArrayList<AlbumEntry> items) {
        this.activity = activity;
        // Stored by reference, not copied; a null list makes getCount throw.
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SideMenuViewHolder sideMenuViewHolder;

        // Inflating only when there is no recycled row, and caching both views in the tag, keeps
        // scrolling from repeating findViewById.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.list_item_side_menu, null);
            sideMenuViewHolder = new SideMenuViewHolder();
            sideMenuViewHolder.icon = rootView.findViewById(R.id.iv_Menu_item);
            sideMenuViewHolder.label = rootView.findViewById(R.id.tv_Menu_item);
            rootView.setTag(sideMenuViewHolder);
        } else {
            sideMenuViewHolder = (SideMenuViewHolder) rootView.getTag();
        }
        // The entry's image field is used as a drawable resource id, so it must hold one.
        sideMenuViewHolder.icon.setImageResource(this.items.get(position).image);
        // The tag carries key, while the visible text is title.
        sideMenuViewHolder.label.setTag(this.items.get(position).key);
        sideMenuViewHolder.label.setText(this.items.get(position).title);
        return rootView;
    }
}
