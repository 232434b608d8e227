/*
 * Holds the game-server connection for a Battleship match and relays server commands to the game
 * screen. onStart and onStartCommand take the game code and password from the starting intent.
 * onCreate builds a ThreadConnThread for port 6667 but starts it only when a user name is already
 * set. processServerMessage splits each line on "~" and maps its command to one MSG_ code posted
 * to BattleshipViewHandler. Nothing is cached or notified here, so a game screen must have
 * registered its handler for events to be seen. QuitServer and onDestroy close the writer, stop
 * the thread and stop the service.
 */
package com.garnorix.battleship;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;

public class ServiceBattleShip extends Service {
    public static NotificationManager mNM;
    /**
     * There is no fallback when this is null: posting to a null target throws, and
     * processServerMessage drops that line.
     */
    public static Handler BattleshipViewHandler=null;
    private static volatile ThreadConnThread connection;
    private static final String TAG = "BattleShip(SBs)";
    public final static String AC_VERSION="1.02b";
    private static final int MATCHSVR_PORT=6667;
    public static Context context;
    public static int state = 0;
    public static String gameCode="";
    /**
     * lastwindow and curwindow both start at "~status", the same value that a QUEUED line passes
     * to the screen.
     */
    public static String server="www.gameserver.example",opponentName="",userId="",message="",connType="Unknown",lastwindow="~status",curwindow="~status",userName="",password="";
    public static Boolean shownChanListConnect = false;
    public static HashMap<String,Location> temp_user_locs;
    
	  /**
	   * Values for Message.what posted to BattleshipViewHandler; each is paired with one server
	   * command in processServerMessage.
	   */
	  public static final int MSG_DISCONNECTED = 0;
	  public static final int MSG_CONNECTING = 1;
	  public static final int MSG_CONNECTED = 10;
	  
	  public static final int MSG_LOGGEDIN = 15;
	  public static final int MSG_NETWORKTIMEOUT = -10;
	  public static final int MSG_DISCONNECT = 3;
	  public static final int MSG_GUESS = 51;
	  public static final int MSG_OPPDISCONNECT = 50;
	  public static final int MSG_QUEUED = 20;
	  public static final int MSG_HOST = 30;
	  public static final int MSG_GUEST = 40;
	  public static final int MSG_GAMESTATE = 55;
	  public static final int MSG_CHAT = 56;
	  public static final int MSG_CHATSERVER = 57;
	  static volatile BufferedReader clientReader;
	  static volatile BufferedWriter clientWriter;
	
