/*
 * Shows the shared docInfo document list and opens a tapped document's URL in an outside viewer.
 * onStart copies docInfo's items into a local list and builds a docAdapter over that list. The
 * click listener looks taps up in the same list, so positions match the rows shown. The back
 * button finishes the screen with a custom transition.
 */
package ru.vellefen.and_client;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class docActivity extends Activity {
	public final static String EXTRA_MESSAGE = "ru.vellefen.and_client.MESSAGE_SET";
	appSettings settings = appSettings.getInstance();
	docInfo doc = docInfo.getInstance();
	ListView listV;
	// the documents as shown: a download that replaces doc.docItems reaches the screen on its next start
	ArrayList<docInfoItem> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_page);
		
		listV = (ListView) findViewById(R.id.doc_list);
		listV.setOnItemClickListener(new DocItemClickListener());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// заполнение полей
		items = new ArrayList<docInfoItem>(doc.docItems);
		// The adapter's row count is the length of values, so it is sized to items, and docAdapter
		// takes the row text from items. An empty list goes to the else branch because values[0]
		// would not exist there.
		if (items.size() != 0) {
			String[] values = new String[items.size()];
			values[0] = "";
			docAdapter adapter = new docAdapter(getApplicationContext(), items, values);
			listV.setAdapter(adapter);
		} else {
			String[] values = new String[0];
			docAdapter adapter = new docAdapter(getApplicationContext(), items, values);
			listV.setAdapter(adapter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	} 

	public void backClick(View v) {
		finish(); //закрываем активность
		overridePendingTransition(R.anim.alpha, R.anim.right2left);
	}
	
	class DocItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Builds the link by appending the item's path to appSettings.req_url_doc and passes
			// it to ACTION_VIEW, so the system picks the app that opens it.
			Uri uri = Uri.parse(appSettings.req_url_doc+
				items.get(position).path);
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(in);
		}
	}
}
