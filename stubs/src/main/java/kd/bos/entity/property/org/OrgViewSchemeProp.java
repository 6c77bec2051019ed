// Stand-in for the host platform's OrgViewSchemeProp: the org view scheme field of an org reference (none here).
package kd.bos.entity.property.org;

import kd.bos.entity.property.FieldProp;

public class OrgViewSchemeProp extends FieldProp {
    public OrgViewSchemeProp(String name, String column) {
        super(name, String.class, column);
    }

    public String getId() {
        return getName();
    }

    public String getNumber() {
        return getName();
    }
}
