/*
 * Tests the account settings screen and the appSettings singleton against the billing-server
 * replacement that AppTestBase starts for each test. The first test works through the UI: it opens
 * the settings screen on a first start, fills and saves the form, adds a second account, edits one
 * and deletes one. It then restarts billing and the main screen to check that the accounts and
 * personal-data fields are kept. The other tests call logData and appSettings directly to check
 * the JSON round trip, the current-account index, and that a server reply is written only to the
 * account it was asked for.
 */
package ru.vellefen.and_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountsTest extends AppTestBase {

    /**
     * With no stored account, MainActivity starts appSettingsActivity at once, so next() launches
     * that started intent and the test gets the settings screen as a user would on a first run.
     */
    private static ActivityController<appSettingsActivity> openFromFirstStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return next(main, appSettingsActivity.class);
    }

    /**
     * Fills the login and password of the visible form and presses the button labelled
     * R.string.save. The settle() call lets the save's background request and its result finish
     * before the caller asserts anything.
     */
    private static void enter(appSettingsActivity screen, String login, String password) throws Exception {
        screen.log.setText(login);
        screen.passField.setText(password);
        click(screen, R.string.save);
        settle();
    }

    @Test
    public void addEditDeleteAndKeepAccounts() throws Exception {
        ActivityController<appSettingsActivity> controller = openFromFirstStart();
        appSettingsActivity screen = controller.get();
        View form = screen.findViewById(R.id.log_form);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(View.VISIBLE, form.getVisibility());

        // Ticking pd_check must reveal pd_lay, the block with the email, phone and receipt choices
        // filled in below.
        screen.findViewById(R.id.pd_check).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pd_lay).getVisibility());
        ((EditText) screen.findViewById(R.id.email)).setText("ivanov@mail.example");
        ((EditText) screen.findViewById(R.id.phone)).setText("+79001234567");
        ((CheckBox) screen.findViewById(R.id.receiptCB)).performClick();
        screen.findViewById(R.id.phoneRB).performClick();
        // The billing replacement knows this first login, so saving it fills in an address. The
        // second login is unknown to it, so that account is still added, with an empty address as
        // row 1 asserts. After the save the form is hidden.
        enter(screen, "ivanov", "12345");
        click(screen, R.string.add);
        enter(screen, "unknown", "nothing");
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ivanov", text(row(list, 0), R.id.e_login));
        assertEquals("ул. Ленина, д. 1, кв. 5", text(row(list, 0), R.id.e_address));
        assertEquals("unknown", text(row(list, 1), R.id.e_login));
        assertEquals("", text(row(list, 1), R.id.e_address));

        // Tapping a row reopens the form filled from that account, including the receipt checkbox
        // and the phone radio button set before the first save.
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals("ivanov", screen.log.getText().toString());
        assertTrue(screen.receiptCB.isChecked());
        assertTrue(screen.phoneRB.isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.receipt_lay).getVisibility());

        // Selecting row 1 and pressing delete only shows a confirmation dialog. The account is
        // removed only by its positive button, and the removal finishes after settle().
        list.performItemClick(null, 1, 1);
        click(screen, R.string.delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());

        // Back finishes the screen. Tearing down the controller makes sure the MainActivity built
        // below is a fresh instance.
        click(screen, R.string.back);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();

        // startBilling() also clears the app's singletons. Everything asserted from here on must
        // therefore be read back from what was saved, not from memory.
        billing.stop();
        startBilling();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ул. Ленина, д. 1, кв. 5", ((TextView) main.findViewById(R.id.address)).getText().toString());
        click(main, R.string.settings);
        screen = next(main, appSettingsActivity.class).get();
        assertTrue(((CheckBox) screen.findViewById(R.id.pd_check)).isChecked());
        assertEquals("ivanov@mail.example", ((EditText) screen.findViewById(R.id.email)).getText().toString());
        assertEquals("+79001234567", ((EditText) screen.findViewById(R.id.phone)).getText().toString());
        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void storedFormReadsBackWhole() {
        // The password holds a quote, a space, a comma and a backslash. getJson must escape them
        // so that the constructor reads them back unchanged. send_bill is never set and must come
        // back false.
        logData data = new logData();
        data.login = "petrov";
        data.password = "q' w,e\\";
        data.address = "ул. Мира, д. 10, кв. 2";
        data.send_receipt = true;
        data.receipt_transp = 1;

        logData back = new logData(data.getJson());
        assertEquals("petrov", back.login);
        assertEquals("q' w,e\\", back.password);
        assertEquals("ул. Мира, д. 10, кв. 2", back.address);
        assertTrue(back.send_receipt);
        assertEquals(false, back.send_bill);
        assertEquals(1, back.receipt_transp);
    }

    @Test
    public void addReplaceAndDeleteKeepTheCurrentAccountInRange() {
        // Building MainActivity first gives the appSettings instance its context before it is used
        // directly.
        Robolectric.buildActivity(MainActivity.class).setup();
        appSettings settings = appSettings.getInstance();
        // addLogin returns the index it stored the account at. With -1 as the third argument it
        // appends (0, then 1). With 1 it replaces the entry at index 1, so the size stays 2.
        assertEquals(0, settings.addLogin("ivanov", "12345", -1, false, false, 0));
        assertEquals(1, settings.addLogin("petrov", "qwerty", -1, false, false, 0));
        assertEquals(1, settings.addLogin("sidorov", "111", 1, true, false, 0));
        assertEquals(2, settings.logArray.size());
        assertEquals("sidorov", settings.logArray.get(1).login);

        // addCurSet(+1) moves the current account from index 0 to 1. Deleting index 1 must then
        // bring the current index back into range, to index 0.
        settings.addCurSet(+1);
        assertEquals("sidorov", settings.getCurSett().login);
        settings.delLogin(1);
        assertEquals("ivanov", settings.getCurSett().login);
    }

    @Test
    public void serverAddressGoesToTheAccountAsked() throws Exception {
        appSettingsActivity screen = openFromFirstStart().get();
        appSettings settings = appSettings.getInstance();
        settings.addLogin("petrov", "qwerty", -1, false, false, 0);
        settings.addLogin("ivanov", "12345", -1, false, false, 0);

        // getAllSettings(1) asks only for the account at index 1. Account 0 keeps its empty
        // address, and the row already drawn in listV shows the new address.
        settings.getAllSettings(1);
        settle();
        assertEquals("", settings.logArray.get(0).address);
        assertEquals("ул. Ленина, д. 1, кв. 5", settings.logArray.get(1).address);
        assertEquals("1001", settings.logArray.get(1).lcode);
        assertEquals("ул. Ленина, д. 1, кв. 5", text(row(screen.listV, 1), R.id.e_address));

        // A loopback server on a free port answers every request with a refusal text and status
        // 200. The failure can only be recognised from the body. Account 0 must keep its empty
        // address after asking it.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "Неверный логин или пароль".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        appSettings.req_url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/?";
        settings.getAllSettings(0);
        settle();
        refusing.stop(0);
        assertEquals("", settings.logArray.get(0).address);
    }
}
