package com.quavorio.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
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
import java.util.concurrent.Semaphore;

//--------------------------------------------------------------------------


public class BluetoothServer extends BroadcastReceiver
{

//----- class constants ----------------------------------------------------

private static final String TAG = "BluetoothServer";

/** maximal number of simultaneously connected clients */
private static final int MAX_NUM_CLIENTS = 1;
private static final float START_ACCEPT_INTERVAL = 1f;
private static final float CLIENT_CHECK_INTERVAL = 0.1f;

enum ServerState
{
	/** Server is initialized, idle. */
	Init,

	/**
	 * Server is about to start accepting clients via bluetooth, waiting
	 * for discoverable state.
	 */
	StartAccepting,

	/** Server is accepting clients via bluetooth. */
	Accepting,

	Paused;
}

private enum ConnectionState
{
	Unknown,
	Discovering,
	Connecting,
	Connected;
}

//----- internal class -----------------------------------------------------

/** Helper class holding all necessary informations on a bluetooth server client.
 */
private class BluetoothClientInfo
{
	public BluetoothSocket   m_socket;
	public BluetoothDevice   m_device;
	public ConnectionState   m_state;

	BluetoothClientInfo(BluetoothSocket socket)
	{
		m_socket = socket;
		m_device = socket.getRemoteDevice();
		m_state  = ConnectionState.Unknown;
	}
}

//--------------------------------------------------------------------------

private class AcceptThread extends Thread
{
	private BluetoothServerSocket m_acceptSocket;

	public AcceptThread()
	{
		m_acceptSocket = null;

		this.setPriority(Thread.NORM_PRIORITY);
		this.setName("BtAcceptThread");
	}

	/** Initialize thread's socket.
	 *
	 * @return true on success, false on failure
	 */
	private boolean init()
	{
		if (m_acceptSocket == null)
		{
			BluetoothServerSocket socket = null;
			try
			{
				// An insecure RFCOMM socket, so clients connect without pairing. The service
				// record is registered under the package name and the UUID from init(), so init()
				// must run before the accept thread starts.
				socket = m_adapter.listenUsingInsecureRfcommWithServiceRecord(m_appId, m_uuid);
			}
			catch (IOException e)
			{
				Log.w(TAG, "IOException while creating bluetooth server socket!");
			}

			if (socket != null)
			{
				m_acceptSocket = socket;
				Log.i(TAG, "AcceptThread.init(): accepting socket successfully created");
				return true;
			}
		}
		else
		{
			Log.w(TAG, "AcceptThread.init(): accepting socket was already there!");
		}

		return false;
	}

	/** Cancel thread by killing accepting socket (causes IO exception in accept()).
	 */
	public void cancel()
	{
		if (m_acceptSocket != null)
		{
			Log.d(TAG, "AcceptThread.cancel()");

			//  this pointer is set to null to let the run() method recognize the cancellation
			BluetoothServerSocket socket = m_acceptSocket;
			// The field is cleared before closing so that run() reads null on its next loop and
			// exits. Closing the socket makes a blocked accept() throw, which also ends the loop.
			m_acceptSocket = null;

			if (!closeServerSocket(socket))
			{
				Log.w(TAG, "Error while closing accepting socket!");
			}
		}
	}

