/*
 * Writes user-level diff rows for business role user assignments from a compressed diff payload.
 * saveLogDiff decompresses and parses the payload into removed assignments, added assignments and
 * a language, then loads user details for every user involved. It inserts one t_perm_log_diff_user
 * row per assignment through saveDiffDetail, then saves the affected users and marks the log entry
 * "success". trans2LogUser builds each row's LogUser and fills in user details only when the
 * lookup found the user. Failures are logged and their message is stored as the entry's diff
 * status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogUser;
import kd.bos.permission.log.service.GenDiffService;

public class BusiRoleAssignUserLogDiffHandler implements PermLogDiffHandler {
    private static Log log = LogFactory.getLog(BusiRoleAssignUserLogDiffHandler.class);
    /**
     * No-op: this handler works from diff content in saveLogDiff rather than from snapshots.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {

    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            // The decompressed JSON is read as a map with the keys "langStr", "del" and "add".
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String) diffMap.get("langStr");
            ObjectMapper delObjMapper = new ObjectMapper();
            // Each list is converted by serializing the raw map value back to JSON and reading it
            // again as a List of BizRoleUser, because the plain map read yields untyped nested
            // maps.
            List<BizRoleUser> delList = delObjMapper.readValue( delObjMapper.writeValueAsString( diffMap.get("del") ),
                    delObjMapper.getTypeFactory().constructParametricType( List.class, BizRoleUser.class ) );
            ObjectMapper addObjMapper = new ObjectMapper();
            List<BizRoleUser> addList = addObjMapper.readValue( addObjMapper.writeValueAsString( diffMap.get("add") ),
                    addObjMapper.getTypeFactory().constructParametricType( List.class, BizRoleUser.class ) );
            // Ids from both lists go into one set, so a user who was both removed and added is
            // looked up only once.
            Set<Long> userIdSet = new HashSet<>(8);
            for (BizRoleUser bizRoleUser : delList) {
                userIdSet.add( bizRoleUser.getFuserid() );
            }
            for (BizRoleUser bizRoleUser : addList) {
                userIdSet.add( bizRoleUser.getFuserid() );
            }
            // The language string is passed on to the user lookup. Users missing from the result
            // still get rows, but without details.
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
            this.saveDiffDetail(fid, delList, addList, userInfoMap);
            // Affected users are taken from the lookup result, so only users the lookup found are
            // saved here.
            this.saveInfluenceUser(fid, userInfoMap.values().stream().collect(Collectors.toList()));
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            // Nothing is rethrown, including the KDBizException from saveDiffDetail; the message
            // is recorded through GenDiffService.updateHasGenDiff.
            log.error("BusiRoleAssignUserLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    private void saveDiffDetail(Long fid, List<BizRoleUser> delList, List<BizRoleUser> addList, Map<Long, User> userInfoMap) {
        try {
            // Each operation description joins the add or delete word with the user word from
            // ConstantsHelper, for example delDesc followed by userConst.
            EnumsDataChangeType delEnum = EnumsDataChangeType.DEL, addEnum = EnumsDataChangeType.ADD;
            String userConst = ConstantsHelper.getUser(), delDesc = ConstantsHelper.getDel(), delOpDesc = delDesc + userConst, addDesc = ConstantsHelper.getAdd(), addOpDesc = addDesc + userConst;
            List<LogUser> del = delList.stream().map(bizru -> trans2LogUser(bizru, userInfoMap, delEnum, delDesc, delOpDesc)).collect(Collectors.toList());
            List<LogUser> add = addList.stream().map(bizru -> trans2LogUser(bizru, userInfoMap, addEnum, addDesc, addOpDesc)).collect(Collectors.toList());
            // Additions are appended after deletions, so all removals come first: 2 removed and 1
            // added give 3 rows, and the first two are of DEL type.
            del.addAll(add);
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_user");
            sb.append("(fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username, fphone, femail, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = del.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            // Ids are generated in one call and matched by index. All rows share one creation
            // time, and the 14 values follow the column order above.
            for (int i = 0; i < size; i++) {
                LogUser one = del.get(i);
                obj = new Object[]{
                        ids[i], fid, one.getUserId(), StrUtil.nullAbleStr(one.getTrueName()),
                        StrUtil.nullAbleStr(one.getUserNumber()), StrUtil.nullAbleStr(one.getUserName()), StrUtil.nullAbleStr(one.getPhone()),
                        StrUtil.nullAbleStr(one.getEmail()), one.getFstarttime(), one.getFendtime(), StrUtil.nullAbleStr(one.getOpDesc()),
                        curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
        } catch (Exception e) {
            log.error("BusiRoleAssignUserLogDiffHandler.saveDiffDetail error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds one LogUser for an assignment. The start and end times always come from the
     * assignment, while the number, user name, true name, phone and email are set only when the
     * user was found in userInfoMap.
     */
    private LogUser trans2LogUser(BizRoleUser bizru, Map<Long, User> userInfoMap, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc) {
        LogUser logUser = new LogUser();
        Long fuserid = bizru.getFuserid();
        logUser.setUserId(fuserid);
        User user = userInfoMap.get(fuserid);
        if (null != user) {
            logUser.setUserNumber(user.getFnumber());
            logUser.setUserName(user.getFusername());
            logUser.setTrueName(user.getFtruename());
            logUser.setPhone(user.getFphone());
            logUser.setEmail(user.getFemail());
        }
        logUser.setFstarttime(bizru.getFstarttime());
        logUser.setFendtime(bizru.getFendtime());
        logUser.setDataChangeType(dataChangeType);
        logUser.setDataChangeTypeDesc(dataChangeTypeDesc);
        logUser.setOpDesc(opDesc);
        return logUser;
    }
}
