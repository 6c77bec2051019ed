// Stand-in for the host platform's GroupProp: a field kind callers test for (stored like a BasedataProp).
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String column, String baseEntityId) {
        super(name, column, baseEntityId);
    }
}
