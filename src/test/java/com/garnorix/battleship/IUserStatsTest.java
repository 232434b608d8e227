/*
 * Tests the ranked statistics list against a GameServer started in the test on game port 6667 and
 * stats port 80. Results are fed over the game port by logging players in and sending serialized
 * EndBattleshipGame records. The activity's list is then checked page by page, with scrolling
 * driven by synthetic touch drags. The progress dialog is read from the private m_ProgressDialog
 * field by reflection, and waits pump the main looper so background results are delivered. Further
 * cases cover a server that is down and a screen recreated while its request is still pending.
 */
package com.garnorix.battleship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import net.iharder.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IUserStatsTest {
	/**
	 * 24 players fill one page of 20 rows and a second page of 4.
	 */
	private static final int PLAYERS = 24;

	@Test
	public void showsRankedPagesFromServer() throws Exception {
		GameServer server = new GameServer(6667, 80);
		server.start();
		try {
			// player i: i%4 wins and 1+i%3 losses, 30 shots and 10+i hits a game
			for (int i = 0; i < PLAYERS; i++) {
				sendResults(i);
			}
			int games = 0;
			// Player i plays i%4 won games plus 1+i%3 lost ones; for i=5 that is 1+3=4. The
			// server's result count must reach the sum before the screen opens.
			for (int i = 0; i < PLAYERS; i++) games += i % 4 + 1 + i % 3;
			final int expected = games;
			waitFor(() -> server.results().size() == expected);

			IUserStats stats = Robolectric.buildActivity(IUserStats.class).setup().get();
			ListView list = stats.getListView();
			waitFor(() -> !dialog(stats).isShowing());
			assertEquals(20, list.getAdapter().getCount());
			checkRows(list, 1);

			// a drag to the end of the list fetches the next page when it stops
			dragToEnd(list);
			// Both conditions are needed because the dialog may still read as closed before the
			// next fetch begins; the count must also grow.
			waitFor(() -> !dialog(stats).isShowing() && list.getAdapter().getCount() > 20);
			assertEquals(PLAYERS, list.getAdapter().getCount());
			dragToEnd(list);
			// After the second drag, the last visible row holds rank 24, so the first visible row
			// is 24 minus the child count plus one; with 6 rows that is rank 19.
			checkRows(list, PLAYERS - list.getChildCount() + 1);
			assertEquals(Integer.toString(PLAYERS), text(list.getChildAt(list.getChildCount() - 1), R.id.tvRank));

			// past the end: nothing more is added
			waitFor(() -> !dialog(stats).isShowing());
			assertEquals(PLAYERS, list.getAdapter().getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void serverDownClosesDialogAndLeavesListEmpty() throws Exception {
		IUserStats stats = Robolectric.buildActivity(IUserStats.class).setup().get();
		assertNotNull("no progress dialog", dialog(stats));
		waitFor(() -> !dialog(stats).isShowing());
		assertEquals(0, stats.getListView().getAdapter().getCount());
		assertEquals(0, stats.getListView().getCount());
	}

	@Test
	public void aScreenMadeAgainShowsItsOwnDialog() throws Exception {
		// a server that takes the request and does not answer yet
		try (ServerSocket slow = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			ActivityController<IUserStats> first = Robolectric.buildActivity(IUserStats.class).setup();
			ProgressDialog shown = dialog(first.get());
			assertTrue(shown.isShowing());
			// turned, the screen is made again
			first.pause().stop().destroy();
			// Destroying the first screen must dismiss its dialog, and the new screen must show a
			// different dialog instance.
			assertFalse(shown.isShowing());
			IUserStats again = Robolectric.buildActivity(IUserStats.class).setup().get();
			assertNotSame(shown, dialog(again));
			assertTrue(dialog(again).isShowing());
		}
	}

	/**
	 * Logs player i in with its own game code and expects QUEUED, then sends i%4 winning games
	 * followed by the losing ones, each with 30 shots and 10+i hits. The final readLine blocks
	 * until the server answers QUIT or closes the stream.
	 */
	private static void sendResults(int i) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 6667)) {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out.print("LOGIN~player" + i + "~pw~GAME~code" + i + "\n");
			out.flush();
			assertTrue(in.readLine().startsWith("LOGGEDIN~"));
			assertEquals("QUEUED", in.readLine());
			for (int g = 0; g < i % 4 + 1 + i % 3; g++) {
				EndBattleshipGame end = new EndBattleshipGame();
				end.win = g < i % 4;
				end.shotsFired = 30;
				end.shotsHit = 10 + i;
				out.print("ENDGAME~" + Base64.encodeObject(end) + "\n");
			}
			out.print("QUIT\n");
			out.flush();
			in.readLine();
		}
	}

	/**
	 * The rows on the screen, below the banner and each with a height, show ranks from the given
	 * one on, wins descending then losses ascending, with each player's figures.
	 */
	private static void checkRows(ListView list, int firstRank) {
		assertTrue("list not on the screen", list.getTop() > 0 && list.getHeight() > 0
				&& list.getBottom() <= list.getRootView().getHeight());
		assertTrue("no rows shown", list.getChildCount() > 3);
		// Starting from MAX_VALUE wins and 0 losses lets the first row pass the order check.
		int lastWins = Integer.MAX_VALUE, lastLosses = 0;
		for (int r = 0; r < list.getChildCount(); r++) {
			View row = list.getChildAt(r);
			assertTrue("row without a height", row.getHeight() > 0 && row.getTop() < list.getHeight());
			String name = text(row, R.id.tvUsername);
			assertTrue(name, name.startsWith("player"));
			// The digits after "player" give the index, from which every figure is recomputed;
			// player7 has 3 wins, 2 losses and 17.0 hits.
			int i = Integer.parseInt(name.substring(6));
			int wins = Integer.parseInt(text(row, R.id.tvWins));
			int losses = Integer.parseInt(text(row, R.id.tvLosses));
			assertEquals(Integer.toString(firstRank + r), text(row, R.id.tvRank));
			assertEquals(i % 4, wins);
			assertEquals(1 + i % 3, losses);
			assertEquals("30.0", text(row, R.id.tvAvgShots));
			assertEquals((10 + i) + ".0", text(row, R.id.tvAvgHits));
			assertTrue(wins < lastWins || (wins == lastWins && losses >= lastLosses));
			lastWins = wins;
			lastLosses = losses;
		}
	}

	/** Drags the list upwards slowly, as a finger does, at least once and until its last row is on the screen. */
	private static void dragToEnd(ListView list) {
		int n = 0;
		do {
			// Each drag runs from 10 px above the bottom to 10 px below the top in ten steps 100
			// ms apart, lifting at 1100 ms; at most five drags are made.
			float x = list.getWidth() / 2f, y = list.getHeight() - 10;
			long t = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int step = 1; step <= 10; step++) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100, MotionEvent.ACTION_MOVE, x, y - step * (y - 10) / 10, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
		} while (++n < 5 && list.getLastVisiblePosition() < list.getCount() - 1);
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Field dialogField() throws Exception {
		// This name must match the private field in IUserStats; if it is renamed, every dialog
		// lookup here fails.
		Field f = IUserStats.class.getDeclaredField("m_ProgressDialog");
		f.setAccessible(true);
		return f;
	}

	private static ProgressDialog dialog(IUserStats stats) {
		try {
			return (ProgressDialog) dialogField().get(stats);
		} catch (Exception e) {
			// Rethrown unchecked so dialog() can be called inside BooleanSupplier lambdas, which
			// cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper (where onPostExecute lands) until the condition holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 10 s, sleeping 20 ms between looper runs.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
