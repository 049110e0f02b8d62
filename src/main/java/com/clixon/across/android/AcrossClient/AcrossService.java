/*
 * Sets up a foreground notification and four overlay edge views in onCreate, then starts the first
 * connection attempt. Each connect closes the old socket, makes a new RFCOMM socket and hands it
 * to a fresh thread running serve, which connects, installs output and reads messages. The socket
 * and output fields are shared with that thread and are only swapped under the service's monitor.
 * A stale thread sees that the socket field no longer holds its own socket and leaves the newer
 * connection alone. Pointer entries from the server are applied on the main thread, and
 * onEdgeReached writes exits back under the same monitor.
 */
package com.clixon.across.android.AcrossClient;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import across.settings.AcrossUuids;
import across.settings.LeftEdgeHoverListener;
import across.settings.LowerEdgeHoverListener;
import across.settings.RightEdgeHoverListener;
import across.settings.ServerListManager;
import across.settings.UpperEdgeHoverListener;

/**
 * The background service. It keeps an RFCOMM connection to the current server, shows the edge
 * view that the pointer came onto the phone across and tells the server where the pointer leaves,
 * and holds the screen capture grant while mirroring. It reports through the default shared
 * preferences: pref_key_svc_status, pref_key_mirror_state and the status text pref_key_status.
 */
