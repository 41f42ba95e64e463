/*
 * Plays the media file whose path arrives in the ObjName intent extra, using a VideoView with a
 * MediaController for playback controls. onCreate starts playback at once and shows a toast if
 * setup throws. The Close button stops any playback and finishes the activity. The handler does no
 * work: its only named code, CLOSE_PBAR, just breaks.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class PlayMedia extends Activity implements View.OnClickListener
{
	
    ProgressBar pbar,pbarh;
	static final int CLOSE_PBAR = 20;
	ListView dirListView;
	Button close;
	TextView dirTxtView, spaceView;
	String targetObj;
	ImageView imageView;
	VideoView videoView;
	
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case CLOSE_PBAR:
				{
					break;
				}
				default:
				{	
				}
			}
		}
	};


    @Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.mediaplayer);
		    Intent myIntent = getIntent();
		    Bundle extras = myIntent.getExtras();
		    targetObj = extras.getString("ObjName");
		    videoView = (VideoView) findViewById(R.id.VideoView);
			close = (Button)findViewById(R.id.close);
			close.setOnClickListener(this);
		try{
			MediaController mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
			// The extra is passed straight to the VideoView as a file path.
			videoView.setVideoPath(targetObj);
			videoView.requestFocus();
			videoView.start();

		}catch(Exception e) {
			Toast.makeText(getApplicationContext(), 
					"Failed to play media file. Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}



	public void onClick(View v) 
	{
		if (v == close)
		{
			try	{
				// stopPlayback is called only while playing, and any error is ignored so that
				// finish always runs.
				if (videoView.isPlaying()) videoView.stopPlayback();
			}catch(Exception e){
				
			}
			finish();
		}
	}
}
