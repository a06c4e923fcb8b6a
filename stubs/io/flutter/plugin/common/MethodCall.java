// Stand-in for the Flutter embedding (no Dart VM, no rendering): one method call on a channel, with
// its name and its (already decoded) arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) {
            throw new NullPointerException("method");
        }
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a map; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) asMap().get(key);
    }

    public boolean hasArgument(String key) {
        return arguments != null && asMap().containsKey(key);
    }

    private Map<?, ?> asMap() {
        if (arguments instanceof Map) {
            return (Map<?, ?>) arguments;
        }
        throw new ClassCastException("arguments of '" + method + "' are not a map: " + arguments);
    }

    @Override
    public String toString() {
        return method + "(" + arguments + ")";
    }
}
