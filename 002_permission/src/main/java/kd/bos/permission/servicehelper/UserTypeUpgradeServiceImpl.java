/*
 * Rebuilds the user-to-user-type link table from the comma-separated usertype field of every
 * bos_user record. The step reads all users, splits each usertype value into numeric ids, and
 * gives each pair a new primary key. It then replaces the whole table inside its own transaction.
 * Any failure is logged and rethrown as KDBizException, so the upgrade run sees it as an
 * exception.
 */
package kd.bos.permission.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 用户表多人员类型改造升级程序
 * fpkid,fid,fbasedataid
 */
public class UserTypeUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UserTypeUpgradeServiceImpl.class);

    /**
     * Has no WHERE clause: the whole table is cleared before the rebuilt rows are inserted.
     */
    private static final String DELETE_SQL = "delete from t_sec_usertypes";
    private static final String INSERT_SQL = "insert into t_sec_usertypes (fpkid,fid,fbasedataid) values(?,?,?)";

    /**
     * The history table is only written when upgrade gets an entity name other than bos_user. The
     * shown entry point always passes bos_user.
     */
    private static final String DELETE_HISTORY_SQL = "delete from t_sec_usertypes_h";
    private static final String INSERT_HISTORY_SQL = "insert into t_sec_usertypes_h (fpkid,fid,fbasedataid) values(?,?,?)";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始执行人员类型数据升级...", "UserTypeUpgradeServiceImpl_0", "bos-mservice-permission"));

            // 用户
            upgrade("bos_user");

            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("完成执行人员类型数据升级...", "UserTypeUpgradeServiceImpl_1", "bos-mservice-permission"));

            return result;
        } catch (Exception e) {
            String errorInfo = ResManager.loadKDString("人员类型数据升级发生异常：", "UserTypeUpgradeServiceImpl_2", "bos-mservice-permission") + e.getMessage();
            result.setErrorInfo(errorInfo);
            result.setSuccess(false);
            logger.error(errorInfo,e);
            throw new KDBizException(errorInfo);
        }
    }

    /**
     * Builds one (pk, user id, type id) row per parsed type id, then deletes and reinserts the
     * target table in a new transaction.
     */
    private void upgrade(String entityName){

        // 获取历史所有数据
        List<Map<String, Object>> userTypeList = getAllUserTypes(entityName);
        int count = userTypeList.size();
        // With no parsed rows the method returns before the delete, so the existing table contents
        // stay unchanged.
        if (count == 0){
            return;
        }

        List<Object[]> paramsList = new ArrayList<>(count);
        ORM idGen = ORM.create();
        // Keys are generated in one batch, one per row, so pkIndex runs from 0 to count-1 in step
        // with the loop.
        long[] pks = idGen.genLongIds(entityName, count);
        int pkIndex = 0;
        // 组装插入参数
        for (Map<String, Object> userTypeMapLoop:userTypeList) {
            long pk = pks[pkIndex++];

            paramsList.add(new Object[]{
                    pk,
                    userTypeMapLoop.get("id"),
                    userTypeMapLoop.get("usertype")
            });
        }

        // requiresNew keeps the delete and the batch insert in a separate transaction from any
        // outer one.
        try(TXHandle tx = TX.requiresNew()){
            try {
                if ("bos_user".equals(entityName)){
                    DB.execute(DBRoute.base, DELETE_SQL);
                    DB.executeBatch(DBRoute.base, INSERT_SQL, paramsList);
                } else {
                    DB.execute(DBRoute.base, DELETE_HISTORY_SQL);
                    DB.executeBatch(DBRoute.base, INSERT_HISTORY_SQL, paramsList);
                }
            }catch (Exception e){
                // Rolling back undoes the delete as well, so a failed insert leaves the old rows
                // in place.
                tx.markRollback();
                String errorInfo = ResManager.loadKDString("人员类型数据升级发生异常：", "UserTypeUpgradeServiceImpl_2", "bos-mservice-permission") + e.getMessage();
                logger.error(errorInfo,e);
                throw new KDBizException(errorInfo);
            }
        }

    }

    /**
     * 获取所有用户的人员类型映射关系
     * @return 用户id与人员类型id的映射列表
     */
    private List<Map<String, Object>> getAllUserTypes(String entityName){

        // A null filter selects every record of the entity.
        DynamicObjectCollection userCol = QueryServiceHelper.query(
                entityName,
                "id,usertype",
                null);
        // 为空直接返回
        if (userCol == null){
            return new ArrayList<>();
        }
        // 总数量为0直接返回
        int count = userCol.size();
        if (count == 0){
            return new ArrayList<>();
        }
        // 用户人员类型映射关系表
        List<Map<String, Object>> userTypeList = new ArrayList<>(count);
        String userType;
        long userId;
        for (DynamicObject userObj:userCol){

            // 获取人员类型
            userType = userObj.getString("usertype");
            // Users with an empty usertype add no rows.
            if (StringUtils.isBlank(userType)){
                continue;
            }
            // 获取用户id
            userId = userObj.getLong("id");

            // 切分人员类型
            String[] userTypeArr = userType.split(",");

            for (String userTypeId:userTypeArr) {
                if (StringUtils.isBlank(userTypeId)){
                    continue;
                }
                // Holds one user-id/type-id pair; a user with N valid type ids produces N such
                // maps.
                Map<String, Object> userTypeMap = new HashMap<>(2);
                userTypeMap.put("id", userId);
                try {
                    // Trimming lets values such as " 200" parse.
                    userTypeMap.put("usertype", Long.parseLong(userTypeId.trim()));
                } catch (Exception e) {
                    // 无法解析的人员类型ID直接过滤掉，防止报错
                    logger.error(userId + "：人员升级出现异常人员类型ID：" + userTypeId);
                    continue;
                }
                userTypeList.add(userTypeMap);
            }
        }
        return userTypeList;
    }

}
