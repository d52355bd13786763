/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package bytes;

public class Segment {
    public static final Segment EMPTY = new Segment(new byte[0]);

    public Segment(byte[] data) {
    }

    public int size() {
        return 0;
    }
}
