// Stand-in for the host platform's EntityTypeUtil: facts about an entity type's fields - key fields,
// the fields a filter may use (plain fields, references as "ref.number"/"ref.name", entry fields as
// "entry.field") and their captions.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    /** The key (system) fields of the type: property name -> column. */
    public static Map<String, String> getKeyFields(MainEntityType type) {
        Map<String, String> m = new LinkedHashMap<>();
        if (type.getPrimaryKey() != null) {
            m.put(type.getPrimaryKey().getName(), type.getPrimaryKey().getAlias());
        }
        return m;
    }

    private static void collect(EntityType type, String prefix, boolean mulBasedata, List<FilterField> out) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = prefix + p.getName();
            if (p instanceof EntryProp) {
                collect((EntityType) ((EntryProp) p).getItemType(), name + ".", mulBasedata, out);
            } else if (p instanceof BasedataProp) {
                out.add(new FilterField(name + ".number", p.getDisplayName()));
                out.add(new FilterField(name + ".name", p.getDisplayName()));
            } else if (p instanceof MulBasedataProp) {
                if (mulBasedata) {
                    out.add(new FilterField(name + ".fbasedataid.number", p.getDisplayName()));
                }
            } else if (p != type.getPrimaryKey()) {
                out.add(new FilterField(name, p.getDisplayName()));
            }
        }
    }

    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        List<FilterField> out = new ArrayList<>();
        collect((EntityType) parameter.getDataEntityType(), "", parameter.isNeedMulBasedataField(), out);
        return out;
    }

    private static List<Map<String, Object>> columns(List<FilterField> fields) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (FilterField f : fields) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fieldName", f.getFieldName());
            m.put("caption", f.getCaption() == null ? f.getFieldName() : f.getCaption().getLocaleValue());
            out.add(m);
        }
        return out;
    }

    /** Filter grid columns: maps with "fieldName" and "caption". */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        return columns(getFilterFields(parameter));
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        return createFilterColumns(new GetFilterFieldsParameter(type));
    }

    /** The field of a filter path ("org.number", "entry.field") with its caption; null if not a field. */
    public static FieldName getORMFieldName(String fieldName, MainEntityType type) {
        String[] seg = fieldName.split("\\.");
        IDataEntityProperty p = type.findProperty(seg[0]);
        if (p instanceof EntryProp && seg.length > 1) {
            p = ((EntityType) ((EntryProp) p).getItemType()).findProperty(seg[1]);
        }
        if (p == null) {
            return null;
        }
        LocaleString caption = p.getDisplayName();
        return new FieldName(fieldName, caption);
    }
}
