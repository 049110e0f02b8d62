package com.clixon.across.android.AcrossClient;

import static android.Manifest.permission.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app under Robolectric, which stands in for the phone: grants what a user would,
 * runs MainActivity through its lifecycle and prints the settings screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		// The overlay right cannot be granted through a permission request, so it is set on the
		// settings shadow.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT,
				READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs posted main-thread work, such as the fragment commit, before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceScreen screen = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
		{
			Preference pref = screen.getPreference(i);
			System.out.println(pref.getTitle() + ": " + pref.getSummary());
		}
	}
}
