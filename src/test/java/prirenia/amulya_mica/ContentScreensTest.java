/*
 * Each test sets canned server replies by path, starts a screen with Robolectric, and waits with
 * TestServer.until for the background request to land. It then checks the views, the request
 * parameters and the intents the screen starts. pdf() builds a small valid PDF as text, which the
 * viewer test serves, saves and renders through ShadowPdfRenderer; shownPage and hasText read the
 * rendered page back as pixels.
 */
package prirenia.amulya_mica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.gallery.AppUtils;
import prirenia.amulya_mica.Activity.PdfListActivity;
import prirenia.amulya_mica.Activity.PdfViewrActivity;
import prirenia.amulya_mica.Activity.WebViewActivity;
import prirenia.amulya_mica.Activity.WebViewActivityShare;
import shadows.ShadowPdfRenderer;

/** Product PDFs, web page, PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest extends ScreenTestBase {
    static final String PDFS = "/ws/gallery_details_pdf.php";

    @Test
    public void pdfListShowsThePdfsAndATapOpensTheShareView() throws Exception {
        signIn();
        // Two rows: the first link ends in .pdf and the second does not, which decides where a tap
        // leads.
        server.replies.put(PDFS, "{\"process_status\":\"YES\",\"gallery_details\":[{\"title\":\"Catalogue\",\"pdf_link\":"
                + "\"http://app.example/cat.pdf\"},{\"title\":\"Prices\",\"pdf_link\":\"http://app.example/prices\"}]}");
        PdfListActivity list = Robolectric.buildActivity(PdfListActivity.class).setup().get();
        ListView rows = list.listView;
        // The list fills from a background request, so the test waits for both rows.
        TestServer.until(() -> rows.getAdapter().getCount() == 2);
        // The request carries the signed-in customer id as cid.
        assertEquals("C7", server.param(PDFS, "cid"));
        assertFalse(list.progressDialog.isShowing());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Catalogue", text(first.findViewById(R.id.tv_pdf_name)));
        // A link without .pdf opens unchanged as a plain web page.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        assertEquals("http://app.example/prices", next().getStringExtra("webview_url"));
        rows.performItemClick(first, 0, 0);
        Intent open = next();
        assertEquals(".Activity.WebViewActivityShare", target(open));
        // A .pdf link is wrapped in an embedded document viewer address for display, while the
        // bare link travels as webview_share_url.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://app.example/cat.pdf", open.getStringExtra("webview_url"));
        assertEquals("http://app.example/cat.pdf", open.getStringExtra("webview_share_url"));

        WebViewActivityShare page = Robolectric.buildActivity(WebViewActivityShare.class, open).setup().get();
        assertEquals(open.getStringExtra("webview_url"), shadowOf((WebView) page.findViewById(R.id.wv_FAQ)).getLastLoadedUrl());
        // The forward button starts a chooser, and the share intent it wraps carries the subject
        // and the link.
        page.findViewById(R.id.rlForward).performClick();
        Intent sent = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Product gallery ", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("PDF link - http://app.example/cat.pdf", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A NO status empties the list. With no reply at all, the no-network toast shows and the
        // progress dialog is closed.
        server.replies.put(PDFS, "{\"process_status\":\"NO\"}");
        list.get_all_pdf(null);
        TestServer.until(() -> rows.getAdapter().getCount() == 0);
        server.replies.remove(PDFS);
        list.get_all_pdf(null);
        TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(NO_NET, ShadowToast.getTextOfLatestToast());
        assertFalse(list.progressDialog.isShowing());
    }

    @Test
    public void webViewShowsCaptionLoadsUrlAndHoldsProgressThroughRedirects() {
        String url = "http://portal.example/weblink/about_english.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("webview_caption", "About us").putExtra("webview_url", url);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("About us", text(page.findViewById(R.id.tvCaption)));
        WebView web = page.findViewById(R.id.wv_FAQ);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Progress stays up through redirects: finishing the first address does not close it, and
        // only finishing the last loaded one does.
        client.onPageStarted(web, url, null);
        assertTrue(page.progressDialog.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example/next"));
        assertEquals("http://portal.example/next", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, url);
        assertTrue(page.progressDialog.isShowing());
        client.onPageFinished(web, "http://portal.example/next");
        assertFalse(page.progressDialog.isShowing());
    }

    /** A PDF of 300x400-point pages, one line of text on each; plain ASCII, so the tests' text server sends it whole. */
    static String pdf(String... lines) {
        // Objects 1 to 3 are the catalog, a placeholder for the page tree and the font, and each
        // line adds a page object and its content stream. For two lines, the pages are objects 4
        // and 6 and the contents 5 and 7, so Kids reads "4 0 R 6 0 R ".
        List<String> objects = new ArrayList<>(Arrays.asList("<</Type/Catalog/Pages 2 0 R>>", "",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"));
        StringBuilder kids = new StringBuilder();
        for (String line : lines) {
            kids.append(objects.size() + 1).append(" 0 R ");
            // Sets font F1 at 40 points, starting 30 points from the left and 300 from the bottom
            // of the 400-point page.
            String text = "BT /F1 40 Tf 30 300 Td (" + line + ") Tj ET";
            objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]/Contents " + (objects.size() + 2) + " 0 R/Resources<</Font<</F1 3 0 R>>>>>>");
            // Length counts characters, which equals bytes because the text is ASCII.
            objects.add("<</Length " + text.length() + ">>stream\n" + text + "\nendstream");
        }
        // The page tree is filled in last, once every page's object number is known.
        objects.set(1, "<</Type/Pages/Kids[" + kids + "]/Count " + lines.length + ">>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int i = 0; i < objects.size(); i++) {
            // Each entry records the byte offset where its object starts, taken before the object
            // is appended and padded to ten digits.
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        // Entry 0 is the free-list head, so Size is one more than the object count; startxref
        // points at the offset where the xref table begins.
        return out + "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n" + xref + "trailer<</Size "
                + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + out.length() + "\n%%EOF\n";
    }

    static Bitmap shownPage(PdfViewrActivity viewer) {
        return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imgPdfRendered)).getDrawable()).getBitmap();
    }

    static boolean hasText(Bitmap page) {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        // Any pixel whose red channel is below half counts as printed text.
        for (int pixel : pixels) if (Color.red(pixel) < 128) return true;
        return false;
    }

    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfViewerDownloadsShowsAndTurnsPagesSharesItAndRefusesPathsOutOfIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pdf = pdf("Page 1", "Page 2", "Page 3");
        server.replies.put("/files/inv1.pdf", pdf);
        // The viewer downloads the file named by invoice_number into the storage folder, then
        // renders its first page.
        PdfViewrActivity viewer = Robolectric.buildActivity(PdfViewrActivity.class, viewerIntent("inv1.pdf")).setup().get();
        assertEquals("Invoice", text(viewer.findViewById(R.id.tvCaption)));
        File saved = new File(AppUtils.getStoragePath(app) + "inv1.pdf");
        // The download runs in the background, and the progress dialog closing marks its end.
        TestServer.until(() -> !dialog().isShowing());
        assertEquals(pdf, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(saved.getAbsolutePath(), viewer.downloadedPath);
        assertEquals("Pages: 1/3", text(viewer.findViewById(R.id.pdfPageNumberTextView)));
        Bitmap first = shownPage(viewer);
        // The bitmap is 300x400, the same as the MediaBox in points.
        assertEquals(300, first.getWidth());
        assertEquals(400, first.getHeight());
        assertTrue(hasText(first));

        // A left swipe turns to the next page and a right swipe turns back, and the same page
        // renders to identical pixels.
        swipe(viewer.findViewById(R.id.imgPdfRendered), "left");
        assertEquals("Pages: 2/3", text(viewer.findViewById(R.id.pdfPageNumberTextView)));
        assertTrue(hasText(shownPage(viewer)));
        assertFalse(first.sameAs(shownPage(viewer)));
        swipe(viewer.findViewById(R.id.imgPdfRendered), "right");
        assertEquals("Pages: 1/3", text(viewer.findViewById(R.id.pdfPageNumberTextView)));
        assertTrue(first.sameAs(shownPage(viewer)));

        viewer.findViewById(R.id.rlForward).performClick();
        Intent sent = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Loyalty, PDF Number - inv1.pdf", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The file is shared through the FileProvider content Uri of files/pdf, not as a file
        // path.
        assertEquals("content://prirenia.amulya_mica.provider/files/pdf/inv1.pdf",
                sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // opened again, the stored copy is shown and shared through the FileProvider too
        Robolectric.buildActivity(PdfViewrActivity.class, viewerIntent("inv1.pdf")).setup().get().findViewById(R.id.rlForward).performClick();
        assertEquals("content://prirenia.amulya_mica.provider/files/pdf/inv1.pdf",
                ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // a file beside the folder is neither fetched, written nor shown
        File outside = new File(app.getFilesDir(), "inv1.pdf");
        Files.write(outside.toPath(), "outside".getBytes("UTF-8"));
        server.requests.clear();
        // A name with ../ would lead out of the pdf folder, so no request is sent, the outside
        // file keeps its content, downloadedPath stays empty and no page counter shows.
        PdfViewrActivity refused = Robolectric.buildActivity(PdfViewrActivity.class, viewerIntent("../inv1.pdf")).setup().get();
        TestServer.until(() -> !dialog().isShowing());
        assertEquals("outside", new String(Files.readAllBytes(outside.toPath()), "UTF-8"));
        assertTrue(server.requests.isEmpty());
        assertEquals("", refused.downloadedPath);
        assertEquals(View.GONE, refused.findViewById(R.id.pdfPageNumberTextView).getVisibility());
    }

    static Intent viewerIntent(String invoice) {
        // invoice_number names the stored file, and pdf_file_name is the address it is fetched
        // from.
        return new Intent(RuntimeEnvironment.getApplication(), PdfViewrActivity.class).putExtra("scheme_header", "Invoice")
                .putExtra("pdf_file_name", "http://app.example/files/inv1.pdf").putExtra("invoice_number", invoice);
    }
}
