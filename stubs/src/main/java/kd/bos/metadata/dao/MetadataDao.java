// Stand-in for the host platform's MetadataDao: design metadata built from the runtime entity type
// (the entity map): the main entity with a Field per property (BasedataField for references) and
// an EntryEntity per entry. Metadata ids are the fid of t_meta_entitydesign (entities)
// or t_meta_formdesign (forms), or the number itself.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.service.PlatformQuery;

/**
 * getIdByNumber and readRuntimeMeta map between number and id through the design table that table
 * picks by category, each falling back to its own input; readRuntimeMeta then builds
 * EntityMetadata from the cached entity type, with fill adding the items of the main entity and of
 * each entry.
 */
public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        List<String> ids = PlatformQuery.strings("SELECT fid FROM " + table(category) + " WHERE fnumber = ?", number);
        return ids.isEmpty() ? number : ids.get(0);
    }

    private static String table(MetaCategory category) {
        return category == MetaCategory.Form ? "t_meta_formdesign" : "t_meta_entitydesign";
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        List<String> numbers = PlatformQuery.strings("SELECT fnumber FROM " + table(category) + " WHERE fid = ?", id);
        String number = numbers.isEmpty() ? id : numbers.get(0);
        IDataEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(number);
        } catch (RuntimeException e) {
            return null;
        }
        if (type == null) {
            return null;
        }
        EntityMetadata meta = new EntityMetadata();
        meta.setId(id);
        Entity<Object, Object> main = new Entity<>();
        fill(main, type);
        meta.getEntitys().add(main);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryEntity entry = new EntryEntity();
                fill(entry, ((EntryProp) p).getItemType());
                entry.setKey(p.getName());
                main.getItems().add(entry);
                meta.getEntitys().add(entry);
            }
        }
        return meta;
    }

    private static void fill(Entity<?, ?> entity, IDataEntityType type) {
        entity.setId(type.getName());
        entity.setKey(type.getName());
        entity.setName(type.getDisplayName());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            EntityItem<?> item = p instanceof BasedataProp ? new BasedataField() : new Field<Object>();
            item.setId(p.getName());
            item.setKey(p.getName());
            item.setName(p.getDisplayName());
            entity.getItems().add(item);
        }
    }
}
