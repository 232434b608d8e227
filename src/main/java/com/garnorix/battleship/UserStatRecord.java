package com.garnorix.battleship;

/**
 * One row of the stats service's bstats answer, filled by Gson. Strings, as the row's TextViews show them.
 */
public class UserStatRecord {
	public String rank;
	public String userName;
	public String wins;
	public String losses;
	public String avgShots;
	public String avgHits;
}
