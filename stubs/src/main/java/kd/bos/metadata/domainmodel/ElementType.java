// Stand-in for the host platform's ElementType: a kind of metadata element (its class and name).
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {

    private final String className;
    private final LocaleString name;

    public ElementType(String className, LocaleString name) {
        this.className = className;
        this.name = name;
    }

    public String getClassName() { return className; }
    public LocaleString getName() { return name; }
}
