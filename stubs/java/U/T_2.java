/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U;

import java.util.ArrayList;
import java.util.List;

/** Builds headers: a(name, value) adds, c(name) removes, b() builds. */
public final class T_2 {
    private final List<String> namesAndValues = new ArrayList<>();

    public void a(String name, String value) {
        namesAndValues.add(name);
        namesAndValues.add(value.trim());
    }

    public void c(String name) {
        for (int i = namesAndValues.size() - 2; i >= 0; i -= 2) {
            if (namesAndValues.get(i).equalsIgnoreCase(name)) {
                namesAndValues.remove(i + 1);
                namesAndValues.remove(i);
            }
        }
    }

    public U0.k_2 b() {
        return new U0.k_2(namesAndValues.toArray(new String[0]));
    }
}
