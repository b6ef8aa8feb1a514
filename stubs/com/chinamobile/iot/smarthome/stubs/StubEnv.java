// Shared set-up for tests and the start command: starts the HTTP and FTP stand-ins once per JVM and puts the Robolectric device on Wi-Fi with gateway 127.0.0.1.
package com.chinamobile.iot.smarthome.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

public final class StubEnv {
	private StubEnv() {
	}

	/** Starts both stand-ins (idempotent, also across Robolectric sandboxes). */
	public static void start() {
		HttpStub.start();
		FtpStub.start();
	}

	/** Inside a Robolectric test: the active network is connected Wi-Fi whose DHCP gateway is 127.0.0.1 (the router). */
	public static void onWifi() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		dhcp.ipAddress = 0x6401a8c0;
		dhcp.netmask = 0x00ffffff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID((String) HttpStub.router().get("wifiName"));
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** start() then onWifi(): the usual first line of a test's @Before. */
	public static void setUp() {
		start();
		onWifi();
	}
}
