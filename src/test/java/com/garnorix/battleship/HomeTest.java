package com.garnorix.battleship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void startsAndOpensSolo() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((ImageButton) home.findViewById(R.id.ibSolo)).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SoloGame.class.getName(), next.getComponent().getClassName());
		SoloGame game = Robolectric.buildActivity(SoloGame.class, next).setup().get();
		assertNotNull(game.findViewById(R.id.gameViewSelf));
	}
}
