/*
 * Writes the score as a MIDI file at directory/fileName on a worker thread, through a new
 * MidiExporter stored in activity.midiExporter, starting from scoreHandler.exportStartBar. Results
 * go back through activity.handler. On success it sends message 9, asks scoreView to redraw from
 * off the UI thread, then sends message 11.
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.File;

final class ExportMidiEmailThread extends Thread {
    private EditActivity activity;
    private final File directory;
    private final String fileName;

    ExportMidiEmailThread(EditActivity a, File directory, String fileName) {
        this.activity = a;
        this.directory = directory;
        this.fileName = fileName;
    }

    public final void run() {
        activity.midiExporter = new MidiExporter(activity.scoreHandler);
        try {
            // The path is joined with "/" exactly as in the "email_midPath" bundle below, so the
            // receiver gets the path that was written.
            activity.midiExporter.writeMidiToFile(activity.scoreHandler.exportStartBar, -1, directory + "/" + fileName);
        } catch (MidiException me) {
            // Failure removes dialog 6, sends message 6 with "msg_toast", and resets playing.
            // Message 11 is never sent on this path.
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
        activity.handler.sendEmptyMessage(9);
        activity.scoreView.postInvalidate();
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("email_midPath", directory + "/" + fileName);
        msg.what = 11;
        msg.setData(b);
        activity.handler.sendMessage(msg);
    }
}
