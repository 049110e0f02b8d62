/*
 * Handles Cancel in the device chooser: the server chooser reopens when reopen is true, and the
 * dialog is then cancelled, which clears the fragment's deviceDialogShowing flag.
 */
package across.settings;

import android.content.Context;
import android.content.DialogInterface;

public final class DeviceSelectNegativeListener implements DialogInterface.OnClickListener
{
	public final AcrossSettingsFragment fragment;
	public final boolean reopen;
	public final Context context;

	public DeviceSelectNegativeListener(Context context, AcrossSettingsFragment fragment, boolean reopen)
	{
		this.fragment = fragment;
		this.reopen = reopen;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (reopen)
		{
			AcrossSettingsFragment.showServerSelectDialog(fragment, context);
		}
		dialog.cancel();
	}
}
