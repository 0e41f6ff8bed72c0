package prirenia.amulya_mica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.gallery.AppUtils;
import prirenia.amulya_mica.Activity.PdfListActivity;
import prirenia.amulya_mica.Activity.PdfViewrActivity;
import prirenia.amulya_mica.Activity.WebViewActivity;
import prirenia.amulya_mica.Activity.WebViewActivityShare;

/** Jobs 10, 11 and 12: product PDFs, web page, PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest extends ScreenTestBase {
    static final String PDFS = "/ws/gallery_details_pdf.php";

    @Test
    public void pdfListShowsThePdfsAndATapOpensTheShareView() throws Exception {
        signIn();
        server.replies.put(PDFS, "{\"process_status\":\"YES\",\"gallery_details\":[{\"title\":\"Catalogue\",\"pdf_link\":"
                + "\"http://app.example/cat.pdf\"},{\"title\":\"Prices\",\"pdf_link\":\"http://app.example/prices\"}]}");
        PdfListActivity list = Robolectric.buildActivity(PdfListActivity.class).setup().get();
        ListView rows = list.listView;
        TestServer.until(() -> rows.getAdapter().getCount() == 2);
        assertEquals("C7", server.param(PDFS, "cid"));
        assertFalse(list.progressDialog.isShowing());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Catalogue", text(first.findViewById(R.id.tv_pdf_name)));
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        assertEquals("http://app.example/prices", next().getStringExtra("webview_url"));
        rows.performItemClick(first, 0, 0);
        Intent open = next();
        assertEquals(".Activity.WebViewActivityShare", target(open));
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://app.example/cat.pdf", open.getStringExtra("webview_url"));
        assertEquals("http://app.example/cat.pdf", open.getStringExtra("webview_share_url"));

        WebViewActivityShare page = Robolectric.buildActivity(WebViewActivityShare.class, open).setup().get();
        assertEquals(open.getStringExtra("webview_url"), shadowOf((WebView) page.findViewById(R.id.wv_FAQ)).getLastLoadedUrl());
        page.findViewById(R.id.rlForward).performClick();
        Intent sent = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Product gallery ", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("PDF link - http://app.example/cat.pdf", sent.getStringExtra(Intent.EXTRA_TEXT));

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
        client.onPageStarted(web, url, null);
        assertTrue(page.progressDialog.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example/next"));
        assertEquals("http://portal.example/next", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, url);
        assertTrue(page.progressDialog.isShowing());
        client.onPageFinished(web, "http://portal.example/next");
        assertFalse(page.progressDialog.isShowing());
    }

    @Test
    @Config(shadows = FakePdfRenderer.class)
    public void pdfViewerDownloadsIntoItsFolderSharesItAndRefusesPathsOutOfIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        server.replies.put("/files/inv1.pdf", pdf);
        PdfViewrActivity viewer = Robolectric.buildActivity(PdfViewrActivity.class, viewerIntent("inv1.pdf")).setup().get();
        assertEquals("Invoice", text(viewer.findViewById(R.id.tvCaption)));
        File saved = new File(AppUtils.getStoragePath(app) + "inv1.pdf");
        TestServer.until(() -> !dialog().isShowing());
        assertEquals(pdf, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(saved.getAbsolutePath(), viewer.downloadedPath);
        assertEquals("Pages: 1/3", text(viewer.findViewById(R.id.pdfPageNumberTextView)));
        viewer.findViewById(R.id.rlForward).performClick();
        Intent sent = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Loyalty, PDF Number - inv1.pdf", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://prirenia.amulya_mica.provider/files/pdf/inv1.pdf",
                sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // a file beside the folder is neither fetched, written nor shown
        File outside = new File(app.getFilesDir(), "inv1.pdf");
        Files.write(outside.toPath(), "outside".getBytes("UTF-8"));
        server.requests.clear();
        PdfViewrActivity refused = Robolectric.buildActivity(PdfViewrActivity.class, viewerIntent("../inv1.pdf")).setup().get();
        TestServer.until(() -> !dialog().isShowing());
        assertEquals("outside", new String(Files.readAllBytes(outside.toPath()), "UTF-8"));
        assertTrue(server.requests.isEmpty());
        assertEquals("", refused.downloadedPath);
        assertEquals(View.GONE, refused.findViewById(R.id.pdfPageNumberTextView).getVisibility());
    }

    /** PdfRenderer's native side is missing under Robolectric: a three-page document that cannot draw. */
    @Implements(PdfRenderer.class)
    public static class FakePdfRenderer {
        @Implementation
        protected void __constructor__(ParcelFileDescriptor file) {
        }

        @Implementation
        protected int getPageCount() {
            return 3;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            throw new IllegalStateException("no rendering here");
        }
    }

    static Intent viewerIntent(String invoice) {
        return new Intent(RuntimeEnvironment.getApplication(), PdfViewrActivity.class).putExtra("scheme_header", "Invoice")
                .putExtra("pdf_file_name", "http://app.example/files/inv1.pdf").putExtra("invoice_number", invoice);
    }
}