	/** run() method of thread, calling socket.accept() which blocks for next client.
	 */
	@Override
	public void run()
	{
		Log.d(TAG, "Accept thread started");
		while (true)
		{
			BluetoothServerSocket acceptSocket = m_acceptSocket;
			if (acceptSocket == null)
			{
				break;
			}

			BluetoothSocket clientSocket = null;
			try
			{
				clientSocket = acceptSocket.accept();
				if (clientSocket == null)
				{
					break;
				}
			}
			catch (IOException e)
			{
				break;
			}

			Log.d(TAG, "Accepted client: " + clientSocket.getRemoteDevice().getName());

			// The new socket is added to the pending list while holding the permit, because
			// update() iterates that list.
			if (takeAcceptSemaphore(100))
			{
				addPendingClient(clientSocket);
				giveAcceptSemaphore();
			}
			else
			{
				Log.w(TAG, "InterruptedException while acquiring semaphore to call addPendingClient()!");
			}
		}
		// Runs on every loop exit, so the server socket is closed however accept ended. If
		// cancel() already ran, the field is null and this does nothing.
		cancel();
		Log.d(TAG, "Accept thread terminated");
	}
}

//----- member variables ---------------------------------------------------

private BluetoothBase    m_bluetoothBase;
private FS16Activity     m_activity;
private NetworkUtil			 m_networkUtil;
private BluetoothAdapter m_adapter;
private AcceptThread     m_acceptThread;
private String           m_appId;
private UUID             m_uuid;
private String           m_username;
/**
 * Static, so every BluetoothServer instance shares this single permit. It guards
 * m_pendingClientsList and m_clientList between the accept thread and the update/send/receive
 * callers.
 */
private static final Semaphore m_acceptThreadSemaphore = new Semaphore(1, true /* fair */);
private boolean          m_unprotectedAccess;
private boolean          m_triedToMakeVisible;

/** current server state */
ServerState              m_serverState;

/** timer counting seconds elapsed since last state change */
private float            m_updateTimer;

private List<BluetoothClientInfo> m_pendingClientsList;
private BluetoothClientInfo []    m_clientList;

//----- member functions ---------------------------------------------------

public BluetoothServer(FS16Activity activity, BluetoothBase bluetoothBase,
		NetworkUtil networkUtil)
{
	m_bluetoothBase = null;
	m_activity = null;
	m_networkUtil = null;
	m_acceptThread = null;
	m_unprotectedAccess  = false;
	m_triedToMakeVisible = false;

	m_serverState = ServerState.Init;

	m_adapter  = null;
	m_appId    = null;
	m_uuid     = null;
	m_username = null;
	m_pendingClientsList  = new ArrayList<BluetoothClientInfo>();
	// The array length bounds every client index, and send() and receive() reject indices at or
	// above it.
	m_clientList          = new BluetoothClientInfo[MAX_NUM_CLIENTS];
	m_updateTimer = 0f;

	m_activity = activity;
	m_bluetoothBase = bluetoothBase;
	m_networkUtil = networkUtil;
	m_adapter  = BluetoothBase.getBluetoothAdapter();
	m_username = "";
	// Created but not started, so isAlive() is false and the semaphore is bypassed until
	// startAcceptThread() runs.
	m_acceptThread = new AcceptThread();
}

//--------------------------------------------------------------------------

/** Add new pending client to list.
 *
 * @param clientSocket  new bluetooth client socket to be added
 */
private void addPendingClient(BluetoothSocket clientSocket)
{
	BluetoothDevice device = clientSocket.getRemoteDevice();

	// check if client is already being watched
	for (BluetoothClientInfo clientInfo : m_pendingClientsList)
	{
		// Clients are matched by MAC address. A reconnecting device replaces the old socket, which
		// is closed, but keeps its entry and its ConnectionState.
		if (clientInfo.m_device.getAddress().equals(device.getAddress()))
		{
			// there seems to be a device with the same address connecting again,
			// close the old socket if necessary and update with new socket
			String clientName = clientInfo.m_device.getName();
			if (clientName == null)
			{
				clientName = device.getName();
			}
			if (clientName != null)
			{
				Log.i(TAG, "Client connected before: name='" + clientName +
						"', MAC=" + clientInfo.m_device.getAddress());
			}
			else
			{
				Log.i(TAG, "Client connected before: MAC=" + clientInfo.m_device.getAddress());
			}

			if (clientInfo.m_socket != null)
			{
				if (!m_bluetoothBase.closeSocket(clientInfo.m_socket))
				{
					Log.w(TAG, "addPendingClient(): Error while closing old socket!");
				}
			}
			clientInfo.m_socket = clientSocket;

			return;
		}
	}

	// set new socket
	BluetoothClientInfo clientInfo = new BluetoothClientInfo(clientSocket);
	m_pendingClientsList.add(clientInfo);
	Log.i(TAG, "adding client to list, MAC=" + clientInfo.m_device.getAddress() +
			", name='" + clientInfo.m_device.getName() + "'");
}

//--------------------------------------------------------------------------

/** Handle requests of pending clients: answer discovery requests and move
 *  connecting clients into the client list.
 */
private void checkDiscoveringClients()
{
	Iterator<BluetoothClientInfo> iter = m_pendingClientsList.iterator();
	while (iter.hasNext())
	{
		BluetoothClientInfo clientInfo = iter.next();

		// keepAlive: socket stays open; removeFromList: client leaves the pending list
		boolean keepAlive = false;
		boolean removeFromList = false;

		if (clientInfo.m_state != ConnectionState.Connected)
		{
			int availableData = 0;
			int id = 0;

			if (clientInfo.m_socket != null)
			{
				// errorStage: 1 = getting stream, 2 = checking available bytes, 3 = reading
				int errorStage = 1;
				try
				{
					InputStream inStream = clientInfo.m_socket.getInputStream();
					errorStage = 2;
					availableData = inStream.available();
					if (availableData > 0)
					{
						errorStage = 3;
						// Only one byte is consumed per check. Any further bytes stay in the
						// stream for the next check, 0.1 s later.
						id = inStream.read();
					}
					// Reached whenever the stream calls succeed, even with no data, so a silent
					// client keeps its socket. A client without a socket falls through with
					// keepAlive false and is closed and dropped.
					keepAlive = true;
				}
				catch (IOException e)
				{
					Log.w(TAG, "Error " + errorStage + " while receiving data from client in state " +
							clientInfo.m_state + ": " + e.getMessage());
					availableData = 0;
				}
			}
			else
			{
				Log.w(TAG, "No socket available while checking for incoming client packets!");
			}

			if (availableData > 0)
			{
				// Protocol bytes from a pending client: 100 is a discovery probe, answered with
				// byte 117 followed by the username bytes. 99 is a connect request.
				if (id == BluetoothBase.DISCOVERY_BT_ID)
				{
					// client is discovering for servers
					if (clientInfo.m_state != ConnectionState.Discovering)
					{
						Log.i(TAG, "Client '" + clientInfo.m_device.getName() +
								"' switched from " + clientInfo.m_state + " to " + ConnectionState.Discovering);
					}
					clientInfo.m_state = ConnectionState.Discovering;

					try
					{
						OutputStream outStream = clientInfo.m_socket.getOutputStream();
						outStream.write(BluetoothBase.USERNAME_BT_ID); // sending 'u'
						outStream.write(m_username.getBytes());
					}
					catch (IOException e)
					{
						Log.e(TAG, "Error while sending reply to discovering client!");
						keepAlive = false;
					}
				}
				else if (id == BluetoothBase.DATA_BT_ID)
				{
					// sender wants to connect, but will only be accepted when a free client is there
					int clientIndex = m_networkUtil.addBluetoothClient();
					if (clientIndex >= 0)
					{
						Log.i(TAG, "Client '" + clientInfo.m_device.getName() +
								"' (" + clientIndex + ") switched from " + clientInfo.m_state +
								" to " + ConnectionState.Connected);

						// The same socket moves into a new entry in the client list. The pending
						// entry is then removed without closing the socket, since removeFromList
						// skips closeSocket().
						m_clientList[clientIndex] = new BluetoothClientInfo(clientInfo.m_socket);
						m_clientList[clientIndex].m_state = ConnectionState.Connected;
						removeFromList = true;
					}
					else
					{
						Log.i(TAG, "Client '" + clientInfo.m_device.getName() +
								"' cannot switch to connected state as server is full!");
						// A rejected client stays pending as Discovering and may send 99 again on
						// a later check.
						clientInfo.m_state = ConnectionState.Discovering;
					}
				}
				else
				{
					// An unknown ID leaves the socket open and the state unchanged.
					Log.e(TAG, "Received unexpected ID " + id + "!");
				}
			}
		}
		else
		{
			keepAlive = true;
		}

		if (!keepAlive)
		{
			if (!m_bluetoothBase.closeSocket(clientInfo.m_socket))
			{
				Log.w(TAG, "Error while closing socket for client in state " + clientInfo.m_state + "!");
			}
			iter.remove();
		}
		else if (removeFromList)
		{
			iter.remove();
		}
	}
}

//--------------------------------------------------------------------------

private boolean closeServerSocket(BluetoothServerSocket socket)
{
	boolean success = true;

	if (socket != null)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			success = false;
		}
	}

	return success;
}

