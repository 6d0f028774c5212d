/*
 * Tests the meter list, the page for a single meter, and the puData and puArrayData parsing behind
 * them. openList stores one account, starts MainActivity, presses the pu_list button and launches
 * the started puListActivity. It settles after both steps, so the startup downloads and the list
 * download have finished. The UI tests cover grouping by place into pages, error toasts that close
 * the list, entering and sending a reading with the number pickers, and the torch. The last tests
 * call the data classes directly with hand-built input.
 */
package ru.vellefen.and_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

public class MetersTest extends AppTestBase {

    /** Opens the meter list from the main screen with a stored account and lets it load. */
    private static ActivityController<puListActivity> openList(String login, String password) throws Exception {
        MainActivityTest.storeAccounts(login, password, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        click(main, R.string.pu_list);
        ActivityController<puListActivity> list = next(main, puListActivity.class);
        settle();
        return list;
    }

    /**
     * Gives the resource id the row's icon drawable was created from, so it can be compared with
     * R.drawable constants.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon_sppu)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listGroupsMetersByPlaceAndOpensTheOneTapped() throws Exception {
        puListActivity list = openList("ivanov", "12345").get();
        assertEquals("Кухня", list.puhead1.getText().toString());
        assertEquals("Ванная", list.puhead2.getText().toString());
        assertEquals("Коридор", list.puhead3.getText().toString());
        // The billing replacement's meters sit in three places, so pages 1 to 3 are shown and page
        // 4 is gone.
        assertEquals(View.VISIBLE, list.pupage3.getVisibility());
        assertEquals(View.GONE, list.pupage4.getVisibility());
        assertEquals(2, list.pulist2.getAdapter().getCount());

        View water = row(list.pulist2, 0);
        assertEquals("ХВС (Ванная - № 8811 20 11234)", text(water, R.id.label_sppu));
        // The first row of the second place shows its service, place and number, "Ввести" in the
        // reading column, a visible rem_sppu view and the blue drop icon. The next row has the red
        // drop icon, and the meter of the third place has the electricity icon.
        assertEquals("Ввести", text(water, R.id.pok_sppu));
        assertEquals(View.VISIBLE, water.findViewById(R.id.rem_sppu).getVisibility());
        assertEquals(R.drawable.icon_dropblue, icon(water));
        assertEquals(R.drawable.icon_dropred, icon(row(list.pulist2, 1)));
        assertEquals(R.drawable.pu_elect, icon(row(list.pulist3, 0)));

        // Tapping a row sets puArrayData.cur_pu to the tapped meter, here id "5", before
        // puPageActivity is started.
        list.pulist3.performItemClick(null, 0, 0);
        assertEquals(puPageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("5", puArrayData.getInstance().ar_pu.get(puArrayData.getInstance().cur_pu).id);
    }

    @Test
    public void listErrorsCloseTheList() throws Exception {
        // A wrong password gets an authorisation error from the server, shown as a toast, and the
        // list closes itself.
        puListActivity list = openList("ivanov", "wrong").get();
        assertEquals("Ошибка авторизации", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());

        openList("ivanov", "12345");
        billing.stop();
        // With billing stopped, opening the list shows the no-connection toast and the list
        // finishes.
        list = openList("ivanov", "12345").get();
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With every account removed after startup, the pu_list button shows the no-account toast
        // instead of opening the list.
        appSettings.getInstance().logArray.clear();
        click(main, R.string.pu_list);
        assertEquals("Не настроен аккаунт", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the first meter of the first place from a loaded list. */
    private static puPageActivity openFirstMeter(puListActivity list) {
        list.pulist1.performItemClick(null, 0, 0);
        return next(list, puPageActivity.class).get();
    }

    @Test
    public void readingIsEnteredSentAndShownInTheRefreshedList() throws Exception {
        ActivityController<puListActivity> controller = openList("ivanov", "12345");
        // The list is paused and stopped as it would be when the meter page covers it.
        // restart().resume() below then brings it back and makes it refresh.
        controller.pause().stop();
        puPageActivity page = openFirstMeter(controller.get());
        assertEquals("ХВС", text(page.getWindow().getDecorView(), R.id.t_usluga));
        assertEquals("58.211", text(page.getWindow().getDecorView(), R.id.t_pdata));

        // pu_NPView opens the picker panel npl. For a water meter np1 to np3 hold the integer
        // digits and np4 to np6 the decimals. Setting the text "61.5" puts 6 in np2, 1 in np3 and
        // 5 in np4.
        page.pu_NPView(null);
        assertEquals(View.VISIBLE, page.npl.getVisibility());
        page.t_dataV.setText("61.5");
        assertEquals(6, page.np2.getValue());
        assertEquals(5, page.np4.getValue());
        page.np5.setValue(7);
        // NumberPicker.setValue does not call the change listener, so onValueChange is called by
        // hand. With np5 at 7 the text becomes "61.570".
        page.onValueChange(page.np5, 0, 7);
        assertEquals("61.570", page.t_dataV.getText().toString());
        // The text is black while the value passes isDataCorrect. 50 is below the previous reading
        // of 58.211, so it turns red.
        assertEquals(Color.BLACK, page.t_dataV.getCurrentTextColor());
        page.t_dataV.setText("50");
        assertEquals(Color.RED, page.t_dataV.getCurrentTextColor());

        page.t_dataV.setText("61.570");
        // A valid reading is accepted, and the page shows a toast and finishes. The refreshed list
        // then shows the sent value in the first row.
        click(page, R.string.send);
        settle();
        assertEquals("Показания приняты", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        controller.restart().resume();
        settle();
        assertEquals("61.570", text(row(controller.get().pulist1, 0), R.id.pok_sppu));
    }

    @Test
    public void sendErrorsKeepTheMeterOpen() throws Exception {
        puPageActivity page = openFirstMeter(openList("ivanov", "12345").get());
        // 500 is too far above the previous 58.211 for isDataCorrect2send, so the page shows the
        // bad-value toast.
        page.t_dataV.setText("500");
        click(page, R.string.send);
        settle();
        assertEquals("Некорректное значение показаний", ShadowToast.getTextOfLatestToast());

        page.t_dataV.setText("60");
        // After the stored password is changed, the server rejects the send with a
        // processing-error toast. With billing stopped, the send fails with a transfer-error
        // toast. In both cases the page stays open.
        appSettings.getInstance().logArray.get(0).password = "changed";
        click(page, R.string.send);
        settle();
        assertEquals("Ошибка обработки на сервере", ShadowToast.getTextOfLatestToast());

        billing.stop();
        click(page, R.string.send);
        settle();
        assertEquals("Ошибка передачи", ShadowToast.getTextOfLatestToast());
        assertEquals(false, page.isFinishing());
    }

    @Test
    public void lightAsksForTheCameraAndSwitchesTheTorch() throws Exception {
        // The device gets a flash feature and camera "0". Marking the rationale as needed makes
        // the first tap on the light show an explanation dialog, and only its positive button
        // requests CAMERA.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        puPageActivity page = openFirstMeter(openList("ivanov", "12345").get());
        View light = page.findViewById(R.id.pu_light);

        light.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 10001 with empty results counts as refused. A granted CAMERA result shows
        // the granted toast.
        page.onRequestPermissionsResult(10001, new String[0], new int[0]);
        assertEquals("Разрешения не получены", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(10001, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Разрешения получены", ShadowToast.getTextOfLatestToast());

        // Each tap toggles the torch on camera "0": on, off, on again. Starting MainActivity again
        // turns it off and clears lightOn.
        light.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        light.performClick();
        assertEquals(false, shadowOf(cameras).getTorchMode("0"));
        light.performClick();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(false, shadowOf(cameras).getTorchMode("0"));
        assertEquals(false, appSettings.getInstance().lightOn);
    }

    @Test
    public void parseKeepsThisPeriodsReadingAndMovesAnEarlierOneToPrevious() {
        puData now = new puData();
        // Fields are split on '|'. Readings with a decimal comma are shown with three decimals, so
        // "10,5" becomes "10.500" and "12,25" becomes "12.250". When the last field equals the
        // second reading's period (112026), that reading stays current and the first becomes the
        // previous one. With a different last field (122026), the second reading moves to previous
        // and the current date is empty.
        now.parsePU("7|A1|Кухня|0||01012020|01012030|2026|102026|20102026|10,5|2026|112026|20112026|12,25|2026|112026");
        assertEquals("20112026", now.tdate_input);
        assertEquals("12.250", now.tdata);
        assertEquals("10.500", now.pdata);
        assertEquals("20102026", now.pdate_input);

        puData earlier = new puData();
        earlier.parsePU("7|A1|Кухня|0||01012020|01012030|2026|102026|20102026|10,5|2026|112026|20112026|12,25|2026|122026");
        assertEquals("", earlier.tdate_input);
        assertEquals("12.250", earlier.pdata);
        assertEquals("20112026", earlier.pdate_input);
    }

    @Test
    public void sectionsSplitWhereThePlaceChanges() {
        // Starts from the empty ar_pu left after the singletons are cleared. The five places
        // Кухня, Кухня, Ванная, Коридор, Коридор give three sections starting at indexes 0, 2 and
        // 3. Section 2 holds ar_pu[3] and ar_pu[4], and a section past the last one is an empty
        // list.
        puArrayData data = puArrayData.getInstance();
        for (String place : new String[] {"Кухня", "Кухня", "Ванная", "Коридор", "Коридор"}) {
            puData pu = new puData();
            pu.locate = place;
            data.ar_pu.add(pu);
        }
        data.calcSections();
        assertEquals(3, data.col_sections);
        assertEquals(Integer.valueOf(2), data.sections_pos.get(1));
        assertEquals(2, data.getSectionArray(0).size());
        assertEquals(1, data.getSectionArray(1).size());
        assertEquals(data.ar_pu.get(4), data.getSectionArray(2).get(1));
        assertEquals(0, data.getSectionArray(3).size());
    }

    @Test
    public void readingLimitsDependOnTheService() {
        // For water ("0") with a previous reading of 500, isDataCorrect accepts 500 to 600 and
        // isDataCorrect2send accepts 100 to 900. For power ("3") with 5000, the bounds asserted
        // are up to 6000 for the first check and 1000 to 9000 for sending.
        puData water = new puData();
        water.usluga = "0";
        water.pdata = "500,000";
        assertTrue(water.isDataCorrect("500") && water.isDataCorrect("600"));
        assertEquals(false, water.isDataCorrect("499.999") || water.isDataCorrect("600.001"));
        assertTrue(water.isDataCorrect2send("900") && water.isDataCorrect2send("100"));
        assertEquals(false, water.isDataCorrect2send("900.001") || water.isDataCorrect2send("99.999"));

        puData power = new puData();
        power.usluga = "3";
        power.pdata = "5000,0";
        assertTrue(power.isDataCorrect("6000") && power.isDataCorrect2send("9000") && power.isDataCorrect2send("1000"));
        assertEquals(false, power.isDataCorrect("6000.1") || power.isDataCorrect2send("9000.1") || power.isDataCorrect2send("999.9"));
    }

    @Test
    public void pickersRoundTripForBothMeterKinds() throws Exception {
        puListActivity list = openList("ivanov", "12345").get();
        puPageActivity water = openFirstMeter(list);
        // set_np and get_np round-trip through the pickers. Water keeps three decimals, so 58.211
        // puts 8 in np3 and 1 in np6. The power meter shows pupageNPDelim2 and has five integer
        // digits and one decimal, so 15412.9 puts 1 in np1 and 9 in np6.
        water.set_np(58.211);
        assertEquals("58.211", water.get_np());
        assertEquals(8, water.np3.getValue());
        assertEquals(1, water.np6.getValue());

        list.pulist3.performItemClick(null, 0, 0);
        puPageActivity power = next(list, puPageActivity.class).get();
        assertEquals(View.VISIBLE, power.findViewById(R.id.pupageNPDelim2).getVisibility());
        power.set_np(15412.9);
        assertEquals("15412.9", power.get_np());
        assertEquals(1, power.np1.getValue());
        assertEquals(9, power.np6.getValue());
    }
}
