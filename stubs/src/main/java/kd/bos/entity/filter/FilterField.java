// Stand-in for the host platform's FilterField: a field a filter can use (key, caption,
// referenced entity).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterField {

    private final String fieldName;
    private final LocaleString caption;
    private final String refEntityId;

    public FilterField(String fieldName, LocaleString caption) {
        this(fieldName, caption, null);
    }

    /** refEntityId: the entity a reference field points to. */
    public FilterField(String fieldName, LocaleString caption, String refEntityId) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() { return fieldName; }
    public LocaleString getCaption() { return caption; }
    public String getRefEntityId() { return refEntityId; }
}
