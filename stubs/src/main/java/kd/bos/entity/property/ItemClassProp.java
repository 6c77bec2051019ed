// Stand-in for the host platform's ItemClassProp: a field kind callers test for (stored like a FieldProp).
package kd.bos.entity.property;

public class ItemClassProp extends FieldProp {
    public ItemClassProp(String name, String column) {
        super(name, String.class, column);
    }
}
