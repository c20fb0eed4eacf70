/*
 * Drives the activity's own BluetoothServer and BluetoothClient over Robolectric's shadow adapter
 * and sockets, with the test playing the remote device. The host tests reach the server's accept
 * socket by reflection and write into or read from the accepted socket. The client tests broadcast
 * found devices and answer probes on sockets that RecordingBluetoothDevice records. The wire bytes
 * relied on are 100 for a probe, 117 plus the host name for its answer, and 99 for a connect
 * request. Game time moves only through update(seconds), so timeouts are counted in update calls.
 */
package com.quavorio.fs16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Looper;
import android.view.InputDevice;

import com.quavorio.fs16.HostShadows.RecordingBluetoothDevice;
import com.quavorio.fs16.HostShadows.RefusingBluetoothSocket;
import com.quavorio.lib.BluetoothClient;
import com.quavorio.lib.BluetoothServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
	private ActivityController<FS16Activity> controller;
	private FS16Activity activity;
	private BluetoothAdapter adapter;

	@Before
	public void setUp()
	{
		// The statics in RecordingBluetoothDevice outlive a test, so they are reset before the
		// activity exists and can create sockets.
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		RecordingBluetoothDevice.sockets.clear();
		RecordingBluetoothDevice.uuids.clear();
		RecordingBluetoothDevice.blockConnect = false;
		RecordingBluetoothDevice.connectException = null;
		controller = AppHost.launch();
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		// Connections and the accept thread are stopped before the activity is destroyed, so no
		// server thread is left reading shadow sockets.
		activity.m_bluetoothServer.stopConnections();
		activity.m_bluetoothServer.stopAccepting();
		controller.pause().stop().destroy();
	}

	// ----- host ---------------------------------------------------------------------------------

	private BluetoothServer startHost()
	{
		BluetoothServer server = activity.m_bluetoothServer;
		server.init("FS16", 0);
		server.setUsername("HostPlayerWithALongName");
		// Making the adapter discoverable first means startAccepting and update raise no
		// discoverable request, unlike in the first test.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		server.startAccepting();
		server.update(1f);
		return server;
	}

	private BluetoothSocket connectToHost(BluetoothServer server, String address)
	{
		// m_acceptThread and m_acceptSocket are private, so reflection is the only way in, and
		// these strings must follow any rename in BluetoothServer.
		Object acceptThread = ReflectionHelpers.getField(server, "m_acceptThread");
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(acceptThread, "m_acceptSocket");
		// deviceConnected makes the pending accept return a socket to that address; the test
		// writes into its input and reads its output as the remote side.
		return shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice(address));
	}

	/** Feeds the bytes as the remote device, then updates the host until it answers or 2 s pass. */
	private byte[] exchange(BluetoothServer server, BluetoothSocket socket, int... bytes) throws Exception
	{
		for (int b : bytes)
		{
			shadowOf(socket).getInputStreamFeeder().write(b);
		}
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// At most 100 rounds of 20 ms, about 2 s of real time and 10 s of game time. When nothing
		// arrives the reply is an empty array, as for the 99 and 42 packets, whose answer is
		// ignored.
		for (int i = 0; i < 100 && sink.available() == 0; i++)
		{
			server.update(0.1f);
			Thread.sleep(20);
		}
		byte[] reply = new byte[sink.available()];
		sink.read(reply);
		return reply;
	}

	@Test
	public void hostAsksOnceToBeVisibleThenAnswersProbesAndCarriesData() throws Exception
	{
		BluetoothServer server = activity.m_bluetoothServer;
		server.init("FS16", 0);
		server.startAccepting();
		server.update(1f);
		// Without discoverable scan mode the first update asks the user to make the device visible
		// and marks the system dialog as showing; the second update does not ask again.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		assertTrue(activity.m_isShowingSystemDialog);
		server.update(1f);
		assertNull(shadowOf(activity).getNextStartedActivity());

		server = startHost();
		BluetoothSocket remote = connectToHost(server, "00:11:22:33:44:55");
		// The probe answer is 117 followed by the name cut to 15 bytes: the 23-character
		// HostPlayerWithALongName comes back as HostPlayerWithA, 16 bytes in all.
		byte[] reply = exchange(server, remote, 100);
		assertEquals(117, reply[0]);
		assertEquals("HostPlayerWithA", new String(reply, 1, reply.length - 1));

		exchange(server, remote, 99);
		// After the 99 connect request the remote device is client 0; send takes the buffer, the
		// byte count and the client index.
		assertTrue(server.send(new byte[] { 1, 2, 3 }, 3, 0));
		byte[] sent = new byte[3];
		shadowOf(remote).getOutputStreamSink().read(sent);
		assertArrayEquals(new byte[] { 1, 2, 3 }, sent);

		shadowOf(remote).getInputStreamFeeder().write(new byte[] { 7, 8 });
		byte[] buffer = new byte[16];
		// length goes in as the buffer's capacity and comes back as the count read, 2 here.
		int[] length = { buffer.length };
		assertTrue(server.receive(buffer, length, 0));
		assertEquals(2, length[0]);
		assertEquals(8, buffer[1]);

		// Once client 0 is disconnected, sending to it fails.
		assertTrue(server.disconnectClient(0));
		assertFalse(server.send(buffer, 1, 0));
	}

	@Test
	public void hostRefusesASecondClientWhileFullAndStopConnectionsFreesTheSlot() throws Exception
	{
		BluetoothServer server = startHost();
		BluetoothSocket first = connectToHost(server, "00:11:22:33:44:01");
		exchange(server, first, 99);
		assertTrue(server.send(new byte[] { 1 }, 1, 0));

		// The host holds one client, so a second connect request is logged as full and the first
		// client keeps its slot.
		BluetoothSocket second = connectToHost(server, "00:11:22:33:44:02");
		exchange(server, second, 99);
		assertTrue(ShadowLog.getLogsForTag("BluetoothServer").stream().anyMatch(l -> l.msg.contains("server is full")));
		// an unknown packet id is logged and changes nothing
		exchange(server, second, 42);
		assertTrue(ShadowLog.getLogsForTag("BluetoothServer").stream().anyMatch(l -> l.msg.contains("unexpected ID 42")));

		assertTrue(server.stopConnections());
		assertFalse(server.send(new byte[] { 1 }, 1, 0));
		// After stopConnections NetworkUtil hands out index 0 again; the slot is removed straight
		// away so the state stays as it was.
		assertEquals(0, activity.m_networkUtil.addBluetoothClient());
		activity.m_networkUtil.removeBluetoothClient(0);
		assertTrue(server.stopAccepting());
	}

	@Test
	public void hostRejectsInvalidClientsAndStaysIdleWithBluetoothOff()
	{
		BluetoothServer server = activity.m_bluetoothServer;
		byte[] buffer = new byte[4];
		int[] length = { 4 };
		// Index 1 is out of range and index 0 has no client yet, so both fail, and receive sets
		// the length to 0.
		assertFalse(server.send(buffer, 1, 1));
		assertFalse(server.receive(buffer, length, 1));
		assertFalse(server.receive(buffer, length, 0));
		assertEquals(0, length[0]);

		// With Bluetooth off, starting to accept raises no discoverable request.
		shadowOf(adapter).setEnabled(false);
		server.init("FS16", 0);
		server.startAccepting();
		server.update(1f);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void hostLogsScanModeChanges()
	{
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
		shadowOf(Looper.getMainLooper()).idle();
		// The log shows the raw int values of the new and previous scan-mode extras.
		assertTrue(ShadowLog.getLogsForTag("BluetoothServer").stream().anyMatch(l -> l.msg.equals("Bluetooth scan mode changed from 21 to 23")));
	}

	// ----- client -------------------------------------------------------------------------------

	private BluetoothDevice found(String address, int majorClass)
	{
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// substring(15) keeps the last byte of the address, so 00:11:22:33:44:66 is named Tablet
		// 66.
		shadowOf(device).setName("Tablet " + address.substring(15));
		// BluetoothClass has no public constructor, so its hidden int constructor is called with
		// the major class.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, majorClass)));
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// The broadcast reaches m_bluetoothClient only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	/** Updates the client until the probe's connect thread has ended. */
	private void awaitProbe(BluetoothClient client) throws Exception
	{
		// The probe connects on its own thread; joining it for up to 2 s lets its socket be
		// recorded before update reads the outcome.
		Thread probe = ReflectionHelpers.getField(client, "ms_discoveryConnectThread");
		if (probe != null)
		{
			probe.join(2000);
		}
		client.update(0.1f);
	}

	private BluetoothClient discoverServer(String name) throws Exception
	{
		BluetoothClient client = activity.m_bluetoothClient;
		assertTrue(client.init("FS16"));
		assertTrue(client.startDiscovery());
		found("00:11:22:33:44:66", BluetoothClass.Device.Major.COMPUTER);
		awaitProbe(client);
		BluetoothSocket probe = RecordingBluetoothDevice.sockets.get(0);
		// The client's first byte on the probe socket is the 100 probe, and the test answers as a
		// host would, with 117 and the name.
		assertEquals(100, shadowOf(probe).getOutputStreamSink().read());
		OutputStream server = shadowOf(probe).getInputStreamFeeder();
		server.write(117);
		server.write(name.getBytes());
		client.update(0.1f);
		return client;
	}

	@Test
	public void clientProbesAFoundComputerListsItAndConnects() throws Exception
	{
		// The server is initialised first so that its m_uuid exists for the comparison below.
		activity.m_bluetoothServer.init("FS16", 0);
		BluetoothClient client = discoverServer("Host");
		// Client and server use the same service UUID, which is how a probe reaches the host.
		assertEquals(ReflectionHelpers.getField(activity.m_bluetoothServer, "m_uuid"), RecordingBluetoothDevice.uuids.get(0));
		assertEquals(1, client.getNumServers());
		assertEquals("Host", client.getServerName(0));
		assertNull(client.getServerName(1));

		// Blocking the data socket's connect keeps the connection pending, so connectToServer
		// reports status 1 while the connect runs and 0 once it succeeds.
		RecordingBluetoothDevice.blockConnect = true;
		int[] status = { 0 };
		assertTrue(client.connectToServer(0, status));
		assertEquals(1, status[0]);
		// Waits up to 1 s for the connect thread to create the second socket.
		for (int i = 0; i < 100 && RecordingBluetoothDevice.sockets.size() < 2; i++)
		{
			Thread.sleep(10);
		}
		BluetoothSocket data = RecordingBluetoothDevice.sockets.get(1);
		shadowOf(data).unblockConnect();
		for (int i = 0; i < 100 && status[0] == 1; i++)
		{
			Thread.sleep(10);
			assertTrue(client.connectToServer(0, status));
		}
		assertEquals(0, status[0]);
		InputStream atServer = shadowOf(data).getOutputStreamSink();
		// Once connected, the client first sends 99 so the host takes it in as a client.
		assertEquals(99, atServer.read());

		assertTrue(client.send(new byte[] { 4, 5 }, 2, 0));
		assertEquals(4, atServer.read());
		assertEquals(5, atServer.read());
		shadowOf(data).getInputStreamFeeder().write(new byte[] { 6, 7, 8 });
		byte[] buffer = new byte[8];
		int[] numBytes = { buffer.length };
		assertTrue(client.receive(buffer, numBytes, buffer.length));
		assertEquals(3, numBytes[0]);
		assertEquals(8, buffer[2]);

		// Disconnecting closes the data socket, and stopConnections then empties the server list.
		assertTrue(client.disconnectFromServer());
		assertFalse(data.isConnected());
		assertFalse(client.send(buffer, 1, 0));
		assertTrue(client.stopConnections());
		assertEquals(0, client.getNumServers());
		assertTrue(client.stopDiscovery());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void clientDropsAServerNotSeenFor20Seconds() throws Exception
	{
		BluetoothClient client = discoverServer("Host");
		// Ten updates of 1.9 s make 19 s, just under 20, so the entry is still listed when the
		// device is found again.
		for (int i = 0; i < 10; i++)
		{
			client.update(1.9f);
		}
		found("00:11:22:33:44:66", BluetoothClass.Device.Major.COMPUTER);
		// Finding the device again restarts its age; without that, 20.9 s would have dropped it
		// here.
		client.update(1.9f);
		assertEquals(1, client.getNumServers());
		// Eleven more updates make 22.8 s since it was last found, past 20, so it is dropped.
		for (int i = 0; i < 11; i++)
		{
			client.update(1.9f);
		}
		assertEquals(0, client.getNumServers());
	}

	@Test
	public void clientIgnoresOtherDevicesAndDoesNotProbeAFailedOneAgain() throws Exception
	{
		BluetoothClient client = activity.m_bluetoothClient;
		client.init("FS16");
		assertTrue(client.startDiscovery());
		// An audio-video device is never probed, while phones and computers are.
		found("00:11:22:33:44:77", BluetoothClass.Device.Major.AUDIO_VIDEO);
		assertTrue(RecordingBluetoothDevice.sockets.isEmpty());

		RecordingBluetoothDevice.connectException = new IOException("refused");
		// The phone's probe connect throws, and the client closes the failed socket itself.
		found("00:11:22:33:44:88", BluetoothClass.Device.Major.PHONE);
		ReflectionHelpers.<Thread>getField(client, "ms_discoveryConnectThread").join(2000);
		// the failed attempt closed its own socket
		assertTrue(Shadow.<RefusingBluetoothSocket>extract(RecordingBluetoothDevice.sockets.get(0)).closed);
		awaitProbe(client);
		// The same failed device found again during the same discovery is not probed again, so
		// there is still one socket.
		found("00:11:22:33:44:88", BluetoothClass.Device.Major.PHONE);
		awaitProbe(client);
		assertEquals(1, RecordingBluetoothDevice.sockets.size());

		RecordingBluetoothDevice.connectException = null;
		// Restarting discovery forgets the failed devices, so the phone gets a second probe; with
		// no answer, no server is listed.
		client.stopDiscovery();
		assertTrue(client.startDiscovery());
		found("00:11:22:33:44:88", BluetoothClass.Device.Major.PHONE);
		awaitProbe(client);
		assertEquals(2, RecordingBluetoothDevice.sockets.size());
		assertEquals(0, client.getNumServers());
	}

	@Test
	public void clientEndsAProbeWithoutReplyAfterItsTimeout() throws Exception
	{
		BluetoothClient client = activity.m_bluetoothClient;
		client.init("FS16");
		client.startDiscovery();
		found("00:11:22:33:44:99", BluetoothClass.Device.Major.COMPUTER);
		awaitProbe(client);
		// Fifty updates of 0.1 s make 5 s with no answer, after which the probe socket is closed.
		for (int i = 0; i < 50; i++)
		{
			client.update(0.1f);
		}
		assertFalse(RecordingBluetoothDevice.sockets.get(0).isConnected());
		// A device whose probe timed out may be probed again, so a second socket appears.
		found("00:11:22:33:44:99", BluetoothClass.Device.Major.COMPUTER);
		awaitProbe(client);
		assertEquals(2, RecordingBluetoothDevice.sockets.size());
	}

	@Test
	public void clientDoesNotDiscoverWithBluetoothOffOrOnTv()
	{
		BluetoothClient client = activity.m_bluetoothClient;
		shadowOf(adapter).setEnabled(false);
		// Discovery is refused with Bluetooth off, on a TV-mode device and on the hardware
		// DeviceUtil checks for; that last case also reports Bluetooth as off although the adapter
		// is on.
		assertFalse(client.startDiscovery());
		shadowOf(adapter).setEnabled(true);
		UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(activity.isAndroidTvDevice());
		assertFalse(client.startDiscovery());
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("AFTMM");
		assertFalse(client.startDiscovery());
		assertFalse(activity.m_bluetoothBase.getBluetoothEnabled());
	}

	@Test
	public void clientAsksForCoarseLocation()
	{
		activity.m_bluetoothClient.requestCoarseLocationPermission();
		assertTrue(activity.m_isShowingSystemDialog);
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The request code is the one the client passes when it requests the permission.
		assertEquals(9991, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	// ----- adapter state and gamepads -----------------------------------------------------------

	@Test
	public void adapterStateAndGamepads()
	{
		assertTrue(activity.m_bluetoothBase.getBluetoothEnabled());
		adapter.setName("My Tablet");
		assertEquals("My Tablet", activity.m_bluetoothBase.getBluetoothName());
		assertEquals(Build.MODEL, activity.m_bluetoothBase.getModelName());

		// A device with that name and the gamepad source makes madCatzGamepadConnected true, while
		// samsungGamepadConnected stays false.
		assertFalse(activity.m_bluetoothBase.madCatzGamepadConnected());
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Mad Catz C.T.R.L.R");
		ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD);
		shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
		assertTrue(activity.m_bluetoothBase.madCatzGamepadConnected());
		assertFalse(activity.m_bluetoothBase.samsungGamepadConnected());

		// closeSocket(null) returns false rather than throwing.
		assertFalse(activity.m_bluetoothBase.closeSocket(null));
		shadowOf(adapter).setEnabled(false);
		assertFalse(activity.m_bluetoothBase.getBluetoothEnabled());
		// On hardware without Bluetooth the adapter counts as off and has no name.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(activity.m_bluetoothBase.getBluetoothEnabled());
		assertNull(activity.m_bluetoothBase.getBluetoothName());
	}
}
