/*
 * Builds a MusicXML document from activity.scoreHandler and saves it at directory/fileName on a
 * worker thread. buildDocument runs before saveToPath. Then it removes dialog 7 and sends message
 * 10 with the path under "email_xmlPath".
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.File;

final class ExportXmlEmailThread extends Thread {
    private EditActivity activity;
    private final File directory;
    private final String fileName;

    ExportXmlEmailThread(EditActivity a, File directory, String fileName) {
        this.activity = a;
        this.directory = directory;
        this.fileName = fileName;
    }

    public final void run() {
        MusicXmlWriter2 writer = new MusicXmlWriter2(activity.scoreHandler);
        writer.buildDocument();
        writer.saveToPath(directory + "/" + fileName);
        activity.removeDialog(7);
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("email_xmlPath", directory + "/" + fileName);
        msg.what = 10;
        msg.setData(b);
        activity.handler.sendMessage(msg);
    }
}
