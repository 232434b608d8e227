/*
 * Runs one game-server session on its own thread. It connects with a 15-second connect timeout,
 * stores the socket's reader and writer in ServiceBattleShip's static fields, marks the service
 * connected and posts MSG_CONNECTED to BattleshipViewHandler before sending a single LOGIN line of
 * type GAME. A failed connect posts MSG_NETWORKTIMEOUT and ends the thread; after a successful one
 * it loops on readLine until end of stream, an IOException or done. Setting done before shutDown
 * closes the socket suppresses both the timeout and the disconnect notices.
 */
package com.garnorix.battleship;

import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connection to the game server for ServiceBattleShip: logs in with the service's user, password
 * and game code, then hands every line the server sends to ServiceBattleShip.processServerMessage.
 */
public class ThreadConnThread extends Thread {
	private static final int CONNECT_TIMEOUT = 15000;
	/**
	 * Volatile so a value set by the stopping thread is seen here between reads and in the two
	 * failure checks.
	 */
	public volatile boolean done = false;
	private final String server;
	private final int port;
	private final Socket socket = new Socket();

	public ThreadConnThread(String server, int port) {
		this.server = server;
		this.port = port;
	}

	@Override
	public void run() {
		try {
			socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT);
			ServiceBattleShip.clientReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			ServiceBattleShip.clientWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			// The streams and state are set before the connected message is posted, so a handler
			// that sends at once finds clientWriter ready.
			ServiceBattleShip.state = ServiceBattleShip.MSG_CONNECTED;
			Message.obtain(ServiceBattleShip.BattleshipViewHandler, ServiceBattleShip.MSG_CONNECTED).sendToTarget();
			ServiceBattleShip.clientWriter.write("LOGIN~" + ServiceBattleShip.userName + "~" + ServiceBattleShip.password
					+ "~GAME~" + ServiceBattleShip.gameCode + "\n");
			ServiceBattleShip.clientWriter.flush();
		} catch (IOException e) {
			if (!done) Message.obtain(ServiceBattleShip.BattleshipViewHandler, ServiceBattleShip.MSG_NETWORKTIMEOUT).sendToTarget();
			return;
		}
		try {
			String line;
			// A read blocked here only returns once the socket is closed or the server sends a
			// line; shutDown closing it makes readLine throw into the empty catch.
			while (!done && (line = ServiceBattleShip.clientReader.readLine()) != null) {
				ServiceBattleShip.processServerMessage(line);
			}
		} catch (IOException e) {
		}
		if (!done) Message.obtain(ServiceBattleShip.BattleshipViewHandler, ServiceBattleShip.MSG_DISCONNECTED).sendToTarget();
	}

	public void shutDown() throws IOException {
		socket.close();
	}
}
