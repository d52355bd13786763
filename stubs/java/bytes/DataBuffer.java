/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package bytes;

public class DataBuffer {
    public long size;

    public void writeInt(int value) {
    }

    public void writeBuffer(DataBuffer buffer) {
    }
}
