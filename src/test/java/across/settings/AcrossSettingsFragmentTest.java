/*
 * Drives the settings screen through MainActivity with Robolectric, then checks the rules it rests
 * on. Bluetooth pairing, runtime grants and the running-service list are set up through shadows.
 * Every local broadcast on the file-server, server-changed and mirror actions is recorded in order
 * in sent. Tests assert on preferences, dialogs and those recorded intents, and call idle so that
 * posted work and broadcasts are delivered first. Helpers such as grant, device, save and idle are
 * public and static.
 */
package across.settings;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.clixon.across.android.AcrossClient.AcrossService;
import com.clixon.across.android.AcrossClient.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/** The settings screen through MainActivity and the real fragment, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AcrossSettingsFragmentTest
{
	/**
	 * Three device addresses; K is paired as a keyboard with no Across UUIDs.
	 */
	public static final String A = "00:00:00:00:00:0A", B = "00:00:00:00:00:0B", K = "00:00:00:00:00:0C";
	/**
	 * Device class values fed to BluetoothClass: across uses COMPUTER, and K uses KEYBOARD.
	 */
	static final int COMPUTER = 0x010C, KEYBOARD = 0x0540;
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Filled in delivery order; event and the assertions take entries from the front.
	 */
	final List<Intent> sent = new ArrayList<>();
	ActivityController<MainActivity> controller;
	AcrossSettingsFragment fragment;

	/**
	 * Runs before each test, so the fragment's broadcasts are already recorded when it opens.
	 */
	@Before
	public void recordBroadcasts()
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		IntentFilter filter = new IntentFilter("com.clixon.across.android.AcrossClient.FileServer");
		filter.addAction("com.clixon.across.android.AcrossClient.ServerChangedIntent");
		filter.addAction("com.clixon.across.android.AcrossClient.Mirror");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				sent.add(intent);
			}
		}, filter);
	}

	/**
	 * Tests that grant before open skip the request path that the first test checks.
	 */
	public static void grant()
	{
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT,
				READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Local broadcasts and Handler posts run on the main looper, so assertions on them need this
	 * first.
	 */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A paired device; Across devices offer HID and an Across service UUID. */
	public static BluetoothDevice device(String address, String name, int deviceClass, UUID... uuids)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
		ParcelUuid[] ids = new ParcelUuid[uuids.length];
		for (int i = 0; i < uuids.length; i++)
		{
			ids[i] = new ParcelUuid(uuids[i]);
		}
		shadowOf(device).setUuids(ids);
		return device;
	}

	static BluetoothDevice across(String address, String name)
	{
		return device(address, name, COMPUTER, AcrossUuids.HID_UUID, AcrossUuids.ACROSS_UUID);
	}

	/**
	 * LinkedHashSet keeps the given order, which the list-order assertions depend on.
	 */
	static void pair(BluetoothDevice... devices)
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
	}

	/** Saves servers as address, name pairs. */
	public static void save(SharedPreferences prefs, int current, String... servers)
	{
		SharedPreferences.Editor ed = prefs.edit().putInt("server_list_count", servers.length / 2)
				.putInt("server_list_current", current);
		for (int i = 0; i < servers.length / 2; i++)
		{
			ed.putString("server_list_addr_" + i, servers[2 * i]).putString("server_list_name_" + i, servers[2 * i + 1]);
		}
		ed.apply();
	}

	/**
	 * Sets what ActivityManager reports as running: one AcrossService entry or none.
	 */
	void running(boolean on)
	{
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, AcrossService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(on ? Collections.singletonList(info) : Collections.emptyList());
	}

	/**
	 * setup runs create, start and resume; the fragment is the one MainActivity added to the
	 * content container.
	 */
	AcrossSettingsFragment open()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return fragment = (AcrossSettingsFragment) controller.get().getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
	}

	String summary(androidx.preference.Preference pref)
	{
		return String.valueOf(pref.getSummary());
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Pops the oldest recorded intent and reads its event byte, or 0 when it has none.
	 */
	byte event()
	{
		idle();
		return sent.remove(0).getByteExtra("com.clixon.across.android.AcrossClient.FileServer.Event", (byte) 0);
	}

	/**
	 * Without grants, opening starts the overlay settings for a result and requests permissions
	 * with code 223, and operationPref stays unset. After granting, a pause and resume builds it
	 * and shows "off".
	 */
	@Test
	public void startAsksForTheGrantsThenSetsUpOnResume()
	{
		open();
		ShadowActivity activity = shadowOf(controller.get());
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				activity.getNextStartedActivityForResult().intent.getAction());
		assertEquals(223, activity.getLastRequestedPermission().requestCode);
		assertNull(fragment.operationPref);

		grant();
		controller.pause().resume();
		assertEquals("off", summary(fragment.operationPref));
	}

	/**
	 * The service status goes 1 on the first click, 2 from the service's onCreate, 3 on the second
	 * click and 0 from onDestroy. The summary follows each change.
	 */
	@Test
	public void operationSwitchRunsTheServiceAndShowsItsStatus()
	{
		grant();
		open();
		fragment.operationPref.performClick();
		assertEquals(1, prefs.getInt("pref_key_svc_status", -1));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AcrossService.class.getName(), start.getComponent().getClassName());

		running(true);
		// No current server is saved, so connect only reaches closeConnection, which reports "not
		// connected".
		AcrossService service = Robolectric.buildService(AcrossService.class, start).create().get();
		assertEquals(2, prefs.getInt("pref_key_svc_status", -1));
		assertEquals("not connected", summary(fragment.operationPref));

		fragment.operationPref.performClick();
		assertEquals(3, prefs.getInt("pref_key_svc_status", -1));
		assertEquals(AcrossService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		running(false);
		service.onDestroy();
		assertEquals(0, prefs.getInt("pref_key_svc_status", -1));
		assertEquals("off", summary(fragment.operationPref));
	}

	/**
	 * A click while status is 3 (stopping) or 1 (starting) is undone: the switch keeps its
	 * previous state and no service is started or stopped.
	 */
	@Test
	public void operationSwitchIsSetBackWhileStartingOrStopping()
	{
		grant();
		open();
		prefs.edit().putInt("pref_key_svc_status", 3).apply();
		fragment.operationPref.performClick();
		assertFalse(fragment.operationPref.isChecked());

		prefs.edit().putInt("pref_key_svc_status", 1).apply();
		fragment.operationPref.performClick();
		assertTrue(fragment.operationPref.isChecked());
		assertNull(shadowOf(app).getNextStartedService());

		// Even with the service listed as running, status 1 still blocks a stop.
		running(true);
		fragment.operationPref.performClick();
		assertTrue(fragment.operationPref.isChecked());
		assertNull(shadowOf(app).getNextStoppedService());
	}

	/**
	 * Mirroring stays disabled until the service's onCreate writes mirror state 0. The click asks
	 * for the capture grant and shows "connecting" meanwhile.
	 */
	@Test
	public void mirroringAsksForTheGrantAndFollowsTheService()
	{
		grant();
		running(true);
		open();
		assertFalse(fragment.mirrorPref.isEnabled());
		Robolectric.buildService(AcrossService.class).create();
		assertTrue(fragment.mirrorPref.isEnabled());

		fragment.mirrorPref.performClick();
		ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals("connecting", summary(fragment.mirrorPref));
		// An empty Intent as the grant yields a null projection in the service, so the state goes
		// back to 0.
		shadowOf(controller.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		idle();
		assertTrue(sent.remove(0).getBooleanExtra("com.clixon.across.android.AcrossClient.Mirror.Open", false));
		// The service finds no usable projection in that grant.
		assertEquals(0, prefs.getInt("pref_key_mirror_state", -1));
		assertFalse(fragment.mirrorPref.isChecked());
		assertEquals("stopped", summary(fragment.mirrorPref));

		// Simulating state 2, switching off broadcasts Open false, and the receiver walks the
		// state 3 to 0.
		prefs.edit().putInt("pref_key_mirror_state", 2).apply();
		assertEquals("connected", summary(fragment.mirrorPref));
		fragment.mirrorPref.performClick();
		idle();
		assertFalse(sent.remove(0).getBooleanExtra("com.clixon.across.android.AcrossClient.Mirror.Open", true));
		assertEquals(0, prefs.getInt("pref_key_mirror_state", -1));
		assertFalse(fragment.mirrorPref.isChecked());
	}

	/**
	 * A click in state 1 leaves the switch on and a click in state 3 leaves it off, with no
	 * broadcast and no capture request.
	 */
	@Test
	public void mirroringSwitchIsSetBackWhileConnectingOrClosing()
	{
		grant();
		open();
		prefs.edit().putInt("pref_key_mirror_state", 1).apply();
		fragment.mirrorPref.performClick();
		assertTrue(fragment.mirrorPref.isChecked());

		prefs.edit().putInt("pref_key_mirror_state", 3).apply();
		fragment.mirrorPref.performClick();
		assertFalse(fragment.mirrorPref.isChecked());
		idle();
		assertTrue(sent.isEmpty());
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
	}

	/**
	 * Only the two Across devices are listed, so item 1 is Beta. OK saves it as current, updates
	 * the summary and broadcasts the server change.
	 */
	@Test
	public void serverPickerSavesTheChosenServer()
	{
		grant();
		pair(across(A, "Alpha"), across(B, "Beta"), device(K, "Keys", KEYBOARD));
		open();
		fragment.serverPref.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		shadowOf(dialog).clickOnItem(1);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(B, ServerListManager.getCurrentServerAddress(prefs));
		assertEquals("Beta", summary(fragment.serverPref));
		assertEquals("com.clixon.across.android.AcrossClient.ServerChangedIntent", sent.get(0).getAction());
	}

	/**
	 * With only a keyboard paired, the first dialog lists it, and OK makes it the current server
	 * with a single broadcast.
	 */
	@Test
	public void devicePickerAddsAPairedDevice()
	{
		grant();
		pair(device(K, "Keys", KEYBOARD));
		open();
		fragment.serverPref.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(K, ServerListManager.getCurrentServerAddress(prefs));
		assertEquals("Keys", summary(fragment.serverPref));
		assertEquals(1, sent.size());
	}

	/**
	 * The neutral button opens the list of paired devices that are not servers, with Keys first.
	 * Cancel and an OK with nothing chosen both return to the two-item server picker without
	 * saving.
	 */
	@Test
	public void pickersGoBackToTheServerPickerAndOfferNoAddAtTen()
	{
		grant();
		pair(across(A, "Alpha"), across(B, "Beta"), device(K, "Keys", KEYBOARD));
		open();
		fragment.serverPref.performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Keys", shadowOf(devices).getItems()[0]);
		click(devices, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog servers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(servers).getItems().length);

		// OK with nothing chosen adds nothing and goes back too.
		click(servers, AlertDialog.BUTTON_NEUTRAL);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertEquals(2, prefs.getInt("server_list_count", 0));

		// Ten address and name pairs; each address ends in a single-digit index.
		String[] ten = new String[20];
		for (int i = 0; i < 10; i++)
		{
			ten[2 * i] = "00:00:00:00:01:0" + i;
			ten[2 * i + 1] = "S" + i;
		}
		save(prefs, 0, ten);
		fragment.serverPref.performClick();
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
	}

	/**
	 * The unpaired saved entry is dropped. Saved B is kept without UUIDs, and A and the
	 * alternate-UUID device are added because each has HID plus an Across UUID. K (HID only) and
	 * the Across-only device are left out. Current index 1 still names Beta.
	 */
	@Test
	public void openingRefreshesTheServerList()
	{
		grant();
		save(prefs, 1, "00:00:00:00:00:0F", "Gone", B, "Beta");
		pair(device(B, "Beta", COMPUTER), across(A, "Alpha"), device(K, "Keys", COMPUTER, AcrossUuids.HID_UUID),
				device("00:00:00:00:00:0D", "Alt", COMPUTER, AcrossUuids.ACROSS_ALT_UUID, AcrossUuids.HID_UUID),
				device("00:00:00:00:00:0E", "Half", COMPUTER, AcrossUuids.ACROSS_UUID));
		open();
		assertArrayEquals(new String[]{"Beta", "Alpha", "Alt"}, ServerListManager.getServerList(prefs, false));
		assertEquals("Beta", summary(fragment.serverPref));
	}

	/**
	 * The lost current server falls back to the first entry, and twelve paired Across devices are
	 * cut to ten. With nothing paired the list is null and the name is "Unknown device".
	 */
	@Test
	public void refreshResetsALostCurrentServerAndKeepsTen()
	{
		save(prefs, 0, "00:00:00:00:00:0F", "Gone");
		BluetoothDevice[] devices = new BluetoothDevice[12];
		for (int i = 0; i < 12; i++)
		{
			devices[i] = across(String.format("00:00:00:00:02:%02X", i), "D" + i);
		}
		pair(devices);
		ServerListManager.refreshServerList(BluetoothAdapter.getDefaultAdapter(), prefs);
		assertEquals(10, ServerListManager.getServerList(prefs, true).length);
		assertEquals("00:00:00:00:02:00", ServerListManager.getCurrentServerAddress(prefs));

		pair();
		ServerListManager.refreshServerList(BluetoothAdapter.getDefaultAdapter(), prefs);
		assertNull(ServerListManager.getServerList(prefs, true));
		assertEquals("Unknown device", ServerListManager.getCurrentServerName(prefs));
	}

	@Test
	public void opensTheBluetoothSettings()
	{
		grant();
		open();
		fragment.findPreference("pref_key_bth_config").performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
	}

	/**
	 * Each mode change broadcasts event 2 once, and nothing else is sent.
	 */
	@Test
	public void fileServerModeSignalsARealChange()
	{
		grant();
		open();
		fragment.fileServerModePref.setValue("2");
		assertEquals("read-write", summary(fragment.fileServerModePref));
		assertEquals(2, event());
		fragment.fileServerModePref.setValue("1");
		assertEquals("read-only", summary(fragment.fileServerModePref));
		assertEquals(2, event());
		assertTrue(sent.isEmpty());
	}

	/**
	 * Choosing the removable volume shows "SD card" and broadcasts event 3. After its removal
	 * broadcast, the entries are rebuilt and the stored path falls back to the remaining volume.
	 */
	@Test
	public void storageFollowsTheVolumes()
	{
		StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("internal", new File("/int"), "Internal",
				Process.myUserHandle(), "mounted").setIsPrimary(true).build());
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", new File("/sd"), "SD",
				Process.myUserHandle(), "mounted").setIsRemovable(true).build());
		grant();
		open();
		assertEquals(2, fragment.storagePref.getEntries().length);
		fragment.storagePref.setValue("/sd");
		assertEquals("SD card", summary(fragment.storagePref));
		assertEquals(3, event());

		shadowOf(storage).resetStorageVolumeList();
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("internal", new File("/int"), "Internal",
				Process.myUserHandle(), "mounted").setIsPrimary(true).build());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sd")));
		idle();
		assertArrayEquals(new CharSequence[]{"internal"}, fragment.storagePref.getEntries());
		assertEquals("/int", prefs.getString("pref_key_storage", ""));
		assertEquals("internal", summary(fragment.storagePref));
	}

	/**
	 * The initial port lies in 35535 to 65534. Out-of-range and non-numeric text is rejected with
	 * no broadcast, while 65535 is accepted and sends event 4.
	 */
	@Test
	public void tcpPortAcceptsOnlyPorts()
	{
		grant();
		open();
		String first = fragment.tcpPortPref.getText();
		assertTrue(Integer.parseInt(first) >= 35535 && Integer.parseInt(first) <= 65534);
		for (String bad : new String[]{"65536", "abc", "0"})
		{
			fragment.tcpPortPref.setText(bad);
			assertEquals(first, fragment.tcpPortPref.getText());
		}
		idle();
		assertTrue(sent.isEmpty());
		fragment.tcpPortPref.setText("65535");
		assertEquals("65535", summary(fragment.tcpPortPref));
		assertEquals(4, event());
	}

	/**
	 * A stored 3 opens as 10, on a range of 5 to 10 in steps of 1.
	 */
	@Test
	public void screenSizeStaysFromFiveToTen()
	{
		grant();
		prefs.edit().putInt("pref_key_screen_size", 3).apply();
		open();
		assertEquals(5, fragment.screenSizePref.getMin());
		assertEquals(10, fragment.screenSizePref.getMax());
		assertEquals(10, fragment.screenSizePref.getValue());
		assertEquals(1, fragment.screenSizePref.getSeekBarIncrement());
	}

	@Test
	public void versionAndCopyright()
	{
		grant();
		open();
		assertEquals("Version 1.0", summary(fragment.versionPref));
		assertEquals("Copyright 2015-2023", summary(fragment.copyrightPref));
	}

	/**
	 * A bond-state broadcast closes an open picker and clears its showing flag.
	 */
	@Test
	public void bondChangeCancelsThePicker()
	{
		grant();
		pair(across(A, "Alpha"), across(B, "Beta"));
		open();
		fragment.serverPref.performClick();
		assertTrue(fragment.serverDialog.isShowing());
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		idle();
		assertFalse(fragment.serverDialog.isShowing());
		assertFalse(fragment.serverDialogShowing);
	}

	/**
	 * The grant kept in the fragment is still there after recreation, and MainActivity does not
	 * add a second fragment.
	 */
	@Test
	public void captureGrantSurvivesRecreation()
	{
		grant();
		open().mirrorResultData = new Intent("grant");
		controller.recreate();
		idle();
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
		AcrossSettingsFragment again = (AcrossSettingsFragment) controller.get().getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		assertEquals("grant", again.mirrorResultData.getAction());
	}
}
