package com.quavorio.lib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavorio.fs16.FS16Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Finds servers by opening a short connection to each discovered computer or phone and asking for
 * its name, then holds at most one data connection. Requires init() first and regular update()
 * calls, and must be registered as receiver for ACTION_FOUND.
 */
public class BluetoothClient extends BroadcastReceiver
{
	 private enum ClientState
	 {
	     Unknown,
	     StartingDiscovery,
	     Discovering,
	     Connecting,
	     Connected,
	     Disconnected
	}

	/**
	 * Seconds between retries while in StartingDiscovery, and between checks whether adapter
	 * discovery has ended and must be restarted.
	 */
	private static final float START_DISCOVERY_INTERVAL =  1.0f;
	private static final float DISCOVERY_CHECK_INTERVAL =  2.0f;

	/** timeout for receiving the server name, measured from the start of the discovery connection */
	private static final float DISCOVERY_TIMEOUT        =  5.0f;

	private static final String TAG = "BluetoothClient";

	final private int GS_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION_ID = 9991;

	private FS16Activity ms_activity = null;

	private BluetoothBase ms_bluetoothBase = null;

	/** re-defined for convenience */
	private BluetoothAdapter ms_adapter = null;

	/** UUID of server to connect to (created from given search string) */
	private UUID ms_uuid = null;

	/** connecting to server in separate thread */
	private ConnectThread ms_connectThread = null;

	private class BluetoothServerInfo
	{
		/**
		 * A listed server that is not reported again by discovery for this many seconds is
		 * dropped. The age is advanced in updateDiscovery() and reset in checkDiscoveredDevice().
		 */
		private static final float SERVER_DISAPPEARED_TIMEOUT = 20.0f;

		public BluetoothDevice m_device;
		public String m_name;
		public float m_secondsSinceSeen;

		public BluetoothServerInfo(BluetoothDevice device, String name)
		{
			m_device = device;
			m_name = name;
			m_secondsSinceSeen = 0.0f;
		}
	}

	/** list of discovered servers */
	private List<BluetoothServerInfo> ms_serverList = new ArrayList<>();

	/** bluetooth address of server currently being probed via discovery thread */
	private String ms_currentlyProbedBtAddr = null;

	/** bluetooth MACs of devices that are ignored during discovery */
	private List<String> ms_unusableServerMacList = new ArrayList<>();

	/** connecting to a server in separate thread while discovering it */
	private ConnectThread ms_discoveryConnectThread = null;

	/** true once the name of the probed server has been requested, reset when a new discovery thread is started */
	private boolean ms_serverNameRequested = false;

	/** measures how long it takes from start of probing a server to receiving its name */
	private float ms_serverNameRequestTimer = 0.0f;

	/** established connection when connecting with server */
	private BluetoothSocket ms_dataSocket = null;

	/** input stream of data socket */
	private InputStream ms_inputStream = null;

	/** output stream of data socket */
	private OutputStream ms_outputStream = null;

	/**
	 * ms_updateTimer counts seconds spent in the current state. setState() resets it only on an
	 * actual change.
	 */
	ClientState ms_state;
	float ms_updateTimer;

	public BluetoothClient(FS16Activity activity, BluetoothBase bluetoothBase)
	{
		ms_activity = activity;

		ms_bluetoothBase = bluetoothBase;

		ms_adapter = BluetoothBase.getBluetoothAdapter();

		if (ms_adapter == null)
		{
			Log.i(TAG, "No bluetooth adapter found!");
		}

		ms_state = ClientState.Unknown;
		ms_updateTimer = 0f;
	}

	/** connects to a device in a separate thread */
	private class ConnectThread extends Thread
	{
		private BluetoothDevice m_device;
		private BluetoothSocket m_socket;
		private boolean m_connected;

		public ConnectThread(BluetoothDevice device)
		{
			m_device = device;
			m_socket = null;
			m_connected = false;
		}

		public BluetoothDevice getDevice()
		{
			return m_device;
		}

		public BluetoothSocket getSocket()
		{
			return m_socket;
		}

		public boolean hasConnected()
		{
			return m_connected;
		}

