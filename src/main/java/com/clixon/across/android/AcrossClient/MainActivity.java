package com.clixon.across.android.AcrossClient;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import across.settings.AcrossSettingsFragment;

/**
 * The launcher: shows the settings screen.
 */
public class MainActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A recreated activity gets its fragment back from the saved state.
		if (null == savedInstanceState)
		{
			// android.R.id.content is the activity's content root, so the fragment needs no layout
			// file.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new AcrossSettingsFragment()).commit();
		}
	}
}
