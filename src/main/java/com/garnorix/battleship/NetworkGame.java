/*
 * Plays one match against a remote player that the game server pairs with this side. onCreate puts
 * the login values into ServiceBattleShip's static fields, registers mHandler and starts the
 * service. From then on, connection events and the two board views' events all arrive as messages
 * in mHandler. gameState moves from QUEUED to PREGAME when a pairing arrives, and startTurn later
 * sets PLAYERMOVE. Boards, bombs, turn hand-offs and results leave as Base64-serialized objects in
 * "command~payload" lines. One MyCount timer enforces both the placement limit and each turn's
 * limit, and playAgain stops play and shows the tallies.
 */
package com.garnorix.battleship;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;

import net.iharder.Base64;

/**
 * Game against a player paired by the game server. ServiceBattleShip holds the connection and
 * forwards the server's lines to mHandler; the game itself runs as in BluetoothGame.
 */
public class NetworkGame extends ActivityBase {
	/**
	 * enableSound is the master switch for audio cues. useGameSound picks the bundled clips over
	 * the ringtone URIs held in hitsound and misssound.
	 */
	private boolean enableSound;
	private boolean useGameSound;
	private DisplayAdapter mConversationCustomAdapter;
	private ListView mConversationView;
	private RelativeLayout mainLayout;
	private DrawView gameViewSelf;
	private DrawView gameViewOpponent;
	private RadarButton mRadarButton;
	private ImageButton mRotateButton;
	private PieTimer pieTimer;
	private static final long GAMEROUNDTIME = 60000; // one minute countdown
	/**
	 * At most one countdown is kept. startCounter cancels the old one before replacing it, and
	 * every path that ends a turn or the game cancels it.
	 */
	private MyCount counter;
	/**
	 * PREGAME covers ship placement and also the wait after anchoring when the opponent moves
	 * first. PLAYERMOVE is set by the first startTurn and stays through later opponent turns.
	 * QUEUED means no game: before pairing and after results.
	 */
	public static final int PLAYERMOVE = 1;
	public static final int QUEUED = -1;
	public static final int PREGAME = 0;
	private String opponentName = "Opponent";
	private int gameState = QUEUED; // no game until the server pairs us
	private EditText mOutEditText;
	private PreferenceProvider pp;
	private String hitsound = "";
	private String misssound = "";
	boolean hitvibrate = false;
	boolean missvibrate = false;
	private SoundPool sounds;
	private int soundhit;
	/**
	 * These sample ids are returned by SoundPool.load and passed to play in notification.
	 */
	private int soundmiss;
	private boolean isTurn = false;
	/**
	 * These two flags gate the first turn. Whichever of anchorBoats or the incoming GAMEBOARD
	 * happens last starts it, and only when this side moves first. sentFirstBoard also stops the
	 * pie timer from anchoring twice.
	 */
	private boolean sentFirstBoard = false;
	private boolean rcvdFirstBoard = false;
	private TextView radarLabel;
	/**
	 * One dialog is created here and reused by playAgain, which rebuilds its content each time it
	 * is shown.
	 */
	private Dialog dialogGameOver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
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
		// load is asynchronous, so a play call made before a sample finishes loading produces no
		// sound.
		soundhit = sounds.load(this, R.raw.hit, 1);
		soundmiss = sounds.load(this, R.raw.miss, 1);

		// This must run before any displayText call, because it creates the adapter that
		// displayText appends to.
		initControls();

		// The service's thread logs in with these, so they are set before the service starts
		Bundle extras = getIntent().getExtras();
		// Missing extras become an empty bundle, so each getString below falls back to its given
		// default.
		if (extras == null)
			extras = new Bundle();
		ServiceBattleShip.userName = extras.getString("userName", "");
		ServiceBattleShip.password = extras.getString("password", "");
		ServiceBattleShip.gameCode = extras.getString("gameCode", "");
		// mHandler becomes the receiver of service events; onDestroy clears the registration
		// again.
		ServiceBattleShip.SetViewHandler(mHandler);