		@Override
		public void run()
		{
			// Each instance makes a single attempt. A new attempt needs a new ConnectThread.
			if (m_socket != null)
			{
				Log.w(TAG, "Socket not null when starting connect thread!");
				return;
			}

			BluetoothSocket tempSocket = null;

			try
			{
				// The insecure variant does not require an authenticated link key, so devices need
				// not be paired.
				tempSocket = m_device.createInsecureRfcommSocketToServiceRecord(ms_uuid);
			}
			catch (IOException e)
			{
				Log.w(TAG, "IOException while creating client bluetooth socket!");
				tempSocket = null;
			}

			// Cancelled because an ongoing discovery makes connect() slow, as the warning below
			// says.
			if (ms_adapter.isDiscovering())
			{
				if (ms_adapter.cancelDiscovery())
				{
					Log.d(TAG, "Stopped discovery for connecting");
				}
				else
				{
					Log.w(TAG, "Error while stopping discovery, connecting will be slow!");
				}
			}

			// m_connected stays false when socket creation failed or connect() threw. Callers tell
			// "failed" from "still trying" by isAlive().
			m_socket = tempSocket;

			if (m_socket != null)
			{
				try
				{
					// connect() is blocking.
					m_socket.connect();

					Log.d(TAG, "Successfully connected");

					m_connected = true;
				}
				catch (IOException e)
				{
					Log.w(TAG, "Error while connecting: " + e.getMessage());
					ms_bluetoothBase.closeSocket(m_socket);
				}
			}
		}
	}

	public boolean startDiscovery()
	{
		ClientState oldState = ms_state;
		// Set before any check, so every early false return leaves update() retrying each
		// START_DISCOVERY_INTERVAL.
		ms_state = ClientState.StartingDiscovery; // update() retries starting the discovery while in this state

		if (ms_adapter == null)
		{
			return false;
		}

		if (DeviceUtil.isAmazonFireTV())
		{
			return false;
		}

		if (ms_activity.isAndroidTvDevice())
		{
			return false;
		}

		if (!ms_bluetoothBase.getBluetoothEnabled())
		{
			return false;
		}

		if (ms_adapter.startDiscovery() == false)
		{
			Log.w(TAG, "error while starting discovery on adapter!");
			return false;
		}
		else
		{
			Log.d(TAG, "startDiscovery()");

			setState(ClientState.Discovering);

			return true;
		}
	}

	/** @return false on error */
	public boolean stopDiscovery()
	{
		// keep the connection related states
		if (ms_state != ClientState.Connected && ms_state != ClientState.Disconnected)
		{
			setState(ClientState.Unknown);
		}

		// Devices rejected earlier get probed again after the next start.
		ms_unusableServerMacList.clear();

		// Ends any probe before the adapter checks, so it also ends when Bluetooth is unavailable.
		stopDiscoveryThread();

		if (ms_adapter == null)
		{
			return false;
		}

		if (!ms_bluetoothBase.getBluetoothEnabled())
		{
			return false;
		}

		if (DeviceUtil.isAmazonFireTV())
		{
			return true;
		}

		if (ms_adapter.isDiscovering() == false)
		{
			return true;
		}
		else
		{
			Log.d(TAG, "stopDiscovery()");

			boolean ok = ms_adapter.cancelDiscovery();

			if (!ok)
			{
				Log.e(TAG, "error while stopping discovery on adapter!");
			}

			return ok;
		}
	}

	/**
	 * Setting the current state again keeps the accumulated timer.
	 */
	private void setState(final ClientState newState)
	{
		if (ms_state != newState)
		{
			ms_updateTimer = 0.0f;

			ms_state = newState;
		}
	}

	/** Advances the discovery state machine.
	 * @param dt elapsed time since last call - in seconds
	 * @return always true */
	public boolean update(float dt)
	{
		// Only these two states do periodic work. Connecting, Connected and Disconnected are
		// driven by connectToServer() and disconnectFromServer().
		switch (ms_state)
		{
			case StartingDiscovery:
				ms_updateTimer += dt;
				if (ms_updateTimer > START_DISCOVERY_INTERVAL)
				{
					ms_updateTimer = 0.0f;

					if (startDiscovery())
					{
						setState(ClientState.Discovering);
					}
				}

				break;

			case Discovering:
				updateDiscovery(dt);

				break;
		}

		return true;
	}

