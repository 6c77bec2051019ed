// Stand-in for the host platform's MainOrgProp: the entity's main org reference.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
    public MainOrgProp(String name, String column, String baseEntityId, String orgFunc) {
        super(name, column, baseEntityId, orgFunc);
    }
}
