/*
 * Draws list rows from a puData list it holds, while the string array given to the base
 * ArrayAdapter only sets the row count. Each getView call inflates a row and fills its label,
 * icon, remark area and reading text from the puData at that position.
 */
package ru.vellefen.and_client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class puListAdapter extends ArrayAdapter<String>{
    private final Context context;
    /**
     * Must hold at least as many items as the values array, because getView indexes it by adapter
     * position.
     */
    private final ArrayList<puData> ar_pu;

    public puListAdapter(Context context, ArrayList<puData> ms_ar_pu, String[] values) {
        super(context, R.layout.pulayout, values);
        this.context = context;
        this.ar_pu = ms_ar_pu;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       // A new row is inflated on every call; convertView is not used.
       View rowView = inflater.inflate(R.layout.pulayout, parent, false);
       LinearLayout layout_sppu = (LinearLayout) rowView.findViewById(R.id.layout_sppu);
       TextView label_sppu = (TextView) rowView.findViewById(R.id.label_sppu);
       ImageView dropblue = (ImageView) rowView.findViewById(R.id.icon_sppu);
       TextView pok_sppu = (TextView) rowView.findViewById(R.id.pok_sppu);
       LinearLayout rem_sppu = (LinearLayout) rowView.findViewById(R.id.rem_sppu);
       
       String ms_usluga = puData.uslugaName(ar_pu.get(position).usluga);
    
		// E.g. locate "Kitchen" and serial_num "123" give "<service name> (Kitchen - № 123)".
		label_sppu.setText(ms_usluga+" ("+ar_pu.get(position).locate+" - № "+ar_pu.get(position).serial_num+")");
		// The remark area shows only when rem is non-empty.
		if (ar_pu.get(position).rem.isEmpty())
			rem_sppu.setVisibility(LinearLayout.GONE);
		else
			rem_sppu.setVisibility(LinearLayout.VISIBLE);
		
		String mstype_pu = ar_pu.get(position).usluga;
		// usluga "0" gets the blue drop icon, "1" and "2" get the red drop icon, and any other
		// value gets pu_elect.
		if (mstype_pu.equals("0")){
			dropblue.setImageResource(R.drawable.icon_dropblue);
		}
		else
		if (mstype_pu.equals("1")){
			dropblue.setImageResource(R.drawable.icon_dropred);
		}
		else
		if (mstype_pu.equals("2")){
			dropblue.setImageResource(R.drawable.icon_dropred);
		}
		else{
			dropblue.setImageResource(R.drawable.pu_elect);
		}
		
		layout_sppu.setBackgroundResource(R.color.white);
		
		// With no tdate_input the row shows the "Ввести" prompt; otherwise it shows tdata.
		if (ar_pu.get(position).tdate_input.isEmpty()){
			pok_sppu.setText("Ввести");			
		}
		else{
			pok_sppu.setText(ar_pu.get(position).tdata);			
		}
		
        return rowView;
    }
}
