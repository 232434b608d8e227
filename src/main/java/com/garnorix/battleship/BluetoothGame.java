/*
 * Runs a two-player Battleship match over a Bluetooth link, with a chat list, sounds and a
 * pie-shaped countdown alongside two board views (own fleet and opponent's waters). Every event
 * comes into one Handler, whether from the Bluetooth service or from either board. It turns local
 * board events into outbound "command~payload\n" messages, with GameState objects sent as Base64
 * text, and applies inbound messages to the boards. Play moves through gameState QUEUED, then
 * PREGAME for ship placement, then PLAYERMOVE. Placement ends when the timer runs out or is
 * tapped, and bombing starts only once this side holds the turn and both boards have been sent and
 * received. The timer, radar and rotate buttons, preferences and last board are static fields read
 * by the inner listeners and the timer.
 */
package com.garnorix.battleship;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;

import net.iharder.Base64;

public class BluetoothGame extends Activity {
	public final  String TAG ="Battleship";
	/**
	 * Master sound switch; when on, useGameSound picks the bundled SoundPool clips over the user's
	 * ringtone URIs in hitsound and misssound.
	 */
	private boolean enableSound;
	private boolean useGameSound;
	private DisplayAdapter mConversationCustomAdapter;
	private ListView mConversationView;
	private RelativeLayout mainLayout;
	private DrawView gameViewSelf;
	private DrawView gameViewOpponent;
	/**
	 * Static view and timer references are reached from the anonymous listeners and from MyCount,
	 * so they must be assigned in initControls before any of them fires.
	 */
	private static RadarButton mRadarButton;
	public static final int ROTATEBUTTON = 0;
	private static ImageButton mRotateButton;
	private static PieTimer pieTimer;
	/**
	 * One length serves both the placement phase and each bombing turn; startCounter also uses it
	 * as the pie timer's maximum.
	 */
	private static final long GAMEROUNDTIME = 60000; // one minute countdown
	private static MyCount counter;
	private static GameState gameBoard;
	public static final int PLAYERMOVE = 1;
	public static final int DONEBUTTON = 1;
	public static final int GAMEOVER = 3;
	/**
	 * Game-state values for gameState: QUEUED before a connection and after a game ends, PREGAME
	 * while ships are placed, PLAYERMOVE once boards are anchored.
	 */
	public static final int QUEUED = -1;
	public static final int PREGAME = 0;
	public static final boolean DELAY = true;
	private String opponentName = "Opponent";
	private int gameState = QUEUED; // no game until a device connects
	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 802;
	private static final int REQUEST_CONNECT_DEVICE = 801;
	private EditText mOutEditText;
	// Name of the connected device
	private String mConnectedDeviceName = null;
	/**
	 * Created in setupChat and emptied after every send, so sendMessage needs setupChat to have
	 * run.
	 */
	private StringBuffer mOutStringBuffer;
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private ServiceBluetooth mChatService = null;
	private static PreferenceProvider pp;
	/**
	 * Ringtone URI strings from preferences; an empty string means no custom sound is played.
	 */
	private String hitsound = "";
	private String misssound = "";
	boolean hitvibrate = false;
	boolean missvibrate = false;
	private SoundPool sounds;
	/**
	 * Sound IDs returned by SoundPool.load, passed to play in the notification methods.
	 */
	private int soundhit;
	private int soundmiss;
	/**
	 * True for player 1 on connect, set again by an inbound DONE or a NEWGAME, and cleared when
	 * this side ends its turn. playAgain also reads it to decide who won.
	 */
	private boolean isTurn = false;
	/**
	 * Together these gate the first bombing turn. The side holding the turn may bomb only after it
	 * has sent its own board and received the opponent's, whichever happens last.
	 */
	private boolean sentFirstBoard = false;
	private boolean rcvdFirstBoard = false;
	private TextView radarLabel;
	/**
	 * One dialog is reused across games; playAgain checks isShowing so it is not shown twice.
	 */
	private Dialog dialogGameOver;

