// Stand-in for the host platform's CodeRuleServiceHelper: numbers from the entity's code rule, a row of
// t_standin_coderule (prefix + the rule's next serial, zero-padded); an entity with no code rule gets null.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        List<Object[]> rule = Store.query("SELECT fprefix, flength, fnext FROM t_standin_coderule WHERE fentitynum = ?",
                new Object[] {entityNumber}, Store::rows);
        if (rule.isEmpty()) {
            return null;
        }
        Object[] r = rule.get(0);
        Store.update("UPDATE t_standin_coderule SET fnext = fnext + 1 WHERE fentitynum = ?", new Object[] {entityNumber});
        String serial = String.valueOf(((Number) r[2]).longValue());
        int length = r[1] == null ? 0 : ((Number) r[1]).intValue();
        return (r[0] == null ? "" : r[0].toString().trim()) + "0".repeat(Math.max(0, length - serial.length())) + serial;
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, dataEntity, orgId);
        }
        return numbers;
    }
}
