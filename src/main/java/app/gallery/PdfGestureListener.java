/*
 * Turns horizontal flings on a view into page changes in a PDF viewer. onTouch feeds each event to
 * a GestureDetector. Its SwipeListener reads and updates the page state held by the hosting
 * PdfViewrActivity, renders the neighbouring page and rewrites the page counter. The context
 * passed in must be that PdfViewrActivity, because it is cast to one on every fling that
 * qualifies.
 */
package app.gallery;

import android.content.Context;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import prirenia.amulya_mica.Activity.PdfViewrActivity;

public class PdfGestureListener implements View.OnTouchListener {

    public final GestureDetector detector;
    // Page state lives in the hosting PdfViewrActivity
    private final Context context;

    public PdfGestureListener(final Context context) {
        this.context = context;
        // Create a new gesture detector
        final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new SwipeListener();
        detector = new GestureDetector(context, simpleOnGestureListener);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning the detector's result lets the view claim the gesture; together with onDown
        // returning true, this keeps the later move and up events arriving.
        return detector.onTouchEvent(event);
    }

    public final class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Displacement is measured from the gesture's first down event to its last event; a
            // positive diffX means the finger moved right.
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Was this more of a horizontal fling?
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Is the swipe far enough, and fast enough?
                if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    // A fling reaches this point only if it is mostly horizontal and both distance
                    // and speed exceed 100, in pixels and pixels per second; for example, dx 150
                    // at 300 px/s qualifies while dx 80 does not.
                    PdfViewrActivity activity = (PdfViewrActivity) context;
                    if (diffX > 0) {
                        // Swipe to the right

                        int pageIndex;
                        // A right swipe steps back one page. With lastPageIndex 0, meaning a
                        // single page, nothing happens, and on page 0 neither branch applies, so
                        // the first page stays.
                        if (activity.lastPageIndex > 0) {
                            if (activity.initialPage == activity.lastPageIndex) {
                                pageIndex = activity.initialPage - 1;
                                PdfViewrActivity.renderPage(activity, pageIndex);
                                activity.initialPage--;
                                // The counter shows a 1-based number, so moving from index 3 to
                                // index 2 displays "Pages: 3/" followed by pageCount inside a
                                // coloured font tag.
                                activity.pageNumberView.setText(Html.fromHtml("Pages: " + (pageIndex + 1) + "/<font color='#F58322'>" + activity.pageCount + "</font>"));

                            } else if (activity.initialPage > 0) {
                                pageIndex = activity.initialPage - 1;
                                PdfViewrActivity.renderPage(activity, pageIndex);
                                activity.initialPage--;
                                activity.pageNumberView.setText(Html.fromHtml("Pages: " + (pageIndex + 1) + "/<font color='#F58322'>" + activity.pageCount + "</font>"));

                            }

                        }
                    } else {

                        // Swipe to the left

                        int pageIndex;
                        if (activity.lastPageIndex > 0) {
                            // A left swipe steps forward. The index-0 case and the middle case act
                            // the same, and at lastPageIndex neither applies; for example, with
                            // lastPageIndex 4, index 2 moves to 3 and index 4 stays.
                            if (activity.initialPage == 0) {
                                pageIndex = activity.initialPage + 1;
                                PdfViewrActivity.renderPage(activity, pageIndex);
                                activity.initialPage++;
                                // This direction writes the total in a different font colour from
                                // the backward swipe.
                                activity.pageNumberView.setText(Html.fromHtml("Pages: " + (pageIndex + 1) + "/<font color='#000000'>" + activity.pageCount + "</font>"));

                            } else if (activity.initialPage < activity.lastPageIndex) {

                                pageIndex = activity.initialPage + 1;
                                PdfViewrActivity.renderPage(activity, pageIndex);
                                activity.initialPage++;
                                activity.pageNumberView.setText(Html.fromHtml("Pages: " + (pageIndex + 1) + "/<font color='#000000'>" + activity.pageCount + "</font>"));
                            }

                        }

                    }
                    // The fling counts as consumed once it passes the thresholds, even when no
                    // page changed because the viewer was already at either end.
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming every down event lets GestureDetector go on to report flings for the
            // gesture.
            return true;
        }

    }
}
