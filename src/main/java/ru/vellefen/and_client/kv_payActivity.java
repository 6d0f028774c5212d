/*
 * Opens the payment web page in a WebView, adding the current account's login and password as URL
 * parameters. Link taps stay inside the same WebView, so the back key walks its history before
 * leaving the screen. A progress dialog covers loading and is dismissed when a page finishes. A
 * load error shows a toast and closes the screen.
 */
package ru.vellefen.and_client;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLEncoder;

public class kv_payActivity extends Activity
{
	public final static String EXTRA_MESSAGE = "ru.vellefen.and_client.MESSAGE_SET";
	Activity activ;
	WebView webView;
	appSettings settings = appSettings.getInstance();
	
	ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kv_pay);
		activ = this;
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new nWebViewClient());
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale((int)webView.getScale());
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setPadding(0, 0, 0, 0);
		
		String pay_page=appSettings.req_url_kv_pay;
		//доб ав логин и пароль
		String login_arg="", pass_arg="", code_arg="";
		// Each parameter is URL-encoded on its own. Any failure, such as a null login or password,
		// drops only that parameter and does not stop the page load.
		try{
			login_arg = "&oc_login="+URLEncoder.encode(settings.getCurSett().login, "utf-8");
		}catch(Exception ex){
		}
		try{
			pass_arg = "&oc_pass="+URLEncoder.encode(settings.getCurSett().password, "utf-8");
		}catch(Exception ex){
		}
		// code_arg stays empty, so only the login and password parts are added.
		pay_page += login_arg+pass_arg+code_arg;
		webView.loadUrl(pay_page);
		
		pd = ProgressDialog.show(this, "", "Загрузка. Пожалуйста подождите...", true);		
	}
	
	@Override
	public void onBackPressed(){
		if (webView.canGoBack()){
			webView.goBack();
		}else{
			super.onBackPressed();
		}
	}
	
	public void backClick(View v) {
		finish(); 
		overridePendingTransition(R.anim.alpha, R.anim.right2left);
	}
	
	private class nWebViewClient extends WebViewClient
	{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
			// Loading the URL into this view and returning true keeps navigation inside the
			// WebView instead of an outside browser.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером", Toast.LENGTH_LONG).show();
			if (pd!=null){
				pd.dismiss();
			}
			// activ is set in onCreate, so this closes the payment screen itself.
			activ.finish();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			//остановим progress
			if (pd!=null){
				pd.dismiss();
			}
			
		}
		
		
	}
}
