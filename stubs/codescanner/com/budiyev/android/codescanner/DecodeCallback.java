// Stand-in for the QR scanner library com.budiyev.android.codescanner, which no registry here serves.
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
