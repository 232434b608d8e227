/*
 * Lets the user pick a Bluetooth peer and returns that peer's hardware address to the calling
 * activity. Bonded devices fill the first list as soon as the screen opens. Pressing the scan
 * button starts discovery, and a broadcast receiver adds each unbonded device it finds to the
 * second list. Both lists share one click listener. It takes the address from the tapped row and
 * finishes with RESULT_OK only when that text is a valid address. Otherwise the preset
 * RESULT_CANCELED stands.
 */
package com.garnorix.battleship;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

// Lists the paired devices and, after a scan, the discovered ones. Picking one returns its address.
public class DeviceListActivity extends Activity {
	/**
	 * This is the extra key under which the chosen address is put in the result intent, so the
	 * caller reads the result with the same key.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);

		// Backing out returns no device
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button is hidden after one press, so a scan can be started from it at most
				// once per screen.
				v.setVisibility(View.GONE);
			}
		});

		// Rows in both lists are "name\naddress" strings shown with the device_name layout, and
		// the click listener parses that exact shape.
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// The receiver gets found-device and discovery-finished broadcasts on the main thread.
		// onDestroy unregisters it, so the two calls must stay paired.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// The paired title is made visible only when at least one bonded device exists. Otherwise
		// a placeholder row is added instead of devices.
		if (pairedDevices != null && pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is adapter-wide and outlives this screen unless it is stopped here.
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan already running is cancelled first, so startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// The address is the last 17 characters of the line; the "none" lines have none
			String info = ((TextView) v).getText().toString();
			// For "Phone\n00:11:22:33:44:55" (23 characters) the substring starts at index 6 and
			// yields the 17-character address. Math.max keeps a row shorter than 17 from producing
			// a negative index.
			String address = info.substring(Math.max(0, info.length() - 17));
			// checkBluetoothAddress accepts only six colon-separated uppercase hex pairs, so a tap
			// on any other row does nothing.
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;
			// The scan is stopped before the address is handed back and the screen finishes.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// This restores the title that doDiscovery replaced with the scanning text. If no
				// new device was found, a placeholder row is added, and the click listener ignores
				// it.
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.getCount() == 0)
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
