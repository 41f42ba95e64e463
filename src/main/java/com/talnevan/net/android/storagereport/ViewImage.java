/*
 * Opens the image whose file path arrives in the intent extra and decodes the whole file into a
 * bitmap on the main thread. If decoding fails, a short toast names the path and the image view
 * stays empty. The close button finishes the activity.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Shows the image file named by the "ObjName" extra.
 */
public class ViewImage extends Activity implements View.OnClickListener {

	Button close;
	ImageView imageView;
	String targetObj;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.viewimage);
		targetObj = getIntent().getExtras().getString("ObjName");
		imageView = (ImageView) findViewById(R.id.image_view);
		close = (Button) findViewById(R.id.close);
		close.setOnClickListener(this);

		// decodeFile returns null rather than throwing when the file is missing or is not an
		// image.
		Bitmap bm = BitmapFactory.decodeFile(targetObj);
		if (bm != null) {
			imageView.setImageBitmap(bm);
		} else {
			Toast.makeText(getApplicationContext(),
					"Failed to view the image: " + targetObj, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClick(View v) {
		if (v == close) {
			finish();
		}
	}
}
