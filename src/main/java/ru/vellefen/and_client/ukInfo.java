/*
 * Keeps one shared in-memory list of company records that are looked up by fcomp code. The first
 * getInstance call builds it, and the constructor fills it from the "uk" SharedPreferences, where
 * save stores a count, a timestamp and one JSON string per item. When that copy is absent or older
 * than thirty days, a background task fetches a pipe-separated list from the server and then
 * replaces and saves the list on the UI thread.
 */
package ru.vellefen.and_client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;

public class ukInfo {

    private static ukInfo instance;
    private appSettings settings = appSettings.getInstance();
    public ArrayList<ukInfoItem> ukItems = new ArrayList<>();
    /**
     * Milliseconds since the epoch of the last save; it stays 0 when nothing was stored, which
     * makes load start a download.
     */
    private long downloadTime = 0;

    public static ukInfo getInstance() {
        if (ukInfo.instance == null) {
            ukInfo.instance = new ukInfo();
        }
        return ukInfo.instance;
    }

    ukInfo() {
        if (ukItems.size() == 0) {
            load();
        }
    }

    /**
     * Linear search by exact fcomp; an empty list, for instance before the first download
     * finishes, ends in ukFindException.
     */
    public ukInfoItem findItem(String fcomp) throws ukFindException {

        for (int i = 0; i < ukItems.size(); i++) {
            if (ukItems.get(i).fcomp.equals(fcomp)) {
                return ukItems.get(i);
            }
        }
        throw new ukFindException("Not found");
    }

    public void load() {
        ukItems.clear();
        try {

            // Any exception from reading the preferences is swallowed and keeps the items added so
            // far; the age check below still runs.
            SharedPreferences mSettings = settings.mainActivity.getSharedPreferences("uk", Context.MODE_PRIVATE);
            String ukJson;
            int count = mSettings.getInt("ukCount", 0);
            downloadTime = mSettings.getLong("ukDloadTime", 0);


            for (int i = 0; i < count; i++) {
                ukJson = mSettings.getString("uk" + i, "");
                ukInfoItem ukItem = new ukInfoItem(ukJson);
                ukItems.add(ukItem);
            }
        } catch (Exception e) {
        }
        // обновлять список с сайта раз в 30 дней
        if (new Date().getTime() > downloadTime + 30L * 24 * 60 * 60 * 1000) {
            // The 30L above keeps the product in long: thirty days is 2,592,000,000 ms, past int's
            // 2,147,483,647.
            loadFromSite();
        }

    }

    public void save() {
        SharedPreferences mSettings = settings.mainActivity.getSharedPreferences("uk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("ukCount", ukItems.size());
        editor.putLong("ukDloadTime", new Date().getTime());
        for (int i = 0; i < ukItems.size(); i++) {
            editor.putString("uk" + i, ukItems.get(i).getJson());
        }
        editor.commit();
    }

    public void loadFromSite() {

        new DownloadUK().execute();
    }

    /**
     * Splits on carriage returns and keeps each line that ukInfoItem.parse accepts. The appended
     * "\r" plus trimming the remainder each round makes the loop end once only that "\r" is left;
     * trim also drops "\n" and blank lines. Example: "a\r\nb" yields "a", then "b", then the
     * remainder is "\r" and the loop stops.
     */
    private void parsAllUk(String allUk) {
        if (allUk.length() == 0) return;
        ukItems.clear();
        allUk+="\r";
        while (allUk.indexOf("\r") != 0) {
            String ukStr = allUk.substring(0, allUk.indexOf("\r"));
            allUk = allUk.substring(allUk.indexOf("\r") + 1).trim() + "\r";
            ukStr = ukStr.trim();
            ukInfoItem ukItem = new ukInfoItem();
           if (ukItem.parse(ukStr)) {
               ukItems.add(ukItem);
           }
        }
    }

    public String loadUkFile() {
        return settings.getURLFile2String(settings.req_url + "uk");
    }

    class DownloadUK extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            publishProgress();
            result = loadUkFile();
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parsAllUk(result);
            // Only a non-empty reply is saved, so otherwise the stored copy and its old timestamp
            // remain and the next load fetches again.
            if (result.length() != 0) save();
        }
    }

    class ukFindException extends Exception {
        String message;

        ukFindException(String mes) {
            message = mes;
        }

        public String toString() {
            return "ukFind Exception Occurred: " + message;
        }
    }

}
