/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U0;

import app.core.EventPayload;

import java.util.ArrayList;
import java.util.List;

/** Client builder: a dispatcher, interceptor lists c_2 and d, redirects h and i, timeouts v and w (ms). */
public final class o_2 {
    public EventPayload a = new EventPayload(0);
    public Object b;
    public List<Object> c_2 = new ArrayList<>();
    public List<Object> d = new ArrayList<>();
    public Object e, f, g, j, k, l, m, n, o, p, q, r, s, t, u, x, y, z;
    public boolean h = true;
    public boolean i = true;
    public int v = V0.b_2.b();
    public int w = V0.b_2.b();
}
