/*
 * Runs NetworkGame end to end against a GameServer on port 6667, with the test logged in over its
 * own socket as the other player. Each case reaches the game through Home's login dialog, then
 * builds ServiceBattleShip from the service intent the game started. Moves travel both ways as
 * GAMESTATE~ lines that carry a Base64-serialized GameState. Waits pump the main looper until a
 * text appears in the game's message list. Teardown closes the socket, destroys the activity,
 * stops the service thread and resets the service's static state, so no pairing leaks into the
 * next test.
 */
package com.garnorix.battleship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.iharder.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One NetworkGame against the server stand-in, the test playing the other player over a socket.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkGameTest {
	private GameServer server;
	/**
	 * Kept so teardown can destroy the activity that open() built.
	 */
	private ActivityController<NetworkGame> controller;
	private NetworkGame game;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	@Before
	public void startServer() throws Exception {
		// the stats port is not used here
		server = new GameServer(6667, 0);
		server.start();
	}

	@After
	public void stopAll() throws Exception {
		// The socket is null when a test never logged in or has already closed it itself.
		if (socket != null)
			socket.close();
		if (controller != null)
			controller.destroy();
		ServiceBattleShip.stopThread();
		ServiceBattleShip.state = 0;
		ServiceBattleShip.userId = "";
		server.stop();
	}

	@Test
	public void playsAGameWithTheOtherPlayer() throws Exception {
		open("alice", "secret", "g1");
		waitFor("alice queued", () -> shown("Waiting for an opponent"));
		login("bob", "g1");
		// The app's player logged in first and got id 1, so the socket login gets 2 and is then
		// told whom it joined.
		assertEquals("LOGGEDIN~2", read());
		assertEquals("GUEST~alice", read());
		waitFor("alice hosting", () -> shown("Playing bob, you move first"));
		assertEquals("1", ServiceBattleShip.userId);
		drawRadar();

		// boards both ways: bob's patrol boat lies on 55-56, alice keeps the start positions
		Boat[] boats = new Boat[5];
		for (int i = 0; i < 5; i++)
			boats[i] = new Boat(i);
		boats[4].placeShip(5, 5);
		GameState board = state("GAMEBOARD", 0);
		board.setBoats(boats);
		send(board);
		waitFor("bob's board", () -> shown("Received bob's board"));
		// Clicking the timer anchors the app's fleet and sends its board, which the socket reads
		// next.
		game.findViewById(R.id.ptTimer).performClick();
		GameState aliceBoard = readState("GAMEBOARD");
		assertEquals(Arrays.asList(0, 1), aliceBoard.getBoats()[0].position);
		assertEquals(Arrays.asList(20, 21, 22, 23, 24), aliceBoard.getBoats()[1].position);

		// alice: five torpedoes (one per ship), a hit, a hit that sinks, misses, then bob's turn
		DrawView opponent = (DrawView) game.findViewById(R.id.gameViewOpponent);
		fire(55, 56, 99, 98, 97);
		assertTrue(shown("You sank bob's patrol boat!!"));
		assertEquals(2, opponent.shotsHit());
		assertFalse(opponent.enableBombing);

		// bob: sinks the submarine, misses, chats, passes the turn
		send(state("BOMB", 0));
		send(state("BOMB", 1));
		send(state("BOMB", 99));
		out.print("CHAT~hello alice\n");
		out.flush();
		send(state("DONE", 0));
		waitFor("alice's second turn", () -> opponent.enableBombing);
		DrawView self = (DrawView) game.findViewById(R.id.gameViewSelf);
		assertTrue(shown("bob sank your submarine!"));
		assertTrue(shown("bob:  hello alice"));
		assertEquals(3, self.shotsFired());
		assertEquals(2, self.shotsHit());
		// Four torpedoes, one for each ship still afloat after the sinking.
		assertEquals(4, opponent.remainingMoves);

		EditText chat = (EditText) game.findViewById(R.id.chatText);
		chat.setText("hi bob");
		// IME_ACTION_DONE on the chat field sends its text as a CHAT line.
		chat.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("CHAT~hi bob", read());

		// Four shots for four ships bring the app's total to 9; cell 0 lies on the socket player's
		// unmoved first boat.
		fire(96, 95, 94, 0);

		// bob sinks the rest of alice's fleet
		for (int cell : new int[] {2, 3, 10, 11, 12, 13, 14, 15, 16, 20, 21, 22, 23, 24})
			send(state("BOMB", cell));
		waitFor("game over", () -> ShadowDialog.getLatestDialog() != null
				&& "GAME OVER - YOU LOST".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		Dialog over = ShadowDialog.getLatestDialog();
		assertEquals("9", ((TextView) over.findViewById(R.id.tvFired)).getText().toString());
		// The app fired 5 then 4, for 9. The socket side bombed 0, 1 and 99, then 14 more cells,
		// for 17.
		assertEquals("17", ((TextView) over.findViewById(R.id.tvOppFired)).getText().toString());

		// Only the app's result is expected, because the socket side reports none.
		waitFor("alice's result", () -> !server.results().isEmpty());
		List<GameServer.Result> results = server.results();
		assertEquals(1, results.size());
		assertEquals("alice", results.get(0).userName);
		EndBattleshipGame result = results.get(0).game;
		assertEquals(1, result.userId);
		assertFalse(result.win);
		assertEquals(9, result.shotsFired);
		assertEquals(3, result.shotsHit);
		// Of the 17 bombs only 99 missed, leaving 16 hits; the app's 3 hits are 55, 56 and 0.
		assertEquals(17, result.oppShotsFired);
		assertEquals(16, result.oppShotsHit);

		over.findViewById(R.id.btnquit).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void refusedLoginReturnsHome() throws Exception {
		// The socket logs in with password "right" first, so the app's later login under the same
		// name with "wrong" must be refused.
		login("carol", "g2");
		assertEquals("LOGGEDIN~1", read());
		// Cleared so teardown does not close the socket a second time.
		socket.close();
		socket = null;

		open("carol", "wrong", "g2");
		waitFor("login refused", () -> game.isFinishing());
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertTrue(text.getText().toString().contains("wrong password"));
	}

	@Test
	public void opponentQuittingEndsTheGame() throws Exception {
		login("dave", "g3");
		assertEquals("LOGGEDIN~1", read());
		assertEquals("QUEUED", read());
		open("erin", "secret", "g3");
		// The socket player was queued first, so the app's login hosts and the socket is told
		// HOSTING with the app's user name.
		assertEquals("HOSTING~erin", read());
		waitFor("erin paired", () -> shown("Playing dave, dave moves first"));
		// a guess line, as the connection thread hands it on, is no quit
		ServiceBattleShip.processServerMessage("GUESS~12");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowToast.showedCustomToast("dave quit the game", R.id.text));

		// A QUIT line from the opponent must bring up the GAME OVER dialog while the activity
		// stays open.
		out.print("QUIT~bye\n");
		out.flush();
		waitFor("game over", () -> ShadowDialog.getLatestDialog() != null
				&& "GAME OVER".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		assertTrue(shown("Opponent disconnected or quit"));
		assertFalse(game.isFinishing());
	}

	@Test
	public void backQuitsAndTheOpponentIsTold() throws Exception {
		login("fay", "g4");
		assertEquals("LOGGEDIN~1", read());
		assertEquals("QUEUED", read());
		open("gus", "secret", "g4");
		assertEquals("HOSTING~gus", read());
		waitFor("gus paired", () -> shown("Playing fay"));

		// Back asks for confirmation; the positive button finishes the game, the socket receives
		// OPPDISCONNECT, and the service state becomes -1.
		game.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		assertEquals("OPPDISCONNECT", read());
		assertEquals(-1, ServiceBattleShip.state);

		// once the connection thread has ended, the closing screen shows no drop and no game over
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof ThreadConnThread)
				t.join(10000);
		// The connection threads have been joined with up to 10 s each, so this looper run
		// delivers whatever they posted before ending.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown("Not Connected"));
		assertFalse(ShadowToast.showedCustomToast("Not connected to the game server", R.id.text));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(String.valueOf(shadowOf(d).getTitle()).startsWith("GAME OVER"));
	}

	@Test
	public void aDroppedLineIsReported() throws Exception {
		open("ivy", "secret", "g5");
		waitFor("ivy queued", () -> shown("Waiting for an opponent"));
		server.stop();
		waitFor("the drop", () -> shown("Not Connected"));
		assertTrue(ShadowToast.showedCustomToast("Not connected to the game server", R.id.text));
	}

	@Test
	public void anUnreachableServerIsReported() throws Exception {
		server.stop();
		open("hal", "secret", "");
		waitFor("no server", () -> shown("Unable to reach the game server"));
	}

	// Logs in through Home's dialog (Enter in the password field) and starts the game and service
	private void open(String user, String password, String code) {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setBackgroundDataSetting(true);
		home.findViewById(R.id.ibNetwork).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etusername)).setText(user);
		((EditText) dialog.findViewById(R.id.etgameCode)).setText(code);
		EditText pw = (EditText) dialog.findViewById(R.id.etpassword);
		pw.setText(password);
		// Down and up are both sent, making a full key press on Enter.
		pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Home only records the game's intent. The test builds NetworkGame from that intent, then
		// creates the service the game asked for and starts it with startId 1.
		Intent intent = shadowOf(home).getNextStartedActivity();
		controller = Robolectric.buildActivity(NetworkGame.class, intent).setup();
		game = controller.get();
		Robolectric.buildService(ServiceBattleShip.class, shadowOf(game).getNextStartedService())
				.create().startCommand(0, 1);
	}

	private void login(String user, String code) throws Exception {
		socket = new Socket("127.0.0.1", 6667);
		// A 10 s read timeout makes a missing server line fail the test instead of hanging it.
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// No auto-flush, so every print is followed by an explicit flush.
		out = new PrintWriter(socket.getOutputStream());
		out.print("LOGIN~" + user + "~right~GAME~" + code + "\n");
		out.flush();
	}

	private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms give about 10 s before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	private boolean shown(String text) {
		// R.id.in is the game's message list; every item is a String, matched here by substring.
		ListAdapter lines = ((ListView) game.findViewById(R.id.in)).getAdapter();
		for (int i = 0; i < lines.getCount(); i++) {
			if (((String) lines.getItem(i)).contains(text))
				return true;
		}
		return false;
	}

	// The radar's animation is made on its first draw, as the screen would do
	private void drawRadar() {
		View radar = game.findViewById(R.id.btnSwitchViews);
		radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	// Alice bombs the cells; each shot reaches bob, and the last one ends her turn
	private void fire(int... cells) throws Exception {
		DrawView opponent = (DrawView) game.findViewById(R.id.gameViewOpponent);
		// Each touch lands at a cell centre. With size 40, cell 56 is touched at x 6*40+20=260 and
		// y 5*40+20=220.
		int size = (opponent.getHeight() - 10) / 10;
		for (int cell : cells) {
			// A lone ACTION_UP fires the shot, and the socket must then receive a BOMB for the
			// same cell.
			opponent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
					(cell % 10) * size + size / 2, (cell / 10) * size + size / 2, 0));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(cell, readState("BOMB").getCell());
		}
		readState("DONE");
	}

	private GameState state(String command, int cell) {
		GameState gs = new GameState();
		gs.setCommand(command);
		gs.setCell(cell);
		return gs;
	}

	private void send(GameState gs) throws Exception {
		out.print("GAMESTATE~" + Base64.encodeObject(gs) + "\n");
		out.flush();
	}

	private String read() throws Exception {
		return in.readLine();
	}

	private GameState readState(String command) throws Exception {
		// Expects "GAMESTATE~" followed by Base64 text; any other prefix fails the first
		// assertion.
		String[] line = read().split("~");
		assertEquals("GAMESTATE", line[0]);
		GameState gs = (GameState) Base64.decodeToObject(line[1]);
		assertEquals(command, gs.getCommand());
		return gs;
	}
}
