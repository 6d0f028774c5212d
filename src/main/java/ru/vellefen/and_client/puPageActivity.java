/*
 * Shows one meter-reading record, the one at arrayData.cur_pu in the shared ar_pu list, and lets
 * the user enter its new value. The value can be typed as text or set through six digit pickers.
 * Text and pickers are kept in step both ways: a TextWatcher parses the text into the pickers, and
 * a picker change rebuilds the text, each time re-checking it with isDataCorrect and coloring it.
 * The digit layout depends on the record's usluga: "3" gives five whole digits and one decimal,
 * any other value three and three. Sending runs in an AsyncTask behind a progress dialog and
 * closes the page on success, and a light button toggles the shared flashlight state after a
 * camera permission check.
 */
package ru.vellefen.and_client;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

public class puPageActivity extends Activity implements NumberPicker.OnValueChangeListener
{

    /**
     * The flashlight is driven through the camera, so the camera permission is what pu_light
     * checks and requests.
     */
    static private String FLASHLIGHT_PERMISSION = Manifest.permission.CAMERA;
    /**
     * Explains why the permission is needed when the system says a rationale should be shown. The
     * positive button re-enters requestPermission with force set, so the system request is made
     * without asking for a rationale again. The negative button does nothing, which leaves the
     * light off.
     */
    private void createAlertDialog(String caption, String message) {
        AlertDialog.Builder dlgBld = new AlertDialog.Builder(puPageActivity.this, R.style.dialog);
        View dlgV = getLayoutInflater().inflate(R.layout.ask_dialog, null);

        dlgBld.setView(dlgV);

        TextView capTV = (TextView) dlgV.findViewById(R.id.ask_title);
        TextView msgTV = (TextView) dlgV.findViewById(R.id.ask_body);

        capTV.setText(caption);
        msgTV.setText(message);

        dlgBld.setPositiveButton("Разрешить", new PermissionGrantClickListener());
        dlgBld.setNegativeButton("Запретить", new PermissionCancelClickListener());

        dlgBld.show();
    }
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the
     * flashlight request; other codes go to the superclass.
     */
    private static int REQUEST_FLASHLIGHT_PERMISSION_STATE = 10001;
    public static final String EXTRA_MESSAGE = "ru.vellefen.and_client.MESSAGE_SET";
    /**
     * Process-wide singletons shared with other screens: settings holds lightOn, arrayData holds
     * the record list and the selected index, and functions drives the light. Every method here
     * reads the record through arrayData.cur_pu at call time.
     */
    appSettings settings = appSettings.getInstance();
    puArrayData arrayData = puArrayData.getInstance();
    func functions = func.getInstance();

