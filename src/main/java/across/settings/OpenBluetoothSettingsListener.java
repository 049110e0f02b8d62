package across.settings;

import android.content.Intent;

import androidx.fragment.app.n_2;
import androidx.fragment.app.v_2;
import androidx.preference.Preference;

import compat.ContextHelper;

public final class OpenBluetoothSettingsListener implements Preference.d {
    public final AcrossSettingsFragment fragment;

    public OpenBluetoothSettingsListener(AcrossSettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens the system Bluetooth settings screen through the fragment's host.
     */
    @Override
    public final void a(Preference preference) {
        Intent intent = new Intent();
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        n_2 fragment = this.fragment;
        v_2 host = fragment.u;
        // A detached fragment has no host to start the activity from, so this fails fast instead.
        if (host == null) {
            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
        }
        Object lock = ContextHelper.lock;
        ContextHelper.ActivityStarter.startActivity(host.d, intent, null);
    }
}
