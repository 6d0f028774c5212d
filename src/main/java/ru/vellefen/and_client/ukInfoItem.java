/*
 * Holds one company's payment details and converts them between a JSON string used for local
 * storage and a pipe-separated line from the server.
 */
package ru.vellefen.and_client;

import org.json.JSONException;
import org.json.JSONObject;

public class ukInfoItem {
    public String fcomp;
    public String name;
    public String inn;
    public String rs;
    public String bic;

    public ukInfoItem(){
        ;
    }

    /**
     * A missing key throws JSONException, which is swallowed: fields read before it keep their
     * values and the rest stay null.
     */
    public ukInfoItem(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            fcomp = jsonObject.getString("fcomp");
            name = jsonObject.getString("name");
            inn = jsonObject.getString("inn");
            rs = jsonObject.getString("rs");
            bic = jsonObject.getString("bic");
        }
        catch (JSONException ex){}
    }

    public ukInfoItem(String fcomp1, String name1) {
        setName(fcomp1, name1);
    }

    public void setName(String fcomp1, String name1) {
        fcomp = fcomp1;
        name = name1;
    }

    /**
     * Writes keys unquoted with = separators, which the lenient org.json parser in the JSON
     * constructor still reads back.
     */
    public String getJson() {
        return String.format("{fcomp=%s,name=%s,inn=%s,rs=%s,bic=%s}",
                JSONObject.quote(fcomp),
                JSONObject.quote(name),
                JSONObject.quote(inn),
                JSONObject.quote(rs),
                JSONObject.quote(bic));
    }

    /**
     * Expects "fcomp|name|inn|rs|bic". With fewer than four pipes indexOf gives -1, substring
     * throws and false is returned, while fields set before that remain. Example: "12 | Name | 123
     * | 407 | 044" sets fcomp "12" and bic "044"; extra pipes stay inside bic.
     */
    public boolean parse(String ukStr){

        boolean result = false;
        try {
            fcomp = ukStr.substring(0, ukStr.indexOf("|")).trim();
            ukStr = ukStr.substring(ukStr.indexOf("|") + 1).trim();
            name = ukStr.substring(0, ukStr.indexOf("|")).trim();
            ukStr = ukStr.substring(ukStr.indexOf("|") + 1).trim();
            inn = ukStr.substring(0, ukStr.indexOf("|")).trim();
            ukStr = ukStr.substring(ukStr.indexOf("|") + 1).trim();
            rs = ukStr.substring(0, ukStr.indexOf("|")).trim();
            ukStr = ukStr.substring(ukStr.indexOf("|") + 1).trim();
            bic = ukStr.trim();
            result = true;
        }
        catch (Exception ex){
        }
        return result;
    }
}