    EditText t_dataV;
    /**
     * Six pickers, np1 being the most significant digit; which of them are whole or decimal digits
     * depends on usluga, see set_np and get_np.
     */
    NumberPicker np1,np2,np3,np4,np5,np6;
    LinearLayout npl;
    ImageButton imgBt;
    /**
     * True while the picker panel is shown instead of the soft keyboard; pu_NPView flips it.
     */
    private boolean npVis=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pu_page);

        TextView t_uslugaV = (TextView) findViewById(R.id.t_usluga);
        TextView t_serial_numV = (TextView) findViewById(R.id.t_serial_num);
        TextView t_locateV = (TextView) findViewById(R.id.t_locate);
        TextView t_date_begV = (TextView) findViewById(R.id.t_date_beg);
        TextView t_date_endV = (TextView) findViewById(R.id.t_date_end);
        TextView t_pdate_inputV = (TextView) findViewById(R.id.t_pdate_input);
        TextView t_pdataV = (TextView) findViewById(R.id.t_pdata);
        TextView t_tdate_inputV = (TextView) findViewById(R.id.t_tdate_input);
        ImageView pu_lightV = (ImageView) findViewById(R.id.pu_light);
        LinearLayout remV = (LinearLayout) findViewById(R.id.rem);
        TextView rem_textV = (TextView) findViewById(R.id.rem_text);
        t_dataV = (EditText) findViewById(R.id.t_tdata);
        npl = (LinearLayout) findViewById(R.id.pupageNPlayer);
        imgBt = (ImageButton) findViewById(R.id.puNPViewBut);
        // Fills the read-only views straight from the selected record; only t_dataV is editable,
        // and it starts with the record's stored tdata.
        t_uslugaV.setText(puData.uslugaName(arrayData.ar_pu.get(arrayData.cur_pu).usluga));
        t_serial_numV.setText(arrayData.ar_pu.get(arrayData.cur_pu).serial_num);
        t_locateV.setText(arrayData.ar_pu.get(arrayData.cur_pu).locate);
        t_date_begV.setText(arrayData.ar_pu.get(arrayData.cur_pu).date_beg);
        t_date_endV.setText(arrayData.ar_pu.get(arrayData.cur_pu).date_end);
        t_pdate_inputV.setText(arrayData.ar_pu.get(arrayData.cur_pu).pdate_input);
        t_pdataV.setText(arrayData.ar_pu.get(arrayData.cur_pu).pdata);
        t_tdate_inputV.setText(arrayData.ar_pu.get(arrayData.cur_pu).tdate_input);
        t_dataV.setText(arrayData.ar_pu.get(arrayData.cur_pu).tdata);
        // The remark block is hidden when the record has an empty rem, so no empty frame is left
        // on screen.
        if (arrayData.ar_pu.get(arrayData.cur_pu).rem.isEmpty()) {
            remV.setVisibility(View.GONE);
        }
        else
        {
            remV.setVisibility(View.VISIBLE);
        }
        rem_textV.setText(arrayData.ar_pu.get(arrayData.cur_pu).rem);
        // The watcher is added only after the initial setText, so filling the field here does not
        // trigger the picker sync and validation.
        t_dataV.addTextChangedListener(new DataTextWatcher());
        // Selecting all on focus makes typing replace the old reading instead of appending to it.
        t_dataV.setSelectAllOnFocus(true);

        // initNP needs the record, so it runs after the views are filled; it also sets the pickers
        // from the stored tdata.
        initNP();

        // Without a camera flash the light button is removed; pu_light checks the same feature
        // again.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            pu_lightV.setVisibility(View.GONE);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations do the same thing. initNP resets the pickers to the stored tdata, so
        // the current text is parsed again afterwards to keep an unsent edit on the pickers. The
        // comma is replaced because the text may hold a comma as decimal separator.
        if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
            initNP();
            double data = puData.dataDouble(t_dataV.getText().toString().replace(",","."));
            set_np(data);
        }
        else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
            initNP();
            double data = puData.dataDouble(t_dataV.getText().toString().replace(",","."));
            set_np(data);
        }

    }
    /**
     * Sets each picker to the range 0..9 and registers this activity as their listener. It shows
     * the separator that matches the record's digit layout and sizes the pickers to fit the
     * screen.
     */
    protected void initNP(){

        np1 = (NumberPicker) findViewById(R.id.pupageNumberPicker1);
        np1.setMaxValue(9);
        np1.setMinValue(0);
        np2 = (NumberPicker) findViewById(R.id.pupageNumberPicker2);
        np2.setMaxValue(9);
        np2.setMinValue(0);
        np3 = (NumberPicker) findViewById(R.id.pupageNumberPicker3);
        np3.setMaxValue(9);
        np3.setMinValue(0);
        np4 = (NumberPicker) findViewById(R.id.pupageNumberPicker4);
        np4.setMaxValue(9);
        np4.setMinValue(0);
        np5 = (NumberPicker) findViewById(R.id.pupageNumberPicker5);
        np5.setMaxValue(9);
        np5.setMinValue(0);
        np6 = (NumberPicker) findViewById(R.id.pupageNumberPicker6);
        np6.setMaxValue(9);
        np6.setMinValue(0);

        np1.setOnValueChangedListener(this);
        np2.setOnValueChangedListener(this);
        np3.setOnValueChangedListener(this);
        np4.setOnValueChangedListener(this);
        np5.setOnValueChangedListener(this);
        np6.setOnValueChangedListener(this);

        TextView np_delim1 = (TextView) findViewById(R.id.pupageNPDelim1);
        TextView np_delim2 = (TextView) findViewById(R.id.pupageNPDelim2);
        // Any usluga other than "3" shows the first separator, three whole and three decimal
        // digits; "3" shows the second separator, five whole digits and one decimal, and paints
        // np4 and np5 white.
        if (!arrayData.ar_pu.get(arrayData.cur_pu).usluga.equals("3"))
        {
            np_delim1.setVisibility(View.VISIBLE);
            np_delim2.setVisibility(View.GONE);
        }
        else
        {
            np_delim2.setVisibility(View.VISIBLE);
            np_delim1.setVisibility(View.GONE);
            np4.setBackgroundColor(Color.WHITE);
            np5.setBackgroundColor(Color.WHITE);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // Each picker gets a sixth of the screen width less 100 px, capped at 150. A 720 px screen
        // gives 620 / 6 = 103; a 1080 px screen gives 163, which is cut to 150.
        int width = (screenWidth - 100) / 6;
        if (width > 150) {
            width = 150;
        }
        LayoutParams a1P = np1.getLayoutParams();
        a1P.width = width;
        np1.setLayoutParams(a1P);
        LayoutParams a2P = np2.getLayoutParams();
        a2P.width = width;
        np2.setLayoutParams(a2P);
        LayoutParams a3P = np3.getLayoutParams();
        a3P.width = width;
        np3.setLayoutParams(a3P);
        LayoutParams a4P = np4.getLayoutParams();
        a4P.width = width;
        np4.setLayoutParams(a4P);
        LayoutParams a5P = np5.getLayoutParams();
        a5P.width = width;
        np5.setLayoutParams(a5P);
        LayoutParams a6P = np6.getLayoutParams();
        a6P.width = width;
        np6.setLayoutParams(a6P);
        // Starts from the record's stored value, not the edited text; callers that must keep an
        // edit call set_np again afterwards.
        double data = puData.dataDouble(arrayData.ar_pu.get(arrayData.cur_pu).tdata);
        set_np(data);

    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        t_dataV.setText(get_np());
        testError();
    }

    @Override
    protected void onStart() {
        super.onStart();
        double data = puData.dataDouble(t_dataV.getText().toString().replace(",","."));
        set_np(data);
    }
    @Override
    protected void onStop() {

        // The light is released on leaving only when the shared state says it is off; a light
        // switched on here stays on after the page stops.
        if (!settings.lightOn) {
            functions.releaseLight();
        }

        super.onStop();

    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    public void backClick (View v){
        // overridePendingTransition must follow finish directly to replace the default closing
        // animation.
        finish();
        overridePendingTransition(R.anim.alpha,R.anim.right2left);
    }

    /**
     * Switches between the picker panel and the system keyboard. Opening the panel first loads the
     * current text into the pickers. The button icon is changed to offer the other input mode.
     */
    public void pu_NPView (View v){
        if (npVis){
            npl.setVisibility(View.GONE);
            npVis=false;
            //Выбор с системной клавы
            // Получаем объект InputMethodManager
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Активируем клавиатуру.
            inputMethodManager.showSoftInput(t_dataV, 0);
            imgBt.setImageResource(R.drawable.ic_keyboard_hide_black_18dp);
        } else {
            npl.setVisibility(View.VISIBLE);
            npVis=true;
            double data = puData.dataDouble(t_dataV.getText().toString().replace(",","."));
            set_np(data);
            // Получаем объект InputMethodManager
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Деактивируем клавиатуру.
            inputMethodManager.toggleSoftInput(0, 0);
            imgBt.setImageResource(R.drawable.ic_keyboard_black_18dp);
        }
    }

    /**
     * Formats the value to a fixed digit count, keeps the last seven characters and left-pads with
     * zeros to seven. The separator character is skipped by position, so a comma or dot from the
     * default locale both work. Non-"3" example: 12.345 gives "12.345", padded to "012.345", so
     * the pickers get 0,1,2 and 3,4,5 with index 3 skipped. 1234.567 is cut to "234.567", dropping
     * the leading digit. For "3", 123.4 becomes "00123.4", so the pickers get 0,0,1,2,3 and 4,
     * with index 5 skipped.
     */
    public void set_np (Double d){
        String s;
        if (!arrayData.ar_pu.get(arrayData.cur_pu).usluga.equals("3"))
        {
            s = String.format("%.3f", d);
            if (s.length()>7) {
                s = s.substring(s.length() - 7);
            }
            for (int i = s.length(); i < 7; i++) {
                s = "0" + s;
            }
            np1.setValue(Integer.valueOf(s.substring(0, 1)));
            np2.setValue(Integer.valueOf(s.substring(1, 2)));
            np3.setValue(Integer.valueOf(s.substring(2, 3)));
            np4.setValue(Integer.valueOf(s.substring(4, 5)));
            np5.setValue(Integer.valueOf(s.substring(5, 6)));
            np6.setValue(Integer.valueOf(s.substring(6, 7)));
        }
        else
        {
            s = String.format("%.1f", d);
            if (s.length()>7) {
                s = s.substring(s.length() - 7);
            }
            for (int i = s.length(); i < 7; i++) {
                s = "0" + s;
            }
            np1.setValue(Integer.valueOf(s.substring(0, 1)));
            np2.setValue(Integer.valueOf(s.substring(1, 2)));
            np3.setValue(Integer.valueOf(s.substring(2, 3)));
            np4.setValue(Integer.valueOf(s.substring(3, 4)));
            np5.setValue(Integer.valueOf(s.substring(4, 5)));
            np6.setValue(Integer.valueOf(s.substring(6, 7)));
        }
    }
    /**
     * Rebuilds the number from digit weights and formats it with the matching decimal count.
     * Non-"3" weights run from 100 down to 0.001, so the digits 0,1,2,3,4,5 give 12.345. For "3"
     * they run from 10000 down to 0.1, so 0,0,1,2,3,4 gives 123.4. The default-locale separator
     * may be a comma, which the parsing callers replace.
     */
    public String get_np (){
        String np;
        double gdouble = 0;
        if (!arrayData.ar_pu.get(arrayData.cur_pu).usluga.equals("3"))
        {
            gdouble= gdouble + (np1.getValue() * 100);
            gdouble = gdouble + (np2.getValue() * 10);
            gdouble = gdouble + (np3.getValue() * 1);
            gdouble = gdouble + (np4.getValue() * 0.1);
            gdouble = gdouble + (np5.getValue() * 0.01);
            gdouble = gdouble + (np6.getValue() * 0.001);
            np = String.format("%.3f", gdouble);
        }
        else{
            gdouble= gdouble + (np1.getValue() * 10000);
            gdouble = gdouble + (np2.getValue() * 1000);
            gdouble = gdouble + (np3.getValue() * 100);
            gdouble = gdouble + (np4.getValue() * 10);
            gdouble = gdouble + (np5.getValue() * 1);
            gdouble = gdouble + (np6.getValue() * 0.1);
            np = String.format("%.1f", gdouble);
        }
        return np;
    }

    /**
     * Colors the field red when the record rejects the current text and black otherwise; the
     * result is true only when the text is accepted.
     */
    public boolean testError(){
        boolean res = true;
        //рисуем цвет
        if (!arrayData.ar_pu.get(arrayData.cur_pu).isDataCorrect(t_dataV.getText().toString())){
            t_dataV.setTextColor(Color.RED);
            res = false;
        }
        else
        {
            t_dataV.setTextColor(Color.BLACK);
        }
        return res;
    }
    private boolean isPermissionGranted(String permission) {
        if (ContextCompat.checkSelfPermission(
                this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else
        {
            return false;
        }
    }
    private void requestPermission(String permission, int requestCode, boolean force)
    {
        // The system dialog is shown directly unless a rationale is due. When it is due, the
        // request is only made after the user accepts the explanation dialog, which calls back
        // with force true.
        if ((!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        )||(force))
        {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        else
        {
            Toast.makeText(this, "Запрос", Toast.LENGTH_LONG).show();
            createAlertDialog("Необходимо разрешение", "Для включения фонарика необходимо разрешить работу с камерой");
        }
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantresults)
    {
        if (requestCode == REQUEST_FLASHLIGHT_PERMISSION_STATE)
        {
            // Only the first result is read, because this request code is only used with a single
            // permission; a cancelled request brings none and counts as refused. Granting does not
            // switch the light on; the user has to press the button again.
            if (grantresults.length > 0 && grantresults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, "Разрешения получены", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, "Разрешения не получены", Toast.LENGTH_LONG).show();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantresults);
        }
    }

    /**
     * With permission, the shared lightOn flag is flipped and passed to the light, so the state
     * survives this page. Without it, a request is started; granting it does not switch the light
     * on.
     */
    public void pu_light(View v) {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (isPermissionGranted(FLASHLIGHT_PERMISSION)) {
                settings.lightOn = !settings.lightOn;
                functions.light(settings.lightOn);
            } else {
                requestPermission(FLASHLIGHT_PERMISSION, REQUEST_FLASHLIGHT_PERMISSION_STATE, false);
            }
        }
    }
    public void pu_Send(View v) {
        // A new task is made on each press, because an AsyncTask instance can run only once.
        new SendPUTask().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pdlg = null;
        switch (id)
        {
            case PROGRESS_DLG_ID:
                pdlg = new ProgressDialog(this);
                pdlg.setMessage("Отправка показаний...");
                break;
        }
        return pdlg;
    }

    public void StopActivity() {
        finish();
    }

    /**
     * Must stay a compile-time constant, because onCreateDialog uses it as a switch case label.
     */
    final int PROGRESS_DLG_ID = 777;
    /**
     * Sends the current text for the selected record on a background thread. SendPU is expected to
     * leave its outcome in send_error and send_error_text, which are read on the UI thread
     * afterwards.
     */
    class SendPUTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // publishProgress is used so the progress dialog is opened on the UI thread. Its
            // message is queued before the result, so the dialog is shown before onPostExecute
            // dismisses it.
            publishProgress();
            arrayData.ar_pu.get(arrayData.cur_pu).SendPU(t_dataV.getText().toString());
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            showDialog(PROGRESS_DLG_ID);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dismissDialog(PROGRESS_DLG_ID);
            // On success the page closes; on failure it stays open with the record's own error
            // text, so the user can correct the value and send again.
            if (!arrayData.ar_pu.get(arrayData.cur_pu).send_error) {
                Toast.makeText(puPageActivity.this.getApplicationContext(), "Показания приняты", Toast.LENGTH_SHORT).show();
                StopActivity();
            }
            else
            {
                Toast.makeText(puPageActivity.this.getApplicationContext(), arrayData.ar_pu.get(arrayData.cur_pu).send_error_text, Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    class DataTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Text to pickers: each edit, typed or set by onValueChange, is parsed with the comma
         * normalised, mirrored into the pickers and re-validated.
         */
        @Override
        public void afterTextChanged(Editable s) {
            double data = puData.dataDouble(t_dataV.getText().toString().replace(",","."));
            set_np(data);
            testError();
        }
    }

    /**
     * Positive button of the explanation dialog: requests the camera permission again with force,
     * skipping the rationale check.
     */
    class PermissionGrantClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            requestPermission(FLASHLIGHT_PERMISSION, REQUEST_FLASHLIGHT_PERMISSION_STATE, true);
        }
    }
    class PermissionCancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }
}
