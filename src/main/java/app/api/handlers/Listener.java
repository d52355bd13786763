package app.api.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cookies parsed from the request's "cookie" header.
 */
public final class Listener implements Iterable<String> {

    public final HashMap cookies;

    public final ArrayList pending;

    public Listener(HashMap headers) {
        this.cookies = new HashMap();
        this.pending = new ArrayList();
        String cookieHeader = (String) headers.get("cookie");
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] split = cookie.trim().split("=", 2);
                if (split.length == 2) {
                    this.cookies.put(split[0], split[1]);
                }
            }
        }
    }

    public final void verifyEmpty() {
        Iterator it = this.pending.iterator();

        if (it.hasNext()) {
            // A pending entry cannot be handled.
            it.next().getClass();
            throw new ClassCastException();
        }
    }

    @Override
    public final Iterator iterator() {
        return this.cookies.keySet().iterator();
    }
}
