// Stand-in for the host platform's OperationTypeCache: tells which operation types act on the data
// of an entity (save, submit, audit, delete, enable ...).
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {

    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable", "import", "export");

    public static boolean isEntityOperation(String operationType) {
        return operationType != null && ENTITY_OPERATIONS.contains(operationType.toLowerCase());
    }
}
