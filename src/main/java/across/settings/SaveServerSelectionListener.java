/*
 * OK handler for the server selection dialog. When the user picked a different row, it makes that
 * row the current server in the saved list, announces the change with a local broadcast and copies
 * the chosen address into the pref_key_server preference. It then cancels the dialog in every
 * case.
 */
package across.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

public final class SaveServerSelectionListener implements DialogInterface.OnClickListener {
    public final AcrossSettingsFragment fragment;
    public final Context context;

    public SaveServerSelectionListener(AcrossSettingsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AcrossSettingsFragment fragment = this.fragment;
        // Confirming the row that is already current skips all writes and the broadcast.
        if (fragment.selectedDeviceIndex != fragment.serverIndex) {
            Context context = this.context;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // setCurrentServerIndex ignores indexes outside the stored count. Because
                    // apply updates the in-memory preferences at once, the address read below
                    // already reflects the new index.
                    ServerListManager.setCurrentServerIndex(preferences, fragment.selectedDeviceIndex);
                    Intent intent = new Intent("com.clixon.across.android.AcrossClient.ServerChangedIntent");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    editor.putString("pref_key_server", ServerListManager.getCurrentServerAddress(preferences)).apply();
                }
            }
        }
        dialog.cancel();
    }
}
