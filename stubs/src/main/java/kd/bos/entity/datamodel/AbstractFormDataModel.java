// Stand-in for the host platform's AbstractFormDataModel: the screen's data as one DynamicObject (typed
// by the form's entity when the entity map knows it, else a free bag); entries are collections created
// on use (a sub-entry's rows are those of its parent entry's current row). A field set on an entry row is remembered as that entry's, so getValue/setValue without an
// entry name reach the entry's current row ("id" stays the header's: every row has its own). Outside
// beginInit/endInit, setValue tells the change listeners (the runner passes them on to the plug-ins'
// propertyChanged).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel, IBillModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, Integer> currentRow = new HashMap<>();
    private final List<Consumer<PropertyChangedArgs>> changeListeners = new ArrayList<>();
    private String lastEntry;
    private boolean dataChanged;
    private int initLevel;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        createNewData();
    }

    /** Told of each value set outside beginInit/endInit. */
    public void addChangeListener(Consumer<PropertyChangedArgs> listener) { changeListeners.add(listener); }

    /** Replaces the data (a record loaded for an edit screen). */
    public void setDataEntity(DynamicObject data) { this.dataEntity = data; }

    @Override public void createNewData() { dataEntity = new DynamicObject(type); dataChanged = false; }
    @Override public DynamicObject getDataEntity() { return dataEntity; }
    @Override public DynamicObject getDataEntity(boolean includeEntries) { return dataEntity; }
    @Override public MainEntityType getDataEntityType() { return type; }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        return p != null ? p : new DynamicProperty(key, Object.class, key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject r = rowOf(key, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry != null) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        Object old = dataEntity.get(key);
        dataEntity.set(key, mulValue(dataEntity, key, value));
        changed(key, dataEntity, old, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject r = rowOf(key, row);
        if (r == null) {
            return;
        }
        Object old = r.get(key);
        r.set(key, mulValue(r, key, value));
        changed(key, r, old, value, row);
    }

    private void changed(String key, DynamicObject row, Object old, Object value, int index) {
        if (initLevel > 0) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key), new ChangeData[] {new ChangeData(row, index, old, row.get(key))});
        changeListeners.forEach(l -> l.accept(args));
    }

    /** The entry a field belongs to: learned from use, else the entity type's entry that has it. */
    private String entryOf(String key) {
        String entry = fieldEntry.get(key.toLowerCase());
        if (entry == null && type.getProperty(key) == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                    entry = p.getName();
                    fieldEntry.put(key.toLowerCase(), entry);
                    break;
                }
                String sub = p instanceof EntryProp ? subEntryHaving(((EntryProp) p).getItemType(), key) : null;
                if (sub != null) {
                    entry = sub;
                    fieldEntry.put(key.toLowerCase(), entry);
                    break;
                }
            }
        }
        return entry;
    }

    /** The entry row a field of an entry lives in (the entry learned from earlier use, else the entry
     *  last given rows), else the header. */
    private DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null && lastEntry != null && row >= 0 && !dataEntity.containsProperty(key)) {
            entry = lastEntry;
            fieldEntry.put(key.toLowerCase(), entry);
        }
        if (entry == null) {
            return row <= 0 ? dataEntity : null;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override public void beginInit() { initLevel++; }
    @Override public void endInit() { initLevel = Math.max(0, initLevel - 1); }
    @Override public boolean getDataChanged() { return dataChanged; }
    @Override public void setDataChanged(boolean changed) { dataChanged = changed; }
    @Override public String getChangeDesc() { return dataChanged ? "The data has been changed." : ""; }
    @Override public void updateCache() { }
    @Override public void updateEntryCache(DynamicObjectCollection entry) { }

    /** A header entry's rows; a sub-entry's rows are those of its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = parentEntryOf(entry);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        EntryProp sub = (EntryProp) ((EntryProp) type.getProperty(parent)).getItemType().getProperty(entry);
        return row != null ? row.getDynamicObjectCollection(entry) : new DynamicObjectCollection(sub.getItemType(), null);
    }

    /** The header entry whose rows hold the sub-entry (null for a header entry or an unknown name). */
    private String parentEntryOf(String entry) {
        if (type.getProperty(entry) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(entry) instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    private static String subEntryHaving(kd.bos.dataentity.metadata.IDataEntityType rowType, String key) {
        for (IDataEntityProperty p : rowType.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override public int getEntryRowCount(String entry) { return getEntryEntity(entry).size(); }
    @Override public int getEntryCurrentRowIndex(String entry) { return currentRow.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1); }
    @Override public void setEntryCurrentRowIndex(String entry, int row) { currentRow.put(entry, row); lastEntry = entry; }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        setEntryCurrentRowIndex(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            idx[i] = createNewEntryRow(entry);
        }
        return idx;
    }

    /** New entry rows holding the setter's values, each converted to its field's type; the fields become the entry's. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        List<String> fields = values.getFields();
        fields.stream().filter(f -> !"id".equalsIgnoreCase(f)).forEach(f -> fieldEntry.put(f.toLowerCase(), entry));
        int[] idx = batchCreateNewEntryRow(entry, values.getCount());
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (int r = 0; r < idx.length; r++) {
            for (int f = 0; f < fields.size(); f++) {
                DynamicObject row = rows.get(idx[r]);
                row.set(fields.get(f), typed(row, fields.get(f), values.getValue(f, r)));
            }
        }
        return idx;
    }

    /** A text or number set into a long or int field (a key, a parent id) becomes that type. */
    private static Object typed(DynamicObject row, String key, Object value) {
        IDataEntityProperty p = row.getDynamicObjectType().getProperty(key);
        Class<?> t = p instanceof DynamicProperty ? ((DynamicProperty) p).getPropertyType() : null;
        if (!(value instanceof String || value instanceof Number) || (t != Long.class && t != Integer.class)) {
            return mulValue(row, key, value);
        }
        Long v = kd.bos.standin.Values.toLong(value);
        return t == Long.class ? (Object) v : (Object) v.intValue();
    }

    @Override public void deleteEntryData(String entry) { getEntryEntity(entry).clear(); currentRow.remove(entry); }

    @Override public void deleteEntryRow(String entry, int row) { deleteEntryRows(entry, new int[] {row}); }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection c = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < c.size()) {
                c.remove(sorted[i]);
            }
        }
        currentRow.remove(entry);
    }

    /** A multi-select base-data field set to ids (an array or a collection): one row per id. */
    private static Object mulValue(DynamicObject row, String key, Object value) {
        IDataEntityProperty p = row.getDynamicObjectType().getProperty(key);
        if (value instanceof String && p instanceof DynamicProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
            if (((DynamicProperty) p).getPropertyType() == Boolean.class) { // a text ("1", "true") set into a check box
                return "1".equals(((String) value).trim()) || "true".equalsIgnoreCase(((String) value).trim());
            }
        }
        if (!(p instanceof kd.bos.entity.property.MulBasedataProp) || value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection c = (DynamicObjectCollection) ((DynamicProperty) p).defaultValue(row);
        for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof java.util.Collection ? (java.util.Collection<?>) value : Arrays.asList(value)) {
            c.addNew().set("fbasedataid", id instanceof Integer ? Long.valueOf((Integer) id) : id);
        }
        return c;
    }

    /** A screen opened by the runner is never an import. */
    @Override
    public boolean isFromImport() {
        return false;
    }
}
