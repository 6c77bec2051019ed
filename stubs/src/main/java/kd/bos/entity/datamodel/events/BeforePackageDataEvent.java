// Stand-in for the host platform's BeforePackageDataEvent: a list page's rows before they are shown.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends java.util.EventObject {
    private DynamicObjectCollection pageData;
    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) { super(source); this.pageData = pageData; }
    public DynamicObjectCollection getPageData() { return pageData; }
}
