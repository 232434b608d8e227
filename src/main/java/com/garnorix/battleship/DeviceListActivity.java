package com.garnorix.battleship;

public class DeviceListActivity extends android.app.Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
}
