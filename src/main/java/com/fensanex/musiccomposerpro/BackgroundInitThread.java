package com.fensanex.musiccomposerpro;


final class BackgroundInitThread extends Thread {
    // Initialization thread to set up resources
    private EditActivity activity;

    BackgroundInitThread(EditActivity a) {
        super();
        this.activity = a;
    }

    /**
     * Runs off the UI thread. prepare precedes load, and message 16 reaches the handler only after
     * both return.
     */
    public final void run() {
        NoteResources.prepare(activity);
        NoteResources.load(activity);
        activity.handler.sendEmptyMessage(16);
    }
}
