// Stand-in support (not a host class): the Host's `op ENTITY OPERATION ID...` command. Runs the
// operation on the rows with those ids through OperationServiceHelper (validators, the op plug-ins
// registered in the entity map, then the save or delete) and prints the result and every error.
package kd.bos.standin;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class OpCommand {
    private OpCommand() { }

    public static void run(List<String> args) {
        if (args.size() < 3) {
            throw new IllegalArgumentException("usage: op ENTITY OPERATION ID...");
        }
        String entity = args.get(0);
        Class<?> pk = EntityMap.type(entity).getPrimaryKey().getPropertyType();
        Object[] ids = args.subList(2, args.size()).stream().map(s -> pk == String.class ? s : (Object) Long.valueOf(s)).toArray();
        OperationResult r = OperationServiceHelper.executeOperate(args.get(1), entity, ids, null);
        System.out.println("success: " + r.isSuccess());
        System.out.println("done: " + r.getSuccessPkIds());
        for (IOperateInfo e : r.getAllErrorOrValidateInfo()) {
            System.out.println("error [" + e.getPkValue() + "] " + e.getMessage());
        }
    }
}
