/*
 * Records the tapped row of the server list dialog in the fragment's selectedDeviceIndex;
 * SaveServerSelectionListener later compares it with serverIndex to decide whether to save.
 */
package across.settings;

import android.content.DialogInterface;

public final class ServerSelectListener implements DialogInterface.OnClickListener {
    public final AcrossSettingsFragment fragment;

    public ServerSelectListener(AcrossSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.selectedDeviceIndex = which;
    }
}
