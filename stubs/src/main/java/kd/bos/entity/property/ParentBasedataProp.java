// Stand-in for the host platform's ParentBasedataProp: a field kind callers test for (stored like a BasedataProp).
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    public ParentBasedataProp(String name, String column, String baseEntityId) {
        super(name, column, baseEntityId);
    }
}
