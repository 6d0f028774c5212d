/*
 * Account editor screen: it lists stored accounts, lets the user add, edit or delete one, and
 * edits personal-data contact fields, all through the shared appSettings singleton. It registers
 * itself in onCreate so appSettings can redraw it when a server reply arrives. Saving an account
 * stores it, persists preferences, rebuilds the list through onStart, then starts the background
 * fetch that fills in its address. Preferences are also written when the screen stops or back is
 * pressed.
 */
package ru.vellefen.and_client;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class appSettingsActivity extends Activity {
    public static final String EXTRA_MESSAGE = "ru.vellefen.and_client.MESSAGE_SET";
    appSettings settings = appSettings.getInstance();

    EditText log;
    EditText passField;
    ListView listV;
    /**
     * Index of the account open in the form; -1 means a new account, which addLogin appends and
     * delLogin ignores.
     */
    int log_position=-1;
    LinearLayout logForm;
    CheckBox pd_chek;
    LinearLayout pd_lay;
    LinearLayout pd_lay1;

    EditText email;
    EditText phone;

    LinearLayout receipt_lay;
    CheckBox receiptCB;
    CheckBox billCB;
    RadioButton emailRB;
    RadioButton phoneRB;

    RadioGroup contactTypeGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        settings.setSettingsActivity(this);

        log = (EditText) findViewById(R.id.e_login);
        passField = (EditText) findViewById(R.id.e_pass);
        log.setText("");
        passField.setText("");
        listV = (ListView) findViewById(R.id.list);
        logForm=(LinearLayout)findViewById(R.id.log_form);
        logForm.setVisibility(View.GONE);


        pd_chek=(CheckBox)findViewById(R.id.pd_check);
        pd_lay=(LinearLayout)findViewById(R.id.pd_lay);
        pd_lay1=(LinearLayout)findViewById(R.id.pd_lay1);
        pd_lay.setVisibility(View.GONE);
        pd_lay1.setVisibility(View.GONE);


        email=(EditText)findViewById(R.id.email);
        phone=(EditText)findViewById(R.id.phone);

        receipt_lay=(LinearLayout)findViewById(R.id.receipt_lay);
        receiptCB=(CheckBox)findViewById(R.id.receiptCB);
        billCB=(CheckBox)findViewById(R.id.billCB);

        emailRB=(RadioButton)findViewById(R.id.emailRB);
        phoneRB=(RadioButton)findViewById(R.id.phoneRB);
        contactTypeGroup=(RadioGroup)findViewById(R.id.radioGroup);

        listV.setOnItemClickListener( new ListItemClickListener());
        pd_chek.setOnClickListener( new PdCheckClickListener());
        receiptCB.setOnClickListener( new ReceiptCheckClickListener());

        // With no stored accounts the empty form opens at once, so the first account can be
        // entered.
        if (settings.isNotSettings()) {
            log_position=-1;
            log.setText("");
            passField.setText("");
            logForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tapped position equals the logArray index because the adapter is built straight from
     * that list. receipt_transp 0 checks email; any other value checks phone.
     */
    class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            log.setText(settings.logArray.get(position).login);
            passField.setText(settings.logArray.get(position).password);
            log_position=position;

            receiptCB.setChecked(settings.logArray.get(position).send_receipt);
            billCB.setChecked(settings.logArray.get(position).send_bill);
            if (settings.logArray.get(position).receipt_transp==0) {
                emailRB.setChecked(true);
            } else {
                phoneRB.setChecked(true);
            }


            logForm.setVisibility(View.VISIBLE);
            set_receipt();
        }

    }



    class PdCheckClickListener implements View.OnClickListener{

        //Переопределяем метод onClick
        @Override
        public void onClick(View view) {
            set_pd();
        }
    }

    class ReceiptCheckClickListener implements View.OnClickListener{

        //Переопределяем метод onClick
        @Override
        public void onClick(View view) {
            set_receipt();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The adapter is rebuilt from logArray on every call, so edits, deletions and server
        // updates appear whenever this runs.
        if (settings.logArray.size()!=0) {
            String[] items = new String[settings.logArray.size()];
            items[0] = "";
            final settingsAdapter adapter = new settingsAdapter(getApplicationContext(), settings.logArray,  items);
            listV.setAdapter(adapter);
        } else {
            final settingsAdapter adapter = new settingsAdapter(getApplicationContext(), settings.logArray,  new String[0]);
            listV.setAdapter(adapter);
        }

        // set_pd runs after restoring the checkbox so the layout visibility and
        // settings.pd_enabled match the saved flag.
        pd_chek.setChecked(settings.pd_enabled);
        set_pd();
        email.setText(settings.email);
        phone.setText(settings.phone);
    }

    @Override
    protected void onStop() {
        // Copies email and phone into the singleton and persists, so leaving the screen any way
        // keeps them.
        saveSettings();
        super.onStop();
    }

    /**
     * Only changes the in-memory flag; it reaches preferences at the next saveSettings.
     */
    public void set_pd() {
        if (pd_chek.isChecked()) {
            settings.pd_enabled= true;
            pd_lay.setVisibility(View.VISIBLE);
            pd_lay1.setVisibility(View.VISIBLE);
        } else {
            settings.pd_enabled= false;
            pd_lay.setVisibility(View.GONE);
            pd_lay1.setVisibility(View.GONE);
        }
    }

    public void set_receipt() {
        if (receiptCB.isChecked()) {
            receipt_lay.setVisibility(View.VISIBLE);
        } else {
            receipt_lay.setVisibility(View.GONE);
        }

    }






    /**
     * Transport is 1 for phone, otherwise 0 for email. The returned index replaces log_position,
     * so saving again edits the same entry instead of adding a duplicate. The fetch starts last,
     * so parsAllSettings finds the saved entry at that index.
     */
    public void loginSave(View view) {
        int receipt_transport=0;
        if (phoneRB.isChecked()) {
            receipt_transport=1;
        }
        Toast.makeText(getApplicationContext(), String.valueOf(phoneRB.isChecked()), Toast.LENGTH_SHORT).show();



        log_position=settings.addLogin(log.getText().toString(),passField.getText().toString(),log_position,receiptCB.isChecked(),billCB.isChecked(),receipt_transport);
        logForm.setVisibility(View.GONE);
        saveSettings();
        onStart();
        settings.getAllSettings(log_position);

    }

    public void loginDelete(View view) {
        createAlertDialog("Удаление учетной записи", "Удалить учетную запись?");
    }

    /**
     * Resetting to -1 stops a second delete from removing whichever entry moved into the same
     * index.
     */
    public void loginDeleteFunc() {
        settings.delLogin(log_position);
        log_position=-1;
        logForm.setVisibility(View.GONE);
        onStart();
    }

    public void addClick(View view) {
        log_position=-1;
        log.setText("");
        passField.setText("");
        logForm.setVisibility(View.VISIBLE);
    }


    /**
     * Form fields are copied into appSettings first, because its saveSettings writes only what the
     * singleton holds.
     */
    public void saveSettings() {
        settings.email=email.getText().toString();
        settings.phone=phone.getText().toString();

        settings.saveSettings();
    }

    public void backClick(View view) {
        saveSettings();

        finish();
        overridePendingTransition(R.anim.alpha, R.anim.right2left);

    }

    /**
     * "Yes" deletes the open account and saves; "No" just closes the dialog.
     */
    private void createAlertDialog(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);

        View view = this.getLayoutInflater().inflate(R.layout.ask_dialog, null);
        builder.setView(view);

        TextView tW = (TextView) view.findViewById(R.id.ask_title);
        TextView tMsg = (TextView) view.findViewById(R.id.ask_body);
        tW.setText(title);
        tMsg.setText(message);

        builder.setNegativeButton("Нет", new NegativeDialogListener());
        builder.setPositiveButton("Да", new DeleteConfirmListener());
        builder.show();
    }


    class DeleteConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            loginDeleteFunc();
            // loginDeleteFunc does not persist, so the deletion is saved here.
            settings.saveSettings();
        }
    }

    class NegativeDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }


}
