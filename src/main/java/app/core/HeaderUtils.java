package app.core;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HeaderUtils {
    /**
     * Group 1 is the charset of the extended form filename*=, and group 2 is the name without its
     * quotes.
     */
    private static final Pattern FILE_NAME = Pattern.compile("filename\\*?\\s*=\\s*(?:([^']*)'[^']*')?\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);

    /**
     * The file name of a Content-Disposition header, or null when it names none; the extended
     * form filename*=charset''name is decoded with its charset.
     */
    public static String parseFileName(String contentDisposition) {
        String name = null;
        Matcher matcher = FILE_NAME.matcher(contentDisposition);
        while (matcher.find()) {
            try {
                if (matcher.group(1) != null) {
                    // An extended name returns at once, with an empty charset read as UTF-8; if
                    // decoding fails, for example on an unknown charset, that match is skipped.
                    return URLDecoder.decode(matcher.group(2), matcher.group(1).isEmpty() ? "UTF-8" : matcher.group(1));
                }
            } catch (Exception e) {
                continue;
            }
            // Among plain names the last one wins, unless an extended form returns first.
            name = matcher.group(2).trim();
        }
        return name == null || name.isEmpty() ? null : name;
    }
}
