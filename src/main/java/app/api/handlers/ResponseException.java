package app.api.handlers;

import java.io.IOException;

@SuppressWarnings("serial")
public final class ResponseException extends Exception {

    public final ResponseStatus status;

    public ResponseException(ResponseStatus status2, String message) {
        super(message);
        this.status = status2;
    }

    public ResponseException(String message, IOException e) {
        super(message, e);
        this.status = ResponseStatus.INTERNAL_ERROR;
    }

    public final ResponseStatus getStatus() {
        return this.status;
    }
}
