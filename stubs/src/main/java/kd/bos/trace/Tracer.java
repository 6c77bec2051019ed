// Stand-in for the host platform's kd.bos.trace.Tracer: opens a TraceSpan of a type and name.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
