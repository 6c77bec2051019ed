package kd.bos.permission.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 数据校验基类: the value to check, its display name and whether it may be blank; validate runs
 * prepare then check on a non-blank value.
 */
public abstract class BaseDataValidator {

    protected String checkObj;
    protected String name;
    protected boolean blankAble;

    protected BaseDataValidator(String checkObj, String name, boolean blankAble) {
        this.checkObj = checkObj;
        this.name = name;
        this.blankAble = blankAble;
    }

    public abstract void prepare();

    public abstract void check();

    /**
     * A blank value passes when blankAble, else fails; any other value is prepared and checked.
     */
    public void validate() {
        // A blank value never reaches prepare or check, whether or not blankAble allows it.
        if (StringUtils.isBlank(checkObj)) {
            if (!blankAble) {
                throw new KDBizException(name + ResManager.loadKDString("不能为空", "BaseDataValidator_0", "bos-mservice-permission", new Object[0]));
            }
            return;
        }
        // prepare always runs before check, so a subclass can load what check needs there.
        prepare();
        check();
    }
}
