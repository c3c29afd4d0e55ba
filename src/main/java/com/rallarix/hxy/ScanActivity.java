/*
 * Scans a QR code with the camera and returns its text to the caller. The camera is opened in
 * onResume and released in onPause, and the surface holder arrives separately through
 * surfaceCreated; startPreview runs from both places and does nothing until both exist, so the
 * preview starts on whichever call comes second. Each preview frame is passed to ZXing's
 * QRCodeReader. The first frame that decodes detaches the callback and finishes with RESULT_OK and
 * the text under the "result" extra; frames without a code are ignored.
 */
package com.rallarix.hxy;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描幼儿二维码：预览相机画面，识别到二维码后以 "result" 返回其内容
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The reader is created once and reused for every preview frame.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private SurfaceHolder surfaceHolder;    //预览画面，surface 创建后才有

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened again on every resume because onPause releases it.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // If the surface does not exist yet, this returns at once and surfaceCreated starts the
        // preview later.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is detached before release so that no frame reaches onPreviewFrame for a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // With the field cleared, a surfaceCreated that arrives while the activity is paused
        // leaves the preview stopped.
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            // The display has to be set before startPreview, or the camera has no surface to draw
            // into.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            // Finishing without setResult leaves the caller with Android's default RESULT_CANCELED
            // and no text.
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame's leading width*height bytes are read as luminance, which is the Y plane of
        // the default NV21 preview format. The crop spans the whole frame and is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // decode throws a ReaderException subclass when it cannot find or read a code, so
            // reaching the next line means this frame held a readable QR code.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // The callback is detached before finishing so that a frame already queued cannot
            // decode again and overwrite the result.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            //这一帧没有二维码，等下一帧
        }
    }
}
