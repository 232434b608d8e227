/*
 * Tests the solo game against the built-in bot under Robolectric, touching the two DrawView boards
 * at cell centres and moving time forward on the main looper's clock. Setup draws the whole window
 * once so that the boards get their size. Cases cover moving and rotating a ship until the timer
 * anchors the fleet, the time limit running out, a full game to the game-over dialog and a
 * restart, and the bot's aim after a hit. They also cover turn handover on timeout and across
 * pauses, an unplayable custom sound, and the hit marker painted over a ship.
 */
package com.garnorix.battleship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SoloGameTest {
	private ActivityController<SoloGame> controller;
	private SoloGame game;
	private DrawView self, bot;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(SoloGame.class).setup();
		game = controller.get();
		// the screen draws once, which sizes the boards and builds the radar's sweep
		View root = game.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		self = (DrawView) game.findViewById(R.id.gameViewSelf);
		bot = (DrawView) game.findViewById(R.id.gameViewOpponent);
	}

	private static void touch(DrawView view, int action, int cell) {
		// Integer division happens before the float is stored: a height of 410 gives size 40.0, so
		// cell 56 is touched at (260, 220).
		float size = (view.getHeight() - 10) / 10;
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				(cell % 10) * size + size / 2, (cell / 10) * size + size / 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> lines() {
		ListAdapter a = ((ListView) game.findViewById(R.id.in)).getAdapter();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) l.add((String) a.getItem(i));
		return l;
	}

	private List<Integer> botCells() {
		List<Integer> cells = new ArrayList<Integer>();
		for (Boat b : bot.getBoats()) cells.addAll(b.position);
		return cells;
	}

	@Test
	public void shipsMoveAndRotateUntilAnchoredByTheTimer() {
		Boat sub = self.getBoats()[Statics.SUB];
		// The submarine starts on cells 0 and 1, so touching 0 picks it, and the move puts its
		// first cell on 55.
		touch(self, MotionEvent.ACTION_DOWN, 0);
		touch(self, MotionEvent.ACTION_MOVE, 55);
		assertEquals(List.of(55, 56), sub.position);
		// Another down on the moved ship selects it again, which must show the rotate button.
		touch(self, MotionEvent.ACTION_DOWN, 55);
		View rotate = game.findViewById(R.id.btnRotate);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		rotate.performClick();
		// Rotation turns the ship vertical about its first cell, so 56 becomes 65.
		assertEquals(List.of(55, 65), sub.position);
		// onto the carrier's row it keeps its column and takes the row
		touch(self, MotionEvent.ACTION_MOVE, 20);
		// Column 5 is kept and row 2 taken, giving 25 and 35 rather than 20 and 30.
		assertEquals(List.of(25, 35), sub.position);

		game.findViewById(R.id.ptTimer).performClick();
		// After anchoring, the rotate button is gone from the layout, the bot's board takes five
		// shots, and moves on the player's own board are ignored.
		assertNull(rotate.getParent());
		assertEquals(View.VISIBLE, bot.getVisibility());
		assertTrue(bot.enableBombing);
		assertEquals(5, bot.remainingMoves);
		touch(self, MotionEvent.ACTION_MOVE, 0);
		assertEquals(List.of(25, 35), sub.position);
	}

	@Test
	public void timeRunningOutAnchorsTheShips() {
		// 61 s of looper time passes the placement limit without any click on the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(self.enableMovement);
		assertTrue(bot.enableBombing);
		assertTrue(lines().contains("STATUS~Boats anchored. "));
	}

	@Test
	public void aGamePlayedToItsEndAndAgain() {
		game.findViewById(R.id.ptTimer).performClick();
		List<Integer> targets = botCells();
		// The lowest cell no bot ship covers, so the shot is a sure miss.
		int empty = 0;
		while (targets.contains(empty)) empty++;

		touch(bot, MotionEvent.ACTION_UP, empty);
		assertEquals(0, bot.shotsHit());
		assertTrue(lines().contains("INFO~You have 4 torpedoes left."));
		int sub0 = bot.getBoats()[Statics.SUB].position.get(0), sub1 = bot.getBoats()[Statics.SUB].position.get(1);
		touch(bot, MotionEvent.ACTION_UP, sub0);
		touch(bot, MotionEvent.ACTION_UP, sub1);
		assertEquals(2, bot.shotsHit());
		assertTrue(lines().contains("INFO~You sank BattleBot's submarine!!"));
		targets.removeAll(List.of(sub0, sub1));
		// A repeat shot on a cell already hit is not counted, so shots fired stays at 3.
		touch(bot, MotionEvent.ACTION_UP, sub0);
		assertEquals(3, bot.shotsFired());

		// Fires at the remaining ship cells during the player's turns and lets 2 s pass otherwise;
		// 300 rounds bound the loop.
		for (int i = 0; i < 300 && !targets.isEmpty(); i++) {
			if (bot.enableBombing) {
				touch(bot, MotionEvent.ACTION_UP, targets.remove(0));
			} else {
				// BattleBot fires one torpedo every two seconds, one for each of its ships afloat
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			}
		}
		assertTrue(targets.isEmpty());
		assertTrue(lines().contains("STATUS~BattleBot's turn"));
		assertTrue(self.shotsFired() >= 8);

		// The player's shots are counted on the bot's board and shown as tvFired, while the bot's
		// shots, counted on the player's board, are shown as tvOppFired.
		Dialog over = ShadowDialog.getLatestDialog();
		assertTrue(over.isShowing());
		assertEquals("GAME OVER - YOU WON", shadowOf(over).getTitle().toString());
		assertEquals(Integer.toString(bot.shotsFired()), ((TextView) over.findViewById(R.id.tvFired)).getText().toString());
		assertEquals(bot.hitPercent(), ((TextView) over.findViewById(R.id.tvHitPct)).getText().toString());
		assertEquals(Integer.toString(self.shotsFired()), ((TextView) over.findViewById(R.id.tvOppFired)).getText().toString());

		// Play again must close the dialog, clear the counts and return to placement with the
		// rotate button back in the layout.
		over.findViewById(R.id.btnAgain).performClick();
		assertFalse(over.isShowing());
		assertEquals(0, bot.shotsFired());
		assertTrue(self.enableMovement);
		assertEquals(View.VISIBLE, self.getVisibility());
		assertNotNull(game.findViewById(R.id.btnRotate));
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> cells(DrawView view, String name) throws Exception {
		Field f = DrawView.class.getDeclaredField(name);
		f.setAccessible(true);
		// Returns the field's own list object, so the caller sees hits as they are added, for as
		// long as the view keeps the same list.
		return (List<Integer>) f.get(view);
	}

	@Test
	public void battleBotHuntsBesideItsFirstHit() throws Exception {
		game.findViewById(R.id.ptTimer).performClick();
		List<Integer> hits = cells(self, "hits");
		// the player lets each turn run out, so BattleBot keeps firing
		for (int i = 0; i < 5000 && hits.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// until its next hit it fires only around the first one, whose ship reaches a cell beside it
		int first = hits.get(0), second = hits.get(1);
		// Neighbours differ by 10, or by 1 on the same row; 19 and 20 differ by 1 but fail the row
		// check, since 19/10 is 1 and 20/10 is 2.
		assertTrue(first + " then " + second,
				Math.abs(first - second) == 10 || (Math.abs(first - second) == 1 && first / 10 == second / 10));
	}

	/**
	 * Returns the lowest cell not yet taken and marks it taken, so successive calls give distinct
	 * misses.
	 */
	private int emptyCell(List<Integer> taken) {
		int cell = 0;
		while (taken.contains(cell)) cell++;
		taken.add(cell);
		return cell;
	}

	private void waitForPlayersTurn() {
		// Up to 100 half-second steps, after which it must be the player's turn.
		for (int i = 0; i < 100 && !bot.enableBombing; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(bot.enableBombing);
	}

	@Test
	public void timeRunningOutMidTurnGivesBattleBotOneTorpedoPerShip() {
		game.findViewById(R.id.ptTimer).performClick();
		// Two misses leave three of the five torpedoes unused when time runs out.
		List<Integer> taken = botCells();
		touch(bot, MotionEvent.ACTION_UP, emptyCell(taken));
		touch(bot, MotionEvent.ACTION_UP, emptyCell(taken));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(lines().contains("INFO~TIMES UP! its BattleBot's turn"));
		waitForPlayersTurn();
		// its five ships afloat, not the player's three torpedoes left
		assertEquals(5, self.shotsFired());
	}

	@Test
	public void theGameGoesOnAfterAPause() {
		// An early pause and resume must not stop the placement timer.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(lines().contains("STATUS~Boats anchored. "));
		List<Integer> taken = botCells();
		// Five misses use up the whole turn, so play passes to the bot.
		for (int i = 0; i < 5; i++)
			touch(bot, MotionEvent.ACTION_UP, emptyCell(taken));
		assertFalse(bot.enableBombing);
		// paused during BattleBot's turn, it fires the rest when the game resumes
		controller.pause().resume();
		waitForPlayersTurn();
		assertEquals(5, self.shotsFired());
	}

	@Test
	public void aCustomSoundThatIsGoneDoesNotStopTheGame() {
		// Switches from the game's own sounds to two custom content URIs, then calls setUp again
		// so a new activity reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("usegamesound", false).putString("hitsound", "content://media/internal/audio/media/9999")
				.putString("misssound", "content://media/internal/audio/media/9998").commit();
		setUp();
		game.findViewById(R.id.ptTimer).performClick();
		// The shot must still be counted even though those sounds cannot be played.
		touch(bot, MotionEvent.ACTION_UP, emptyCell(botCells()));
		assertEquals(1, bot.shotsFired());
	}

	@Test
	public void aHitOnAnOwnShipShowsOnItsBoard() {
		game.findViewById(R.id.ptTimer).performClick();
		// The switch button flips to the player's own board so that it is shown and drawn.
		game.findViewById(R.id.btnSwitchViews).performClick();
		assertTrue(self.isShown());
		// BattleBot's torpedo on the carrier, which lies on cells 20-24
		self.detonateBomb(21);
		View root = game.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Robolectric keeps what was painted, in order: the marker, painted after the ship, shows over it
		String painted = shadowOf(screen).getDescription();
		// Each cell is size pixels wide, offset by 10 px, so cell 21 (row 2, column 1) begins at
		// (size+10, 2*size+10); the explosion must be painted there after the carrier.
		int size = (self.getHeight() - 10) / 10;
		int carrier = painted.indexOf("drawable/aircraftcarrier"), hit = painted.indexOf("drawable/explosion");
		assertTrue(painted, carrier >= 0 && hit > carrier);
		assertTrue(painted, painted.indexOf("at (" + (size + 10) + "," + (2 * size + 10) + ")", hit) > 0);
	}
}
