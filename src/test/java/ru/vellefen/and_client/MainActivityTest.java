/*
 * Tests MainActivity at startup and its buttons. storeAccounts writes accounts into the "Settings"
 * preferences before an activity is built: a logCount and one logData JSON string per account
 * under sett0, sett1 and so on. The tests check several things. Without an account, startup opens
 * settings and downloads the company and document lists. Those lists are cached and downloaded
 * again once older than thirty days. The arrow buttons switch the current account. The link
 * buttons start ACTION_VIEW intents, and setAllNotifications posts one reminder.
 */
package ru.vellefen.and_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

    /** Stores accounts the way appSettings.saveSettings does, as if an earlier run had saved them. */
    static void storeAccounts(String... loginPasswordAddress) {
        SharedPreferences.Editor ed = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        ed.putInt("logCount", loginPasswordAddress.length / 3);
        for (int i = 0; i < loginPasswordAddress.length; i += 3) {
            logData data = new logData();
            data.login = loginPasswordAddress[i];
            data.password = loginPasswordAddress[i + 1];
            data.address = loginPasswordAddress[i + 2];
            ed.putString("sett" + i / 3, data.getJson());
        }
        // commit() writes synchronously, so the activity built right after already sees the
        // accounts.
        ed.commit();
    }

    @Test
    public void startLoadsListsAndOpensAccountsWithoutAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        // No stored account means the first activity started is the settings screen. The company
        // and document lists still load from the billing replacement.
        assertEquals(appSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ТСЖ \"Заречье\"", ukInfo.getInstance().findItem("15").name);
        assertEquals(3, docInfo.getInstance().docItems.size());
        assertEquals("tarify_2026.pdf", docInfo.getInstance().docItems.get(1).path);
    }

    @Test
    public void listsAreCachedForThirtyDays() throws Exception {
        // The first start with billing down can load nothing, and the second start with billing up
        // downloads and caches both lists. The stop, startBilling, stop sequence clears the
        // singletons while the server is down. The third start can therefore only get its data
        // from the cached copies.
        billing.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        startBilling();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        billing.stop();
        startBilling();
        billing.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals("7707654321", ukInfo.getInstance().findItem("15").inn);
        assertEquals("dogovor.pdf", docInfo.getInstance().docItems.get(0).path);

        startBilling();
        // Marking the document cache as one entry downloaded 31 days ago makes it stale. With
        // billing back up, the next start downloads the list again, giving three documents.
        RuntimeEnvironment.getApplication().getSharedPreferences("doc", Context.MODE_PRIVATE).edit()
                .putInt("docCount", 1).putLong("docDloadTime", System.currentTimeMillis() - 31 * 86400000L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals(3, docInfo.getInstance().docItems.size());
    }

    @Test
    public void arrowsSwitchAccountsAndKeepTheChoice() {
        // The second account has no address, and the main screen shows its login in the address
        // field instead.
        storeAccounts("ivanov", "12345", "ул. Ленина, д. 1, кв. 5", "petrov", "qwerty", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView address = main.findViewById(R.id.address);
        View left = main.findViewById(R.id.leftSett);
        View right = main.findViewById(R.id.rightSett);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("ул. Ленина, д. 1, кв. 5", address.getText().toString());
        // Each arrow is visible only when there is an account to move to in that direction: on the
        // first of two accounts only the right arrow shows, and after moving only the left one
        // does.
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        assertEquals("petrov", address.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());

        // A new MainActivity starts on the account chosen last, and the left arrow moves back to
        // the first one.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("petrov", ((TextView) main.findViewById(R.id.address)).getText().toString());
        main.findViewById(R.id.leftSett).performClick();
        assertEquals("ул. Ленина, д. 1, кв. 5", ((TextView) main.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void linksOpenInTheBrowser() {
        storeAccounts("ivanov", "12345", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(main, R.string.sbol);
        Intent bank = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        // Only the host of the bank link is checked. The site button opens the portal address
        // exactly.
        assertEquals("node1.online.sberbank.ru", bank.getData().getHost());

        click(main, R.string.site);
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.billing-portal.example", site.getDataString());
    }

    @Test
    public void reminderIsPosted() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // setAllNotifications must post exactly one notification, with the reminder title and
        // ticker text checked below.
        appSettings.getInstance().setAllNotifications();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Напоминание", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Пора передать показания ПУ!", posted.get(0).tickerText.toString());
    }
}
