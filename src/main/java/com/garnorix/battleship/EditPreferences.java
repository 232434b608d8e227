/*
 * Shows the game's preference screen from R.xml.bspreferences after writing enablesound and
 * usegamesound back through PreferenceProvider, so each keeps its stored value or becomes true
 * when unset.
 */
package com.garnorix.battleship;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets up defaults and displays the editables
 */

public class EditPreferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceProvider pp = new PreferenceProvider(getApplicationContext());
		
		pp.setBoolean("enablesound", 
			pp.getBoolean("enablesound", true));
		pp.setBoolean("usegamesound", 
			pp.getBoolean("usegamesound", true));
		
		addPreferencesFromResource(R.xml.bspreferences);
	}
}