//--------------------------------------------------------------------------

private void giveAcceptSemaphore()
{
	// Pairs with takeAcceptSemaphore(): when that call found no live accept thread, it set this
	// flag without acquiring a permit. So here the flag is cleared and nothing is released. Every
	// successful take must be matched by exactly one give, or the permit count and the flag drift
	// apart.
	if (m_unprotectedAccess)
	{
		m_unprotectedAccess = false;
		return;
	}

	m_acceptThreadSemaphore.release();
}

//--------------------------------------------------------------------------

private void setServerState(ServerState state)
{
	if (m_serverState != state)
	{
		m_serverState = state;
		m_updateTimer = 0f;
	}
}

//--------------------------------------------------------------------------

private void startAcceptThread()
{
	if ((m_acceptThread != null) && m_acceptThread.isAlive())
	{
		stopAcceptThread();
	}

	// A fresh thread is created each time, so init() always starts with a null socket. If init()
	// fails, the thread is never started, and update() later sees it dead and returns to
	// StartAccepting.
	m_acceptThread = new AcceptThread();
	if (m_acceptThread.init())
	{
		m_acceptThread.start();
	}
}

//--------------------------------------------------------------------------

private void stopAcceptThread()
{
	if ((m_acceptThread != null) && m_acceptThread.isAlive())
	{
		m_acceptThread.cancel();
		m_acceptThread = null;
	}
}

