/*
 * Drives the home screen's image buttons under Robolectric and checks which activity each one
 * starts, using the shadow's record of started intents. Most buttons start their screen at once.
 * The Bluetooth button first shows a how-to dialog, whose positive button starts the game. The
 * network button opens a login dialog that refuses a blank password, passes its three fields as
 * extras and saves the user name. With no active network, the network button only shows a toast
 * and neither network button starts anything.
 */
package com.garnorix.battleship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Home home;
	private ConnectivityManager cm;

	@Before
	public void setUp() {
		home = Robolectric.buildActivity(Home.class).setup().get();
		cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a phone of today always answers true here
		shadowOf(cm).setBackgroundDataSetting(true);
	}

	/**
	 * Runs pending main-thread work after the click and returns the next started intent, or null
	 * when the click started nothing; each call takes one intent off the shadow's queue.
	 */
	private Intent click(int id) {
		((ImageButton) home.findViewById(id)).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * The latest toast's view must hold a TextView with the app's R.id.text id; if it does not,
	 * the lookup yields null and this throws.
	 */
	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void eachButtonStartsItsScreen() {
		assertEquals(EditPreferences.class.getName(), click(R.id.ibSettings).getComponent().getClassName());
		assertEquals(SoloGame.class.getName(), click(R.id.ibSolo).getComponent().getClassName());
		assertEquals(IUserStats.class.getName(), click(R.id.ibStats).getComponent().getClassName());
		assertEquals(BChat.class.getName(), click(R.id.ibNetworkChat).getComponent().getClassName());

		// Bluetooth starts nothing directly; its intent only appears after the dialog's positive
		// button is pressed and the looper runs.
		assertNull(click(R.id.ibBluetooth));
		AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("How to play", shadowOf(howTo).getTitle().toString());
		howTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(BluetoothGame.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void networkDialogStartsTheGameWithItsFields() {
		assertNull(click(R.id.ibNetwork));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnHelpGameCode).performClick();
		assertEquals("Game Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		((EditText) dialog.findViewById(R.id.etusername)).setText("amy");
		((EditText) dialog.findViewById(R.id.etpassword)).setText("");
		((Button) dialog.findViewById(R.id.btnConnect)).performClick();
		// A blank password is refused before anything starts, so the intent queue checked next is
		// empty.
		assertEquals("Password may not be blank", toastText());
		assertNull(shadowOf(home).getNextStartedActivity());

		// The button is clicked again and the latest dialog is fetched afresh, this time with all
		// three fields filled.
		click(R.id.ibNetwork);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etusername)).setText("amy");
		((EditText) dialog.findViewById(R.id.etpassword)).setText("secret");
		((EditText) dialog.findViewById(R.id.etgameCode)).setText("g1");
		((Button) dialog.findViewById(R.id.btnConnect)).performClick();
		Intent game = shadowOf(home).getNextStartedActivity();
		assertEquals(NetworkGame.class.getName(), game.getComponent().getClassName());
		assertEquals("amy", game.getStringExtra("userName"));
		assertEquals("secret", game.getStringExtra("password"));
		assertEquals("g1", game.getStringExtra("gameCode"));
		// The user name must also be saved through PreferenceProvider under the key userName.
		assertEquals("amy", new PreferenceProvider(home).getString("userName", ""));
	}

	@Test
	public void withoutANetworkTheNetworkButtonOnlyShowsANotice() {
		// A null active network makes the screen treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(click(R.id.ibNetwork));
		assertEquals("No network connection detected.", toastText());
		assertNull(click(R.id.ibNetworkChat));
	}
}
