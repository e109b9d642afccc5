/*
 * Runs a camera barcode scan for one result, posts the decoded text as a sticky event and closes.
 */
package com.se.cpodmini;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.se.cpodmini.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Scans the tracker's QR code with the camera, hands the code to ActivationActivity as a sticky
 * MessageEvent(10012, code) and closes.
 */
public class QrCodeScannerActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);
        barcodeScanner = findViewById(R.id.barcodeScanner);
        // decodeSingle stops after the first decoded code, so this callback posts once and then
        // closes the screen.
        barcodeScanner.decodeSingle(result -> {
            // A sticky post keeps the event for a subscriber that registers after this screen has
            // already finished.
            EventBus.getDefault().postSticky(new MessageEvent(MessageEvent.REDIRECT_FROM_QR, result.getText()));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview starts in onResume and pauses in onPause, so the camera is held only
        // while this screen is in front.
        barcodeScanner.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeScanner.pause();
    }
}
