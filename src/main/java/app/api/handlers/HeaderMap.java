package app.api.handlers;

import java.util.HashMap;

public final class HeaderMap extends HashMap {
    public final Response owner;

    public HeaderMap(Response response) {
        this.owner = response;
    }

    @Override
    public final Object put(Object obj, Object obj2) {
        String str = (String) obj;
        String str2 = (String) obj2;
        this.owner.lowerHeaders.put(str != null ? str.toLowerCase() : null, str2);
        return (String) super.put(str, str2);
    }
}
