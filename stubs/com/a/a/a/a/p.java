// Stand-in for the licence library's policy. The stand-in checker asks it nothing: no response
// from a licence server can be had here, so nothing is ever allowed.
package com.a.a.a.a;

import android.content.Context;

public class p {
    final Context context;
    final a_2 obfuscator;

    public p(Context context, a_2 obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
