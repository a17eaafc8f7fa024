/*
 * Writes the score as a MIDI file at savePath on a worker thread. It puts a new MidiExporter in
 * activity.midiExporter and starts at scoreHandler.exportStartBar.
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

final class ExportMidiWorkerThread extends Thread {
    private EditActivity activity;
    private final String savePath;

    ExportMidiWorkerThread(EditActivity a, String savePath) {
        this.activity = a;
        this.savePath = savePath;
    }

    public final void run() {
        activity.midiExporter = new MidiExporter(activity.scoreHandler);
        try {
            activity.midiExporter.writeMidiToFile(activity.scoreHandler.exportStartBar, -1, savePath);
        } catch (MidiException me) {
            // Failure removes dialog 6, sends message 6 with "msg_toast", and resets playing. No
            // success message follows.
            me.printStackTrace();
            Message msg = new Message();
            msg.what = 6;
            Bundle b = new Bundle();
            b.putString("msg_toast", me.getMessage());
            msg.setData(b);
            activity.removeDialog(6);
            activity.handler.sendMessage(msg);
            activity.scoreHandler.playing = false;
            return;
        }
        // On success, message 9 comes first, then postInvalidate redraws scoreView, as needed off
        // the UI thread. Message 14 with "save_path" comes last.
        activity.handler.sendEmptyMessage(9);
        activity.scoreView.postInvalidate();
        Message msg = new Message();
        msg.what = 14;
        Bundle b = new Bundle();
        b.putString("save_path", savePath);
        msg.setData(b);
        activity.handler.sendMessage(msg);
    }
}
