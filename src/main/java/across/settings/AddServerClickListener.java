/*
 * Handles OK in the device chooser by adding the picked bonded device to the saved server list,
 * which holds at most 10 entries. Each entry is stored as indexed address and name keys plus a
 * count. The first server added becomes current and a server-changed broadcast goes out; when more
 * servers exist, the server chooser opens again. The dialog is always cancelled at the end, which
 * clears the fragment's deviceDialogShowing flag.
 */
package across.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Locale;

public final class AddServerClickListener implements DialogInterface.OnClickListener
{
	public final AcrossSettingsFragment fragment;
	public final boolean reopen;
	public final Context context;

	public AddServerClickListener(Context context, AcrossSettingsFragment fragment, boolean reopen)
	{
		this.fragment = fragment;
		this.reopen = reopen;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (fragment.selectedDeviceIndex < 0)
		{
			if (reopen)
			{
				AcrossSettingsFragment.showServerSelectDialog(fragment, context);
			}
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (null == prefs)
			{
				dialog.cancel();
				return;
			}

			// The address and name lists are read separately and matched by position, so a length
			// mismatch cancels instead of adding a mismatched pair.
			String[] bthAddrList = ServerListManager.getDeviceList(fragment.bluetoothAdapter, prefs, true);
			String[] bthNameList = ServerListManager.getDeviceList(fragment.bluetoothAdapter, prefs, false);

			if ((null == bthAddrList) || (null == bthNameList) || (bthAddrList.length != bthNameList.length))
			{
				dialog.cancel();
				return;
			}

			if (fragment.selectedDeviceIndex < bthAddrList.length)
			{
				String addrToAdd = bthAddrList[fragment.selectedDeviceIndex];
				String nameToAdd = bthNameList[fragment.selectedDeviceIndex];
				int itemCount = 0;
				SharedPreferences.Editor editor = prefs.edit();

				if (null != editor)
				{
					itemCount = prefs.getInt("server_list_count", 0);
					// For example, with a count of 3 the device goes into server_list_addr_3 and
					// server_list_name_3 and the count becomes 4. At 10 nothing is written and the
					// server chooser reopens.
					if (itemCount < 10)
					{
						editor.putString(String.format(Locale.US, "%s%d", "server_list_addr_",
								itemCount), addrToAdd);
						editor.putString(String.format(Locale.US, "%s%d", "server_list_name_", itemCount),
								nameToAdd);
						itemCount += 1;
						editor.putInt("server_list_count", itemCount);
						editor.apply();
					}
				}

				// itemCount stays 0 when no editor was available, and then nothing further
				// happens.
				if (itemCount <= 1) //Item was the first to be added to server list.
				{
					if (1 == itemCount)
					{
						//Save index of current server and inform server connection thread about current server.
						editor = prefs.edit();

						if (null != editor)
						{
							// The current index is stored before the broadcast and the
							// pref_key_server write, so both see the new server.
							ServerListManager.setCurrentServerIndex(prefs, 0);

							//Send broadcast to server connection thread to setup connection with the server.
							Intent intent = new Intent("com.clixon.across.android.AcrossClient.ServerChangedIntent");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

							editor.putString("pref_key_server", ServerListManager.getCurrentServerAddress(prefs)).apply();
						}
					}
				}
				else //More than one server. Show the server selection dialog.
				{
					AcrossSettingsFragment.showServerSelectDialog(fragment, context);
				}
			}
		}
		dialog.cancel();
	}
}