	/**
	 * Bundle keys the service uses for the device name and for toast text in MESSAGE_DEVICE_NAME
	 * and MESSAGE_TOAST.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Message types sent from ServiceBluetooth
	public static final int MESSAGE_STATE_CHANGE = 701;
	public static final int MESSAGE_READ = 702;
	public static final int MESSAGE_WRITE = 703;
	public static final int MESSAGE_DEVICE_NAME = 704;
	public static final int MESSAGE_TOAST = 705;

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);


        // User settings
        pp = new PreferenceProvider(getApplicationContext());
        enableSound = pp.getBoolean("enablesound", true);
		useGameSound = pp.getBoolean("usegamesound", true);
		hitsound = pp.getString("hitsound", "");
        misssound = pp.getString("misssound", "");
        hitvibrate = pp.getBoolean("hitvibrate", false);
		missvibrate = pp.getBoolean("missvibrate", false);
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0); // max streams, stream_music
		soundhit = sounds.load(this, R.raw.hit, 1);
		soundmiss = sounds.load(this, R.raw.miss, 1);

		// May call finish when the device has no Bluetooth adapter, leaving every view field null.
		initControls();
    }
    
    /**
     * Restarts a round on an open connection: clears and reseeds both boards, resets the
     * board-exchange flags and enters PREGAME with a fresh placement countdown. It re-adds the
     * rotate button, so the button must have been detached when the boats were anchored, because
     * addView rejects a view that already has a parent.
     */
    protected void initializeGame() {
		mainLayout.addView(mRotateButton);
		// clearViews
		gameViewSelf.initializeBoats();
		gameViewSelf.initializeVariables();
		gameViewOpponent.initializeBoats();
		gameViewOpponent.initializeVariables();
		sentFirstBoard = false; 
		rcvdFirstBoard = false;
		gameState = PREGAME;

		displayText("INFO", "You have 1 minute to place your ships");
		displayText("INFO", "   If you are done placing your ships you can click the countdown timer to anchor your boats early.");
		if (gameViewSelf.getVisibility()!=View.VISIBLE) {
			// switch Views
			gameViewSelf.setVisibility(View.VISIBLE);
			gameViewOpponent.setVisibility(View.INVISIBLE);
			radarLabel.setText("SELF");
		}
		
		mRadarButton.setVisibility(View.INVISIBLE);
		gameViewSelf.enableMovement = true;
		radarLabel.setVisibility(View.GONE);
		
		// The hit sound and vibration double as a start-of-placement cue.
		hitNotification();
		startCounter();
	}