//--------------------------------------------------------------------------

private boolean takeAcceptSemaphore()
{
	// wait without timeout
	return takeAcceptSemaphore(Long.MAX_VALUE);
}

//--------------------------------------------------------------------------

private boolean takeAcceptSemaphore(long timeout)
{
	if ((m_acceptThread == null) || !(m_acceptThread.isAlive()))
	{
		// With no accept thread running there is no concurrent writer to the client lists, so the
		// caller proceeds without a permit. The flag tells giveAcceptSemaphore() to skip the
		// release.
		m_unprotectedAccess = true;
		return true;
	}

	final long sleepMillis = 20;

	try
	{
		// A timeout of 0 means an interruptible wait with no time limit. Long.MAX_VALUE means an
		// uninterruptible wait.
		if (timeout == 0)
		{
			m_acceptThreadSemaphore.acquire();
		}
		else if (timeout == Long.MAX_VALUE)
		{
			m_acceptThreadSemaphore.acquireUninterruptibly();
		}
		else
		{
			// The timeout is only counted across interruptions, because acquire() itself blocks
			// until a permit is free. Each interruption adds a 20 ms sleep, so a timeout of 100
			// gives up after five interrupted attempts (0, 20, 40, 60, 80).
			for (long milliSeconds = 0; milliSeconds < timeout; milliSeconds += sleepMillis)
			{
				try
				{
					m_acceptThreadSemaphore.acquire();
					return true;
				}
				catch (InterruptedException e)
				{
					try
					{
						Thread.sleep(sleepMillis);
					}
					catch (InterruptedException sleepInterrupted)
					{
						// keep trying until the timeout has elapsed
					}
				}
			}

			return false;
		}
	}
	catch (InterruptedException e)
	{
		return false;
	}

	return true;
}

//--------------------------------------------------------------------------

/** Start accepting clients, i.e. set server visible and run bluetooth accept thread.
 *
 *  @return     true when the accept thread was started, false otherwise
 */

