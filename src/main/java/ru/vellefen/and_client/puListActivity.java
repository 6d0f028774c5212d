/*
 * Shows a screen of up to six titled lists built from shared singleton data. When the screen
 * starts and no load is marked busy, a background task calls PUUpdate to fetch and parse the
 * server response into arrayData, with a progress dialog shown meanwhile. It then either reports a
 * failure with a toast and closes the screen, or fills one page per section. Tapping a row stores
 * the section offset plus row position in arrayData.cur_pu and opens puPageActivity with no
 * extras, so the selection travels only through that shared field.
 */
package ru.vellefen.and_client;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class puListActivity extends Activity {
	public static final String EXTRA_MESSAGE = "ru.vellefen.and_client.MESSAGE_SET";
	/**
	 * Each page is a container holding a header and a list; pages 1 to 6 serve section indexes 0
	 * to 5 in onPostExecute.
	 */
	LinearLayout pupage1;
	TextView puhead1;
	ListView pulist1;
	
	LinearLayout pupage2;
	TextView puhead2;
	ListView pulist2;

	LinearLayout pupage3;
	TextView puhead3;
	ListView pulist3;

	LinearLayout pupage4;
	TextView puhead4;
	ListView pulist4;

	LinearLayout pupage5;
	TextView puhead5;
	ListView pulist5;

	LinearLayout pupage6;
	TextView puhead6;
	ListView pulist6;
	
	
	/**
	 * Shared singletons; arrayData is written by PUUpdate on the background thread and read by
	 * onPostExecute and the click listeners on the UI thread.
	 */
	appSettings settings = appSettings.getInstance();
	func fn = func.getInstance();
	
	puArrayData arrayData = puArrayData.getInstance();
	
	/** Progress dialog id */
	final int PROGRESS_DLG_ID = 456;
	
	int log_position=-1; 
	/**
	 * Set true when the task publishes progress and back to false after the sections are laid out;
	 * onStart skips a new download while it is true.
	 */
	boolean bisy = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);		
	    setContentView(R.layout.pu_list);
	    
	    // finish() only requests closing and does not return from onCreate, so the view lookups
	    // below still run.
	    if (settings.isNotSettings()){
	    	finish();	
	    }
	    

		pupage1 = (LinearLayout) findViewById(R.id.pu_page1);
		puhead1 = (TextView) findViewById(R.id.pu_head1);
		pulist1 = (ListView) findViewById(R.id.pu_list1);
		
		pupage2 = (LinearLayout) findViewById(R.id.pu_page2);
		puhead2 = (TextView) findViewById(R.id.pu_head2);
		pulist2 = (ListView) findViewById(R.id.pu_list2);
		
		pupage3 = (LinearLayout) findViewById(R.id.pu_page3);
		puhead3 = (TextView) findViewById(R.id.pu_head3);
		pulist3 = (ListView) findViewById(R.id.pu_list3);

		pupage4 = (LinearLayout) findViewById(R.id.pu_page4);
		puhead4 = (TextView) findViewById(R.id.pu_head4);
		pulist4 = (ListView) findViewById(R.id.pu_list4);
		
		pupage5 = (LinearLayout) findViewById(R.id.pu_page5);
		puhead5 = (TextView) findViewById(R.id.pu_head5);
		pulist5 = (ListView) findViewById(R.id.pu_list5);

		pupage6 = (LinearLayout) findViewById(R.id.pu_page6);
		puhead6 = (TextView) findViewById(R.id.pu_head6);
		pulist6 = (ListView) findViewById(R.id.pu_list6);
		
		// All pages start hidden; onPostExecute reveals only as many as there are sections.
		pupage1.setVisibility(LinearLayout.GONE);
		pupage2.setVisibility(LinearLayout.GONE);
		pupage3.setVisibility(LinearLayout.GONE);
		pupage4.setVisibility(LinearLayout.GONE);
		pupage5.setVisibility(LinearLayout.GONE);
		pupage6.setVisibility(LinearLayout.GONE);
		
	}

   @Override
   protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, so returning from a page downloads
		// the list again unless a task is still busy.
		if (!bisy){
			new DownloadPUTask().execute("");
		}
   }
   
   @Override
	protected void onStop() {
		super.onStop();
	}
   
	/**
	 * Called from the task's onPostExecute to close the screen on failure or an empty list.
	 */
	public void StopActivity(){
		finish();
	}
	
	public void backClick(View view) {
		finish();
		// Replaces the default closing animation; it takes effect because it follows finish()
		// directly.
		overridePendingTransition(R.anim.alpha, R.anim.right2left);
	}
	
	class DownloadPUTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... s) {
			// Posts onProgressUpdate to the UI thread, which sets bisy and shows the dialog while
			// PUUpdate runs here.
			this.publishProgress();
			// Выполняем задание в фоновом потоке
			PUUpdate();
			// The result is ignored; onPostExecute reads its outcome from arrayData instead.
			return "";
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			bisy = true;
			showDialog(PROGRESS_DLG_ID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog(PROGRESS_DLG_ID);
			// PUUpdate resets error to -1 before fetching. A "0" response sets error to 0, giving
			// the authorization message. An empty response, or one that parses no line, keeps -1
			// and gives the no-connection message.
			if (!arrayData.filled){
				if (arrayData.error == 0)
					Toast.makeText(getApplicationContext(), "Ошибка авторизации", Toast.LENGTH_SHORT).show();
				else	
					Toast.makeText(getApplicationContext(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
				StopActivity();
			}
			else {
				// calcSections runs before col_sections, sections, sections_pos or getSectionArray
				// are read.
				if (arrayData.ar_pu.size()>0){
					arrayData.calcSections();
					
					// Only indexes 0 to 5 have a page; any further section matches no branch and
					// is not shown.
					for (int i=0;i<arrayData.col_sections;i++){
						if (i==0){
							pupage1.setVisibility(LinearLayout.VISIBLE);
							
							puhead1.setText(arrayData.sections.get(i));
							
							// Only the array length matters to the adapter: it sets the row count,
							// while puListAdapter.getView draws each row from the puData list
							// passed alongside.
							String[] values = new String[arrayData.getSectionArray(i).size()];
							values[0] = "";
							puListAdapter adapter = new puListAdapter(getApplicationContext(), arrayData.getSectionArray(i), values);
							pulist1.setAdapter(adapter);
							// Each list needs its own listener class because the section index is
							// fixed inside each one.
							pulist1.setOnItemClickListener(new SectionItemClickListener0());
						}
						if (i==1){
							pupage2.setVisibility(LinearLayout.VISIBLE);
							
							puhead2.setText(arrayData.sections.get(i));
							
							String[] values = new String[arrayData.getSectionArray(i).size()];
							values[0] = "";
							puListAdapter adapter = new puListAdapter(getApplicationContext(), arrayData.getSectionArray(i), values);
							pulist2.setAdapter(adapter);
							pulist2.setOnItemClickListener(new SectionItemClickListener1());
						}
						if (i==2){
							pupage3.setVisibility(LinearLayout.VISIBLE);
							
							puhead3.setText(arrayData.sections.get(i));
							
							String[] values = new String[arrayData.getSectionArray(i).size()];
							values[0] = "";
							puListAdapter adapter = new puListAdapter(getApplicationContext(), arrayData.getSectionArray(i), values);
							pulist3.setAdapter(adapter);
							pulist3.setOnItemClickListener(new SectionItemClickListener2());
						}
						if (i==3){
							pupage4.setVisibility(LinearLayout.VISIBLE);
							
							puhead4.setText(arrayData.sections.get(i));
							
							String[] values = new String[arrayData.getSectionArray(i).size()];
							values[0] = "";
							puListAdapter adapter = new puListAdapter(getApplicationContext(), arrayData.getSectionArray(i), values);
							pulist4.setAdapter(adapter);
							pulist4.setOnItemClickListener(new SectionItemClickListener3());
						}
						if (i==4){
							pupage5.setVisibility(LinearLayout.VISIBLE);
							
							puhead5.setText(arrayData.sections.get(i));
							
							String[] values = new String[arrayData.getSectionArray(i).size()];
							values[0] = "";
							puListAdapter adapter = new puListAdapter(getApplicationContext(), arrayData.getSectionArray(i), values);
							pulist5.setAdapter(adapter);
							pulist5.setOnItemClickListener(new SectionItemClickListener4());
						}
						if (i==5){
							pupage6.setVisibility(LinearLayout.VISIBLE);
							
							puhead6.setText(arrayData.sections.get(i));
						
							String[] values = new String[arrayData.getSectionArray(i).size()];
							values[0] = "";
							puListAdapter adapter = new puListAdapter(getApplicationContext(), arrayData.getSectionArray(i), values);
							pulist6.setAdapter(adapter);
							pulist6.setOnItemClickListener(new SectionItemClickListener5());
						}
					}
					
					bisy = false;
				}
				else 
					StopActivity();
			}
			
		}
	}
	
	
	/**
	 * Turns a tap in the first section into cur_pu = sections_pos.get(0) + position; e.g. an
	 * offset of 3 and the third row (position 2) give 5.
	 */
	class SectionItemClickListener0 implements OnItemClickListener{
	    
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        Intent intent = new Intent(getApplicationContext(), puPageActivity.class);
	        // cur_pu must be set before startActivity, since the intent carries no data.
	        arrayData.cur_pu = arrayData.sections_pos.get(0)+position;
	        
	        startActivity(intent);
	    }
	}
	
	/**
	 * As SectionItemClickListener0, using the second section's offset sections_pos.get(1).
	 */
	class SectionItemClickListener1 implements OnItemClickListener{
	    
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        Intent intent = new Intent(getApplicationContext(), puPageActivity.class);
	        arrayData.cur_pu = arrayData.sections_pos.get(1)+position;
	        
	        startActivity(intent);
	    }
	}
	
	/**
	 * As SectionItemClickListener0, using offset sections_pos.get(2).
	 */
	class SectionItemClickListener2 implements OnItemClickListener{
	    
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        Intent intent = new Intent(getApplicationContext(), puPageActivity.class);
	        arrayData.cur_pu = arrayData.sections_pos.get(2)+position;
	        
	        startActivity(intent);
	    }
	}
	
	/**
	 * As SectionItemClickListener0, using offset sections_pos.get(3).
	 */
	class SectionItemClickListener3 implements OnItemClickListener{
	    
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        Intent intent = new Intent(getApplicationContext(), puPageActivity.class);
	        arrayData.cur_pu = arrayData.sections_pos.get(3)+position;
	        
	        startActivity(intent);
	    }
	}
	
	/**
	 * As SectionItemClickListener0, using offset sections_pos.get(4).
	 */
	class SectionItemClickListener4 implements OnItemClickListener{
	    
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        Intent intent = new Intent(getApplicationContext(), puPageActivity.class);
	        arrayData.cur_pu = arrayData.sections_pos.get(4)+position;
	        
	        startActivity(intent);
	    }
	}
	
	/**
	 * As SectionItemClickListener0, using offset sections_pos.get(5).
	 */
	class SectionItemClickListener5 implements OnItemClickListener{
	    
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        Intent intent = new Intent(getApplicationContext(), puPageActivity.class);
	        arrayData.cur_pu = arrayData.sections_pos.get(5)+position;
	        
	        startActivity(intent);
	    }
	}
	
	/**
	 * Fetches the list for the logged-in user and rebuilds arrayData.ar_pu from scratch. The
	 * response is split on carriage returns, with each trimmed line parsed into one puData. An
	 * empty response leaves the list not filled, which the caller reports as no connection.
	 */
	public void PUUpdate() {
		String dtstr_req = "";
		String mstr_json = "";
		dtstr_req=appSettings.req_url;

		// The request URL is req_url, then "pu", then whatever urlLogin() returns.
		dtstr_req+="pu";
		dtstr_req+=settings.urlLogin();
		
		// PUUpdate is called from doInBackground, so this fetch runs off the UI thread.
		mstr_json = settings.getURLFile2String(dtstr_req);
		// The old list is cleared before the response is checked, so a failed fetch leaves it
		// empty.
		arrayData.ar_pu.clear();
		arrayData.filled = false;
		arrayData.error = -1;
		if (!mstr_json.equals("")){
			if (!mstr_json.equals("0")){
				// The appended "\r" gives the last line a terminator; the loop ends once the
				// remainder starts with "\r". Trace for "A\rB": mstr is "A\rB\r", the first pass
				// takes "A" and leaves "B\r", the second takes "B" and leaves "\r", giving two
				// items.
				String mstr = mstr_json + "\r"; 
				while (!(mstr.indexOf("\r")==0)){
					String mstr2 = mstr.substring(0,mstr.indexOf("\r"));
					// trim() also drops "\n" and blank lines between entries: after "A", the
					// remainder "\r B\r" trims to "B" before the "\r" is put back.
					mstr = mstr.substring(mstr.indexOf("\r")+1).trim() + "\r";
					mstr2 = mstr2.trim();		
					puData pu_item  = new puData();
					pu_item.parsePU(mstr2);
					arrayData.ar_pu.add(pu_item);
					arrayData.filled = true;
				}
			}
			else {
				arrayData.filled = false;
				arrayData.error = 0;
			}
		}
	}
	

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only PROGRESS_DLG_ID builds a dialog; the managed-dialog API creates it on the first
		// showDialog and reuses it on later calls.
		switch (id) {
		case PROGRESS_DLG_ID:
			ProgressDialog dialog1 = new ProgressDialog(this);
			dialog1.setMessage("Получение данных...");
			dialog = dialog1;
			break;
		default:
			break;
		}
		return dialog;
	}
	   		 
}
