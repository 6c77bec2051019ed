// Stand-in for the host platform's ValueMapItem: one value/name pair of a combo list.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private String value;
    private LocaleString name;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
