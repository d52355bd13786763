/*
 * Holds this process's ID as a string, read once at class initialization.
 */
package app.core;

public abstract class ProcessInfo {
    public final static String pid = Integer.toString(android.os.Process.myPid());
}
