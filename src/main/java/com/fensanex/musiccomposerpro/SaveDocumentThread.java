/*
 * Saves the score as MusicXML at savePath on a worker thread. After saving, it removes dialog 4
 * and sends message 14 with the path under "save_path".
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

final class SaveDocumentThread extends Thread {
    // Background thread to save document in MusicXML format and dismiss the progress dialog
    private EditActivity activity;
    private final String savePath;

    SaveDocumentThread(EditActivity a, String savePath) {
        this.activity = a;
        this.savePath = savePath;
    }

    public final void run() {
        MusicXmlWriter2 writer = new MusicXmlWriter2(activity.scoreHandler);
        writer.buildDocument();
        writer.saveToPath(savePath);
        activity.removeDialog(4);
        Message msg = new Message();
        msg.what = 14;
        Bundle b = new Bundle();
        b.putString("save_path", savePath);
        msg.setData(b);
        activity.handler.sendMessage(msg);
    }
}
