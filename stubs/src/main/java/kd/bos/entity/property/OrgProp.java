// Stand-in for the host platform's OrgProp: a reference to an org, with its org function and the org view scheme
// it uses (the entity map's "viewscheme": a view scheme number of t_org_viewschema; none when not given).
package kd.bos.entity.property;

import java.util.List;
import java.util.Map;

import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.service.PlatformQuery;

public class OrgProp extends BasedataProp {
    private final String orgFunc;
    private String orgViewScheme;

    public OrgProp(String name, String column, String baseEntityId, String orgFunc) {
        super(name, column, baseEntityId);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        if (orgViewScheme == null) {
            return null;
        }
        List<Map<String, Object>> rows = PlatformQuery.rows("SELECT fid, fnumber, fname FROM t_org_viewschema WHERE fnumber = ?", orgViewScheme);
        return rows.isEmpty() ? null : new OrgViewSchemeProp(PlatformQuery.str(rows.get(0), "fid"), PlatformQuery.str(rows.get(0), "fnumber"),
                PlatformQuery.str(rows.get(0), "fname"));
    }

    public void setOrgViewScheme(String number) {
        this.orgViewScheme = number;
    }
}
