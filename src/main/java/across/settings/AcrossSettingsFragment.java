/*
 * Runs a settings screen that turns the default shared preferences into switch states, summaries
 * and drop-down choices, and turns changes to them into actions: starting or stopping
 * AcrossService, asking for screen-capture consent, and sending local broadcasts for mirroring and
 * the file server. Setup runs once through initPreferences, from onCreatePreferences or from a
 * later onResume if permissions were missing at first; onResume attaches prefsListener and onPause
 * detaches it. Integer states under pref_key_svc_status and pref_key_mirror_state (0 stopped, 1
 * starting, 2 running, 3 stopping, plus -1 for mirroring unavailable) let the listener undo a
 * switch flip while a transition is under way. Server choice moves from showServerSelectDialog to
 * showDeviceSelectDialog and the dialog listener classes, which share serverIndex,
 * selectedDeviceIndex and the dialog-showing flags with this fragment.
 */
package across.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.clixon.across.android.AcrossClient.AcrossService;
import com.clixon.across.android.AcrossClient.R;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The public fields below are state shared with the dialog listener classes in this package, so
 * their meaning must stay in step with those classes.
 */
public class AcrossSettingsFragment extends PreferenceFragmentCompat
{
	public static final int DEFAULT_INDEX = 0;
	public SwitchPreference operationPref = null;
	public SeekBarPreference screenSizePref = null;
	public SwitchPreference mirrorPref = null;
	public Preference serverPref = null;
	public DropDownPreference fileServerModePref = null;
	public DropDownPreference storagePref = null;
	public EditTextPreference tcpPortPref = null;
	public Preference versionPref = null;
	public Preference copyrightPref = null;
	/**
	 * Index of the checked row in the server chooser; -1 means no row is checked. It is loaded
	 * from server_list_current each time that dialog opens.
	 */
	public int serverIndex = 0;
	/**
	 * Row picked in whichever chooser is open; -1 means nothing picked. AddServerClickListener
	 * reads it to choose the device to add.
	 */
	public int selectedDeviceIndex = 0;
	public AlertDialog deviceDialog = null;
	public AlertDialog serverDialog = null;
	/**
	 * Set to true right after each dialog is shown; btReceiver reads them to decide which dialogs
	 * to cancel.
	 */
	public boolean serverDialogShowing = false;
	public boolean deviceDialogShowing = false;
	public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * lastStoragePath, tcpPort and lastFileServerMode hold the values last applied, so the
	 * listener only broadcasts to the file server when a value really changes.
	 */
	public String lastStoragePath = null;
	public String tcpPort = null;
	/**
	 * Consent result from the screen-capture request; while it is set, later mirror starts reuse
	 * it instead of asking the user again, and onSaveInstanceState keeps it across fragment
	 * recreation.
	 */
	public Intent mirrorResultData = null;
	public String lastFileServerMode = null;
	public boolean prefsListenerRegistered = false;

	/**
	 * Each change is dispatched on its key, and every branch first checks that the preference it
	 * updates has been found, so events that arrive before initPreferences are ignored.
	 */
	public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
			new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			// A null key can be delivered when preferences are cleared, so both arguments are
			// checked before dispatching.
			if ((null == prefs) || (null == key))
			{
				return;
			}

			AcrossSettingsFragment fragment = AcrossSettingsFragment.this;

			FragmentActivity act = fragment.getActivity();

