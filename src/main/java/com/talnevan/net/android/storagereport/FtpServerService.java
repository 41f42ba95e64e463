/*
 * Runs an embedded Apache FtpServer as an Android service that shares the device's external
 * storage root with one user read from the "FTPSERVER" preferences. Each start request hands off
 * to handleStart on a new thread. handleStart builds the listener, the user manager and a
 * wake-lock ftplet, then starts the server. After that it writes STATUS and URL back to the same
 * preferences, posts a notification and broadcasts FTP_ON_INTENT. onDestroy stops the server, sets
 * STATUS to off, clears notifications and broadcasts FTP_OFF_INTENT; it and handleStart are
 * synchronized on the service, and the destroyed flag stops a late start thread from bringing the
 * server back.
 */
package com.talnevan.net.android.storagereport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletContext;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpServerService extends Service {
	
	
    /**
     * Handed out by onBind and holds the service only weakly; onDestroy closes and nulls it, so
     * onBind returns null after destruction.
     */
    private LocalBinder<FtpServerService> mBinder;
    public static final String APP_ID = "com.talnevan.net.android.storagereport";
    /**
     * Notification ids: the running-server notices in handleStart post with the literal id 1, the
     * same value, while notifyUser posts under id 2 so its alert does not replace them.
     */
    public static final int BATTERY_NOTIFICATION_ONGOING= 1;
    public static final int BATTERY_NOTIFICATION_UPDATE = 2;
    public final static String BATTERY_STATUS_INTENT = "com.talnevan.net.android.storagereport.STATUS";
    public final static String BATTERY_STATUS_MSG = "com.talnevan.net.android.storagereport.STATUS_MSG";
    public final static String FTP_ON_INTENT = "com.talnevan.net.android.storagereport.FTPON";
    public final static String FTP_OFF_INTENT = "com.talnevan.net.android.storagereport.FTPOFF";
    
    PowerManager powerManager;
    /**
     * Created fresh in each handleStart that gets past its guard; the ftplet reads this field on
     * every client connect and disconnect.
     */
    PowerManager.WakeLock wakeLock;

	boolean serverStarted=false;
	
    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new LocalBinder<FtpServerService>(this);
 
    }

    
    /**
     * Creates at most one worker thread per service instance, guarded by serverThread, and runs
     * handleStart on it.
     */
    @Override
    public void onStart(final Intent intent, final int startId) {


        if (serverThread == null) {
            serverThread = new Thread(new Runnable() {

                public void run() {
                    handleStart(intent, startId);
                }
            }, "FtpServerService");
            serverThread.start();
        }

    }
    
    /**
     * Every start request spawns a new worker thread, so repeated startService calls can queue
     * several handleStart calls, and the early return in handleStart turns the extra ones into
     * no-ops while a server runs. START_STICKY asks the system to recreate the service after it is
     * killed, possibly with a null intent, which handleStart never reads.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {
    	new Thread(new Runnable(){

			@Override
			public void run() {
				handleStart(intent, startId);	
			}
    		
    	},"FtpServerService").start();



    	return START_STICKY;
    }


    Thread serverThread = null;

    FtpServer server=null;
    /**
     * Set by onDestroy and checked first in handleStart, so a worker thread still waiting on the
     * lock does not start a server after the service is gone.
     */
    boolean destroyed=false;
    /**
     * Synchronized so two worker threads cannot both build a server, and so onDestroy cannot stop
     * the server halfway through its setup.
     */
    synchronized void handleStart(Intent intent, int startId) {
    	
    	if (destroyed || (server!=null && !server.isStopped()))
    		return;
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; the ftplet below acquires
        // it only while a client session is open.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "FTP");
    	// The external storage root becomes the FTP user's home directory, so clients see the
    	// whole shared storage.
    	File sdpath=Environment.getExternalStorageDirectory();
    	String sdpath_str=sdpath.getAbsolutePath();
    	
    	SharedPreferences settings=getSharedPreferences("FTPSERVER",MODE_PRIVATE);
    	// Defaults used when nothing has been saved: port 5555, user and password "test"; the
    	// activity displays the same defaults.
    	int port=settings.getInt("port", 5555);
    	String userName=settings.getString("user","test");
    	String password=settings.getString("password","test");
    	ConnectivityManager connectivityManager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    	FtpServerFactory serverFactory = new FtpServerFactory();
    	ListenerFactory factory = new ListenerFactory();
    	factory.setPort(port);

    	// single listener
    	serverFactory.addListener("default", factory.createListener());

    	// server object
    	server = serverFactory.createServer();
    	
    	serverFactory.addListener("default",factory.createListener());

    	// Users are persisted to this properties file in app-private storage; creating it up front
    	// gives the properties user manager an existing file to load, and a creation failure is
    	// only logged.
    	File propertiesFile = new File(getFilesDir(), "storagereportftp.properties");

    	if (!propertiesFile.exists()) {
    		try {
    			propertiesFile.createNewFile();
    		} catch (IOException e) {
    			Log.e("ERROR", "Error while creating storagereportftp.properties file",e);
    			e.printStackTrace();
    		}
    	}

    	PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
    	userManagerFactory.setFile(propertiesFile);
    	// Passwords are written to the properties file as salted hashes rather than plain text.
    	userManagerFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());
    	BaseUser user = new BaseUser();
    	user.setName(userName);
    	user.setPassword(password);
    	user.setHomeDirectory(sdpath_str);
    	List<Authority> authorities=new ArrayList<Authority>();
    	// WritePermission lets the user change files under the home directory, not just read them.
    	authorities.add(new WritePermission());
    	user.setAuthorities(authorities);


    	UserManager userManager=userManagerFactory.createUserManager();
    	try {
			// Saving stores the user under its name, so a changed password for the same name
			// overwrites the earlier entry in the properties file.
			userManager.save(user);
		} catch (FtpException  e) {
		}

    	serverFactory.setUserManager(userManager);
    	
    	Map<String, Ftplet> ftplets=new HashMap<String, Ftplet>();
    	
    	// The ftplet only manages the wake lock per connection: onConnect acquires and
    	// onDisconnect releases. Because a platform wake lock is reference counted by default, two
    	// open sessions need two disconnects before the CPU may sleep.
    	ftplets.put("miaFtplet", new Ftplet(){

			@Override
			public void init(FtpletContext ftpletContext) throws FtpException {
				
			}

			@Override
			public void destroy() {
				
			}

			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
					throws FtpException, IOException {
				return FtpletResult.DEFAULT;
			}

			@Override
			public FtpletResult afterCommand(FtpSession session, FtpRequest request,
					FtpReply reply) throws FtpException, IOException {
				return FtpletResult.DEFAULT;
			}

			@Override
			public FtpletResult onConnect(FtpSession session) throws FtpException,
					IOException {
				// keep the CPU awake while a client is connected
				wakeLock.acquire();
				return FtpletResult.DEFAULT;
			}

			@Override
			public FtpletResult onDisconnect(FtpSession session)
					throws FtpException, IOException {
				wakeLock.release();
				return FtpletResult.DEFAULT;
			}
    		
    	});
    	
    	serverFactory.setFtplets(ftplets);
    	// start the server
    	try {
			server.start();
			WifiManager wm=(WifiManager) getSystemService(Context.WIFI_SERVICE);
        	// The Wi-Fi address is read after the start to build the URL shown to users; the
        	// activity starts this service only when Wi-Fi is connected.
        	int ipAddress=wm.getConnectionInfo().getIpAddress();
        	
        	String ip=intToIp(ipAddress);
        	String addr="ftp://"+ip+":"+port;
        	SharedPreferences.Editor editor=getSharedPreferences("FTPSERVER",MODE_PRIVATE).edit();
        	editor.putString("STATUS","on");
        	editor.putString("URL",addr);
        	// STATUS and URL are committed before the broadcast so the activity's receiver, which
        	// reads preferences instead of intent extras, sees the new values.
        	editor.commit();
        	serverStarted=true;
        	broadcastFTPONMessage();
        	
			// Set up the notification ticker
    		NotificationManager nManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		Notification notification = new Notification(R.drawable.sdcardsweep_icon48x48, "FTP SERVER",System.currentTimeMillis());
       		// Ongoing and no-clear flags keep the notice from being swiped away; the cancelAll in
       		// disconnectFromBroker removes it on destroy.
       		notification.flags |= Notification.FLAG_ONGOING_EVENT;
    		notification.flags |= Notification.FLAG_NO_CLEAR;
    		Intent notificationIntent = new Intent(this, Ftpserver.class);
    		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
    		notification.setLatestEventInfo(this, "FTP Server", "FTP Server started at "+addr, contentIntent);
    		nManager.notify(1, notification);
    		
		} catch (FtpException e) {
			e.printStackTrace();
			// Set up the notification ticker
    		NotificationManager nManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		// Reuses id 1, so a failed start replaces any earlier running notice; STATUS in
    		// preferences is left as it was.
    		Notification notification = new Notification(R.drawable.sdcardsweep_icon48x48, "FTP SERVER ERROR",System.currentTimeMillis());
       		notification.flags |= Notification.FLAG_ONGOING_EVENT;
    		notification.flags |= Notification.FLAG_NO_CLEAR;
    		Intent notificationIntent = new Intent(this, Ftpserver.class);
    		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
    		notification.setLatestEventInfo(this, "FTP Server error", "Failed to start FTP Server.", contentIntent);
    		nManager.notify(1, notification);
			
		} catch (FtpServerConfigurationException e){
			e.printStackTrace();
			// A configuration failure whose message mentions bind, such as the port already being
			// in use, is handled like a successful start: status on and FTP_ON_INTENT sent, but no
			// notification posted.
			if (e.getMessage().contains("bind")){
				WifiManager wm=(WifiManager) getSystemService(Context.WIFI_SERVICE);
	        	int ipAddress=wm.getConnectionInfo().getIpAddress();
	        	
	        	String ip=intToIp(ipAddress);
	        	String addr="ftp://"+ip+":"+port;
	        	SharedPreferences.Editor editor=getSharedPreferences("FTPSERVER",MODE_PRIVATE).edit();
	        	editor.putString("STATUS","on");
	        	editor.putString("URL",addr);
				editor.commit();
	        	serverStarted=true;
	        	broadcastFTPONMessage();
			}
		}
    	// Runs after every start attempt, success or failure, sending BATTERY_STATUS_INTENT
    	// through broadcastServiceStatus.
    	rebroadcastStatus();

    }     
   

    /**
     * Binder for same-process clients; the weak reference lets the service be collected even if a
     * client keeps the binder, so getService can return null.
     */
    public class LocalBinder<S> extends Binder {
        private WeakReference<S> mService;

        public LocalBinder(S service) {
            mService = new WeakReference<S>(service);
        }

        public S getService() {
            return mService.get();
        }

        public void close() {
            mService = null;
        }
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        destroyed=true;

        // Cancels every notification this app has posted, including the running-server notice.
        disconnectFromBroker();
        if (server!=null){
        	server.stop();
			SharedPreferences settings=getSharedPreferences("FTPSERVER",MODE_PRIVATE);
			SharedPreferences.Editor editor=settings.edit();
			editor.putString("STATUS","off");
			editor.putString("URL","");
			editor.commit();
			broadcastFTPOFFMessage();
        }
        
        if(mBinder != null) {
            mBinder.close();
            mBinder = null;
        }
    }
    
    private void broadcastServiceStatus(String statusDescription) {
        // inform the app of the current service status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BATTERY_STATUS_INTENT);
        broadcastIntent.putExtra(BATTERY_STATUS_MSG, statusDescription);
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Alert-style notice with lights, sound, vibration and auto-cancel, posted under
     * BATTERY_NOTIFICATION_UPDATE so it stays separate from the running-server notice.
     */
    private void notifyUser(String alert, String title, String body) {
        // Set up the notification ticker
		NotificationManager nManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.sdcardsweep_icon48x48, alert,System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |=Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = 0xffff00ff;
		Intent notificationIntent = new Intent(this, FtpServer.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, body, contentIntent);
		nManager.notify(BATTERY_NOTIFICATION_UPDATE,notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void rebroadcastStatus() {
        String status = "";
       
        broadcastServiceStatus(status);
    }
    
    /**
     * Entry point for bound clients; it only clears notifications and leaves the server running.
     */
    public void disconnect() {
        disconnectFromBroker();

    }

    private void disconnectFromBroker() {

        // remove the notifications
        NotificationManager nManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
    }
    
    /**
     * Upper-cases the first character and returns null or empty input as an empty string; for
     * example "ftp" becomes "Ftp".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } 
    
    /**
     * The lowest byte becomes the first octet, so 0x1401A8C0 gives 192.168.1.20. Masking each
     * shifted value with 0xFF drops the sign bits that the arithmetic shift copies in when the
     * last octet is 128 or more.
     */
    public String intToIp(int i) {

        return ( i & 0xFF)  + "." +
               ((i >> 8 ) & 0xFF) + "." +
               ((i >> 16 ) & 0xFF) + "." +
               ( i >> 24 & 0xFF) ;

    }
    /**
     * Carries no extras; the receivers read STATUS and URL from preferences.
     */
    private void broadcastFTPONMessage() {
        // inform the app that the server is on
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FTP_ON_INTENT);
        sendBroadcast(broadcastIntent);
    }
    private void broadcastFTPOFFMessage() {
        // inform the app that the server is off
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FTP_OFF_INTENT);
        sendBroadcast(broadcastIntent);
    }
    
}
