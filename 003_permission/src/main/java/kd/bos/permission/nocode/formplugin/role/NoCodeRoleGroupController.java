/*
 * Base data controller that hides from lookups the record whose id equals the id
 * NoCodeRoleController excludes as a group.
 */
package kd.bos.permission.nocode.formplugin.role;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;

public class NoCodeRoleGroupController implements IBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event){
        event.addQFilter(new QFilter("id", "!=", "3G8DIP1FPT8X"));
    }
}
