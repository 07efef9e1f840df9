// Stand-in for the QR scanner library com.budiyev.android.codescanner, which no registry here serves.
package com.budiyev.android.codescanner;

/** SINGLE: stop decoding after the first result until startPreview is called again. */
public enum ScanMode {
    SINGLE, CONTINUOUS
}
