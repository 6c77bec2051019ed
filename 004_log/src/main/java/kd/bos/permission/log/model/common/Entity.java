/*
 * Serializable entity reference built on App that adds an entity code and a name. Identity is App
 * equality plus the entity code. The name is display data only and is ignored by both equals and
 * hashCode.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 实体对象
 *
 */
public class Entity extends App implements Serializable {

    private static final long serialVersionUID = -2596155783392446048L;

    /** 实体编码. */
    private String entityId;
    
    /** 实体名称.*/
    private String entityName;
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // Runs App's comparison first; a false result there returns before entityId is read.
        if (!super.equals(o)) {
            return false;
        }
        Entity entity = (Entity) o;
        return Objects.equals(entityId, entity.entityId);
    }

    @Override
    public int hashCode() {
        // Combines App's hash with entityId, which are the same inputs equals relies on.
        return Objects.hash(super.hashCode(), entityId);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
