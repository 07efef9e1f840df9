// Stand-in for the QR scanner library com.budiyev.android.codescanner, which no registry here serves.
package com.budiyev.android.codescanner;

/** SAFE: the camera's auto focus; CONTINUOUS: its continuous picture focus. */
public enum AutoFocusMode {
    SAFE, CONTINUOUS
}
