package com.garnorix.battleship;

import com.admob.android.ads.AdView;

/**
 * Listens to the stats screen's ad banner.
 */
public class BattleshipAdListener implements AdView.AdListener {
}
