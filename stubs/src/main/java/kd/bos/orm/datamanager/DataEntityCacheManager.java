// Stand-in for the host platform's DataEntityCacheManager: drops cached objects of a type; the stand-in's
// loadFromCache reads the database each time, so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
    }
}
