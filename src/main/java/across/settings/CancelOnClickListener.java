/*
 * Button handler that cancels the dialog, which also runs any cancel listener set on it.
 */
package across.settings;

import android.content.DialogInterface;

public final class CancelOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
