// Stand-in for the host platform's BillTypeProp: a field kind callers test for (stored like a BasedataProp).
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
    public BillTypeProp(String name, String column, String baseEntityId) {
        super(name, column, baseEntityId);
    }
}
