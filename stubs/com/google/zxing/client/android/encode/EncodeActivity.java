// Stand-in for ZXing's "Barcode Scanner" app EncodeActivity (shipped in an AAR that is not
// served): shows ENCODE_DATA as a QR code drawn with zxing core.
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class EncodeActivity extends Activity {

    private static final int SIZE = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only ENCODE_DATA is read; the ENCODE_TYPE and ENCODE_FORMAT extras that ZXing's activity
        // uses are ignored, so the output is always a QR code of the raw text.
        String data = getIntent().getStringExtra("ENCODE_DATA");
        if (data == null || data.isEmpty()) {
            finish();
            return;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, SIZE, SIZE);
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < SIZE; x++) {
                for (int y = 0; y < SIZE; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ImageView view = new ImageView(this);
            view.setImageBitmap(bitmap);
            view.setBackgroundColor(Color.WHITE);
            setContentView(view);
        } catch (WriterException e) {
            finish();
        }
    }
}