		Intent newConn = new Intent(getApplicationContext(), ServiceBattleShip.class);
		newConn.putExtra("gameCode", ServiceBattleShip.gameCode);
		newConn.putExtra("password", ServiceBattleShip.password);
		displayText("STATUS", "Connecting to the game server...");
		startService(newConn);
	}

	/**
	 * Runs when the server pairs this side. It enters PREGAME and brings the own board to the
	 * front with boat movement on and the radar hidden. It then plays the hit cue and starts the
	 * one-minute placement countdown.
	 */
	private void initializeGame() {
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
	}

	/**
	 * Runs once from onCreate. It finds the views, points both boards at mHandler, places the
	 * boats, and installs the radar, rotate, touch, chat and timer listeners.
	 */
	private void initControls() {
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

		// The radar button flips which board is visible and keeps its isSelf flag and the label in
		// step with the board now shown.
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

		gameViewOpponent.isSelf = false;

		gameViewSelf.initializeBoats();
		// Returning false leaves the touch for the board view's own handling, such as dragging
		// boats. The rotate button is shown or hidden after each touch, according to canRotate.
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
				// invalidate asks the board to redraw with the rotated boat.
				gameViewSelf.rotate();
				gameViewSelf.invalidate();
			}
		});

		mOutEditText = (EditText) findViewById(R.id.chatText);
		mOutEditText.setOnEditorActionListener(mWriteListener);

		displayText("STATUS", "   Initialization complete.");

		// Initialize the countdown timer
		pieTimer = (PieTimer) findViewById(R.id.ptTimer);

		pieTimer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A tap anchors early only during placement and before the board is sent.
				// Cancelling the counter first keeps onFinish from anchoring a second time.
				if (gameState==PREGAME && !sentFirstBoard) {
					// anchor the boats early and send the board
					if (counter!=null)
						counter.cancel();
					anchorBoats();
				}
			}
		});
	}

	/**
	 * A fresh countdown of 60 000 ms ticks every 100 ms, which makes about 600 ticks. The pie's
	 * maximum is set to the same span, so the remaining times it receives fall within 0 to 60 000.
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
	public void onDestroy() {
		super.onDestroy();
		// The countdown is stopped so no tick or finish reaches views that are being torn down.
		if (counter!=null)
			counter.cancel();
		// QuitServer runs here only when ServiceBattleShip.state is positive. The handler
		// registration is then cleared, and the bitmaps and sound pool are released.
		if (ServiceBattleShip.state>0)
			ServiceBattleShip.QuitServer(false);
		ServiceBattleShip.SetViewHandler(null);
		gameViewSelf.recycleBitmaps();
		gameViewOpponent.recycleBitmaps();
		sounds.release();
	}

	// Send a line to the game server, which passes it on to the opponent.
	private void sendMessage(String command, String msg) {
		// Nothing is written unless the service state is MSG_CONNECTED, and a toast reports it
		// instead. The wire form is the command, a tilde, the text and a newline, for example
		// "CHAT~hi\n", and the flush sends it at once.
		if (ServiceBattleShip.state != ServiceBattleShip.MSG_CONNECTED) {
			makeToast("Error: not connected to the game server");
			return;
		}
		try {
			ServiceBattleShip.clientWriter.write(command + "~" + msg + "\n");
			ServiceBattleShip.clientWriter.flush();
		} catch (IOException e) {
			makeToast("Error sending " + command + ". Connection closed.");
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation before leaving. Quit stops the countdown, passes QuitServer whether a
	 * game was under way, and finishes. Cancel keeps the screen as it is.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Exiting will close your connection and end any game state.")
			.setCancelable(false)
			.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (counter!=null)
						counter.cancel();
					ServiceBattleShip.QuitServer(gameState!=QUEUED);
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Encodes o with Base64.encodeObject and sends it under the command. If encoding fails, only a
	 * toast is shown and nothing is sent.
	 */
	private void send64(String command, Serializable o) {
		try {
			sendMessage(command, Base64.encodeObject(o));
		} catch (IOException e) {
			makeToast("OOPS: Error encoding serializable");
			e.printStackTrace();
		}
	}

	private void makeToast(CharSequence toastText) {
		makeToast(toastText, false, Gravity.CENTER_HORIZONTAL);
	}

	private void hitNotification() {
		notification(hitvibrate, soundhit, hitsound);
	}

	private void missNotification() {
		notification(missvibrate, soundmiss, misssound);
	}

	// A buzz, then the game's sound or the ringtone chosen in Settings
	private void notification(boolean vibrate, int sound, String ringtone) {
		if (vibrate) {
			// The pattern starts at once, buzzes 100 ms, pauses 100 ms and buzzes 100 ms again;
			// repeat index -1 plays it once.
			long pattern[] = {0,100,100,100};
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(pattern,-1);
		}
		if (enableSound) {
			if (useGameSound) {
				// The clip plays at full volume on both channels, with priority 1, no loop and
				// normal rate.
				sounds.play(sound, 1.0f, 1.0f, 1, 0, 1.0f);
			} else if (ringtone.length()>0) {
				Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
				if (r != null) r.play(); // null when the sound is gone
			}
		}
	}

	// The server records each side's own figures
	private void sendResult(boolean win) {
		EndBattleshipGame result = new EndBattleshipGame();
		// userId holds the login reply and must parse as an int, or parseInt throws. This side's
		// shots are counted on the opponent's board, and the opponent's shots on the own board.
		result.userId = Integer.parseInt(ServiceBattleShip.userId);
		result.win = win;
		result.shotsFired = gameViewOpponent.shotsFired();
		result.shotsHit = gameViewOpponent.shotsHit();
		result.oppShotsFired = gameViewSelf.shotsFired();
		result.oppShotsHit = gameViewSelf.shotsHit();
		send64("ENDGAME", result);
	}

	/**
	 * winlosedraw is -1 for a loss, 0 for no winner (a quit or a disconnect) and 1 for a win. Any
	 * other value leaves the title unset.
	 */
	private void playAgain(int winlosedraw) {
		// called upon completion of game
		if (counter!=null)
			counter.cancel();
		// State and bombing are reset before the isShowing check. A second call while the dialog
		// is up therefore still stops play but does not rebuild the dialog.
		gameState = QUEUED; // no game state during results view
		isTurn = false;
		gameViewOpponent.enableBombing = false;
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

		// The own board holds the opponent's shot tallies, and the opponent's board holds this
		// side's.
		tvOppFired.setText(Integer.toString(gameViewSelf.shotsFired()));
		tvOppHitPct.setText(gameViewSelf.hitPercent()) ;
		tvFired.setText(Integer.toString(gameViewOpponent.shotsFired()));
		tvHitPct.setText(gameViewOpponent.hitPercent()) ;

		// a new network game starts from Home, so both buttons leave
		View.OnClickListener leave = new View.OnClickListener() {
			public void onClick(View v) {
				dialogGameOver.dismiss();
				finish();
			}
		};
		btnAgain.setOnClickListener(leave);
		btnCancel.setOnClickListener(leave);

		dialogGameOver.show();
	}

	/**
	 * Rows are stored as "type~text" for DisplayAdapter. The log keeps at most 100 rows: the 101st
	 * add removes item 0.
	 */
	private void displayText(String textType, String text){
		mConversationCustomAdapter.add(textType + "~" + text);
		if (mConversationCustomAdapter.getCount()>100)
			mConversationCustomAdapter.remove(mConversationCustomAdapter.getItem(0));
	}

	// The connection is gone: end any game in progress
	private void disconnected() {
		// QuitServer(false) closes the link, and a game in progress then ends with no winner.
		makeToast("Not connected to the game server");
		ServiceBattleShip.QuitServer(false);
		if (gameState!=QUEUED)
			playAgain(0);
	}

	// The Handler that gets information back from ServiceBattleShip and the game views
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			GameState outboundState = new GameState(); // using this as a message for game-to-playerBoard communication
			// what carries either a ServiceBattleShip.MSG_* code from the connection or a Statics
			// code from a board view.
			switch (msg.what) {
			case ServiceBattleShip.MSG_CONNECTED:
				displayText("STATUS", "  Connected. Logging in as " + ServiceBattleShip.userName);
				break;
			case ServiceBattleShip.MSG_LOGGEDIN:
				// obj is the user id string sent back by the server; "-1" marks a rejected login.
				ServiceBattleShip.userId = (String) msg.obj;
				if (ServiceBattleShip.userId.equals("-1")) {
					// wrong password: back to Home to log in again
					makeToast("Login failed: wrong password for " + ServiceBattleShip.userName);
					finish();
				} else {
					displayText("STATUS", "  Logged in as " + ServiceBattleShip.userName);
				}
				break;
			case ServiceBattleShip.MSG_QUEUED:
				displayText("STATUS", "Waiting for an opponent...");
				break;
			case ServiceBattleShip.MSG_HOST:
			case ServiceBattleShip.MSG_GUEST:
				opponentName = (String) msg.obj;
				// MSG_HOST means this side moves first and MSG_GUEST that the opponent does. In
				// both cases obj is the opponent's name.
				isTurn = (msg.what==ServiceBattleShip.MSG_HOST);
				makeToast("Connected to " + opponentName);
				displayText("STATUS", "New Game Starting");
				displayText("STATUS", "  Playing " + opponentName + ", "
						+ (isTurn ? "you move" : opponentName + " moves") + " first");
				initializeGame();
				break;
			case ServiceBattleShip.MSG_GAMESTATE:
				handleGameState((String) msg.obj);
				break;
			case ServiceBattleShip.MSG_CHAT:
				displayText("CHAT", opponentName + ":  " + msg.obj);
				break;
			case ServiceBattleShip.MSG_CHATSERVER:
				displayText("STATUS", "Server: " + msg.obj);
				break;
			case ServiceBattleShip.MSG_OPPDISCONNECT:
				displayText("STATUS", (String) msg.obj);
				// An opponent leaving ends a running game with no winner; while queued it is only
				// logged.
				if (gameState!=QUEUED) {
					makeToast(opponentName + " quit the game");
					playAgain(0);
				}
				break;
			case ServiceBattleShip.MSG_DISCONNECT:
				displayText("STATUS", "Server disconnected you: " + msg.obj);
				disconnected();
				break;
			case ServiceBattleShip.MSG_NETWORKTIMEOUT:
				displayText("STATUS", "  Unable to reach the game server");
				disconnected();
				break;
			case ServiceBattleShip.MSG_DISCONNECTED:
				if (ServiceBattleShip.state == -1)
					break; // QuitServer closed the line: the user quit, or a notice was already given
				displayText("STATUS", "  Not Connected");
				disconnected();
				break;
			case Statics.BOMB:
				outboundState.setCommand("BOMB");
				// obj is the index of the cell bombed on the opponent's board, and it is sent on
				// as a BOMB game state.
				outboundState.setCell((Integer) msg.obj);
				send64("GAMESTATE", outboundState);
				displayText("INFO", "You have " + Integer.toString(gameViewOpponent.remainingMoves) + " torpedoes left.");
				break;
			case Statics.NOREMAININGMOVES: // the turn passes
				if (counter!=null)
					counter.cancel();
				makeToast("Its " + opponentName + "'s turn");
				// DONE makes the other side call startTurn when it decodes the message in
				// handleGameState.
				outboundState.setCommand("DONE");
				send64("GAMESTATE", outboundState);

				displayText("STATUS", opponentName + "\'s turn");
				isTurn = false;
				toggleTurn(isTurn);
				break;
			case Statics.NOREMAININGSHIPS:
				// whichever fleet is gone, not whose turn it is, decides the game
				if (gameViewOpponent.remainingShips()==0) {
					sendResult(true);
					playAgain(1);
				} else {
					sendResult(false);
					playAgain(-1);
				}
				break;
			case Statics.HIT:
				// Hit and miss cues can come from either board view, so shots fired by either side
				// make a sound.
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
			}
		}
	};

	/**
	 * Counts down from the span it is given and acts on gameState when it ends. In PREGAME it
	 * anchors the boats; in PLAYERMOVE it hands the turn over with DONE. A QUEUED state does
	 * nothing.
	 */
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			switch (gameState) {
			case PREGAME:
				// setup time is over: anchor the boats and send the board
				anchorBoats();
				break;
			case PLAYERMOVE:	// timeout for player's turn
				displayText("INFO", "TIMES UP! its " + opponentName + "'s turn");
				isTurn=false;
				toggleTurn(isTurn);
				GameState outboundState = new GameState();
				outboundState.setCommand("DONE");
				send64("GAMESTATE", outboundState);
				break;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks run on the main thread every 100 ms. In PREGAME and PLAYERMOVE the pie is
			// redrawn with the time left, and any state outside the three known ones cancels the
			// timer.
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
	 * Ends placement. It locks the own board, removes the rotate button from the layout for good,
	 * shows the radar, and sends the boats as a GAMEBOARD game state.
	 */
	private void anchorBoats() {
		GameState gameBoard = new GameState();
		gameViewSelf.enableMovement = false;
		mainLayout.removeView(mRotateButton);
		mRadarButton.setVisibility(View.VISIBLE);
		radarLabel.setVisibility(View.VISIBLE);
		gameBoard.setBoats(gameViewSelf.getBoats());
		gameBoard.setCommand("GAMEBOARD");
		displayText("STATUS", "Boats anchored. Sending your board.");
		send64("GAMESTATE", gameBoard);
		sentFirstBoard = true;

		// The first turn starts here only if the opponent's board has already arrived and this
		// side moves first. Otherwise handleGameState starts it later, and meanwhile the own board
		// is shown with bombing off.
		if (!rcvdFirstBoard)
			displayText("STATUS", "Waiting for " + opponentName + "'s board");
		displayText("INFO", "Click Radar to toggle between your board and " + opponentName + "'s board.");
		// bombing starts only once both boards are out
		if (isTurn && rcvdFirstBoard) {
			startTurn();
		} else {
			toggleTurn(false);
		}
	}

	/**
	 * Gives this side the turn: it turns bombing on, resets the torpedoes, sets PLAYERMOVE and
	 * starts a new one-minute countdown.
	 */
	private void startTurn() {
		isTurn = true;
		toggleTurn(isTurn);
		displayText("INFO", "Your move: click a cell to bomb ("
				+ Integer.toString(gameViewOpponent.remainingMoves) + " torpedos left");
		gameState = PLAYERMOVE;
		startCounter();
	}

	/**
	 * With true, the opponent's board comes to the front and takes bombs. With false, the own
	 * board comes to the front, the countdown stops and bombing is disabled. The radar sweeps in
	 * both cases.
	 */
	private void toggleTurn(boolean _isTurn) {
		if (_isTurn) {
			gameViewOpponent.enableBombing = true;
			// For example, 3 own ships still afloat give 3 torpedoes this turn.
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

	/**
	 * Decodes a GameState sent by the opponent. GAMEBOARD stores their boats and may start the
	 * first turn, BOMB is detonated on the own board, and DONE gives the turn to this side.
	 * Commands are matched ignoring case, and any other command is ignored. A decode error only
	 * toasts, leaving opponentBoard null so nothing else runs.
	 */
	private void handleGameState(String gsText) {
		GameState opponentBoard = null;
		try {
			opponentBoard = GameState.decode(gsText);
		} catch (IOException e) {
			makeToast("OOPS: Error getting gameState from service");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			makeToast("OOPS: Error decoding gameState from service");
			e.printStackTrace();
		}

		if (opponentBoard!=null) {
			if (opponentBoard.getCommand().equalsIgnoreCase("GAMEBOARD")) {
				gameViewOpponent.setBoats(opponentBoard.getBoats());
				displayText("STATUS", "Received " + opponentName + "\'s board");
				rcvdFirstBoard = true;
				if (isTurn) {
					// The turn starts only once this side has also anchored; otherwise anchorBoats
					// starts it.
					if (sentFirstBoard)
						startTurn();
				} else {
					displayText("INFO", opponentName + "\'s turn");
				}
			} else if (opponentBoard.getCommand().equalsIgnoreCase("BOMB")) {
				gameViewSelf.detonateBomb(opponentBoard.getCell());
			} else if (opponentBoard.getCommand().equalsIgnoreCase("DONE")) {
				startTurn();
			}
		}
	}

	private TextView.OnEditorActionListener mWriteListener =
			new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// && binds tighter than ||, so the key-up test applies only to IME_NULL.
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				// On the done action or a key-up event on the return key, send the message
				displayText("CHAT", "You: " +  mOutEditText.getText().toString());
				// The text is echoed locally first and then sent as a CHAT line, before the field
				// is cleared.
				sendMessage("CHAT" , mOutEditText.getText().toString());

				mOutEditText.setText("");
				// hide the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mOutEditText.getWindowToken(), 0);
			}
			// Returning true consumes every editor action, including those that send nothing.
			return true;
		}
	};

}
