package kd.bos.permission.constant;

import kd.bos.permission.cache.constant.PermHelperConst;

/**
 * Constants of the permission API: the three-strategy (三员管理) scheme entry ids.
 */
public interface PermApiConst {

    /**
     * 三员管理 - 三权 - 管理员
     */
    Long THREE_STRATEGY_1_ADMIN_ENTRYID = PermHelperConst.THREE_STRATEGY_1_ADMIN_ENTRYID;

    /**
     * 三员管理 - 三权 - 审计员
     */
    Long THREE_STRATEGY_2_AUDITOR_ENTRYID = PermHelperConst.THREE_STRATEGY_2_AUDITOR_ENTRYID;

    /**
     * 三员管理 - 三权 - 安全员
     */
    Long THREE_STRATEGY_3_SECURITY_ENTRYID = PermHelperConst.THREE_STRATEGY_3_SECURITY_ENTRYID;
}
