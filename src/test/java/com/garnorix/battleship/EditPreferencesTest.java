/*
 * Checks the preference screen under Robolectric: once the activity is set up, each of twelve keys
 * must resolve to a preference, both sound switches must read true with nothing stored beforehand,
 * and a false value written before the screen opens must survive its creation.
 */
package com.garnorix.battleship;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {
	@Test
	public void showsThePreferencesAndStoresBothSoundKeys() {
		EditPreferences screen = Robolectric.buildActivity(EditPreferences.class).setup().get();
		for (String key : new String[] {"enablesound", "usegamesound", "hitsound", "misssound", "hitvibrate",
				"missvibrate", "hidestatus", "hidetitle", "soundonjoin", "soundonchat", "vibrateonjoin", "vibrateonchat"}) {
			assertNotNull(key, screen.findPreference(key));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		// A default of false in the read means this passes only if true is actually stored, so
		// setting up the screen must write these values.
		assertTrue(prefs.getBoolean("enablesound", false));
		assertTrue(prefs.getBoolean("usegamesound", false));
	}

	@Test
	public void keepsAStoredSoundChoice() {
		// commit() writes synchronously, so the false value is stored before the activity is
		// built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enablesound", false).commit();
		EditPreferences screen = Robolectric.buildActivity(EditPreferences.class).setup().get();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("enablesound", true));
	}
}
