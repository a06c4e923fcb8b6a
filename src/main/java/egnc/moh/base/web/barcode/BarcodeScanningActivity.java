/*
 * Builds its layout in code, asks for the camera permission if needed, and then binds a CameraX
 * preview and an image analyzer to the back camera. Each frame goes to analyze on one background
 * thread, where its luminance plane is decoded with a zxing MultiFormatReader. After the first
 * hit, the result is set and the activity is finished on the UI thread. RESULT_CANCELED is set up
 * front, so any finish before a decode reports a cancel.
 */
package egnc.moh.base.web.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans one barcode with the back camera. It shows the PROMPT_MESSAGE extra, and returns
 * RESULT_OK with SCAN_RESULT (the text) and SCAN_RESULT_FORMAT (the zxing BarcodeFormat ordinal),
 * or RESULT_CANCELED when the user leaves or the camera may not be used.
 */
public class BarcodeScanningActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 0x2001;

    /**
     * One reader is shared by all analyze calls. Those calls run only on the single-thread
     * analysis executor, so the reader is not used from two threads at once.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    private ExecutorService analysisExecutor;

    private PreviewView previewView;

    /**
     * Set on the first successful decode; frames already on their way return at once, so only one
     * result is delivered.
     */
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        previewView = new PreviewView(this);
        root.addView(previewView);
        String prompt = getIntent().getStringExtra("PROMPT_MESSAGE");
        if (prompt != null) {
            TextView promptView = new TextView(this);
            promptView.setText(prompt);
            promptView.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The margin is in pixels, not dp.
            lp.bottomMargin = 120;
            root.addView(promptView, lp);
        }
        setContentView(root);
        // Default result, replaced only by a successful decode.
        setResult(RESULT_CANCELED);
        analysisExecutor = Executors.newSingleThreadExecutor();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty grantResults array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                finish();
            }
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, where the camera is bound to this activity's
        // lifecycle.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(analysisExecutor, this::analyze);
                // Clears any earlier bindings before binding the preview and the analysis.
                provider.unbindAll();
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            } catch (Exception e) {
                // A provider or binding failure ends the scan with the RESULT_CANCELED set in
                // onCreate.
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analyze(ImageProxy image) {
        try {
            if (done) {
                return;
            }
            // Plane 0 of a YUV frame is the luminance plane, which is all zxing needs.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // The row stride is used as the data width because rows can carry padding past the
            // image width. The crop then keeps width by height; for example, a 640-wide frame with
            // stride 704 reads 640 of every 704 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, plane.getRowStride(), image.getHeight(),
                    0, 0, image.getWidth(), image.getHeight(), false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Set before posting, so frames analyzed before finish() takes effect are skipped.
            done = true;
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent()
                        .putExtra("SCAN_RESULT", result.getText())
                        .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().ordinal()));
                finish();
            });
        } catch (NotFoundException ignore) {
            // No barcode in this frame; the next one is tried.
        } finally {
            // reset clears the reader's state after every frame, hit or miss. close returns the
            // frame so CameraX can deliver the next one.
            reader.reset();
            image.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analysis thread; a frame that is already running is allowed to finish.
        analysisExecutor.shutdown();
    }
}
