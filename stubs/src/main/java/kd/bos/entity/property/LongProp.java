// Stand-in for the host platform's LongProp: a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name, String column) {
        super(name, Long.class, column);
    }
}
