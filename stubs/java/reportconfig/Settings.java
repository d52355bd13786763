package reportconfig;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (stubs/): the values of one crash-report configuration, set by the names of ACRA's own
 * builder properties and handed on to that builder.
 */
public final class Settings extends LinkedHashMap<String, Object> {
    public void setProperty(String name, Object value) {
        put(name, value);
    }

    /**
     * Calls builder.withName(value) for each value set.
     */
    public <B> B applyTo(B builder) {
        for (Map.Entry<String, Object> entry : entrySet()) {
            String with = "with" + Character.toUpperCase(entry.getKey().charAt(0)) + entry.getKey().substring(1);
            Method setter = null;
            for (Method method : builder.getClass().getMethods()) {
                if (method.getName().equals(with) && method.getParameterCount() == 1
                        && MethodType.methodType(method.getParameterTypes()[0]).wrap().returnType().isInstance(entry.getValue())) {
                    setter = method;
                }
            }
            if (setter == null) {
                throw new IllegalArgumentException("No property " + entry.getKey() + " taking " + entry.getValue());
            }
            try {
                setter.invoke(builder, entry.getValue());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return builder;
    }
}
