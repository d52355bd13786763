package app.api.handlers;

/**
 * The code and reason phrase that Response writes into the status line.
 */
public enum ResponseStatus {
    OK(200, "OK"),
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_ERROR(500, "Internal Server Error");

    public final int code;
    public final String description;

    ResponseStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
