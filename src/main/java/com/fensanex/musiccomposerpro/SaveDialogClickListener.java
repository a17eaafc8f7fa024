/*
 * On click, shows dialog 4 and then starts SaveFileThread to write the score to savePath. That
 * thread removes dialog 4 when it is done.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class SaveDialogClickListener implements android.content.DialogInterface.OnClickListener {
    EditActivity activity;
    private final String savePath;

    SaveDialogClickListener(EditActivity a, String savePath) {
        this.activity = a;
        this.savePath = savePath;
    }

    public final void onClick(DialogInterface dialog, int id) {
        activity.showDialog(4);
        new SaveFileThread(this, savePath).start();
    }
}
