/*
 * Runs one chat session on its own thread. It connects with a 15-second timeout, publishes the
 * socket's reader and writer as ServiceBChat's static fields, sets the service state to connected,
 * tells the view, and sends one LOGIN line built from the service's user name, password and
 * connection type. It then passes each received line to the service until the stream ends, a read
 * fails, or done is set. The owner stops it by setting done and calling shutDown, so the notices
 * that would otherwise follow a failure are not posted.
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
 * Connection to the chat server for ServiceBChat: logs in as BChat's login dialog does, then hands
 * every line the server sends to ServiceBChat.processServerMessage. Notices to the view are
 * skipped while no chat screen is registered.
 */
public class ThreadBChat extends Thread {
	private static final int CONNECT_TIMEOUT = 15000;
	/**
	 * Volatile because another thread sets it while this one loops; it is tested before each read
	 * and before any failure notice is posted.
	 */
	public volatile boolean done = false;
	private final String server;
	private final int port;
	private final Socket socket = new Socket();

	public ThreadBChat(String server, int port) {
		this.server = server;
		this.port = port;
	}

	@Override
	public void run() {
		try {
			socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT);
			ServiceBChat.clientReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			ServiceBChat.clientWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			// The state and stream fields are already set when MSG_CONNECTED is posted, so the
			// view can write through clientWriter as soon as it hears of the connection.
			ServiceBChat.state = ServiceBChat.MSG_CONNECTED;
			notifyView(ServiceBChat.MSG_CONNECTED);
			ServiceBChat.clientWriter.write("LOGIN~" + ServiceBChat.userName + "~" + ServiceBChat.password
					+ "~BCHAT~" + ServiceBChat.connType + "\n");
			ServiceBChat.clientWriter.flush();
		} catch (IOException e) {
			if (!done) notifyView(ServiceBChat.MSG_NETWORKTIMEOUT);
			return;
		}
		try {
			String line;
			// done is tested only between reads; a readLine already blocked ends when shutDown
			// closes the socket and the read throws, which lands in the empty catch.
			while (!done && (line = ServiceBChat.clientReader.readLine()) != null) {
				ServiceBChat.processServerMessage(line);
			}
		} catch (IOException e) {
		}
		if (!done) notifyView(ServiceBChat.MSG_DISCONNECTED);
	}

	private void notifyView(int what) {
		if (ServiceBChat.ChatViewHandler != null) {
			Message.obtain(ServiceBChat.ChatViewHandler, what, "Connection closed").sendToTarget();
		}
	}

	public void shutDown() throws IOException {
		socket.close();
	}
}
