/*
 * Holds one document's title and path, read either from a "text|path" line or from the JSON form
 * that getJson writes for storage.
 */
package ru.vellefen.and_client;

import org.json.JSONException;
import org.json.JSONObject;

public class docInfoItem {
	public String text;
	public String path;


	public docInfoItem()
	{
		
	}


	public docInfoItem(String json) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			this.text = obj.getString("text");
			this.path = obj.getString("path");
		} catch (JSONException e) {
		}
	}

	public String getJson() {
		// Keys are unquoted and joined with "=", which the org.json parser accepts, so the JSON
		// constructor can read this text back.
		return String.format("{text=%s,path=%s}", 
							JSONObject.quote(this.text),JSONObject.quote(this.path));
	}

	public boolean parse(String s) {
		boolean res = true;
		try {
			// строка вида: текст|путь
			this.text = s.substring(0, s.indexOf("|")).trim();
			s = s.substring(s.indexOf("|") + 1).trim();
			this.path = s;
			this.path = this.path.trim();
		} catch (Exception ex) {
			res = false;
		}
		return res;
	}
}
