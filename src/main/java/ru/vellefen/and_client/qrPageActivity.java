package ru.vellefen.and_client;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Screen that scans QR and CODE_128 codes with the camera and shows the decoded payment details in
 * scanText, resuming the scan 3 seconds after each result.
 */
public class qrPageActivity extends Activity implements ZXingScannerView.ResultHandler {

    public static final String EXTRA_MESSAGE = "ru.vellefen.and_client.MESSAGE_SET";
    /** Request code for the camera permission. */
    static final int CAMERA = 0x1;
    private ZXingScannerView mScannerView;
    /** Set where the camera starts before onResume, so that onResume does not open it again. */
    private boolean cameraStarted = false;

    ViewGroup contentFrame;
    TextView scanText;

    appSettings settings = appSettings.getInstance();


    @Override
    public void onCreate(Bundle state) {
        //включить логи
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(state);
        setContentView(R.layout.qr_page);
        contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        scanText = (TextView) findViewById(R.id.scanText);
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.CODE_128);
        mScannerView = new ZXingScannerView(this);
        // Must run after contentFrame is looked up, because it resizes that frame's layout params.
        setFrameParams();

        mScannerView.setFormats(formats);
        contentFrame.addView(mScannerView);
        // On first start this may only show a dialog or the system prompt; the camera then starts
        // from onRequestPermissionsResult or onResume.
        askForPermission("android.permission.CAMERA", CAMERA);

    }

    /**
     * Sizes the scanner frame from the display: on a 1080x1920 screen the frame becomes 980 wide
     * and 640 high.
     */
    private void setFrameParams() {
        //получить размеры экрана и задать размер рамки сканера
        Display d = getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams lp = contentFrame.getLayoutParams();

        lp.width = d.getWidth() - 100;
        lp.height = d.getHeight() / 3;
        contentFrame.setLayoutParams(lp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Starts the camera at once if the permission is already held; otherwise asks for it, first
     * showing an explanation when the system says the user was already asked.
     */
    private void askForPermission(String permission, int requestCode) {

        //  Проверяем разрешено ли нам
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                new AlertDialog.Builder(this)
                        .setTitle("Необходимо разрешение")
                        .setMessage("Для сканирования QR кода необходимо разрешить доступ к камере.")
                        .setPositiveButton("Разрешить", new RequestPermissionListener())
                        .setNegativeButton("Запретить", null)
                        .show();
            } else {
                // Вызвать системный диалог и получить ответ от пользователя
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // разрешено
            if (mScannerView == null) {
                // mScannerView is always created in onCreate before this call, so this branch is
                // not reached from there.
                mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
                setContentView(mScannerView);                // Set the scanner view as the content view
            }
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera();          // Start camera
            cameraStarted = true;
        }
    }


    // Обработчик ответа от пользователя, разрешил ли он использование камеры
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the actual permission state for permissions[0] instead of grantResults; a
        // cancelled request brings empty arrays and counts as denied.
        if (permissions.length > 0 && ContextCompat.checkSelfPermission(this,
                permissions[0]) == PackageManager.PERMISSION_GRANTED) {


            switch (requestCode) {
                // Any other request code is granted without starting the camera.
                case CAMERA:
                    mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
                    mScannerView.startCamera();          // Start camera
                    cameraStarted = true;

                    break;
            }

            Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            // Without the camera the screen has nothing to do, so it closes with the same
            // slide-out animation as the back button.
            finish();
            overridePendingTransition(R.anim.alpha, R.anim.right2left);
        }
    }

    // После объяснения повторно запросить у пользователя доступ к камере
    class RequestPermissionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(qrPageActivity.this,
                    new String[]{"android.permission.CAMERA"},
                    CAMERA);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * The camera is released before super.onStop and the preview is stopped after it; both calls
     * need mScannerView, which onCreate always sets.
     */
    @Override
    protected void onStop() {


        // Stop camera
        mScannerView.stopCamera();
        super.onStop();
        mScannerView.stopCameraPreview();
    }

    public void backClick(View view) {
        //возвращаемся в родитель
        finish();

        // эффект для выезжания влево
        overridePendingTransition(R.anim.alpha, R.anim.right2left);
    }

    /**
     * Registers the handler and restarts the camera each time the screen returns to the
     * foreground, since onPause stops it, unless it was just started on creation or on a grant.
     */
    @Override
    protected void onResume() {
        if (!cameraStarted) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
        mScannerView.resumeCameraPreview(this);
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        mScannerView.stopCamera();
        cameraStarted = false;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
    }

    /**
     * Shows parsed payment fields when the code is a recognized payment code, otherwise the raw
     * text; the scanner pauses after a result until the delayed resume.
     */
    @Override
    public void handleResult(Result rawResult) {
        vkplBarQR barQR = new vkplBarQR(rawResult.getText());
        if (barQR.isBarQR()) {
            scanText.setText(barQR.toString());
        } else {
            scanText.setText(rawResult.getText());
        }
        Handler handler = new Handler();
        // The preview resumes 3000 ms later so one code is not read again and again while it stays
        // in view.
        handler.postDelayed(new ResumeCameraRunnable(), 3000);
    }

    class ResumeCameraRunnable implements Runnable {
        @Override
        public void run() {
            mScannerView.resumeCameraPreview(qrPageActivity.this);
        }
    }

}
