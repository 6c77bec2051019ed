package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

public class Entity extends App implements Serializable {

    private static final long serialVersionUID = 2715830520373411032L;
    private String entityId;
    private String entityNumber;
    private String entityName;

    /**
     * Equal when the App part and entityNumber match; the entity id and name take no part, so an
     * entity read by number equals one read with its id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass, not instanceof, so an Entity equals only an Entity, never a plain App.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Entity entity = (Entity) o;
        return Objects.equals(entityNumber, entity.entityNumber);
    }

    @Override
    public int hashCode() {
        // Hash matches equals: the App part plus entityNumber. entityId is left out of both.
        return Objects.hash(super.hashCode(), entityNumber);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
