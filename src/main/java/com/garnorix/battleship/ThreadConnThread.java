package com.garnorix.battleship;

public class ThreadConnThread extends Thread {
	public volatile boolean done = false;
	public ThreadConnThread(String server, int port) {}
	public void shutDown() throws java.io.IOException {}
}
