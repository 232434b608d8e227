package com.garnorix.battleship;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SoloGame extends Activity {
    public final String TAG = "Battleship";

    private static final String OPPONENTNAME = "BattleBot";
    
    private static final long GAMEROUNDTIME = 60000; // 1 minute
    public static final boolean DELAY = true;
    public static final int QUEUED = -1;	
    public static final int PREGAME = 0;
    public static final int PLAYERMOVE = 1;
    public static final int GAMEOVER = 3;
    
    public static final int DONEBUTTON = 1;
    public static final int ROTATEBUTTON = 0;
    
    private MyCount counter;
    private DrawView gameViewSelf;
    private DrawView gameViewOpponent;
	private DisplayAdapter mConversationCustomAdapter;
    private ImageButton mRotateButton;
    private RadarButton mRadarButton;
    private TextView radarLabel;
    private RelativeLayout mainLayout;
    
    private String hitsound = "";
	private String misssound = "";
	boolean hitvibrate = false;
	boolean missvibrate = false;
    private int soundhit;
    private int soundmiss;    
    private SoundPool sounds;

    private PieTimer pieTimer;
	private Dialog dialogGameOver;
    private BotTimer botTimer;
    private ArrayList<Integer> botUnguessed = new ArrayList<Integer>();
    private boolean isTurn = false;
	private int gameState;
	private int shipOrientation = 0;
	private boolean sinking = false;
	private boolean lastHit = false;
    private int lastGuess = -1;
    private int firstGuess = -1;

	private static PreferenceProvider pp;
	private boolean enableSound;
	private boolean useGameSound;
	private boolean firstLoad=true;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both board views hold bitmaps that are released here, and the sounds too.
		gameViewSelf.recycleBitmaps();
		gameViewOpponent.recycleBitmaps();
		sounds.release();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);
        pp = new PreferenceProvider(getApplication());
        enableSound = pp.getBoolean("enablesound",true);
        useGameSound = pp.getBoolean("usegamesound",true);
        hitsound = pp.getString("hitsound","");
        misssound = pp.getString("misssound","");
        hitvibrate = pp.getBoolean("hitvibrate", false);
        missvibrate = pp.getBoolean("missvibrate", false);
  
 		// SoundPool plays at most 5 sounds at once. load returns ids that play() uses later.
 		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
 		soundhit = sounds.load(getApplication(), R.raw.hit, 1);
 		soundmiss = sounds.load(getApplication(), R.raw.miss, 1);
        
        initControls();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Runs on every start, so coming back to the activity begins a new game. firstLoad only
    	// controls re-adding the rotate button.
    	initializeGame(firstLoad);
    	firstLoad=false;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops both timers so neither fires a move while the activity is not in the foreground.
    	if (counter!=null) counter.cancel();
    	if (botTimer!=null) botTimer.cancel();

    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Starts again the timer that onPause stopped: the round's, or BattleBot's in its turn.
    	if (gameState == PREGAME || (gameState == PLAYERMOVE && gameViewOpponent.enableBombing)) {
    		counter.start();
    	} else if (gameState == PLAYERMOVE && botTimer != null) {
    		botTimer.start();
    	}
    }

	private void displayText(String textType, String text) {
		// Each line is stored as "type~text". The list keeps at most 100 lines, dropping the
		// oldest first.
		mConversationCustomAdapter.add(textType + "~" + text);
 		if(mConversationCustomAdapter.getCount()>100) {
 			mConversationCustomAdapter.remove(mConversationCustomAdapter.getItem(0));
 		}
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Statics.BOMB:
				displayText("INFO","You have " + Integer.toString(gameViewOpponent.remainingMoves) + " torpedoes left.");
				break;
			case Statics.NOREMAININGMOVES: // player's turn is over, watch the opponent
				//stop the timer
				if (counter!=null) counter.cancel();
				makeToast("Its BattleBot's turn");
				displayText("STATUS", "BattleBot's turn");
				isTurn = false;

				toggleTurn(isTurn);
				
				// The bot gets one shot per ship it still has afloat.
				gameViewOpponent.remainingMoves = gameViewOpponent.remainingShips();
				//send bots attack
				botGuess();
				break;
			case Statics.NOREMAININGSHIPS: // show game over dialog
				if (botTimer!=null) botTimer.cancel();
				// Any end with bot ships left counts as a loss here; case 0 of playAgain is not
				// reached from this path.
				if(gameViewOpponent.remainingShips() == 0) {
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
			case Statics.SANK: // player sank a bot ship
				displayText("INFO", "You sank BattleBot's " + msg.obj + "!!");
				makeToast(msg.obj +" destroyed");
				break;
			case Statics.DESTROYED: // bot sank a player ship
				
				displayText("INFO", "BattleBot sank your " + msg.obj + "!");
				makeToast(msg.obj +" destroyed");
				// The ship is gone, so drop hunt state and the next bot shot is random.
				lastHit = false;
				sinking = false;
				shipOrientation = 0;
				firstGuess = -1;
				
				break;
				
			default:
				break;
			}
		}
	};

	private void playAgain(int winlosedraw) {
    	if (counter!=null) counter.cancel();

		// QUEUED makes MyCount.onTick do nothing without cancelling itself.
		gameState = QUEUED;
		isTurn = false;

    	// Guards against building and showing the dialog twice if game over is signalled again.
    	if (!dialogGameOver.isShowing()){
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

			default:
				break;
			}
			TextView tvFired = (TextView)dialogGameOver.findViewById(R.id.tvFired);
			TextView tvHitPct = (TextView)dialogGameOver.findViewById(R.id.tvHitPct);
			TextView tvOppFired = (TextView)dialogGameOver.findViewById(R.id.tvOppFired);
			TextView tvOppHitPct = (TextView)dialogGameOver.findViewById(R.id.tvOppHitPct);
			

			Button btnAgain = (Button) dialogGameOver.findViewById(R.id.btnAgain);
			Button btnCancel = (Button) dialogGameOver.findViewById(R.id.btnquit);

			tvOppFired.setText(Integer.toString(gameViewSelf.shotsFired()));
			tvOppHitPct.setText(gameViewSelf.hitPercent());
			
			tvFired.setText(Integer.toString(gameViewOpponent.shotsFired()));
			tvHitPct.setText(gameViewOpponent.hitPercent());

			btnAgain.setOnClickListener(new OnClickListener() {      						
				public void onClick(View v) {
					initializeGame(false);
					dialogGameOver.dismiss();
				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
			    	if (counter!=null) counter.cancel();
					dialogGameOver.dismiss();
				}
			});
	        dialogGameOver.show();
		
		}
	}

	protected void initializeGame(boolean isFirstLoad) {
		// reset
		
		if(!isFirstLoad) {
			// The rotate button is removed from the layout when placement ends. Adding it back
			// while it still has a parent throws, so that case is ignored.
			try {
				mainLayout.addView(mRotateButton);				
			} catch (Exception e) {
				
			}
		}

		// Both boards are reset before the bot places its ships and before the 100 candidate cells
		// are refilled.
		gameViewSelf.initializeBoats();
		gameViewSelf.initializeVariables();
		gameViewOpponent.initializeBoats();
		gameViewOpponent.initializeVariables();

		//adapt turns
		isTurn = true;
		gameState = PREGAME;

		//place bots stuff
		displayText("INFO", "Battlebot positioning ships..");
		gameViewOpponent.placeRandom();

		//reset unguessed array 
		botUnguessed = new ArrayList<Integer>();
		// One entry per cell 0..99; the bot never fires at a cell twice in a game.
		for (int i=0;i<100;i++) {
			botUnguessed.add(i);
		}

		displayText("INFO", "   Battlebot ships anchored.");
		
		displayText("INFO", "You have 1 minute to place your ships");
		displayText("INFO", "You can click the timer to indicate you are done placing ships");

		if (gameViewSelf.getVisibility() != View.VISIBLE) {
			gameViewSelf.setVisibility(View.VISIBLE);
			gameViewOpponent.setVisibility(View.INVISIBLE);
			radarLabel.setText("SELF");
		}
		gameViewSelf.enableMovement = true;
		radarLabel.setVisibility(View.GONE);
		// Plays the hit feedback once at the start of each game.
		hitNotification();
		startCounter();
	}

	private void startCounter() {
		if (counter!=null) counter.cancel();
		counter = null;
		// One-minute round with a 100 ms tick. The pie timer's maximum must match the countdown
		// length.
		counter = new MyCount(GAMEROUNDTIME, 100);
		pieTimer.setMax(GAMEROUNDTIME);
		counter.start();

	}
	
	private class MyCount extends CountDownTimer {
		  public MyCount(long millisInFuture, long countDownInterval) {
		   super(millisInFuture, countDownInterval);
		  }
		  @Override
		  public void onFinish() {
			  // On expiry, PLAYERMOVE passes the turn to the bot and PREGAME ends ship placement.
			  // The PREGAME steps match the timer click handler and must be kept in step with it.
			  switch (gameState) {
			case PLAYERMOVE:
				displayText("INFO", "TIMES UP! its BattleBot's turn");
				isTurn = false;

				toggleTurn(isTurn);
				
				// The bot gets one shot per ship it still has afloat.
				gameViewOpponent.remainingMoves = gameViewOpponent.remainingShips();
				//send bots attack
				botGuess();
				break;
			case PREGAME:
				//hide the rotate button
				gameViewSelf.enableMovement = false;
				// Placement is over, so rotation is no longer offered.
				mainLayout.removeView(mRotateButton);
				mRadarButton.setVisibility(View.VISIBLE);
				radarLabel.setVisibility(View.VISIBLE);
				displayText("STATUS", "Boats anchored. ");
				displayText("INFO", "Click Radar to toggle between your board and BattleBot's board.");
            	toggleTurn(isTurn);
                if (isTurn) {
					gameState = PLAYERMOVE;  //which gives you the right to bomb the opponent
					displayText("INFO", "Your move: click a cell to bomb (" + Integer.toString(gameViewOpponent.remainingMoves) + " torpedos left");
					//set this, so the moves are counted properly...
					gameState = PLAYERMOVE;
					startCounter();  //reset counter to count player moves
                }

				break;
			default:
				break;
			}
		  }
		  @Override
		  public void onTick(long millisUntilFinished) {
			  switch (gameState) {
				case PLAYERMOVE:
					pieTimer.updateMillisRemaining(millisUntilFinished);
					pieTimer.invalidate();
					break;
				case PREGAME:
					pieTimer.updateMillisRemaining(millisUntilFinished);
					pieTimer.invalidate();
					break;
				// Any other state, such as GAMEOVER, cancels the timer on its next tick.
				case QUEUED:
					//do nothing, but no reset
					break;
				default:
					//cancel the timer
					cancel();
				}
		  }
	}
	/**
	 * generate random number between 0 and bound
	 * @param bound the upper boundary, note this is not inclusive
	 * @return the random number generated
	 */
	public static int rand(int bound) {
		// Returns 0..bound-1.
		return rand(0,bound - 1);
	}
	
	
	/**
	 * generate random number between low and high, inclusive
	 * @param low lower bound
	 * @param high upper bound
	 * @return the random number generated
	 */
	public static int rand(int low, int high) {
		// Math.random() is in [0,1), so this yields low..high inclusive. Example: rand(0,3) scales
		// by 4 and truncates to 0..3.
		return (int)(Math.random() * ((high - low) + 1)) + low;
	}

    private void initControls() {
    	mConversationCustomAdapter = new DisplayAdapter(SoloGame.this.getApplication(), R.layout.chatline);
		displayText("STATUS", "Initializing environment...");
		ListView mConversationView = (ListView) findViewById(R.id.in);
		mConversationView.setAdapter(mConversationCustomAdapter);
		mRotateButton = (ImageButton) findViewById(R.id.btnRotate);
		mRadarButton = (RadarButton) findViewById(R.id.btnSwitchViews);
		radarLabel = (TextView) findViewById(R.id.radarLabel);
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		
		gameViewSelf = (DrawView) findViewById(R.id.gameViewSelf);
		gameViewSelf.setHandler(mHandler);
		dialogGameOver = new Dialog(SoloGame.this);
		gameViewOpponent = (DrawView) findViewById(R.id.gameViewOpponent);
		gameViewOpponent.setHandler(mHandler);
		displayText("STATUS", "    Configuring Radars");
		mRadarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                //toggle between own board and opponent board
                if (gameViewSelf.getVisibility() == View.VISIBLE) {
                gameViewSelf.setVisibility(View.INVISIBLE);
                gameViewOpponent.setVisibility(View.VISIBLE);
				mRadarButton.isSelf = false;
                radarLabel.setText("OPPONENT");
                
                
                } else {
                gameViewSelf.setVisibility(View.VISIBLE);
                gameViewOpponent.setVisibility(View.INVISIBLE);
                
				mRadarButton.isSelf = true;
                radarLabel.setText("SELF");
                }
            }
        });
		
		gameViewOpponent.isSelf = false;				
		
		gameViewOpponent.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
					// Returns false so touches still reach the opponent board view.
					return false;
			}
		});
		
		/* set selfview events */
		gameViewSelf.initializeBoats();
		
		gameViewSelf.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false passes the touch on to the board view itself. The rotate button
				// shows only while a ship can be rotated, and the radar button is hidden
				// meanwhile.
				if (gameViewSelf.canRotate()) {		
					mRotateButton.setVisibility(View.VISIBLE);
					mRadarButton.setVisibility(View.INVISIBLE);								
				} else {
					mRotateButton.setVisibility(View.INVISIBLE);			
				}

				return false;
			}
		});		
		
		mRotateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gameViewSelf.rotate();
				gameViewSelf.invalidate();
			}
		});
		
		displayText("STATUS", "   Initialization complete.");

		pieTimer = (PieTimer)findViewById(R.id.ptTimer);
		pieTimer.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Tapping the timer only ends placement early; during play it has no effect.
				if (gameState == PREGAME) {
					if (counter!=null) counter.cancel();
					counter=null;
					gameViewSelf.enableMovement = false;
					mainLayout.removeView(mRotateButton);
					mRadarButton.setVisibility(View.VISIBLE);
					radarLabel.setVisibility(View.VISIBLE);
					displayText("STATUS", "Boats anchored. ");
					displayText("INFO", "Click Radar to toggle between your board and BattleBot's board.");
	            	toggleTurn(isTurn);
	                if (isTurn) {
						gameState = PLAYERMOVE;  //which gives you the right to bomb the opponent
						displayText("INFO", "Your move: click a cell to bomb (You have " + Integer.toString(gameViewOpponent.remainingMoves) + " ships remaining so you get " + Integer.toString(gameViewOpponent.remainingMoves) + " torpedos");
						//set this, so the moves are counted properly...
						gameState = PLAYERMOVE;
						startCounter();  //reset counter to count player moves
	                }
				}
			}
		});
    }
    
    private void hitNotification() {
		if (hitvibrate) {
			// Pattern: no delay, buzz 100 ms, pause 100 ms, buzz 100 ms. -1 means it does not
			// repeat.
			long[] pattern = {0,100,100,100};   
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
			v.vibrate(pattern, -1);
		}
		if (enableSound) {
			if (useGameSound) {
				// Full left/right volume, priority 1, no loop, normal rate.
				sounds.play(soundhit, 1, 1, 1, 0, 1);
			} else {
				// The custom ringtone plays only when game sounds are off and a URI string was
				// saved. An empty string plays nothing.
				if (hitsound.length() > 0 ) {
					Uri uri = Uri.parse(hitsound);
					Ringtone r = RingtoneManager.getRingtone(getApplication(), uri);
					if (r != null) r.play(); // null when the sound is gone
				}
			}
		}
    }
	private void missNotification() {
		if (missvibrate) {
			long[] pattern = {0,100,100,100};   
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
			v.vibrate(pattern, -1);
		}
		if (enableSound) {
			if (useGameSound) {
				sounds.play(soundmiss, 1, 1, 1, 0, 1);
			} else {
				if (misssound.length() > 0 ) {
					Uri uri = Uri.parse(misssound);
					Ringtone r = RingtoneManager.getRingtone(getApplication(), uri);
					if (r != null) r.play(); // null when the sound is gone
				}
			}
		}
    }
	
	private class BotTimer extends CountDownTimer {
		public BotTimer(long millisInFuture, long countDownInterval) {
			   super(millisInFuture, countDownInterval);
		  }
		  @Override
		  public void onFinish() {
			  // Bot turn: fire, then schedule the next shot through botGuess. Player turn: end the
			  // bot's turn and start the player's timed round.
			  if (!isTurn) {
				  botAttack();
				  botGuess();
			  } else {
				  toggleTurn(isTurn);
				  displayText("INFO", "Your move: click a cell to bomb (" + Integer.toString(gameViewOpponent.remainingMoves) + " torpedos left");
				  gameState = PLAYERMOVE;  //which gives you the right to bomb the opponent
				  startCounter();  //reset counter to count player moves
			  }
			  
		  }
		  @Override
		  public void onTick(long ms) {} //intentionally empty
		  
		/**
		 * get the neighbouring cell of a cell in a direction
		 * @param cellStart
		 * @param direction 0 north, 1 east, 2 south, 3 west
		 * @return -1 if cell not valid
		 */
		private int getCell(int cellStart, int direction) {
			// Cells are numbered row-major on a 10x10 grid, index = y*10 + x. Example: 37 is x=7,
			// y=3, with north 27, east 38, south 47, west 36. Cell 9 has no east neighbour, so -1.
			final int GRID_SIZE = 10;

			int cellX = cellStart % GRID_SIZE;
			int cellY = (cellStart - cellX) / GRID_SIZE;
			int returnCell;
			
			switch (direction) {
			case 0:
				if ((cellY - 1) > -1) {
					returnCell = (((cellY - 1)*10) + cellX);
				} else {
					returnCell = -1;
				}
				break;
			case 1:
				if (cellX+1 < GRID_SIZE) {
					returnCell = ((cellY*10) + cellX + 1);
				} else {
					returnCell = -1;
				}
				break;
			case 2:
				if (cellY+1<GRID_SIZE) {
					returnCell = (((cellY+1)*10) + cellX);
				} else {
					returnCell = -1;
				}
				break;
			case 3:
				if (cellX-1>-1) {
					returnCell = ((cellY*10) + cellX - 1);
				} else {
					returnCell = -1;
				}
				break;

			default:
				//invalid direction
				returnCell = -1;
			}
			return returnCell;		
		}
		
		private void randomGuess() {
			lastHit = false;
			shipOrientation = 0;
			sinking = false;
			// Precondition: botUnguessed must not be empty, because rand(0, -1) returns 0 and
			// get(0) would throw.
			lastGuess = botUnguessed.get(rand(0,botUnguessed.size()-1));
			gameViewSelf.detonateBomb(lastGuess);
			// lastGuess must be set before handleBotBomb, which reads lastGuess rather than its
			// argument. The hunt state cleared above makes a hit here count as a first hit.
			handleBotBomb(lastGuess);
			//remove cell from unguessed.
			botUnguessed.remove(new Integer(lastGuess));
			
			firstGuess = lastGuess;			
		}
		private void botAttack() {
			if(sinking) {				
				// Hunt mode after a hit. Try unguessed neighbours of the last hit that fit the
				// known orientation, then neighbours of the first hit, and only then a random
				// cell. getCell returns -1 off the board, and -1 is never in botUnguessed, so
				// contains() drops those cells.
				ArrayList<Integer> guessArray = new ArrayList<Integer>();  //temporary array to collect candidates
				//if not, analyze last hit, then attack
				if (lastHit) {
					//lastHit is available, so starting from here there are valid guesses
					//add only the ones that have not been guessed yet.

					/*
					 * direction
					 * 0 north,
					 * 1 east,
					 * 2 south,
					 * 3 west
					 */
					
					//valid cell and not previously guessed, north or unknown
					if (   (botUnguessed.contains(getCell(lastGuess, 0)))    &&    ((shipOrientation == 0) || (shipOrientation == -1))    ) {
						guessArray.add(getCell(lastGuess, 0)); 
					}
					//valid cell and not previously guessed, east or unknown
					if (   (botUnguessed.contains(getCell(lastGuess, 1)))    &&    ((shipOrientation == 0) || (shipOrientation == 1))    ) {
						guessArray.add(getCell(lastGuess, 1)); 
					}
					//valid cell and not previously guessed, south or unknown
					if (   (botUnguessed.contains(getCell(lastGuess, 2)))    &&    ((shipOrientation == 0) || (shipOrientation == -1))    ) {
						guessArray.add(getCell(lastGuess, 2)); 
					}
					//valid cell and not previously guessed, west or unknown
					if (   (botUnguessed.contains(getCell(lastGuess, 3)))    &&    ((shipOrientation == 0) || (shipOrientation == 1))    ) {
						guessArray.add(getCell(lastGuess, 3)); 
					}
					
					
					// The line is blocked past the last hit, so go back to the first hit and
					// extend the ship the other way.
					if (guessArray.size() == 0) {
						//get valid neighbors of first hit
						//add only the ones that have not been guessed yet.

						/*
						 * direction
						 * 0 north,
						 * 1 east,
						 * 2 south,
						 * 3 west
						 */
						
						//valid cell and not previously guessed, north or unknown
						if (   (botUnguessed.contains(getCell(firstGuess, 0)))    &&    ((shipOrientation == 0) || (shipOrientation == -1))    ) {
							guessArray.add(getCell(firstGuess, 0)); 
						}
						//valid cell and not previously guessed, east or unknown
						if (   (botUnguessed.contains(getCell(firstGuess, 1)))    &&    ((shipOrientation == 0) || (shipOrientation == 1))    ) {
							guessArray.add(getCell(firstGuess, 1)); 
						}
						//valid cell and not previously guessed, south or unknown
						if (   (botUnguessed.contains(getCell(firstGuess, 2)))    &&    ((shipOrientation == 0) || (shipOrientation == -1))    ) {
							guessArray.add(getCell(firstGuess, 2)); 
						}
						//valid cell and not previously guessed, west or unknown
						if (   (botUnguessed.contains(getCell(firstGuess, 3)))    &&    ((shipOrientation == 0) || (shipOrientation == 1))    ) {
							guessArray.add(getCell(firstGuess, 3)); 
						}
					}
					//choose one of the candidates
					if (guessArray.size() > 0) {
						int i = rand(0,guessArray.size()-1);
						lastGuess = guessArray.get(i);
						gameViewSelf.detonateBomb(lastGuess);
						// The boxed Integer in the remove call below matters: remove(int) would
						// delete by index rather than by cell value.
						handleBotBomb(lastGuess);
						//remove cell from unguessed.
						botUnguessed.remove(new Integer(lastGuess));
					} else {
						//no candidates left
						randomGuess();
					}
				
				} else {
					//last shot missed, try around the first hit
					
					//get valid neighbors of first hit
					//add only the ones that have not been guessed yet.

					/*
					 * direction
					 * 0 north,
					 * 1 east,
					 * 2 south,
					 * 3 west
					 */
					
					//valid cell and not previously guessed, north or unknown
					if (   (botUnguessed.contains(getCell(firstGuess, 0)))    &&    ((shipOrientation == 0) || (shipOrientation == -1))    ) {
						guessArray.add(getCell(firstGuess, 0)); 
					}
					//valid cell and not previously guessed, east or unknown
					if (   (botUnguessed.contains(getCell(firstGuess, 1)))    &&    ((shipOrientation == 0) || (shipOrientation == 1))    ) {
						guessArray.add(getCell(firstGuess, 1)); 
					}
					//valid cell and not previously guessed, south or unknown
					if (   (botUnguessed.contains(getCell(firstGuess, 2)))    &&    ((shipOrientation == 0) || (shipOrientation == -1))    ) {
						guessArray.add(getCell(firstGuess, 2)); 
					}
					//valid cell and not previously guessed, west or unknown
					if (   (botUnguessed.contains(getCell(firstGuess, 3)))    &&    ((shipOrientation == 0) || (shipOrientation == 1))    ) {
						guessArray.add(getCell(firstGuess, 3)); 
					}
					
					
					
					//choose one of the candidates
					if (guessArray.size() > 0) {
						int i = rand(0,guessArray.size()-1);
						lastGuess = guessArray.get(i);
						gameViewSelf.detonateBomb(lastGuess);
						handleBotBomb(lastGuess);
						//remove cell from unguessed.
						botUnguessed.remove(new Integer(lastGuess));
					} else {
						randomGuess();
					}
				}
			} else {
				randomGuess();
			}
			// Every bot shot uses one move, whichever branch picked the cell.
			gameViewOpponent.remainingMoves--;
		}
	}
	
    /**
     * start the bot timer if there are moves remaining, otherwise switch to player
     */
    private void botGuess() {
		if (botTimer!=null) botTimer.cancel();
		// gameViewOpponent.remainingMoves counts shots for whichever side is moving. The bot fires
		// one shot per BotTimer cycle until it reaches 0. Then isTurn is set and the timer runs
		// once more, so its onFinish hands the turn back to the player.
		if (gameViewOpponent.remainingMoves > 0) {
			// The delay is also the tick interval, so onTick never does useful work and onFinish
			// fires once after 2 s. Without DELAY both values are random in 0..10000 ms.
			botTimer= new BotTimer(DELAY?2000:(rand(0,10000)), DELAY?2000:(rand(0,10000)));
			botTimer.start();
		} else {
			isTurn = true;
			botTimer.start();
		}
    }
    
	private void handleBotBomb(int guess) {
		if (gameViewSelf.touchesBoat(guess)) {
			//its a hit
			if (sinking == false) {
				// First hit on a ship: it becomes the anchor that botAttack falls back to when the
				// cells beside the last hit are used up.
				firstGuess = lastGuess;
			} else {
				//same column as the first hit: search north/south (-1), otherwise east/west (1)
				if (lastGuess % 10 == firstGuess % 10) {
					shipOrientation = -1; 	
				} else {
					shipOrientation = 1; 
				}
			}
			lastHit = true;
			sinking = true;
		} else {
			lastHit = false;
		}
	}

    
	public void toggleTurn(boolean isTurn) {
            if(isTurn) {
                    gameViewOpponent.enableBombing = true;
                    // The player gets one shot per own ship still afloat, and the same field then
                    // counts them down.
                    gameViewOpponent.remainingMoves = gameViewSelf.remainingShips();
					gameState = PLAYERMOVE;
					if (gameViewOpponent.getVisibility() != View.VISIBLE) {
						gameViewOpponent.setVisibility(View.VISIBLE);
						gameViewSelf.setVisibility(View.INVISIBLE);
						radarLabel.setText("OPPONENT");
					}
					mRadarButton.setVisibility(View.VISIBLE);
					mRadarButton.isSelf = true;
					mRadarButton.sweep();
            } else {
				if (gameViewSelf.getVisibility() != View.VISIBLE) {
					gameViewSelf.setVisibility(View.VISIBLE);
					gameViewOpponent.setVisibility(View.INVISIBLE);
					radarLabel.setText("SELF");
				}
				// The player's round timer stops while the bot moves.
				if (counter!=null) counter.cancel();
				mRadarButton.isSelf = false;
				gameViewOpponent.enableBombing = false;
				mRadarButton.sweep();
            }
    }

	private void makeToast(CharSequence toastText) {
		LayoutInflater inflater = getLayoutInflater();
		// The toast uses a custom layout with an icon and the message text.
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
}
