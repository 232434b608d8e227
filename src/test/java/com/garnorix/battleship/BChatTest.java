/*
 * Drives the BChat screen and ServiceBChat under Robolectric against a GameServer on port 6667,
 * with a second chat user scripted over a plain socket. setUp starts the server, logs alice in and
 * out once, and puts bob in the chat room. Each test then opens the chat through Home's button,
 * builds the service from the intent BChat starts, and checks both what alice's screen shows and
 * what bob receives. ServiceBChat keeps its session in static fields, so tearDown quits it and
 * resets those fields, stops the server and restores the default host; otherwise one test's
 * session would carry into the next.
 */
package com.garnorix.battleship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** BChat against the server stand-in; "bob" is a second chat user played over a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class BChatTest {
	private GameServer server;
	private Peer bob;
	private BChat chat;
	private ServiceBChat service;

	/** A chat user at the other end of the server. */
	private static class Peer {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Peer(String name, String password) throws IOException {
			// The 5-second read timeout makes readLine throw SocketTimeoutException when the
			// server stays silent, so a missing reply fails the test instead of hanging it.
			socket = new Socket("127.0.0.1", 6667);
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
			// Sends only name and password, without the type fields ThreadBChat adds; the
			// constructor returns once a LOGGEDIN~ line arrives.
			send("LOGIN~" + name + "~" + password);
			await("LOGGEDIN~");
		}

		void send(String line) {
			// print with an explicit '\n' keeps the line ending fixed, whereas println would use
			// the platform's line separator.
			out.print(line + "\n");
			out.flush();
		}

		/** Reads until a line starting with prefix, returning it; fails on timeout. */
		String await(String prefix) throws IOException {
			String line;
			// Lines with other prefixes are read and dropped, so a later await can never see them;
			// the AssertionError is reached only when the server closes the socket.
			while ((line = in.readLine()) != null) {
				if (line.startsWith(prefix)) return line;
			}
			throw new AssertionError("no " + prefix);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new GameServer(6667, 80);
		server.start();
		// alice is a registered user
		new Peer("alice", "secret").socket.close();
		bob = new Peer("bob", "pw");
		bob.send("JOINBChat~JOINBChat");
		// Waiting for the server's echo of bob's own join means he is in the room before any test
		// opens the app, so alice later sees two users.
		bob.await("USERJOINED~bob");
	}

	@After
	public void tearDown() throws Exception {
		// QuitServer runs only when a session set channels; the static fields are then cleared by
		// hand because they outlive the service object between tests.
		if (ServiceBChat.channels != null) ServiceBChat.QuitServer(false);
		ServiceBChat.channels = null;
		ServiceBChat.SetViewHandler(null, null);
		ServiceBChat.state = 0;
		ServiceBChat.pendingInvite = ServiceBChat.pendingRSVP = ServiceBChat.pendingGameCode = "";
		bob.socket.close();
		server.stop();
		// Puts back the host that unreachableServerReportsTimeout changes.
		ServiceBChat.server = "www.gameserver.example";
	}

	/** Home > Network chat with the stored user, as Home's dialog stores it; Android's part of startService. */
	private void open(String password) {
		PreferenceProvider pp = new PreferenceProvider(RuntimeEnvironment.getApplication());
		pp.setString("userName", "alice");
		pp.setString("password", password);
		// always true on Android 4.0 and later; Robolectric starts it false
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setBackgroundDataSetting(true);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((ImageButton) home.findViewById(R.id.ibNetworkChat)).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BChat.class.getName(), next.getComponent().getClassName());
		chat = Robolectric.buildActivity(BChat.class, next).setup().get();
		// startCommand(0, 1) calls onStartCommand with no flags and start id 1, which is where the
		// service begins connecting.
		service = Robolectric.buildService(ServiceBChat.class, shadowOf(chat).getNextStartedService())
				.create().startCommand(0, 1).get();
	}

	private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Idles the main looper and sleeps 20 ms up to 500 times, about 10 seconds, so messages
		// posted by the connection thread get handled; the final assertTrue names what failed when
		// the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	private void joined() throws Exception {
		// Two entries mean the server's user list, holding alice and bob, has reached alice's
		// screen; bob's await then confirms the server announced her join.
		waitFor("both users listed", () -> users().getAdapter().getCount() == 2);
		bob.await("USERJOINED~alice");
	}

	private ListView users() {
		return (ListView) chat.findViewById(R.id.lvUserList);
	}

	private TextView row(String name) {
		ListView list = users();
		// populateItems makes the list lay out its rows; the loop then pairs adapter item i with
		// child i, which assumes the first row is child 0.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getAdapter().getItem(i).equals(name)) return (TextView) list.getChildAt(i);
		}
		throw new AssertionError(name + " not listed");
	}

	private void assertColour(String name, int colour) {
		assertEquals(name, chat.getColor(colour), row(name).getCurrentTextColor());
	}

	private void click(String name) {
		TextView row = row(name);
		ListView list = users();
		int position = list.indexOfChild(row);
		// Passes the row view, its position and the adapter's id, as a real tap would hand them to
		// the list's item listener.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private void press(int button) {
		// Idling after the click runs whatever the button's listener posted before the test checks
		// the result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean said(String line) {
		ListView lines = (ListView) chat.findViewById(R.id.in);
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			if (lines.getAdapter().getItem(i).equals(line)) return true;
		}
		return false;
	}

	@Test
	public void registeredUserJoinsAndChats() throws Exception {
		open("secret");
		joined();
		// alice's own row is red and a joined user green; a pending invite turns a row yellow in
		// the invite tests.
		assertColour("alice", R.color.red);
		assertColour("bob", R.color.green);

		((EditText) chat.findViewById(R.id.edit_text_out)).setText("hello bob");
		chat.findViewById(R.id.button_send).performClick();
		assertEquals("BCHAT~alice~hello bob", bob.await("BCHAT~"));
		// The line alice sends appears on her own screen as "name: text", in the same form as
		// bob's lines.
		waitFor("own line echoed", () -> said("alice: hello bob"));

		bob.send("BChat~bob~hi alice");
		waitFor("bob's line shown", () -> said("bob: hi alice"));

		// a private message, as the connection thread hands it on, reaches the open screen
		ServiceBChat.processServerMessage("BPRIVMSG~alice~bob~psst");
		waitFor("private message shown", () -> said("Server Message: BPRIVMSG~alice~bob~psst"));
	}

	@Test
	public void reconnectingKeepsTheService() throws Exception {
		open("secret");
		joined();
		// The server must report alice quitting, and the screen must show a second "Logged in..."
		// line, while the service does not stop itself.
		ServiceBChat.reConnect();
		assertEquals("USERQUIT~alice", bob.await("USERQUIT~"));
		ListAdapter lines = ((ListView) chat.findViewById(R.id.in)).getAdapter();
		waitFor("alice logged in again", () -> {
			int logins = 0;
			for (int i = 0; i < lines.getCount(); i++)
				if (lines.getItem(i).equals("Logged in...Joining room...")) logins++;
			return logins == 2;
		});
		assertEquals("USERJOINED~alice", bob.await("USERJOINED~"));
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void inviteAcceptedStartsNetworkGame() throws Exception {
		open("secret");
		joined();
		click("bob");
		press(AlertDialog.BUTTON_POSITIVE); // INVITE
		// Split on '~', the invite reads BINVITE, invitee, inviter, code; the fourth field is the
		// game code the accepted game must carry.
		String[] invite = bob.await("BINVITE~").split("~");
		assertEquals("bob", invite[1]);
		assertEquals("alice", invite[2]);
		assertColour("bob", R.color.yellow);

		// bob's answer puts "accept" where the code was; the started NetworkGame must carry the
		// invite's code and alice's stored login.
		bob.send("BINVITE~alice~bob~accept");
		waitFor("game started", () -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent game = shadowOf(chat).getNextStartedActivity();
		assertEquals(NetworkGame.class.getName(), game.getComponent().getClassName());
		assertEquals(invite[3], game.getStringExtra("gameCode"));
		assertEquals("alice", game.getStringExtra("userName"));
		assertEquals("secret", game.getStringExtra("password"));
	}

	@Test
	public void inviteDeclinedAndCancelled() throws Exception {
		open("secret");
		joined();
		// bob invites, alice declines
		bob.send("BINVITE~alice~bob~abc123");
		// pendingRSVP holds the name of the user whose invite awaits alice's answer.
		waitFor("invite shown", () -> "bob".equals(ServiceBChat.pendingRSVP));
		assertColour("bob", R.color.yellow);
		click("bob");
		press(AlertDialog.BUTTON_NEGATIVE); // DECLINE
		assertEquals("BINVITE~bob~alice~decline", bob.await("BINVITE~"));
		assertColour("bob", R.color.green);

		// alice invites, then cancels
		click("bob");
		press(AlertDialog.BUTTON_POSITIVE); // INVITE
		bob.await("BINVITE~bob~alice~");
		click("bob");
		// The same positive button acts as INVITE while nothing is pending and as CANCEL INVITE
		// once alice's own invite is out; each cancel or decline turns bob's row back to green.
		press(AlertDialog.BUTTON_POSITIVE); // CANCEL INVITE
		assertEquals("BINVITE~bob~alice~cancel", bob.await("BINVITE~"));
		assertColour("bob", R.color.green);

		// bob invites, then cancels
		bob.send("BINVITE~alice~bob~def456");
		waitFor("second invite", () -> "bob".equals(ServiceBChat.pendingRSVP));
		bob.send("BINVITE~alice~bob~cancel");
		waitFor("cancel shown", () -> said("bob cancelled the invitation"));
		assertColour("bob", R.color.green);
	}

	@Test
	public void wrongPasswordAsksToLogIn() throws Exception {
		open("wrong");
		// A wrong stored password makes the screen show a login dialog titled with the server's
		// reason; entering the right password there reconnects and saves it to the preferences.
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertEquals("Login Failed: invalid password", shadowOf(login).getTitle().toString());
		((EditText) login.findViewById(R.id.etpassword)).setText("secret");
		login.findViewById(R.id.btnConnect).performClick();
		joined();
		assertFalse(login.isShowing());
		assertEquals("secret", new PreferenceProvider(chat).getString("password", ""));
	}

	@Test
	public void closeAndMonitorNotifiesOfChat() throws Exception {
		open("secret");
		joined();
		// Back opens the exit alert; its neutral button finishes the screen but leaves the session
		// running.
		chat.onBackPressed();
		press(AlertDialog.BUTTON_NEUTRAL); // Close and Monitor
		assertTrue(chat.isFinishing());

		bob.send("BChat~bob~still there?");
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no chat screen open, bob's line arrives as a notification whose ticker reads "name:
		// text".
		waitFor("notification", () -> shadowOf(nm).size() > 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("bob: still there?", n.tickerText.toString());
	}

	@Test
	public void quitServerEndsSession() throws Exception {
		open("secret");
		joined();
		chat.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE); // Quit Server
		assertTrue(chat.isFinishing());
		assertEquals("USERQUIT~alice", bob.await("USERQUIT~"));
		// Unlike reconnecting, quitting drops the connection thread and the service stops itself.
		assertTrue(ServiceBChat.isThreadNull());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void unreachableServerReportsTimeout() throws Exception {
		ServiceBChat.server = "nowhere.invalid"; // not in the hosts file
		open("secret");
		TextView status = (TextView) chat.findViewById(R.id.tvStatus);
		// Resolving the host fails inside ThreadBChat's connect, which posts the timeout notice;
		// the status then reads "Error: not connected." and the service no longer holds a thread.
		waitFor("timeout shown", () -> "Error: not connected.".contentEquals(status.getText()));
		assertTrue(ServiceBChat.isThreadNull());
	}
}
