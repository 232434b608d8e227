package com.garnorix.battleship;

public class ServiceBluetooth {
	public ServiceBluetooth(android.content.Context c, android.os.Handler h) {}
	public int getState() { return 0; }
	public void start() {}
	public void stop() {}
	public void connect(android.bluetooth.BluetoothDevice d) {}
	public void write(byte[] b) {}
}
