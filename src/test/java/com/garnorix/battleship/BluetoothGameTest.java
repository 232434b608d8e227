/*
 * Plays BluetoothGame under Robolectric with the test acting as the other phone. Two shadows
 * record the sockets the game listens on and the UUID it dials, so a test can either connect into
 * a listening socket, making this side player 2, or stand behind the device the game connects to,
 * making it player 1. Peer writes into a socket's input feeder while a daemon thread queues each
 * line the game writes. Every game message is one line: GAMESTATE~ followed by a Base64-encoded
 * serialized GameState. settle and idle pump the main looper while the game's own threads run, and
 * tearDown takes the activity through pause, stop and destroy.
 */
package com.garnorix.battleship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.iharder.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The test plays the other phone over the Robolectric Bluetooth sockets.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BluetoothGameTest.ListeningAdapter.class, BluetoothGameTest.ConnectingDevice.class })
public class BluetoothGameTest {
	// Keeps the server sockets the game listens on, so the test can connect in
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		/**
		 * A copy-on-write list, so an add from the game's thread and reads from the test thread
		 * need no locking; setUp empties it before each test.
		 */
		static final List<BluetoothServerSocket> servers = new CopyOnWriteArrayList<BluetoothServerSocket>();
		static UUID uuid;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID u) throws IOException {
			// Keeps the UUID the game listens under, so a test can check that the game dials the
			// same one.
			uuid = u;
			BluetoothServerSocket s = super.listenUsingRfcommWithServiceRecord(name, u);
			servers.add(s);
			return s;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class ConnectingDevice extends ShadowBluetoothDevice {
		static UUID uuid;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID u) throws IOException {
			// Records the UUID the game connects with before the normal shadow creates the socket.
			uuid = u;
			return super.createRfcommSocketToServiceRecord(u);
		}
	}

	private static final String OTHER = "00:11:22:AA:BB:CC";
	private ActivityController<BluetoothGame> controller;
	private BluetoothGame game;
	private BluetoothAdapter adapter;
	private BluetoothDevice other;
	private Peer peer;

	@Before
	public void setUp() {
		// These static fields outlive each test, so they are reset before every one.
		ListeningAdapter.servers.clear();
		ListeningAdapter.uuid = null;
		ConnectingDevice.uuid = null;
		// Grants the runtime Bluetooth permissions that newer Android versions require for
		// connecting and scanning.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		other = adapter.getRemoteDevice(OTHER);
		shadowOf(other).setName("Other phone");
		// The other phone is bonded and listed as paired, so the device list shows it before any
		// scan.
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(other)));
	}

	@After
	public void tearDown() throws IOException {
		// Null only if a test failed before building the activity.
		if (controller != null)
			controller.pause().stop().destroy();
		if (peer != null)
			peer.hangUp();
	}

	@Test
	public void connectsToAPickedDeviceAndPlaysAGameToTheEnd() throws Exception {
		startGame();
		ShadowActivity.IntentForResult pick = openDeviceList();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// Each paired row reads the device name, a newline, then its address.
		assertEquals("Other phone\n" + OTHER, paired.getAdapter().getItem(0));

		// a scan lists the phones it finds
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:DD:EE:FF");
		shadowOf(found).setName("Found phone");
		// ACTION_FOUND adds the found phone under new devices and DISCOVERY_FINISHED ends the
		// scan; idle lets the list's receiver handle both broadcasts.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListAdapter newDevices = ((ListView) list.findViewById(R.id.new_devices)).getAdapter();
		assertEquals(1, newDevices.getCount());
		assertEquals("Found phone\n00:11:22:DD:EE:FF", newDevices.getItem(0));

		// Tapping the paired row stops discovery and finishes the list with RESULT_OK;
		// receiveResult hands that result to the game as onActivityResult would, and the game
		// connects to the address in it.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(list.isFinishing());
		assertFalse(adapter.isDiscovering());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

		settle(() -> shows("You are player 1"));
		assertTrue(shows("Connected to Other phone"));
		// The game must dial the same UUID it listens on, or two copies of the game could not find
		// each other.
		assertEquals(ListeningAdapter.uuid, ConnectingDevice.uuid);
		// The test takes the socket made for that device and UUID as its own end: what the game
		// writes shows up in its sink, and what Peer writes reaches the game.
		peer = new Peer(other.createRfcommSocketToServiceRecord(ConnectingDevice.uuid));

		// chat both ways
		EditText chat = (EditText) game.findViewById(R.id.chatText);
		chat.setText("Ready?");
		// IME_ACTION_DONE sends the typed text, which arrives at the other phone as a CHAT~ line.
		chat.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("CHAT~Ready?", peer.next());
		peer.send("CHAT~Fire away\n");
		settle(() -> shows("Other phone:  Fire away"));

		// the other board arrives in pieces; this side anchors early and moves first
		String board = line("GAMEBOARD", 0);
		assertTrue(board.length() > 1024);
		// The encoded board is longer than 1024 characters and arrives in two writes, 700
		// characters and then the rest, so the game must join a line across reads before decoding
		// it.
		peer.send(board.substring(0, 700));
		idle();
		peer.send(board.substring(700));
		settle(() -> shows("Received Opponent's board"));
		anchor();
		GameState mine = peer.state();
		assertEquals("GAMEBOARD", mine.getCommand());
		// Boat 1 of this side's board starts at cell 20, which the other phone's first shot hits
		// later.
		assertEquals(20, mine.getBoats()[1].position.get(0).intValue());

		DrawView opponent = (DrawView) game.findViewById(R.id.gameViewOpponent);
		DrawView self = (DrawView) game.findViewById(R.id.gameViewSelf);
		// The sixteen cells covered by the peer's boats at their starting places; a hit on every
		// one of them ends the game.
		int[] ships = { 0, 1, 2, 3, 10, 11, 12, 13, 14, 15, 16, 20, 21, 22, 23, 24 };
		for (int i = 0; i < ships.length; i++) {
			assertTrue(opponent.enableBombing);
			bomb(opponent, ships[i]);
			GameState shot = peer.state();
			assertEquals("BOMB", shot.getCommand());
			assertEquals(ships[i], shot.getCell());
			// Shots with i = 4, 9 and 14 each end a turn of five. The peer then fires one shot and
			// sends DONE: at i == 4 it fires at cell 20, which hits, then at 90 + 9 / 5 = 91 and
			// 90 + 14 / 5 = 92, which miss.
			if (i % 5 == 4) {
				// five ships afloat give five torpedoes a turn
				assertEquals("DONE", peer.state().getCommand());
				assertFalse(opponent.enableBombing);
				// the other phone's turn: one shot (the first hits the carrier), then done
				peer.send(line("BOMB", i == 4 ? 20 : 90 + i / 5) + line("DONE", 0));
				settle(() -> opponent.enableBombing);
			}
		}
		settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog over = ShadowDialog.getLatestDialog();
		assertEquals("GAME OVER - YOU WON", shadowOf(over).getTitle().toString());
		// This side fired 16 times and the peer 3, one of which hit.
		assertEquals("16", ((TextView) over.findViewById(R.id.tvFired)).getText().toString());
		assertEquals("3", ((TextView) over.findViewById(R.id.tvOppFired)).getText().toString());
		assertEquals(1, self.shotsHit());

		// a new game: the other phone is told, and this side places its ships again
		over.findViewById(R.id.btnAgain).performClick();
		// Playing again sends NEWGAME to the peer, closes the dialog, lets this side move its
		// boats again and clears the shots on the opponent board.
		assertEquals("NEWGAME~NEWGAME", peer.next());
		assertFalse(over.isShowing());
		assertTrue(self.enableMovement);
		assertEquals(0, opponent.shotsFired());
	}

	@Test
	public void playerOneAnchoringFirstWaitsForTheOtherBoard() throws Exception {
		startGame();
		ShadowActivity.IntentForResult pick = openDeviceList();
		// Returns the address as the device list would, without opening the list.
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, OTHER));
		settle(() -> shows("You are player 1"));
		peer = new Peer(other.createRfcommSocketToServiceRecord(ConnectingDevice.uuid));

		// Anchoring as player 1 sends the board at once, but bombing stays off until the other
		// board arrives, so a tap on the opponent board fires nothing.
		anchor();
		assertEquals("GAMEBOARD", peer.state().getCommand());
		DrawView opponent = (DrawView) game.findViewById(R.id.gameViewOpponent);
		assertFalse(opponent.enableBombing);
		game.findViewById(R.id.btnSwitchViews).performClick();
		bomb(opponent, 55);
		assertEquals(0, opponent.shotsFired());
		game.findViewById(R.id.btnSwitchViews).performClick(); // back to its own board

		// the other phone's board: its patrol boat lies on 55-56, not on 2-3 where new boats start
		GameState board = new GameState();
		board.setCommand("GAMEBOARD");
		Boat[] boats = new Boat[5];
		for (int i = 0; i < 5; i++)
			boats[i] = new Boat(i);
		boats[4].placeShip(5, 5);
		board.setBoats(boats);
		// When the board arrives, the game turns bombing on and shows the opponent board; then 55
		// hits the moved boat and 2 misses, giving 2 shots fired and 1 hit, so shots are scored
		// against the board that was sent.
		peer.send("GAMESTATE~" + Base64.encodeObject(board) + "\n");
		settle(() -> opponent.enableBombing);
		// the move starts on the other board
		assertTrue(opponent.isShown());
		assertFalse(game.findViewById(R.id.gameViewSelf).isShown());
		assertEquals("OPPONENT", ((TextView) game.findViewById(R.id.radarLabel)).getText().toString());
		bomb(opponent, 55);
		assertEquals(55, peer.state().getCell());
		bomb(opponent, 2);
		assertEquals(2, peer.state().getCell());
		assertEquals(2, opponent.shotsFired());
		assertEquals(1, opponent.shotsHit());
	}

	@Test
	public void anIncomingConnectionMakesThisSidePlayerTwo() throws Exception {
		startGame();
		// deviceConnected has the other phone connect into the game's first listening socket,
		// which makes this side player 2.
		peer = new Peer(shadowOf(ListeningAdapter.servers.get(0)).deviceConnected(other));
		settle(() -> shows("You are player 2"));

		anchor();
		assertEquals("GAMEBOARD", peer.state().getCommand());
		DrawView opponent = (DrawView) game.findViewById(R.id.gameViewOpponent);
		assertFalse(opponent.enableBombing);
		// player 1 sends its board, shoots and hands over the turn, all at once
		peer.send(line("GAMEBOARD", 0) + line("BOMB", 22) + line("DONE", 0));
		// The three messages come in one write; the game must split them into lines and handle
		// them in order, so bombing turns on only after DONE.
		settle(() -> opponent.enableBombing);
		// Player 1's shot at cell 22 lands on one of this side's boats, which start in row 2.
		assertEquals(1, ((DrawView) game.findViewById(R.id.gameViewSelf)).shotsHit());
		bomb(opponent, 55);
		assertEquals(55, peer.state().getCell());

		// the other phone leaves: a notice, and this side listens again
		peer.hangUp();
		// Closing the feeder ends the game's reads; it shows a connection-lost toast and opens a
		// second listening socket.
		settle(() -> "Device connection was lost".equals(toastText()));
		settle(() -> ListeningAdapter.servers.size() == 2);
		assertTrue(shows("Not Connected"));
	}

	@Test
	public void aFailedConnectionIsReportedAndTheGameKeepsListening() throws Exception {
		startGame();
		// the other phone does not answer
		other.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		ShadowActivity.IntentForResult pick = openDeviceList();
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, OTHER));
		// A failed connect gives a toast and no player number, yet the listening socket still
		// takes the other phone afterwards.
		settle(() -> "Unable to connect device".equals(toastText()));
		assertFalse(shows("You are player"));
		peer = new Peer(shadowOf(ListeningAdapter.servers.get(0)).deviceConnected(other));
		settle(() -> shows("You are player 2"));
	}

	@Test
	public void tappingTheTimerBeforeAConnectionAnchorsNothing() throws Exception {
		startGame();
		anchor();
		// Before any connection the timer tap anchors nothing and the rotate button stays on
		// screen.
		assertFalse(shows("Boats anchored"));
		assertNotNull(game.findViewById(R.id.btnRotate));
		peer = new Peer(shadowOf(ListeningAdapter.servers.get(0)).deviceConnected(other));
		settle(() -> shows("You are player 2"));
		assertTrue(((DrawView) game.findViewById(R.id.gameViewSelf)).enableMovement);
		anchor();
		// Once connected, the same tap sends the board and removes the rotate button.
		assertEquals("GAMEBOARD", peer.state().getCommand());
		assertNull(game.findViewById(R.id.btnRotate));
	}

	// Sent in place of a game state: reading it would run its readObject
	static class Stranger implements java.io.Serializable {
		static volatile boolean read;

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			read = true;
		}
	}

	@Test
	public void aLineThatHoldsNoGameStateIsRefused() throws Exception {
		startGame();
		peer = new Peer(shadowOf(ListeningAdapter.servers.get(0)).deviceConnected(other));
		settle(() -> shows("You are player 2"));
		Stranger.read = false;
		// Any class other than GameState must be refused before it is deserialized: Stranger.read
		// stays false, a toast reports the error, and the next valid line is still handled.
		peer.send("GAMESTATE~" + Base64.encodeObject(new Stranger()) + "\n");
		settle(() -> "OOPS: Error getting gameState from service".equals(toastText()));
		assertFalse(Stranger.read);
		// the game goes on with the board that follows
		peer.send(line("GAMEBOARD", 0));
		settle(() -> shows("Received Opponent's board"));
	}

	@Test
	public void refusingBluetoothEndsTheScreen() {
		// With Bluetooth off the game asks to enable it; cancelling finishes the screen with a
		// toast and opens no listening socket.
		shadowOf(adapter).setEnabled(false);
		controller = Robolectric.buildActivity(BluetoothGame.class).setup();
		game = controller.get();
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(game.isFinishing());
		assertEquals("You must allow Bluetooth to be enabled to play a Bluetooth game.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(ListeningAdapter.servers.isEmpty());
	}

	private void startGame() {
		controller = Robolectric.buildActivity(BluetoothGame.class).setup();
		game = controller.get();
		// startGame returns once the game listens on exactly one socket.
		settle(() -> ListeningAdapter.servers.size() == 1);
	}

	private ShadowActivity.IntentForResult openDeviceList() {
		shadowOf(game).clickMenuItem(R.id.scan);
		ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		return pick;
	}

	// The radar builds its sweep when first drawn, and Robolectric draws nothing: draw it as the screen would
	private void anchor() {
		game.findViewById(R.id.btnSwitchViews).draw(new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
		game.findViewById(R.id.ptTimer).performClick();
	}

	private void bomb(DrawView board, int cell) {
		// The cell side is (height - 10) / 10 pixels and the touch goes to the cell's centre; for
		// example a height of 510 gives size 50, and cell 23 is touched at (175, 125).
		int size = (board.getHeight() - 10) / 10;
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				(cell % 10) * size + size / 2f, (cell / 10) * size + size / 2f, 0));
		idle();
	}

	private boolean shows(String text) {
		ListAdapter lines = ((ListView) game.findViewById(R.id.in)).getAdapter();
		// Matches with contains, so a fragment such as "You are player" finds either player
		// number.
		for (int i = 0; i < lines.getCount(); i++)
			if (((String) lines.getItem(i)).contains(text))
				return true;
		return false;
	}

	private static String toastText() {
		// The game's toasts carry a view, so the text is read from its R.id.text child; null when
		// there is no toast or no view.
		if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null)
			return null;
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	// A board of boats where new boats start, a bomb on a cell, or the end of a turn
	private static String line(String command, int cell) throws IOException {
		GameState gs = new GameState();
		gs.setCommand(command);
		gs.setCell(cell);
		if (command.equals("GAMEBOARD")) {
			Boat[] boats = new Boat[5];
			for (int i = 0; i < 5; i++)
				boats[i] = new Boat(i);
			gs.setBoats(boats);
		}
		// One message per line, in the form Peer.state decodes.
		return "GAMESTATE~" + Base64.encodeObject(gs) + "\n";
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void settle(BooleanSupplier done) {
		// Checks the condition, then idles and sleeps 20 ms, up to 250 times (about 5 seconds),
		// before failing the test.
		for (int i = 0; i < 250; i++) {
			if (done.getAsBoolean())
				return;
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	// The other phone: writes into the socket and collects the lines this side writes
	private static class Peer {
		private final OutputStream out;
		private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		private final Thread reader;

		Peer(BluetoothSocket socket) {
			// The feeder is what the game reads from this socket and the sink is what it writes;
			// the reader thread queues the game's lines as they arrive.
			out = shadowOf(socket).getInputStreamFeeder();
			final BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
			reader = new Thread(() -> {
				try {
					for (String l; (l = in.readLine()) != null;)
						lines.add(l);
				} catch (IOException e) {
				}
			});
			// A daemon thread, so a reader still blocked after a test cannot keep the JVM running.
			reader.setDaemon(true);
			reader.start();
		}

		void send(String text) throws IOException {
			out.write(text.getBytes());
			out.flush();
		}

		String next() {
			String[] l = new String[1];
			// The one-element array carries the polled line out of the lambda; next fails through
			// settle when no line arrives in time.
			settle(() -> (l[0] = lines.poll()) != null);
			return l[0];
		}

		GameState state() throws Exception {
			String[] parts = next().split("~");
			assertEquals("GAMESTATE", parts[0]);
			// Standard Base64 has no '~' in its alphabet, so parts[1] is the whole payload.
			return (GameState) Base64.decodeToObject(parts[1]);
		}

		void hangUp() throws IOException {
			// Closing the feeder gives the game end of stream on its reads.
			out.close();
			reader.interrupt();
		}
	}
}
