/*
 * Keeps the document list as a process-wide singleton, cached in the "doc" SharedPreferences of
 * appSettings.mainActivity. Construction calls load, which reads docCount entries stored as JSON
 * under the keys doc0, doc1 and so on. When the cached copy is more than 30 days old, load also
 * starts a background download. The downloaded text is parsed into docItems and, if it is
 * non-empty, saved back with a fresh timestamp.
 */
package ru.vellefen.and_client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;

public class docInfo {
	private appSettings settings = appSettings.getInstance();
	public ArrayList<docInfoItem> docItems = new ArrayList<docInfoItem>();
	private long downloadTime = 0;
	private static docInfo instance;

	public static docInfo getInstance() {
		if (instance == null) {
			instance = new docInfo();
		}
		return instance;
	}

	docInfo() {
		if (docItems.size() == 0) {
			load();
		}
	}

	public void load() {
		docItems.clear();
		try {
			SharedPreferences settings = this.settings.mainActivity.getSharedPreferences("doc", Context.MODE_PRIVATE);
			int doc_count = settings.getInt("docCount", 0);
			// A missing timestamp reads as 0, so on a first run the 30-day check below always
			// passes and a download starts.
			downloadTime = settings.getLong("docDloadTime", 0);
			 
			for (int q = 0; q < doc_count; q++) {
				String vi_str = settings.getString("doc" + String.valueOf(q), "");
				docInfoItem di = new docInfoItem(vi_str);
				docItems.add(di);
			}
		} catch (Exception ex) {  
		}
		// 30 days is 86,400,000 ms × 30 = 2,592,000,000 ms, and the long suffix keeps this product
		// from overflowing int.
		if (new Date().getTime() > (downloadTime + 86400000L * 30)) { // 30 дней
			loadFromSite();
		}
	}

	public void save() { 
		SharedPreferences sPref = this.settings.mainActivity.getSharedPreferences("doc", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sPref.edit();
		edit.putInt("docCount", docItems.size());
		edit.putLong("docDloadTime", new Date().getTime());
		for (int q = 0; q < docItems.size(); q++) {
			edit.putString("doc" + String.valueOf(q), docItems.get(q).getJson());
		}
		edit.commit();
	}

	class DownloadDoc extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			publishProgress();
			return loadDocFile();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			parsAllDoc(result);
			// Only non-empty results are saved, so a failed download keeps the old timestamp and
			// the next load tries again. Parsing runs here on the UI thread, where docItems is
			// replaced.
			if (result.length() != 0) save();
		}
	}

	public void loadFromSite() {
		DownloadDoc du = new DownloadDoc();
		du.execute();
	}

	private void parsAllDoc(String mess) {
		if (mess.length() != 0) {
			docItems.clear();
			mess += "\r";
			// Lines are split at "\r", and trim also strips "\n" and blanks. The loop ends once
			// the remainder is only the appended "\r". For "A|a\rB|b" the lines are "A|a" and then
			// "B|b", and parse drops any line without "|".
			while (mess.indexOf("\r") != 0) {
				String dialog_line = mess.substring(0, mess.indexOf("\r"));
				mess = mess.substring(mess.indexOf("\r") + 1).trim();
				mess += "\r";
				dialog_line = dialog_line.trim();
				docInfoItem di = new docInfoItem();
				if (di.parse(dialog_line)) {
					docItems.add(di);
				}
			}
		}
	}

	public String loadDocFile() {
		return this.settings.getURLFile2String(appSettings.req_url + "doc");
	}
}
