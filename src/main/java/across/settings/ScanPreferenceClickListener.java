package across.settings;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

public final class ScanPreferenceClickListener implements Preference.d {
    public final AcrossSettingsFragment fragment;
    public final Context context;

    public ScanPreferenceClickListener(AcrossSettingsFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.context = activity;
    }

    @Override
    public final void a(Preference preference) {
        AcrossSettingsFragment.onScanPreferenceClick(fragment, context);
    }
}
