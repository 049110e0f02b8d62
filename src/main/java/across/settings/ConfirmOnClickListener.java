/*
 * Dialog button handler that asks the settings fragment to show its device selection dialog,
 * passing the stored context and true, and then cancels the dialog that was clicked.
 */
package across.settings;

import android.content.Context;
import android.content.DialogInterface;

public final class ConfirmOnClickListener implements DialogInterface.OnClickListener {
    public final AcrossSettingsFragment fragment;
    public final Context context;

    public ConfirmOnClickListener(AcrossSettingsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.showDeviceSelectDialog(context, true);
        dialog.cancel();
    }
}