	    /**
	     * Any exception from a transaction is swallowed and reported as false.
	     */
	    private final IBinder mBinder = new Binder() {
	        @Override
	        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
	            boolean return_value = false;
	            try {
	                return_value = super.onTransact(code, data, reply, flags);
	            } catch (Exception e) {

			}
	            return return_value;
	        }
	    };
	    
	    public static void SetViewHandler(Handler h){
	    	BattleshipViewHandler=h;
	    }

	    @Override
	    public IBinder onBind(Intent intent) {
	        return getBinder();
	    }
	    
	    public IBinder getBinder() {
	    	return mBinder;
	    }

        @Override
        public void onStart(Intent intent, int startId) {
            try{
           	// On a sticky restart the intent is null; the resulting exception is printed and both
           	// fields fall back to "".
           	gameCode=intent.getStringExtra("gameCode");
            }catch(Exception e){
           	e.printStackTrace();
           	gameCode="";
            }
        	try{
        		password=intent.getStringExtra("password");
        	}catch(Exception e){
        		password="";
        	}
            super.onStart(intent, startId);
        }
        
        @Override
    	public int onStartCommand(Intent intent, int flags, int startId) {
        	try{
        		gameCode=intent.getStringExtra("gameCode");
        	}catch(Exception e){
        		gameCode="";
        	}
        	try{
        		password=intent.getStringExtra("password");
        	}catch(Exception e){
        		password="";
        	}
        	// START_STICKY makes the system recreate the service, running onCreate again after it
        	// is killed.
        	return START_STICKY;
    	}

	    @Override
	    public void onCreate() {
		    mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    context = this;
		    Intent intent=new Intent();
		    intent.setClass(this, NetworkGame.class);
		    connType = networkConnectionType();
		    if(intent.hasExtra("server")){
		    	Bundle bundle = intent.getExtras();
		    	server=bundle.getString("server");
		    }
            temp_user_locs = new HashMap<String, Location>();
	        connection = new ThreadConnThread(server, MATCHSVR_PORT);
		    // With a blank user name the thread object exists but is never started, and stopThread
		    // later still calls shutDown on it.
		    if(userName.trim().length()>0) connection.start();
	    }
	    
	    public static synchronized void stopThread() {
	        if(connection!=null){
	        	try{
	        		// If shutDown throws IOException, interrupt and the reset to null are skipped
	        		// and the reference is kept.
	        		connection.done = true;
	        		connection.shutDown();
	        		connection.interrupt();
                    connection = null;
	        	}catch (IOException e){
	        		e.printStackTrace();
	        	}
	        }
	    }

        public static void QuitServer(boolean midGame){
        	try{
	        	if(state>1){
	        		if(midGame){
	        			try{
	        				clientWriter.write("QUIT~" + "Battleship client has quit\n");
	        				clientWriter.flush();
	        			}catch(Exception e){}
	        		}
	        	}
        		// Unlike the chat service, the state becomes -1 whatever its previous value;
        		// onDestroy then overwrites it with 0.
        		state=-1;
        		try{ clientWriter.close();}
        		catch(Exception e){}
        		try{ stopThread();}
        		catch(Exception e){}
        	}catch(NullPointerException npe){
        		npe.printStackTrace();
        	}
        	((Service)context).stopSelf();
        }

        public void disconnect() {
        	stopSelf();
        }

        @Override
        public void onDestroy() {
            QuitServer(false);
            state = 0;
        }
	    
	    /**
	     * Every branch except QUEUED and OPPDISCONNECT needs a second field. For example,
	     * "GUESS~B4" posts MSG_GUESS carrying "B4". QUEUED posts the fixed string "~status", and
	     * OPPDISCONNECT posts a fixed notice. Unknown commands are ignored.
	     */
	    public static void processServerMessage(String message) {
		    try{
		    	String[] msg = message.split("~");
		    	if (msg[0].equalsIgnoreCase("GAMESTATE")) {
		    		Message.obtain(BattleshipViewHandler, MSG_GAMESTATE, msg[1]).sendToTarget();
		    	}else if (msg[0].equalsIgnoreCase("QUEUED")) {
		    		Message.obtain(BattleshipViewHandler, MSG_QUEUED, "~status").sendToTarget();		    		
		    	}else if (msg[0].equalsIgnoreCase("GUEST")) {
		    		Message.obtain(BattleshipViewHandler, MSG_GUEST, msg[1]).sendToTarget();
		    	}else if (msg[0].equalsIgnoreCase("HOSTING")) {
		    		Message.obtain(BattleshipViewHandler, MSG_HOST, msg[1]).sendToTarget();
		    	}else if (msg[0].equalsIgnoreCase("DISCONNECT")) {
		    		Message.obtain(BattleshipViewHandler, MSG_DISCONNECT, msg[1]).sendToTarget();
		    	}else if (msg[0].equalsIgnoreCase("OPPDISCONNECT")) {
		    		Message.obtain(BattleshipViewHandler, MSG_OPPDISCONNECT, "Opponent disconnected or quit").sendToTarget();
		    	}else if(msg[0].equalsIgnoreCase("GUESS")){
		    		Message.obtain(BattleshipViewHandler, MSG_GUESS, msg[1]).sendToTarget();
		    	}else if(msg[0].equalsIgnoreCase("CHAT")){
                    Message.obtain(BattleshipViewHandler, MSG_CHAT, msg[1]).sendToTarget();
		    	}else if(msg[0].equalsIgnoreCase("CHATSERVER")){
		    		Message.obtain(BattleshipViewHandler, MSG_CHATSERVER, msg[1]).sendToTarget();
		    	}else if(msg[0].equalsIgnoreCase("LOGGEDIN")){
		    		Message.obtain(BattleshipViewHandler, MSG_LOGGEDIN, msg[1]).sendToTarget();
		    	}
		    }catch(Exception e){}
	    }

		/**
		 * Produces "WIFI", a mobile subtype name, "NET" for other mobile subtypes, a no-network
		 * message when none is active or background data is off, and "" otherwise.
		 */
		private String networkConnectionType(){
			
			String returntext="";
			ConnectivityManager mConnectivity; 
			mConnectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			if (info == null || !mConnectivity.getBackgroundDataSetting()) {
				returntext="No network connection detected.";
			}else{
				int netType = info.getType();
				int netSubtype = info.getSubtype();
				if (netType == ConnectivityManager.TYPE_WIFI) {
					return "WIFI";
				} else if (netType == ConnectivityManager.TYPE_MOBILE) {
					switch (netSubtype) {
					case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
					case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
					case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
					case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
					case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
					case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
					case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
					case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
					case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
					case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
					default: return "NET";
					}
				}
			}
			return returntext;
		}
}
