// Stand-in for the host platform's OrgProp: a reference to an org, with its org function.
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {
    private final String orgFunc;

    public OrgProp(String name, String column, String baseEntityId, String orgFunc) {
        super(name, column, baseEntityId);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return null;
    }
}