	private void initControls() {
		// Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        if (mBluetoothAdapter==null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        } else {
	
			// The list adapter must exist before the first displayText call below, since
			// displayText adds to it directly.
			mConversationCustomAdapter = new DisplayAdapter(this, R.layout.chatline);
			displayText("STATUS", "Initializing environment...");
	
			mConversationView = (ListView) findViewById(R.id.in);
			mConversationView.setAdapter(mConversationCustomAdapter);
			
			mRotateButton = (ImageButton) findViewById(R.id.btnRotate);
			mRadarButton = (RadarButton) findViewById(R.id.btnSwitchViews);
			radarLabel = (TextView) findViewById(R.id.radarLabel);
			mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
			
			gameViewSelf = (DrawView) findViewById(R.id.gameViewSelf);
			gameViewSelf.setHandler(mHandler);
			
			dialogGameOver = new Dialog(this);
			
			gameViewOpponent = (DrawView) findViewById(R.id.gameViewOpponent);
			gameViewOpponent.setHandler(mHandler);
			displayText("STATUS", "    Configuring Radars");
	
			// Flips which board is visible and keeps the radar's isSelf flag and the label in step
			// with it; this works in any game state.
			mRadarButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (gameViewSelf.getVisibility()==View.VISIBLE) {
						gameViewSelf.setVisibility(View.INVISIBLE);
						gameViewOpponent.setVisibility(View.VISIBLE);
						mRadarButton.isSelf=false;
						radarLabel.setText("OPPONENT");
					} else {
						gameViewSelf.setVisibility(View.VISIBLE);
						gameViewOpponent.setVisibility(View.INVISIBLE);
						mRadarButton.isSelf=true;
						radarLabel.setText("SELF");
					}
				}
			});
			
			// set preloading view touch listener
			gameViewOpponent.isSelf = false;
			// Returning false lets the event reach the DrawView's own touch handling, so this
			// listener never blocks bombing taps.
			gameViewOpponent.setOnTouchListener(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        		return false;
		        }
		    });

			gameViewSelf.initializeBoats();
			// After each touch on the own board, the rotate button is shown only when the board
			// reports the current boat can rotate. The event is still passed on by returning
			// false, so dragging keeps working.
			gameViewSelf.setOnTouchListener(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
			        	if (gameViewSelf.canRotate()) {
							mRotateButton.setVisibility(View.VISIBLE);
			        	} else {
			        		mRotateButton.setVisibility(View.INVISIBLE);
			        	}
		        	return false;
		        }
		    });

			mRotateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gameViewSelf.rotate();
					gameViewSelf.invalidate();
				}
			});
			
			displayText("STATUS", "   Initialization complete.");
			displayText("INFO", "Use the context menu for Bluetooth connection options");
	        
	        // Initialize the countdown timer
	        pieTimer = (PieTimer) findViewById(R.id.ptTimer);
	        
			// Tapping the timer ends placement early, but only in PREGAME. The body repeats the
			// PREGAME branch of MyCount.onFinish, so the two must be changed together.
			pieTimer.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (gameState==PREGAME) {
						// anchor the boats early and send the board
						if (counter!=null)
							counter.cancel();
						// The board goes out as a GameState with command GAMEBOARD; the receiver's
						// handleGameState installs it as its opponent board.
						gameBoard = new GameState();
						gameViewSelf.enableMovement = false;
						mainLayout.removeView(mRotateButton);
						mRadarButton.setVisibility(View.VISIBLE);
						radarLabel.setVisibility(View.VISIBLE);
						gameBoard.setBoats(gameViewSelf.getBoats());
						gameBoard.setCommand("GAMEBOARD");
						displayText("STATUS", "Boats anchored. Sending your board.");
						send64("GAMESTATE", gameBoard);
	
						sentFirstBoard = true;

						displayText("STATUS", "Waiting for " + opponentName + "'s board");
						displayText("INFO", "Click Radar to toggle between your board and " + opponentName + "'s board.");
						// If the opponent's board has not arrived yet, toggleTurn(false) shows the
						// own board and cancels the counter. For example, player 1 anchors early,
						// so isTurn is true and rcvdFirstBoard is false, and the wait is silent
						// until handleGameState receives the board and starts the move.
						toggleTurn(isTurn && rcvdFirstBoard); // bombing waits for the other board
						if (isTurn && rcvdFirstBoard) {
							gameState = PLAYERMOVE;
							displayText("INFO", "Your move: click a cell to bomb ("
									+ Integer.toString(gameViewOpponent.remainingMoves) + " torpedos left");
							gameState = PLAYERMOVE;
							startCounter();
						}	
						
					}
				}
			});
			
        }
	}
	
	/**
	 * Cancels any running countdown first, so only one timer ever drives onTick and onFinish. It
	 * then starts a 60000 ms timer ticking every 100 ms, roughly 600 pie redraws per phase.
	 */
	private void startCounter() {
		if (counter!=null)
			counter.cancel();
		counter = null;
		counter = new MyCount(GAMEROUNDTIME, 100);
		pieTimer.setMax(GAMEROUNDTIME);
		counter.start();
	}
	
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the service session
        } else {
            if (mChatService == null) setupChat();
        }
    }
    

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == ServiceBluetooth.STATE_NONE) {
              // Start the Bluetooth chat services
              mChatService.start();
            }
        }
    }
    
    @Override
    public synchronized void onPause() {
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static counter would otherwise still fire onFinish and try to send on a stopped
        // service after the activity is gone.
        if (counter!=null)
        	counter.cancel();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        // the views are not set up when Bluetooth is unavailable
        if (gameViewSelf != null) gameViewSelf.recycleBitmaps();
        if (gameViewOpponent != null) gameViewOpponent.recycleBitmaps();
        sounds.release();
    }
    
    
    

    /**
     * Asks for 300 seconds of discoverability only when the adapter is not already connectable and
     * discoverable.
     */
    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }
    

	// Send a message.
    private void sendMessage(String command, String msg) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != ServiceBluetooth.STATE_CONNECTED) {
            Toast.makeText(this, "Error: Bluetooth not connected", Toast.LENGTH_SHORT).show();
            return;
        }

    	// The receiver splits on "~" and reads only the second field, so chat text after a second
    	// "~" is lost; Base64 payloads contain no "~".
    	String message = command + "~" + msg + "\n";
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell ServiceBluetooth to write
            byte[] send = message.getBytes();
            mChatService.write(send);

            // Reset out string buffer to zero and clear the edit text field
            mOutStringBuffer.setLength(0);
            mOutEditText.setText(mOutStringBuffer);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        // The picker returns the chosen device's address, which is resolved to a BluetoothDevice
        // and handed to the service to connect.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mChatService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, "You must allow Bluetooth to be enabled to play a Bluetooth game.", 
                		Toast.LENGTH_SHORT).show();
                // Without Bluetooth the activity cannot play, so it closes.
                finish();
            }
        }
    }
    


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;
        switch (item.getItemId()) {
        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;
        case R.id.discoverable:
            // Ensure this device is discoverable by others
        	ensureDiscoverable();
            return true;
        }
        // Unknown menu items return false so the platform can handle them.
        return false;
    }
    
    @Override
    public void onBackPressed() {
    	// Replaces the default back action with a confirm dialog; only Quit and "Quit & turn BT
    	// off" end the activity, and the latter also switches the adapter off.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Exiting will close your connection and end any game state.")
			.setCancelable(false)
			.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			})
			.setNeutralButton("Quit & turn BT off", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mBluetoothAdapter.disable();
					if (counter!=null)
			        	counter.cancel();
					finish();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
    }

    /**
     * Serializes the object to Base64 and sends it under the given command; an encoding failure
     * shows a toast and sends nothing.
     */
    private void send64(String command, Serializable o) {
    	try {
			sendMessage(command, Base64.encodeObject(o));
		} catch (IOException e) {
			makeToast("OOPS: Error encoding serializable");
			e.printStackTrace();
		}

    	
    }
    
	/**
	 * Shows a short toast with a custom icon layout, centred horizontally.
	 */
	private void makeToast(CharSequence toastText) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
		                               (ViewGroup) findViewById(R.id.toast_layout_root));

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
	
    private void hitNotification() {
		if (hitvibrate) {
			// Pattern in milliseconds: no delay, vibrate 100, pause 100, vibrate 100; the -1
			// repeat index plays it once.
			long pattern[] = {0,100,100,100};
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(pattern,-1);
		} 
		if (enableSound) {
			if (useGameSound) {
				sounds.play(soundhit, 1.0f, 1.0f, 1, 0, 1.0f);
			} else {
				// The custom sound path plays only when a URI string was saved; getRingtone can
				// return null for a URI that no longer resolves.
				if (hitsound.length()>0) {
					Uri uri = Uri.parse(hitsound);
					Ringtone r = RingtoneManager.getRingtone(this, uri);
					if (r != null) r.play(); // null when the sound is gone
				}
			}
		}
	}
    
	/**
	 * Mirrors hitNotification with the miss preferences and the miss clip.
	 */
	private void missNotification() {
		if (missvibrate) {
			long pattern[] = {0,100,100,100};
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(pattern,-1);
		}
		if (enableSound) {
			if (useGameSound) {
				sounds.play(soundmiss, 1.0f, 1.0f, 1, 0, 1.0f);
			} else {
				if (misssound.length()>0) {
					Uri uri = Uri.parse(misssound);
					Ringtone r = RingtoneManager.getRingtone(this, uri);
					if (r != null) r.play(); // null when the sound is gone
				}
			}
		}
	}
	
	/**
	 * Ends a game. winlosedraw is 1 for a win, -1 for a loss and 0 for a draw, and only the dialog
	 * title depends on it. The side without the turn gets a toast and stats in the list and waits.
	 * The side with the turn gets the dialog, whose "again" button sends NEWGAME. The winner
	 * clears isTurn while the receiver of NEWGAME sets it, so the previous loser moves first next
	 * game.
	 */
	private void playAgain(int winlosedraw) {
		// called upon completion of game

		sentFirstBoard = false;
		rcvdFirstBoard = false;
		if (counter!=null) 
			counter.cancel();
		// QUEUED makes onTick ignore any remaining ticks and onFinish do nothing.
		gameState = QUEUED; // no game state during results view
		if (!isTurn) {
			makeToast("GAME OVER: YOU LOST");
			displayText("INFO", "Shots fired: " + Integer.toString(gameViewOpponent.shotsFired()));
			displayText("INFO", "Hit: " + gameViewOpponent.hitPercent()) ;
			displayText("INFO", "Opponent fired: " + Integer.toString(gameViewSelf.shotsFired())) ;
			displayText("INFO", "Opponent hit: " + gameViewSelf.hitPercent()) ;
			displayText("INFO", "You are the loser. The winner is presented with option for new game.");
			return;
		} else {
			isTurn = false;
			if (dialogGameOver.isShowing())
				return;
			dialogGameOver.setContentView(R.layout.playagain);
			switch (winlosedraw) {
			case -1:
				dialogGameOver.setTitle("GAME OVER - YOU LOST");
				break;
			case 0:
				dialogGameOver.setTitle("GAME OVER");
				break;
			case 1:
				dialogGameOver.setTitle("GAME OVER - YOU WON");
				break;
			}

			TextView tvFired = (TextView) dialogGameOver.findViewById(R.id.tvFired);
			TextView tvHitPct = (TextView) dialogGameOver.findViewById(R.id.tvHitPct);
			TextView tvOppFired = (TextView) dialogGameOver.findViewById(R.id.tvOppFired);
			TextView tvOppHitPct = (TextView) dialogGameOver.findViewById(R.id.tvOppHitPct);
 
			Button btnAgain = (Button) dialogGameOver.findViewById(R.id.btnAgain);
			Button btnCancel = (Button) dialogGameOver.findViewById(R.id.btnquit);
			
			// gameViewSelf is the board the opponent bombs, so its counts are the opponent's;
			// gameViewOpponent holds this player's shots.
			tvOppFired.setText(Integer.toString(gameViewSelf.shotsFired()));
			tvOppHitPct.setText(gameViewSelf.hitPercent()) ;
			tvFired.setText(Integer.toString(gameViewOpponent.shotsFired()));
			tvHitPct.setText(gameViewOpponent.hitPercent()) ;
			
			btnAgain.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// start again.
		        	sendMessage("NEWGAME", "NEWGAME");
		        	initializeGame();
					dialogGameOver.dismiss();
		        }
		    });
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	finish();
		        	dialogGameOver.dismiss();
		        }
		    });
			
			dialogGameOver.show();
		}
	}
	
	/**
	 * List entries are "TYPE~text" strings for DisplayAdapter; past 100 entries the oldest is
	 * removed, so the list never grows beyond 100.
	 */
	private void displayText(String textType, String text){
		mConversationCustomAdapter.add(textType + "~" + text);
        if (mConversationCustomAdapter.getCount()>100)
        	mConversationCustomAdapter.remove(mConversationCustomAdapter.getItem(0));
	}

	// The Handler that gets information back from ServiceBluetooth and the game views
	private final Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// A fresh GameState is used only by the BOMB and NOREMAININGMOVES cases to carry a
			// command to the peer.
			GameState outboundState = new GameState(); // using this as a message for game-to-playerBoard communication
			switch (msg.what) {
			// Bare status codes 0, 1 and 2 each post one fixed status line.
			case 0:
				displayText("STATUS", "  Not Connected");
				displayText("INFO", "Use the context menu for Bluetooth connection options");
				break;
			case 1:
				displayText("STATUS", "  Listening");
				break;
			case 2:
				displayText("STATUS", "  Connecting");
				break;
			// msg.obj carries the bombed cell as an Integer; it is forwarded as a BOMB command so
			// the peer can detonate it on its own board.
			case Statics.BOMB:
				outboundState.setCommand("BOMB");
				outboundState.setCell((Integer) msg.obj);
				try {
					BluetoothGame.this.sendMessage("GAMESTATE", Base64.encodeObject(outboundState));
				} catch (IOException e) {
					e.printStackTrace();
				}
				displayText("INFO", "You have " + Integer.toString(gameViewOpponent.remainingMoves) + " torpedoes left.");
				break;
			// Once the turn's torpedoes are spent, this cancels the timer so no timeout DONE
			// follows. It then sends DONE, which makes the peer take the turn, and disables
			// bombing here.
			case Statics.NOREMAININGMOVES: // the turn passes
				if (counter!=null)
					counter.cancel();
				makeToast("Its " + opponentName + "'s turn");
				outboundState.setCommand("DONE");
				try {
					BluetoothGame.this.sendMessage("GAMESTATE", Base64.encodeObject(outboundState));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				displayText("STATUS", opponentName + "\'s turn");
				isTurn = false;
				toggleTurn(isTurn);
				break;
			// Whoever holds the turn when the ships run out fired the last shot, so isTurn true is
			// reported as a win and false as a loss.
			case Statics.NOREMAININGSHIPS:
				if (isTurn) {
					playAgain(1);
				} else {
					playAgain(-1);
				}
				break;
			case Statics.HIT:
				hitNotification();
				break;
			case Statics.MISS:
				missNotification();
				break;
			case Statics.SANK: // you sank an opponent's ship
				displayText("INFO", "You sank " + opponentName + "\'s " + msg.obj + "!!");
				makeToast(msg.obj + " destroyed");
				break;
			case Statics.DESTROYED: // opponent sank your ship
				displayText("INFO", opponentName + " sank your " + msg.obj + "!");
				makeToast(msg.obj + " destroyed");
				break;
			// Bluetooth
            case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                    case ServiceBluetooth.STATE_NONE:
                    	displayText("STATUS", "  Not Connected");
                    	displayText("INFO", "Use the context menu for Bluetooth connection options");
                    	return;
                	case ServiceBluetooth.STATE_CONNECTED:
                        displayText("STATUS", "  You are player " + Integer.toString(msg.arg2) );
                        isTurn = (msg.arg2==1);
                        
        				gameState = PREGAME;
						displayText("INFO", "You have 1 minute to place your ships");
						displayText("INFO", "   If you are done placing your ships you can click the countdown timer to anchor your boats early.");
						if (gameViewSelf.getVisibility()!=View.VISIBLE) {
							// switch Views
							gameViewSelf.setVisibility(View.VISIBLE);
							gameViewOpponent.setVisibility(View.INVISIBLE);
							radarLabel.setText("SELF");
						}
						
						mRadarButton.setVisibility(View.INVISIBLE);
						gameViewSelf.enableMovement = true;
						radarLabel.setVisibility(View.GONE);
						
						hitNotification();
						startCounter();                  
        				return;
                    default:
                    	return;
                    }
            // Echo of bytes this side wrote: msg.obj is a byte array, and its first "~" field
            // picks the label, the device name for CHAT and "Me:" for anything else.
            case MESSAGE_WRITE:
            	String[] msgwString;
            	byte[] writeBuf = (byte[]) msg.obj;
				msgwString = (new String(writeBuf)).split("~");

				if (msgwString[0].equalsIgnoreCase("CHAT")) {
					displayText("CHAT", mConnectedDeviceName + ":  " +  msgwString[1]);
				} else {
					displayText("CHAT", "Me:  " +  msgwString[1]);
				}

            	break;
            // Inbound text arrives as a String. GAMESTATE goes to handleGameState. NEWGAME clears
            // the list, resets the round and gives this side the first turn. CHAT is shown under
            // the peer's device name.
            case MESSAGE_READ:
            	String msgString[] = ((String) msg.obj).split("~");
            	if (msgString[0].equalsIgnoreCase("GAMESTATE"))
            		handleGameState(msgString[1]);
            	if (msgString[0].equalsIgnoreCase("NEWGAME")) {
            		mConversationCustomAdapter.clear();
            		displayText("STATUS", "NEW GAME STARTING");
            		initializeGame();
            		isTurn = true;
            	} else {
            		if (msgString[0].equalsIgnoreCase("CHAT")) {
            			displayText("STATUS", mConnectedDeviceName + ":  " +  msgString[1]);
            		}
            	}

                break;
            // The peer's name is kept for chat labels; the status lines here do not start a round,
            // since the connect state change does that.
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                makeToast("Connected to " + mConnectedDeviceName);
                displayText("STATUS", "New Game Starting");
                displayText("STATUS", "  Connected to " + mConnectedDeviceName);
                break;
                
            case MESSAGE_TOAST:
                makeToast(msg.getData().getString(TOAST));
                break;
            }
        }
    };
    
    /**
     * Countdown shared by placement and bombing turns; what onFinish does depends on gameState at
     * the moment the time runs out.
     */
    private class MyCount extends CountDownTimer {
	        public MyCount(long millisInFuture, long countDownInterval) {
	           super(millisInFuture, countDownInterval);
	        }
	
	        @Override
	        public void onFinish() {
				switch (gameState) {
				// Placement time is up: the boats are anchored and sent exactly as in the
				// timer-tap handler, and bombing starts only if the turn and the opponent's board
				// are already here.
				case PREGAME:
					// setup time is over: anchor the boats and send the board
					gameBoard = new GameState();
					gameViewSelf.enableMovement = false;
					mainLayout.removeView(mRotateButton);
					mRadarButton.setVisibility(View.VISIBLE);
					radarLabel.setVisibility(View.VISIBLE);
					gameBoard.setBoats(gameViewSelf.getBoats());
					gameBoard.setCommand("GAMEBOARD");
					displayText("STATUS", "Boats anchored. Sending your board.");
					send64("GAMESTATE", gameBoard);
					sentFirstBoard = true;
					
					displayText("STATUS", "Waiting for " + opponentName + "'s board");
					displayText("INFO", "Click Radar to toggle between your board and " + opponentName + "'s board.");
					toggleTurn(isTurn && rcvdFirstBoard); // bombing waits for the other board
					if (isTurn && rcvdFirstBoard) {
						gameState = PLAYERMOVE;
						displayText("INFO", "Your move: click a cell to bomb ("
								+ Integer.toString(gameViewOpponent.remainingMoves) + " torpedos left");
						gameState = PLAYERMOVE;
						startCounter();
					}	
	
					break;
				// A turn that times out is handed over just like spent torpedoes, by sending DONE
				// so the peer takes the turn.
				case PLAYERMOVE:	// timeout for player's turn
					displayText("INFO", "TIMES UP! its " + opponentName + "'s turn");
					isTurn=false;
					toggleTurn(isTurn);
					GameState outboundState = new GameState();
					outboundState.setCommand("DONE");
					try {
						sendMessage("GAMESTATE", Base64.encodeObject(outboundState));
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
	        }
	
			@Override
			public void onTick(long millisUntilFinished) {
				switch (gameState) {
				case QUEUED:
					// timer is stopped during game ... just return on increments
					break;
				
				case PREGAME:
					pieTimer.updateMillisRemaining(millisUntilFinished);
					pieTimer.invalidate();
				break;

				case PLAYERMOVE:
					pieTimer.updateMillisRemaining(millisUntilFinished);
					pieTimer.invalidate();
				break;

				default:
					cancel();
				break;
				}
			}
	   }

    
	/**
	 * With true, the torpedo count is set to the own ships still afloat, so with 3 ships left
	 * there are 3 shots this turn. It also enables bombing, enters PLAYERMOVE and shows the
	 * opponent's board. With false, it shows the own board, cancels the counter and disables
	 * bombing, leaving gameState unchanged. Neither branch starts the counter; callers do that.
	 */
	public void toggleTurn(boolean _isTurn) {
		if (_isTurn) {
			gameViewOpponent.enableBombing = true;
			gameViewOpponent.remainingMoves = gameViewSelf.remainingShips(); // init to remaining ships
			gameState = PLAYERMOVE;
			if (gameViewOpponent.getVisibility()!=View.VISIBLE) {
				// switch Views
				gameViewOpponent.setVisibility(View.VISIBLE);
				gameViewSelf.setVisibility(View.INVISIBLE);
				radarLabel.setText("OPPONENT");
			}
			mRadarButton.setVisibility(View.VISIBLE);
			mRadarButton.isSelf = true;
			mRadarButton.sweep();
		} else {

			if (gameViewSelf.getVisibility()!=View.VISIBLE) {
				// switch Views
				gameViewSelf.setVisibility(View.VISIBLE);
				gameViewOpponent.setVisibility(View.INVISIBLE);
				radarLabel.setText("SELF");
			}
			if (counter!=null)
				counter.cancel();

			mRadarButton.isSelf = false;
			gameViewOpponent.enableBombing = false;
			mRadarButton.sweep();
		}
	}
	
	private void handleGameState(String gsText) {
		GameState opponentBoard = null;
		try {
			// A decode failure shows a toast and leaves opponentBoard null, so the message is
			// ignored.
			opponentBoard = GameState.decode(gsText);
		} catch (IOException e) {
			makeToast("OOPS: Error getting gameState from service");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			makeToast("OOPS: Error decoding gameState from service");
			e.printStackTrace();
		}

		if (opponentBoard!=null) {
			// GAMEBOARD installs the opponent's fleet. For example, player 1 anchors at 20 s and
			// waits, then player 2's timer ends at 60 s and sends its board. Player 1 has
			// sentFirstBoard set, so its move starts here with a fresh counter. If player 1 had
			// not anchored yet, its own anchoring step starts the move instead.
			if (opponentBoard.getCommand().equalsIgnoreCase("GAMEBOARD")){

					gameViewOpponent.setBoats(opponentBoard.getBoats());
					displayText("STATUS", "Received " + opponentName + "\'s board");
					rcvdFirstBoard = true;
					if (isTurn) {
						gameViewOpponent.remainingMoves = gameViewSelf.remainingShips(); // init to remaining ships
						gameViewOpponent.enableBombing = true;
						
						if (sentFirstBoard) {
							toggleTurn(isTurn); // the move starts on the other board
							displayText("INFO", "Your move: click a cell to bomb ("
									+ Integer.toString(gameViewOpponent.remainingMoves) + " torpedos left");
							gameState = PLAYERMOVE;
							startCounter();
						}
					} else {
						displayText("INFO", opponentName + "\'s turn");
					}
			}
			// BOMB applies the opponent's shot to the own board at the sent cell.
			if (opponentBoard.getCommand().equalsIgnoreCase("BOMB")) {
				gameViewSelf.detonateBomb(opponentBoard.getCell());
			} else {
				// DONE means the opponent ended its turn by spending its shots or timing out; this
				// side takes the turn with a new countdown.
				if (opponentBoard.getCommand().equalsIgnoreCase("DONE")) {
					isTurn=true;
					toggleTurn(isTurn);
					displayText("INFO", "Your move: click a cell to bomb ("
							+ Integer.toString(gameViewOpponent.remainingMoves) + " torpedos left");
					gameState = PLAYERMOVE;
					startCounter();
				}
			}

		}
	}

    /**
     * Runs once Bluetooth is on, from onStart or after the enable prompt. It wires the chat field
     * and creates the service with mHandler, and must run before any sendMessage.
     */
    private void setupChat() {
        mOutEditText = (EditText) findViewById(R.id.chatText);
        mOutEditText.setOnEditorActionListener(mWriteListener);
        mChatService = new ServiceBluetooth(this, mHandler);
        mOutStringBuffer = new StringBuffer("");
    }
    
    /**
     * Sends the chat line on the IME done action or on the key-up of an enter press (IME_NULL).
     * The text is echoed locally, sent as CHAT, cleared, and the keyboard is hidden. It returns
     * true for every action, so the field handles no other editor action itself.
     */
    private TextView.OnEditorActionListener mWriteListener =
            new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                // On the done action or a key-up event on the return key, send the message
                displayText("CHAT", "You: " +  mOutEditText.getText().toString());
                sendMessage("CHAT" , mOutEditText.getText().toString());
                
                mOutEditText.setText("");
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mOutEditText.getWindowToken(), 0);
            }
            return true;
        }
    };

}
