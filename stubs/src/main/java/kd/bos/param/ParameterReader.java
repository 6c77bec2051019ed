// Stand-in for the host platform's kd.bos.param.ParameterReader: a form's bill parameters, read from the platform
// parameter rows "billparam.<formId>.<field>" of t_standin_param into an object with one text property per field;
// fields without a row are absent (read as empty/0).
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterReader {

    public static DynamicObject getBillParameter(String formId) {
        String prefix = "billparam." + formId + ".";
        DynamicObjectType type = new DynamicObjectType(formId);
        DynamicObject param = new DynamicObject(type);
        DB.query(DBRoute.base, "select fkey, fvalue from t_standin_param where fkey like ? order by fkey",
                new Object[] {prefix + "%"}, rs -> {
                    while (rs.next()) {
                        String field = rs.getString(1).substring(prefix.length());
                        type.registerSimpleProperty(field, String.class, null);
                        param.set(field, rs.getString(2));
                    }
                    return null;
                });
        return param;
    }
}
