/*
 * Main menu screen that wires buttons to other screens or browser links and shows the selected
 * account from the shared appSettings singleton. onCreate registers this activity with the
 * singleton before loading stored accounts, because appSettings reads preferences through it. The
 * arrow buttons step through stored accounts, and setAddress redraws the label and arrows after
 * each step. With no stored accounts the user is sent straight to the account settings screen.
 */
package ru.vellefen.and_client;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Both are process-wide singletons, so account changes made on the settings screen are seen
     * here without passing data through intents.
     */
    appSettings settings = appSettings.getInstance();
    func funcHelper = func.getInstance();
    TextView address;

    ImageView lSett;
    ImageView rSett;

    public void houseActStart(View view) {
    }

    public void appSettingsActStart(View view) {
        Intent intent = new Intent(getApplicationContext(), appSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left2right, R.anim.alpha);
    }

    public void puListActStart(View view) {
        // Same guard as kv_payActStart: if the list is empty, or the selected account's login or
        // password is blank after trimming, a toast is shown and no screen opens.
        if (settings.isNotSettings() || (settings.getCurSett().login.trim().equals(""))||(settings.getCurSett().password.trim().equals("")) ) {
            Toast.makeText(getApplicationContext(), "Не настроен аккаунт", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), puListActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left2right, R.anim.alpha);
        }
    }

    public void leftSettings(View view) {
        // addCurSet clamps the index to the list bounds and saves it, so extra taps at either end
        // only redraw the label.
        settings.addCurSet(-1);
        setAddress();
    }

    public void rightSettings(View view) {
        settings.addCurSet(+1);
        setAddress();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Must come before loadSettings, which reads SharedPreferences through this activity.
        settings.setMainActivity(this);
        settings.loadSettings();

        address=(TextView)findViewById(R.id.address);
        lSett=(ImageView)findViewById(R.id.leftSett);
        rSett=(ImageView)findViewById(R.id.rightSett);
        setAddress();
        ukInfo.getInstance();
        docInfo.getInstance();

        if (settings.isNotSettings()) {
            // передаем на страницу с учетными записями
            Intent intent = new Intent(getApplicationContext(), appSettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left2right, R.anim.alpha);

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the label when returning from the settings screen, where accounts may have been
        // added, edited or removed.
        setAddress();
        if (settings.lightOn) {
            funcHelper.releaseLight();
        }

    }

    public void qrActStart (View view) {
           Intent intent = new Intent(getApplicationContext(), qrPageActivity.class);
           startActivity(intent);
    }


    public void sbolActstart(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(
                        "https://node1.online.sberbank.ru/PhizIC/private/payments/servicesPayments/edit.do?categoryId=&serviceId=319&recipient=38546&fromResource="
                )
        ));

         }

    public void kv_payActStart(View view) {
        if (settings.isNotSettings() || (settings.getCurSett().login.trim().equals(""))||(settings.getCurSett().password.trim().equals("")) ) {
            Toast.makeText(getApplicationContext(), "Не настроен аккаунт", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), kv_payActivity.class);
            startActivity(intent);
        }

    }

    public void docsStart(View view) {
        Intent intent = new Intent(getApplicationContext(), docActivity.class);
        startActivity(intent);
    }

    public void siteStart(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(
                        "http://www.billing-portal.example"
                )
        ));

    }

    /**
     * Shows the account's address, or its login while the address is still empty, since the
     * address is filled only after the server reply is parsed in appSettings.
     */
    public void setAddress() {
        String addr=settings.getCurSett().address;
        if (addr.length()==0) {
            addr=settings.getCurSett().login;
        }
        address.setText(addr);

        // Arrows become INVISIBLE rather than GONE, so they keep their space in the layout and the
        // label does not shift.
        if (settings.isPrev()) {
            lSett.setVisibility(View.VISIBLE);
        } else {
            lSett.setVisibility(View.INVISIBLE);
        }

        if (settings.isNext()) {
            rSett.setVisibility(View.VISIBLE);
        } else {
            rSett.setVisibility(View.INVISIBLE);
        }
    }

}
