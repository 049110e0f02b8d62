package across.settings;

import androidx.preference.EditTextPreference;

/**
 * Implements the listener with no methods, so it adds no behavior.
 */
public final class NoOpTextChangeListener implements EditTextPreference.a_2 {
}
