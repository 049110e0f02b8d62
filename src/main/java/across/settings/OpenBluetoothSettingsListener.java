package across.settings;

import android.content.Intent;

import androidx.preference.Preference;

import androidx.core.content.ContextCompat;

public final class OpenBluetoothSettingsListener implements Preference.OnPreferenceClickListener {
    public final AcrossSettingsFragment fragment;

    public OpenBluetoothSettingsListener(AcrossSettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens the system Bluetooth settings screen through the fragment's host.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        Object host = fragment.getHost();
        // A detached fragment has no host to start the activity from, so this fails fast instead.
        if (host == null) {
            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
        }
        ContextCompat.startActivity(fragment.requireContext(), intent, null);
        return true;
    }
}
