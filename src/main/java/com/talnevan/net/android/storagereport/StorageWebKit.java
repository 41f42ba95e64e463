/*
 * Shows a local file inside a WebView with a close button. The path comes from the "ObjName"
 * extra, is turned into a file URI and loaded with zoom, a wide viewport and a 50% starting scale.
 * A failure while building or loading the URL becomes a short toast. The handler hides the
 * directory label and progress bar and appends each received DirObj to fileList, except for
 * CLOSE_PBAR messages.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class StorageWebKit extends Activity implements View.OnClickListener {

	TextView dirTxtView;
	ProgressBar pbar;
	ProgressBar pbarh;
	TextView spaceView;
	ListView dirListView;
	Button close;
	WebView browser;
	ArrayList<DirObj> fileList;
	static final int CLOSE_PBAR = 20;

	String targetObj;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dirTxtView.setVisibility(View.GONE);
			pbar.setVisibility(View.GONE);
			if (msg.what != CLOSE_PBAR)
				fileList.add((DirObj) msg.obj);

		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        // The launching intent must carry an extras bundle. This call sits outside the try below.
        targetObj = getIntent().getExtras().getString("ObjName");
        close = (Button) findViewById(R.id.close);
        browser = (WebView) findViewById(R.id.webkit);      
      
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        browser.setWebViewClient(new WebViewClient());
        
        browser.getSettings().setSupportZoom(true);
        browser.getSettings().setUseWideViewPort(true);
        // The value is a percentage, so the page first appears at half size.
        browser.setInitialScale(50);
        
        
        close.setOnClickListener(this);
        try
		{
        	// Uri.fromFile escapes spaces, '%', '#' and '?' in the path; a null "ObjName" throws here
        	// and is reported through the toast.
        	String urlstr = Uri.fromFile(new File(targetObj)).toString();
        	browser.loadUrl(urlstr);
		}
        catch (Exception e)
        {
        	Toast
    		.makeText(
    				getApplicationContext(),
    				"Failed to view the file. Error: "+e.getMessage(),
    				Toast.LENGTH_SHORT).show();
        }
        
    }

	@Override
	public void onClick(View v) {
		if (v == close)
		{
			finish();
		}
		
	}

}
