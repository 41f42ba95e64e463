/*
 * Shows data traffic since boot. Mobile upload and download come straight from TrafficStats in
 * onCreate, and an all-apps total is summed in AppStatsTask from the per-uid counters of installed
 * packages that request the INTERNET permission. Per-app bytes become KB in getInstalledApps, are
 * added into a_up/a_down on the worker thread, and are converted to MB for display in
 * onPostExecute. When that sum is zero, the code falls back to device-wide totals. The button
 * opens netstats_app, and the Handler posts toasts, appends PInfo rows to objList, or closes the
 * screen.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class netstats extends Activity implements View.OnClickListener 
{

	
	   ListView packListView;
	   Button appstats_btn;
	   TextView m_up_txt;
	   TextView m_down_txt;
	   TextView m_total_txt;
	   TextView boottimeView;
	   TextView spaceView;
       TextView a_up_txt;
       TextView a_down_txt;
       TextView a_total_txt;
       
       
	   ProgressDialog MyDialog=null;
	   Context context=null;
	   String BackupDirStr=null;
	   /**
	    * Codes for Message.what; the handler ignores any code that has no case.
	    */
	   static final int CLOSE_PBAR=10;
	   static final int TOAST_MSG=11;
	   static final int CLOSE_ACTIVITY=12;
	   static final int DATA_MSG=13;
	   
	   /**
	    * 1024*1024 = 1,048,576 bytes per MB.
	    */
	   final long MBSIZE=1024*1024;
	   
	   ArrayList<PInfo> objList;
	   /**
	    * m_* hold mobile traffic in MB. a_* hold the all-app sums in KB until
	    * AppStatsTask.onPostExecute converts them to MB.
	    */
	   double m_up=0.0;
	   double m_down=0.0;
	   double m_total=0.0;
	   double a_up=0.0;
	   double a_down=0.0;
	   double a_total=0.0;
	   
	   Drawable download_img;
	   Drawable upload_img;
	   
	   

	   
	   /**
	    * Created during field initialisation on the main thread, so its messages are handled on
	    * the UI thread, where views and toasts may be touched.
	    */
	   Handler handler=new Handler()
	   {
					      @Override
						  public void handleMessage(Message msg) 
					      {
		    	  
						    
						      
		    	  			switch (msg.what) 
		    	  			{
		    	  					case TOAST_MSG:
		    	  					      
		    	  						  Toast.makeText(getApplicationContext(),
		    	  								         msg.obj.toString(),
		    	  								         Toast.LENGTH_SHORT).show();
		    	  						  
		    	  			               break;
		    	  			               
		    	  			        case DATA_MSG:
		    	  			        	   
		    	  			        	// msg.obj must be a PInfo, or this cast throws.
		    	  			        	objList.add((PInfo)msg.obj);
	    						    	break;
		      	  		      
		      	  			   case CLOSE_ACTIVITY:
										      
			    						    	  if(MyDialog!=null)
			    										  {
			    										     try{MyDialog.dismiss();}
			    										     catch(Exception e){}
			    										  }
			    						    	  
				    						      finish();
				    						      
				    						      break;
		      	  		      } 
		      }
	    }; 

	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.table_main);
	        
	        
	        context=this;
	        
	        
	        appstats_btn = (Button)findViewById(R.id.appstats_btn);
	        
	        boottimeView=(TextView)findViewById(R.id.statsSince);
	
	        m_up_txt=(TextView)findViewById(R.id.m_up);
	        m_down_txt=(TextView)findViewById(R.id.m_down);
	        m_total_txt=(TextView)findViewById(R.id.m_total);
	        
	        a_up_txt=(TextView)findViewById(R.id.a_up);
	        a_down_txt=(TextView)findViewById(R.id.a_down);
	        a_total_txt=(TextView)findViewById(R.id.a_total);

	        appstats_btn.setOnClickListener(this);
	        
	        
	        
	        
	        // Boot time is now minus the time since boot; for example, 10,000,000 ms minus
	        // 3,600,000 ms of uptime gives a moment one hour earlier.
	        long uptime = SystemClock.elapsedRealtime();
			long curtimeinmillisecs = Calendar.getInstance().getTimeInMillis();
			Date resultdate = new Date(curtimeinmillisecs -uptime);
			SimpleDateFormat  sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
			
			boottimeView.setText("Network Stats Since "+ sdf.format(resultdate)+" :");
	       

			 m_up=0.0;
             m_down=0.0;
             m_total=0.0;
             a_up=0.0;
             a_down=0.0;
             a_total=0.0;
             
             // An UNSUPPORTED reading is shown to the user and then zeroed, so the -1 does not
             // leak into the MB totals.
             m_down=TrafficStats.getMobileRxBytes();
             if(m_down==TrafficStats.UNSUPPORTED)
             {
             	Toast.makeText(this.getApplicationContext(),"Mobile Network statistics not supported on this device",Toast.LENGTH_SHORT).show();    
             	m_down=0;
             }
            
             m_up=TrafficStats.getMobileTxBytes();
             if(m_up==TrafficStats.UNSUPPORTED)
             {
             Toast.makeText(this.getApplicationContext(),"Mobile Network statistics not supported on this device",Toast.LENGTH_SHORT).show();    
             m_up=0;
             }
             
             // Bytes become MB; for example, 3,145,728 bytes / 1,048,576 = 3.0.
             m_up=m_up/MBSIZE;
             m_down=m_down/MBSIZE;
             m_total=m_up+m_down;
             
       		 // Only warns the user; the mobile figures computed above are still displayed.
       		 if ((TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED)||(TrafficStats.getTotalTxBytes() == TrafficStats.UNSUPPORTED)) 
       		 {
       			 Toast.makeText(this.getApplicationContext(),"Network statistics are not supported on this device",Toast.LENGTH_SHORT).show();    
       		 }
       		
       		 m_up_txt.setText(Double.toString(roundTwoDecimals(m_up))+" MB");
       		 m_down_txt.setText(Double.toString(roundTwoDecimals(m_down))+" MB");
       		 m_total_txt.setText(Double.toString(roundTwoDecimals(m_total))+" MB");
        	 
             // Drops rows left from an earlier load before the task starts.
             if(objList!=null && !objList.isEmpty())
             {
            	 objList.clear();
             }
             
             new AppStatsTask().execute();
             
	    }
	    
	    
	 
	
	    @Override
	    protected void onStart() 
	    {
	        super.onStart();
	        
	   
	        // Repeats the unsupported-statistics warning each time the screen becomes visible.
	        if ((TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED)||(TrafficStats.getTotalTxBytes() == TrafficStats.UNSUPPORTED)) 
	        {
	        	Toast.makeText(this.getApplicationContext(),"Network statistics are not supported on this device",Toast.LENGTH_SHORT).show();    
	        }
	        
	    }
	    
	   
	    public void onClick(View v) 
	    {
	    	if (v == appstats_btn) 
	    	{
	    		startActivity(new Intent(this,netstats_app.class));
	        }
	    } 
	    
	    
	    /**
	     * The pattern "#.####" keeps at most four fraction digits, and the dot separator is forced
	     * so that Double.valueOf can parse the result in any locale; for example, 1.23456 formats
	     * as "1.2346". If parsing fails, the input is returned unchanged.
	     */
	    double roundTwoDecimals(double d) 
	    {
	    	   DecimalFormatSymbols symbols=new DecimalFormatSymbols();
	    	   symbols.setDecimalSeparator('.');
	    	   DecimalFormat twoDForm  = new DecimalFormat("#.####",symbols);
	    	   
	    	   try
	    	   {
	               d=  Double.valueOf(twoDForm.format(d));
	    	   }catch(Exception e){}
	      
	           
	           return d;
	    }

	   
	    

	    
	    
	    /**
	     * Adds each package's totalup and totaldown (in KB) onto a_up and a_down, so it relies on
	     * onCreate having zeroed them. An exception is printed, and the sums gathered so far are
	     * kept.
	     */
	    public void addUpAppTraffic( ) 
	    {
	 		
	    	ArrayList<PInfo> appList = new ArrayList<PInfo>();
			try
			{
				try
				{
					
					PInfo tmpobj=null;
			        
			        ArrayList<PInfo> packages = getPackages(); 
			        
			        for(int i=0 ;i<packages.size();i++) 
			        {
			        	
			        	tmpobj = packages.get(i); 
			            a_up=tmpobj.totalup+a_up;
			            a_down=tmpobj.totaldown+a_down;
			        	
			        }
			        
				}catch(Exception e){e.printStackTrace();}
			}
			finally
			{
			}
	    }
	 
	  
	 ArrayList<PInfo> getPackages() 
	    { 
	        ArrayList<PInfo> apps = getInstalledApps(this, true); /* true = include system packages */ 
	        
	        return apps; 
	    }
	 
	 /**
	  * Builds one PInfo for each package that requests INTERNET and has supported per-uid
	  * counters. If getSysPackages is false, packages with a null versionName are also skipped.
	  * The result is sorted by uid, and duplicate uids are removed.
	  */
	 static ArrayList<PInfo> getInstalledApps(Context context, boolean getSysPackages) 
	 { 
	        ArrayList<PInfo> res = new ArrayList<PInfo>();         
	        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
	   
	        for(int i=0;i<packs.size();i++) 
	        { 
	        	 PackageInfo p = packs.get(i); 
	             
	             int uid=p.applicationInfo.uid;
	             
	            //from manifest 
	             
	            boolean net = false;
	            
	            String[] requestedPermissions=p.requestedPermissions;
	      
	      
	            // The array is null when a package requests no permissions, so such packages are
	            // treated as having no network access.
	            if(requestedPermissions != null)
	            {
	            	for(int j=0;j<requestedPermissions.length;j++)
	            	{
	            		if(requestedPermissions[j].equalsIgnoreCase("android.permission.INTERNET"))
	            		{
	            			net=true;
	            			break;
	            		}
	            		
	            	}
	            }
	                  
	             if(net)
	             { 
	            	
	            	 // If either the received or the sent counter is UNSUPPORTED, the package is
	            	 // skipped.
	            	 long tmpbytes=TrafficStats.getUidRxBytes(uid);
	            	 if(tmpbytes==TrafficStats.UNSUPPORTED)
	            		{
	            		 continue;
	            	    }
	            		 
	            	 // Bytes become KB; for example, 5,120 bytes / 1024 = 5.0.
	            	 double totaldownKB =(double)tmpbytes/1024;
				  		
				  		
				     tmpbytes=TrafficStats.getUidTxBytes(uid);
		  			 if(tmpbytes==TrafficStats.UNSUPPORTED)
		  				continue;
		  			
		  			double totalupKB =(double)tmpbytes/1024;
		  				
	            	 // getPackages passes true, so this filter never applies on that path.
	            	 if(!getSysPackages && (p.versionName == null) ) 
	            	 { 
	            		 continue ; 
	             	 }
	                  
	            	 PInfo newInfo = new PInfo();
	            	 newInfo.appname = p.applicationInfo.loadLabel(context.getPackageManager()).toString(); 
	            	 newInfo.pname = p.packageName; 
	            	 newInfo.versionName = p.versionName; 
	            	 newInfo.versionCode = p.versionCode; 
	            	 newInfo.icon = p.applicationInfo.loadIcon(context.getPackageManager()); 
	            	 
	            	 newInfo.totaldown=totaldownKB;
	            	 newInfo.totalup=totalupKB;
	            	 newInfo.totalupdown=newInfo.totaldown+newInfo.totalup;
	            	 newInfo.uid=uid;
	            	 
	                 res.add(newInfo); 
	         
	             }
	         } 
	         
	        //sort
	         
	         Collections.sort(res, new Comparator<Object>()
	         {
			
					// Sorting by descending uid places packages that share a uid next to each
					// other, which the loop below relies on.
					@Override
					public int compare(Object a, Object b) 
					{
						// descending by uid
						return ((PInfo)b).uid-((PInfo)a).uid;
					}

			   });
	         
	         
	         // drop entries sharing a uid with the previous one
	         int lastuid=0;
	         PInfo element=null;
	         // Whenever an entry has the same uid as the one before it, that entry is removed and
	         // the scan restarts from the top. For example, uids [1000, 1000, 1000, 10050] shrink
	         // to [1000, 10050]. Because 0 means "no previous uid", entries with uid 0 are never
	         // removed.
	         Iterator i=res.iterator();
	         while(i.hasNext())
	         {
	         	   element=(PInfo)i.next();
	         	   if(lastuid!=0 && element.uid==lastuid)
	         	   {
	         		   i.remove();
	         		   lastuid=0;
	         		   
	         		  i=res.listIterator(0);
	         	   }
	         	   else
	         	   {
	         		  lastuid=element.uid;
	         	   }
	          }
	         
	        
	        
	        return res; 
	 }  
	 
	 /**
	  * Runs the per-app summation on a worker thread while MyDialog is shown, then formats and
	  * displays the totals on the UI thread.
	  */
	 private class AppStatsTask extends AsyncTask<Void, Integer, Long> 
	 {
			     @Override
				 protected Long doInBackground(Void... urls) 
			     {
					
					
					// Always 0; onPostExecute does not read the result.
					long ret=0;
				    addUpAppTraffic();
				   
				    
				    return ret;
			     }
				 
				 @Override
				 protected void onPreExecute() 
				 {
					MyDialog = ProgressDialog.show(context, " ","Loading Network Stats. Please wait ... ", true);
		      }
				 
				 @Override
				 protected void onPostExecute(Long result) 
				 {  
				    
					    // The KB sums become MB; for example, 2,048 KB / 1024 = 2.0.
					    a_up=a_up/1024;;
					    a_down=a_down/1024;
					    a_total=a_up+a_down;
					    
					    // A zero sum, for instance when no package passed the filters, switches to
					    // the device-wide totals, which are converted from bytes to MB.
					    if(a_total==0)
					    {
					    	  a_down=TrafficStats.getTotalRxBytes();
					    	  if(a_down==TrafficStats.UNSUPPORTED)
					        	{
					        		Toast.makeText(getApplicationContext(),"Network statistics not supported on this device",Toast.LENGTH_SHORT).show();    
					        		a_down=0;
					        	}
					        
					        
					        a_up=TrafficStats.getTotalTxBytes();
					        if(a_up==TrafficStats.UNSUPPORTED)
					        {
					        	Toast.makeText(getApplicationContext(),"Network statistics unsupported on this device",Toast.LENGTH_SHORT).show();    
					        	a_up=0;
					        }
					        
					         
					        a_up=a_up/MBSIZE;
					        a_down=a_down/MBSIZE;
					        a_total=a_up+a_down;
					       
					    }
	        
					    a_up_txt.setText(Double.toString(roundTwoDecimals(a_up))+" MB:");
					    a_down_txt.setText(Double.toString(roundTwoDecimals(a_down))+" MB");
					    a_total_txt.setText(Double.toString(roundTwoDecimals(a_total))+" MB");
			        
					    
					    // The dialog is dismissed only after the totals have been written to the
					    // views.
					    if(MyDialog!=null)
					    {
					    	  try{MyDialog.dismiss();}catch(Exception e){}
					    }
				      
			  }
	}
	    
	 

}
