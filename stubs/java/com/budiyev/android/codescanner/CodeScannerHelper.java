// A small stand-in for the code-scanner library, written from its callers: the open camera and its decoder.
package com.budiyev.android.codescanner;

import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CodeScannerHelper {
    public final Camera camera;
    public final Decoder decoder;
    public boolean previewing;

    public CodeScannerHelper(Camera camera, DecodeCallback callback) {
        this.camera = camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        this.decoder = new Decoder(size.width, size.height, callback);
    }

    /** Decodes preview frames (NV21) one at a time on its own thread. */
    public static final class Decoder {
        public volatile DecodeCallback decodeCallback;
        public volatile boolean busy;
        public final ExecutorService thread = Executors.newSingleThreadExecutor();
        final int width, height;
        final QRCodeReader reader = new QRCodeReader();

        Decoder(int width, int height, DecodeCallback callback) {
            this.width = width;
            this.height = height;
            this.decodeCallback = callback;
        }

        /** The code in one frame, or null when none is found. */
        public Result decode(byte[] frame) {
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
                return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (Exception e) {
                return null;
            } finally {
                reader.reset();
            }
        }
    }
}
