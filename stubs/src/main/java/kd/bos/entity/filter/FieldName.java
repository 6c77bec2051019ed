// Stand-in for the host platform's FieldName: a field path of an entity with its caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FieldName {

    private final String fullName;
    private final LocaleString fieldCaption;

    public FieldName(String fullName, LocaleString fieldCaption) {
        this.fullName = fullName;
        this.fieldCaption = fieldCaption;
    }

    public String getFullName() { return fullName; }
    public LocaleString getFieldCaption() { return fieldCaption; }
}
