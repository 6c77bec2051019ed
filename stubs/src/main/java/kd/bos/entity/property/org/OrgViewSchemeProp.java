// Stand-in for the host platform's OrgViewSchemeProp: the org view scheme an org reference is shown in (a
// t_org_viewschema row): its id, number and name.
package kd.bos.entity.property.org;

import kd.bos.entity.property.FieldProp;

public class OrgViewSchemeProp extends FieldProp {
    private final String id;
    private final String number;

    public OrgViewSchemeProp(String id, String number, String name) {
        super(name, String.class, null);
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
