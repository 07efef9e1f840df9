// Stand-in for the QR scanner library com.budiyev.android.codescanner, which no registry here serves.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Opens the camera, decodes its NV21 preview frames with zxing and hands each result to the DecodeCallback. */
public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final CodeScannerView view;
    private final MultiFormatReader reader = new MultiFormatReader();
    private int cameraId = CAMERA_BACK;
    private boolean autoFocusEnabled = true;
    private boolean flashEnabled;
    private ScanMode scanMode = ScanMode.SINGLE;
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private DecodeCallback decodeCallback;
    private Camera camera;
    private boolean decoding;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
        setFormats(ALL_FORMATS);
    }

    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
        this.autoFocusMode = autoFocusMode;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /** Opens the camera if it is not open and decodes its frames again. */
    public void startPreview() {
        if (camera == null) {
            camera = cameraId == CAMERA_BACK ? Camera.open() : Camera.open(cameraId);
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            if (autoFocusEnabled) {
                parameters.setFocusMode(autoFocusMode == AutoFocusMode.SAFE
                        ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            try {
                camera.setPreviewDisplay(view.getHolder());
            } catch (IOException e) {
                Log.e("CodeScanner", "No preview display", e);
            }
            camera.setPreviewCallback(this::onPreviewFrame);
        }
        camera.startPreview();
        decoding = true;
    }

    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        decoding = false;
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        if (!decoding || decodeCallback == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // This stub decodes the whole preview frame; the library limits decoding to the frame area
        // of its view.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        if (scanMode == ScanMode.SINGLE) {
            decoding = false;
            camera.stopPreview();
        }
        // This stub calls the callback on the thread that delivers the preview frame, right after
        // decoding, unlike the library, which decodes on its own worker thread and calls the
        // callback from there.
        decodeCallback.onDecoded(result);
    }
}
