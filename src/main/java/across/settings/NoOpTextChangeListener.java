package across.settings;

import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * Binds nothing, so it adds no behavior.
 */
public final class NoOpTextChangeListener implements EditTextPreference.OnBindEditTextListener {
    @Override
    public final void onBindEditText(EditText editText) {
    }
}