private boolean updateStartAccepting(float deltaTime)
{
	if (m_adapter == null)
	{
		return false;
	}

	if (DeviceUtil.isAmazonFireTV())
	{
		return false;
	}

	if (m_activity.isAndroidTvDevice())
	{
		return false;
	}

	if (!m_bluetoothBase.getBluetoothEnabled())
	{
		return false;
	}

	// request discoverability once if the device is not visible yet
	if (!isVisible())
	{
		if (!m_triedToMakeVisible)
		{
			m_triedToMakeVisible = true;
			// Discoverability is requested only once per startAccepting() from Init. The duration
			// is in seconds (300 = five minutes). Until the adapter reports discoverable, this
			// returns false and is retried every START_ACCEPT_INTERVAL.
			makeVisible(300);
		}

		return false;
	}

	startAcceptThread();

	setServerState(ServerState.Accepting);

	return true;
}

//--------------------------------------------------------------------------

public boolean disconnectClient(int clientIndex)
{
	if (!takeAcceptSemaphore())
	{
		Log.w(TAG, "disconnectClient(): InterruptedException while acquiring semaphore!");
		return false;
	}

	// close socket of client
	BluetoothClientInfo clientInfo= m_clientList[clientIndex];
	if (clientInfo != null)
	{
		if (!m_bluetoothBase.closeSocket(clientInfo.m_socket))
		{
			Log.w(TAG, "disconnectClient(): Error while closing client " + clientIndex + " socket!");
		}
		m_clientList[clientIndex] = null;
	}

	giveAcceptSemaphore();

	return true;
}

//--------------------------------------------------------------------------

public boolean init(String userName, int externalAccess)
{
	// initialize if not done before
	if (m_appId == null)
	{
		m_appId = new String(m_activity.getPackageName());
		// nameUUIDFromBytes builds a name-based (type 3) UUID, so the same userName always gives
		// the same service UUID. Only the first call sets it, and later names are ignored.
		m_uuid  = UUID.nameUUIDFromBytes(userName.getBytes());
		Log.i(TAG, "bluetooth UUID: " + m_uuid.toString());
	}

	return true;
}

//--------------------------------------------------------------------------

public synchronized boolean isVisible()
{
	if (m_adapter == null)
	{
		return false;
	}

	return m_adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
}

//--------------------------------------------------------------------------

public synchronized boolean makeVisible(int timePeriod)
{
	if (m_adapter == null)
	{
		return false;
	}

	if (DeviceUtil.isAmazonFireTV())
	{
		return false;
	}

	// check current visible status
	int scanMode = m_adapter.getScanMode();
	// Already discoverable returns false, because no dialog is shown.
	if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
	{
		Log.v(TAG, "Bluetooth already discoverable");
		return false;
	}

	// Set before the discoverability dialog is launched, so the activity knows a system dialog is
	// covering it.
	m_activity.setIsShowingSystemDialog(true);
	Intent scanMsgIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	scanMsgIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, timePeriod);
	m_activity.startActivity(scanMsgIntent);

	return true;
}

//--------------------------------------------------------------------------

public void onDestroy()
{
	stopAcceptThread();
}

//--------------------------------------------------------------------------

@Override
synchronized public void onReceive(Context context, Intent intent)
{
	// log discoverable status
	int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);
	int oldScan  = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, 0);

	if (scanMode == oldScan)
	{
		Log.i(TAG, "Bluetooth scan mode " + scanMode);
	}
	else
	{
		Log.i(TAG, "Bluetooth scan mode changed from " + oldScan + " to " + scanMode);
	}

	return;
}

//--------------------------------------------------------------------------

/** Receive data from a client.
 *
 *  @param buffer       [out] buffer to be filled with received bytes
 *  @param length       [in] maximal number of bytes which can be received,
 *                      [out] number of actually received bytes
 *  @param clientIndex  index of client from which to receive
 *
 *  @return             true on success, false on error
 */
