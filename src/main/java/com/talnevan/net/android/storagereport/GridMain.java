/*
 * Shows a grid of ten labelled colour tiles and opens a different screen of the app when a tile is
 * tapped. `onCreate` loads the grid layout, attaches `MyAdapter` and reports the launch to
 * `AppRater`. The adapter builds its tiles once, in a fixed order. Each click handler reads the
 * tapped tile's label and compares it with the same string resources the tiles were built from,
 * which picks the activity to start. A separate pair of methods loads an interstitial ad and,
 * through its listener, calls `displayInterstitial` once the load completes.
 */
package com.talnevan.net.android.storagereport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class GridMain extends BaseActivity {
	/**
	 * Set in `onCreate` before the adapter exists, because the click listeners use it to resolve
	 * label strings and to build intents.
	 */
	Context context;
	private InterstitialAd interstitial = null;
	private boolean showIntAd = false;
	
	
	public void initInterstitial() {
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder()
	                                       .build();

	    // Load the interstitial ad.
	    interstitial.loadAd(adRequest);
	    // The listener is attached after `loadAd` is issued. When the load finishes, control
	    // passes to `displayInterstitial`.
	    interstitial.setAdListener(new AdListener() {
	     public void onAdLoaded() {
	        displayInterstitial();
	     }
	    });
	}
	
	public void displayInterstitial() {
	    if (interstitial.isLoaded()) {
	    }
	}
	
	@Override
	public void onBackPressed() {
	    if (showIntAd && interstitial != null) {
	    }
	    super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.grid_btn);
		
		   GridView gridView = (GridView) this.findViewById(R.id.gridview);
		   gridView.setAdapter(new MyAdapter(this));

		AppRater.app_launched(this);   
	}

	/**
	 * Supplies the grid cells. Each cell is one inflated `grid_btn_txt` view holding a picture and
	 * a label.
	 */
	private class MyAdapter extends BaseAdapter {
		private class Item {
			final String name;
			final int drawableId;

			Item(String name, int drawableId) {
				this.name = name;
				this.drawableId = drawableId;
			}
		}

		/**
		 * Insertion order in the constructor is the on-screen order of the tiles.
		 */
		private List<Item> items = new ArrayList<Item>();
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);

			items.add(new Item(context.getString(R.string.storagereport_fileexplorer),R.drawable.red_color));
			items.add(new Item(context.getString(R.string.menu_bigdir),R.drawable.magenta));
			items.add(new Item(context.getString(R.string.menu_bigfiles),R.drawable.blue_color));
			items.add(new Item(context.getString(R.string.menu_ftpserver),R.drawable.white));
			items.add(new Item(context.getString(R.string.menu_defaultapps),R.drawable.wood_brown));
			items.add(new Item(context.getString(R.string.menu_allimages),R.drawable.blue_violet));
			items.add(new Item(context.getString(R.string.menu_allmedia),R.drawable.green_color));
			items.add(new Item(context.getString(R.string.menu_Jukebox),R.drawable.cyan));
			items.add(new Item(context.getString(R.string.menu_vault),R.drawable.dark_orange));
			items.add(new Item(context.getString(R.string.menu_allapps),R.drawable.pink));
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		/**
		 * Uses the tile's drawable resource id as its item id. The ten tiles use ten different
		 * drawables, so the ids are distinct.
		 */
		public long getItemId(int i) {
			return items.get(i).drawableId;
		}

		public View getView(int i, View convertView, ViewGroup viewGroup) {
			View v = convertView;
			// A recycled cell already carries its child views as tags, so `findViewById` runs only
			// once per inflated cell.
			if (v == null) {
				v = inflater.inflate(R.layout.grid_btn_txt, viewGroup, false);
				v.setTag(R.id.picture, v.findViewById(R.id.picture));
				v.setTag(R.id.text, v.findViewById(R.id.text));
			}
			ImageView picture = (ImageView) v.getTag(R.id.picture);
			TextView name = (TextView) v.getTag(R.id.text);
			// A fresh listener is set on every bind. It reads the label from the clicked view's
			// tag, so a recycled cell always dispatches on the text it currently shows.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextView txtvw = (TextView)v.getTag(R.id.text);
					// Dispatch is by label text, not by position. Every label resource must
					// therefore stay distinct, and text that matches none of them starts nothing.
					if ( txtvw.getText() .equals(context.getString(R.string.storagereport_fileexplorer)))
					{
						startActivity(new Intent(context,FileExplorerRoot.class));
					} else 	if (  txtvw.getText().equals(context.getString(R.string.menu_bigdir)))
					{
						 startActivity(new Intent(context,DirectoryReport.class));
					} else 	if (  txtvw.getText().equals(context.getString(R.string.menu_bigfiles)))
					{
						startActivity(new Intent(context,FileReport.class));
					} else 	if (  txtvw.getText().equals(context.getString(R.string.menu_ftpserver)))
					{
						startActivity(new Intent(context,Ftpserver.class));
					} else 	if (  txtvw.getText().equals(context.getString(R.string.menu_defaultapps)))
					{
						startActivity(new Intent(context,DefaultPackages.class));
					} else 	if (  txtvw.getText().equals(context.getString(R.string.menu_allimages)))
					{
						// Images and media share one activity. The `FileType` extra, `IMAGES` here
						// and `MEDIA` below, selects the filter.
						Intent intf2flt = new Intent(context,FileReportByFilter.class);
						intf2flt.putExtra("FileType", "IMAGES");
						startActivity(intf2flt);
					} else 	if (  txtvw.getText().equals(context.getString(R.string.menu_allmedia)))
					{
						Intent intf2flt = new Intent(context,FileReportByFilter.class);
						intf2flt.putExtra("FileType", "MEDIA");
						startActivity(intf2flt);
					} else 	if (  txtvw.getText().equals(context.getString(R.string.menu_allapps)))
					{
						startActivity(new Intent(context,InstalledPackages.class));
					} else 	if ( txtvw.getText().equals(context.getString(R.string.menu_Jukebox)))
					{
						startActivity (new Intent(context,JukeBoxUI.class));
					}
					else 	if ( txtvw.getText().equals(context.getString(R.string.menu_vault)))
					{
						startActivity (new Intent(context,mainScreen.class));
					} 
				}
			}
			);
			// Binding happens after the listener is set, so the label read in `onClick` is the one
			// written on the next lines.
			Item item = (Item) getItem(i);
			picture.setImageResource(item.drawableId);
			name.setText(item.name);
			return v;
		}
	}
}
