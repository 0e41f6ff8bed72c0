/*
 * Shows a PDF named by intent extras inside this screen. onCreate builds the cache path from the
 * storage path and the invoice number, and renders that file if it is already there. Otherwise it
 * starts PdfDownloadTask, which fetches the URL held in "pdf_file_name" on a worker thread and
 * renders the result on the UI thread. On Lollipop and later PdfRenderer draws page one into a
 * bitmap, and renderPage can redraw any page index by reopening the file. Older versions hand the
 * file to an external viewer instead. The share button sends either the file downloaded in this
 * session or the cached one.
 */
package prirenia.amulya_mica.Activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import prirenia.amulya_mica.Class.TouchImageView;
import prirenia.amulya_mica.R;

import app.gallery.AppUtils;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;
import app.gallery.PdfGestureListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PdfViewrActivity extends LocalizedActivity implements SwipeRefreshLayout.OnRefreshListener {
    public TouchImageView pdfImageView;
    public TextView captionView, pageNumberView;
    public PdfRenderer pdfRenderer;
    /**
     * Set by openPdf to the highest valid page index, so a 5-page document gives 4.
     */
    public int lastPageIndex = 0;
    public int initialPage = 0;
    /**
     * Starts at 1 and is replaced by openPdf only when the document reports at least one page.
     */
    public int pageCount = 1;
    public Activity activity;
    /**
     * Holds an empty path until onCreate or PdfDownloadTask sets it to storage path plus invoice
     * number.
     */
    public File pdfFile = new File("");
    public int sdkVersion = android.os.Build.VERSION.SDK_INT;
    public String pdfFileName = "";
    public String invoiceNumber = "";
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays empty until downloadFile succeeds in this session; download_share uses it to choose
     * which file to share.
     */
    public String downloadedPath = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);

        try {
            activity = this;
            captionView = findViewById(R.id.tvCaption);
            captionView.setText(getIntent().getStringExtra("scheme_header"));

            ImageView ivBackPress = findViewById(R.id.ivBack);
            ivBackPress.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            pdfFileName = getIntent().getStringExtra("pdf_file_name");
            invoiceNumber = getIntent().getStringExtra("invoice_number");

            // No separator is inserted, so with a storage path of "/d/files/pdf_" and invoice
            // "123" the file is "/d/files/pdf_123".
            pdfFile = new File(AppUtils.getStoragePath(activity) + invoiceNumber);


            // The cached copy is shown only if it exists, resolves inside the storage base and a
            // file name was passed; otherwise it is downloaded when online.
            if (pdfFile.exists() && isInStorage(activity, pdfFile) && !pdfFileName.matches("")) {
                showPdfView();
            } else {
                if (NetworkUtils.isConnected(activity)) {
                    // The empty argument array is ignored, because doInBackground reads everything
                    // from the intent and fields.
                    new PdfDownloadTask(activity).execute(new String[0]);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
                }
            }


            swipeRefreshLayout = findViewById(R.id.chartListSwipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.white, R.color.green, R.color.white);
            // Pull-to-refresh starts disabled, so onRefresh can only fire once the layout is
            // enabled again.
            swipeRefreshLayout.setEnabled(false);

            RelativeLayout rlForward = findViewById(R.id.rlForward);
            rlForward.setVisibility(View.VISIBLE);
            // The share icon is built in code and added to the forward container, whose click runs
            // download_share.
            ImageView view = new ImageView(activity);
            view.setImageResource(R.drawable.share);
            view.setPadding(17, 17, 17, 17);
            rlForward.addView(view);

            rlForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download_share(null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void download_share(View view) {
        try {
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setData(Uri.parse("mailto:"));
            intentShare.setType("text/plain");
            Uri shareFile;
            // An empty downloadedPath means nothing was downloaded in this session, and the cached
            // pdfFile is shared, through the FileProvider from Android 7 (N).
            if (downloadedPath.matches("")) {
                shareFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", pdfFile) : Uri.fromFile(pdfFile);
            } else {
                File file = new File(downloadedPath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority must match the app's FileProvider. openPdf hard-codes
                    // "prirenia.amulya_mica.provider", so both agree only while the package name
                    // is prirenia.amulya_mica.
                    shareFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                } else {
                    shareFile = Uri.fromFile(file);
                }
            }

            intentShare.putExtra(Intent.EXTRA_STREAM, shareFile);
            // The read grant lets the receiving app open the content URI produced by FileProvider.
            intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String app_name = getResources().getString(R.string.app_name);
            intentShare.putExtra(Intent.EXTRA_SUBJECT, "" + captionView.getText().toString());
            intentShare.putExtra(Intent.EXTRA_TEXT, app_name + ", PDF Number - " + invoiceNumber);

            startActivity(Intent.createChooser(intentShare, "Sharing"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The progress dialog is shown on the UI thread before the download, the download runs on a
     * worker thread, and rendering runs back on the UI thread afterwards.
     */
    public class PdfDownloadTask extends AsyncTask {

        public Context context;
        public ProgressDialog progressDialog;

        public PdfDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            // The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.show();
        }


        @Override
        public Object doInBackground(Object[] params) {
            try {
                pdfFileName = getIntent().getStringExtra("pdf_file_name");

                // The same path as in onCreate, so a successful download overwrites the cached
                // copy.
                File file = new File(AppUtils.getStoragePath(context) + invoiceNumber);
                // The file is written only when its canonical path lies under the storage base.
                if (isInStorage(context, file)) {
                    // Receives the absolute path on success and "" on any failure.
                    downloadedPath = downloadFile(pdfFileName, file);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {

                pdfFileName = getIntent().getStringExtra("pdf_file_name");

                pdfFile = new File(AppUtils.getStoragePath(context) + invoiceNumber);

                // If the download failed and no earlier copy exists, nothing is rendered, but the
                // finally block still dismisses the dialog.
                if (pdfFile.exists() && isInStorage(context, pdfFile)) {
                    showPdfView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        try {
            // The spinner is stopped at once; the new download shows its own progress dialog after
            // a 10 ms delay.
            swipeRefreshLayout.setRefreshing(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (NetworkUtils.isConnected(activity)) {
                        new PdfDownloadTask(activity).execute(new String[0]);
                    }

                }
            }, 10);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Decides whether a file lies under the storage directory by comparing canonical paths. With
     * "/d/files/pdf_" the base becomes "/d/files/", so "/d/files/pdf_123" passes and "/d/other/x"
     * fails.
     */
    private static boolean isInStorage(Context context, File file) {
        try {
            String storagePath = AppUtils.getStoragePath(context);
            File base = new File(storagePath).getCanonicalFile();
            // A storage path without a trailing separator is treated as a file-name prefix, so its
            // parent directory is used as the base.
            if (!storagePath.isEmpty() && !storagePath.endsWith(File.separator)) {
                base = base.getParentFile();
            }
            if (base == null) {
                return false;
            }
            String basePath = base.getPath();
            // The trailing separator stops "/d/files" from matching a sibling such as
            // "/d/files2/x".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths resolve ".." and symbolic links, so an invoice number like "../x"
            // resolves outside the base and is rejected.
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside storage.
            return false;
        }
    }

    /**
     * Reads the whole response into memory before writing it to outputFile, and returns the
     * absolute path, or "" on any exception.
     */
    public String downloadFile(String url, File outputFile) {
        try (InputStream inputStream = new URL(url).openConnection().getInputStream();
             BufferedInputStream stream = new BufferedInputStream(inputStream)) {

            // 20000 is only the starting capacity; the buffer grows as bytes are appended.
            ByteArrayBuffer buffer = new ByteArrayBuffer(20000);
            int current;
            while ((current = stream.read()) != -1) {
                buffer.append((byte) current);
            }

            // The file is opened only after the full body has been read, so a failed read leaves
            // any existing file untouched.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(buffer.toByteArray());
                fos.flush();
            }

            return outputFile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void showPdfView() {
        try {
            pdfImageView = findViewById(R.id.imgPdfRendered);
            if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The gesture listener is attached only where openPdf draws pages into this image
                // view.
                pdfImageView.setOnTouchListener(new PdfGestureListener(activity));
            }
            openPdf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void openPdf() {
        try {
            if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The renderer reads the file through a read-only descriptor; any failure here is
                // caught below.
                pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
                int pageCount = pdfRenderer.getPageCount();
                // For a file with zero pages the count and label keep their old values, and
                // openPage(0) then throws into the catch block.
                if (pageCount > 0) {
                    lastPageIndex = pageCount - 1;
                    this.pageCount = pageCount;
                    pageNumberView = findViewById(R.id.pdfPageNumberTextView);
                    pageNumberView.setVisibility(View.VISIBLE);
                    // For 5 pages this shows "Pages: 1/5", with the total in black through
                    // Html.fromHtml.
                    String pageNumberText = "Pages: " + 1 + "/" + "<font color='#000000'>" + this.pageCount + "</font>";
                    pageNumberView.setText(Html.fromHtml(pageNumberText));
                }
                PdfRenderer.Page page = pdfRenderer.openPage(0);
                // The bitmap takes the page's own width and height, and ARGB_4444 uses two bytes
                // per pixel.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_4444);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pdfImageView.setImageBitmap(bitmap);
                page.close();
                // The renderer is closed after the first page, so renderPage must reopen the file
                // for every later page.
                pdfRenderer.close();
            } else {
                // Below Lollipop the PDF is opened through a chooser of external viewers.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri fileurl;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileurl = FileProvider.getUriForFile(activity, "prirenia.amulya_mica.provider", pdfFile);
                } else {
                    fileurl = Uri.fromFile(pdfFile);
                }
                intent.setDataAndType(fileurl, "application/pdf");
                // NO_HISTORY keeps the external viewer out of the back stack once the user leaves
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Intent intent2 = Intent.createChooser(intent, "Open File");
                try {
                    startActivity(intent2);
                } catch (ActivityNotFoundException e) {
                    // no app available to open the PDF
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and takes the activity, so it can be called from outside to show page index, from 0
     * to lastPageIndex. Each call reopens the file, renders that single page and closes the
     * renderer. An out-of-range index throws inside openPage, the exception is caught, and the
     * previous image stays.
     */
    public static void renderPage(PdfViewrActivity pdfViewerActivityReference, int index) {

        try {
            pdfViewerActivityReference.pdfRenderer = new android.graphics.pdf.PdfRenderer(ParcelFileDescriptor
                    .open(pdfViewerActivityReference.pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
            PdfRenderer.Page page = pdfViewerActivityReference.pdfRenderer.openPage(index);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_4444);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfViewerActivityReference.pdfImageView.setImageBitmap(bitmap);
            page.close();
            pdfViewerActivityReference.pdfRenderer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
