package com.garnorix.battleship;

public class ThreadBChat extends Thread {
	public volatile boolean done = false;
	public ThreadBChat(String server, int port) {}
	public void shutDown() throws java.io.IOException {}
}