	private boolean updateDiscovery(float dt)
	{
		if (ms_adapter == null)
		{
			return false;
		}

		if (!ms_bluetoothBase.getBluetoothEnabled())
		{
			// State stays Discovering, so later updates pick up again once Bluetooth is back on.
			ms_serverList.clear();
			return false;
		}

		// check for servers that have disappeared and should be removed
		Iterator<BluetoothServerInfo> itr = ms_serverList.iterator();
		while (itr.hasNext())
		{
			BluetoothServerInfo curServer = itr.next();

			// With dt = 0.5 a server not reported again is removed on the 41st call (20.5 s > 20
			// s).
			curServer.m_secondsSinceSeen += dt;

			if (curServer.m_secondsSinceSeen > BluetoothServerInfo.SERVER_DISAPPEARED_TIMEOUT)
			{
				Log.i(TAG, "Server " + curServer.m_name + " not found anymore, will be removed from list...");
				itr.remove();
			}
		}

		ms_updateTimer += dt;

		// only restart the discovery while no server is being probed
		if (ms_updateTimer > DISCOVERY_CHECK_INTERVAL && ms_currentlyProbedBtAddr == null)
		{
			ms_updateTimer = 0.0f;

			// Adapter discovery ends by itself after a while. Restarting it keeps ACTION_FOUND
			// events coming.
			if (!ms_adapter.isDiscovering())
			{
				Log.d(TAG, "Restarting discovery...");

				if (!startDiscovery())
				{
					return false;
				}
			}
		}

		// The probe is checked on every call, independent of the restart interval.
		checkDiscoveryThread(dt);

		return true;
	}

	/** Handles devices found during discovery */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (ms_uuid == null) // init() has not been called yet
		{
			return;
		}

		// Found devices are ignored outside Discovering, e.g. while connecting to a server.
		if (ms_state != ClientState.Discovering)
		{
			return;
		}

