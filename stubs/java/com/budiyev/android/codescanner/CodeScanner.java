// A small stand-in for the code-scanner library, written from its callers: opens the camera, decodes its
// preview frames with zxing and hands each code to the decode callback; after a code, decoding waits for startPreview().
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

/**
 * Opens the camera on startPreview under initializeLock, starts the preview once the surface
 * exists, and passes frames one at a time to the decoder's thread; the first code found stops
 * decoding until startPreview is called again, and releaseResources frees the camera. Unlike the
 * library, which reads many barcode formats by default, this stub's decoder reads only QR codes.
 */
public final class CodeScanner implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public final Object initializeLock = new Object();
    public volatile DecodeCallback decodeCallback;
    /** Camera and decoder, once initialised. */
    public volatile CodeScannerHelper helper;
    public volatile boolean initialized;
    /** Frames are being decoded. */
    public volatile boolean previewActive;
    final SurfaceHolder holder;
    boolean surfaceReady;

    public CodeScanner(Context context, CodeScannerView view) {
        holder = view.preview.getHolder();
        holder.addCallback(this);
    }

    /** Starts the preview, opening the camera on first use. */
    public void startPreview() {
        synchronized (initializeLock) {
            if (!initialized) {
                Camera camera;
                try {
                    camera = Camera.open();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
                if (camera == null)
                    return;
                helper = new CodeScannerHelper(camera, decodeCallback);
                camera.setPreviewCallback(this);
                initialized = true;
            }
            previewActive = true;
            startCamera();
        }
    }

    /** Stops the preview and releases the camera. */
    public void releaseResources() {
        synchronized (initializeLock) {
            previewActive = false;
            if (initialized) {
                initialized = false;
                helper.camera.setPreviewCallback(null);
                helper.camera.stopPreview();
                helper.camera.release();
                helper.decoder.thread.shutdown();
                helper = null;
            }
        }
    }

    void startCamera() {
        CodeScannerHelper helper = this.helper;
        if (helper == null || !surfaceReady || helper.previewing)
            return;
        try {
            helper.camera.setPreviewDisplay(holder);
            helper.camera.startPreview();
            helper.previewing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final CodeScannerHelper helper = this.helper;
        if (!previewActive || helper == null || helper.decoder.busy)
            return;
        helper.decoder.busy = true;
        helper.decoder.thread.execute(new Runnable() {
            @Override
            public void run() {
                Result result = helper.decoder.decode(data);
                DecodeCallback callback = helper.decoder.decodeCallback;
                if (result != null && previewActive && CodeScanner.this.helper == helper) {
                    previewActive = false;
                    if (callback != null)
                        callback.onDecoded(result);
                }
                helper.decoder.busy = false;
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        synchronized (initializeLock) {
            surfaceReady = true;
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized (initializeLock) {
            surfaceReady = false;
            CodeScannerHelper helper = this.helper;
            if (helper != null && helper.previewing) {
                helper.camera.stopPreview();
                helper.previewing = false;
            }
        }
    }
}
