package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import prirenia.amulya_mica.R;

import app.gallery.GalleryGroup;
import app.gallery.GalleryImage;

import java.util.List;

/**
 * Two-level list in which each group is a titled header and its single child row, if it has
 * images, is a two-column RecyclerView grid of them.
 */
public class ExpandableGroupAdapter extends BaseExpandableListAdapter {

    public List<GalleryGroup> groups = null;
    public Activity activity;

    public ExpandableGroupAdapter(List<GalleryGroup> groups, Activity activity) {
        this.groups = groups;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        List<GalleryImage> imageList = groups.get(groupPosition).items;
        // A group with images has one child row, which holds the whole image grid; an empty group
        // has none
        return (imageList.size() > 0) ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * A group has at most one child, so childPosition is 0 here and this returns the group's first
     * image.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition);
    }

    /**
     * Ids come from hashCode. Since stable ids are declared, they stay stable only while each
     * group's hashCode does not change.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Inflate only when there is no recycled header view to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_exp_parent, parent, false);
        }

        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText(groups.get(groupPosition).title);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder childViewHolder;

        // The holder is stored as the tag, so a reused child view skips the lookup and keeps its
        // grid layout manager.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fragment_facility, parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.list = convertView.findViewById(R.id.recycler_view);
            // Two columns match GalleryAdapter's cards, which are half the screen width each.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
            childViewHolder.list.setLayoutManager(gridLayoutManager);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        try {
            // A child view gets a new GalleryAdapter when it has none or shows another group's
            // list. On reuse for the same group, only a refresh is signalled.
            if (childViewHolder.list.getAdapter() == null
                    || ((GalleryAdapter) childViewHolder.list.getAdapter()).albums != groups.get(groupPosition).items) {
                List<GalleryImage> imageList = groups.get(groupPosition).items;
                childViewHolder.list.setAdapter(new GalleryAdapter(activity, imageList));
            } else {
                childViewHolder.list.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class ChildViewHolder {
        public RecyclerView list;
    }
}
