package app.api.handlers;

import java.util.HashMap;

public final class HeaderMap extends HashMap {
    public final Response owner;

    public HeaderMap(Response response) {
        this.owner = response;
    }

    @Override
    public final Object put(Object name, Object value) {
        this.owner.lowerHeaders.put(name != null ? ((String) name).toLowerCase() : null, (String) value);
        return super.put(name, value);
    }
}
