// A small stand-in for the code-scanner library, written from its callers: opens the camera, decodes its
// preview frames with zxing and hands each code to the decode callback; after a code, decoding waits for h().
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

import scanner.CodeScannerHelper;
import scanner.DecodeCallback;

public final class CodeScanner implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /** Lock. */
    public final Object a = new Object();
    /** Decode callback. */
    public volatile DecodeCallback p;
    /** Camera and decoder, once initialised. */
    public volatile CodeScannerHelper q;
    /** Initialised. */
    public volatile boolean s;
    /** Preview active: frames are being decoded. */
    public volatile boolean y;
    final SurfaceHolder holder;
    boolean surfaceReady;

    public CodeScanner(Context context, CodeScannerView view) {
        holder = view.preview.getHolder();
        holder.addCallback(this);
    }

    /** Starts the preview, opening the camera on first use. */
    public void h() {
        synchronized (a) {
            if (!s) {
                Camera camera;
                try {
                    camera = Camera.open();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
                if (camera == null)
                    return;
                q = new CodeScannerHelper(camera, p);
                camera.setPreviewCallback(this);
                s = true;
            }
            y = true;
            startCamera();
        }
    }

    /** Stops the preview and releases the camera. */
    public void b() {
        synchronized (a) {
            y = false;
            if (s) {
                s = false;
                q.camera.setPreviewCallback(null);
                q.camera.stopPreview();
                q.camera.release();
                q.decoder.thread.shutdown();
                q = null;
            }
        }
    }

    void startCamera() {
        CodeScannerHelper helper = q;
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
        final CodeScannerHelper helper = q;
        if (!y || helper == null || helper.decoder.busy)
            return;
        helper.decoder.busy = true;
        helper.decoder.thread.execute(new Runnable() {
            @Override
            public void run() {
                Result result = helper.decoder.decode(data);
                DecodeCallback callback = helper.decoder.decodeCallback;
                if (result != null && y && q == helper) {
                    y = false;
                    if (callback != null)
                        callback.onDecoded(result);
                }
                helper.decoder.busy = false;
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        synchronized (a) {
            surfaceReady = true;
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized (a) {
            surfaceReady = false;
            CodeScannerHelper helper = q;
            if (helper != null && helper.previewing) {
                helper.camera.stopPreview();
                helper.previewing = false;
            }
        }
    }
}
