package app.ui.autoscroll;

import android.widget.ListView;

/**
 * The AutoScrollListener over a ListView: scrolls the list itself.
 */
public class ListViewAutoScroller extends AutoScrollListener {
    public final ListView listView;

    public ListViewAutoScroller(ListView listView) {
        super(listView);
        this.listView = listView;
    }
}
