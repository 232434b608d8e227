/*
 * Keeps the chat connection alive and turns server lines into cached chat state, screen messages
 * or notifications. onCreate prepares the channel map with the shared "BCHAT" room, records the
 * network type and starts a ThreadBChat to the server on port 6667. The thread reference, streams,
 * handler and pending-invite fields are static, so activities and the thread share them through
 * the class. Each line given to processServerMessage is split on "~", and its first field picks a
 * branch that updates ChatCache entries and then either posts to the registered Handler or raises
 * a notification. QuitServer and onDestroy tear the connection down and stop the service.
 */
package com.garnorix.battleship;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;

public class ServiceBChat extends Service {
    public static NotificationManager mNM;
    /**
     * While this is null, processServerMessage falls back to status-bar notifications, and a
     * DISCONNECT line also quits the server.
     */
    public static Handler ChatViewHandler=null;
    public static ArrayAdapter<String> mConversationArrayAdapter;
    private static final int MATCHSVR_PORT=6667; 
    private static volatile ThreadBChat connection;
    public final static String AC_VERSION="1.02b";
    public static Context context;
    /**
     * QuitServer sends QUIT only when this is above 1 and otherwise sets it to -1; onDestroy
     * resets it to 0 afterwards.
     */
    public static int state = 0;
    /**
     * pendingRSVP and pendingGameCode record an invitation that arrived while no chat screen was
     * registered; a USERQUIT from the matching user clears them again.
     */
    public static String server="www.gameserver.example",userId="",message="",userName="",password="",pendingInvite="",pendingRSVP="",pendingGameCode="";
    public static BufferedReader clientReader;
    public static BufferedWriter clientWriter;
    /**
     * Keyed by channel name: "BCHAT" is the shared room created in onCreate, and every other key
     * is a user name added by BINVITE or BPRIVMSG.
     */
    public static HashMap<String,ChatCache> channels;
    public static HashMap<String,Location> temp_user_locs;
    public static String connType = "Unknown";
    /**
     * Channel shown by the registered screen; BINVITE copies its notice into this channel's cache
     * when the inviter's channel is a different one.
     */
    private static String activeChannel;
    private static Context mAppContext;
    private static PreferenceProvider pp;
    /**
     * Values for Message.what on ChatViewHandler: codes below 200 describe connection status, and
     * codes from 200 up carry chat events.
     */
    public static final int MSG_DISCONNECTED = 0;
    public static final int MSG_CONNECTING = 1;
    public static final int MSG_CONNECTED = 10;
    public static final int MSG_LOGGEDIN = 15;
    public static final int MSG_NETWORKTIMEOUT = -10;
    public static final int MSG_DISCONNECT = 3;
    public static final int MSG_CHAT = 200;
    public static final int MSG_CHATSERVER = 201;
    public static final int MSG_ADDUSER=210;
    public static final int MSG_USERLIST=211;
    public static final int MSG_INVITE=212;
    public static final int MSG_PRIVMSG=213;
    public static final int MSG_REMOVEUSER=215;    
    /**
     * Any exception from a transaction is swallowed and reported as false instead of propagating
     * out of onTransact.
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
    
    /**
     * Activities register their handler and channel here; passing null switches incoming events
     * back to notifications.
     */
    public static void SetViewHandler(Handler h, String channelName){
    	ChatViewHandler=h;
    	activeChannel=channelName;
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
    		// A sticky restart delivers a null intent, so the call throws and the password falls
    		// back to "". A missing extra yields null instead.
    		password=intent.getStringExtra("password");
    	}catch(Exception e){
    		password="";
    	}
        super.onStart(intent, startId);
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	try{
	    	password=intent.getStringExtra("password");
    	}catch(Exception e){
    		password="";
    	}
    	// START_STICKY asks the system to recreate the service after it is killed, which runs
    	// onCreate and starts a new connection.
    	return START_STICKY;
	}
    
    public static boolean isThreadNull(){
    	return connection == null;
    }

    /**
     * Any live connection is torn down through stopThread before a fresh thread is started; the
     * service keeps running.
     */
    public static void reConnect() {
    	// A thread that exists but has already finished is not stopped here; its reference is
    	// simply replaced.
    	if((connection!=null) && (connection.isAlive())){
    		stopThread();
    	}
        connection = new ThreadBChat(server, MATCHSVR_PORT);
        connection.start();
    }

    @Override
    public void onCreate() {
	    mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        pp = new PreferenceProvider(getApplicationContext());
	    context = this;
	    mAppContext = getApplicationContext();
	    channels = new HashMap<String, ChatCache>();
        // The shared room must be present before the thread starts, because processServerMessage
        // records room lines and joins only when the "BCHAT" key exists.
        ChatCache global=new ChatCache();
	    channels.put("BCHAT", global);
        temp_user_locs = new HashMap<String, Location>();
	    connType = networkConnectionType();
	    // This runs last, so channels, context and pp are set before any server line can arrive.
	    startThread();
    }

    /**
     * Does nothing while a thread reference is held, so repeated calls never start a second
     * connection.
     */
    public static synchronized  void startThread () {
	    if(connection==null){
	    	connection = new ThreadBChat(server, MATCHSVR_PORT);
	    	connection.start();
	    }
    }

    public static synchronized void stopThread() {
        if(connection!=null){
        	try{
        		// The done flag is set before shutDown so that the thread's loop sees the stop
        		// request. If shutDown throws IOException, interrupt and the reset to null are
        		// skipped, and the stale reference then blocks startThread.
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
    	// User lists are emptied in every channel before any state check, so they are cleared even
    	// when no connection was logged in.
    	for(ChatCache c:channels.values()){
			c.chatUsers.clear();
		}
    	try{
	    	// Above state 1, QUIT is sent only for a mid-game quit. At state 1 or lower, no QUIT
	    	// is sent and the state becomes -1. In both cases the writer is then closed and the
	    	// thread stopped.
	    	if(state>1){
	    		if(midGame){
	    			try{
	    				clientWriter.write("QUIT~" + "Battleship chat client has quit\n");
	    				clientWriter.flush();
	    			}catch(Exception e){}
	    		}
	    	}else{
	    		state=-1;
	    	}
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
     * Lines carry "~"-separated fields with the command first. For example, "BCHAT~u1~hi" adds
     * "u1: hi" to the shared room and posts MSG_CHAT with the whole line. Commands that match no
     * branch are ignored.
     */
    public static void processServerMessage(String message) {
	    try{
	    	String[] msg = message.split("~");
	    	// With a screen registered, the screen decides what to do and receives msg[1];
	    	// otherwise the service notifies the user and shuts itself down.
	    	if (msg[0].equalsIgnoreCase("DISCONNECT")){
	    		for(ChatCache c:channels.values()){
	    			c.chatUsers.clear();
	    			c.chatMessages.add("Pending invitations cleared");
	    		}
	    		if(ChatViewHandler!=null){
	    			Message.obtain(ChatViewHandler, MSG_DISCONNECT, msg[1]).sendToTarget();
	    		}else{
	    			showNotification( 0, "Server disconnected.", "BCHAT", true, false );
	    			QuitServer(false);
	    		}
	    	}else if (msg[0].equalsIgnoreCase("BCHAT")) {
	    		if(channels.containsKey("BCHAT")){
		    		ChatCache mc=channels.get("BCHAT");
		    		// Room lines need at least three fields: msg[1] is the sender and msg[2] the
		    		// text.
		    		mc.addLine(msg[1]+": "+msg[2]);
	    		}
	    		if(ChatViewHandler!=null){
	    			Message.obtain(ChatViewHandler, MSG_CHAT, message).sendToTarget();
	    		}else{
	    			showNotification( 0, msg[1]+": "+msg[2], "BCHAT", false, true );
	    		}
	    	}else if (msg[0].equalsIgnoreCase("SERVER")) {
	    		// Server notices are ignored
	    	}else if (msg[0].equalsIgnoreCase("USERJOINED")) {
	    		if(msg.length>1){
		    		if(channels.containsKey("BCHAT")){
			    		ChatCache mc=channels.get("BCHAT");
			    		mc.chatUsers.add(msg[1]);
		    		}
		    		if(ChatViewHandler!=null){
		    			// A third field marks the entry as part of an initial user list, so
		    			// "USERJOINED~u1~x" posts MSG_USERLIST while "USERJOINED~u1" posts
		    			// MSG_ADDUSER.
		    			if(msg.length>2){
		    				Message.obtain(ChatViewHandler, MSG_USERLIST, msg[1]).sendToTarget();
		    			}else{
		    				Message.obtain(ChatViewHandler, MSG_ADDUSER, msg[1]).sendToTarget();
		    			}
		    		}else{
		    			showNotification( 0, msg[1]+" joined", "BCHAT", true, false );
		    		}
	    		}
	    	}else if (msg[0].equalsIgnoreCase("USERQUIT")) {
	    		if(msg.length>1){
		    		if(channels.containsKey("BCHAT")){
			    		ChatCache mc=channels.get("BCHAT");
			    		mc.chatUsers.remove(msg[1]);
		    		}		    		
		    		if(ChatViewHandler!=null){
		    			Message.obtain(ChatViewHandler, MSG_REMOVEUSER, msg[1]+"~"+"Quit").sendToTarget();
		    		}else{
		    			// Pending invites are cancelled only when no screen is registered; a
		    			// registered screen receives "name~Quit" and handles the departure itself.
		    			// Names are compared without regard to case.
		    			if(msg[1].equalsIgnoreCase(pendingInvite)){
		        			pendingInvite="";
		        			pendingGameCode="";
		        			if(channels.containsKey("BCHAT")){
		        				ChatCache mc=channels.get("BCHAT");
			        			mc.chatMessages.add("Outstanding invite to "+msg[1]+" cancelled");
		        			}
		        		}
		        		if(msg[1].equalsIgnoreCase(pendingRSVP)){
		        			pendingRSVP="";
		        			pendingGameCode="";
		        			if(channels.containsKey("BCHAT")){
			        			ChatCache mc=channels.get("BCHAT");
			        			mc.chatMessages.add("Outstanding invitation from "+msg[1]+" cancelled");
		        			}
		        		}
		    		}
	    		}
	    	}else if (msg[0].equalsIgnoreCase("CHATSERVER")) {
	    		if(ChatViewHandler!=null){
	    			Message.obtain(ChatViewHandler, MSG_CHATSERVER, msg[1]).sendToTarget();
	    		}
	    	}else if (msg[0].equalsIgnoreCase("BINVITE")) {
	    		// Layout is "BINVITE~?~inviter~gameCode": msg[2] names the inviter, who gets a
	    		// private channel listing them as its user, and msg[1] is not read.
	    		if(channels.containsKey(msg[2])){
	    			ChatCache mc=channels.get(msg[2]);
	    			mc.chatMessages.add(msg[2]+" invited you to play");
	    		}else{
	    			ChatCache newChannel=new ChatCache();
	    			newChannel.chatUsers.add(msg[2]);
	    			newChannel.chatMessages.add(msg[2]+" invited you to play");
	    			channels.put(msg[2], newChannel);
	    		}
	    		if(channels.containsKey("BCHAT")){
	    			ChatCache mc=channels.get("BCHAT");
	    			mc.chatMessages.add(msg[2]+" invited you to play");
	    		}
	    		if(ChatViewHandler!=null){
	    			Message.obtain(ChatViewHandler, MSG_INVITE, message).sendToTarget();
	    			if(!msg[2].equalsIgnoreCase(activeChannel)){
	    				ChatCache activeCache=channels.get(activeChannel);
	    				activeCache.chatMessages.add(msg[2]+" invited you to play");
	    			}
	    		}else{
	    			showNotification( 0, msg[2]+" invited you to play", "BCHAT", false, true );
	    			// The invitation is recorded only in the notification path, so it can be
	    			// answered once a screen opens.
	    			pendingRSVP=msg[2];
	    			pendingGameCode=msg[3];
	    		}
	    	}else if (msg[0].equalsIgnoreCase("BPRIVMSG")) {
	    		// msg[2] is the sender and msg[3] the text. The private channel stores the bare
	    		// text, the shared room stores a prefixed copy, and the screen receives the whole
	    		// line as MSG_CHATSERVER.
	    		if(channels.containsKey(msg[2])){
	    			ChatCache mc=channels.get(msg[2]);
	    			mc.chatMessages.add(msg[3]);
	    		}else{
	    			ChatCache newChannel=new ChatCache();
	    			newChannel.chatUsers.add(msg[2]);
	    			newChannel.chatMessages.add(msg[3]);
	    			channels.put(msg[2], newChannel);
	    		}
	    		if(channels.containsKey("BCHAT")){
	    			ChatCache mc=channels.get("BCHAT");
	    			mc.addLine(msg[2]+" PRIVMSG: "+msg[3]);
	    		}
	    		if(ChatViewHandler!=null){
	    			Message.obtain(ChatViewHandler, MSG_CHATSERVER, message).sendToTarget();
	    		}else{
	    			showNotification( 0, msg[2]+" PRIVMSG: "+msg[3], "BCHAT", false, true );
	    		}
	    	}else if (msg[0].equalsIgnoreCase("LOGGEDIN")) {
	    		if(ChatViewHandler!=null){
	    			Message.obtain(ChatViewHandler, MSG_LOGGEDIN, msg[1]).sendToTarget();
	    		}
	    	}
	    }catch(Exception e){}	
	}

	/**
	 * Every caller passes id 0 with the fixed tag "Battleship", so each new notification replaces
	 * the previous one. Tapping it opens BChat with the title as the "channelname" extra.
	 */
	private static void showNotification(int notificationId, String displayText, String displayTitle, boolean vibrateonjoin, boolean vibrateonchat) {
		Notification notification = new Notification(R.drawable.mini_icon, displayText,
		        System.currentTimeMillis());
		Intent targetIntent = new Intent(ServiceBChat.context, BChat.class);				
	    targetIntent.putExtra("channelname",displayTitle);
		PendingIntent contentIntent = PendingIntent.getActivity(ServiceBChat.context, 0, targetIntent, 0);
		notification.setLatestEventInfo(mAppContext, "BattleshipChat", displayText, contentIntent);
	    // When both flags are true, the chat sound and vibration settings are applied last and
	    // override the join ones. An empty sound preference leaves the notification silent.
	    if(vibrateonjoin){
	    	if(pp.getString("soundonjoin", "").length()>0) notification.sound=Uri.parse(pp.getString("soundonjoin", ""));
	    	// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
	    	if(pp.getBoolean("vibrateonjoin", false)) notification.vibrate = new long[] { 0, 100, 200, 300 };
	    }
	    if(vibrateonchat){
	    	if(pp.getString("soundonchat", "").length()>0)notification.sound=Uri.parse(pp.getString("soundonchat", ""));
	    	if(pp.getBoolean("vibrateonchat", false)) notification.vibrate = new long[] { 0, 100, 200, 300 };
	    }
	    mNM.notify("Battleship", notificationId, notification);
	}
	
	/**
	 * Returns "WIFI", a mobile subtype name, or "NET" for unlisted mobile subtypes. With no active
	 * network or background data turned off it returns "No network connection detected.", and for
	 * any other network type it returns "".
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
