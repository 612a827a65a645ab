/*
 * Builds its whole UI in code: a camera preview surface, with title and hint text over it and an
 * optional button. The camera is opened in onResume and released in onPause, and the surface
 * arrives by callback, so the preview starts only when both exist, from whichever of the two comes
 * second. Each preview frame goes to a ZXing reader limited to QR codes. A decoded text, a button
 * press or a camera failure all end in finishWith, which sets the result and releases the camera
 * before finishing.
 */
package cn.valbetor.plus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera preview that decodes QR codes from the preview frames. Result (RESULT_OK): extra
 * "result" with the decoded text and no "code"; the optional bottom button (extra "customButton")
 * gives result "0" with code "customButton"; a camera that cannot be opened gives code "camera".
 * Back gives RESULT_CANCELED without data. Extras "text" and "description" are the title and
 * hint shown over the preview.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_CODE = "code";

    /**
     * One reader is reused for every frame: hints are set once in onCreate, and its state is reset
     * after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; onResume uses it to decide
     * whether the preview can start at once.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only while the camera is held; releaseCamera sets it to null, so a second release
     * (onPause after finishWith) does nothing.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Other barcode formats in view are never reported, because only QR_CODE is allowed.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        root.addView(surfaceView);

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        // A missing or empty extra adds no view, so with neither text set the top strip stays
        // empty.
        addText(texts, getIntent().getStringExtra("text"), 20);
        addText(texts, getIntent().getStringExtra("description"), 14);
        root.addView(texts, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        String buttonTitle = getIntent().getStringExtra("customButton");
        if (!TextUtils.isEmpty(buttonTitle)) {
            Button button = new Button(this);
            button.setText(buttonTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result text is "0", not decoded text; callers tell this case apart by
                    // the "customButton" code.
                    finishWith("0", "customButton");
                }
            });
            root.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        setContentView(root);
    }

    private void addText(LinearLayout parent, String text, int sizeSp) {
        if (TextUtils.isEmpty(text)) return;
        TextView view = new TextView(this);
        view.setText(text);
        // The single-argument setTextSize takes scaled pixels (sp), so the 20 and 14 follow the
        // user's font scale.
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        parent.addView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() returns null when the device has no back-facing camera, and throws
        // RuntimeException when the camera is in use or access is denied; both cases end up at the
        // null check below.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finishWith("", "camera");
            return;
        }
        // Registered on every resume, because releaseCamera clears the callback.
        camera.setPreviewCallback(this);
        // When the surface survived the pause, nothing will call surfaceCreated again, so the
        // preview must start here.
        if (surfaceHolder != null) startPreview();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause so other apps can use it while this one is
        // paused; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame on a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // Rotates only the shown preview for portrait; frames given to onPreviewFrame stay in
            // sensor orientation.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            releaseCamera();
            finishWith("", "camera");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Only the preview stops and the camera stays open; the next surfaceCreated restarts it
        // with the new holder.
        if (camera != null) camera.stopPreview();
    }

    /**
     * Decodes one NV21 preview frame; the first QR code found ends the activity.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The isFinishing check keeps a frame that arrives after a result from calling finishWith
        // a second time.
        if (data == null || isFinishing()) return;
        // The size is read per frame. The NV21 luminance plane is the first width*height bytes,
        // and all of it is scanned with no crop and no mirroring (false).
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // decodeWithState keeps the hints from onCreate; plain decode(image) would replace
            // them with none.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            finishWith(result.getText(), null);
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            // Runs whether or not a code was found, so each frame starts from a clean reader.
            reader.reset();
        }
    }

    private void finishWith(String result, String code) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result);
        // A null code means a successful scan; the extra is then left out.
        if (code != null) data.putExtra(EXTRA_CODE, code);
        setResult(RESULT_OK, data);
        // Releasing here frees the camera at once instead of waiting for onPause.
        releaseCamera();
        finish();
    }
}
