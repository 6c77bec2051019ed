// Stand-in for the host platform's RefBillProp: a reference to a bill (column holds its id).
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {
    public RefBillProp(String name, String column, String billEntityId) {
        super(name, column, billEntityId);
    }

    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
