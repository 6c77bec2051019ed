// Stand-in for the host platform's ItemClassProp: a field kind callers test for (stored like a FieldProp).
// With a type field (the sibling field holding the entity number), an id set on it becomes that entity's
// record, as a reference.
package kd.bos.entity.property;

public class ItemClassProp extends FieldProp {
    public ItemClassProp(String name, String column) {
        super(name, String.class, column);
    }

    private String typePropName;

    public ItemClassProp(String name, String column, String typePropName) {
        this(name, column);
        this.typePropName = typePropName;
    }

    /** The field holding the entity number of the value (null: a plain field). */
    public String getTypePropName() {
        return typePropName;
    }
}
