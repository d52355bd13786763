/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package tls;

public enum TlsVersion {
    SSL_3_0, TLS_1_0, TLS_1_1, TLS_1_2, TLS_1_3
}
