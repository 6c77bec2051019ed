/*
 * Base data controller that hides from lookups every record whose group field equals one fixed id.
 */
package kd.bos.permission.nocode.formplugin.role;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;

public class NoCodeRoleController implements IBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event){
        event.addQFilter(new QFilter("group", "!=", "3G8DIP1FPT8X"));
    }
}
