/*
 * Holds app state shared by all screens: the stored accounts, the selected index, personal-data
 * contact fields and the request base addresses. Accounts are persisted in the "Settings"
 * SharedPreferences as a "logCount" plus one JSON string per account under "sett0", "sett1" and so
 * on. setMainActivity must be called before anything that needs a Context, and setSettingsActivity
 * before a server reply is parsed. getAllSettings fetches an account's data on a background
 * thread; parsAllSettings writes it into the list, saves, and redraws the settings screen.
 */
package ru.vellefen.and_client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class appSettings {

    // здесь данные о настройках приложения
    public static String req_url="https://api.billing-portal.example/?";

    public static String req_url_kv_pay="http://www.housing-office.example/online/andr_kvpay.php?kv_page=1";
    public static String req_url_doc="http://www.housing-office.example/files/";


    public MainActivity mainActivity;
    private appSettingsActivity settingActivity;
    private static appSettings instance = null;

    public boolean pd_enabled;
    public String email;
    public String phone;
    public ArrayList<logData> logArray=new ArrayList<logData>();
    /**
     * Index into logArray of the selected account, kept in range by addCurSet and getCurSett and
     * stored under "curSett".
     */
    private int cur_sett=0;

    public boolean lightOn =false;
    public Camera camera;

    /**
     * loadUserSet runs off the UI thread, while onPostExecute runs on the UI thread, so
     * parsAllSettings can touch the settings screen.
     */
    class DownloadUserSet extends AsyncTask<Integer,Void,String> {
        @Override
        protected String doInBackground(Integer... params) {
            publishProgress();
            return loadUserSet(params[0]);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            parsAllSettings(result);
        }
    }


    appSettings() {

    }

    /**
     * Created on first call; every activity field that calls this gets the same instance.
     */
    public  static appSettings getInstance() {
        if (instance==null) {
            instance = new appSettings();
        }
        return instance;
    }

    public void setMainActivity (MainActivity Activ) {
        mainActivity=Activ;
    }

    public void setSettingsActivity(appSettingsActivity settActiv) {
        settingActivity=settActiv;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Only the sign of del sets the clamp direction: with 3 accounts and cur_sett 2, del +1 gives
     * 3, clamped to 2; with cur_sett 0, del -1 gives -1, clamped to 0. The result is committed at
     * once so the choice survives a restart.
     */
    public  void addCurSet ( int del) {
        if (del>0) {
            cur_sett=cur_sett+del;
            if (cur_sett>logArray.size()-1) {cur_sett=logArray.size()-1;}
        }
        if (del<0) {
            cur_sett+=del;
            if (cur_sett<0 ){ cur_sett=0 ; }
        }
        SharedPreferences sp = mainActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("curSett",cur_sett ) ;
        ed.commit();
    }


    /**
     * An empty list yields a new logData instead of null. An index left past the end, such as
     * after a delete, is pulled back to the last entry.
     */
    public logData getCurSett() {
        logData curLogData;
        if (logArray.size()==0) {
            curLogData=new  logData();
        } else {
            if (cur_sett>logArray.size()-1) { cur_sett=logArray.size()-1; }
            curLogData=logArray.get(cur_sett);
        }
        return curLogData;
    }

    public boolean isNotSettings() {
        return logArray.isEmpty();
    }

    /**
     * isNext and isPrev decide whether MainActivity shows the right and left arrows.
     */
    public boolean isNext() {
        return (cur_sett<(logArray.size()-1));
    }

    public boolean isPrev() {
        return (cur_sett!=0);
    }

    /**
     * Position -1 appends and returns the new index. Any other position replaces that entry with a
     * new object, so server-filled fields such as address and lcode revert to logData defaults
     * until the next fetch.
     */
    public int addLogin (String newLog, String newPass, int position,boolean send_receipt,boolean send_bill,int receipt_transp) {
        logData data= new logData();
        data.login=newLog;
        data.password=newPass;

        data.send_receipt=send_receipt;
        data.send_bill=send_bill;
        data.receipt_transp=receipt_transp;

        if (position==-1)  {
            logArray.add(data);
            position=logArray.size()-1;
        } else {
            logArray.set(position,data);
        }
        return position;
}

    /**
     * -1 means no account is open in the form, so nothing is removed; the caller saves afterwards.
     */
    public void delLogin (int position) {
        if (position!=-1) {
            logArray.remove(position);
        }
    }

    /**
     * Errors are swallowed, so a failure keeps whatever entries were read before it.
     */
    public void loadSettings() {

        logArray.clear();
        try {
            SharedPreferences sp = mainActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            int size = sp.getInt("logCount", 0);

            pd_enabled = sp.getBoolean("pd_enabled", false);
            email= sp.getString("email", "");
            phone=sp.getString("phone", "");

            for (int i=0; i<size; i++ ) {
                logData data = new logData(sp.getString("sett"+i, ""));
                logArray.add(data);
            }
            // The stored index may exceed the list; getCurSett clamps it when read.
            cur_sett=sp.getInt("curSett",0 );
        } catch ( Exception e ) {
        }
    }


    /**
     * Committed synchronously. Keys past the new count stay in the file but are ignored, since
     * loading stops at "logCount".
     */
    public void saveSettings() {
        SharedPreferences sp = mainActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("logCount",logArray.size() );
        ed.putBoolean("pd_enabled",pd_enabled );
        ed.putString("email",email );
        ed.putString("phone",phone );

        for (int i=0; i<logArray.size(); i++ ) {
            ed.putString("sett"+i,logArray.get(i).getJson());
        }
        ed.commit();
    }


    /**
     * The result arrives later, so the entry is not yet updated when this returns.
     */
    public void getAllSettings(int _logPosition ) {
        DownloadUserSet dwnSet = new DownloadUserSet();
        dwnSet.execute(_logPosition);
    }

    /**
     * Expects "position|address|lcode|en_cnt|en_kv", with position prepended by loadUserSet. The
     * -1 split limit counts trailing empty fields. Fewer than five fields, including the empty
     * string from a failed request, are ignored. Example: "2|Street 1|123|a|b" updates entry 2.
     */
    private  void parsAllSettings(String jsonStr) {
        if (jsonStr.split("\\|", -1).length>=5) {
            int position = Integer.decode(jsonStr.substring(0, jsonStr.indexOf("|")).trim());
            jsonStr=jsonStr.substring(jsonStr.indexOf("|")+1).trim();
            String address = jsonStr.substring(0, jsonStr.indexOf("|")).trim();
            jsonStr=jsonStr.substring(jsonStr.indexOf("|")+1).trim();
            String lcode = jsonStr.substring(0, jsonStr.indexOf("|")).trim();
            jsonStr=jsonStr.substring(jsonStr.indexOf("|")+1).trim();
            String encity_kv = jsonStr.substring(0, jsonStr.indexOf("|")).trim();
            jsonStr=jsonStr.substring(jsonStr.indexOf("|")+1).trim();
            // Takes everything after the fourth separator, so any extra '|' sections end up inside
            // en_kv.
            String en_kv = jsonStr.trim();
            logData data = logArray.get(position);
            data.address=address;
            data.lcode=lcode;
            data.en_cnt=encity_kv;
            data.en_kv=en_kv;
            logArray.set(position,data);
            saveSettings();
            // Calls onStart directly so the list adapter is rebuilt and shows the new address.
            settingActivity.onStart();
        }
    }

    public String urlLogin() {
        return urlLogin(cur_sett);
    }

    /**
     * Builds "&login=...&pass=..." with UTF-8 URL encoding. A part whose encoding throws is left
     * out.
     */
    public String urlLogin(int settNum) {
        String content="";
        String log="";
        String pass="";

        try {
            log=URLEncoder.encode(logArray.get(settNum).login, "utf-8");
            content= content+("&login="+log);
        } catch(UnsupportedEncodingException e1) {
        }
        try {
            pass=URLEncoder.encode(logArray.get(settNum).password, "utf-8");
            content= content+("&pass="+pass);
        } catch(UnsupportedEncodingException e2) {
        }
        return content;
    }


    /**
     * Adds user_login=1 and the login query to req_url. A non-empty reply is prefixed with the
     * position and "|", so the parser knows which entry it belongs to even if the selection
     * changed meanwhile.
     */
    public String loadUserSet(int _logPosition ) {
        String logDataJSON="user_login=1";
        String req_url_set=(req_url+logDataJSON);
        String uri= req_url_set+urlLogin(_logPosition);
        String jsonStr = getURLFile2String(uri);
        if (jsonStr.length()!=0) {
            jsonStr=(_logPosition + "|") + jsonStr;
        }

        return  jsonStr;
    };



    /**
     * Reads the whole response in 40000-char chunks until read returns -1, using the platform
     * default charset, and trims it. Any exception returns "", because sResult is only set after
     * the loop finishes.
     */
    public String getURLFile2String(String _uri){
        Reader r=null;
        String sResult = "";
        URL url;
        try {
            url = new URL(_uri);
            URLConnection uc = url.openConnection();
            r = new InputStreamReader(uc.getInputStream());
            StringBuilder buf = new StringBuilder();
            int isz = 40000;
            char[]cbuf = new char[isz];
            int n = 0;
            while (n >= 0) {
                n = r.read(cbuf, 0,cbuf.length);
                if (n > 0) buf.append(cbuf, 0, n);
            }
            sResult = buf.toString().trim();
        } catch (Exception e) {
        } finally {
            try { if (r!=null) r.close(); } catch (Exception e) { }
        }
        return sResult;
    }

    /**
     * Fixed id 1 makes each reminder replace the previous one, and FLAG_CANCEL_CURRENT replaces
     * any earlier PendingIntent. Tapping opens MainActivity. setWhen only sets the displayed time;
     * the notification is posted at once.
     */
    public void	setNotification(Date notifDate) {
        Intent notificationIntent = new Intent(mainActivity, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mainActivity,
                0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notifBuilder= new NotificationCompat.Builder(mainActivity);

        notifBuilder
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Напоминание")
                .setContentText(notifDate.toString())
                .setTicker("Пора передать показания ПУ!")
                                       .setWhen(notifDate.getTime())
                .setAutoCancel(true);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mainActivity);

        // собираем уведомление и показываем
        notificationManager.notify(1, notifBuilder.build());

    }

    public void	delAllNotifications() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mainActivity);
        notificationManager.cancelAll();

    }

    /**
     * Clears all notifications, then posts one stamped two minutes ahead. It is shown right away,
     * not scheduled.
     */
    public void	setAllNotifications() {
        delAllNotifications();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        //set the alarm time
        calendar.add(Calendar.MINUTE, 2);
        setNotification(calendar.getTime());

    }

}
