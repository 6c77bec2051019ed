// Stand-in for the host platform's PKFieldProp: the long primary key field.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp(String name, String column) {
        super(name, column);
    }
}
