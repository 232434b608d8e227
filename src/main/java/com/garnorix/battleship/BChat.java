/*
 * This activity is the chat screen for a chat server reached through ServiceBChat. It shows
 * conversation lines and a user list, and turns user actions into tilde-separated lines written to
 * ServiceBChat.clientWriter. Server events arrive as Messages on mHandler. ServiceBChat gets that
 * handler through SetViewHandler in onCreate and onResume, and it is set back to null in onPause,
 * onDestroy and when the user picks monitoring. Invitation state lives in the static fields
 * pendingInvite, pendingRSVP and pendingGameCode of ServiceBChat, which the dialogs, the invite
 * helpers and the handler all read and clear. An accepted invitation starts NetworkGame with the
 * shared game code.
 */
package com.garnorix.battleship;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

/**
 * The conversation adapter and mContext are static so the static displayText can reach whichever
 * screen created them last.
 */
public class BChat extends ActivityBase {
	
	
	
	private ListView mConversationView;
	private ListView mUserListView;
	private ChatAdapter mUserListArrayAdapter;
	private EditText mOutEditText;
	private Button mSendButton;
	/**
	 * Replaced by a new adapter each time initControls runs, so lines shown earlier are dropped;
	 * stored history comes back only through the channel replay in onCreate.
	 */
	private static ArrayAdapter<String> mConversationArrayAdapter;
	private NotificationManager mNM;
	private ImageView iv;
	private TextView tvStatus;
	private TextView tvResponse;
	private PreferenceProvider pp;
	/**
	 * Set to this activity in onCreate and used as the context for the invite dialog in
	 * mUserClickedHandler.
	 */
	private static Context mContext;
	/**
	 * Key into ServiceBChat.channels for stored messages and users; onCreate overwrites it from
	 * the "channelname" extra, or resets it to "BCHAT".
	 */
	private String channelName = "BCHAT";

	
	/**
	 * Back does not finish directly but offers three choices: quit the server and clear all
	 * pending invitation state, return to chat, or close the screen while the service keeps its
	 * connection.
	 */
	@Override
    public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Monitor chat or quit chat?  Monitoring will close this window, but keep the connection open so you can receive notices when people chat or join.")
		       .setCancelable(false)
		       .setPositiveButton("Quit Server", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   try {
		        		   // Exceptions from sending QUIT or quitting are printed and ignored, so
		        		   // finish below still runs.
		        		   sendMessage("QUIT","Quit.");
		        		   //Discard any pending game data
		        		   ServiceBChat.pendingGameCode="";
		        		   ServiceBChat.pendingInvite="";
		        		   ServiceBChat.pendingRSVP="";
		        		   ServiceBChat.QuitServer(false);
		        	   }
		        	   catch (Exception e) {
		        		   e.printStackTrace();
		        	   }
		        	   BChat.this.finish();
		           }
		       })
		       .setNegativeButton("Return to Chat", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                    //No More code needed - just closes
		           }
		       })
		       .setNeutralButton("Close and Monitor", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Detaching the handler before finishing means ServiceBChat no longer
			        	   // holds this activity's handler while it monitors.
			        	   ServiceBChat.SetViewHandler(null, null);			        	   
			        	   BChat.this.finish();
			          }
			    });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Splits the payload on "~" and needs at least four fields; fields 0 and 1 are not read, field
	 * 2 is the other player's name and field 3 is either a keyword or a game code. For example
	 * "x~y~bob~accept" starts the game, while "x~y~bob~2b4c5d" records an incoming invitation from
	 * bob with code 2b4c5d.
	 */
	protected void handleInvite(String obj) {
		String[] msg = obj.split("~");
		// Payloads with fewer than four fields are dropped with no message.
		if (msg.length < 4) {
			return;
		}
		if (msg[3].equalsIgnoreCase("accept")) {
	    	 //Invitation accepted
	    	 displayText(msg[2] + " accepted your invitation");
	    
		     // The extras copy pendingGameCode before it is cleared below; reversing the order
		     // would start the game with an empty code.
		     Intent myIntent = new Intent(getApplicationContext(), NetworkGame.class);
	         myIntent.putExtra("gameCode", ServiceBChat.pendingGameCode);
	         myIntent.putExtra("password", ServiceBChat.password);
	         myIntent.putExtra("userName", ServiceBChat.userName);
	         ServiceBChat.pendingGameCode = "";
		     ServiceBChat.pendingInvite = "";
		     startActivityForResult(myIntent, 4);
	 	}
	 	else
	 	if (msg[3].equalsIgnoreCase("decline")) {
	 		//Invitation declined
	 		ServiceBChat.pendingInvite = "";
	 		ServiceBChat.pendingGameCode = "";
	 		displayText(msg[2] + " declined your invitation");
	 	}
	 	else
	 	if (msg[3].equalsIgnoreCase("cancel")) {
	 		//Invitation canceled
	 		displayText(msg[2] + " cancelled the invitation");
	 		// A cancel refers to an invitation this user received, so pendingRSVP is cleared
	 		// rather than pendingInvite.
	 		ServiceBChat.pendingRSVP = "";
	 		ServiceBChat.pendingGameCode = "";
	 	}
	 	else {
	 		//Incoming invitation
	 		displayText(msg[2] + " invited you to play (Click the droid to expand the userlist, then click the player to accept or decline)");
	 		// Any fourth field that is not a keyword counts as a game code, and a newer invitation
	 		// overwrites an earlier pending one.
	 		ServiceBChat.pendingRSVP = msg[2];
	 		ServiceBChat.pendingGameCode = msg[3];
	 	}
		// Redraws the user list after the pending fields change.
		mUserListArrayAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        	
                this.pp = new PreferenceProvider(getApplicationContext());
                // requestWindowFeature has to run before setContentView, or Android throws; the
                // window flags are set in the same early phase.
                if (this.pp.getBoolean("hidetitle", true))
                {
                	requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
                if (this.pp.getBoolean("hidestatus",true))
                {
                		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                
                // Set up the window layout
        		setContentView(R.layout.bchat);

        		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        		// Clears every notification this app has posted once the chat screen is open.
        		mNM.cancelAll();
        		
        		// initControls must run before the status checks and the channel replay below,
        		// since both use iv, tvStatus and the adapters.
        		initControls();
        		
        		mContext = this;
        		
        		ServiceBChat.userName = this.pp.getString("userName", "Opponent");
        		// The default name only triggers a warning here; onCreate carries on.
        		if (ServiceBChat.userName.equalsIgnoreCase("Opponent"))
        		{
        			makeToast("Anonymous (opponent) login not permitted for chat", false, Gravity.TOP);
        		}
        		
        		if (getIntent().hasExtra("channelname"))
        		{
        			channelName = getIntent().getStringExtra("channelname");
        		}
        		else
        		{
        			channelName = "BCHAT";
        		}
        		
        		ServiceBChat.SetViewHandler(mHandler, channelName);
        		// Connection states are ordered numbers, so any state below MSG_CONNECTED shows
        		// the red icon.
        		if (ServiceBChat.state < ServiceBChat.MSG_CONNECTED)
        		{
        			iv.setImageResource(R.drawable.networkredbtn);
        		}
        		// When already connected, initControls runs a second time, giving fresh adapters
        		// and a green icon, and setupChat wires the compose field.
        		if (ServiceBChat.state > 1)   
        		{
        			if (ServiceBChat.state == ServiceBChat.MSG_CONNECTED) {
        				tvStatus.setText("CONNECTED");
        				initControls();
        				setupChat();
        			}
        		}
        		
        		// Starts ServiceBChat on every onCreate with the stored password; if the service
        		// is already running, Android delivers a new start request to the same instance.
        		Intent newConn = new Intent(getApplicationContext(), ServiceBChat.class);
        		ServiceBChat.password = this.pp.getString("password", "");
        		newConn.putExtra("password", ServiceBChat.password);
        		ComponentName chatService = startService(newConn);
        		assert(chatService!=null);  
        		// Replays this channel's stored messages and users into the fresh adapters, so
        		// history returns after the screen was closed for monitoring.
        		if (ServiceBChat.channels != null)
        		{
	        		for (String s : ServiceBChat.channels.get(channelName).chatMessages)
	        			mConversationArrayAdapter.add(s);
	        		
	        		for (String s : ServiceBChat.channels.get(channelName).chatUsers)
	        			mUserListArrayAdapter.add(s);
        		}
	}
	
	/**
	 * Reattaches the handler that onPause removed and appends a Connected or Disconnected line;
	 * the line is red unless the service thread exists and state has reached MSG_CONNECTED.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ServiceBChat.SetViewHandler(mHandler, channelName); 
		if (ServiceBChat.isThreadNull())
		{
			iv.setImageResource(R.drawable.networkredbtn);
			displayText("Disconnected");
		}
		else
		{
			if (ServiceBChat.state < ServiceBChat.MSG_CONNECTED)
			{
				iv.setImageResource(R.drawable.networkredbtn);
				displayText("Disconnected");
			}
			else
			{
				iv.setImageResource(R.drawable.networkgreen);
				displayText("Connected");
			}
		}
	} 
	
	/**
	 * Labels the active network: "No network connection detected." when there is no active network
	 * or background data is off, "WIFI", a mobile subtype name, "NET" for other mobile subtypes,
	 * or "" for any other network type. The label goes into the login payload and the status text.
	 */
	private String networkConnectionType() {
		String connectionType;
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			connectionType = "No network connection detected.";
		} 
		else 
		{
			 int netType = info.getType();
			 int netSubtype = info.getSubtype();
			 if (netType == ConnectivityManager.TYPE_WIFI) {
				 connectionType = "WIFI";
			 } 
			 else if (netType == ConnectivityManager.TYPE_MOBILE)
			  {
				  switch (netSubtype)
				  {
					  case TelephonyManager.NETWORK_TYPE_1xRTT: connectionType = "1xRTT"; break;
					  case TelephonyManager.NETWORK_TYPE_CDMA: connectionType = "CDMA"; break;
					  case TelephonyManager.NETWORK_TYPE_EDGE: connectionType = "EDGE"; break;
					  case TelephonyManager.NETWORK_TYPE_EVDO_0: connectionType = "EVDO_0"; break;
					  case TelephonyManager.NETWORK_TYPE_EVDO_A: connectionType = "EVDO_A"; break;
					  case TelephonyManager.NETWORK_TYPE_GPRS: connectionType = "GPRS"; break;
					  case TelephonyManager.NETWORK_TYPE_HSDPA: connectionType = "HSDPA"; break;
					  case TelephonyManager.NETWORK_TYPE_HSPA: connectionType = "HSPA"; break;
					  case TelephonyManager.NETWORK_TYPE_HSUPA: connectionType = "HSUPA"; break;
					  case TelephonyManager.NETWORK_TYPE_UMTS: connectionType = "UMTS"; break;
					  default: connectionType = "NET"; break;
				  }
			  }
			  else
			  {
				  connectionType = "";
			  }
		}
		return connectionType;
	}
	
	/**
	 * Each call builds new adapters, so list contents shown before are discarded; the icon is set
	 * green unconditionally and callers set it red afterwards when not connected.
	 */
	private void initControls() {
		iv = (ImageView) findViewById(R.id.ivNetwork);
		iv.setImageResource(R.drawable.networkgreen);
		tvStatus = (TextView) findViewById(R.id.tvStatus);	
        tvResponse = (TextView) findViewById(R.id.tvNetResponse);
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		mConversationArrayAdapter.add("Initializing environment...");
		mUserListArrayAdapter = new ChatAdapter(this, R.layout.wordlist);
        mConversationView = (ListView) findViewById(R.id.in);
        mUserListView = (ListView) findViewById(R.id.lvUserList);
        mUserListView.setOnItemClickListener(mUserClickedHandler);
        mConversationView.setAdapter(mConversationArrayAdapter);
        mConversationArrayAdapter.setNotifyOnChange(true);
        mUserListView.setAdapter(mUserListArrayAdapter);
        mUserListArrayAdapter.setNotifyOnChange(true);
	}
   
	/**
	 * Sends either a new invitation, remembering the target and a six-character game code, or a
	 * cancel for the current one. Either way it refreshes the user list.
	 */
	private void invite(String targetUser, boolean isCancel) {
		if (!isCancel)
		{
			// Only the least significant half of this UUID matters for the code; its last six hex
			// digits are the low 24 bits of (time + 100). For example, 0x18f3a2b4c5d prints as
			// "018f3a2b4c5d", which gives "2b4c5d".
			UUID gameCode = new UUID(System.currentTimeMillis(), System.currentTimeMillis()+100);
			ServiceBChat.pendingInvite = targetUser;
		    ServiceBChat.pendingGameCode = gameCode.toString().substring(gameCode.toString().length()-6);
		    // Written as "BINVITE~target~self~code"; a cancel puts the word "cancel" in the code
		    // slot.
		    sendMessage("BINVITE",targetUser + "~" + ServiceBChat.userName + "~" + ServiceBChat.pendingGameCode);
		    displayText("Invitation sent");
		}
		else
		{
			ServiceBChat.pendingInvite = "";
		    ServiceBChat.pendingGameCode = "";
		    sendMessage("BINVITE",targetUser + "~" + ServiceBChat.userName + "~cancel");
		    displayText("Cancelled invitation");
		}
		mUserListArrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Accepting replies "accept" and starts NetworkGame with the pending code; declining replies
	 * "decline". Both clear pendingRSVP and pendingGameCode.
	 */
	private void rsvp(String targetUser, boolean accept) {
		if (accept)
		{
			//Inform Opponent that their invitation is accepted
			sendMessage("BINVITE",targetUser + "~" + ServiceBChat.userName + "~accept");
			
		    Intent myIntent = new Intent(getApplicationContext(), NetworkGame.class);
	        // The code goes into the intent before the clear two lines below, otherwise the game
	        // would start with an empty code.
	        myIntent.putExtra("gameCode", ServiceBChat.pendingGameCode);
	        ServiceBChat.pendingRSVP = "";
		    ServiceBChat.pendingGameCode = "";
	        myIntent.putExtra("userName", ServiceBChat.userName);
	        myIntent.putExtra("password", ServiceBChat.password);
		    startActivityForResult(myIntent, 4);
		    
		}
		else
		{
			ServiceBChat.pendingRSVP = "";
		    ServiceBChat.pendingGameCode = "";
		    sendMessage("BINVITE",targetUser + "~" + ServiceBChat.userName + "~decline");
		    displayText("Declined Invitation");
		}
		mUserListArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Only one outgoing invitation may be open. Clicking another user only explains this, while
	 * clicking the invited user (case-insensitive) offers to cancel.
	 */
	private void handleItemClickPendingInvite(final String targetUser) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	   	dialog.setIcon(R.drawable.mini_icon);
		dialog.setNeutralButton("CLOSE", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int arg1) {
		     dialog.cancel();
		    }
		});
		
		dialog.setTitle("Invitation");
		if (!targetUser.equalsIgnoreCase(ServiceBChat.pendingInvite))
		{
			dialog.setMessage("You must cancel outstanding invitation to " + ServiceBChat.pendingInvite + " before issuing a new one.");
		}
		else
		{
			
			dialog.setMessage("Cancel invite to " + targetUser + "?");
			dialog.setPositiveButton("CANCEL INVITE", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					invite(targetUser, true);
					dialog.dismiss();
				}
			});
		}
		   AlertDialog alert = dialog.create();
		   alert.show();
	}
	
	/**
	 * Same rule for a received invitation: only its sender can be accepted or declined, and
	 * clicking anyone else only shows a reminder.
	 */
	private void handleItemClickPendingRSVP(final String targetUser) {
		   AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		   dialog.setNeutralButton("CLOSE", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int arg1) {
		     dialog.cancel();
		    }
		   });
		   dialog.setIcon(R.drawable.mini_icon);
		   if (!targetUser.equalsIgnoreCase(ServiceBChat.pendingRSVP))
		   {
			   dialog.setTitle("Pending Invitation");
			   dialog.setMessage("You have a pending invitation from " + ServiceBChat.pendingRSVP + " that you must respond to before inviting another to play");
		   }
		   else
		   {
			   dialog.setTitle("Pending Invitation");
			   dialog.setMessage("Accept or decline invitation from " + targetUser + "?");
			   dialog.setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int arg1) {
			 				rsvp(targetUser, true);
			 				dialog.dismiss();
			 			}
			 	});
			 	
			 	dialog.setNegativeButton("DECLINE", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int arg1) {
					    	rsvp(targetUser, false);
					     dialog.dismiss();
					    }
					   });

		   }
		   AlertDialog alert = dialog.create();
		   alert.show();
	}

	/**
	 * Wires the compose field and the Send button to the same send path as mWriteListener. It is
	 * called when already connected in onCreate and after each successful login.
	 */
	private void setupChat() {
        // Initialize the compose field with a listener for the return key
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);
        
        // Initialize the send button with a listener that for click events
        mSendButton = (Button) findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                if (mOutEditText.getText().toString().trim().length()>0)
                	{
	                	// Text that is blank after trimming is not sent; non-blank text is sent
	                	// untrimmed as "BChat~name~text", then the field is cleared and the
	                	// keyboard hidden.
	                	sendMessage("BChat", ServiceBChat.userName + "~" +
	                			mOutEditText.getText().toString());
	                	mOutEditText.setText("");
	                	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(mOutEditText.getWindowToken(), 0);
                	}
            }
        });
	}

	/**
	 * Detaches the handler while the screen is paused; onResume attaches it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ServiceBChat.SetViewHandler(null, null);
	}
	
	/**
	 * Repeats the detach in case the screen is destroyed without a pause reaching it, and ignores
	 * any exception.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			ServiceBChat.SetViewHandler(null, null);
		}
		catch (Exception e) {
		}
	}

	// The action listener for the EditText widget, to listen for the return key
    private TextView.OnEditorActionListener mWriteListener =
        new TextView.OnEditorActionListener() {
        // Sends on the Done action or on a key-up with IME_NULL (the Enter key). It always returns
        // true, so the action is consumed even when the field is blank and nothing is sent.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Send on the done action, or on a key-up event on the return key
        
            if ((actionId == EditorInfo.IME_ACTION_DONE ||
            		(actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP))
            		&& mOutEditText.getText().toString().trim().length()>0) {
            	sendMessage("BChat", ServiceBChat.userName + "~" +
            			mOutEditText.getText().toString());
            	mOutEditText.setText("");
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(mOutEditText.getWindowToken(), 0);
            }
            return true;        	
        }
    };

    /**
     * Checks in order: a click on one's own name does nothing, an open outgoing invitation takes
     * priority, then a pending received one, and only with neither can a new invitation be
     * offered.
     */
    private AdapterView.OnItemClickListener mUserClickedHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Reads the list's adapter back as an ArrayAdapter of names to get the clicked user.
			ArrayAdapter<String> sca = (ArrayAdapter<String>) (((ListView) parent).getAdapter());
			final String targetUser = sca.getItem(position);
			
			if (targetUser.equalsIgnoreCase(ServiceBChat.userName))
			{
				return;
			}
			
			if (ServiceBChat.pendingInvite.length() > 0) {
				handleItemClickPendingInvite(targetUser);
				return;
			}
			
			if (ServiceBChat.pendingRSVP.length() > 0) {
				handleItemClickPendingRSVP(targetUser);
				return;
			}
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setNeutralButton("CLOSE", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int arg1) {
			     dialog.cancel();
			    }
			});
			dialog.setIcon(R.drawable.mini_icon);
			dialog.setTitle("INVITATION");
			dialog.setMessage("Invite " + targetUser + " to play?");
			dialog.setPositiveButton("INVITE", new DialogInterface.OnClickListener() {
	 			public void onClick(DialogInterface dialog, int arg1) {
	 				invite(targetUser, false);
	 				dialog.dismiss();
	 			}
	 		});
		   AlertDialog alert = dialog.create();
		   alert.show();
		}
    };
	
	/**
	 * Shows a login dialog when the last login failed or the stored name is the default
	 * "Opponent"; otherwise it hands the stored name and password to ServiceBChat and calls
	 * startThread. In the dialog, an empty name becomes "Opponent" and is then rejected, as is a
	 * blank password.
	 */
	private void login(boolean failed) {
		final Dialog dialog  = new Dialog(this);
		dialog.setContentView(R.layout.usernamedialog);
		if (failed)
			dialog.setTitle("Login Failed: invalid password");
		else
			dialog.setTitle("Please login");
		
		final EditText username = (EditText) dialog.findViewById(R.id.etusername);
		final EditText gameCode = (EditText) dialog.findViewById(R.id.etgameCode);
		gameCode.setVisibility(android.view.View.GONE);
		final EditText  password = (EditText) dialog.findViewById(R.id.etpassword);
		Button btnConnect = (Button) dialog.findViewById(R.id.btnConnect);
		Button btnCancel  = (Button) dialog.findViewById(R.id.btnCancel);
		TextView tv = (TextView) dialog.findViewById(R.id.tvGameCode);				
		tv.setVisibility(android.view.View.GONE);
		username.setText(this.pp.getString("userName", "Opponent"));
		
		// Both the Enter key on the password field and the Connect button save the credentials to
		// preferences and ServiceBChat before sending LOGIN.
		if (failed || username.getText().toString().equalsIgnoreCase("Opponent"))
		{
			password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		        	if (actionId == EditorInfo.IME_NULL && (event.getAction() == KeyEvent.ACTION_UP)) 
		        	{
		        		if (username.getText().toString().trim().length()==0)
		        		{
		        			username.setText("Opponent");
		        		}
		        		if (username.getText().toString().trim().equalsIgnoreCase("opponent"))
		        		{
		        			makeToast("Anonymous login not permitted for chat", false, Gravity.CENTER);
		        		}
		        		else if (password.getText().length()==0)
	        				makeToast("Password may not be blank", false, Gravity.CENTER);
	        			else
	        			{
				        		pp.setString("password", password.getText().toString());
				        		pp.setString("userName", username.getText().toString());
				        		ServiceBChat.userName = username.getText().toString();
				        		ServiceBChat.password = password.getText().toString();
				        		
				        		// The Enter-key path sends four fields,
				        		// "name~password~BCHAT~connection type", and shows "Logging
				        		// in..."; the Connect button below sends only name and password.
				        		sendMessage("LOGIN",
				        			username.getText().toString() + "~" + password.getText().toString() + "~BCHAT~" + networkConnectionType());
				        		tvStatus.setText("Logging in...");
				        		dialog.dismiss();
	        			}
		        	}
		        	return true;
		        }
			});
	
			btnConnect.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					if (username.getText().toString().trim().length()==0)
	        		{
	        			username.setText("Opponent");
	        		}
					
	        		if (username.getText().toString().trim().equalsIgnoreCase("opponent"))
	        		{
	        			makeToast("Anonymous login not permitted for chat", false, Gravity.CENTER);
	        		}
					else if (password.getText().length()==0)
					{
	        				makeToast("Password may not be blank", false, Gravity.CENTER);
	        		}
	        		else
	        		{
			        		pp.setString("password", password.getText().toString());
			        		pp.setString("userName", username.getText().toString());
			        		ServiceBChat.userName = username.getText().toString();
			        		ServiceBChat.password = password.getText().toString();
			        		sendMessage("LOGIN",
			        			username.getText().toString() + "~" + password.getText().toString() );
			        		dialog.dismiss();
	        		}
	        		
				}      
			});

			// Cancelling the login dialog quits the server connection and closes the chat screen.
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dialog.dismiss();
					ServiceBChat.QuitServer(false);
					BChat.this.finish();
				}      
			});

			dialog.show();
		}
		else
		{
			ServiceBChat.userName = username.getText().toString();
			ServiceBChat.password = this.pp.getString("password", "");
			ServiceBChat.startThread();
		}
	}
	
	/**
	 * Writes "type~message" plus a newline and flushes, so each call is one line on the wire; an
	 * empty message writes nothing. On an IOException it shows a toast and calls QuitServer(true).
	 */
	private void sendMessage(String msgType, String message) {
	    if (message.length() > 0)  {
	        try {
	        	ServiceBChat.clientWriter.write(msgType + "~" + message + "\n");
	        	ServiceBChat.clientWriter.flush();
	        }
	        catch (IOException e) {
	        	makeToast("ERROR Sending " + msgType + ". Connectin closed ...", false, Gravity.TOP);
	        	ServiceBChat.QuitServer(true);
	        }
	    }
	}
	
	/**
	 * Adds to whichever conversation adapter initControls created most recently.
	 */
	private static void displayText(String text) {
		mConversationArrayAdapter.add(text);
	}
	
	/**
	 * Created with no Looper argument while the activity is built, so it handles messages on the
	 * main thread, where it can update the views directly.
	 */
	public Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	String message="";
	    	switch (msg.what) {
	             // A server disconnect clears all pending invitation state and this channel's
	             // stored users before quitting.
	             case ServiceBChat.MSG_DISCONNECTED: //SERVER QUIT
				 		displayText("SERVER DISCONNECTED YOU: " + msg.obj);
				 		tvStatus.setText("Not Connected");
						iv.setImageResource(R.drawable.networkredbtn);
						ServiceBChat.pendingGameCode = "";
				 		ServiceBChat.pendingInvite = "";
				 		ServiceBChat.pendingRSVP = "";
				 		ServiceBChat.channels.get(channelName).chatUsers.clear();
				 		displayText("Any pending invites removed");
	              	    ServiceBChat.QuitServer(false);
	                	break;
	   	         // A timeout does the same cleanup, then shows the network label followed by "
	   	         // TIMED OUT".
	   	         case ServiceBChat.MSG_NETWORKTIMEOUT:
        	             makeToast("A network timeout occurred. ", false, Gravity.TOP);
        	             tvStatus.setText("Error: not connected.");
						ServiceBChat.channels.get(channelName).chatUsers.clear();
        	            ServiceBChat.pendingGameCode = "";
				 		ServiceBChat.pendingInvite = "";
				 		ServiceBChat.pendingRSVP = "";
        	            ServiceBChat.QuitServer(false);
				 		displayText("Any pending invites removed");
						iv.setImageResource(R.drawable.networkredbtn);
        	            tvResponse.setText(networkConnectionType() + " TIMED OUT");
        	            break;
	   	         case ServiceBChat.MSG_DISCONNECT:
	              	    displayText("SERVER DISCONNECTED YOU: " + msg.obj);
	              	    tvStatus.setText("Not Connected");
	              		iv.setImageResource(R.drawable.networkredbtn);
	              		ServiceBChat.pendingGameCode = "";
				 		ServiceBChat.pendingInvite = "";
				 		ServiceBChat.pendingRSVP = "";
				 		displayText("Any pending invites removed");
				 		ServiceBChat.channels.get(channelName).chatUsers.clear();
	              	    ServiceBChat.QuitServer(false);
	              	    break;
	   	         case ServiceBChat.MSG_CONNECTED:
				 		tvStatus.setText("Connected to chat server");
				 		tvResponse.setText(networkConnectionType());
				 		break;
	   	         // The message carries the user id, and "-1" means a rejected login, so the dialog
	   	         // opens again titled as failed. On success, both the stored and the shown user
	   	         // lists are cleared before JOINBChat so the join's user events rebuild them
	   	         // without duplicates.
	   	         case ServiceBChat.MSG_LOGGEDIN:
							ServiceBChat.userId = (String) msg.obj;
							
							if (ServiceBChat.userId.equalsIgnoreCase("-1"))
							{
								//Invalid login notice - get pw from user				
								tvStatus.setText("Connected but not logged in");
								login(true);
							}
							else
							{
									tvStatus.setText("Logged in");
									displayText("Logged in...Joining room...");	
									setupChat();
									ServiceBChat.channels.get(channelName).chatUsers.clear();
									mUserListArrayAdapter.clear();
									iv.setImageResource(R.drawable.networkgreen);
									BChat.this.sendMessage("JOINBChat", "JOINBChat");
									//send confirm notice to the MessageHandler								
									try {
										// Posts MSG_CONNECTED to whatever handler
										// ServiceBChat.ChatViewHandler holds; any failure is
										// ignored.
										Message.obtain(ServiceBChat.ChatViewHandler, ServiceBChat.MSG_CONNECTED, "~Connected").sendToTarget();
									}
									catch (Exception e) {
										//oh well, we tried.
									}
							}
	                	break;
	   	         case ServiceBChat.MSG_CHATSERVER:
				 	//Server Message
				 		message = (String) msg.obj;
				 		displayText("Server Message: " + message);
				 	break;
	   	         // Expects "type~name~text": fewer than two fields are dropped, and a missing text
	   	         // shows as empty. For example "BChat~ann~hi" displays "ann: hi".
	   	         case ServiceBChat.MSG_CHAT:
				 	//Incoming Chat
				 		message = (String) msg.obj;
				 		String[] chatmsg = message.split("~");
				 		if (chatmsg.length < 2)
				 			break;
				 		displayText(chatmsg[1] + ": " + (chatmsg.length > 2 ? chatmsg[2] : ""));
				 	break;
	   	         // The first user added to an empty list triggers the help line; the user's own
	   	         // name is listed but gets no "joined" line.
	   	         case ServiceBChat.MSG_ADDUSER:
				 		//JOIN
	   	        	 	if (mUserListArrayAdapter.isEmpty())
					 		displayText("Joined. Click the droid to expand the userlist.  Click a name on the list to invite or accept an outstanding invitation.  Please be civil");
				 		message = (String) msg.obj;
				 		mUserListArrayAdapter.add(message);
				 		if (!message.equalsIgnoreCase(ServiceBChat.userName))
				 			displayText(message + " joined");
				 	break;
	   	         // Fills the list with users already present, with the same first-entry help line
	   	         // but no join notices.
	   	         case ServiceBChat.MSG_USERLIST:
				 		//User already in channel, add to list without a join notice
	   	        	 	if (mUserListArrayAdapter.isEmpty())
	   	        	 		displayText("Joined. Click the droid to expand the userlist.  Click a name on the list to invite or accept an outstanding invitation.  Please be civil");
	   	        	 	message = (String) msg.obj;
				 		mUserListArrayAdapter.add(message);
				 	break;
	   	         case ServiceBChat.MSG_INVITE:
	   	        	 //INVITE
	   	        	 handleInvite((String) msg.obj);
	   	        	 break;
	   	         // Expects "name~reason". Removes the name and, if it matches the outgoing or
	   	         // received invitation (case-insensitive), clears that invitation and the game
	   	         // code.
	   	         case ServiceBChat.MSG_REMOVEUSER:
	   	        	 //QUIT
	   	        	 String[] quitUser = ((String) msg.obj).split("~");
	   	        	 // "~" alone splits to an empty array, which is skipped here so quitUser[0] is
	   	        	 // never read out of range.
	   	        	 if (quitUser.length == 0)
	   	        		 break;
	   	        	 mUserListArrayAdapter.remove(quitUser[0]);
	   	        	 displayText(quitUser[0] + " disconnected: " + (quitUser.length > 1 ? quitUser[1] : ""));
	   	        	 //Cancel any outstanding invites
	   	        	 if (ServiceBChat.pendingInvite.equalsIgnoreCase(quitUser[0]))
				 		{
				 			ServiceBChat.pendingInvite = "";
				 			ServiceBChat.pendingGameCode = "";
				 			displayText("Outstanding invite to " + quitUser[0] + " cancelled");
	   	        	 	}
	   	        	  //Cancel any pending invites
	   	        	 if (ServiceBChat.pendingRSVP.equalsIgnoreCase(quitUser[0]))
				 		{
				 			ServiceBChat.pendingRSVP = "";
				 			ServiceBChat.pendingGameCode = "";
				 			displayText("Outstanding invitation from " + quitUser[0] + " cancelled");
				 		}
	            	break;
         	}

	    }
	};

}
