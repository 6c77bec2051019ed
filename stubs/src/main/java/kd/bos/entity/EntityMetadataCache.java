// Stand-in for the host platform's EntityMetadataCache: entity types built from the entity map
// (schema/entities.json, see kd.bos.standin.EntityMap).
package kd.bos.entity;

import kd.bos.standin.EntityMap;

public final class EntityMetadataCache {
    private EntityMetadataCache() {}

    public static MainEntityType getDataEntityType(String number) {
        return EntityMap.type(number);
    }
}
