/*
 * Click listener whose onClick returns at once; the constructor ignores its activity argument.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class CancelDialogClickListener implements android.content.DialogInterface.OnClickListener {
    CancelDialogClickListener(EditActivity a) {

    }

    public final void onClick(DialogInterface dialog, int id) {
        return;
    }
}
