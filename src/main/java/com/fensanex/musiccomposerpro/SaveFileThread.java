/*
 * Saves the score as MusicXML at savePath on a worker thread, reaching the activity through its
 * parent listener. Then it removes dialog 4 and sends message 14.
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

final class SaveFileThread extends Thread {
    // Thread to save the document as a MusicXML file
    private SaveDialogClickListener parent;
    private final String savePath;

    SaveFileThread(SaveDialogClickListener parent, String savePath) {
        this.parent = parent;
        this.savePath = savePath;
    }

    public final void run() {
        MusicXmlWriter2 writer = new MusicXmlWriter2(parent.activity.scoreHandler);
        writer.buildDocument();
        writer.saveToPath(savePath);
        parent.activity.removeDialog(4);
        Message msg = new Message();
        msg.what = 14;
        Bundle b = new Bundle();
        b.putString("save_path", savePath);
        msg.setData(b);
        parent.activity.handler.sendMessage(msg);
    }
}
