// Stand-in for the host platform's IDataModel: the data of a screen, a DynamicObject with entries
// created on use. The implementation is AbstractFormDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    void createNewData();
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntries);
    MainEntityType getDataEntityType();
    IDataEntityProperty getProperty(String key);
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    void beginInit();
    void endInit();
    boolean getDataChanged();
    void setDataChanged(boolean changed);
    String getChangeDesc();
    void updateCache();
    void updateEntryCache(DynamicObjectCollection entry);
    DynamicObjectCollection getEntryEntity(String entry);
    DynamicObject getEntryRowEntity(String entry, int row);
    int getEntryRowCount(String entry);
    int getEntryCurrentRowIndex(String entry);
    void setEntryCurrentRowIndex(String entry, int row);
    int createNewEntryRow(String entry);
    int[] batchCreateNewEntryRow(String entry, int count);
    void deleteEntryData(String entry);
    void deleteEntryRow(String entry, int row);
    void deleteEntryRows(String entry, int[] rows);
}
