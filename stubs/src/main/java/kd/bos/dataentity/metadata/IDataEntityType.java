// Stand-in for the host platform's IDataEntityType: an entity type (name, table, properties, key).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The table the type is stored in. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();

    Object createInstance();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