public boolean receive(byte [] buffer, int [] length, int clientIndex)
{
	int desired;
	BluetoothClientInfo clientInfo;
	BluetoothSocket socket;
	java.io.InputStream inStream;

	// length is in/out: on entry the maximum to read, on exit the count actually read. It is reset
	// to 0 first so every early return reports nothing received.
	desired      = length[0];
	length[0] = 0;

	// Only the upper bound is tested, so callers must pass a non-negative index.
	if (clientIndex >= MAX_NUM_CLIENTS)
	{
		Log.i(TAG, "client index " + clientIndex + " is not valid!");
		return false;
	}

	if (!takeAcceptSemaphore(0))
	{
		Log.w(TAG, "receive(): InterruptedException while acquiring semaphore!");
		return false;
	}

	// get client object, socket, etc.
	clientInfo = m_clientList[clientIndex];
	if (clientInfo == null)
	{
		Log.i(TAG, "client " + clientIndex + " is not connected for receiving!");
		giveAcceptSemaphore();
		return false;
	}

	socket = clientInfo.m_socket;

	try
	{
		inStream = socket.getInputStream();
		int availableData = inStream.available();
		// No pending data returns success with length 0, so the caller can poll without blocking
		// in read().
		if (availableData == 0)
		{
			// this is not an error, read() does not block until announced bytes are available
			giveAcceptSemaphore();
			return true;
		}
	}
	catch (IOException e)
	{
		Log.w(TAG, "IO exception while getting input stream! msg=" + e.getMessage());
		giveAcceptSemaphore();
		return false;
	}

	try
	{
		int receivedBytes = inStream.read(buffer, 0, desired);
		// At end of stream, read() returns -1, which is passed through as the length with a true
		// result.
		length[0] = receivedBytes;
	}
	catch (IOException e)
	{
		Log.w(TAG, "IO exception while receiving! msg=" + e.getMessage());
		giveAcceptSemaphore();
		return false;
	}

	giveAcceptSemaphore();

	return true;
}

//--------------------------------------------------------------------------

/** Send data to a client.
 *
 *  @param buffer       buffer with bytes to be sent
 *  @param length       number of bytes to be sent
 *  @param clientIndex  index of client which should receive the data
 *
 *  @return             true on success, false on error
 */
public boolean send(byte [] buffer, int length, int clientIndex)
{
	BluetoothClientInfo clientInfo;
	BluetoothSocket socket;

	if (clientIndex >= MAX_NUM_CLIENTS)
	{
		Log.i(TAG, "client index " + clientIndex + " is not valid!");
		return false;
	}

	if (!takeAcceptSemaphore(0))
	{
		Log.w(TAG, "send(): InterruptedException while acquiring semaphore!");
		return false;
	}

	// get client object, socket, etc.
	clientInfo = m_clientList[clientIndex];
	if (clientInfo == null)
	{
		Log.i(TAG, "client " + clientIndex + " is not connected when sending!");
		giveAcceptSemaphore();
		return false;
	}

	socket = clientInfo.m_socket;

	try
	{
		java.io.OutputStream outStream;

		outStream = socket.getOutputStream();
		outStream.write(buffer, 0, length);
		socket.getOutputStream().flush();
	}
	catch (IOException e)
	{
		Log.w(TAG, "IO exception while sending! msg=" + e.getMessage());
		giveAcceptSemaphore();
		return false;
	}

	giveAcceptSemaphore();

	return true;
}

//--------------------------------------------------------------------------

public boolean setUsername(String username)
{
	// username has a maximum length of 15
	int rawLength = username.length();
	// Cut to at most 15 characters, e.g. a 20-character name keeps its first 15. The bytes sent to
	// discovering clients come from getBytes() with the platform charset, so non-ASCII names can
	// produce more than 15 bytes.
	int length = (rawLength > BluetoothBase.USER_NAME_MAX_LEN ? BluetoothBase.USER_NAME_MAX_LEN : rawLength);
	m_username = username.substring(0, length);
	Log.d(TAG, "set username: " + m_username);
	return true;
}

//--------------------------------------------------------------------------

