/*
 * Clears the settings fragment's serverDialogShowing flag when a dialog is cancelled, including
 * cancels made by button handlers that call dialog.cancel.
 */
package across.settings;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final AcrossSettingsFragment fragment;

    public DialogCancelListener(AcrossSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.serverDialogShowing = false;
    }
}
