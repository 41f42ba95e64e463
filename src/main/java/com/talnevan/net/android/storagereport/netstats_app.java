/*
 * Shows per-app network traffic as a list. The adapter starts empty. AppStatsTask shows a progress
 * dialog, fetches the PInfo list from netstats.getInstalledApps on a background thread, then adds
 * every result to the adapter and closes the dialog. Each row shows the app's name with its icon
 * on the left and one traffic line formatted from the three totals.
 */
package com.talnevan.net.android.storagereport;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists each app's traffic since boot in KB (up, down and total), as netstats gathers it into
 * PInfo for the apps that request INTERNET.
 */
public class netstats_app extends ListActivity 
{
	ProgressDialog MyDialog=null;
	AppStatsAdapter aa;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netstats_app);

		// The adapter is set with an empty list so the list exists before the task fills it.
		aa=new AppStatsAdapter(this, new ArrayList<PInfo>());
		setListAdapter(aa);

		new AppStatsTask().execute();
	}

	private class AppStatsTask extends AsyncTask<Void, Integer, ArrayList<PInfo>> 
	{
		@Override
		protected void onPreExecute() 
		{
			MyDialog = ProgressDialog.show(netstats_app.this, " ","Loading Network Stats. Please wait ... ", true);
		}

		@Override
		protected ArrayList<PInfo> doInBackground(Void... params) 
		{
			return netstats.getInstalledApps(netstats_app.this, true);
		}

		@Override
		protected void onPostExecute(ArrayList<PInfo> result) 
		{
			// Adding through the adapter notifies the list, which then redraws with the results.
			aa.addAll(result);

			if(MyDialog!=null)
			{
				// Any exception from dismiss is swallowed, so a failed dismiss does not break the
				// screen.
				try{MyDialog.dismiss();}catch(Exception e){}
			}
		}
	}

	private class AppStatsAdapter extends ArrayAdapter<PInfo>
	{
		public AppStatsAdapter(Context context, ArrayList<PInfo> items)
		{
			super(context, R.layout.netstats_app_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			View newView=convertView;
			if(newView==null)
			{
				newView=LayoutInflater.from(getContext()).inflate(R.layout.netstats_app_item, parent, false);
			}

			PInfo pinfo=getItem(position);
			TextView appnameView=(TextView)newView.findViewById(R.id.appname);
			appnameView.setText(pinfo.appname);
			appnameView.setCompoundDrawablesWithIntrinsicBounds(pinfo.icon, null, null, null);
			((TextView)newView.findViewById(R.id.apptraffic)).setText(
					getString(R.string.netstats_app_traffic, pinfo.totalup, pinfo.totaldown, pinfo.totalupdown));
			return newView;
		}
	}
}
