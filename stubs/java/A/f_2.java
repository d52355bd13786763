/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package A;

import java.util.Map;

/** A request: URL a, method b, headers c, body d, tags e. */
public final class f_2 {
    public final U0.m_2 a;
    public final String b;
    public final U0.k_2 c;
    public final Object d;
    public final Map e;

    public f_2(U0.m_2 url, String method, U0.k_2 headers, Object body, Map tags) {
        this.a = url;
        this.b = method;
        this.c = headers;
        this.d = body;
        this.e = tags;
    }
}
