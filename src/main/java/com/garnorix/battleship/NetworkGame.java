package com.garnorix.battleship;

public class NetworkGame extends android.app.Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
}
