// Stand-in for the host platform's ItemClassTypeProp: a field kind callers test for (stored like a FieldProp).
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
    public ItemClassTypeProp(String name, String column) {
        super(name, String.class, column);
    }
}
