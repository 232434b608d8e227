package com.garnorix.battleship;

public class UserStatRecord {
	public String rank, userName, wins, losses, avgShots, avgHits;
}
