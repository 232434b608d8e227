/*
 * Runs the Bluetooth link through three threads that share state under this object's lock.
 * AcceptThread waits for an incoming RFCOMM connection, ConnectThread dials a chosen device, and
 * ConnectedThread reads and writes the open socket. Whichever link forms first wins: connected()
 * cancels the other attempts, starts the reader, and reports the peer's name and STATE_CONNECTED
 * with this side's player number. A failed dial or a lost link goes back to listening through
 * start(). stop() tears everything down without posting a state message.
 */
package com.garnorix.battleship;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// Keeps the one Bluetooth connection of a game: listens for the other phone, connects out to it,
// and posts its state, its name and every line it sends to the game's handler.
public class ServiceBluetooth {
	private static final String NAME = "BluetoothBattleship";
	/**
	 * Both phones must use the same UUID: the listener advertises it and the dialer looks it up.
	 */
	private static final UUID MY_UUID = UUID.fromString("6f3c2a9e-41d7-4b8a-9c1e-b7d05a2e8f14");

	// States, as BluetoothGame reads them
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public ServiceBluetooth(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	// arg2 is this side's player number once connected
	private synchronized void setState(int state, int player) {
		// Each change is posted as MESSAGE_STATE_CHANGE with the state in arg1.
		mState = state;
		mHandler.obtainMessage(BluetoothGame.MESSAGE_STATE_CHANGE, state, player).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	// Listen for the other phone
	public synchronized void start() {
		// Any dial or open link is dropped, but an accept thread that is already running is kept,
		// so repeated calls do not reopen the server socket.
		cancelConnections();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN, 0);
	}

	public synchronized void connect(BluetoothDevice device) {
		// Earlier dials and links are dropped, but the accept thread keeps listening, so an
		// incoming link can still win the race.
		cancelConnections();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING, 0);
	}

	// The side that connected out is player 1 and moves first, the side that accepted is player 2
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int player) {
		cancelConnections();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The device name is posted before the state change, so the handler already has the name
		// when it sees STATE_CONNECTED.
		Message msg = mHandler.obtainMessage(BluetoothGame.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothGame.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED, player);
	}

	public synchronized void stop() {
		cancelConnections();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		// The state is set directly, so no state-change message reaches the handler.
		mState = STATE_NONE;
	}

	public void write(byte[] out) {
		ConnectedThread r;
		// The thread reference is read under the lock and the write happens outside it, so a slow
		// write does not block the synchronized methods.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelConnections() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(BluetoothGame.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothGame.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// A connection that failed or dropped sends the game back to listening
	private synchronized void connectionFailed(ConnectThread t) {
		// Only the current dial may report failure; a thread already replaced by a newer connect
		// is ignored.
		if (mConnectThread != t)
			return;
		mConnectThread = null;
		sendToast("Unable to connect device");
		start();
	}

	private synchronized void connectionLost(ConnectedThread t) {
		// Only the current reader may report a loss, which posts STATE_NONE before listening
		// starts again.
		if (mConnectedThread != t)
			return;
		mConnectedThread = null;
		sendToast("Device connection was lost");
		setState(STATE_NONE, 0);
		start();
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
			}
			mmServerSocket = tmp;
		}

		public void run() {
			// A server socket that failed to open leaves the field null, and the thread then ends
			// at once.
			if (mmServerSocket == null)
				return;
			BluetoothSocket socket;
			while (true) {
				try {
					// accept blocks until a peer connects or cancel closes the socket; the
					// resulting exception ends the loop.
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					return;
				}
				synchronized (ServiceBluetooth.this) {
					// Only the current accept thread, and only while not connected, takes the
					// socket as player 2. Any other accepted socket is closed and the loop waits
					// again.
					if (mAcceptThread == this && mState != STATE_CONNECTED) {
						connected(socket, socket.getRemoteDevice(), 2);
						return;
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		public void cancel() {
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			// An active scan slows connection setup, so it is stopped before connecting.
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				cancel();
				connectionFailed(this);
				return;
			}
			synchronized (ServiceBluetooth.this) {
				// A dial that was replaced while it connected closes its own socket instead of
				// taking over.
				if (mConnectThread != this) {
					cancel();
					return;
				}
				mConnectThread = null;
				connected(mmSocket, mmDevice, 1);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
			}
		}

		// Posts each whole line, however the bytes arrive
		public void run() {
			// Bytes build up in line until a newline, which is not included. For example, reads of
			// "AB" and then "C\nD" post "ABC" and keep "D". End of stream or any read error
			// reports the link as lost.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int bytes;
			try {
				while ((bytes = mmInStream.read(buffer)) != -1) {
					for (int i = 0; i < bytes; i++) {
						if (buffer[i] == '\n') {
							mHandler.obtainMessage(BluetoothGame.MESSAGE_READ, -1, -1,
									new String(line.toByteArray())).sendToTarget();
							line.reset();
						} else {
							line.write(buffer[i]);
						}
					}
				}
			} catch (Exception e) {
			}
			connectionLost(this);
		}

		public void write(byte[] buffer) {
			try {
				// Write errors are dropped here; a broken link is reported by run when its read
				// fails.
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (Exception e) {
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
