// Stand-in for the host platform's IBasedataController: adds filters to a base-data selection list.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {
    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e);
}
