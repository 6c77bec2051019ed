// Stand-in for the host platform's kd.bos.trace.TraceSpan: a timed span that keeps its tags; closing it records the
// elapsed time. No tracing server is involved.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {

    private final String type;
    private final String name;
    private final long start = System.nanoTime();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private long elapsedNanos = -1;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (elapsedNanos < 0) {
            elapsedNanos = System.nanoTime() - start;
        }
    }

    @Override
    public String toString() {
        return type + ":" + name + tags + (elapsedNanos < 0 ? "" : " " + elapsedNanos / 1000 + "us");
    }
}
