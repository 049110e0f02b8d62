/*
 * Tests AcrossService under Robolectric, with the server played through the shadow RFCOMM socket.
 * Bytes written to the socket's input feeder reach the service as server messages, and its replies
 * are read back from the output sink. Each test builds the service, polls until its connection
 * state settles, then checks the preferences it writes, its edge views and the bytes it sent.
 * connected() must run before comeOn or hover, since both use the service field it sets.
 */
package com.clixon.across.android.AcrossClient;

import static across.settings.AcrossSettingsFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import across.settings.AcrossUuids;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The service against the far end of its socket, played through Robolectric's socket shadow. */
@RunWith(RobolectricTestRunner.class)
public class AcrossServiceTest
{
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	BluetoothSocket socket;
	ServiceController<AcrossService> controller;
	AcrossService service;

	@Before
	public void currentServer() throws Exception
	{
		grant();
		// Index 0 makes Alpha the current server; the later tests expect "connected to Alpha" here
		// and "connected to Beta" after the index becomes 1.
		save(prefs, 0, A, "Alpha", B, "Beta");
		// Taken before the service exists, this is the same socket the service will open, so the
		// tests can feed and read its far end.
		socket = farEnd();
	}

	// Every RFCOMM socket of the shadow device is the same one until it is reset.
	static BluetoothSocket farEnd() throws Exception
	{
		return ShadowBluetoothDevice.newInstance(A).createRfcommSocketToServiceRecord(AcrossUuids.ACROSS_UUID);
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 500 times, 10 ms apart (about 5 seconds), then asserts once more so a
		// condition that never holds fails the test.
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	AcrossService connected() throws Exception
	{
		service = (controller = Robolectric.buildService(AcrossService.class).create()).get();
		// The connection comes up asynchronously; these tests take state 2 as connected.
		await(() -> 2 == service.connectionState.get());
		return service;
	}

	// The server's message that the pointer came onto the phone across an edge.
	void comeOn(int edge) throws Exception
	{
		// A server message is a type byte, here 1, followed by the edge index.
		shadowOf(socket).getInputStreamFeeder().write(new byte[]{1, (byte) edge});
		await(() ->
		{
			idle();
			return service.edgeActive.get();
		});
	}

	@Test
	public void startAndDestroyReportTheStates() throws Exception
	{
		connected();
		assertEquals(2, prefs.getInt("pref_key_svc_status", -1));
		assertEquals(0, prefs.getInt("pref_key_mirror_state", -1));
		assertEquals(View.GONE, service.upperEdgeView.getVisibility());
		assertTrue(service.upperEdgeView.isAttachedToWindow());

		// Destroying must detach the edge views, close the socket and clear the mirror state back
		// to absent.
		controller.destroy();
		assertEquals(0, prefs.getInt("pref_key_svc_status", -1));
		assertEquals(-1, prefs.getInt("pref_key_mirror_state", -1));
		assertFalse(service.upperEdgeView.isAttachedToWindow());
		assertFalse(socket.isConnected());
	}

	@Test
	public void connectsToTheCurrentServerUntilItCloses() throws Exception
	{
		connected();
		assertTrue(service.switchEnabled.get());
		assertEquals("connected to Alpha", prefs.getString("pref_key_status", ""));

		// Closing the feeder ends the stream the service reads, which should drop it to state 0.
		shadowOf(socket).getInputStreamFeeder().close();
		await(() -> 0 == service.connectionState.get());
		assertFalse(service.switchEnabled.get());
		assertEquals("not connected", prefs.getString("pref_key_status", ""));
	}

	@Test
	public void aFailedConnectionIsReported() throws Exception
	{
		// With the socket already closed, the service's connect attempt fails.
		socket.close();
		service = Robolectric.buildService(AcrossService.class).create().get();
		await(() -> 0 == service.connectionState.get());
		assertEquals("not connected", prefs.getString("pref_key_status", ""));
	}

	@Test
	public void thePointerComingOnShowsThatEdge() throws Exception
	{
		connected();
		comeOn(2);
		assertEquals(2, service.activeEdge.get());
		assertEquals(View.VISIBLE, service.leftEdgeView.getVisibility());
		assertEquals(View.GONE, service.rightEdgeView.getVisibility());
	}

	@Test
	public void hoveringAnActiveEdgeTellsTheServerWhere() throws Exception
	{
		connected();
		View[] views = {service.upperEdgeView, service.lowerEdgeView, service.leftEdgeView, service.rightEdgeView};
		// The listeners count x against the width in the start rotation; the upper and lower
		// views are one pixel high, so the pointer enters them at y 0.
		int x = service.screenWidth / 4, y = service.screenHeight / 2;
		// Each edge is expected to report 2500 for a hover at a quarter of the width.
		int[] positions = {2500, 2500, 2500, 2500};
		DataInputStream server = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		for (int edge = 0; edge < 4; edge++)
		{
			comeOn(edge);
			hover(views[edge], x, (edge < 2) ? 0 : y);
			// The reply is type byte 2, the edge byte, then a big-endian int position as
			// DataInputStream reads it.
			assertEquals(2, server.readByte());
			assertEquals(edge, server.readByte());
			assertEquals(positions[edge], server.readInt());
			// Reporting hides the edge and clears edgeActive, so every loop pass must come on
			// again first.
			assertEquals(View.GONE, views[edge].getVisibility());
			assertFalse(service.edgeActive.get());
		}

		comeOn(0);
		// The lower view is not the active edge, so this hover must send nothing.
		hover(views[1], x, y);
		// Outside the connected state, even the active upper edge sends nothing and stays visible.
		service.connectionState.set(1);
		hover(views[0], x, y);
		assertEquals(0, server.available());
		assertEquals(View.VISIBLE, views[0].getVisibility());
	}

	static void hover(View view, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, x, y, 0);
		event.setSource(InputDevice.SOURCE_MOUSE);
		view.dispatchGenericMotionEvent(event);
	}

	@Test
	public void aServerChangeReconnects() throws Exception
	{
		connected();
		BluetoothSocket first = socket;
		// Clearing the shadow's shared socket makes farEnd create a new one for the reconnect.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		socket = farEnd();
		prefs.edit().putInt("server_list_current", 1).apply();
		LocalBroadcastManager.getInstance(service).sendBroadcast(
				new Intent("com.clixon.across.android.AcrossClient.ServerChangedIntent"));
		idle();
		await(() -> "connected to Beta".equals(prefs.getString("pref_key_status", "")));
		// The old socket must be closed once the service moves to the new server.
		assertFalse(first.isConnected());
		assertTrue(socket.isConnected());
	}

	@Test
	public void mirrorWithoutAUsableGrantStopsAndCloses() throws Exception
	{
		connected();
		List<Integer> states = new ArrayList<>();
		// Records every value written to the mirror state, in order, including the transient ones.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) ->
		{
			if (key.equals("pref_key_mirror_state"))
			{
				states.add(p.getInt(key, -9));
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
		for (boolean open : new boolean[]{true, false})
		{
			LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.clixon.across.android.AcrossClient.Mirror")
					.putExtra("com.clixon.across.android.AcrossClient.Mirror.Open", open)
					.putExtra("com.clixon.across.android.AcrossClient.Mirror.ResultData", new Intent()));
			idle();
		}
		// Open is expected to write 1 then 0, and close 3 then 0.
		assertEquals(List.of(1, 0, 3, 0), states);
	}
}
