package app.api.handlers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Content-Type header value and the charset it names, if any.
 */
public final class ContentType {
    /**
     * Group 1 is the charset value without its quotes, ending at a quote, '^', ';' or ','.
     */
    private static final Pattern CHARSET = Pattern.compile("[ |\t]*charset=[ |\t]*['|\"]?([^\"^'^;^,]*)['|\"]?", Pattern.CASE_INSENSITIVE);

    public final String contentTypeHeader;
    public final String charset;

    public ContentType(String contentTypeHeader) {
        this.contentTypeHeader = contentTypeHeader;
        // A null header is matched as empty, which leaves charset null.
        Matcher matcher = CHARSET.matcher(contentTypeHeader == null ? "" : contentTypeHeader);
        this.charset = matcher.find() ? matcher.group(1) : null;
    }

    public String getCharsetName() {
        // A header without a charset parameter reads as US-ASCII.
        return charset == null ? "US-ASCII" : charset;
    }
}
