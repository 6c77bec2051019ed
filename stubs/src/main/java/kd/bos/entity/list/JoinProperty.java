// Stand-in for the host platform's JoinProperty: a list column joined from another entity; no list
// metadata makes one here, so callers' instanceof checks are false.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.IDataEntityType;

public class JoinProperty {
    private String name;
    private IDataEntityType complexType;

    public String getName() { return name; }
    public IDataEntityType getComplexType() { return complexType; }
}