		final String action = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equals(action))
		{
			// retrieve the BluetoothDevice that is seen during discovery
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (unusableDevice(device))
			{
				if (device != null && device.getName() != null)
				{
					Log.d(TAG, "onReceive(): unusable device '" + device.getName() + "'");
				}
				else if (device != null && device.getAddress() != null)
				{
					Log.d(TAG, "onReceive(): unusable device, MAC " + device.getAddress());
				}
				else
				{
					Log.i(TAG, "onReceive(): unusable device!");
				}

			}
			else if (   device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER
			         || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE)
			{
				checkDiscoveredDevice(device);
			}
			else if (device.getName() != null)
			{
				ms_unusableServerMacList.add(device.getAddress());
			}
		}
	}

	/**
	 * null counts as unusable. The MAC list may hold duplicates, which does not affect this
	 * lookup.
	 */
	private boolean unusableDevice(BluetoothDevice device)
	{
		if (device == null)
		{
			return true;
		}

		for (String curMac : ms_unusableServerMacList)
		{
			if (curMac.equals(device.getAddress()))
			{
				return true;
			}
		}

		return false;
	}

	/** check whether we want to connect to given device. If so, checkDiscoveryThread() will take care of it */
	private synchronized void checkDiscoveredDevice(BluetoothDevice device)
	{
		if (unusableDevice(device))
		{
			Log.w(TAG, "checkDiscoveredDevice(): Ignoring unusable device '"+ device.getName() + "', MAC " + device.getAddress());
			return;
		}

		for (BluetoothServerInfo curServer : ms_serverList)
		{
			if (curServer.m_device.getAddress().equals(device.getAddress()))
			{
				curServer.m_secondsSinceSeen = 0.0f;
				return;
			}
		}

		String deviceName = device.getName();

		// Fallback used only in the log line below.
		if (deviceName == null)
		{
			deviceName = device.getAddress();
		}

		if (discoveryThreadIsRunning())
		{
			Log.i(TAG, "checkDiscoveredDevice(): Thread already running, cannot check discovered server '" + device.getName() + "', MAC=" + device.getAddress() + "!");
			return;
		}

		if (ms_currentlyProbedBtAddr != null)
		{
			Log.i(TAG, "checkDiscoveredDevice(): Still probing server!");
			return;
		}

		Log.i(TAG, "Will check discovered server '" + deviceName + "'");

		startDiscoveryThread(device);
	}

	/** must be called regularly via update() to check whether a discovered server should be added
	 * to ms_serverList and check for timeouts */
	private void checkDiscoveryThread(final float dt)
	{
		if (ms_discoveryConnectThread == null)
		{
			return;
		}

		boolean abort = false; // true = stop probing this server

		boolean timedOut = false;

		final boolean hasConnected = ms_discoveryConnectThread.hasConnected();

		final BluetoothDevice device = ms_discoveryConnectThread.getDevice();

		if (hasConnected)
		{
			// if we got here then server is connectable and we were able to create a socket for it
			BluetoothSocket socket = ms_discoveryConnectThread.getSocket();

			if (socket == null)
			{
				Log.w(TAG, "Discovery socket null even though connection was successful!");
				abort = true;
			}
			else
			{
				if (!ms_serverNameRequested)
				{
					// send name request to server
					Log.d(TAG, "Connected to server for discovery, BT name='" + device.getName() + "', MAC=" + device.getAddress());

					OutputStream outputStream = null;
					try
					{
						outputStream = socket.getOutputStream();
					}
					catch(IOException exc)
					{
						Log.i(TAG, "IOException while getting socket output stream!");
						abort = true;
					}

					if (outputStream != null)
					{
						try
						{
							outputStream.write(BluetoothBase.DISCOVERY_BT_ID);

							ms_serverNameRequested = true;
						}
						catch (IOException exc)
						{
							Log.i(TAG, "IOException while writing to socket output stream!");
							abort = true;
						}
					}
				}
				else
				{
					// try to read server name response
					try
					{
						InputStream inputStream = socket.getInputStream();

						if (inputStream.available() > 0)
						{
							int id = inputStream.read();

							if (id == BluetoothBase.USERNAME_BT_ID)
							{
								byte buffer[] = new byte[BluetoothBase.USER_NAME_MAX_LEN + 1];

								// Takes the name from whatever this single read delivers, up to
								// USER_NAME_MAX_LEN + 1 bytes.
								if (inputStream.read(buffer, 0, buffer.length) == 0)
								{
									Log.w(TAG, "Server discovery packet didn't contain a name!");
								}
								else
								{
									// Without a NUL, at most USER_NAME_MAX_LEN bytes are used as
									// the name.
									int nameLen = BluetoothBase.USER_NAME_MAX_LEN;

									for (int i = 0; i < buffer.length; i++)
									{
										if (buffer[i] == '\0')
										{
											nameLen = i;
											break;
										}
									}

									// The result is accepted only for the device still recorded as
									// being probed.
									if (device.getAddress().equals(ms_currentlyProbedBtAddr))
									{
										// Decoded with the platform default charset.
										String name = new String(buffer, 0, nameLen);
										Log.d(TAG, "Discovery for server '" + device.getName() + "' finished, received name: '" + name + "'");
										ms_serverList.add(new BluetoothServerInfo(device, name));
									}
									else
									{
										Log.w(TAG, "Received packet doesn't match probed server!");
									}
								}
							}
							else
							{
								Log.w(TAG, "Received unexpected ID "+ id + "!");
							}

							// Any reply, expected or not, ends this probe.
							abort = true;
						}
					}
					catch(IOException exc)
					{
						Log.w(TAG, "Error while reading server replies!");
						abort = true;
					}
				}
			}
		}

		// Counted from thread start, so connect time is included. With dt = 0.1 the timeout is
		// reached on the 51st call.
		ms_serverNameRequestTimer += dt;

		if (ms_serverNameRequestTimer > DISCOVERY_TIMEOUT)
		{
			Log.d(TAG, "Discovery connection timed out!");
			timedOut = true;
			abort = true;
		}

		// The thread ended without connecting, so the connect attempt failed.
		if (!discoveryThreadIsRunning() && !hasConnected)
		{
			abort = true;
		}

		if (abort)
		{
			// Only failed connects mark the MAC unusable. Timed-out probes and servers that
			// replied can be probed again.
			if (!hasConnected && !timedOut)
			{
				Log.d(TAG, "Error while connecting to " + BluetoothBase.getDevId(device));

				ms_unusableServerMacList.add(device.getAddress());
			}

			stopDiscoveryThread();
		}
	}

	private void startDiscoveryThread(BluetoothDevice device)
	{
		ms_currentlyProbedBtAddr = device.getAddress();

		if (discoveryThreadIsRunning())
		{
			Log.i(TAG, "startDiscoveryThread(): Discovery thread was already running!");
			stopDiscoveryThread();
		}

		ms_discoveryConnectThread = new ConnectThread(device);
		ms_discoveryConnectThread.start();

		ms_serverNameRequested = false;
		ms_serverNameRequestTimer = 0.0f;
	}

	/** Closes the discovery socket, which also ends a connect in progress, and waits for the discovery thread to finish */
	private void stopDiscoveryThread()
	{
		if (   ms_discoveryConnectThread != null
		    && ms_discoveryConnectThread.getSocket() != null)
		{
			ms_bluetoothBase.closeSocket(ms_discoveryConnectThread.getSocket());

			boolean wasRunning = discoveryThreadIsRunning();

			// Polls every 50 ms. Interrupts are ignored.
			while (discoveryThreadIsRunning())
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e) {}
			}

			if (wasRunning)
			{
				Log.d(TAG, "Discovery thread has been stopped");
			}
		}

		ms_discoveryConnectThread = null;
		ms_serverNameRequested = false;
		ms_currentlyProbedBtAddr = null;
	}

	private boolean discoveryThreadIsRunning()
	{
		return (ms_discoveryConnectThread != null && ms_discoveryConnectThread.isAlive());
	}

	public synchronized int getNumServers()
	{
		return ms_serverList.size();
	}

	/**
	 * Returns null for an index at or past the end of the list.
	 */
	public synchronized String getServerName(int i)
	{
		if (i >= ms_serverList.size())
		{
			Log.w(TAG, "invalid server " + i + "!");
			return null;
		}

		return ms_serverList.get(i).m_name;
	}

	private synchronized BluetoothServerInfo getDiscoveredDevice(int i)
	{
		if (i >= ms_serverList.size())
		{
			Log.w(TAG, "getDiscoveredDevice(): given server " + i + " not available!");
			return null;
		}

		return ms_serverList.get(i);
	}

	/**
	 * @param n index of server as in list starting with 0. Server must have been discovered before.
	 * @param status output parameter, set to 1 when connect is still in progress (so caller must call this method again later), 0 otherwise
	 */
	public boolean connectToServer(int n, int[] status)
	{
		status[0] = 0;

		BluetoothServerInfo server = getDiscoveredDevice(n);

		if (server == null)
		{
			return false;
		}
		BluetoothDevice device = server.m_device;

		if (device == null)
		{
			Log.i(TAG, "no bluetooth device " + n + "! list size: " + getNumServers());
			return false;
		}

		setState(ClientState.Connecting);

		if (ms_connectThread == null)
		{
			// Closes any earlier data socket before a new attempt.
			resetDataConnection();

			try
			{
				ms_connectThread = new ConnectThread(device);
			}
			catch(Exception e)
			{
				Log.w(TAG, "Exception while creating connect thread!");
				return false;
			}

			ms_connectThread.start();
		}

		if (ms_connectThread.isAlive())
		{
			status[0] = 1;
			return true;
		}

		if (!ms_connectThread.hasConnected())
		{
			resetDataConnection();
			return false;
		}

		ms_dataSocket = ms_connectThread.getSocket();

		// Streams are set up only if disconnectFromServer() did not run after Connecting was set
		// above.
		if (ms_state != ClientState.Disconnected)
		{
			try
			{
				ms_inputStream = ms_dataSocket.getInputStream();
			}
			catch (IOException e)
			{
				Log.w(TAG, "Error while getting input stream after connecting!");
				return false;
			}

			try
			{
				ms_outputStream = ms_dataSocket.getOutputStream();
			}
			catch (IOException e)
			{
				Log.w(TAG, "Error while getting output stream after connecting!");
				return false;
			}

			try
			{
				// The first byte tells the server this is a data connection rather than a name
				// probe, which sends DISCOVERY_BT_ID.
				ms_outputStream.write(BluetoothBase.DATA_BT_ID);
			}
			catch (IOException e)
			{
				Log.w(TAG, "Error while sending packet to server after connecting!");
				resetDataConnection();
				return false;
			}
		}

		setState(ClientState.Connected);

		Log.i(TAG, "Connected to server '" + server.m_name + "'");

		return true;
	}

	/** Closes the data connection to the server.
	 *
	 *  @return always true
	 */
	public boolean disconnectFromServer()
	{
		Log.d(TAG, "disconnectFromServer()");
		resetDataConnection();

		setState(ClientState.Disconnected);

		return true;
	}

	/** closes the data socket and drops the connect thread */
	private void resetDataConnection()
	{
		// A connection that was taken over is closed here. A connect thread that has not handed
		// over its socket yet gets that socket closed below, which also ends a connect in progress.
		if (ms_connectThread != null && ms_dataSocket != null)
		{
			String name = null;

			if (ms_dataSocket.getRemoteDevice() != null)
			{
				name = ms_dataSocket.getRemoteDevice().getName();

				if (name == null)
				{
					name = "MAC" + ms_dataSocket.getRemoteDevice().getAddress();
				}
			}

			if (!ms_bluetoothBase.closeSocket(ms_dataSocket))
			{
				Log.w(TAG, "Error while closing client-side socket to '" + name + "'");
			}

			ms_dataSocket = null;
			ms_inputStream = null;
			ms_outputStream = null;
		}
		else if (ms_connectThread != null)
		{
			ms_bluetoothBase.closeSocket(ms_connectThread.getSocket());
		}

		ms_connectThread = null;
	}

	/** closes the data connection and clears the server list */
	public boolean stopConnections()
	{
		Log.i(TAG, "stopConnections()");
		resetDataConnection();
		ms_serverList.clear();

		setState(ClientState.Unknown);

		return true;
	}

	/**
	 * On entry numBytes[0] is the most bytes to read; on exit it holds the bytes read. Returns
	 * true with 0 when nothing is available, so it never blocks waiting for data.
	 */
	public boolean receive(byte[] buffer, int[] numBytes, int maxBufferSize)
	{
		int maxBytes = numBytes[0]; // pass size of buffer in numBytes[0]

		numBytes[0] = 0;

		if (ms_dataSocket == null)
		{
			Log.w(TAG, "receive(): socket invalid!");
			return false;
		}

		if (!ms_dataSocket.isConnected())
		{
			Log.w(TAG, "receive(): socket not connected!");
			return false;
		}

		int n;

		try
		{
			n = ms_inputStream.available();
		}
		catch (IOException e)
		{
			Log.w(TAG, "IO exception while checking #bytes in input stream! msg=" + e.getMessage());

			return false;
		}

		if (n == 0)
		{
			return true;
		}

		try
		{
			// May return fewer bytes than requested.
			n = ms_inputStream.read(buffer, 0, maxBytes);
		}
		catch (IOException e)
		{
			Log.w(TAG, "IO exception while receiving! msg=" + e.getMessage());

			return false;
		}
		catch (Exception e)
		{
			Log.w(TAG, "Exception while receiving! msg=" + e.getMessage());

			return false;
		}

		numBytes[0] = n;

		return true;
	}

	public void requestCoarseLocationPermission()
	{
		ms_activity.setIsShowingSystemDialog(true);
		ms_activity.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				GS_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION_ID);
	}

	public boolean send(byte buffer[], int numBytes, int n)
	{
		if (ms_dataSocket == null)
		{
			Log.w(TAG, "send(): socket invalid!");
			return false;
		}

		if (!ms_dataSocket.isConnected())
		{
			Log.w(TAG, "send(): socket not connected!");
			return false;
		}

		try
		{
			// Writes the first numBytes of buffer and flushes immediately.
			ms_outputStream.write(buffer, 0, numBytes);
			ms_outputStream.flush();

			return true;
		}
		catch (IOException e)
		{
			Log.w(TAG, "IO exception while sending! msg=" + e.getMessage());
			return false;
		}
	}

	/**
	 * The same search string gives the same name-based UUID here and on the server, which is how
	 * client and server find each other. Bytes use the default charset. onReceive() does nothing
	 * until this has run.
	 */
	public boolean init(String searchString)
	{
		/** UUID derived from the search string */
		ms_uuid = UUID.nameUUIDFromBytes(searchString.getBytes());

		Log.i(TAG, "bluetooth UUID: " + ms_uuid.toString());

		resetDataConnection();

		ms_unusableServerMacList.clear();

		return true;
	}
}
