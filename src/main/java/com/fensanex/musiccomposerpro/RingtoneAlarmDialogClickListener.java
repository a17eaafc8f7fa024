/*
 * Handles a two-choice dialog that saves the score as a MIDI file under a ringtones folder inside
 * the app-named folder of directory.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

import java.io.File;

final class RingtoneAlarmDialogClickListener implements android.content.DialogInterface.OnClickListener {
    EditActivity activity;
    private final File directory;

    RingtoneAlarmDialogClickListener(EditActivity a, File directory) {
        this.activity = a;
        this.directory = directory;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // mkdirs also creates missing parents. The folder is created before the choice is checked.
        File ringDir = new File(directory + "/" + activity.getResources().getString(R.string.app_name), "ringtones");
        if (!ringDir.exists())
            ringDir.mkdirs();
        // Choice 0 writes the ringtone file and choice 1 the alarm file. Each shows dialog 6 and
        // runs prepareMidi on the UI thread before starting its saver thread. Any other choice
        // does nothing more.
        switch (which) {
            case 0:
                final String ringTitle = "ringtone-" + activity.getResources().getString(R.string.app_name) + ".mid";
                activity.showDialog(6);
                activity.scoreHandler.prepareMidi();
                (new RingtoneSaver(this, ringDir, ringTitle)).start();
                break;
            case 1:
                final String alarmTitle = "alarm-" + activity.getResources().getString(R.string.app_name) + ".mid";
                activity.showDialog(6);
                activity.scoreHandler.prepareMidi();
                (new AlarmSaver(this, ringDir, alarmTitle)).start();
                break;
        }
    }
}