			// The stored switch value is compared with the real service state: turning it on while
			// the service runs, or off while it is stopped, needs no action.
			if (key.equals("pref_key_operation") && (act != null))
			{
				boolean cVal = prefs.getBoolean("pref_key_operation", false);
				int state = prefs.getInt("pref_key_svc_status", -1);

				if (cVal && (!isServiceRunning(act)))
				{
					if ((1 == state) || (2 == state))
					{
						return; //Service has been started/is starting. No need to do anything.
					}

					if (3 == state) //Oh-oh! Service is stopping!
					{
						//Reset the switch back to off while the service is stopping.
						boolean val = false;
						fragment.operationPref.setChecked(val);
						return;
					}

					//Service is not running. Lets run the service.
					SharedPreferences.Editor ed = prefs.edit();
					if (null != ed)
					{
						// Writing status 1 before the start request means a second on event during
						// startup hits the early return above instead of starting the service
						// twice.
						ed.putInt("pref_key_svc_status", 1).apply();
					}

					Intent startIntent = new Intent(act, AcrossService.class);
					// From Android O, a background app must use startForegroundService, and the
					// started service then has to call startForeground within a short time.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						ContextCompat.startForegroundService(act, startIntent);
					}
					else
					{
						act.startService(startIntent);
					}
				}
				else if ((!cVal) && isServiceRunning(act))
				{
					if ((3 == state) || (0 == state)) //Service is already stopping/stopped. No need to do anything.
					{
						return;
					}

					if (1 == state) //Oh-oh! Service is starting!
					{
						//Reset the switch back to on while the service is starting.
						boolean val = true;
						fragment.operationPref.setChecked(val);
						return;
					}

					//Service is running. Lets stop the service.
					SharedPreferences.Editor ed = prefs.edit();
					if (null != ed)
					{
						// Status 3 is written before stopService, so a switch-on during shutdown
						// is reverted by the branch above rather than starting a second instance.
						ed.putInt("pref_key_svc_status", 3).apply();
					}
					act.stopService(new Intent(act, AcrossService.class));
				}
			}
			else if (key.equals("pref_key_status") && (act != null)
					&& (fragment.operationPref != null))
			{
				// The stored status text is shown only while the service really runs; otherwise
				// the fixed off text is shown, whatever pref_key_status holds.
				boolean operation = isServiceRunning(act);
				if (operation)
				{
					Preference pref = fragment.operationPref;
					String status = prefs.getString("pref_key_status", "");
					pref.setSummary(status);
				}
				else
				{
					Preference pref = fragment.operationPref;
					pref.setSummary(fragment.getResources().getString(R.string.status_off));
				}
			}
			else if (key.equals("pref_key_mirroring") && (fragment.mirrorPref != null))
			{
				// The mirror switch follows the same pattern as the operation switch, with the
				// mirror state standing in for the service status.
				boolean cVal = prefs.getBoolean("pref_key_mirroring", false);
				int state = prefs.getInt("pref_key_mirror_state", -1);

				if (cVal)
				{
					if ((1 == state) || (2 == state))
					{
						return; //Mirror session already connecting/running. No need to do anything.
					}

					if (3 == state) //Oh-oh! Mirror session is closing!
					{
						//Reset the switch back to off while the mirror session is closing.
						boolean val = false;
						fragment.mirrorPref.setChecked(val);
						return;
					}

					//Mirror session is not running. Lets run the session.
					SharedPreferences.Editor ed = prefs.edit();
					if (null != ed)
					{
						// This put is only committed by the single apply below, which also carries
						// the reset to 0 when there is no activity to ask for consent.
						ed.putInt("pref_key_mirror_state", 1);
					}

					if (null != fragment.mirrorResultData) //We already have user's allowance to open the session..
					{
						fragment.sendMirrorIntent(true);
					}
					else if (null != act)
					{
						MediaProjectionManager projectionManager = (MediaProjectionManager)
								act.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
						Intent captureIntent = projectionManager.createScreenCaptureIntent();
						// The result comes back through onActivityResult with the same request
						// code 225, which either opens the session or writes state 0.
						fragment.startActivityForResult(captureIntent, 225);
					}
					else
					{
						//We need to set the state as 'stopped' so that the preference is reset back to off.
						if (null != ed)
						{
							ed.putInt("pref_key_mirror_state", 0);
						}
					}

					if (null != ed)
					{
						ed.apply();
					}

					return;
				}

				//In off position.
				if ((0 == state) || (3 == state))
				{
					return; //Mirror session already stopped/closing. No need to do anything.
				}

				if (1 == state) //Oh-oh! Mirror session is connecting!
				{
					//Reset the switch back to on while the mirror session is connecting.
					boolean val = true;
					fragment.mirrorPref.setChecked(val);
					return;
				}

				//Mirror session is running. Lets close the session.
				fragment.sendMirrorIntent(false);
			}
			else if (key.equals("pref_key_mirror_state") && (act != null)
					&& (fragment.mirrorPref != null))
			{
				// The state alone drives the switch, its enabled flag and its summary. For example
				// -1 gives a disabled, unchecked switch with the stopped text, and 2 gives an
				// enabled, checked switch with the connected text.
				int state = prefs.getInt("pref_key_mirror_state", -1);
				boolean mirrorOn = (state >= 0);
				if (fragment.mirrorPref.isEnabled() != mirrorOn)
				{
					fragment.mirrorPref.setEnabled(mirrorOn); //Update UI to represent new state.
				}

				boolean mirror = state > 0;
				fragment.mirrorPref.setChecked(mirror);
				Preference pref = fragment.mirrorPref;

				switch (state)
				{
					case 1:
					{
						pref.setSummary(fragment.getResources().getString(R.string.mirror_state_connecting));
						break;
					}

					case 2:
					{
						pref.setSummary(fragment.getResources().getString(R.string.mirror_state_connected));
						break;
					}

					case 3:
					{
						pref.setSummary(fragment.getResources().getString(R.string.mirror_state_closing));
						break;
					}

					default:
					{
						pref.setSummary(fragment.getResources().getString(R.string.mirror_state_stopped));
						break;
					}
				}
			}
			else if (key.equals("pref_key_server") && (fragment.serverPref != null))
			{
				// A missing name and the placeholder "Unknown device" both show the none text.
				String serverName = ServerListManager.getCurrentServerName(prefs);
				if ((null == serverName) || serverName.equals("Unknown device"))
				{
					Preference pref = fragment.serverPref;
					pref.setSummary(fragment.getResources().getString(R.string.none));
				}
				else
				{
					Preference pref = fragment.serverPref;
					pref.setSummary(serverName);
				}
			}
			else if (key.equals("pref_key_fileserver_mode") && (fragment.fileServerModePref != null))
			{
				// The values "0", "1" and "2" are the entry values set in initPreferences;
				// anything else shows the none summary.
				String mode = prefs.getString("pref_key_fileserver_mode", "0");

				if (null != mode)
				{
					if (mode.equals("1"))
					{
						fragment.fileServerModePref.setSummary(R.string.fileserver_mode_ro);
					}
					else if (mode.equals("2"))
					{
						fragment.fileServerModePref.setSummary(R.string.fileserver_mode_rw);
					}
					else //Default is none.
					{
						fragment.fileServerModePref.setSummary(R.string.fileserver_mode_none);
					}
				}
				else //Default is none.
				{
					fragment.fileServerModePref.setSummary(R.string.fileserver_mode_none);
				}

				// A null mode never triggers a broadcast. Otherwise the new mode is recorded
				// before the activity check, so a change made while detached is not sent again
				// later.
				if ((null == mode) || (mode.equals(fragment.lastFileServerMode)))
				{
					return; //No need to start/stop/restart the server. Same status.
				}
				fragment.lastFileServerMode = mode;
				if (null == act)
				{
					return;
				}

				//Update file server status.
				Intent fileServerIntent = new Intent("com.clixon.across.android.AcrossClient.FileServer");
				// The event byte tells the file server what changed: this fragment sends 2 for
				// mode, 3 for storage path and 4 for TCP port.
				fileServerIntent.putExtra("com.clixon.across.android.AcrossClient.FileServer.Event", (byte) 2);
				LocalBroadcastManager.getInstance(act).sendBroadcast(fileServerIntent);
			}
			else if (key.equals("pref_key_storage") && (fragment.storagePref != null))
			{
				String intStorage = prefs.getString("pref_key_int_storage", "");
				String storagePath = prefs.getString("pref_key_storage", "");
				if ((null != storagePath) && (!storagePath.equals(intStorage)))
				{
					fragment.storagePref.setSummary(R.string.fileserver_storage_sdcard);
				}
				else //Default is internal storage.
				{
					fragment.storagePref.setSummary(R.string.fileserver_storage_internal);
				}

				// Same rule as the mode branch: the broadcast goes out only when the path differs
				// from lastStoragePath, which updateStorageOptions also refreshes.
				if ((null == storagePath) || (storagePath.equals(fragment.lastStoragePath)))
				{
					return; //No need to start/stop/restart the server. Same status.
				}
				fragment.lastStoragePath = storagePath;
				if (null == act)
				{
					return;
				}

				//Update file server status.
				Intent fileServerIntent = new Intent("com.clixon.across.android.AcrossClient.FileServer");
				fileServerIntent.putExtra("com.clixon.across.android.AcrossClient.FileServer.Event", (byte) 3);
				LocalBroadcastManager.getInstance(act).sendBroadcast(fileServerIntent);
			}
			else if (key.equals("pref_key_tcpport") && (fragment.tcpPortPref != null))
			{
				// Text that cannot be parsed leaves port at 0, which the range check then rejects.
				String portStr = prefs.getString("pref_key_tcpport", "0");

				int port = 0;
				try
				{
					if (null != portStr)
					{
						port = Integer.parseInt(portStr);
					}
				}
				catch (NumberFormatException ignored)
				{
				}

				String currentPort = fragment.tcpPort;
				// Valid ports are kept in normalized form, so "08080" is stored as "8080".
				// Out-of-range input such as "70000" has the previous text restored instead.
				if ((port > 0) && (port <= 65535))
				{
					fragment.tcpPort = Integer.toString(port);
					// setText persists the text and can fire this listener again, but tcpPort is
					// already updated by then, so that nested pass finds currentPort equal and
					// sends nothing.
					fragment.tcpPortPref.setText(fragment.tcpPort);
					EditTextPreference pref = fragment.tcpPortPref;
					pref.setSummary(fragment.tcpPort); //Update summary manually.
				}
				else //Invalid port. Restore the previous value.
				{
					fragment.tcpPortPref.setText(currentPort);
				}

				if ((currentPort.equals(fragment.tcpPort)) || (null == act))
				{
					return; //No need to start/stop/restart the server. Same status.
				}

				//Update file server status.
				Intent fileServerIntent = new Intent("com.clixon.across.android.AcrossClient.FileServer");
				fileServerIntent.putExtra("com.clixon.across.android.AcrossClient.FileServer.Event", (byte) 4);
				LocalBroadcastManager.getInstance(act).sendBroadcast(fileServerIntent);
			}
		}
	};

	/**
	 * Bond changes cancel any open chooser, so its device list is rebuilt the next time it opens;
	 * media events rebuild the storage drop-down.
	 */
	public final BroadcastReceiver btReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (null == intent)
			{
				return;
			}
			final String action = intent.getAction();
			if (null == action)
			{
				return;
			}
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				if (serverDialogShowing)
				{
					if (null != serverDialog)
					{
						serverDialog.cancel();
					}
				}
				if (deviceDialogShowing)
				{
					if (null != deviceDialog)
					{
						deviceDialog.cancel();
					}
				}
			}
			else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED) ||
					action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) ||
					action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) ||
					action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
					action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT))
			{
				// The receiver's context is used here, so storage options can be rebuilt without
				// going through getActivity.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				updateStorageOptions(context, prefs);
			}
		}
	};

	/**
	 * Guard so that initPreferences, which registers btReceiver, runs at most once per fragment
	 * instance.
	 */
	public boolean prefsInitialized = false;
	public boolean receiverRegistered = false;

	/**
	 * Inflates the preference XML itself instead of calling setPreferencesFromResource, so the
	 * saved consent can be restored and the first setup can run in the same call.
	 */
	@Override
	public final void onCreatePreferences(Bundle b, String rootKey)
	{
		// Inflation needs the preference manager that the base class creates in its own onCreate.
		if (getPreferenceManager() == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		final PreferenceManager preferenceManager = getPreferenceManager();
		PreferenceScreen preferenceScreen;
		Context context = requireContext();
		preferenceScreen = preferenceManager.inflateFromResource(context, R.xml.preferences, null);

		Object obj;
		if (rootKey == null)
		{
			obj = preferenceScreen;
		}
		else
		{
			 // A non-null rootKey must name a nested PreferenceScreen, which is then shown as the
			 // root; any other preference type raises IllegalArgumentException.
			 Preference rootPreference = preferenceScreen.findPreference(rootKey);

			if (!(rootPreference instanceof PreferenceScreen))
			{
				throw new IllegalArgumentException("Preference object with key "
						+ rootKey + " is not a PreferenceScreen");
			}
			obj = rootPreference;
		}

		PreferenceScreen targetPreference = (PreferenceScreen) obj;
		setPreferenceScreen(targetPreference);

		if (null != b)
		{
			// Brings back the screen capture grant after the fragment is recreated; it pairs with
			// onSaveInstanceState.
			mirrorResultData = b.getParcelable("result_data");
		}

		FragmentActivity act = getActivity();
		if (null == act)
		{
			return;
		}

		// Without the needed permissions, setup is left to onResume to retry after the user grants them.
		if (!checkPermissions(act))
		{
			return;
		}

		//Initialize preferences.
		if (!prefsInitialized)
		{
			// Reached only when permissions are already granted; otherwise onResume does this step
			// once they are.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
			if (null != prefs)
			{
				initPreferences(act, prefs);
			}
		}
	}

	/**
	 * Stored values are corrected first, because updatePreferenceSummaries reads them; then every
	 * preference is looked up, the drop-downs are filled and btReceiver is registered. The lookups
	 * must find each key in the XML, since the later steps use these fields without null checks.
	 */
	public final void initPreferences(FragmentActivity act, SharedPreferences prefs)
	{
		boolean operationOn = isServiceRunning(act);

		//Initialize certain preferences.
		SharedPreferences.Editor ed = prefs.edit();
		if (null != ed)
		{
			//Ensure preferences have valid values.
			ed.putBoolean("pref_key_operation", operationOn);
			if (!operationOn)
			{
				// While the service is stopped, mirroring is marked unavailable (-1), which
				// disables the mirror switch.
				ed.putInt("pref_key_svc_status", 0);
				ed.putInt("pref_key_mirror_state", -1);
			}
			int screenSize = prefs.getInt("pref_key_screen_size", 0);
			// A missing value reads as 0 and is reset like any value outside 5..10; for example 3
			// becomes 10.
			if ((screenSize < 5) || (screenSize > 10))
			{
				ed.putInt("pref_key_screen_size", 10);
			}

			String tcpPortStr = prefs.getString("pref_key_tcpport", "0");
			// "0" marks a port that was never chosen. For example, a draw of 12345 gives port
			// 47880.
			if ((null == tcpPortStr) || tcpPortStr.equals("0"))
			{
				//Pick a random port in the range 35535..65534.
				int tcpPort = new Random().nextInt(30000) + 35535;
				ed.putString("pref_key_tcpport", Integer.toString(tcpPort));
			}
			ed.apply();
		}

		//Fetch and store required preferences.
		operationPref = findPreference("pref_key_operation");
		serverPref = findPreference("pref_key_server");
		screenSizePref = findPreference("pref_key_screen_size");
		mirrorPref = findPreference("pref_key_mirroring");
		fileServerModePref = findPreference("pref_key_fileserver_mode");
		storagePref = findPreference("pref_key_storage");
		tcpPortPref = findPreference("pref_key_tcpport");
		versionPref = findPreference("pref_key_version");
		copyrightPref = findPreference("pref_key_copyright");

		CharSequence[] modeEntries = new CharSequence[3];
		CharSequence[] modeEntryValues = new CharSequence[3];
		modeEntries[0] = getResources().getString(R.string.fileserver_mode_none);
		modeEntries[1] = getResources().getString(R.string.fileserver_mode_ro);
		modeEntries[2] = getResources().getString(R.string.fileserver_mode_rw);

		// These strings must match the literals "1" and "2" that the listener and
		// updatePreferenceSummaries compare against.
		modeEntryValues[0] = "0";
		modeEntryValues[1] = "1";
		modeEntryValues[2] = "2";

		// setEntries keeps the entry array and the adapter feeding the drop-down in step; entries,
		// adapter contents and values must stay the same length.
		fileServerModePref.setEntries(modeEntries);

		fileServerModePref.setEntryValues(modeEntryValues);

		//Start with the internal storage entry only.
		CharSequence[] storageEntries = new CharSequence[1];
		CharSequence[] storageEntryValues = new CharSequence[1];

		storageEntries[0] = getResources().getString(R.string.fileserver_storage_internal);
		// The empty value is only a placeholder; updateStorageOptions replaces the list with real
		// volume paths.
		storageEntryValues[0] = "";

		DropDownPreference pref = storagePref;
		pref.setEntries(storageEntries);

		pref.setEntryValues(storageEntryValues);
		pref.setSummary(R.string.fileserver_storage_internal);

		tcpPortPref.setOnBindEditTextListener(new NoOpTextChangeListener());

		//This will also set the summary text.
		updatePreferenceSummaries(act, prefs, operationOn);

		serverPref.setOnPreferenceClickListener(new ScanPreferenceClickListener(this, act));

		//Setup open settings button.
		Preference pref1 = findPreference("pref_key_bth_config");
		if (null != pref1)
		{
			pref1.setOnPreferenceClickListener(new OpenBluetoothSettingsListener(this));
		}

		// One receiver covers both Bluetooth bond changes and the media events that change the
		// storage list.
		IntentFilter filterBt = new IntentFilter();
		filterBt.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filterBt.addAction(Intent.ACTION_MEDIA_REMOVED);
		filterBt.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filterBt.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filterBt.addAction(Intent.ACTION_MEDIA_EJECT);
		act.registerReceiver(btReceiver, filterBt);
		// Media broadcasts carry a file URI, which only a filter with that data scheme matches.
		IntentFilter filterMedia = new IntentFilter(filterBt);
		filterMedia.addDataScheme("file");
		act.registerReceiver(btReceiver, filterMedia);
		// With both registrations made, onDestroy can unregister the receiver once.
		receiverRegistered = true;

		prefsInitialized = true;
	}

	/**
	 * Offers the saved-server chooser when at least two servers are saved. It falls through to the
	 * device chooser only when fewer than two servers are saved and at least one paired keyboard
	 * or computer is not yet saved. In every other case it does nothing.
	 */
	public static void showServerSelectDialog(AcrossSettingsFragment fragment, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == prefs)
		{
			return;
		}

		// The list read with false supplies the dialog rows; the list read with true is compared
		// against device addresses below.
		String[] entries = ServerListManager.getServerList(prefs, false);

		int deviceCount = 0;
		if ((null != fragment.bluetoothAdapter) && fragment.bluetoothAdapter.isEnabled())
		{
			Set<BluetoothDevice> pairedDevices = fragment.bluetoothAdapter.getBondedDevices();

			if ((null != pairedDevices) && (pairedDevices.size() > 0))
			{
				String[] alreadyAdded = ServerListManager.getServerList(prefs, true);

				//Count keyboard or computer devices that are not in the server list yet.
				for (BluetoothDevice device : pairedDevices)
				{
					boolean already = false;
					if (alreadyAdded != null)
					{
						for (String addedDevice : alreadyAdded)
						{
							if (device.getAddress().equalsIgnoreCase(addedDevice))
							{
								already = true;
								break;
							}
						}
					}

					if (already)
					{
						continue;
					}

					int deviceClass = device.getBluetoothClass().getDeviceClass();
					int mainDeviceClass = device.getBluetoothClass().getMajorDeviceClass();

					// Only keyboards, by full device class, and computers, by major class, count
					// as candidates that can be added.
					if ((BluetoothClass.Device.PERIPHERAL_KEYBOARD == deviceClass) ||
							(BluetoothClass.Device.COMPUTER_UNCATEGORIZED == mainDeviceClass))
					{
						deviceCount += 1;
					}
				}
			}
		}

		if (null == entries)
		{
			if (deviceCount < 1)
			{
				return; //Nothing to be done.
			}
		}
		else if ((entries.length >= 2) || (deviceCount < 1))
		{
			if (entries.length >= 2)
			{
				// A stored index out of range falls back to -1 (no row checked); for example index
				// 5 with 3 entries becomes -1.
				fragment.serverIndex = prefs.getInt("server_list_current", -1);
				if ((fragment.serverIndex < -1) || (fragment.serverIndex >= entries.length))
				{
					fragment.serverIndex = -1;
				}
				fragment.selectedDeviceIndex = fragment.serverIndex;

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.server_select_title).setCancelable(true)
						.setOnCancelListener(new DialogCancelListener(fragment))
						.setSingleChoiceItems(entries, fragment.serverIndex,
								new ServerSelectListener(fragment))
						.setPositiveButton(R.string.ok, new SaveServerSelectionListener(fragment, context))
						.setNegativeButton(R.string.cancel, new CancelOnClickListener());

				// The add button appears only below 10 saved servers, the same cap
				// AddServerClickListener enforces, and only when there is a device to add.
				if ((entries.length < 10) && (deviceCount > 0))
				{
					builder.setNeutralButton(R.string.manual_add,
							new ConfirmOnClickListener(fragment, context));
				}

				fragment.serverDialog = builder.create();
				fragment.serverDialog.show();
				fragment.serverDialogShowing = true;
			}
			return;
		}

		//Let the user pick one of the bonded Bluetooth devices.
		fragment.showDeviceSelectDialog(context, false);
	}

	/**
	 * Lists bonded devices for adding as a server. showServerList is passed to both button
	 * listeners and tells them whether to reopen the server chooser afterwards.
	 */
	public final void showDeviceSelectDialog(final Context context, final boolean showServerList)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == prefs)
		{
			return;
		}
		String[] entries = ServerListManager.getDeviceList(bluetoothAdapter, prefs, false);

		if (entries.length < 1)
		{
			return;
		}

		// Reset so that pressing OK without tapping a row adds nothing.
		selectedDeviceIndex = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.device_select_title).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// The button listeners finish with dialog.cancel(), which also runs this
						// listener, so the flag is cleared however the dialog closes.
						deviceDialogShowing = false;
					}
				})
				.setSingleChoiceItems(entries,
						-1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						selectedDeviceIndex = which;
					}
				}).setPositiveButton(R.string.ok,
				new AddServerClickListener(context, this, showServerList))
				.setNegativeButton(R.string.cancel, new DeviceSelectNegativeListener(context, this, showServerList));

		deviceDialog = builder.create();
		deviceDialog.show();
		deviceDialogShowing = true;
	}

	/**
	 * Refreshes every widget from stored values; it runs from initPreferences and on every later
	 * onResume, because the listener is detached while paused and may have missed changes.
	 */
	public final void updatePreferenceSummaries(FragmentActivity context, SharedPreferences prefs, boolean operationOn)
	{
		operationPref.setChecked(operationOn);

		//Limit the screen size range to 5..10.
		int min = Math.min(screenSizePref.getMax(), 5);
		if (min != screenSizePref.getMin())
		{
			screenSizePref.setMin(min);
		}
		int max = Math.max(screenSizePref.getMin(), 10);
		if (max != screenSizePref.getMax())
		{
			screenSizePref.setMax(max);
		}

		int screenSize = prefs.getInt("pref_key_screen_size", 10);
		screenSizePref.setValue(screenSize);

		//Use a seek bar increment of 1.
		if (1 != screenSizePref.getSeekBarIncrement())
		{
			screenSizePref.setSeekBarIncrement(1);
		}

		SharedPreferences.Editor ed = prefs.edit();

		// The same state mapping as the pref_key_mirror_state branch of prefsListener.
		int mirrorState = prefs.getInt("pref_key_mirror_state", -1);
		boolean mirrorOn = mirrorState > 0;
		mirrorPref.setChecked(mirrorOn);
		boolean mirrorAvailable = mirrorState >= 0;
		if (mirrorPref.isEnabled() != mirrorAvailable)
		{
			mirrorPref.setEnabled(mirrorAvailable); //Update UI to represent available/un-available option.
		}

		switch (mirrorState)
		{
			case 1:
			{
				Preference pref = mirrorPref;
				pref.setSummary(getResources().getString(R.string.mirror_state_connecting));
				break;
			}

			case 2:
			{
				Preference pref = mirrorPref;
				pref.setSummary(getResources().getString(R.string.mirror_state_connected));
				break;
			}

			case 3:
			{
				Preference pref = mirrorPref;
				pref.setSummary(getResources().getString(R.string.mirror_state_closing));
				break;
			}

			default:
			{
				Preference pref = mirrorPref;
				pref.setSummary(getResources().getString(R.string.mirror_state_stopped));
				break;
			}
		}

		//Check for valid server address and if not found, set to first available server
		//in the list if there are any.
		if (!operationOn)
		{
			// The saved list is checked against bonded devices only while the service is stopped.
			// Writing pref_key_server then lets the listener, if attached, refresh the server
			// summary.
			ServerListManager.refreshServerList(bluetoothAdapter, prefs);

			if (null != ed)
			{
				ed.putString("pref_key_server", ServerListManager.getCurrentServerAddress(prefs)).apply();
			}
		}

		String serverName = ServerListManager.getCurrentServerName(prefs);
		if ((null == serverName) || serverName.equals("Unknown device"))
		{
			Preference pref = serverPref;
			pref.setSummary(getResources().getString(R.string.none));
		}
		else
		{
			Preference pref = serverPref;
			pref.setSummary(serverName);
		}

		if (operationOn)
		{
			Preference pref = operationPref;
			String status = prefs.getString("pref_key_status", "");
			pref.setSummary(status);
		}
		else
		{
			Preference pref = operationPref;
			pref.setSummary(getResources().getString(R.string.status_off));
		}

		// The mode is also stored in lastFileServerMode, so the listener broadcasts only on a
		// later change. A null mode is written back as "0".
		lastFileServerMode = prefs.getString("pref_key_fileserver_mode", "0");
		if (null == lastFileServerMode)
		{
			fileServerModePref.setSummary(R.string.fileserver_mode_none);
			if (null != ed)
			{
				ed.putString("pref_key_fileserver_mode", "0").apply();
			}
		}
		else if (lastFileServerMode.equals("1"))
		{
			fileServerModePref.setSummary(R.string.fileserver_mode_ro);
		}
		else if (lastFileServerMode.equals("2"))
		{
			fileServerModePref.setSummary(R.string.fileserver_mode_rw);
		}
		else
		{
			fileServerModePref.setSummary(R.string.fileserver_mode_none);
		}

		updateStorageOptions(context, prefs);

		// A missing port falls back to "54321" for the text and summary and is written back.
		tcpPort = prefs.getString("pref_key_tcpport", "54321");
		tcpPortPref.setText((null == tcpPort) ? "54321" : tcpPort);
		EditTextPreference pref = tcpPortPref;
		pref.setSummary((null == tcpPort) ? "54321" : tcpPort);
		if ((null == tcpPort) && (null != ed))
		{
			ed.putString("pref_key_tcpport", "54321").apply();
		}

		String appVersionName = "unknown";
		try
		{
			// If the package lookup fails, the placeholder is filled with "unknown".
			appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}

		String versionStr = getResources().getString(R.string.across_version)
				.replace("ACROSSVERSIONVAL", appVersionName);
		Preference vPref = versionPref;
		vPref.setSummary(versionStr);

		String copyrightStr = getResources().getString(R.string.across_copyright)
				.replace("ACROSSCOPYRIGHTYEAR", "2015-2023");
		Preference cPref = copyrightPref;
		cPref.setSummary(copyrightStr);
	}

	/**
	 * Finds the internal (non-removable) and SD card (removable) volume paths, stores the internal
	 * one, and falls back to it when no SD card is present but another path is selected. The
	 * drop-down is then rebuilt with one or two entries whose values are real paths. For example,
	 * removing a selected SD card resets the path to internal and leaves a single entry.
	 */
	public final void updateStorageOptions(Context context, SharedPreferences prefs)
	{
		//Without an internal storage path there is nothing to update.
		String intStorage = getStoragePath(context, false);
		if (null == intStorage)
		{
			return;
		}

		String sdCard = getStoragePath(context, true);

		SharedPreferences.Editor ed = prefs.edit();
		if (null == ed)
		{
			return;
		}

		ed.putString("pref_key_int_storage", intStorage);
		String curPath = prefs.getString("pref_key_storage", "");
		// With an SD card present, the stored choice is left as it is, even if that volume is
		// gone.
		if (((null == curPath) || (!curPath.equals(intStorage))) && (null == sdCard))
		{
			ed.putString("pref_key_storage", intStorage);
		}
		ed.apply();

		// apply updates the in-memory values at once, so this read already sees a path written
		// just above.
		lastStoragePath = prefs.getString("pref_key_storage", "");
		if ((null != lastStoragePath) && (!lastStoragePath.equals(intStorage)))
		{
			storagePref.setSummary(R.string.fileserver_storage_sdcard);
		}
		else //Default is internal storage.
		{
			storagePref.setSummary(R.string.fileserver_storage_internal);
		}

		CharSequence[] storageEntries, storageEntryValues;
		if (null == sdCard)
		{
			storageEntries = new CharSequence[1];
			storageEntryValues = new CharSequence[1];

			storageEntries[0] = getResources().getString(R.string.fileserver_storage_internal);
			storageEntryValues[0] = intStorage;
		}
		else
		{
			storageEntries = new CharSequence[2];
			storageEntryValues = new CharSequence[2];
			storageEntries[0] = getResources().getString(R.string.fileserver_storage_internal);
			storageEntryValues[0] = intStorage;
			storageEntries[1] = getResources().getString(R.string.fileserver_storage_sdcard);
			storageEntryValues[1] = sdCard;
		}

		DropDownPreference pref = storagePref;
		pref.setEntries(storageEntries);
		pref.setEntryValues(storageEntryValues);
	}

	/**
	 * Request 225 is the screen-capture consent launched from the mirroring branch of
	 * prefsListener.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 225)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				mirrorResultData = data;
				sendMirrorIntent(true);
			}
			else
			{
				//Screen capture was not allowed. Set the mirror state to stopped.
				Context context = getActivity();
				if (null != context)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					if (null != prefs)
					{
						SharedPreferences.Editor ed = prefs.edit();
						if (null != ed)
						{
							// State 0 reaches the listener's mirror-state branch (when attached),
							// which unchecks the switch and shows the stopped summary.
							ed.putInt("pref_key_mirror_state", 0).apply();
						}
					}
				}
			}
		}
	}

	/**
	 * Dialogs are dismissed so they do not outlive the fragment, and the receiver is unregistered
	 * only if initPreferences registered it.
	 */
	@Override
	public final void onDestroy()
	{
		super.onDestroy();

		if (null != deviceDialog)
		{
			deviceDialog.dismiss();
		}
		if (null != serverDialog)
		{
			serverDialog.dismiss();
		}
		if (!receiverRegistered)
		{
			return;
		}
		Context act = getActivity();
		if (null != act)
		{
			// One unregister call removes both registrations that initPreferences made for this
			// receiver.
			act.unregisterReceiver(btReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public final void onPause()
	{
		// The preference listener is detached here and attached again in onResume, so updates never reach
		// a paused screen.
		super.onPause();

		// Skips when nothing was registered, for example when a permission check in onResume
		// returned early.
		if (!prefsListenerRegistered)
		{
			return;
		}
		Context context = getActivity();
		if (null == context)
		{
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (null != prefs)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
			prefsListenerRegistered = false;
		}
	}

	/**
	 * Permissions are checked again on every resume, so setup can finish after the user grants
	 * them in the screens that checkPermissions opened.
	 */
	@Override
	public final void onResume()
	{
		super.onResume();

		FragmentActivity act = getActivity();
		if (null == act)
		{
			return;
		}

		if (!checkPermissions(act))
		{
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		if (null != prefs)
		{
			if (!prefsInitialized)
			{
				initPreferences(act, prefs);
			}
			else
			{
				final boolean operationOn = isServiceRunning(act);
				updatePreferenceSummaries(act, prefs, operationOn);
			}

			if (!prefsListenerRegistered)
			{
				prefs.registerOnSharedPreferenceChangeListener(prefsListener);
				prefsListenerRegistered = true;
			}
		}
	}

	/**
	 * Returns true only when overlay permission and every runtime permission are granted.
	 * Otherwise it opens the overlay settings (request 222) and/or the runtime permission prompt
	 * (request 223), possibly both in one call. The results are not handled here; the next
	 * onResume checks again.
	 */
	public final boolean checkPermissions(FragmentActivity act)
	{
		boolean hasPermissions = true;

		if (!Settings.canDrawOverlays(act))
		{
			Intent drawOverlayIntent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + act.getPackageName()));
			startActivityForResult(drawOverlayIntent, 222);

			hasPermissions = false;
		}

		//Check permissions.
		int permissionScan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				ContextCompat.checkSelfPermission(act, Manifest.permission.BLUETOOTH_SCAN) :
				PackageManager.PERMISSION_GRANTED;
		int permissionConnect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				ContextCompat.checkSelfPermission(act, Manifest.permission.BLUETOOTH_CONNECT) :
				PackageManager.PERMISSION_GRANTED;
		int permissionRead = ContextCompat.checkSelfPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE);
		int permissionWrite = ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ((PackageManager.PERMISSION_GRANTED != permissionScan) ||
				(PackageManager.PERMISSION_GRANTED != permissionConnect) ||
				(PackageManager.PERMISSION_GRANTED != permissionRead) ||
				(PackageManager.PERMISSION_GRANTED != permissionWrite))
		{
			ActivityCompat.requestPermissions(act, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
					new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE} :
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
			hasPermissions = false;
		}

		return hasPermissions;
	}

	/**
	 * Does nothing when detached. An open request carries mirrorResultData, which is null if
	 * consent was never given; a close request carries only the flag.
	 */
	public final void sendMirrorIntent(boolean open)
	{
		FragmentActivity act = getActivity();
		if (null == act)
		{
			return;
		}
		Intent mirrorIntent = new Intent("com.clixon.across.android.AcrossClient.Mirror");
		mirrorIntent.putExtra("com.clixon.across.android.AcrossClient.Mirror.Open", open);
		if (open)
		{
			mirrorIntent.putExtra("com.clixon.across.android.AcrossClient.Mirror.ResultData", mirrorResultData);
		}
		LocalBroadcastManager.getInstance(act).sendBroadcast(mirrorIntent);
	}

	//Looks up the path of the first storage volume whose removable flag matches is_removable.
	public static String getStoragePath(Context mContext, Boolean is_removable)
	{
		// Volumes are read through the hidden getVolumeList method by reflection. Any reflective
		// failure is printed and leads to null, as does finding no matching volume.
		StorageManager mStorageManager =
				(StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		Class<?> storageVolumeClazz;
		String path;
		Boolean result;

		try
		{
			// From API 30, StorageVolume exposes its location as a File through getDirectory;
			// older versions use the String getPath.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
			{
				storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
				final Method getPath = storageVolumeClazz.getMethod("getDirectory");
				final Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
				final Object storageVolumeList = mStorageManager.getClass()
						.getMethod("getVolumeList").invoke(mStorageManager);
				if (null == storageVolumeList)
				{
					return null;
				}

				final int length = Array.getLength(storageVolumeList);

				for (int i = 0; i < length; i++)
				{
					final Object storageVolumeElement = Array.get(storageVolumeList, i);
					// Volumes without an accessible directory return null here and are skipped
					// rather than matched.
					File file = (File) getPath.invoke(storageVolumeElement);
					if (null != file)
					{
						path = file.getPath();
					}
					else
					{
						continue;
					}
					result = (Boolean) isRemovable.invoke(storageVolumeElement);
					// The Boolean objects are compared with equals, since a reflective call may box new TRUE and
					// FALSE instances.
					if ((is_removable.equals(result)) && (null != path))
					{
						return path;
					}
				}
			}
			else
			{
				storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
				final Method getPath = storageVolumeClazz.getMethod("getPath");
				final Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
				final Object storageVolumeList = mStorageManager.getClass()
						.getMethod("getVolumeList").invoke(mStorageManager);
				if (null == storageVolumeList)
				{
					return null;
				}

				final int length = Array.getLength(storageVolumeList);

				for (int i = 0; i < length; i++)
				{
					final Object storageVolumeElement = Array.get(storageVolumeList, i);
					path = (String) getPath.invoke(storageVolumeElement);
					if (null == path)
					{
						continue;
					}
					result = (Boolean) isRemovable.invoke(storageVolumeElement);
					if ((is_removable.equals(result)) && (null != path))
					{
						return path;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isServiceRunning(FragmentActivity mainActivity)
	{
		ActivityManager manager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		if (null == manager)
		{
			return false;
		}
		// From Android O this list holds only the caller's own services, which is enough to find
		// AcrossService.
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		if ((null == serviceList) || (0 >= serviceList.size()))
		{
			return false;
		}

		String serviceClassName = AcrossService.class.getName();

		for (ActivityManager.RunningServiceInfo service : serviceList)
		{
			// The match is on the fully qualified class name, so renaming or moving AcrossService
			// keeps this check working.
			if (service.service.getClassName().equals(serviceClassName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Pairs with the restore in onCreatePreferences under the same "result_data" key.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		//Save mirror intent data.
		if (null != mirrorResultData)
		{
			outState.putParcelable("result_data", mirrorResultData);
		}
	}

	@Override
	public final void onStop()
	{
		super.onStop();
	}
}
