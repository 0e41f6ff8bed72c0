/*
 * Backs a ListView of text rows, one per GalleryItem, showing each item's id. The adapter owns its
 * list: setItems copies the given entries into it and signals a refresh, so later changes to the
 * caller's list do not reach it. Each label also carries the item's link as its tag, for click
 * handlers to read.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import prirenia.amulya_mica.R;

import java.util.ArrayList;

import app.gallery.GalleryItem;

public class PdfNameAdapter extends BaseAdapter {
    public ArrayList<GalleryItem> items;
    public Activity activity;

    public class PdfNameViewHolder {
        public TextView label;
    }

    public PdfNameAdapter(Activity activity) {
        // Starts empty, so the list shows no rows until setItems is called.
        this.items = new ArrayList<>();
        this.activity = activity;
    }

    public void setItems(ArrayList<GalleryItem> items) {
        // Clearing first makes this a replace rather than an append; passing the adapter's own
        // list would empty it before the copy.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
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
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PdfNameViewHolder pdfNameViewHolder;

        // With no recycled row a new one is inflated and its holder stored in the tag, so reuse
        // skips findViewById.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.list_item_pdf_name, null);
            pdfNameViewHolder = new PdfNameViewHolder();
            pdfNameViewHolder.label = rootView.findViewById(R.id.tv_pdf_name);
            rootView.setTag(pdfNameViewHolder);
        } else {
            pdfNameViewHolder = (PdfNameViewHolder) rootView.getTag();
        }

        pdfNameViewHolder.label.setText(this.items.get(position).id);
        // The link rides on the label's tag while id is the visible text.
        pdfNameViewHolder.label.setTag(this.items.get(position).link);

        return rootView;
    }
}
