/*
 * Renders text as a black-and-white QR code bitmap with ZXing, copying the encoded matrix into the
 * bitmap pixel by pixel.
 */
package com.cyrimex.senestro.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

@SuppressWarnings("all")
public class QRCode {

    private final Context context;
    private final Activity activity;


    public QRCode(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public Bitmap generateQRCode(String input, int width, int height) {
        // Null or empty input returns null without encoding; encoding failures below also return
        // null.
        if (input == null || input.isEmpty()) {
            return null;
        }
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(input, BarcodeFormat.QR_CODE, width, height);
            // RGB_565 has no alpha channel, which is enough for opaque black and white pixels.
            Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return qrBitmap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
