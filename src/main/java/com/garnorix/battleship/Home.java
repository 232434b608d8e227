/*
 * Main menu screen: it shows full screen and wires each image button to start another activity.
 * The network-game button checks connectivity, then opens a login dialog whose username and
 * password are saved through the shared PreferenceProvider and passed to NetworkGame. The chat
 * button also checks connectivity before joinChat starts BChat. The Bluetooth button shows
 * instructions before starting BluetoothGame. The solo and stats buttons start SoloGame and
 * IUserStats. When the activity is destroyed it asks ServiceBattleShip to quit if that class's
 * state is positive.
 */
package com.garnorix.battleship;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Home extends ActivityBase {
    /**
     * Static, and replaced on every onCreate. The dialog listeners read it to pre-fill and to save
     * the last username and password.
     */
    private static PreferenceProvider pp;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The no-title feature must be requested before setContentView, or the framework throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.homescreen);    
        pp = new PreferenceProvider(this.getApplicationContext());
        // This must follow setContentView, because every button is looked up by id in the inflated
        // homescreen layout.
        initControls();  
    }
    
    private void initControls()
    {
    	ImageButton settings = (ImageButton)this.findViewById(R.id.ibSettings);
        settings.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v)
         	{
         	    	startActivity(new Intent(Home.this, EditPreferences.class));
         	}
         });
        
    	ImageButton networkButton = (ImageButton)this.findViewById(R.id.ibNetwork);
    	networkButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v)
     		{
    			final ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);   
        		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        		// No active network and background data switched off are treated alike: only a
        		// toast is shown, and the login dialog never opens.
        		if (info==null || !mConnectivity.getBackgroundDataSetting())
        		{
    				makeToast("No network connection detected.");
        		}
        		else
        		{
        			int netType = info.getType();
        			int netSubtype = info.getSubtype();
    				// This check only warns. Wi-Fi and mobile subtypes numbered above EDGE (for
    				// example UMTS) pass silently, any other type gets a toast, and the dialog
    				// opens in every case.
    				if (netType == ConnectivityManager.TYPE_WIFI) {
    				    // okay
    				} else if (netType == ConnectivityManager.TYPE_MOBILE && netSubtype > TelephonyManager.NETWORK_TYPE_EDGE) {
    				} else {
    					makeToast("Unknown connection type.\n3G (or better) or WIFI connection recommended.");
    				}
    				
    				// A new dialog is built on each click. The fields are final so that the nested
    				// listeners can read them.
    				final Dialog dialog = new Dialog(Home.this);
    				dialog.setContentView(R.layout.usernamedialog);
    				dialog.setTitle("Enter username");
    				final EditText username = (EditText)dialog.findViewById(R.id.etusername);
    				final EditText gameCode = (EditText)dialog.findViewById(R.id.etgameCode);
    				final EditText password = (EditText)dialog.findViewById(R.id.etpassword);
    				Button btnConnect = (Button)dialog.findViewById(R.id.btnConnect);
    				Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
    				ImageButton btnHelpUsername = (ImageButton)dialog.findViewById(R.id.btnHelpUserName);
    				btnHelpUsername.setOnClickListener(new View.OnClickListener(){
    					public void onClick(View v) {
    						displayHelp(1);
    					}
    				});
    				
    				ImageButton btnHelpPassword = (ImageButton)dialog.findViewById(R.id.btnHelpPassword);
    				btnHelpPassword.setOnClickListener(new View.OnClickListener(){
    					public void onClick(View v) {
    						displayHelp(2);
    					}
    				});
    				
    				ImageButton btnHelpGameCode = (ImageButton)dialog.findViewById(R.id.btnHelpGameCode);
    				btnHelpGameCode.setOnClickListener(new View.OnClickListener(){
    					public void onClick(View v) {
    						displayHelp(3);
    					}
    				});
    				
    				// Pressing Enter in the password field submits with the same username and
    				// password rules as the Connect button.
    				password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    				    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    				        // IME_NULL arrives for the Enter key. Acting only on ACTION_UP keeps
    				        // one key press from submitting twice. The listener returns true, so
    				        // every editor action is consumed, whether or not it was handled.
    				        if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
    				              
    				      			// A blank or all-space username is written back as "Opponent",
    				      			// so the replaced name is what gets validated, saved and sent.
    				      			if (username.getText().toString().trim().length()==0)
    		          				{
    		          					username.setText("Opponent");
    		          				}
    				      			
    				      			// Only "Opponent" (in any case) may have an empty password.
    				      			// For example, "bob" with an empty password only shows a toast
    				      			// and the dialog stays open, while "OPPONENT" with an empty
    				      			// password proceeds.
    				      			if (!username.getText().toString().equalsIgnoreCase("opponent") && password.getText().length()==0)
    		          				{
    		          					makeToast("Password may not be blank");
    		          				}
    				      			else
    				      			{
    		          					// The credentials are saved before launch so that the next
    		          					// dialog is pre-filled with them.
    		          					pp.setString("password", password.getText().toString());
    			          				pp.setString("userName", username.getText().toString());
    			          				Intent myIntent = new Intent(Home.this, NetworkGame.class);
    			          				myIntent.putExtra("userName", username.getText().toString());
    			          				// On this path the game code goes through as typed. The
    			          				// Connect button instead sends "" for a code made only of
    			          				// spaces.
    			          				myIntent.putExtra("gameCode", gameCode.getText().toString());
    			          				// This reads back the value saved just above, so it equals
    			          				// the field text.
    			          				myIntent.putExtra("password", pp.getString("password", ""));
    	    		          			// The dialog is dismissed before NetworkGame starts.
    	    		          			// Request code 4 is also used by joinChat.
    	    		          			dialog.dismiss();
    			          				startActivityForResult(myIntent,4);
    				        		}
    				        }
    				        return true;
    				    }
    				});
    				
    				// The saved values are pre-filled. The defaults are "Opponent" and an empty
    				// password.
    				username.setText(pp.getString("userName","Opponent"));
    				password.setText(pp.getString("password",""));
    				btnConnect.setOnClickListener(new View.OnClickListener(){
    		    		
    		    		public void onClick(View v) {
    		    			if (username.getText().toString().trim().length()==0)
		          				{
		          					username.setText("Opponent");
		          				}
    						if (!username.getText().toString().equalsIgnoreCase("opponent") && password.getText().length()==0)
		          				{
		          					makeToast("Password may not be blank");
		          				}
    						else
    						{
    							pp.setString("password", password.getText().toString());
		          				pp.setString("userName", username.getText().toString());
		          				Intent myIntent = new Intent(Home.this, NetworkGame.class);
		          				myIntent.putExtra("userName", username.getText().toString());
		          				// Both branches send the field text, and an empty field gives "".
		          				if (password.getText().toString().length()>0)
		          				{
		          					myIntent.putExtra("password", password.getText().toString());
		          				}
		          				else
		          				{
		          					myIntent.putExtra("password", "");
		          				}
		          				
		          				// A code made only of spaces becomes "". Any other code is sent
		          				// untrimmed, so " abc " stays " abc ".
		          				if (gameCode.getText().toString().trim().length()!=0)
		    					{
		    	    				myIntent.putExtra("gameCode", gameCode.getText().toString());
		    	    			}
		          				else
		          				{
		          					myIntent.putExtra("gameCode","");
		          				}
		          				
		          				dialog.dismiss();
			          			startActivityForResult(myIntent,4);
    						}
    		    		}
    		    	});
    				
    				btnCancel.setOnClickListener(new View.OnClickListener(){
	    		    	
	    		    	public void onClick(View v) {
	    		    		dialog.dismiss();
	    		    	}
    				});
    				
    				dialog.show();
    			}
    		}
    		}); 
    	
    	ImageButton networkChatButton = (ImageButton)this.findViewById(R.id.ibNetworkChat);
    	networkChatButton.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v)
     			{
    				final ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);   
            		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
            		// Only the offline case is checked here. joinChat repeats this check and also
            		// warns about slow connection types.
            		if (info==null || !mConnectivity.getBackgroundDataSetting())
            		{
            			makeToast("No network connection detected. ", false, 17);
            		}
            		else
            		{
            			joinChat();            			
            		}
     			}
    			});
    	
    	// hasBlueTooth only compares the API level, so on level 6 and above the Bluetooth button
    	// gets its listener.
    	if (hasBlueTooth())
    	{
    		ImageButton ib = (ImageButton)this.findViewById(R.id.ibBluetooth);
    		ib.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v)
         		{
            			AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
            			// The dialog cannot be cancelled, so it closes only through OK, which
            			// starts BluetoothGame with request code 5.
            			builder.setTitle("How to play")
            				.setMessage("To pair and start Bluetooth games:\n   1) Both players choose Bluetooth Game\n   1a) If the devices have never been paired, one player should use the context menu hardbutton in Bluetooth Game and set their device discoverable\n   2)The other player should then use the context menu hard button in Bluetooth Game and select Connect a device, then select the other phone from the discovered device list.  The game will start automatically at that point.\n Do not have the phones pre-paired before starting bluetooth game.")
            				.setCancelable(false)
            				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int id) {
            						Intent myIntent = new Intent(Home.this, BluetoothGame.class);
	          						startActivityForResult(myIntent,5);
            					}
            				});
            			AlertDialog alert = builder.create();
            			alert.show();    
         		}}); 
    		// The chat button is made visible only in this branch. Otherwise it keeps the
    		// visibility set in the layout.
    		networkChatButton.setVisibility(View.VISIBLE);
    	}
    	
    	ImageButton solobutton = (ImageButton)this.findViewById(R.id.ibSolo);
		solobutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				Intent myIntent = new Intent(v.getContext(), SoloGame.class);
        		startActivityForResult(myIntent,6);
			}
		}); 
		

		
		ImageButton statsbutton = (ImageButton)this.findViewById(R.id.ibStats);
		statsbutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				Intent myIntent = new Intent(v.getContext(), IUserStats.class);
        		startActivityForResult(myIntent,7);
			}
		}); 
    }
    
    public void onDestroy()
    {
    	super.onDestroy();
    	// Leaving the home screen calls QuitServer(false) whenever the shared
    	// ServiceBattleShip.state is positive.
    	if (ServiceBattleShip.state>0)
    	{
    		ServiceBattleShip.QuitServer(false);
    	}
    }
    
    /**
     * Shows the help text for a login field: 1 is username, 2 is password and 3 is game code. Any
     * other value shows an empty dialog with no title or button. Each OK button only closes its
     * dialog.
     */
    private void displayHelp(int field)
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(Home.this).create();
    	if (field==1)
    	{
    		alertDialog.setTitle("Username");
    		alertDialog.setMessage("Enter your username.  If you don't have one, make one up and provide a password. If the username doesn't exist it will be created - if it does and you enter the wrong password, you will be prompted to login again with valid credentials.  'Opponent' with no password or a blank username is an Anonymous account you can use.");
    		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {return;} }); 
    	}
    	else if (field==2)
    	{
    		alertDialog.setTitle("Password");
    		alertDialog.setMessage("Enter the password for the username you entered. If you left Username blank or 'Opponent', leave this field blank.");
    		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {return;} }); 
    	}
    	else if (field==3)
    	{
    		alertDialog.setTitle("Game Code");
    		alertDialog.setMessage("OPTIONAL: enter a game code (you can make one up) and you will only be paired with a user who enters the same game code.  This way you can arrange a network game with a friend.");
    		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {return;} }); 
    	}
    	alertDialog.show();
    	   		 
    }
    
    /**
     * Runs the same offline and slow-link checks as the network-game button, using the
     * three-argument makeToast, and then starts BChat with request code 4. A warning does not stop
     * the launch.
     */
    private void joinChat()
    {
    	final ConnectivityManager mConnectivity = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);   
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info==null || !mConnectivity.getBackgroundDataSetting())
		{
			makeToast("No network connection detected.", false, 17);
		}
		else
		{
			int netType = info.getType();
			int netSubtype = info.getSubtype();
			if (netType == ConnectivityManager.TYPE_WIFI) {
			    // okay
			} else if (netType == ConnectivityManager.TYPE_MOBILE && netSubtype > TelephonyManager.NETWORK_TYPE_EDGE) {
			} else {
				makeToast("Unknown connection type.\n3G (or better) or WIFI connection recommended.", false, 17);
			}
			Intent myIntent = new Intent(this, BChat.class);
			startActivityForResult(myIntent,4);
		}
    }
    
	/**
	 * Builds a short toast from the custom toast_layout, with a fixed icon and the given text,
	 * centred horizontally.
	 */
	private void makeToast(CharSequence toastText)
    {
    	LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.toasticon);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(toastText);
        
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    
    private boolean hasBlueTooth()
    {
    	// SDK_INT is the numeric API level, so levels 6 and up report Bluetooth support.
    	if (Build.VERSION.SDK_INT >= 6)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Returns the version name and code joined by a space, such as "2.1 14". If the package lookup
     * throws NameNotFoundException, it returns "Unknown".
     */
    private String getCurrentVersionName() {
	 	PackageManager manager = this.getPackageManager();
	 	PackageInfo info;
	 	String sVersion="Unknown";
	 	
	 	try {
	 	        info = manager.getPackageInfo(this.getPackageName(), 0);
	 	    	sVersion = info.versionName + " " + Integer.toString(info.versionCode);
	 	    
	 	} catch (PackageManager.NameNotFoundException e) {
	 	}
	 	
	 return sVersion;
	}
}
