// Stand-in for the host platform's FilterField: a field a filter can use (key and caption).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterField {

    private final String fieldName;
    private final LocaleString caption;

    public FilterField(String fieldName, LocaleString caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() { return fieldName; }
    public LocaleString getCaption() { return caption; }
}
