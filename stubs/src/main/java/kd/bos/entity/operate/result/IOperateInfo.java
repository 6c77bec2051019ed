// Stand-in for the host platform's IOperateInfo: one message about a data entity from an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
