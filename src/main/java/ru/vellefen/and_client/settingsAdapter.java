/*
 * Supplies list rows that each show one login and address. The row count comes from the string
 * array passed to the ArrayAdapter superclass, while the text comes from the logData entry at the
 * same position in logArray, so the two are matched only by index.
 */
package ru.vellefen.and_client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class settingsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private boolean ind = false;
    private final ArrayList<logData> logArray;

    /**
     * The indexes array only sets how many rows exist; lArray needs at least as many entries, or
     * getView fails on logArray.get(position).
     */
    public settingsAdapter(Context context, ArrayList<logData> lArray, String[] indexes) {
        super(context, R.layout.settingslayout, indexes);
        this.context = context;
        this.logArray = lArray;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Создаем инфлатер
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Получаем rowView из инфлатера
        View rowView = inflater.inflate(R.layout.settingslayout, parent, false);
        TextView tvLogin = (TextView) rowView.findViewById(R.id.e_login);
        TextView tvAddress = (TextView) rowView.findViewById(R.id.e_address);
        //вставляем текст
        tvLogin.setText(logArray.get(position).login);
        tvAddress.setText(logArray.get(position).address);
        if (ind){
            ind=false;
        } else {
            ind=true;
        }

        // 3. возвращаем rowView
        return rowView;
    }

}
