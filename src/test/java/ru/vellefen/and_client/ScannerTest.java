/*
 * Tests qrPageActivity, the code-scanning page, and the vkplBarQR parser. scan() makes a real
 * zxing Result by drawing the text as a barcode image and decoding it again, so handleResult gets
 * what a camera scan would hand on. The tests cover the camera permission flow and that a held
 * permission opens one preview per resume. They also check the text shown for a payment QR code, a
 * numeric barcode and plain text. The preview is attached from a camera thread, so awaitPreview
 * polls with short sleeps and settle().
 */
package ru.vellefen.and_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import me.dm7.barcodescanner.core.CameraPreview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScannerTest extends AppTestBase {
    /**
     * A field=value payment string separated by '|'. Sum is in kopecks, and the test expects
     * 250075 to be shown as 2500.75.
     */
    static final String PAYMENT_QR = "ST00012|Name=ООО \"Управляющая компания Центр\"|PersonalAcc=40702810900000001234"
            + "|BankName=ПАО Банк|BIC=044525225|PayeeINN=7701234567|lastName=Иванов|payerAddress=ул. Ленина, д. 1, кв. 5"
            + "|persAcc=91200123|Purpose=Оплата ЖКУ|Sum=250075";

    /** What the scanner hands on for a code: the text printed as an image, read back by zxing. */
    static Result scan(String text, BarcodeFormat format) throws Exception {
        // The UTF-8 hint keeps the Cyrillic text intact when it is encoded.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 400, 200, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i lies at column i % width and row i / width. Set modules become opaque black
            // and the rest opaque white, which is the ARGB form RGBLuminanceSource reads.
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
        // Limiting the decoder to the format used for encoding keeps it from reading the image as
        // another format.
        return new MultiFormatReader().decode(image, Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(format)));
    }

    private static qrPageActivity openScanner() throws Exception {
        MainActivityTest.storeAccounts("ivanov", "12345", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        click(main, R.string.qr);
        return next(main, qrPageActivity.class).get();
    }

    /** Waits until the camera thread has handed the scanner view its preview. */
    private static void awaitPreview(ViewGroup scannerView) throws InterruptedException {
        // Tries up to 100 times, 50 ms apart (about five seconds), and stops as soon as the
        // scanner view has a child.
        for (int i = 0; i < 100 && scannerView.getChildCount() == 0; i++) {
            Thread.sleep(50);
            settle();
        }
    }

    /**
     * A granted answer is also recorded in the shadow application before the callback, so any
     * permission check the activity makes afterwards sees the permission held. Request code 1 is
     * the one these tests reply to.
     */
    private static void answer(qrPageActivity scanner, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        scanner.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {result});
    }

    @Test
    public void scannerShowsPaymentDetails() throws Exception {
        qrPageActivity scanner = openScanner();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        answer(scanner, PackageManager.PERMISSION_GRANTED);
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        ViewGroup view = (ViewGroup) scanner.contentFrame.getChildAt(0);
        awaitPreview(view);
        assertTrue(view.getChildAt(0) instanceof CameraPreview);

        // A payment QR code is shown as the purpose, then the payee and the other details, ending
        // with the sum in roubles.
        scanner.handleResult(scan(PAYMENT_QR, BarcodeFormat.QR_CODE));
        String shown = scanner.scanText.getText().toString();
        assertTrue(shown, shown.startsWith("Оплата ЖКУ\r\n\r\nПолучатель: ООО \"Управляющая компания Центр\"\r\n"));
        assertTrue(shown, shown.contains("Плательщик: Иванов\r\n") && shown.endsWith("Сумма: 2500.75 руб.\r\n"));

        // The numeric barcode's payee, account, bank code and INN match the company entry loaded
        // from the billing replacement at startup.
        scanner.handleResult(scan("0015000777100000012345", BarcodeFormat.CODE_128));
        assertEquals("Получатель: ТСЖ \"Заречье\"\r\nр/счет: 40703810500000004321\r\nБИК: 044525974\r\nИНН: 7707654321\r\n"
                + "Л/счет: 15000777\r\nСумма: 123.45 руб.\r\n", scanner.scanText.getText().toString());

        // Text that is not a payment code is shown unchanged.
        scanner.handleResult(scan("https://www.billing-portal.example", BarcodeFormat.QR_CODE));
        assertEquals("https://www.billing-portal.example", scanner.scanText.getText().toString());
        settle();
    }

    @Test
    public void deniedCameraClosesAndTheNextAskExplainsFirst() throws Exception {
        qrPageActivity scanner = openScanner();
        // Empty results from a cancelled request count as a denial: the page shows a toast and
        // closes.
        scanner.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());

        scanner = openScanner();
        answer(scanner, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());

        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // With the rationale flag set, opening the page asks for nothing at first. It shows an
        // explanation dialog, and its positive button makes the actual request.
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        scanner = openScanner();
        assertEquals(null, shadowOf(scanner).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aHeldPermissionOpensTheCameraOncePerResume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is held before create, so resuming opens the camera without asking. The
        // listener records every child the scanner view gets.
        ActivityController<qrPageActivity> controller = Robolectric.buildActivity(qrPageActivity.class).create();
        List<View> previews = new ArrayList<>();
        ViewGroup scannerView = (ViewGroup) controller.get().contentFrame.getChildAt(0);
        scannerView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                previews.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        controller.start().resume();
        awaitPreview(scannerView);
        // The extra wait gives a second preview time to be attached, so the count below would
        // catch it.
        Thread.sleep(300);
        settle();
        assertEquals(1, previews.stream().filter(view -> view instanceof CameraPreview).count());
    }

    @Test
    public void barcodesAreReadWithTheirPayeeAndSumsInRoubles() throws Exception {
        // MainActivity is started and settled first, so the list loaded at startup is in place.
        // The parsed payee name matches it.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        vkplBarQR fiveDigitCode = new vkplBarQR("0091200123400000250075");
        assertTrue(fiveDigitCode.isBarQR());
        assertEquals("ООО \"Управляющая компания Центр\"", fiveDigitCode.name);
        assertEquals("91200123", fiveDigitCode.persAcc);
        // A code with different leading digits is rejected, and so is a code one digit shorter.
        assertEquals(false, new vkplBarQR("0077000123400000250075").isBarQR());
        assertEquals(false, new vkplBarQR("009770012340000025007").isBarQR());

        // The sum is always shown with two decimals from kopecks: 5 gives 0.05 and 0 gives 0.00. A
        // QR code with Sum=12 gives 0.12.
        assertTrue(new vkplBarQR("0015000777100000000005").toString().endsWith("Сумма: 0.05 руб.\r\n"));
        assertTrue(new vkplBarQR("0015000777100000000000").toString().endsWith("Сумма: 0.00 руб.\r\n"));
        assertTrue(new vkplBarQR("ST00012|Name=X|Sum=12").toString().endsWith("Сумма: 0.12 руб.\r\n"));
    }
}
