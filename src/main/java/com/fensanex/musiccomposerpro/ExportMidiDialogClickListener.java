package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ExportMidiDialogClickListener implements android.content.DialogInterface.OnClickListener {
    EditActivity activity;
    private final String savePath;

    ExportMidiDialogClickListener(EditActivity a, String savePath) {
        this.activity = a;
        this.savePath = savePath;
    }

    /**
     * Dialog 6 is shown and prepareMidi runs on the UI thread before the worker starts. The
     * worker removes dialog 6 itself on failure.
     */
    public final void onClick(DialogInterface dialog, int id) {
        activity.showDialog(6);
        activity.scoreHandler.prepareMidi();
        (new ExportMidiThread(this, savePath)).start();
    }
}
