/*
 * Forwards three callbacks to EditActivity, and each does nothing once the activity is finishing.
 * a() removes dialog -3. a(int) removes dialogs -3, -1 and -2 and shows the check dialog with a
 * flag that is true only for code 291. b(int) shows a toast with the result formatted in, then
 * finishes the activity.
 */
package com.fensanex.musiccomposerpro;

import android.widget.Toast;

final class ServiceCallback
implements com.a.a.a.a.m {
    private EditActivity activity;

    ServiceCallback(EditActivity activity) {
        this.activity = activity;
    }

    ServiceCallback(EditActivity activity, byte unused) {
        this(activity);
    }

    @Override
    public final void a() {
        if (!this.activity.isFinishing()) {
            this.activity.removeDialog(-3);
        }
    }

    @Override
    public final void a(int errorCode) {
        if (!this.activity.isFinishing()) {
            this.activity.removeDialog(-3);
            this.activity.removeDialog(-1);
            this.activity.removeDialog(-2);
            EditActivity.showCheckDialog(this.activity, errorCode == 291);
        }
    }

    @Override
    public final void b(int result) {
        if (!this.activity.isFinishing()) {
            String txt = String.format(this.activity.getString(R.string.market_cropt_toast), result);
            Toast.makeText(this.activity, txt, 1).show();
            this.activity.removeDialog(-3);
            this.activity.finish();
        }
    }
}
