package ru.vellefen.and_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import billing.BillingServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the billing-server replacement for each test and clears the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BillingServer billing;

    @Before
    public void startBilling() throws Exception {
        // These singletons live in static "instance" fields and would carry state from one test
        // into the next. Nulling each field makes the next getInstance() build a fresh object.
        // Every listed class must keep a static field with that name.
        for (Class<?> singleton : new Class<?>[] {appSettings.class, func.class, ukInfo.class, docInfo.class, puArrayData.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        billing = BillingServer.start();
        // req_url is static and survives the reset, so it is pointed at each newly started server.
        appSettings.req_url = billing.url();
    }

    @After
    public void stopBilling() {
        billing.stop();
    }

    /** Lets the AsyncTasks started so far, and those their results start, finish on the main looper. */
    protected static void settle() throws InterruptedException {
        // A finished task posts its result to the main looper, and that result can start another
        // task. Each round waits for the serial executor, then drains the looper, which covers up
        // to three such links. The marker task runs only after the tasks queued before it. The 10
        // s wait result is ignored; a stuck task shows up in later assertions instead.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches the screen that an activity has started, as the device would. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // getNextStartedActivity() takes the intent off the queue, so each call returns the next
        // started screen.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** A row of a list as its adapter draws it. */
    protected static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row from its current data.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks the view of an activity that shows the given string. */
    protected static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively on a substring, and the first match is
        // clicked. A label that contains another label's text can therefore catch the click. No
        // match throws.
        found.get(0).performClick();
    }
}
