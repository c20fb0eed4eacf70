/*
 * Robolectric shadows that let tests play the far side of Bluetooth and of the input method.
 * RecordingBluetoothDevice builds each insecure RFCOMM socket itself, copies the current static
 * settings into that socket's RefusingBluetoothSocket shadow, and records the socket and its UUID.
 * RefusingBluetoothSocket then fails connect or records close as it was told.
 * ReportingInputMethodManager answers every show request with RESULT_SHOWN.
 */
package com.quavorio.fs16;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's part, registered for every test in robolectric.properties. */
public final class HostShadows
{
	/** Records the sockets that devices create, so that a test can play the remote side. */
	@Implements(BluetoothDevice.class)
	public static class RecordingBluetoothDevice extends ShadowBluetoothDevice
	{
		/**
		 * Copy-on-write lists, because the app's connect threads add sockets while the test thread
		 * reads them.
		 */
		public static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();
		public static final List<UUID> uuids = new CopyOnWriteArrayList<>();
		/**
		 * Volatile, because the flags are set on the test thread and read on the app's threads.
		 */
		public static volatile boolean blockConnect = false;
		public static volatile IOException connectException = null;

		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
		{
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			// mDevice is set so that the socket reports this device as its remote end.
			ReflectionHelpers.setField(socket, "mDevice", device);
			if (blockConnect)
			{
				shadowOf(socket).blockConnect();
			}
			// The exception is copied when the socket is created, so clearing the static later
			// leaves existing sockets as they are.
			Shadow.<RefusingBluetoothSocket>extract(socket).connectException = connectException;
			uuids.add(uuid);
			sockets.add(socket);
			return socket;
		}
	}

	/** A socket whose connect fails with the given exception, as a refused connect does, and that records its close. */
	@Implements(BluetoothSocket.class)
	public static class RefusingBluetoothSocket extends ShadowBluetoothSocket
	{
		public volatile IOException connectException = null;
		public volatile boolean closed = false;

		@Implementation
		protected void connect() throws IOException
		{
			if (connectException != null)
			{
				throw connectException;
			}
			// With no exception set, connect behaves as the base shadow does, including any block
			// set by blockConnect.
			super.connect();
		}

		@Implementation
		protected void close() throws IOException
		{
			closed = true;
			super.close();
		}
	}

	/** Sends RESULT_SHOWN for a show request, as Android's input method does. */
	@Implements(InputMethodManager.class)
	public static class ReportingInputMethodManager extends ShadowInputMethodManager
	{
		@Implementation
		protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver)
		{
			boolean accepted = super.showSoftInput(view, flags, resultReceiver);
			if (resultReceiver != null)
			{
				// RESULT_SHOWN is sent whether or not super accepted the request.
				resultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
			}
			return accepted;
		}
	}
}
