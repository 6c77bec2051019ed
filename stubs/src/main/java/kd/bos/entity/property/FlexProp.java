// Stand-in for the host platform's FlexProp: a field kind callers test for (stored like a FieldProp).
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    public FlexProp(String name, String column) {
        super(name, String.class, column);
    }
}