public class AcrossService extends Service
{
	// Connection states: 0 not connected, 1 connecting, 2 connected.
	public final AtomicInteger connectionState = new AtomicInteger(0);
	/**
	 * True only while output is installed for the current socket; serve sets it and
	 * closeConnection clears it.
	 */
	public final AtomicBoolean switchEnabled = new AtomicBoolean(false);
	/**
	 * Set on the main thread when the server reports an entry; onEdgeReached clears it after the
	 * exit is written, or after the write fails.
	 */
	public final AtomicBoolean edgeActive = new AtomicBoolean(false);
	// Edges: 0 upper, 1 lower, 2 left, 3 right.
	public final AtomicInteger activeEdge = new AtomicInteger(0);
	/**
	 * Rotation and real size (system bars included) are read once in onCreate and are not updated
	 * here afterwards.
	 */
	public Display display = null;
	public int baseRotation = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * Kept in edge-number order (upper, lower, left, right), the order the arrays in serve and
	 * onDestroy index by.
	 */
	public View upperEdgeView = null;
	public View lowerEdgeView = null;
	public View leftEdgeView = null;
	public View rightEdgeView = null;
	/**
	 * The only socket whose thread may install output; connect and closeConnection replace it
	 * under the monitor.
	 */
	public BluetoothSocket socket = null;
	public DataOutputStream output = null;
	public MediaProjection projection = null;
	public SharedPreferences prefs = null;
	public WindowManager windowManager = null;
	public final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Registered with the local broadcast manager for the server-changed and mirror actions. A
	 * mirror intent without a true Open extra is treated as a close request.
	 */
	public final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.clixon.across.android.AcrossClient.ServerChangedIntent".equals(intent.getAction()))
			{
				connect();
			}
			else if (intent.getBooleanExtra("com.clixon.across.android.AcrossClient.Mirror.Open", false))
			{
				// Mirror states go 1 while obtaining and then 2 on success or 0 on a null
				// projection; closing goes 3 and then 0.
				setMirrorState(1);
				MediaProjectionManager manager = (MediaProjectionManager)
						getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				projection = manager.getMediaProjection(Activity.RESULT_OK, (Intent)
						intent.getParcelableExtra("com.clixon.across.android.AcrossClient.Mirror.ResultData"));
				setMirrorState((null != projection) ? 2 : 0);
			}
			else
			{
				setMirrorState(3);
				stopProjection();
				setMirrorState(0);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// From Android O a notification needs its channel to exist before startForeground posts
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					"across", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		startForeground(1, new NotificationCompat.Builder(this, "across")
				.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
				.setContentTitle(getString(R.string.app_name)).build());

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		baseRotation = display.getRotation();
		Point size = new Point();
		display.getRealSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// Each view is one pixel thick and spans the full length of its edge.
		upperEdgeView = addEdgeView(new UpperEdgeHoverListener(this), ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.TOP);
		lowerEdgeView = addEdgeView(new LowerEdgeHoverListener(this), ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM);
		leftEdgeView = addEdgeView(new LeftEdgeHoverListener(this), 1, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
		rightEdgeView = addEdgeView(new RightEdgeHoverListener(this), 1, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);

		IntentFilter filter = new IntentFilter("com.clixon.across.android.AcrossClient.ServerChangedIntent");
		filter.addAction("com.clixon.across.android.AcrossClient.Mirror");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// Status 2 is written only after the overlays and receiver are in place, and before the
		// first connection attempt.
		prefs.edit().putInt("pref_key_svc_status", 2).putInt("pref_key_mirror_state", 0).apply();
		connect();
	}

	@Override
	public void onDestroy()
	{
		// Unregistering first keeps a late broadcast from reconnecting or opening a projection
		// during teardown.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		closeConnection();
		stopProjection();
		for (View view : new View[]{upperEdgeView, lowerEdgeView, leftEdgeView, rightEdgeView})
		{
			windowManager.removeView(view);
		}
		// Mirror state -1 differs from every state the running service writes (0 to 3).
		prefs.edit().putInt("pref_key_svc_status", 0).putInt("pref_key_mirror_state", -1)
				.putString("pref_key_status", getString(R.string.status_off)).apply();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	// A thin overlay along one edge, hidden until the pointer comes onto the phone across it.
	public View addEdgeView(View.OnHoverListener listener, int width, int height, int gravity)
	{
		View view = new View(this);
		view.setOnHoverListener(listener);
		view.setVisibility(View.GONE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		windowManager.addView(view, params);
		return view;
	}

	// Closes any connection and connects to the current server, if there is one.
	public synchronized void connect()
	{
		// Closing first makes any old thread's blocked connect or read throw. Because the socket
		// field no longer matches that thread's socket, it returns without touching the new
		// connection.
		closeConnection();
		String address = ServerListManager.getCurrentServerAddress(prefs);
		if (address.equalsIgnoreCase("FF:FF:FF:FF:FF:FF"))
		{
			return;
		}
		final String name = ServerListManager.getCurrentServerName(prefs);
		try
		{
			// If the socket cannot be created, the status stays at the "not connected" that
			// closeConnection just reported.
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(AcrossUuids.ACROSS_UUID);
		}
		catch (IOException e)
		{
			return;
		}
		// The thread keeps this local copy so it can later tell whether the field has moved on.
		final BluetoothSocket connecting = socket;
		report(1, getString(R.string.status_connecting, name));
		// BluetoothSocket.connect blocks, so it runs off the main thread.
		new Thread(() -> serve(connecting, name)).start();
	}

	// The connection thread: connects, then reads the server's messages until the socket fails.
	public void serve(BluetoothSocket connecting, String name)
	{
		try
		{
			// Connecting outside the lock lets connect and closeConnection run meanwhile, and a
			// close makes this call throw.
			connecting.connect();
			DataInputStream input = new DataInputStream(connecting.getInputStream());
			synchronized (this)
			{
				// A replaced socket was already closed by the closeConnection that replaced it.
				if (socket != connecting)
				{
					return;
				}
				output = new DataOutputStream(connecting.getOutputStream());
				switchEnabled.set(true);
				report(2, getString(R.string.status_connected, name));
			}
			// Leaves only by an IOException, including the EOFException readByte throws at end of
			// stream. Any message byte other than 1 is skipped.
			while (true)
			{
				// Byte 1 and an edge: the pointer came onto the phone across that edge.
				if (1 == input.readByte())
				{
					final int edge = input.readByte();
					// The overlay views may only be touched on the main thread.
					handler.post(() ->
					{
						activeEdge.set(edge);
						edgeActive.set(true);
						new View[]{upperEdgeView, lowerEdgeView, leftEdgeView, rightEdgeView}[edge].setVisibility(View.VISIBLE);
					});
				}
			}
		}
		catch (IOException e)
		{
			synchronized (this)
			{
				// A stale thread must not close a newer connection.
				if (socket == connecting)
				{
					closeConnection();
				}
			}
		}
	}

	/**
	 * Reports status 0 even when there was no socket, which is what the first connect shows.
	 */
	public synchronized void closeConnection()
	{
		if (null != socket)
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
		socket = null;
		output = null;
		switchEnabled.set(false);
		report(0, getString(R.string.status_not_connected));
	}

	// The status text goes first, so that whoever sees the new state finds its text.
	public void report(int state, String status)
	{
		prefs.edit().putString("pref_key_status", status).apply();
		connectionState.set(state);
	}

	/**
	 * The pointer left the phone across the active edge: tells the server the edge and the
	 * position along it, in ten-thousandths.
	 */
	public static void onEdgeReached(AcrossService service, int position)
	{
		// The service's monitor is the one its synchronized methods use, so output cannot be
		// nulled mid-message. Edge 3 with position 5000 (the middle) goes out as bytes 02 03 00 00
		// 13 88, because DataOutputStream writes big-endian.
		synchronized (service)
		{
			try
			{
				if (null != service.output)
				{
					service.output.writeByte(2);
					service.output.writeByte(service.activeEdge.get());
					service.output.writeInt(position);
					service.output.flush();
				}
			}
			catch (IOException ignored)
			{
				// The connection thread sees the broken connection and closes it.
			}
		}
		// Cleared outside the lock even when nothing was written.
		service.edgeActive.set(false);
	}

	public void setMirrorState(int state)
	{
		prefs.edit().putInt("pref_key_mirror_state", state).apply();
	}

	/**
	 * The null check makes repeated calls harmless; both the receiver and onDestroy call it.
	 */
	public void stopProjection()
	{
		if (null != projection)
		{
			projection.stop();
			projection = null;
		}
	}
}
