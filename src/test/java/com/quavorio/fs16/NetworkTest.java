/*
 * Exercises the helpers the activity creates: HttpRequest against a local HttpServer, SoftKeyboard
 * against Robolectric's InputMethodManager and the decor view, WifiDevice against a shadow
 * WifiManager and the host's real interfaces, and NetworkUtil's byte order. setUp launches a fresh
 * activity for each test, so every test gets its own m_softKeyboard and m_wifiDevice. Wi-Fi values
 * go in the byte order DhcpInfo uses and come back in host order.
 */
package com.quavorio.fs16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quavorio.lib.HttpRequest;
import com.quavorio.lib.NetworkUtil;
import com.quavorio.lib.SoftKeyboard;
import com.quavorio.lib.WifiDevice;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	private FS16Activity activity;

	@Before
	public void setUp()
	{
		activity = AppHost.launch().get();
	}

	// ----- HTTP GET -----------------------------------------------------------------------------

	private HttpServer serve(final byte[] body, final CountDownLatch release) throws Exception
	{
		// Port 0 lets the system pick a free loopback port, which is read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try
			{
				// Holding the reply until the latch opens lets a test look at a request that is
				// still waiting. A latch of 0 answers at once, and after 5 s the reply goes out
				// anyway.
				release.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that await cleared.
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Returns the body of one finished request. join waits at most 5 s, so a request that is still
	 * running yields whatever getHttpResponse holds by then.
	 */
	private String get(String url) throws InterruptedException
	{
		HttpRequest request = new HttpRequest(url);
		request.start();
		request.join(5000);
		return request.getHttpResponse();
	}

	@Test
	public void httpGetGivesTheBodyOnceTheThreadHasEnded() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = serve("hello world".getBytes(StandardCharsets.UTF_8), release);
		try
		{
			HttpRequest request = new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			request.start();
			// Before the server answers, the response is the empty string, not null.
			assertEquals("", request.getHttpResponse());
			release.countDown();
			request.join(5000);
			assertEquals("hello world", request.getHttpResponse());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void httpGetReadsAtMost512BytesAndGivesNothingOnErrors() throws Exception
	{
		CountDownLatch released = new CountDownLatch(0);
		// The body is 600 bytes of 'x', and only the first 512 characters are expected back.
		HttpServer server = serve(new String(new char[600]).replace('\0', 'x').getBytes(StandardCharsets.UTF_8), released);
		try
		{
			assertEquals(512, get("http://127.0.0.1:" + server.getAddress().getPort() + "/").length());
		}
		finally
		{
			server.stop(0);
		}
		// An empty URL, a malformed URL and a refused connection all give "" instead of an
		// exception.
		assertEquals("", get(""));
		assertEquals("", get("not a url"));
		int closedPort;
		// The socket is bound to a free port and then closed, which leaves a port with nothing
		// listening.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		assertEquals("", get("http://127.0.0.1:" + closedPort + "/"));
	}

	// ----- soft keyboard ------------------------------------------------------------------------

	@Test
	public void softKeyboardShowsAndHides()
	{
		SoftKeyboard keyboard = activity.m_softKeyboard;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View decor = activity.getWindow().getDecorView();

		assertTrue(keyboard.showSoftKeyboard(true));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertTrue(keyboard.isKeyboardVisible());

		// the state already in place is answered without asking
		imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
		// The keyboard was hidden without going through the class, so it still counts as visible.
		// This call returns true and does not reopen it.
		assertTrue(keyboard.showSoftKeyboard(true));
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// The keyboard is opened directly and the UI flags cleared, so the hide below must both
		// close it and set IMMERSIVE_STICKY again.
		imm.showSoftInput(decor, 0);
		decor.setSystemUiVisibility(0);
		assertTrue(keyboard.showSoftKeyboard(false));
		assertFalse(keyboard.isKeyboardVisible());
		assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Hiding an already hidden keyboard still returns true.
		assertTrue(keyboard.showSoftKeyboard(false));
	}

	@Test
	public void layoutPassAtFullHeightMarksTheKeyboardHidden()
	{
		SoftKeyboard keyboard = activity.m_softKeyboard;
		View decor = activity.getWindow().getDecorView();
		keyboard.showSoftKeyboard(true);
		// The flags are cleared so the check below can see the layout pass restore
		// IMMERSIVE_STICKY.
		decor.setSystemUiVisibility(0);

		// the first pass after showing is skipped
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertTrue(keyboard.isKeyboardVisible());
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertFalse(keyboard.isKeyboardVisible());
		assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Test
	public void asciiCodesFollowTheMetaState()
	{
		SoftKeyboard keyboard = activity.m_softKeyboard;
		assertEquals('a', keyboard.getAsciiCode(KeyEvent.KEYCODE_A, 0));
		// The meta state picks the character: KEYCODE_A with META_SHIFT_ON gives 'A'.
		assertEquals('A', keyboard.getAsciiCode(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
		assertEquals('1', keyboard.getAsciiCode(KeyEvent.KEYCODE_1, 0));
	}

	// ----- Wi-Fi / LAN --------------------------------------------------------------------------

	private WifiManager wifiManager()
	{
		return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The shadow manager will report an enabled network that is associated (network id 1) and
	 * carries the given DHCP address and netmask.
	 */
	private void connectWifi(int ipAddress, int netmask)
	{
		WifiManager manager = wifiManager();
		manager.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(1);
		shadowOf(manager).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = ipAddress;
		dhcp.netmask = netmask;
		shadowOf(manager).setDhcpInfo(dhcp);
	}

	@Test
	public void wifiAddressesComeFromDhcp()
	{
		WifiDevice wifi = activity.m_wifiDevice;
		// Clearing the wired interface leaves Wi-Fi as the only source. Turning Wi-Fi off must
		// then read as neither enabled nor connected.
		ReflectionHelpers.setField(wifi, "m_ethernetInterface", null);
		assertTrue(wifi.initWifi());
		wifiManager().setWifiEnabled(false);
		assertFalse(wifi.getWifiEnabled());
		assertFalse(wifi.getWifiConnected());

		// 10.0.2.5/24, in the DHCP info's byte order
		connectWifi(0x0502000A, 0x00FFFFFF);
		assertTrue(wifi.getWifiEnabled());
		assertTrue(wifi.getWifiConnected());
		// In host order the address is 0x0A000205. The broadcast address sets all the host bits of
		// the /24: 0x0A000205 | 0x000000FF = 0x0A0002FF.
		assertEquals(0x0A000205, wifi.getWifiAdapterIpAddr());
		assertEquals(0x0A0002FF, wifi.getWifiBroadcastIpAddr());
	}

	@Test
	public void wifiFallsBackToTheInterfaces() throws Exception
	{
		WifiDevice wifi = activity.m_wifiDevice;
		// DHCP without a netmask: the netmask of the interface holding the address (127.0.0.1/8)
		connectWifi(0x0100007F, 0);
		// 0x7F000001 | 0x00FFFFFF = 0x7FFFFFFF.
		assertEquals(0x7FFFFFFF, wifi.getWifiBroadcastIpAddr());

		// a wired interface that is up counts as connected with Wi-Fi off
		wifiManager().setWifiEnabled(false);
		// The loopback interface is set as the wired one by reflection.
		ReflectionHelpers.setField(wifi, "m_ethernetInterface", NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
		assertTrue(wifi.getWifiEnabled());
		assertTrue(wifi.getWifiConnected());
		int address = wifi.getWifiAdapterIpAddr();
		// If the address is -1, the name check is skipped. Any other address must belong to a host
		// interface named eth… or wlan….
		if (address != -1)
		{
			// Converts host order to network-order bytes, so 0x0A000205 becomes {10, 0, 2, 5}.
			byte[] bytes = { (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address };
			String name = NetworkInterface.getByInetAddress(InetAddress.getByAddress(bytes)).getName();
			assertTrue(name, name.startsWith("eth") || name.startsWith("wlan"));
		}

		// Wi-Fi on but not associated: its empty DHCP info is not used, the wired address is
		connectWifi(0, 0);
		// Network id -1 leaves Wi-Fi enabled but not associated.
		shadowOf(wifiManager().getConnectionInfo()).setNetworkId(-1);
		assertEquals(address, wifi.getWifiAdapterIpAddr());
	}

	@Test
	public void multicastLockIsTakenAndReleasedOnce()
	{
		WifiDevice wifi = activity.m_wifiDevice;
		WifiManager.MulticastLock lock = ReflectionHelpers.getField(wifi, "m_wifiMulticastLock");
		assertTrue(wifi.enableReceiveWifiBroadcasts(true));
		// Enabling twice takes the lock only once, so the single disable below releases it. A
		// second disable still returns true.
		assertTrue(wifi.enableReceiveWifiBroadcasts(true));
		assertTrue(lock.isHeld());
		assertTrue(wifi.enableReceiveWifiBroadcasts(false));
		assertFalse(lock.isHeld());
		assertTrue(wifi.enableReceiveWifiBroadcasts(false));
	}

	// ----- byte order ---------------------------------------------------------------------------

	@Test
	public void byteOrderSwapsOnThisLittleEndianHost()
	{
		// On a little-endian host both directions reverse the four bytes, so one undoes the other.
		assertEquals(0x04030201, NetworkUtil.htonl(0x01020304));
		assertEquals(0x04030201, NetworkUtil.ntohl(0x01020304));
		assertEquals(0x12345678, NetworkUtil.ntohl(NetworkUtil.htonl(0x12345678)));
	}
}
