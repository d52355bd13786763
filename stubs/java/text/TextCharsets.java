/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package text;

import java.nio.charset.Charset;

public class TextCharsets {
    public static Charset DEFAULT;
}
