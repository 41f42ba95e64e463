/*
 * Shows a raw text resource as plain text with a close button. The resource id comes from the
 * "RID" intent extra and falls back to the help text. onCreate reads the whole resource as UTF-8
 * into one string before putting it in the text view. Any failure while opening or reading becomes
 * a short toast instead. onClick finishes the activity only for the close button.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StorageHelp extends Activity implements View.OnClickListener {

	TextView txtView;
	Button close;
	int rid = 0;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webkitview);
        // getIntExtra also gives the default when the intent carries no extras at all.
        rid = getIntent().getIntExtra("RID",R.raw.sdcardapp_help_txt);
        close = (Button) findViewById(R.id.close);
        txtView = (TextView) findViewById(R.id.webkit);
        close.setOnClickListener(this);
        try
		{
        	InputStream ins = getResources().openRawResource(
					rid);           
            // Bring all this into a string for output
            char[] buffer = new char[3*0x1000];
             StringBuilder out = new StringBuilder();
             Reader in = new InputStreamReader(ins, "UTF-8");
             int read;
             // Each pass copies up to 12288 chars (3*0x1000). read returns -1 at end of stream,
             // which ends the loop, and a 0-count read appends nothing and simply loops again.
             do               {
                  read = in.read(buffer, 0, buffer.length);
                  if (read>0){
                       out.append(buffer, 0, read);
                      }
                  }
              while (read>=0);
              in.close();
              txtView.setText(out.toString());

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
