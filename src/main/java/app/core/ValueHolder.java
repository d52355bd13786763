package app.core;

/**
 * Hands one object on to whoever holds this; the server keeps its service here.
 */
public final class ValueHolder {
    /**
     * Typed as Object; holders cast it to the type they expect.
     */
    public final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
