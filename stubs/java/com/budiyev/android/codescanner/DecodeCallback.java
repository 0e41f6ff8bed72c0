// A small stand-in for the code-scanner library, written from its callers: receives each decoded code.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    /** Called on the decoder's thread for every decoded code. */
    void onDecoded(Result result);
}
