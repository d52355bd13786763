/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package protocols;

public enum Protocol {
    HTTP_1_0, HTTP_1_1, H2_PRIOR_KNOWLEDGE, HTTP_2, SPDY_3, QUIC
}
