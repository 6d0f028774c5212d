/*
 * Holds one account's login settings and converts them to and from JSON text.
 */
package ru.vellefen.and_client;

import org.json.JSONException;
import org.json.JSONObject;

public class logData {
	public String login, password;
	public String en_kv, en_cnt, lcode, address = "", phone;
	public boolean send_receipt = false, send_bill = false;
	public int receipt_transp = 0;
	
	
	public logData()
	{
		
	}
	
	
	public String getJson() {
		// The booleans and the int are written in single quotes as strings, and org.json's
		// getBoolean and getInt accept such strings when reading them back. en_kv, en_cnt, lcode
		// and phone are not written.
		return String.format("{login=%s,password=%s,address=%s,send_receipt='%s',send_bill='%s',receipt_transp='%d'}", 
							JSONObject.quote(login),
							JSONObject.quote(password),
							JSONObject.quote(address),
							Boolean.toString(send_receipt),
							Boolean.toString(send_bill),
							receipt_transp);
	}


	public logData(String base_json) {
		JSONObject obj = null;
		try {
			// Fields are read in order and a missing key throws. Fields read before it keep their
			// new values, and the rest keep their defaults.
			obj = new JSONObject(base_json);
			login = obj.getString("login");
			password = obj.getString("password");
			address = obj.getString("address");
			send_receipt = obj.getBoolean("send_receipt");
			send_bill = obj.getBoolean("send_bill");
			receipt_transp = obj.getInt("receipt_transp");
		} catch (JSONException e) {
		}
	}
}
