/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U0;

import app.core.EventPayload;

import java.util.ArrayList;
import java.util.List;

/** The client, with the settings of its builder. */
public final class p_2 {
    public final EventPayload a;
    public final Object b;
    public final List<Object> c;
    public final List<Object> d;
    public final Object e, f, g, j, k, l, m, n, o, p, q, r, s, t, u, x, y, z;
    public final boolean h, i;
    public final int v, w;

    public p_2(o_2 builder) {
        a = builder.a;
        b = builder.b;
        c = new ArrayList<>(builder.c_2);
        d = new ArrayList<>(builder.d);
        e = builder.e; f = builder.f; g = builder.g; j = builder.j; k = builder.k; l = builder.l; m = builder.m;
        n = builder.n; o = builder.o; p = builder.p; q = builder.q; r = builder.r; s = builder.s; t = builder.t;
        u = builder.u; x = builder.x; y = builder.y; z = builder.z;
        h = builder.h;
        i = builder.i;
        v = builder.v;
        w = builder.w;
    }
}