public boolean startAccepting()
{
	// Only a start from Init allows a new discoverability request. Repeated calls in other states
	// keep the earlier attempt.
	if (m_serverState == ServerState.Init)
	{
		m_triedToMakeVisible = false;
	}

	setServerState(ServerState.StartAccepting);
	return true;
}

//--------------------------------------------------------------------------

public boolean stopAccepting()
{
	if (m_adapter == null)
	{
		return false;
	}

	Log.i(TAG, "stopAccepting()");

	stopAcceptThread();

	// Paused and Init are left unchanged. Only the two accepting states fall back to Init.
	if ((m_serverState == ServerState.Accepting)
			|| (m_serverState == ServerState.StartAccepting))
	{
		setServerState(ServerState.Init);
	}

	return true;
}

//--------------------------------------------------------------------------

public boolean stopConnections()
{
	// Waits uninterruptibly, because closing every socket must not be skipped.
	if (!takeAcceptSemaphore())
	{
		Log.w(TAG, "stopConnections(): InterruptedException while acquiring semaphore!");
		return false;
	}

	Log.i(TAG, "stopConnections()");

	// close potentially pending connection sockets
	while (!m_pendingClientsList.isEmpty())
	{
		BluetoothClientInfo clientInfo = m_pendingClientsList.remove(0);
		m_bluetoothBase.closeSocket(clientInfo.m_socket);
	}

	// close all sockets
	for (int clientIndex = 0; clientIndex < MAX_NUM_CLIENTS; clientIndex++)
	{
		if (m_clientList[clientIndex] != null)
		{
			m_bluetoothBase.closeSocket(m_clientList[clientIndex].m_socket);
			// Frees the slot in NetworkUtil as well, so addBluetoothClient() can hand the index
			// out again.
			m_networkUtil.removeBluetoothClient(clientIndex);
			m_clientList[clientIndex] = null;
		}
	}

	// check accept thread again to recover from possible error state
	if ((m_acceptThread == null) || !(m_acceptThread.isAlive()))
	{
		setServerState(ServerState.Init);
	}
	else
	{
		setServerState(ServerState.Accepting);
	}

	giveAcceptSemaphore();

	return true;
}

//--------------------------------------------------------------------------

/** Update cyclic server activities.
 * handle pending clients etc.
 *
 * @return    false when no bluetooth adapter is available, true otherwise
 */
public boolean update(float deltaTime)
{
	if (m_adapter == null)
	{
		return false;
	}

	switch (m_serverState)
	{
		case StartAccepting:
			// Accumulates frame time, e.g. 60 updates of 1/60 s reach the 1 s interval.
			// setServerState() resets the timer only when the state actually changes.
			m_updateTimer += deltaTime;
			if (m_updateTimer >= START_ACCEPT_INTERVAL)
			{
				updateStartAccepting(m_updateTimer);
				m_updateTimer = 0f;
			}
			break;

		case Accepting:
			// A dead accept thread sends the server back through StartAccepting, which checks
			// visibility again before restarting the thread.
			if ((m_acceptThread == null) || !(m_acceptThread.isAlive()))
			{
				Log.w(TAG, "Accept thread was found dead, will restart...");

				// try to start accept thread again
				setServerState(ServerState.StartAccepting);
			}
			else
			{
				m_updateTimer += deltaTime;
				if (m_updateTimer >= CLIENT_CHECK_INTERVAL)
				{
					m_updateTimer = 0f;
					// Uses an interruptible wait without a time limit. The update call blocks
					// while send, receive or the accept thread holds the permit.
					if (takeAcceptSemaphore(0))
					{
						checkDiscoveringClients();
						giveAcceptSemaphore();
					}
					else
					{
						Log.w(TAG, "InterruptedException while acquiring semaphore to call " +
								"checkDiscoveringClients()!");
					}
				}
			}
			break;

		default:
			break;
	}

	return true;
}

//--------------------------------------------------------------------------
} // class BluetoothServer
//--------------------------------------------------------------------------
