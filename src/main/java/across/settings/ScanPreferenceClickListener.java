/*
 * Preference click handler that opens the fragment's server selection dialog, using the activity
 * given at construction as the context, and reports the click as handled.
 */
package across.settings;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

public final class ScanPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final AcrossSettingsFragment fragment;
    public final Context context;

    public ScanPreferenceClickListener(AcrossSettingsFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.context = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AcrossSettingsFragment.showServerSelectDialog(fragment, context);
        return true;
    }
}
