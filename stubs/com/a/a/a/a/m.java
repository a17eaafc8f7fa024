// Stand-in for the licence library's result callback (the real library and its server can't be
// had here). a() allows, a(int) refuses with the policy's reason, b(int) reports an application
// error.
package com.a.a.a.a;

public interface m {
    void a();

    void a(int reason);

    void b(int code);
}
