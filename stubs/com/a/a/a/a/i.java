// Stand-in for the licence library's checker. The licence server can't be reached from here, so
// every check is refused: a(m) answers the callback's a(int) with the library's not-licensed
// reason, on the main thread, as the callbacks touch dialogs. No key is read and nothing passes.
package com.a.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class i {
    /** The library's reason for a refused licence. */
    public static final int NOT_LICENSED = 0x231;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public i(Context context, p policy, String publicKey) {
    }

    public void a(final m callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.a(NOT_LICENSED);
            }
        });
    }

    public void a() {
        handler.removeCallbacksAndMessages(null);
    }
}
