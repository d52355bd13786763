/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package bytes;

public abstract class ByteSequence {
    public abstract int depth();

    public abstract byte byteAt(int index);
}
