package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

final class ExportMidiThread extends Thread {
    private ExportMidiDialogClickListener parent;
    private final String savePath;

    ExportMidiThread(ExportMidiDialogClickListener parent, String savePath) {
        this.parent = parent;
        this.savePath = savePath;
    }

    /**
     * Each export puts a fresh MidiExporter in activity.midiExporter before writing.
     */
    public final void run() {
        parent.activity.midiExporter = new MidiExporter(parent.activity.scoreHandler);
        try {
            parent.activity.midiExporter.writeMidiToFile(parent.activity.scoreHandler.exportStartBar, -1, savePath);
        } catch (MidiException me) {
            // On MidiException, dialog 6 is removed, message 6 carries the exception text under
            // "msg_toast", and playing is reset to false. The early return skips both success
            // messages.
            me.printStackTrace();
            Message msg = new Message();
            msg.what = 6;
            Bundle b = new Bundle();
            b.putString("msg_toast", me.getMessage());
            msg.setData(b);
            parent.activity.removeDialog(6);
            parent.activity.handler.sendMessage(msg);
            parent.activity.scoreHandler.playing = false;
            return;
        }
        // On success, message 9 is sent, then scoreView is redrawn with postInvalidate because this
        // is not the UI thread, then message 14 carries "save_path".
        parent.activity.handler.sendEmptyMessage(9);
        parent.activity.scoreView.postInvalidate();
        Message msg = new Message();
        msg.what = 14;
        Bundle b = new Bundle();
        b.putString("save_path", savePath);
        msg.setData(b);
        parent.activity.handler.sendMessage(msg);
    }
}
