// Stand-in for the host platform's kd.bos.bec.model.EntityEvent: an event raised by an operation on an entity, with
// the keys of the business objects it touched (setters let the Host build one from JSON).
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private String entityNumber;
    private String operation;
    private List<String> businesskeys;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
