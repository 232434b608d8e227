/*
 * Serializable result of one finished game for a user: whether they won, plus shots fired and hit
 * for them and their opponent.
 */
package com.garnorix.battleship;

import java.io.Serializable;

public class EndBattleshipGame implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public int userId;
	public boolean win = false;
	
	public int shotsFired = 0;
	public int shotsHit = 0;
	
	// opponent stats
	public int oppShotsFired = 0;
	public int oppShotsHit = 0;
}
