/*
 * Implements the user service: batch writes on bos_user (add, update, enable, disable, delete,
 * password change) run either through the form operation web API or through
 * OperationServiceHelper, and per-user errors are written back onto each UserParam instead of
 * being thrown. Person queries start at getPerson, which dispatches on PersonQueryType to helpers
 * that find department members, subordinates and superiors by walking the administrative org tree
 * while honouring the break lists of orgs and users in PersonQueryParam. Main-department ids are
 * read from UserCache first and written back after a database lookup. Position, report-relation
 * and partner-contact methods follow one pattern: load, build DynamicObjects, run an operation,
 * then map the result per id.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.UserServiceUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.user.cache.UserCache;
import kd.bos.util.EncryptUtils;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.commons.collections.MapUtils;

public class UserServiceImpl implements IUserService {

  /**
   * Resource project passed to the ResManager.loadKDString calls, so localized messages resolve
   * from this module's bundle.
   */
  private static final String SYSTEM_TYPE = "bos-mservice-permission";
  private static final String PROP_ENTRYENTITY_DPT = "entryentity.dpt";
  private static final String PROP_ENTRYENTITY_ISINCHARGE = "entryentity.isincharge";
  private static final String PROP_ENTRYENTITY_ISPARTJOB = "entryentity.ispartjob";
  public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
  public static final String entityID_userChange = "bos_userchange";//人员变更实体

  private static final String PROP_ENABLE = "enable";
  private static final String F_DPTID = "fdptid";
  private static final String FID = "fid";
  private static final String F_ISINCHARGE = "fisincharge";
  private static final String F_ENABLE = "fenable";
  /**
   * Permission item ids for viewing and modifying partner users; the view id is also used to fetch
   * the data rule that limits getBizPartnerUserInfo.
   */
  private static final String BOS_BIZPARTNERUSER_VIEW_PERMITERM = "47150e89000000ac";
  private static final String BOS_BIZPARTNERUSER_MODIFY_PERMITERM = "4715a0df000000ac";


  /**
   * 用户变更表
   */
  private static final String NUMBER = "number";
  private static final String CHANGETIME = "changetime";
  private static final String TIMESTAMP = "timestamp";//时间戳
  private static final String USERTYPE = "usertype";

  /**
   * Dotted field paths on bos_userchange and bos_bizpartneruser rows; the key constants that
   * follow name the keys of the partner payload read by updateBizPartnerUserInfo and built by
   * getBizPartnerUserInfo.
   */
  private static final String USER_USERTYPE= "user.usertype";//人员类型
  private static final String USER_EID= "user.eid";//工作圈的eid
  private static final String BIZPARTNER_NUMBER = "bizpartner.number";//商业伙伴number
  private static final String PARTNER_TYPE = "partnerType";//伙伴类型
  private static final String PARTNER_EID = "partnerEid";//云之家eid
  private static final String PARTNER_USERS = "partnerUsers";//商务伙伴人员
  private static final String ORG_ID = "orgId";//组织id
  private static final String PHONE = "phone";//手机号码
  private static final String DPTID = "dptid";//部门

  private static Log log = LogFactory.getLog(UserServiceImpl.class);

  private static final String BOS_POSITION = "bos_position";
  private static final String BOS_REPORT_RELATION = "bos_reportrelation";
  private static final String POSITION_ID = "position.id";
  private static final String DPT_ID = "dpt.id";
  private static final String REMARKS = "remarks";
  private static final String ISMAINPOSIITON = "ismainposition";
  private static final String BOS_REPORT_TYPE = "bos_reporttype";
  private static final String REPORT_TYPE = "reporttype";
  private static final String REPORT_TYPE_ID = "reporttype.id";
  private static final String TYPEID = "typeid";
  private static final String POSITIONID = "positionid";
  private static final String SUPPOSITIONID = "suppositionid";
  private static final String SUPERIORPOSITIONID = "superiorposition.id";
  private static final String SUPPOSITION = "superiorposition";

  /**
   * Default bos_user fields copied by get() when the caller passes no property list; each name
   * becomes a key of the returned map.
   */
  private static final String[] PROPERTIES = new String[]{"id", "number", "name", "username", "phone", "gender", USERTYPE,
      "birthday", "idcard", "picturefield", "email", "eid", "useropenid", "tid", "fuid", PROP_ENABLE, "status", "isactived",
      "isregisted", "source", "pswstrategy"};
  /**
   * Default fields copied from each entryentity job row by get(); the row's own primary key is
   * added separately under id.
   */
  private static final String[] JOB_PROPERTIES = new String[]{"seq", "ispartjob", "dpt", "position", "isincharge",
      "superior", "post"};
  private static final String ENTITY_USER_DEFAULT_ORG = "bas_userdefaultorg";
  /**
   * Built-in administrator avatar paths; getUserAvatarPath leaves these relative for user type 7
   * instead of expanding them to full URLs.
   */
  public static final String AVATAR_ADMIN = "/icons/pc/other/superAdministrators_38_38.png";
  public static final String AVATAR_COSMIC_AD = "/private/universe_ad.png";
  public static final String AVATAR_SUPER_AD = "/private/super_ad.png";
  public static final String AVATAR_AUDIT_AD = "/private/audit_ad.png";
  public static final String AVATAR_SAFE_AD = "/private/safe_ad.png";

  /**
   * Values produced by getUserBaseTypeByIds; 300 is stored when one user has both an internal and
   * an external identity.
   */
  public static final int INTERNAL_USERTYPE = 100;//内部用户
  public static final int EXTERNAL_USERTYPE = 200;//外部用户
  public static final int INTERNAL_AND_EXTERNAL_USERTYPE = 300;//内外部都属于


  /**
   * Open API entity and flag read by checkOpenApiPermission to decide whether the partner-user
   * permission check is enforced.
   */
  private static final String ENTITY_KEY_OPEN_API_SERVICE_NEW = "open_apiservice_new";
  private static final String ORG_AUTHOR_FILTER = "org_author_filter";
  private static final String PSWHISSTR = "pswhisstr";


  /**
   * 新增人员
   *
   * @param userList 批量新增人员信息，参见UserParam类
   */
  @Override
  public void add(List<UserParam> userList) {
    // Add and update both go through addOrUpdate and UserSaveServiceImpl, so whether a row is
    // inserted or updated is decided there, not by which of the two methods was called.
    addOrUpdate(userList);
  }

  /**
   * 修改人员
   *
   * @param userList 批量修改人员信息，参见UserParam类，ID必须设值
   */
  @Override
  public void update(List<UserParam> userList) {
    addOrUpdate(userList);
  }

  /**
   * 删除人员
   *
   * @param userList 批量删除人员信息，只需id字段有值，参见UserParam类
   */
  @Override
  public void delete(List<UserParam> userList) {
    // Null or empty input only logs and returns; failures for individual users are written onto
    // their UserParam objects rather than thrown.
    if (isParamEmpty(userList)) {
      return;
    }
    execute(userList, "delete");
  }

  /**
   * Returns true for null or empty input and logs it, letting callers return silently.
   */
  private boolean isParamEmpty(Collection<?> collection) {
    if (CollectionUtils.isEmpty(collection)) {
      log.info("参数不能为空");
      return true;
    }
    return false;
  }

  /**
   * 启用人员
   *
   * @param userList 批量启用人员，只需id字段有值，参见UserParam类
   */
  @Override
  public void enable(List<UserParam> userList) {
    enable(userList, true);
  }

  /**
   * 禁用人员
   *
   * @param userList 批量禁用人员，只需id字段有值，参见UserParam类
   */
  @Override
  public void disable(List<UserParam> userList) {
    enable(userList, false);
  }

  /**
   * 启用登录人员
   *
   * @param userList 批量启用登录人员，只需id字段有值，参见UserParam类
   */
  @Override
  public void enableUser(List<UserParam> userList) {
    enableUser(userList, true);
  }

  /**
   * 禁用登录人员
   *
   * @param userList 批量禁用登录人员，只需id字段有值，参见UserParam类
   */
  @Override
  public void disableUser(List<UserParam> userList) {
    enableUser(userList, false);
  }

  private void enable(List<UserParam> userList, boolean isEnable) {
    if (isParamEmpty(userList)) {
      return;
    }
    // Person enable and disable use the enable/disable operations of bos_user through the id-based
    // batch helper.
    execute(userList, isEnable ? "enable" : "disable");
  }

  private void enableUser(List<UserParam> userList, boolean isEnable) {
    if (isParamEmpty(userList)) {
      return;
    }
    // Login enablement runs the subscriberenable and subscriberdisable operations instead of
    // enable/disable, so it changes a different state of the same bos_user rows.
    execute(userList, isEnable ? "subscriberenable" : "subscriberdisable");
  }

  /**
   * HR启用人员
   *
   * @param userList 批量HR启用人员，只需id字段有值，参见UserParam类
   */
  @Override
  public void enableHR(List<UserParam> userList) {
    enableHR(userList, true);
  }

  /**
   * HR禁用人员
   *
   * @param userList 批量HR禁用人员，只需id字段有值，参见UserParam类
   */
  @Override
  public void disableHR(List<UserParam> userList) {
    enableHR(userList, false);
  }

  private void enableHR(List<UserParam> userList, boolean isEnable) {
    if (isParamEmpty(userList)) {
      return;
    }
    // Each user is saved separately through the web API, so a failure on one user does not stop
    // the rest of the batch.
    for (UserParam userParam : userList) {
      Map<String, Object> dataMap = new HashMap<>();
      long userId = userParam.getId();
      if (userId == 0) {
        Object pk = dataMap.get("id");
        if (StringUtils.isBlank(pk) || Long.parseLong(pk.toString()) == 0) {
          UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员ID不能为空",
              "UserServiceImpl_0", SYSTEM_TYPE, new Object[0]));
          continue;
        }
      } else {
        dataMap.put("id", userId);
      }
      // HR enablement is stored only in the source field, HR when enabling and an empty string
      // when disabling; the saved data map carries just id and source.
      if (isEnable) {
        dataMap.put("source", "HR");
      } else {
        dataMap.put("source", "");
      }
      execute(userParam, dataMap, "save");
    }
  }

  /**
   * 根据员工ID更新员工信息
   *
   * @param userList 批量保存人员信息，需传入ID和要更新的字段
   */
    @Override
    public void updatePosition(List<UserParam> userList) {
        if(isParamEmpty(userList)){
            return;
        }
        for(UserParam userParam : userList){
            // Only the caller's dataMap fields are saved; the id may come from UserParam.getId or
            // from an id key in the map, and a non-zero getId overwrites the map's id.
            Map<String, Object> dataMap = userParam.getDataMap();
            if(dataMap != null && !dataMap.isEmpty()){
                long userId = userParam.getId();
                if(userId == 0){
                    Object pk = dataMap.get("id");
                    if(StringUtils.isBlank(pk) || Long.parseLong(pk.toString()) == 0){
                        UserServiceUtils.genErrorMsg(userParam,
                            ResManager.loadKDString("人员ID不能为空", "UserServiceImpl_0", SYSTEM_TYPE, new Object[0]));
                        continue;
                    }
                }else{
                    dataMap.put("id", userId);
                }
                // Saving through the web API runs the form's save operation, and any failure or
                // the new id comes back on this UserParam.
                execute(userParam, dataMap, "save");

            } else {
                UserServiceUtils.genErrorMsg(userParam,
                    ResManager.loadKDString("人员信息不能为空", "UserServiceImpl_1", SYSTEM_TYPE, new Object[0]));
            }
        }
    }

  /**
   * Packs the data as {data: dataMap, option: {}} and drives the bos_user form operation API, the
   * same path a form-level save takes.
   */
  private void execute(UserParam userParam, Map<String, Object> dataMap, String operation) {
    JSONObject dataPack = new JSONObject();
    dataPack.put("data", dataMap);

    Map<String, Object> optionMap = new HashMap<>(1);
    dataPack.put("option", optionMap);

    // The operation API is resolved from the entity type of the bos_user form config and must be
    // initialised with the packed data before execute.
    AbstractOperateWebApi webApi = FormMetadataCache
        .getFormOperationApi(FormMetadataCache
            .getFormConfig("bos_user").getEntityTypeId(), operation);
    webApi.initialize("bos_user", dataPack);

    try {
      ApiResult result = webApi.execute();
      if (result == null) {
        UserServiceUtils.genNoResultErrorMsg(userParam);
        return;
      }
      if (result.getSuccess()) {
        Object resultData = result.getData();
        // On success the first success primary key is copied back into userParam, which is how
        // callers learn the id of a newly added user.
        if (resultData instanceof OperationResult) {
          OperationResult operResult = (OperationResult) resultData;
          List<Object> pkIds = operResult.getSuccessPkIds();
          if (Utils.isListNotEmpty(pkIds)) {
            Object pkId = pkIds.get(0);
            if (pkId == null) {
              UserServiceUtils.genErrorMsg(userParam,
                  ResManager.loadKDString("新增人员ID为null", "UserServiceImpl_2", SYSTEM_TYPE, new Object[0]));
            } else {
              userParam.setId(Long.parseLong(pkId.toString()));
            }
          }
        }
      } else {
        // Failure message order: the API message; if blank and data is present, the first error or
        // validation info, or the OperationResult message when there is none.
        String msg = result.getMessage();
        if (StringUtils.isBlank(msg) && result.getData() != null) {
          OperationResult opRes = (OperationResult) result.getData();
          List<IOperateInfo> validateInfos = opRes.getAllErrorOrValidateInfo();
          if (Utils.isListEmpty(validateInfos)) {
            msg = opRes.getMessage();
          } else {
            msg = validateInfos.get(0).getMessage();
          }
        }
        UserServiceUtils.genErrorMsg(userParam, msg);
      }
    } catch (Exception e) {
      UserServiceUtils.genErrorMsg(userParam, e.getMessage());
    }
  }

  /**
   * Batch variant: users with id 0 get an error and are left out, the rest run in one
   * OperationServiceHelper call keyed by their ids.
   */
  private void execute(List<UserParam> userList, String operation) {
    int count = userList.size();
    List<Long> ids = new ArrayList<>(count);
    Map<Long, UserParam> userParamMap = new HashMap<>(count);
    for (UserParam userParam : userList) {
      long userId = userParam.getId();
      if (userId == 0) {
        UserServiceUtils.genErrorMsg(userParam,
            ResManager.loadKDString("请设置ID参数", "UserServiceImpl_3", SYSTEM_TYPE, new Object[0]));
        continue;
      }
      ids.add(userId);
      userParamMap.put(userId, userParam);
    }
    if (ids.isEmpty()) {
      return;
    }
    try {
      // These option variables tell the operation to treat the caller as authorised and to skip
      // data and special data permission checks.
      OperateOption operateOption = OperateOption.create();
      operateOption.setVariableValue("ishasright", String.valueOf(true));
      operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
      operateOption.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));

      OperationResult result = OperationServiceHelper.executeOperate(operation, "bos_user",
          ids.toArray(new Long[0]), operateOption);
      if (result == null) {
        log.info("执行人员操作[" + operation + "]失败：执行结果为空");
      } else if (!result.isSuccess()) {
        UserServiceUtils.genOperationResult(result, userParamMap);
      }
    } catch (Exception e) {
      log.error("执行人员操作[" + operation + "]失败：" + e.getMessage());
      for (UserParam userParam : userParamMap.values()) {
        UserServiceUtils.genErrorMsg(userParam, e.getMessage());
      }
    }
  }

  /**
   * 根据ID获取人员信息
   *
   * @param userIds 人员ID列表
   * @return 列表中返回人员基础信息和岗位信息
   */
  @Override
  public List<Map<String, Object>> get(List<Long> userIds) {
    // Null property arrays make the three-argument get fall back to PROPERTIES and JOB_PROPERTIES.
    return get(userIds, null, null);
  }

  /**
   * 根据ID获取人员信息
   *
   * @param userIds       人员ID列表
   * @param properties    人员属性
   * @param jobProperties 岗位属性
   *
   * @return 列表中返回人员基础信息和岗位信息
   */
  public List<Map<String, Object>> get(List<Long> userIds, String[] properties, String[] jobProperties) {
    if (Utils.isListEmpty(userIds)) {
      return new ArrayList<>(0);
    }
    if (properties == null || properties.length == 0) {
      properties = PROPERTIES;
    }
    if (jobProperties == null || jobProperties.length == 0) {
      jobProperties = JOB_PROPERTIES;
    }
    // A blank bos_user object is created only to obtain the entity type that load needs for the
    // full objects.
    DynamicObject userTypeObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
    DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(new Long[userIds.size()]),
        userTypeObj.getDataEntityType());
    List<Map<String, Object>> dataList = new ArrayList<>(userArr.length);
    Map<String, Object> userMap = null;
    for (DynamicObject userObj : userArr) {
      userMap = new HashMap<>(properties.length);
      for (String proName : properties) {
        userMap.put(proName, userObj.get(proName));
      }
      // The entryentity key is added only when the user has job rows; each row map takes the row
      // pk as id, and an id entry in jobProperties is skipped so it cannot overwrite it.
      DynamicObjectCollection posCol = userObj.getDynamicObjectCollection("entryentity");
      if (Utils.isListNotEmpty(posCol)) {
        List<Map<String, Object>> posList = new ArrayList<>();
        for (DynamicObject posObj : posCol) {
          Map<String, Object> posMap = new HashMap<>();
          posMap.put("id", posObj.getPkValue());
          for (String posProName : jobProperties) {
            if (!"id".equals(posProName)) {
              posMap.put(posProName, posObj.get(posProName));
            }
          }
          posList.add(posMap);
        }
        userMap.put("entryentity", posList);
      }
      dataList.add(userMap);
    }
    return dataList;
  }

  /**
   * 根据用户ID获取岗位信息
   *
   * @param userIds 人员ID列表
   * @return 列表中返回人员Id、名称和岗位信息
   */
  public List<Map<String, Object>> getPosition(List<Long> userIds) {
    // Restricts the person fields to id and name while keeping every default job field.
    return get(userIds, new String[]{"id", "name"}, JOB_PROPERTIES);
  }


  /**
   * 获取同一组织的人员ID列表
   *
   * @param orgId      组织ID
   * @param userId     人员ID，不能和组织ID都为空
   * @param queryType  查询类型 PersonQueryType
   * @param resultList 返回查询结果对象
   * @return 返回失败原因，如果成功，返回空
   */
  @Override
  @Deprecated
  public String getPerson(long orgId, long userId, PersonQueryType queryType,
      List<Long> resultList) {
    log.info(String.format("获取人员的参数：组织[%s] 人员[%s] 查询类型[%s]", orgId, userId, queryType));

    // A null output list is reported as a returned message rather than an exception, in line with
    // this overload's string result.
    if (resultList == null) {
      String resultMsg = ResManager.loadKDString("查询结果对象为空", "UserServiceImpl_4", SYSTEM_TYPE,
          new Object[0]);
      log.info(resultMsg);
      return resultMsg;
    }

    PersonQueryParam personQueryParam = new PersonQueryParam();
    personQueryParam.setOrgId(orgId);
    personQueryParam.setUserId(userId);
    personQueryParam.setQueryType(queryType);
    // Only MANAGER_OF_ORG turns on the upward search here; other types leave querySuperior unset.
    if (queryType != null && queryType.getValue() == PersonQueryType.MANAGER_OF_ORG.getValue()) {
      personQueryParam.setQuerySuperior(true);
    }

    // Delegates to the parameter-object overload; the error text it records is read back from
    // personQueryParam.
    resultList.addAll(getPerson(personQueryParam));
    return personQueryParam.getErrorMsg();
  }

  /**
   * 获取同一组织的人员ID列表
   *
   * @param personQueryParam 查询参数PersonQueryParam。
   * @return 返回查询结果的人员ID列表
   */
  public List<Long> getPerson(PersonQueryParam personQueryParam) {
    // A null parameter throws, while a missing query type is reported through setErrorMsg with an
    // empty list.
    if(personQueryParam == null){
      throw new KDBizException(
          ResManager.loadKDString("获取人员信息的参数不能为空", "UserServiceImpl_5", SYSTEM_TYPE,
              new Object[0]));
    }
    long orgId = personQueryParam.getOrgId();
    long userId = personQueryParam.getUserId();
    PersonQueryType queryType = personQueryParam.getQueryType();
    log.info(String.format(
        "获取人员信息的参数：组织[%s] 人员[%s] 查询类型[%s] 是否逐级往上级查询[%s]",
        orgId, userId, queryType, personQueryParam.isQuerySuperior()));

    String resultMsg = "";
    List<Long> resultList = new ArrayList<>();
    if (queryType == null) {
      resultMsg = ResManager.loadKDString("查询类型不能为空", "UserServiceImpl_6", SYSTEM_TYPE,
          new Object[0]);
      personQueryParam.setErrorMsg(resultMsg);
      return resultList;
    }

    try {
      boolean isIncludeDisable;
      // Each case fills resultList or sets resultMsg; an error leaves the list empty. ALL and
      // ALL_INCLUDE_DISABLE ignore orgId and userId.
      switch (queryType) {
        case ALL:
          isIncludeDisable = false;
          resultList.addAll(getAllPerson(isIncludeDisable));
          break;
        case ALL_INCLUDE_DISABLE:
          isIncludeDisable = true;
          resultList.addAll(getAllPerson(isIncludeDisable));
          break;
        // isSub and isManager are declared here and reused by the next case, since all switch
        // cases share one scope.
        case ALL_OF_ORG:
          isIncludeDisable = false;
          boolean isSub = false;
          boolean isManager = false;
          if (isOrgParamEmpty(orgId, personQueryParam)) {
            resultMsg = personQueryParam.getErrorMsg();
            break;
          }
          resultList.addAll(getPerson(orgId, isIncludeDisable, isSub, isManager));
          break;
        case ALL_OF_ORG_INCLUDE_SUB:
          isIncludeDisable = false;
          isSub = true;
          isManager = false;
          if (isOrgParamEmpty(orgId, personQueryParam)) {
            resultMsg = personQueryParam.getErrorMsg();
            break;
          }
          resultList.addAll(getPerson(orgId, isIncludeDisable, isSub, isManager));
          break;
        case ALL_OF_EQUATIVE:
          //获取和自己同级的人员
          orgId = checkOrgParam(orgId, userId);
          // checkOrgParam falls back to the user's main department when orgId is 0; the case fails
          // only when that is also 0.
          if (orgId == 0) {
            resultMsg = getOrgEmptyErrorMsg();
            personQueryParam.setErrorMsg(resultMsg);
            break;
          }
          personQueryParam.setOrgId(orgId);
          resultMsg = getUsersOfEqualLevel(personQueryParam, resultList);
          // userId is a long, so the call boxes it to Long and removes the element equal to the
          // id, not the element at that index, leaving only the user's peers.
          resultList.remove(userId);
          break;
        case ALL_OF_SUBORDINATE:
          // 获取所有下属（组织ID可以为0,为0时，忽略组织）
          if (userId == 0) {
            resultMsg = ResManager
                .loadKDString("人员ID参数未设置", "UserServiceImpl_7", SYSTEM_TYPE, new Object[0]);
            personQueryParam.setErrorMsg(resultMsg);
            break;
          }
          // An empty org list means getSubordinate does not limit the managed departments to one
          // org.
          List<Long> orgIds = new ArrayList<>(1);
          if (orgId != 0) {
            orgIds.add(orgId);
          }
          // Mode 0 keeps both managers and staff of the managed departments.
          resultMsg = getSubordinate(orgIds, userId, resultList, 0);
          break;
        case MANAGER_OF_SUPERIOR:
          // 获取直接主管
          List<Long> orgOfManagerList = new ArrayList<>();
          resultMsg = getSuperior(personQueryParam, resultList, orgOfManagerList);
          break;
        case MANAGER_OF_INDIRECT_SUPERIOR:
          // 获取间接主管
          resultMsg = getIndirectSuperior(personQueryParam, resultList);
          break;
        // MANAGER_OF_ORG needs an explicit org; with querySuperior set, getManagerOfOrg can climb
        // toward the first company.
        case MANAGER_OF_ORG:
          if (isOrgParamEmpty(orgId, personQueryParam)) {
            resultMsg = personQueryParam.getErrorMsg();
            break;
          }
          resultList.addAll(getManagerOfOrg(personQueryParam));
          break;
        case ALL_OF_INDIRECT_SUBORDINATE:
          // 暂不支持获取间接下属
          resultMsg = ResManager.loadKDString("暂不支持查询", "UserServiceImpl_8",
              SYSTEM_TYPE, new Object[0]);
          break;
        default:
          break;
      }
    } finally {
      if (StringUtils.isNotBlank(resultMsg)) {
        log.info(String.format("获取人员失败[%s]：%s", queryType, resultMsg));
      } else {
        int count = resultList.size();
        if (count == 0) {
          log.info(String.format("获取人员[%s]结果为：人数[%s]", queryType, 0));
        } else {
          log.info(String.format("获取人员[%s]结果为：人数[%s] 人员[%s] ",
              queryType, count, resultList.get(0)));
        }
      }
    }

    // The message is stored again so it reflects the final resultMsg; users in the break list are
    // then removed from whatever the query type returned.
    personQueryParam.setErrorMsg(resultMsg);
    List<Long> breakUserIds = personQueryParam.getBreakUserIds();
    if (Utils.isListNotEmpty(breakUserIds)) {
      resultList.removeAll(breakUserIds);
    }
    return resultList;
  }

  /**
   * Records the missing-org message on the parameter and returns true when orgId is 0; callers
   * then copy that message into resultMsg.
   */
  private boolean isOrgParamEmpty(long orgId, PersonQueryParam personQueryParam) {
    if (orgId == 0) {
      String resultMsg = ResManager.loadKDString("组织ID参数未设置", "UserServiceImpl_9",
          SYSTEM_TYPE, new Object[0]);
      personQueryParam.setErrorMsg(resultMsg);
      return true;
    }
    return false;
  }

  private String getOrgEmptyErrorMsg() {
    return ResManager.loadKDString("未设置组织ID参数并且该人员未设置主职部门",
        "UserServiceImpl_10", SYSTEM_TYPE, new Object[0]);
  }

  /**
   * Returns orgId unchanged when it is set; otherwise the user's main department, which is 0 when
   * none is found.
   */
  private long checkOrgParam(long orgId, long userId) {
    if (orgId == 0) {// 未指定组织时取人员主职部门
      orgId = getUserMainOrgId(userId);
    }
    return orgId;
  }

  /**
   * Limits to bos_user rows whose usertype equals 1; disabled users are excluded unless requested.
   */
  private List<Long> getAllPerson(boolean isIncludeDisable) {
    QFilter filter = new QFilter("usertype", "=", "1");
    if (!isIncludeDisable) {// 如果不包含禁用，则加个人员启用条件
      QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
      filter = filter.and(enableFilter);
    }
    return getPerson(filter);
  }

  private List<Long> getPerson(long orgId, boolean isIncludeDisable, boolean isIncludeSubOrg,
      boolean isManager) {
    QFilter filter = new QFilter("usertype", "=", "1");
    if (!isIncludeDisable) {// 如果不包含禁用，则加个人员启用条件
      QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
      filter = filter.and(enableFilter);
    }

    // Org 0 skips the department filter; with isIncludeSubOrg the org is expanded through
    // getAllSubordinateOrgs on view 1 before the in match.
    if (orgId != 0) {// orgId为0表示不限制部门
      QFilter orgFilter = null;
      if (isIncludeSubOrg) {
        orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in",
            OrgUnitServiceHelper
                .getAllSubordinateOrgs(1L, Collections.singletonList(orgId), true));
      } else {
        orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "=", orgId);
      }
      filter = filter.and(orgFilter);
    }

    // isManager keeps only users with an in-charge job row.
    if (isManager) {
      QFilter managerFilter = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", true);
      filter = filter.and(managerFilter);
    }
    return getPerson(filter);
  }

  /**
   * Projects the query to a plain id list; an empty result gives a new empty list, never null.
   */
  private List<Long> getPerson(QFilter filter) {
    QFilter[] filters = new QFilter[]{filter};
    DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id",
        filters);
    if (Utils.isListEmpty(userCol)) {
      return new ArrayList<>(0);
    }
    List<Long> userIds = new ArrayList<>(userCol.size());
    for (DynamicObject userObj : userCol) {
      userIds.add(userObj.getLong("id"));
    }
    return userIds;
  }

  private String getSubordinate(List<Long> baseOrgIds, long userId, List<Long> subordinateIds,
      int mangerFilterMode) {

    // 根据配置获取主管的下属
    QFilter enableFilter = new QFilter("user.enable", "=", true);
    // Collects subordinates in two passes: users whose position names userId as superior, then
    // everyone in the departments userId is in charge of. contains checks skip repeats, so
    // subordinateIds keeps insertion order without duplicates.
    QFilter superiorFilter = new QFilter("superior", "=", userId);
    QFilter[] filters = new QFilter[]{enableFilter, superiorFilter};
    try (DataSet ds = QueryServiceHelper
        .queryDataSet(UserServiceImpl.class.getName() + ".getSubordinate",
            "bos_userposition", "user", filters, "")) {
      for (Row row : ds) {
        long subUserId = row.getLong("user");
        if (subordinateIds.contains(subUserId)) {
          continue;
        }
        subordinateIds.add(subUserId);
      }
    }

    // Second pass: orgs where userId holds an in-charge position as an enabled user, optionally
    // limited to baseOrgIds.
    QFilter isinchargeilter = new QFilter("isincharge", "=", true);
    QFilter idFilter = new QFilter("user", "=", userId);
    if (Utils.isListNotEmpty(baseOrgIds)) {
      QFilter orgFilter = new QFilter("org", "in", baseOrgIds);
      idFilter = idFilter.and(orgFilter);
    }
    filters = new QFilter[]{enableFilter, isinchargeilter, idFilter};

    // 取到所管辖的部门
    List<Long> orgIds = new ArrayList<>();
    try (DataSet ds = QueryServiceHelper
        .queryDataSet(UserServiceImpl.class.getName() + ".getSubordinate",
            "bos_userposition", "org", filters, "")) {
      for (Row row : ds) {
        orgIds.add(row.getLong("org"));
      }
    }

    // mangerFilterMode passes through unchanged: 0 all members, 1 only in-charge members, 2 only
    // members not in charge.
    return getSubordinateByOrgId(orgIds, userId, subordinateIds, mangerFilterMode);
  }

  private String getSubordinateByOrgId(List<Long> orgIds, long userId,
      List<Long> subordinateIds,
      int mangerFilterMode) {
    // No managed departments leave the configured subordinates as the whole result; an empty
    // string means success.
    if (orgIds.isEmpty()) {
      return "";
    }
    QFilter orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", orgIds);
    QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
    if (mangerFilterMode == 1) {
      enableFilter = enableFilter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", true));
    } else if (mangerFilterMode == 2) {
      enableFilter = enableFilter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", false));
    }
    QFilter[] filters = new QFilter[]{enableFilter, orgFilter};
    DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id",
        filters);
    if (Utils.isListEmpty(userCol)) {
      return "";
    }
    for (DynamicObject userObj : userCol) {
      long subUserId = userObj.getLong("id");
      if (subordinateIds.contains(subUserId)) {
        continue;
      }
      subordinateIds.add(subUserId);
    }
    // The manager is removed last because they belong to the departments they manage and would
    // otherwise be listed as their own subordinate.
    subordinateIds.remove(userId);
    return "";
  }

  private String getSuperior(PersonQueryParam personQueryParam, List<Long> managerList,
      List<Long> orgOfManagerList) {
    // Direct superior: the superior configured on the user's job row for the org wins; department
    // managers are used only when none is configured.
    long userId = personQueryParam.getUserId();
    long orgId = personQueryParam.getOrgId();
    orgId = checkOrgParam(orgId, userId);
    String resultMsg = "";
    if (orgId == 0) {
      resultMsg = getOrgEmptyErrorMsg();
      personQueryParam.setErrorMsg(resultMsg);
      return resultMsg;
    }
    List<Long> deptList = new ArrayList<>();
    // deptList receives every department the user holds a job in; it decides below whether the
    // user works in orgId.
    long superiorId = getSuperiorOfUserConfig(userId, orgId, deptList, null);
    if (superiorId != 0L) {
      List<Long> breakUserIds = personQueryParam.getBreakUserIds();
      // A configured superior in the break list ends the search with an empty result instead of
      // falling back to department managers.
      if (breakUserIds != null && breakUserIds.contains(superiorId)) {
        return "";
      }
      managerList.add(superiorId);
      return "";
    }
    // Without any job row no department can supply a manager, so this is reported as an error.
    if (deptList.isEmpty()) {
      resultMsg = ResManager.loadKDString("人员未分配部门，获取直接上级失败",
          "UserServiceImpl_11", SYSTEM_TYPE, new Object[]{});
      personQueryParam.setErrorMsg(resultMsg);
      return resultMsg;
    }
    return getSuperior(personQueryParam, managerList, deptList, orgOfManagerList);
  }

  /**
   * 获取直接主管人员
   */
  private String getSuperior(PersonQueryParam personQueryParam, List<Long> managerList,
      List<Long> deptList,
      List<Long> orgOfManagerList) {
    Map<Long, Map<String, Object>> managerMap = null;
    long orgId = personQueryParam.getOrgId();
    // If the user works in orgId, that org's managers are used; otherwise the lookup moves to the
    // user's main department through a fresh parameter that copies the break lists and flags,
    // leaving the caller's orgId untouched.
    if (deptList.contains(orgId)) {// 人员在该部门任职，直接根据该部门获取上级
      managerMap = getSuperiorByOrg(personQueryParam, orgOfManagerList);
    } else {// 根据主职获取上级
      long userId = personQueryParam.getUserId();
      long mainOrgId = getUserMainOrgId(userId);

      List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
      // A main department in the break list stops the search with no managers.
      if (breakOrgIds != null && breakOrgIds.contains(mainOrgId)) {
        return "";
      }

      PersonQueryParam mainOrgQueryParam = new PersonQueryParam();
      mainOrgQueryParam.setOrgId(mainOrgId);
      mainOrgQueryParam.setUserId(userId);
      mainOrgQueryParam.setBreakOrgIds(breakOrgIds);
      mainOrgQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
      mainOrgQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
      mainOrgQueryParam.setQueryType(personQueryParam.getQueryType());

      managerMap = getSuperiorByOrg(mainOrgQueryParam, orgOfManagerList);
    }
    if (managerMap == null || managerMap.size() == 0) {
      return "";
    }
    // Only the manager ids are passed on; the enable flags held in the map values are dropped.
    for (long managerId : managerMap.keySet()) {
      managerList.add(managerId);
    }
    return "";
  }

  /**
   * 获取间接主管，如果查询的人员已经是其部门的主管，则获取上级部门主管。
   *
   */
  private String getIndirectSuperior(PersonQueryParam personQueryParam, List<Long> managerList) {
    // Finds the direct superior, then that person's superior: a superior configured on the direct
    // superior's job row wins, otherwise the managers above the department where the direct
    // superior was found.
    long userId = personQueryParam.getUserId();
    long orgId = personQueryParam.getOrgId();
    orgId = checkOrgParam(orgId, userId);
    String resultMsg = "";
    if (orgId == 0) {
      resultMsg = getOrgEmptyErrorMsg();
      personQueryParam.setErrorMsg(resultMsg);
      return resultMsg;
    }

    List<Long> orgOfManagerList = new ArrayList<>(1);
    resultMsg = getSuperior(personQueryParam, managerList, orgOfManagerList);
    if (StringUtils.isNotBlank(resultMsg)) {
      return resultMsg;
    }

    // No direct superior returns the message stored on the parameter, which may be empty.
    if (managerList.isEmpty()) {
      return personQueryParam.getErrorMsg();
    }

    // Only the first direct superior is followed when several managers were found.
    long superiorUserId = managerList.get(0);
    List<Long> deptList = new ArrayList<>();
    List<Long> chargeDeptList = new ArrayList<>();
    // 判断其直接上级是否配置了其主管
    long userDefSuperiorId = getSuperiorOfUserConfig(superiorUserId, personQueryParam.getOrgId(),
        deptList, chargeDeptList);
    // A configured superior of the direct superior replaces the whole output list.
    if (userDefSuperiorId != 0L) {
      managerList.clear();
      managerList.add(userDefSuperiorId);
      return "";
    }

    if (deptList.isEmpty()) {
      return ResManager.loadKDString("人员未分配部门，获取直接上级失败",
          "UserServiceImpl_11", SYSTEM_TYPE, new Object[]{});
    }

    // orgOfManagerList holds the org whose managers were returned, so the climb continues from
    // there when the direct superior came from a parent org.
    if (Utils.isListNotEmpty(orgOfManagerList)) {
      orgId = orgOfManagerList.get(0);
    }

    long superiorOrgId;
    // At the root org there is nothing to climb to, so the direct superior stays as the result.
    if (orgId == OrgUnitServiceHelper.getRootOrgId()) {
      return "";
    } else {
      // The direct superior's department: a part-time job in orgId if present, otherwise their
      // main job department.
      superiorOrgId = getSuperiorOrgId(orgId, superiorUserId);

      // 获取行政上级部门，判断直接上级是否负责该上级部门
      if (superiorOrgId != 0 && superiorOrgId != orgId) {
        // isSuperiorOrg is true when superiorOrgId is the parent of orgId's administrative parent;
        // if the direct superior is in charge there, the direct superior is kept as the indirect
        // one.
        List<Long> superiorAdminOrgList = OrgUnitServiceHelper
            .getSuperiorOrgs("01", orgId);
        if (Utils.isListNotEmpty(superiorAdminOrgList) && isSuperiorOrg(superiorAdminOrgList.get(0),
            superiorOrgId)) {// 直接上级在当前部门的同树行政上级之下
          if (chargeDeptList.contains(superiorOrgId)) {
            return "";
          }
        }
      }
    }

    // Otherwise the list is cleared and rebuilt from the direct superior's own superior, unless
    // the org or that user is in a break list, which leaves it empty.
    managerList.clear();
    List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
    if (breakOrgIds != null && breakOrgIds.contains(superiorOrgId)) {
      return "";
    }
    List<Long> breakUserIds = personQueryParam.getBreakUserIds();
    if (breakUserIds != null && breakUserIds.contains(superiorUserId)) {
      return "";
    }

    // Reuses the direct-superior lookup with the direct superior as the user and superiorOrgId as
    // the org, carrying over the break lists and flags.
    PersonQueryParam superiorQueryParam = new PersonQueryParam();
    superiorQueryParam.setOrgId(superiorOrgId);
    superiorQueryParam.setUserId(superiorUserId);
    superiorQueryParam.setBreakOrgIds(personQueryParam.getBreakOrgIds());
    superiorQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
    superiorQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
    superiorQueryParam.setQueryType(personQueryParam.getQueryType());

    return getSuperior(superiorQueryParam, managerList, deptList);
  }

  /**
   * Checks in org view 1 whether superiorOrgId is recorded as the immediate parent of orgId.
   */
  private boolean isSuperiorOrg(long orgId, long superiorOrgId) {
    QFilter viewFilter = new QFilter("view", "=", 1L);
    QFilter orgFilter = new QFilter("org", "=", orgId);
    QFilter parentFilter = new QFilter("parent", "=", superiorOrgId);
    QFilter[] qFilters = new QFilter[]{viewFilter, orgFilter, parentFilter};
    return QueryServiceHelper.exists("bos_org_structure", qFilters);
  }


  /**
   * Part-time rows count only in orgId and then win at once; otherwise the last main-job
   * department seen is returned, or 0 when there is none.
   */
  private long getSuperiorOrgId(long orgId, long superiorId) {
    String selectFields = "id,entryentity.dpt dpt, entryentity.ispartjob ispartjob";
    QFilter idFilter = new QFilter("id", "=", superiorId);
    QFilter[] filters = new QFilter[]{idFilter};
    DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user",
        selectFields, filters);
    if (Utils.isListEmpty(userCol)) {
      return 0;
    }
    long superiorOrgId = 0;
    for (DynamicObject userObj : userCol) {
      long dptId = userObj.getLong("dpt");
      if (userObj.getBoolean("ispartjob")) {// 兼职
        if (dptId == orgId) {
          superiorOrgId = dptId;
          break;
        }
      } else {// 主职
        superiorOrgId = dptId;
      }
    }
    return superiorOrgId;
  }

  /**
   * Scans the user's job rows once: each department goes to deptList, in-charge departments to
   * chargeDeptList when given, and the superior on the row for orgId is returned. Returns 0 when
   * userId or orgId is 0, the user is not found or has no rows.
   */
  private long getSuperiorOfUserConfig(long userId, long orgId, List<Long> deptList,
      List<Long> chargeDeptList) {
    long superiorId = 0L;
    if (userId == 0 || orgId == 0) {
      return superiorId;
    }
    QFilter idFilter = new QFilter("id", "=", userId);
    String selectFields = "id,entryentity.dpt,entryentity.isincharge,entryentity.superior";

    // 获取人员任职信息中配置的直接上级
    DynamicObject userObj = BusinessDataServiceHelper
        .loadSingleFromCache("bos_user", selectFields, new QFilter[]{idFilter});
    if (userObj == null) {
      return superiorId;
    }
    DynamicObjectCollection positionObjCol = userObj
        .getDynamicObjectCollection("entryentity");
    if (positionObjCol == null || positionObjCol.isEmpty()) {
      return superiorId;
    }
    for (DynamicObject posObj : positionObjCol) {
      DynamicObject orgObj = posObj.getDynamicObject("dpt");
      if (orgObj == null) {
        continue;
      }
      long jobOrgId = orgObj.getLong("id");
      deptList.add(jobOrgId);
      if (chargeDeptList != null && posObj.getBoolean("isincharge")) {
        chargeDeptList.add(jobOrgId);
      }
      // If several rows are in orgId, the last one that has a superior decides the result.
      if (jobOrgId == orgId) { // 部门一样，获取其上级
        DynamicObject superiorObj = posObj.getDynamicObject("superior");
        if (superiorObj != null) {
          superiorId = superiorObj.getLong("id");
        }
      }
    }
    return superiorId;
  }

  /**
   * 获取人员的上级主管信息<br>
   * （人员是主职部门主管时返回行政上级部门的主管，否则返回主职部门的主管）
   *
   * @param userId 人员ID
   * @return Map<Long, Map<String, Object>>
   * key: 上级主管的人员ID
   * value: 上级主管的人员信息Map
   * key: 字段名字
   * value: 字段值
   */
  public Map<Long, Map<String, Object>> getSuperiorOrgLeaderInfo(long userId) {
    // A user in charge of main department D gets the managers of the orgs that getSuperiorOrgs
    // returns for D in view 01; a user not in charge, or with no parent, gets D's managers, who
    // may include the user.
    if (userId == 0) {
      return new HashMap<>(0);
    }
    List<Long> lstJoinedOrgs = new ArrayList<>(1);
    // 直接上级的主管依据人员的主职部门获取
    boolean isIncharge = getUserMainOrg(lstJoinedOrgs, userId);
    Map<Long, Map<String, Object>> managerMap = new HashMap<>();
    // A user with no main-job row gets an empty map.
    if (lstJoinedOrgs.size() == 0) {
      return managerMap;
    }
    boolean isHasParent = false;
    if (isIncharge) {
      // 是否有行政上级
      List<Long> parentIds = OrgUnitServiceHelper
          .getSuperiorOrgs("01", lstJoinedOrgs.get(0));
      if (parentIds != null && parentIds.size() > 0) {
        isHasParent = true;
        managerMap = getManagersOfOrgs(parentIds);
      }
    }
    if (!isHasParent) {
      managerMap = getManagersOfOrgs(lstJoinedOrgs);
    }
    return managerMap;
  }

  /**
   * 获取组织的上级主管<br>
   * （按需逐级往上级组织查找，遇到中断组织时停止）
   *
   * @param personQueryParam 查询参数，包含组织ID、人员ID和中断组织、中断人员
   * @param orgOfManagerLis  返回取到主管的组织ID
   * @return 返回上级主管Map，Key:主管ID, Value:上级主管的人员信息Map
   */
  private Map<Long, Map<String, Object>> getSuperiorByOrg(PersonQueryParam personQueryParam,
      List<Long> orgOfManagerLis) {
    // The list is reset on every call, so after any recursion it holds only the org searched by
    // the last call.
    orgOfManagerLis.clear();
    long orgId = personQueryParam.getOrgId();
    List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
    Map<Long, Map<String, Object>> managerMap = new HashMap<>();
    if (breakOrgIds != null && breakOrgIds.contains(orgId)) {
      return managerMap;
    }

    orgOfManagerLis.add(orgId);

    boolean isHasParent = false;
    List<Long> orgManagerList = getOrgManager(Collections.singletonList(orgId));

    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
    long userId = personQueryParam.getUserId();

    // A user who manages orgId, where orgId is not the root, gets the managers of the
    // administrative parents; the break check applies to the first parent only.
    if (orgId != rootOrgId && orgManagerList.contains(userId)) {// 自己是主管并且不是顶层主管，则获取上级行政主管
      // 是否有行政上级
      List<Long> parentIds = OrgUnitServiceHelper
          .getSuperiorOrgs("01", orgId);
      if (Utils.isListNotEmpty(parentIds)) {
        isHasParent = true;
        orgId = parentIds.get(0);
        if (breakOrgIds != null && breakOrgIds.contains(orgId)) {
          return managerMap;
        }
        managerMap = getManagersOfOrgs(parentIds);
      }
    }

    // Otherwise, or when no parent exists, the managers of orgId itself are used.
    if (!isHasParent) { // 未取上级部门，取本部门主管
      List<Long> lstJoinedOrgs = new ArrayList<>(1);
      lstJoinedOrgs.add(orgId);
      managerMap = getManagersOfOrgs(lstJoinedOrgs);
    }

    // Without querySuperior one level is the whole search; with it, an empty result climbs to the
    // first superior org and repeats until managers appear, the root is reached, no parent exists
    // or a break org is hit.
    if (!personQueryParam.isQuerySuperior()) {
      return managerMap;
    }

    if (managerMap != null && managerMap.size() != 0) {
      return managerMap;
    }

    // orgId may already be the parent chosen above, so the root check applies to the org that was
    // actually searched.
    if (rootOrgId == orgId) {
      return managerMap;
    }

    //逐级往上查找
    List<Long> superiorOrgIds = OrgUnitServiceHelper
        .getSuperiorOrgs("01", orgId);
    if (Utils.isListEmpty(superiorOrgIds)) {
      return managerMap;
    }

    PersonQueryParam superiorQueryParam = new PersonQueryParam();
    superiorQueryParam.setOrgId(superiorOrgIds.get(0));
    superiorQueryParam.setUserId(userId);
    superiorQueryParam.setBreakOrgIds(breakOrgIds);
    superiorQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
    superiorQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
    superiorQueryParam.setQueryType(personQueryParam.getQueryType());

    return getSuperiorByOrg(superiorQueryParam, orgOfManagerLis);
  }

  /**
   * 获取部门的主管（包括兼职）
   *
   * @param lstOrgs 组织Id的列表
   * @return 返回部门主管的人员ID和其信息Map
   */
  private static Map<Long, Map<String, Object>> getManagersOfOrgs(List<Long> lstOrgs) {
    // Managers of any of the orgs found through in-charge job rows, disabled users included; each
    // map value carries only the enable flag.
    Map<Long, Map<String, Object>> managerMap = new HashMap<>();
    QFilter f1 = new QFilter("entryentity.dpt.id", "in", lstOrgs);
    QFilter f2 = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", "1");
    String selectFields = "id,enable";
    DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields,
        new QFilter[]{f1, f2});
    if (userCol == null || userCol.size() == 0) {
      return managerMap;
    }
    for (DynamicObject user : userCol) {
      Map<String, Object> userInfoMap = new HashMap<>();
      userInfoMap.put(PROP_ENABLE, user.getBoolean(PROP_ENABLE));
      managerMap.put(user.getLong("id"), userInfoMap);
    }
    return managerMap;
  }

  /**
   * 获取人员的主职部门
   *
   * @param lstJoinedOrgs 返回主职部门ID的列表
   * @param userId        人员Id
   * @return 此用户是否为主职部门的主管
   */
  private static boolean getUserMainOrg(List<Long> lstJoinedOrgs, long userId) {
    // queryOne takes one non part-time job row; its department is appended to lstJoinedOrgs and
    // its in-charge flag returned, or false with nothing appended when the user has none.
    QFilter idFilter = new QFilter("id", "=", userId);
    QFilter jobFilter = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", false);
    QFilter[] filters = new QFilter[]{idFilter, jobFilter};
    String selectFields = "entryentity.dpt.id dpt, entryentity.isincharge isincharge";
    DynamicObject org = QueryServiceHelper
        .queryOne("bos_user", selectFields, filters);
    if (org == null) {
      return false;
    }
    lstJoinedOrgs.add(org.getLong("dpt"));
    return org.getBoolean("isincharge");
  }


  /**
   * Reads in-charge users directly from bos_userposition with no enable filter, one id per
   * matching row.
   */
  private static List<Long> getOrgManager(List<Long> orgIds) {
    String selectFields = "user";// user表示人员字段
    QFilter jobFilter = new QFilter("org", "in", orgIds);
    QFilter isinchargeFilter = new QFilter("isincharge", "=", true);
    QFilter[] filters = new QFilter[]{jobFilter, isinchargeFilter};
    DynamicObjectCollection userPosCol = QueryServiceHelper.query("bos_userposition",
        selectFields, filters);
    if (Utils.isListEmpty(userPosCol)) {
      return new ArrayList<>(0);
    }
    List<Long> userIds = new ArrayList<>(userPosCol.size());
    for (DynamicObject userObj : userPosCol) {
      userIds.add(userObj.getLong("user"));
    }
    return userIds;
  }

  /**
   * 获取和给定人员同级的人员<br>
   * 规则：如果给定人员所在部门没有主管，则获取该部门下的所有人员。
   * 如果给定人员所在部门存在主管，则在该主管（上级）下找除自己外的所有人员。
   */
  private String getUsersOfEqualLevel(PersonQueryParam personQueryParam, List<Long> resultList) {
    // Three cases: a department without managers returns all its enabled members; a manager gets
    // peer managers; a non-manager gets the non-manager members under the department's first
    // manager.
    long orgId = personQueryParam.getOrgId();
    long userId = personQueryParam.getUserId();
    List<Long> orgManagerList = getOrgManager(Collections.singletonList(orgId));
    if (orgManagerList.isEmpty()) {
      // A fresh ALL_OF_ORG query is used, so break users are not applied here; the outer getPerson
      // removes them at the end.
      PersonQueryParam qp = new PersonQueryParam();
      qp.setOrgId(orgId);
      qp.setQueryType(PersonQueryType.ALL_OF_ORG);
      resultList.addAll(getPerson(qp));
      return "";
    }

    // For a manager, peers are in-charge users configured under the same configured superior, plus
    // the managers of child orgs one level below the main departments of the manager's own
    // superiors.
    if (orgManagerList.contains(userId)) {
      orgId = checkOrgParam(orgId, userId);
      if (orgId == 0) {
        return getOrgEmptyErrorMsg();
      }
      List<Long> deptList = new ArrayList<>();
      long confSuperiorId = getSuperiorOfUserConfig(userId, orgId, deptList, null);
      if (confSuperiorId != 0) {// 存在时获取其部下
        List<Long> confSuperiorList = new ArrayList<>();
        confSuperiorList.add(confSuperiorId);
        resultList.addAll(getSubordinateByConfig(confSuperiorList, true));
      }
      List<Long> superiorList = new ArrayList<>();
      // At the root org the other root managers are the peers; the caller removes the user's own
      // id.
      if (OrgUnitServiceHelper.getRootOrgId() == orgId) {// 根组织
        resultList.addAll(orgManagerList);
      } else {
        List<Long> orgOfManagerList = new ArrayList<>(1);
        getSuperior(personQueryParam, superiorList, deptList, orgOfManagerList);
        if (superiorList.isEmpty()) {
          return "";// 获取不到上级，认为没有同级人员
        }
        resultList.addAll(getSubOrgManager(superiorList));
      }
    } else {
      // A non-manager takes the first manager as pivot with mode 2, which keeps members not in
      // charge; that manager's configured subordinates are added as well.
      return getSubordinate(Collections.singletonList(orgId),
          orgManagerList.get(0), resultList, 2);
    }
    return "";
  }

  /**
   * Main departments of the superiors, then their child orgs limited to one level, then the
   * managers of those children.
   */
  private List<Long> getSubOrgManager(List<Long> superiorList) {
    List<Long> subordinateIds = new ArrayList<>();
    List<Long> mainOrgIds = getUserMainOrgIds(superiorList);
    List<Long> subOrgIds = OrgUnitServiceHelper.getSubOrgLimitLevel(mainOrgIds, 1, false);
    if (subOrgIds.isEmpty()) {
      return subordinateIds;
    }
    return getOrgManager(subOrgIds);
  }


  /**
   * 获取人员配置的下级
   */
  private List<Long> getSubordinateByConfig(List<Long> userIds, boolean isIncharge) {
    // Users whose job row names one of userIds as superior; isIncharge adds an in-charge
    // condition. No enable filter is applied.
    String selectFields = "id";
    QFilter filter = new QFilter("entryentity.superior", "in", userIds);
    if (isIncharge) {
      filter = filter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", true));
    }
    QFilter[] filters = new QFilter[]{filter};
    DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user",
        selectFields, filters);
    if (Utils.isListEmpty(userCol)) {
      return new ArrayList<>(0);
    }
    List<Long> subordinateIds = new ArrayList<>(userCol.size());
    for (DynamicObject userObj : userCol) {
      subordinateIds.add(userObj.getLong("id"));
    }
    return subordinateIds;
  }

  /**
   * 获取组织下的主管
   */
  private List<Long> getManagerOfOrg(PersonQueryParam personQueryParam) {
    // Enabled type-1 users in charge of exactly this org, without sub orgs; break users are
    // removed before returning.
    List<Long> managerList = getPerson(personQueryParam.getOrgId(), false, false, true);
    if (Utils.isListNotEmpty(managerList)) {
      List<Long> breakUserIds = personQueryParam.getBreakUserIds();
      if (Utils.isListNotEmpty(breakUserIds)) {
        managerList.removeAll(breakUserIds);
      }
      return managerList;
    }

    // Upward search runs only when querySuperior is set; otherwise an org without managers yields
    // an empty list.
    if (!personQueryParam.isQuerySuperior()) {
      return new ArrayList<>(0);
    }

    //逐级往上查找
    return getManagerOfOrgTillFirstCompany(personQueryParam);
  }


  /**
   * 获取不到时一直往上查找，直到查找到公司一级，公司或公司以下的组织获取上级主管，并返回主管ID列表
   */
  private List<Long> getManagerOfOrgTillFirstCompany(PersonQueryParam personQueryParam) {
    // Finds the org's longnumber in view 01, loads the ancestor structure rows sorted by
    // longnumber descending, nearest first, and keeps them up to and including the first with
    // orgpattern 1.
    long orgId = personQueryParam.getOrgId();
    QFilter orgFilter = new QFilter("org", "=", orgId);
    QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
    QFilter[] filters = new QFilter[]{orgFilter, viewFilter};
    DynamicObject orgStrucObj = BusinessDataServiceHelper
        .loadSingleFromCache("bos_org_structure", "longnumber", filters);
    if (orgStrucObj == null) {
      return new ArrayList<>(0);
    }
    String longnumber = orgStrucObj.getString("longnumber");
    List<String> superiorLongnumList = OrgViewUtils.getAllSuperiorLongnumber(longnumber);

    String selectFields = "id,org,longnumber,org.orgpattern orgpattern";
    QFilter longnumFilter = new QFilter("longnumber", "in", superiorLongnumList);
    filters = new QFilter[]{viewFilter, longnumFilter};
    DynamicObjectCollection orgStrucCol = QueryServiceHelper
        .query("bos_org_structure", selectFields, filters, "longnumber desc");
    if (Utils.isListEmpty(orgStrucCol)) {
      return new ArrayList<>(0);
    }
    List<Long> superiorOrgList = new ArrayList<>(orgStrucCol.size());
    for (DynamicObject superiorStrucObj : orgStrucCol) {
      long superiorOrgId = superiorStrucObj.getLong("org");
      superiorOrgList.add(superiorOrgId);
      // 公司组织
      if (superiorStrucObj.getLong("orgpattern") == 1) {
        break;
      }
    }

    // Enabled type-1 users in charge of any of those orgs, grouped by department from the query
    // rows.
    QFilter typeFilter = new QFilter(USERTYPE, "=", "1");
    QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
    QFilter dptFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", superiorOrgList);
    QFilter managerFilter = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", true);
    filters = new QFilter[]{typeFilter, enableFilter, dptFilter, managerFilter};
    String selectUserFields = "id,entryentity.dpt dpt";
    DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user",
        selectUserFields, filters);
    if (Utils.isListEmpty(userCol)) {
      return new ArrayList<>(0);
    }
    Map<Long, List<Long>> dptManagerMap = new HashMap<>();
    for (DynamicObject userObj : userCol) {
      long dptId = userObj.getLong("dpt");
      List<Long> userIds = dptManagerMap.get(dptId);
      if (userIds == null) {
        userIds = new ArrayList<>();
        dptManagerMap.put(dptId, userIds);
      }
      userIds.add(userObj.getLong("id"));
    }
    List<Long> managerList;
    List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
    // Ancestors are checked nearest first; a break org stops the climb, and the first org with
    // managers wins after break users are removed.
    for (long superiorOrgId : superiorOrgList) {
      if (breakOrgIds != null && breakOrgIds.contains(superiorOrgId)) {
        break;
      }
      managerList = dptManagerMap.get(superiorOrgId);
      if (Utils.isListNotEmpty(managerList)) {
        List<Long> breakUserIds = personQueryParam.getBreakUserIds();
        if (Utils.isListNotEmpty(breakUserIds)) {
          managerList.removeAll(breakUserIds);
        }
        return managerList;
      }
    }
    return new ArrayList<>(0);
  }

  /**
   * 获取人员主职部门ID
   *
   * @param userID 人员ID
   * @return 人员主职部门ID
   */
  public long getUserMainOrgId(long userID) {
    // Cache first; on a miss the database result is cached. Example: user 42 not cached, the query
    // returns {42: 7}, so 7 is cached and returned; with no main job row 0 is returned and nothing
    // is cached.
    long orgId = 0L;
    String orgIdStr = UserCache.getUserMainOrgId(String.valueOf(userID));
    if (!StringUtils.isEmpty(orgIdStr)) {
      orgId = Long.parseLong(orgIdStr);
      return orgId;
    }
    List<Long> lstUserIds = new ArrayList<>();
    lstUserIds.add(userID);
    List<Map<Long, Long>> lstOrgs = getUserMainOrgId(lstUserIds);
    if (lstOrgs.size() > 0) {
      // The first row's map is read by userID to get the department.
      orgId = lstOrgs.get(0).get(userID);
      UserCache.updateUserMainOrgIdCache(String.valueOf(userID), String.valueOf(orgId));
    }
    return orgId;
  }

  /**
   * 获取人员主部门ID列表
   *
   * @param userIds 人员ID列表
   */
  public List<Long> getUserMainOrgIds(List<Long> userIds) {
    // The result is not aligned with userIds: cached departments come first in input order,
    // queried ones follow in query order, and users without a main job add nothing, so treat it as
    // a collection of departments.
    List<Long> orgIds = new ArrayList<>();
    if (userIds == null || userIds.size() == 0) {
      return orgIds;
    }
    List<Long> notInCacheId = new ArrayList<>();
    for (long userId : userIds) {
      //先从缓存中取得主部门缓存
      String orgIdStr = UserCache.getUserMainOrgId(String.valueOf(userId));
      if (!StringUtils.isEmpty(orgIdStr)) {
        orgIds.add(Long.parseLong(orgIdStr));
      } else {
        notInCacheId.add(userId);
      }
    }
    if (notInCacheId.size() > 0) {
      List<Map<Long, Long>> lstOrgs = getUserMainOrgId(notInCacheId);
      if (lstOrgs.size() > 0) {
        for (Map<Long, Long> idMap : lstOrgs) {
          for (Map.Entry<Long, Long> entry : idMap.entrySet()) {
            long userId = entry.getKey();
            long orgId = entry.getValue();
            //更新到缓存中
            UserCache.updateUserMainOrgIdCache(String.valueOf(userId), String.valueOf(orgId));
            orgIds.add(orgId);
          }
        }
      }
    }
    return orgIds;
  }

  /**
   * 获取人员主职部门ID
   *
   * @param lstUserIds 人员ID的列表
   * @return 人员主职部门的HashMap列表
   */
  public List<Map<Long, Long>> getUserMainOrgId(List<Long> lstUserIds
  ) {
    // Each row becomes a one-entry map user to department; a null department becomes 0, and a user
    // with several non part-time rows yields several maps.
    List<Map<Long, Long>> lstUsrDpts = new ArrayList<>();
    ORM orgORM = ORM.create();
    QFilter f1 = new QFilter("id", "in", lstUserIds);
    QFilter f2 = new QFilter("entryentity.ispartjob", "=", "0");
    try (DataSet ds = orgORM.
        queryDataSet(UserServiceHelper.class.getName(),
            "bos_user",
            "id,entryentity.dpt.id",
            new QFilter[]{f1, f2})) {
      for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
        Row row = iter.next();
        // Rows with a null user id are skipped.
        if (row.get(0) != null) {
          long iUserId = Long.parseLong(row.get(0).toString());
          long iOrgID = 0;
          if (row.get(1) != null) {
            iOrgID = Long.parseLong(row.get(1).toString());
          }
          Map<Long, Long> mpOrg = new HashMap<>();
          mpOrg.put(iUserId, iOrgID);
          lstUsrDpts.add(mpOrg);
        }
      }
    }
    return lstUsrDpts;
  }

  /**
   * All add and update behaviour lives in UserSaveServiceImpl: it is built with the list and saved
   * once.
   */
  public void addOrUpdate(List<UserParam> userList) {
    UserSaveServiceImpl saveService = new UserSaveServiceImpl(userList);
    saveService.save();
  }

  /**
   * 获取所有用户类型ID
   *
   * @param includeDisable 包括禁用的
   */
  @Override
  public List<Long> getAllUserType(boolean includeDisable) {
    // Only visible user types; includeDisable drops the enable condition. The types are loaded
    // from cache with number as the sort argument.
    QFilter[] filters = null;
    QFilter isvisibleFilter = new QFilter("isvisible", "=", true);
    if (includeDisable) {
      filters = new QFilter[]{isvisibleFilter};
    } else {
      QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
      filters = new QFilter[]{isvisibleFilter, enableFilter};
    }
    Map<Object, DynamicObject> usertypeObjMap = BusinessDataServiceHelper
        .loadFromCache("bos_usertype", "id", filters, "number");
    List<Long> usertypeList = new ArrayList<>();
    if (CollectionUtils.isEmpty(usertypeObjMap)) {
      usertypeList = new ArrayList<>(0);
    } else {
      usertypeList = new ArrayList<>(usertypeObjMap.size());
      for (DynamicObject usertypeObj : usertypeObjMap.values()) {
        usertypeList.add(usertypeObj.getLong("id"));
      }
    }
    return usertypeList;
  }

  /**
   * 获取当前租户密码策略的默认密码，做了加密处理
   */
  @Override
  public String getUserDefaultPsw() {
    // Encrypted default password of the current tenant's password strategy; changePsw stores it
    // when no new password is supplied.
    return PswStrategyUtils.getEncryptedUserDefaultPsw(RequestContext.get().getTenantId());
  }

  /**
   * 获取组织下所有人员
   * jobType为1时只取主职，为2时只取兼职；includeDisableUser为false时不包含禁用人员
   */
  @Override
  public Set<Long> getAllUsersOfOrg(int jobType, List<Long> orgIds, boolean includeSubOrg,
      boolean includeDisableUser) {
    // jobType 1 keeps main jobs, 2 part-time jobs, any other value both; with includeSubOrg the
    // orgs are expanded on view 1.
    if (CollectionUtils.isEmpty(orgIds)) {
      return new HashSet<>(0);
    }
    QFilter orgFilter;
    if (includeSubOrg) {// 包含组织下级
      List<Long> lstSubOrgs = OrgUnitServiceHelper
          .getAllSubordinateOrgs(1L, orgIds, true);
      orgFilter = new QFilter("entryentity.dpt", "in", lstSubOrgs);
    } else {
      orgFilter = new QFilter("entryentity.dpt", "in", orgIds);
    }
    // The job-type and enable conditions are joined onto the department filter, so the query
    // carries a single combined filter.
    if (jobType == 1) {// 仅主职
      QFilter partJobFilter = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", false);
      orgFilter = orgFilter.and(partJobFilter);
    } else if (jobType == 2) {
      QFilter partJobFilter = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", true);
      orgFilter = orgFilter.and(partJobFilter);
    }
    if (!includeDisableUser) {// 不包括禁用人员
      QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
      orgFilter = orgFilter.and(enableFilter);
    }

    QFilter[] filters = new QFilter[]{orgFilter};
    Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper
        .loadFromCache("bos_user", "id", filters);
    if (CollectionUtils.isEmpty(userObjMap)) {
      return new HashSet<>(0);
    }
    Set<Long> userIds = new HashSet<>(userObjMap.size());
    for (DynamicObject userObj : userObjMap.values()) {
      userIds.add(userObj.getLong("id"));
    }

    return userIds;
  }

  /**
   * 获取所有用户联系人类型（电话、Email等）
   *
   * @return 用户联系人类型列表，返回字段：id(联系人类型ID)、number(联系人类型编码)、name(联系人类型名字)、enable(是否启用)
   */
  @Override
  public List<Map<String, Object>> getAllUserContactType() {
    // Null filters load every contact type.
    String selectFields = "id,number,name,enable";
    Map<Object, DynamicObject> contactTypeMap = BusinessDataServiceHelper
        .loadFromCache("bos_user_contacttype", selectFields, null, "number");
    if (CollectionUtils.isEmpty(contactTypeMap)) {
      return new ArrayList<>(0);
    }
    List<Map<String, Object>> contactTypeList = new ArrayList<>(contactTypeMap.size());
    Map<String, Object> contactTypeInfoMap = null;
    for (DynamicObject contactTypeObj : contactTypeMap.values()) {
      contactTypeInfoMap = new HashMap<>(4);
      contactTypeInfoMap.put("id", contactTypeObj.getPkValue());
      contactTypeInfoMap.put("number", contactTypeObj.getString("number"));
      contactTypeInfoMap.put("name", contactTypeObj.getString("name"));
      contactTypeInfoMap.put(PROP_ENABLE, contactTypeObj.getBoolean(PROP_ENABLE));
      contactTypeList.add(contactTypeInfoMap);
    }
    return contactTypeList;
  }


  /**
   * 获取人员联系方式
   *
   * @param userIds 用户ID列表，为null则获取所有用户的联系方式
   * @return key: 用户ID
   * value: 联系方式Map（key: 联系人类型编码，value: 该类型下联系人列表）
   */
  @Override
  public Map<Long, Map<String, List<String>>> getUserContact(List<Long> userIds) {
    // A null id list means no filter, so every user with contacts is loaded.
    QFilter[] filters = null;
    if (userIds != null) {
      QFilter idFilter = new QFilter("id", "in", userIds);
      filters = new QFilter[]{idFilter};
    }
    return loadUserContact(filters);
  }


  /**
   * 获取人员联系方式（根据联系方式类型过滤）
   *
   * @param contactTypeNumber 要查询的联系方式类型编码，不能为空
   * @param userIds           用户ID列表
   * @return key: 用户ID
   * value: 该联系方式类型下的联系方式列表
   */
  @Override
  public Map<Long, List<String>> getUserContact(String contactTypeNumber, List<Long> userIds) {
    if (StringUtils.isBlank(contactTypeNumber)) {
      return new HashMap<>(0);
    }
    // Loads users having a contact of this type, then keeps only that type's list per user; a user
    // whose contacts of that type are all blank maps to null.
    QFilter contactTypeFilter = new QFilter("contactentity.contacttype.number", "=", contactTypeNumber);
    if (userIds != null) {
      QFilter idFilter = new QFilter("id", "in", userIds);
      contactTypeFilter = contactTypeFilter.and(idFilter);
    }
    QFilter[] filters = new QFilter[]{contactTypeFilter};

    Map<Long, Map<String, List<String>>> userContactTypeMap = loadUserContact(filters);
    Map<Long, List<String>> userContactMap = new HashMap<>(userContactTypeMap.size());
    for (Map.Entry<Long, Map<String, List<String>>> entry : userContactTypeMap.entrySet()) {
      userContactMap.put(entry.getKey(), entry.getValue().get(contactTypeNumber));
    }
    return userContactMap;
  }


  /**
   * Builds user to contact type number to contacts, skipping rows without a type or with a blank
   * contact; users without contact rows are left out of the map.
   */
  private Map<Long, Map<String, List<String>>> loadUserContact(QFilter[] filters) {
    String selectFileds = "id,contactentity.contacttype,contactentity.contact,contactentity.isdefault";
    Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper
        .loadFromCache("bos_user", selectFileds, filters);
    if (CollectionUtils.isEmpty(userObjMap)) {
      return new HashMap<>(0);
    }
    Map<Long, Map<String, List<String>>> userContactMap = new HashMap<>(userObjMap.size());
    for (DynamicObject userObj : userObjMap.values()) {
      long userId = userObj.getLong("id");
      Map<String, List<String>> contactTypeMap = userContactMap.get(userId);
      if (contactTypeMap == null) {
        contactTypeMap = new HashMap<>();
      }

      DynamicObjectCollection contactEntity = userObj.getDynamicObjectCollection("contactentity");
      if (CollectionUtils.isEmpty(contactEntity)) {
        continue;
      }
      for (DynamicObject contactEntityObj : contactEntity) {
        DynamicObject contactTypeObj = contactEntityObj.getDynamicObject("contacttype");
        if (contactTypeObj == null) {
          continue;
        }
        String contact = contactEntityObj.getString("contact");
        if (StringUtils.isBlank(contact)) {
          continue;
        }
        String currentType = contactTypeObj.getString("number");
        List<String> contactList = contactTypeMap.get(currentType);
        if (contactList == null) {
          contactList = new ArrayList<>();
          contactTypeMap.put(currentType, contactList);
        }
        // A default contact moves to the front only when the list already has entries; a first
        // entry is just appended. Example: rows b, a (default), c give [a, b, c].
        if (contactEntityObj.getBoolean("isdefault") && !contactList.isEmpty()) {
          contactList.add(0, contact);
        } else {
          contactList.add(contact);
        }
      }
      userContactMap.put(userId, contactTypeMap);
    }
    return userContactMap;
  }

  /**
   * 通过用户的id来获取用户头像地址
   *
   * @param userIds       用户id
   * @param isGetFullPath 是否需要获得头像的全路径
   * @return 用户头像地址map    key:userId      value:userAvatarPath
   */
  public Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath) {
    if (CollectionUtils.isEmpty(userIds)) {
      return new HashMap<>(0);
    }
    Map<Long, String> avatarPathMap = new HashMap<>(userIds.size());
    QFilter idFilter = new QFilter("id", "in", userIds);
    QFilter[] filters = new QFilter[]{idFilter};
    String selectFields = "id,usertype,picturefield";
    Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper
        .loadFromCache("bos_user", selectFields, filters);
    if (CollectionUtils.isEmpty(userObjMap)) {
      return avatarPathMap;
    }
    for (Map.Entry<Object, DynamicObject> userEntry : userObjMap.entrySet()) {
      DynamicObject userObj = userEntry.getValue();
      // Blank pictures get the default person image; with isGetFullPath, paths not starting with
      // http (case-insensitive) become full URLs, except the built-in admin avatars of user type
      // 7. Example: /images/x.png for usertype 1 becomes a full URL, while AVATAR_ADMIN for
      // usertype 7 stays relative.
      String avatarPath = userObj.getString("picturefield");
      if (StringUtils.isBlank(avatarPath)) {
        avatarPath = "/images/pc/emotion/default_person_82_82.png";
      } else {
        if (isGetFullPath && !avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")) {// 不是url绝对路径
          if ("7".equals(userObj.getString("usertype"))) {// 管理员头像
            if (!AVATAR_ADMIN.equals(avatarPath)
                && !AVATAR_COSMIC_AD.equals(avatarPath)
                && !AVATAR_SUPER_AD.equals(avatarPath)
                && !AVATAR_AUDIT_AD.equals(avatarPath)
                && !AVATAR_SAFE_AD.equals(avatarPath)
            ) {
              // 非默认管理员头像，需要补全路径
              avatarPath = UrlService.getImageFullUrl(avatarPath);
            }
          } else {
            avatarPath = UrlService.getImageFullUrl(avatarPath);
          }
        }
      }
      avatarPathMap.put(userObj.getLong("id"), avatarPath);
    }
    return avatarPathMap;
  }

  /**
   * 获取所属公司Id
   * <p>
   * 此接口逻辑基于以下条件：
   * 1、根据给定的用户id判断出这些用户是否在<b>主职</b>存在<b>独立实体的组织</b><br/>
   * 2、如果有这样的组织，则直接使用此组织id作为公司id<br/>
   * 3、如果没有，则根据组织长编码向上查找最近的独立实体组织，以其id作为公司id<br/>
   *
   * @param userIds 用户id
   * @return java.util.Map<java.lang.Long, java.lang.Long> key为用户id，value为公司id<br/>
   * 备注：如果某个用户不存在组织&lt;前提是<b>根据userIds先确认存在</b>&gt;代表这个用户不在指定组织id内
   */
  public Map<Long, Long> getCompanyByUserIds(List<Long> userIds) {
    if (CollectionUtils.isEmpty(userIds)) {
      return Collections.emptyMap();
    }
    Map<Long, Long> result = new HashMap<>(userIds.size());

    // key为组织id，value为该组织下的用户id
    Map<Long, Set<Long>> org2UserIdMapping = new HashMap<>(userIds.size());
    // key为父组织的长编码，value为父组织下的所有组织id
    Map<String, Set<Long>> longNumber2OrgMapping = new HashMap<>(16);
    // Org pattern types 1 and 2 are the ones treated as a company here.
    Set<String> patternOrPatternTypeSet = new HashSet<>(
        Arrays.asList("1", "2"));

    QFilter idFilter = new QFilter("id", "in", userIds);
    QFilter jobFilter = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", "0");
    QFilter[] userFilters = new QFilter[]{idFilter, jobFilter};
    String userSelectFields = "id,entryentity.dpt.id orgId, entryentity.orgstructure.org.orgpattern.patterntype patterntype, entryentity.orgstructure.longnumber longnumber";
    try (DataSet ds = QueryServiceHelper
        .queryDataSet("UserServiceHelper.getCompanyByUserIds.user",
            "bos_user", userSelectFields, userFilters, "")) {
      while (ds.hasNext()) {
        Row row = ds.next();
        // orgId is the alias given to entryentity.dpt.id in the select list.
        Long userId = row.getLong("id");
        Long orgId = row.getLong(ORG_ID);

        String orgPatternType = row.getString("patterntype");
        // A main department that is itself of such a type is the company; other users wait for the
        // ancestor lookup.
        if (patternOrPatternTypeSet.contains(orgPatternType)) {
          result.put(userId, orgId);
          continue;
        }

        org2UserIdMapping.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(userId);

        // Registers every ancestor prefix of the longnumber. Example: org C with longnumber A!B!C
        // registers A!B to {C} and A to {C}.
        String longNumber = row.getString("longnumber");
        while (longNumber != null && longNumber.contains("!")) {
          longNumber = longNumber.substring(0, longNumber.lastIndexOf("!".charAt(0)));
          longNumber2OrgMapping.computeIfAbsent(longNumber, k -> new HashSet<>(16))
              .add(orgId);
        }
      }
    }

    result.putAll(getCompanyByParentOrgLongNumber(org2UserIdMapping, longNumber2OrgMapping));
    return result;
  }

  private static Map<Long, Long> getCompanyByParentOrgLongNumber(Map<Long, Set<Long>> org2UserIdMap,
      Map<String, Set<Long>> parentLongNumber2OrgMap) {
    // With no ancestors registered there is nothing to query; users still unresolved stay out of
    // the result.
    if (parentLongNumber2OrgMap.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<Long, Long> result = new HashMap<>(16);

    QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
    Set<String> patternOrPatternTypeSet = new HashSet<>(
        Arrays.asList("1", "2"));
    // One query over all registered prefixes in view 01, restricted to company pattern types and
    // sorted by longnumber descending.
    QFilter allLongNumberFilter = new QFilter("longnumber", "in", parentLongNumber2OrgMap.keySet());
    QFilter patternTypeFilter = new QFilter("org.orgpattern.patterntype", "in",
        patternOrPatternTypeSet);
    QFilter[] filters = new QFilter[]{treeTypeFilter, patternTypeFilter, allLongNumberFilter};
    String selectFields = "org, org.orgpattern.patterntype patterntype, longnumber";
    try (DataSet ds = QueryServiceHelper
        .queryDataSet("UserServiceHelper.getCompanyByUserIds.parent",
            "bos_org_structure", selectFields, filters, "longnumber desc")) {
      // 按长编码降序处理，已匹配到公司的组织会被移除，保证取到最近的上级公司
      while (ds.hasNext()) {
        result.putAll(
            generateCompanyByParentOrg(org2UserIdMap, parentLongNumber2OrgMap, ds.next()));
      }
    }
    return result;
  }

  /**
   * Removing each department from org2UserIdMap gives its users to the first, deepest company row
   * and stops shallower rows from reassigning them. Example: C under companies A and A!B: row A!B
   * claims C's users, and row A then finds C already removed.
   */
  private static Map<Long, Long> generateCompanyByParentOrg(Map<Long, Set<Long>> org2UserIdMap,
      Map<String, Set<Long>> parentLongNumber2OrgMap, Row row) {
    Long orgId = row.getLong("org");
    String longNumber = row.getString("longnumber");

    Set<Long> subOrgIds = parentLongNumber2OrgMap.get(longNumber);
    Map<Long, Long> result = new HashMap<>(subOrgIds.size());
    for (Long subOrgId : subOrgIds) {
      Set<Long> userIds = org2UserIdMap.remove(subOrgId);
      if (CollectionUtils.isEmpty(userIds)) {
        continue;
      }
      userIds.forEach(userId -> result.put(userId, orgId));
    }
    return result;
  }

  /**
   * 获取负责的组织
   *
   * @param userId          用户id
   * @param isIncludeSubOrg 是否包含所有子组织
   * @return 负责的组织id列表
   */
  public List<Long> getInchargeOrgs(long userId, boolean isIncludeSubOrg) {
    // Departments of the in-charge job rows; a user not found or without jobs gives an empty list.
    DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
    if (userObj == null) {
      return new ArrayList<>(0);
    }
    DynamicObjectCollection positionObjCol = userObj
        .getDynamicObjectCollection("entryentity");
    if (CollectionUtils.isEmpty(positionObjCol)) {
      return new ArrayList<>(0);
    }
    DynamicObject orgObj;
    List<Long> inchargeOrgs = new ArrayList<>(positionObjCol.size());
    for (DynamicObject positionObj : positionObjCol) {
      if (positionObj.getBoolean("isincharge")) {
        orgObj = positionObj.getDynamicObject("dpt");
        if (orgObj != null) {
          inchargeOrgs.add(orgObj.getLong("id"));
        }
      }
    }
    // With isIncludeSubOrg the in-charge departments are expanded on view 1 through
    // getAllSubordinateOrgs.
    if (isIncludeSubOrg) {
      return OrgUnitServiceHelper
          .getAllSubordinateOrgs(1L, inchargeOrgs, true);
    } else {
      return inchargeOrgs;
    }
  }

  /**
   * 根据人员ID批量获取人员用户基础类型 <br>
   * 允许不存在ID<br>
   *
   * @param userIds 人员ID
   * @return 人员用户基础类型<br>
   * key：人员ID；<br>
   * value：用户基础类型，100内部用户，200外部用户，300内外部都属于
   */
  public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
    if (CollectionUtils.isEmpty(userIds)) {
      return new HashMap<>(0);
    }
    Map<Long, List<Long>> partnerUserTypeMap = getBizPartnerUserType(userIds);
    Map<Long, Integer> usertypeMap = new HashMap<>(userIds.size());

    // One row per user type of each user: category 1 counts as internal; any other type counts as
    // external only if the same type id appears in the user's enabled partner records, otherwise
    // the row is ignored.
    String selectFields = "id,usertypes.fbasedataid fbasedataid,usertypes.fbasedataid.category category";
    QFilter idFilter = new QFilter("id", "in", userIds);
    QFilter[] filters = {idFilter};

    Long userId;
    Integer baseType;
    String category;
    int rowBaseType;
    try (DataSet ds = QueryServiceHelper
        .queryDataSet("UserServiceImpl.getUserBaseTypeByIds",
            "bos_user", selectFields, filters, "")) {
      for (Row row : ds) {
        userId = row.getLong("id");
        category = row.getString("category");
        if ("1".equals(category)) {
          rowBaseType = UserServiceImpl.INTERNAL_USERTYPE;
        } else {
          List<Long> partnerUserTypeIds = partnerUserTypeMap.get(userId);
          if (partnerUserTypeIds != null && partnerUserTypeIds
              .contains(row.getLong("fbasedataid"))) {
            rowBaseType = UserServiceImpl.EXTERNAL_USERTYPE;
          } else {
            continue;
          }
        }
        // Rows merge per user: a second, different kind turns the value into 300. Example: a
        // category-1 type gives 100, a partner type then gives 200, so the stored value becomes
        // 300. Users with no qualifying row are absent.
        baseType = usertypeMap.get(userId);
        if (baseType == null) {
          usertypeMap.put(userId, rowBaseType);
        } else if (baseType != rowBaseType) {
          usertypeMap.put(userId, UserServiceImpl.INTERNAL_AND_EXTERNAL_USERTYPE);
        }
      }
    }
    return usertypeMap;
  }

  /**
   * 获取bos_bizpartneruser中的用户身份
   *
   * @param userIds 人员id
   * @return key:用户id value:用户身份id
   */
  private Map<Long, List<Long>> getBizPartnerUserType(List<Long> userIds) {
    // usertype on a partner record is a comma-separated id list; blank records and blank items are
    // skipped and each item is parsed to Long.
    Map<Long, List<Long>> userTypeMap = new HashMap<>(userIds.size());
    String selectFields = "user,usertype";
    QFilter userFilter = new QFilter("user", "in", userIds);
    QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
    QFilter[] filters = {userFilter, enableFilter};
    try (DataSet ds = QueryServiceHelper.queryDataSet(
        "UserServiceImpl.getUserBaseTypeByIds", ENTITY_BIZPARTNERUSER,
        selectFields, filters, "")) {
      List<Long> partnerUserTypes;
      String userTypeStr;
      for (Row row : ds) {
        userTypeStr = row.getString(USERTYPE);
        if (StringUtils.isBlank(userTypeStr)) {
          continue;
        }
        Long userId = row.getLong("user");
        partnerUserTypes = userTypeMap.get(userId);
        if (partnerUserTypes == null) {
          partnerUserTypes = new ArrayList<Long>(16);
          userTypeMap.put(userId, partnerUserTypes);
        }
        String[] userTypes = userTypeStr.split(",");
        for (String type : userTypes) {
          if (StringUtils.isNotBlank(type)) {
            partnerUserTypes.add(Long.valueOf(type));
          }
        }
      }
    }

    return userTypeMap;
  }

  /**
   * 根据人员id获取商业伙伴
   *
   * @param userId 人员id
   * @return 商业伙伴id
   */
  public List<Long> getBizPartnerByUserId(long userId) {
    return getBizPartnerByUserId(userId, null);
  }

  /**
   * 根据人员id获取人员负责的商业伙伴
   *
   * @param userId 人员id
   * @return 商业伙伴id
   */
  public List<Long> getInChargeOfBizPartnerByUserId(long userId) {
    // isadmin marks the partners the user is in charge of.
    final QFilter adminFilter = new QFilter("isadmin", "=", true);
    return getBizPartnerByUserId(userId, adminFilter);
  }

  /**
   * Enabled partner-user rows of the user, optionally narrowed by otherFilter; partner references
   * that are null are skipped.
   */
  private List<Long> getBizPartnerByUserId(long userId, QFilter otherFilter) {
    QFilter userFilter = new QFilter("user", "=", userId);
    if (otherFilter != null) {
      userFilter = userFilter.and(otherFilter);
    }
    QFilter enableFilter = new QFilter(PROP_ENABLE, "=", true);
    QFilter[] filters = {userFilter, enableFilter};
    Map<Object, DynamicObject> bizPartnerUserObjMap = BusinessDataServiceHelper.loadFromCache(
        ENTITY_BIZPARTNERUSER, "bizpartner", filters, "bizpartner.number");

    if (CollectionUtils.isEmpty(bizPartnerUserObjMap)) {
      return new ArrayList<>(0);
    }

    List<Long> bizPartnerIds = new ArrayList<>(bizPartnerUserObjMap.size());
    DynamicObject bizPartnerObj;
    for (DynamicObject bizPartnerUserObj : bizPartnerUserObjMap.values()) {
      bizPartnerObj = bizPartnerUserObj
          .getDynamicObject("bizpartner");
      if (bizPartnerObj != null) {
        bizPartnerIds.add(bizPartnerObj.getLong("id"));
      }
    }
    return bizPartnerIds;
  }

  /**
   * 获取组织下所有人员
   */
  public Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg,
      boolean includeDisable) {
    // Internal users come from bos_userposition; the partner variant below reads
    // bos_bizpartneruser through the same helper, both with no user restriction.
    return getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable, "bos_userposition", new ArrayList<>());
  }
  /**
  * 获取组织下所有外部人员
  */
  public Set<Long> getAllPartnerUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg,
      boolean includeDisable) {
    return getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable, ENTITY_BIZPARTNERUSER,new ArrayList<>());
  }

  private Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg,
      boolean includeDisable,String entityName,List<Long> inUserIds) {
    if (CollectionUtils.isEmpty(orgIds)) {
      return new HashSet<>(0);
    }

    Set<Long> userIds = new HashSet<>();
    QFilter orgFilter;
    // Sub orgs here come from OrgServiceHelper.getAllSubordinateOrgs rather than the view-1
    // OrgUnitServiceHelper call used elsewhere.
    if (isFindSubOrg) {// 包含组织下级
      //查询出所有下级组织
      List<Long> lstSubOrgs = OrgServiceHelper.getAllSubordinateOrgs(orgIds, true);
      orgFilter = new QFilter("org", "in", lstSubOrgs);
    } else {
      orgFilter = new QFilter("org", "in", orgIds);
    }
    // The enable condition is on the referenced user, not on the job or partner row.
    if (!includeDisable) {// 不包括禁用人员
      orgFilter = orgFilter.and(new QFilter("user.enable", "=", true));
    }
    if(!CollectionUtils.isEmpty(inUserIds)){
      orgFilter.and(new QFilter("user","in",inUserIds));
    }
    QFilter[] filters = new QFilter[]{orgFilter};
    // Collected into a set, so users with several rows in the orgs appear once; the query name
    // includes the entity to tell the two variants apart.
    try (DataSet dataSet = QueryServiceHelper
        .queryDataSet("UserServiceImpl.getAllUsersOfOrg" + entityName,
            entityName, "user", filters, "")) {
      for (Row row : dataSet) {
        userIds.add(row.getLong(0));
      }
    }
    return userIds;
  }

  /** 业务客户通讯录修改同步人员信息*/
  public Map<String, String> updateBizPartnerUserInfo(Map<String, Object> params) {
    Map<String, String> results = new HashMap<>();

    // A non-empty map from checkOpenApiPermission means permission was refused and is returned as
    // the result; an empty one lets the update proceed.
    Map<String, Object> checkResult = checkOpenApiPermission(ResManager.loadKDString("修改", "UserServiceImpl_12", SYSTEM_TYPE, new Object[0]), BOS_BIZPARTNERUSER_MODIFY_PERMITERM,
        "updateBizPartnerUserInfo");
    if (!checkResult.isEmpty()) {
      for (Map.Entry<String, Object> entry : checkResult.entrySet()) {
        String key = entry.getKey();
        String msg = entry.getValue().toString();
        results.put(key, msg);
      }
      return results;
    }

    log.info("开始更新商户伙伴人员信息");
    // params.data is a list of partner companies, each carrying partnerUsers; a company with a
    // non-blank error is logged and skipped.
    List<Map<String, Object>> datas = (List<Map<String, Object>>)params.get("data");
    if (datas == null || datas.isEmpty()) {
      return results;
    }
    List<Object[]> paramsList = new ArrayList<Object[]>();
    Object[] object = null;
    for (Map<String, Object> data : datas) {
      Object error = data.get("error");
      if (StringUtils.isNotBlank(error)) {
        Object companyNumber = data.get("companyNumber");
        log.info("商务伙伴的number为" + companyNumber + "更新失败,获取错误信息为：" + error);
        continue;
      }
      List<Map<String, String>> partnerUsers = (List<Map<String, String>>)data.get(PARTNER_USERS);
      // Users without a phone are skipped because the phone selects the row to update.
      for (Map<String, String> partnerUser : partnerUsers) {
          if (partnerUser == null || StringUtils.isBlank(partnerUser.get(PHONE))) {
              continue;
          }
          log.info("更新商务伙伴用户信息： feid = " + partnerUser.get(PARTNER_EID) + ",fopenid=" + partnerUser.get("oid") + ",fuid=" + partnerUser.get("uid")
                  + ",fphone=" + partnerUser.get(PHONE));

          // Blank or non-numeric partnerEid and uid are written as 0; blank values are also put
          // back into the map as "0", and a blank oid as an empty string.
          long eid = 0;
          String pEid = partnerUser.get(PARTNER_EID);
          if (StringUtils.isBlank(pEid)) {
              partnerUser.put(PARTNER_EID, "0");
          } else {
              try {
                  eid = Long.parseLong(pEid);
              } catch (Exception e) {
                  log.info(pEid + "：商务伙伴的partnerEid参数类型不正确。");
              }
          }
          long uid = 0;
          String pUid = partnerUser.get("uid");
          if (StringUtils.isBlank(pUid)) {
              partnerUser.put("uid", "0");
          } else {
              try {
                  uid = Long.parseLong(pUid);
              } catch (Exception e) {
                  log.info(pUid + "：商务伙伴的uid参数类型不正确。");
              }
          }

          if (StringUtils.isBlank(partnerUser.get("oid"))) {
              partnerUser.put("oid", "");//openid兼容
          }

          // Parameter order must match the placeholders: feid, fopenid, fuid, then the fphone of
          // the WHERE clause.
          object = new Object[] {eid, partnerUser.get("oid"), uid, partnerUser.get(PHONE)};
          paramsList.add(object);

      }
    }
      // fusertype is a comma-separated list; the four tests exclude type 1 at the start, middle,
      // end or alone, and types 6 and 7 are excluded outright. Example: '3,1' is not updated,
      // '3,11' is.
      String updateSql = "update t_sec_user set feid= ?,fopenid = ?,fuid= ? where fphone = ?"
              +" and (fusertype  <> '6' and fusertype <> '7' and fusertype not like '%,1,%'"
              +"  and fusertype not like '1,%'  and fusertype not like '%,1' and fusertype <> '1')";

    if (paramsList.size() > 0) {
      // The batch runs under a TX.required handle closed by try-with-resources, and only when at
      // least one row was collected.
      try (TXHandle h = TX.required()) {
        DB.executeBatch(DBRoute.base, updateSql, paramsList);
      }
    }
    log.info("更新商户伙伴人员信息结束");

    return results;
  }


  /**
   * 业务客户通讯录获取商务伙伴人员信息
   */
  public Map<String, Object> getBizPartnerUserInfo(Map<String, Object> params) {
    Map<String, Object> bizPartnerUserInfo = new HashMap<>();
    // The permission check result doubles as the response: when it has entries it is returned at
    // once.
    bizPartnerUserInfo = checkOpenApiPermission(ResManager.loadKDString("查询", "UserServiceImpl_13", SYSTEM_TYPE, new Object[0]), BOS_BIZPARTNERUSER_VIEW_PERMITERM,
        "getBizPartnerUserInfo");
    if (!bizPartnerUserInfo.isEmpty()) {
      return bizPartnerUserInfo;
    }
    // timestamp is in milliseconds, as java.sql.Date expects; absent, empty or 0 means a full load
    // with no change tracking.
    Long timestamp = 0L;
    if ((null != params.get(TIMESTAMP)) && !"".equals(params.get(TIMESTAMP))) {
      timestamp = Long.valueOf(params.get(TIMESTAMP).toString());
    }
    log.info("获取商务伙伴用户信息： 获取参数时间戳timestamp=" + timestamp);
    Set<String> usertypes = new HashSet<String>();
    if ((null != params.get(USERTYPE)) && !"".equals(params.get(USERTYPE))) {
      String[] usertype = params.get(USERTYPE).toString().split(",");
      usertypes = new HashSet<String>(Arrays.asList(usertype));
    }
    // usertype narrows the user types returned; it defaults to type 3.
    if (usertypes.isEmpty()) {
      usertypes.add("3");
    }

    Set<String> deletedata = new HashSet<String>();

    // Incremental mode: phones from bos_userchange rows of type 4 changed since the timestamp, for
    // the selected user types, are returned as deletedata.
    if (timestamp != 0) {
      Date time = new Date(timestamp);

      QFilter qFilter1 = new QFilter(CHANGETIME, ">=", time);
      QFilter qFilter2 = new QFilter("type", "=", "4");
      QFilter qFilter3 = null;
      // Each user type is matched against the comma-separated usertype field at start, middle, end
      // or alone, the same four forms as in the update SQL.
      for (String usertype : usertypes) {
        if (qFilter3 == null) {
          qFilter3 = new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%");
          qFilter3.or(new QFilter(USER_USERTYPE, "like", usertype + ",%"));
          qFilter3.or(new QFilter(USER_USERTYPE, "like", "%," + usertype));
          qFilter3.or(new QFilter(USER_USERTYPE, "=", usertype));
        } else {
          qFilter3.or(new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%"));
          qFilter3.or(new QFilter(USER_USERTYPE, "like", usertype + ",%"));
          qFilter3.or(new QFilter(USER_USERTYPE, "like", "%," + usertype));
          qFilter3.or(new QFilter(USER_USERTYPE, "=", usertype));
        }
      }
      ORM ormOV = ORM.create();
      try (DataSet ds = ormOV.queryDataSet(UserServiceHelper.class.getName(), entityID_userChange,
          PHONE, new QFilter[] {qFilter1, qFilter2, qFilter3})) {
        for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
          Row row = iter.next();
          if (StringUtils.isBlank(row.getString(PHONE))) {
            continue;
          }
          deletedata.add(row.getString(PHONE));
        }
      }

    }
    List<Map<String, String>> partnerUsers;

    RequestContext requestContext = RequestContext.get();
    // eid comes from the current account and tenantId from the request; both are echoed in the
    // response.
    Account account = AccountUtils.getAccountById(requestContext.getAccountId());
    String eid = account.getEid();//云之家企业id
    String tenantId = requestContext.getTenantId();//云之家eid对应的number
    QFilter[] qFilters = null;
    // Incremental user filter: users with eid 0 or created or modified since the timestamp,
    // limited to the selected types, plus the caller's data rule for the partner view permission
    // when one exists.
    if (timestamp != 0) {
      Date time = new Date(timestamp);
      QFilter qFilter1 = new QFilter(USER_EID, "=", 0L);
      QFilter qFilter2 = new QFilter("user.MODIFYTIME", ">=", time);
      QFilter qFilter3 = new QFilter("user.CREATETIME", ">=", time);
      QFilter qFilter4 = qFilter1.or(qFilter2).or(qFilter3);
      QFilter qFilter5 = null;
      for (String usertype : usertypes) {
        if (qFilter5 == null) {
          qFilter5 = new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%");
          qFilter5.or(new QFilter(USER_USERTYPE, "like", usertype + ",%"));
          qFilter5.or(new QFilter(USER_USERTYPE, "like", "%," + usertype));
          qFilter5.or(new QFilter(USER_USERTYPE, "=", usertype));
        } else {
          qFilter5.or(new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%"));
          qFilter5.or(new QFilter(USER_USERTYPE,  "like", usertype + ",%"));
          qFilter5.or(new QFilter(USER_USERTYPE, "like", "%," + usertype));
          qFilter5.or(new QFilter(USER_USERTYPE, "=", usertype));
        }
      }
      long userId = RequestContext.get().getCurrUserId();
      QFilter dataPermissionFilter = ((PermissionService) ServiceFactory.getService(PermissionService.class))
          .getDataRuleWithoutDim(userId, "base", ENTITY_BIZPARTNERUSER, BOS_BIZPARTNERUSER_VIEW_PERMITERM, null);
      if(dataPermissionFilter!=null){
        qFilters = new QFilter[] {qFilter4, qFilter5 ,dataPermissionFilter};
      }else {
        qFilters = new QFilter[] {qFilter4, qFilter5};
      }
    } else {
      // A full load applies only the data rule, so qFilters stays null when there is none.
      long userId = RequestContext.get().getCurrUserId();
      QFilter dataPermissionFilter = ((PermissionService) ServiceFactory.getService(PermissionService.class))
          .getDataRuleWithoutDim(userId, "base", ENTITY_BIZPARTNERUSER, BOS_BIZPARTNERUSER_VIEW_PERMITERM, null);
      if (dataPermissionFilter != null) {
        qFilters = new QFilter[] {dataPermissionFilter};
      }
    }
    // pageindex is passed to load with a fixed page size of 1000 rows ordered by id.
    Integer pageIndex = 0;
    if (StringUtils.isNotBlank(params.get("pageindex"))) {
      pageIndex = Integer.valueOf(params.get("pageindex").toString());
      log.info("获取商务伙伴用户信息： 获取当前页数 pageIndex = " + pageIndex);
    }

    Integer pagesize = 1000;
    log.info("获取商务伙伴用户信息： 获取参数云之家工作圈的 eid = " + eid
          + ",租户中心id:tenantId=" + tenantId);

    DynamicObject[] dobjs = BusinessDataServiceHelper.load(ENTITY_BIZPARTNERUSER,
        "bizpartner.number ,bizpartner.name,user.usertype, isadmin,org.id ,user.eid,user.phone,user.name",
        qFilters, "id", pageIndex, pagesize);
    
    Map<String,Map<String,Object>> bizpartnerDatas = new HashMap<String,Map<String,Object>>(dobjs.length);
    Map<String, Object> data = null;
    // Rows group by partner number: the first row creates the company entry, later rows add to its
    // partnerUsers; admin rows set partnerType 1 when their usertype string contains 4, else 2,
    // and set partnerEid and orgId, using null for blank or 0.
    for (DynamicObject dobj : dobjs) {

      if (!bizpartnerDatas.containsKey(dobj.getString(BIZPARTNER_NUMBER))) {
        data = new HashMap<String, Object>();
        data.put("companyName", dobj.getString("bizpartner.name"));
        data.put("companyNumber", dobj.getString(BIZPARTNER_NUMBER));
          if ("true".equals(dobj.getString("isadmin"))) {
            String usertype = dobj.getString(USER_USERTYPE);
            if (usertype != null && usertype.contains("4")) {
                data.put(PARTNER_TYPE, "1");
            } else {
                data.put(PARTNER_TYPE, "2");
            }
            if (StringUtils.isNotBlank(dobj.getString(USER_EID)) && !"0".equals(dobj.getString(USER_EID))) {
                data.put(PARTNER_EID, dobj.getString(USER_EID));
            } else {
                data.put(PARTNER_EID, null);
            }
            if (StringUtils.isNotBlank(dobj.getString("org.id")) && !"0".equals(dobj.getString("org.id"))) {
                data.put(ORG_ID, dobj.getString("org.id"));
            } else {
                data.put(ORG_ID, null);
            }
          }
        partnerUsers = new ArrayList<Map<String,String>>();
        Map<String, String> partnerUser = new HashMap<String, String>();
        partnerUser.put(PHONE, dobj.getString("user.phone"));
        partnerUser.put("name",dobj.getString("user.name"));
        partnerUsers.add(partnerUser);
        data.put(PARTNER_USERS,partnerUsers);
      }else{
        data = bizpartnerDatas.get(dobj.getString(BIZPARTNER_NUMBER));
        if ("true".equals(dobj.getString("isadmin"))) {
            String usertype = dobj.getString(USER_USERTYPE);
            if (usertype != null && usertype.contains("4")) {
                data.put(PARTNER_TYPE, "1");
            } else {
                data.put(PARTNER_TYPE, "2");
            }
            if (StringUtils.isNotBlank(dobj.getString(USER_EID)) && !"0".equals(dobj.getString(USER_EID))) {
                data.put(PARTNER_EID, dobj.getString(USER_EID));
            } else {
                data.put(PARTNER_EID, null);
            }
            if (StringUtils.isNotBlank(dobj.getString("org.id")) && !"0".equals(dobj.getString("org.id"))) {
                data.put(ORG_ID, dobj.getString("org.id"));
            } else {
                data.put(ORG_ID, null);
            }
          }
        partnerUsers = (List<Map<String, String>>)data.get(PARTNER_USERS);
        Map<String, String> partnerUser = new HashMap<String, String>();
        partnerUser.put(PHONE, dobj.getString("user.phone"));
        partnerUser.put("name",dobj.getString("user.name"));
        partnerUsers.add(partnerUser);
        data.put(PARTNER_USERS,partnerUsers);
      }
      bizpartnerDatas.put(dobj.getString(BIZPARTNER_NUMBER), data);
    }
    
    List<Map<String, Object>> values = new ArrayList<>(bizpartnerDatas.size());
    for(Map<String, Object> i : bizpartnerDatas.values()){
        values.add(i);
    }
    
    // Response: number holds the tenant id, eid the account's eid, data the grouped companies and
    // deletedata the changed phones.
    bizPartnerUserInfo.put(NUMBER, tenantId);
    bizPartnerUserInfo.put("eid", eid);
    bizPartnerUserInfo.put("data", values);
    bizPartnerUserInfo.put("deletedata", new ArrayList<String>(deletedata));

    return bizPartnerUserInfo;


  }


  /**
   * 业务客户通讯录API安全性，操作权限是否校验
   *
   * @param operate           操作类型（修改或者查询）
   * @param permissionItemId  权限项id
   * @param openApiPermission 接口编码
   */
  private Map<String, Object> checkOpenApiPermission(String operate, String permissionItemId,
                                                    String openApiPermission) {
    // The check is enforced only when the open API record with this number has org_author_filter
    // set; a missing record, null flag or read failure means no check.
    Map<String, Object> result = new HashMap<>();
    DynamicObject openApiServiceBizObj = BusinessDataServiceHelper
        .loadSingleFromCache(ENTITY_KEY_OPEN_API_SERVICE_NEW, ORG_AUTHOR_FILTER,
            new QFilter[] {new QFilter("number", "=", openApiPermission)});
    boolean isOrgAuthorFilter = false;
    try {
      if (openApiServiceBizObj != null && openApiServiceBizObj.get(ORG_AUTHOR_FILTER) != null) {
        isOrgAuthorFilter = openApiServiceBizObj.getBoolean(ORG_AUTHOR_FILTER);
      }
    } catch (Exception e) {
      isOrgAuthorFilter = false;
    }
    // A user lacking the permission item gets success false, the formatted message and errorCode
    // 0.
    if (isOrgAuthorFilter) {
      long userId = RequestContext.get().getCurrUserId();
      if (!PermissionServiceHelper.checkPermission(
          userId, "base", ENTITY_BIZPARTNERUSER, permissionItemId)) {
        log.error("您没有商务伙伴用户的%1$s权限。", operate);
        String errorMsg = String.format(ResManager.loadKDString("您没有商务伙伴用户的%1$s权限。", "UserServiceImpl_14", SYSTEM_TYPE, new Object[0]),
    		    operate);
        result.put("success", "false");
        result.put("error", errorMsg);
        result.put("errorCode", "0");
        return result;
      }
    }
    return result;
  }

  /**
   * 获取组织下的人员，可限定在给定的人员范围内
   */
  @Override
  public Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg,
      boolean includeDisable,List<Long> inUserIds) {
    // inUserIds restricts the result to those users within the orgs.
    return getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable, "bos_userposition", inUserIds);
  }

  /**
   * 根据人员查询条件获取人员
   *
   * @param personQueryParams 人员查询条件参数
   * @return 人员：key：人员orgId；value：人员id列表。
   */
  public Map<String, List<Long>> getPersonByCondition(List<Map<String, Object>> personQueryParams) {
    if(CollectionUtils.isEmpty(personQueryParams)){
      return new HashMap<>(0);
    }
    // Each condition carries orgId (a Long) plus optional isIncludeSubOrg, isIncludeDisable and
    // isManager flags; orgs and their sub orgs are collected, one SQL query fetches all job rows,
    // and filtering per condition happens in memory.
    List<Long> orgIdsList = new ArrayList<>(8);
    for (Map<String, Object> orgMap : personQueryParams) {
      orgIdsList.add((Long) orgMap.get("orgId"));
    }
    // 根据组织id获取组织，及其本身的longnumber
    Map<Long, Object> orgLong = getLongNumberByOrgIds(orgIdsList);
    // 根据组织id获取所有下级部门
    Map<Long, Set<Long>> orgAndSub = getSubOrgIdsByLongNumber((long) 1, orgLong);
    for (Set<Long> subOrgId : orgAndSub.values()) {
      orgIdsList.addAll(subOrgId);
    }
    // 去除重复值
    orgIdsList = orgIdsList.stream().distinct().collect(Collectors.toList());
    List<Map<String, Object>> personQueryParam = getUsersIdByOrgIds(orgIdsList);
    return buildUsersOfOrg(personQueryParams, personQueryParam, orgAndSub);
  }

  /**
   * 构建人员id列表
   *
   * @param personQueryParams 人员查询条件参数
   * @param personQueryParam 未过滤的根据orgId获取的所有人员集合
   * @param orgAndSub 组织及其下所有子组织集合
   * @return key：组织id；value：人员id列表。
   */
  private Map<String, List<Long>> buildUsersOfOrg(List<Map<String, Object>> personQueryParams, List<Map<String, Object>> personQueryParam, Map<Long, Set<Long>> orgAndSub) {
    String errorMsg = ResManager.loadKDString("请传入正确的key值：", "UserServiceImpl_15", SYSTEM_TYPE, new Object[0]);
    Map<String, List<Long>> usersOfOrg = new HashMap<>(8);
    // 添加人员id到集合
    for (Map<String, Object> orgMap : personQueryParams) {
      List<Long> userIds = new ArrayList<>(16);
      // A missing orgId becomes the error text, which then keys that condition's result with an
      // empty list.
      Object orgId = orgMap.get("orgId") == null ? errorMsg + "orgId" : orgMap.get("orgId");
      boolean isIncludeSubOrg = orgMap.get("isIncludeSubOrg") != null && (boolean) orgMap.get("isIncludeSubOrg");
      Set<Long> subOrgIds = (orgAndSub.get(orgId) == null) ? new HashSet<>(0) : orgAndSub.get(orgId);
      for (Map<String, Object> orgUserMap : personQueryParam) {
        Object dptId = orgUserMap.get(F_DPTID);
        // orgAndSub already holds every descendant, so one contains check covers all levels below
        // the org.
        if (isIncludeSubOrg) {
          if (orgId.equals(dptId) || subOrgIds.contains(dptId)) {
            // 包含下级：判断是否为管理者、禁用用户
            userIds = getUserIdsByCondition(orgMap, orgUserMap, userIds);
          }
        } else {
          if (orgId.equals(dptId)) {
            // 不包含下级：判断是否为管理者、禁用用户
            userIds = getUserIdsByCondition(orgMap, orgUserMap, userIds);
          }
        }
      }
      usersOfOrg.put(orgId.toString(), userIds);
    }
    return usersOfOrg;
  }

  /**
   * 根据组织id获取组织，及其本身的longnumber
   *
   * @param orgIdsList 组织id集合
   * @return key：组织id；value：组织longnumber。
   */
  private Map<Long, Object> getLongNumberByOrgIds(List<Long> orgIdsList) {
    // Structure rows of view 1 give each org its longnumber; orgs without such a row get no sub
    // orgs.
    QFilter orgFilter = new QFilter("org", "in", orgIdsList);
    QFilter viewFilter = new QFilter("view", "=", 1L);
    QFilter[] orgFilters = new QFilter[] {orgFilter, viewFilter};
    DynamicObjectCollection orgObjCollection = QueryServiceHelper.query("bos_org_structure",
        "org,longnumber", orgFilters);
    if (CollectionUtils.isEmpty(orgObjCollection)) {
      return new HashMap<>(0);
    }
    Map<Long, Object> orgLong = new HashMap<>(orgObjCollection.size());
    for (DynamicObject orgObj : orgObjCollection) {
      orgLong.put((Long) orgObj.get("org"), orgObj.get("longnumber"));
    }
    return orgLong;
  }

  /**
   * 根据longnumber获取所有下级组织id
   *
   * @param orgViewType 视图类型
   * @param orgLong 组织及其longnumber集合
   * @return key：组织id；value：组织下级集合。
   */
  private Map<Long, Set<Long>> getSubOrgIdsByLongNumber(Long orgViewType, Map<Long, Object> orgLong) {
    if(MapUtils.isEmpty(orgLong)){
      return new HashMap<>(0);
    }
    QFilter viewFilter = new QFilter("view", "=", orgViewType);
    // The 1 = 2 condition is a seed for the OR chain built in the loop, one LIKE per org.
    QFilter longNumFilter = new QFilter("1", "=", 2);
    // 拼接子组织longnumber
    for (Object longNumber : orgLong.values()) {
      // Example: an org with longnumber A!B adds longnumber LIKE 'A!B!%', matching A!B!C and
      // deeper rows.
      QFilter longNumberFilter = new QFilter("longnumber", "like", longNumber + "!%");
      longNumFilter.or(longNumberFilter);
    }
    QFilter[] subOrgFilters = new QFilter[] {viewFilter, longNumFilter};
    DynamicObjectCollection subOrgObjCollection = QueryServiceHelper.query("bos_org_structure",
        "org,longnumber", subOrgFilters);
    // K:组织id；V:下级组织id集合
    Map<Long, Set<Long>> orgAndSub = new HashMap<>(8);
    if (CollectionUtils.isEmpty(subOrgObjCollection)) {
      return orgAndSub;
    }
    // 添加下级组织到父组织id的set集合
    for (DynamicObject subOrgObj : subOrgObjCollection) {
      for (Map.Entry<Long, Object> entry : orgLong.entrySet()) {
        long orgId = entry.getKey();
        Set<Long> subOrgIds = orgAndSub.computeIfAbsent(orgId, k -> new HashSet<>(4));
        // Every row is tested against every requested org; a row whose longnumber contains the
        // org's longnumber followed by ! joins that org's set.
        if (subOrgObj.get("longnumber").toString().contains(orgLong.get(orgId).toString() + "!")) {
          subOrgIds.add((Long) subOrgObj.get("org"));
          orgAndSub.put(orgId, subOrgIds);
        }
      }
    }
    return orgAndSub;
  }

  /**
   * 根据orgId获取所有人员
   *
   * @param orgIdsList 组织id集合
   * @return 人员任职信息列表，每项包含部门id、人员id、是否主管、是否启用
   */
  private List<Map<String, Object>> getUsersIdByOrgIds(List<Long> orgIdsList) {
    // Direct SQL on the basedata route: job rows of t_sec_userposition joined to users whose
    // t_sec_user_u fisforbidden is '0', limited to the org ids through appendIn.
    SqlBuilder sql = new SqlBuilder();
    sql.append("SELECT up."+F_DPTID+", u."+FID+", up."+F_ISINCHARGE+", u."+F_ENABLE+" ");
    sql.append("from t_sec_user u ");
    sql.append("inner join t_sec_user_u uu on u."+FID+" = uu."+FID+" ");
    sql.append("inner join t_sec_userposition up on u."+FID+" = up."+FID+" ");
    sql.append("where uu.fisforbidden = '0' and ");
    sql.appendIn("up."+F_DPTID, orgIdsList.toArray());
    List<Map<String, Object>> personQueryParam = new ArrayList<>(16);
    DB.query(DBRoute.basedata, sql, rs -> {
      while (rs.next()) {
        Map<String, Object> userMap = new HashMap<>(16);
        long dptId = rs.getLong(F_DPTID);
        long userId = rs.getLong(FID);
        String isManager = rs.getString(F_ISINCHARGE);
        String isEnable = rs.getString(F_ENABLE);
        userMap.put(F_DPTID, dptId);
        userMap.put(FID, userId);
        // In-charge and enable flags keep their string column values, which the filters compare
        // with "1".
        userMap.put(F_ISINCHARGE, isManager);
        userMap.put(F_ENABLE, isEnable);
        personQueryParam.add(userMap);
      }
      return personQueryParam;
    });
    return personQueryParam;
  }

  /**
   * 根据人员查询条件筛选人员id列表
   *
   * @param orgMap 人员查询条件参数
   * @param orgUserMap 人员任职信息
   * @param userIds 已筛选的人员id列表
   * @return 人员id列表
   */
  private List<Long> getUserIdsByCondition(Map<String, Object> orgMap, Map<String, Object> orgUserMap, List<Long> userIds) {
    // Disabled rows pass only when isIncludeDisable is true; enabled rows always pass, and
    // isManager then decides whether the user is added to userIds.
    boolean isIncludeDisable = orgMap.get("isIncludeDisable") != null && (boolean) orgMap.get("isIncludeDisable");
    List<Long> userIdsList = new ArrayList<>(userIds);
    if (!isIncludeDisable && orgUserMap.get(F_ENABLE).toString().equals("1")) {
      userIdsList = isManager(orgMap, orgUserMap, userIds);
    }
    if(isIncludeDisable) {
      userIdsList = isManager(orgMap, orgUserMap, userIds);
    }
    return userIdsList;
  }

  /**
   * 按是否只取管理者的条件添加人员
   *
   * @param orgMap 人员查询条件参数
   * @param orgUserMap 人员任职信息
   * @param userIds 已筛选的人员id列表
   * @return 人员id列表
   */
  private List<Long> isManager(Map<String, Object> orgMap, Map<String, Object> orgUserMap, List<Long> userIds) {
    // With isManager only rows whose fisincharge is "1" are added; otherwise each matching row
    // adds its user, so a user may appear once per job row in range.
    boolean isManager = orgMap.get("isManager") != null && (boolean) orgMap.get("isManager");
    long userId = (long) orgUserMap.get(FID);
    if(!isManager) {
      userIds.add(userId);
    }
    if(isManager && orgUserMap.get(F_ISINCHARGE).toString().equals("1")) {
      userIds.add(userId);
    }
    return userIds;
  }

  /**
   * 启用岗位
   * @return Map<Long, String> key 岗位id，value 操作结果信息。
   * @param positionIds 岗位id列表
   */
  public Map<Long, String> enablePosition(Set<Long> positionIds) {
    // Position ids go through the shared execute helper; its result map is keyed by position id.
    if (positionIds.isEmpty()) {
      return new HashMap<>(0);
    }
    return execute(positionIds, "enable", BOS_POSITION, null, new HashMap(8));
  }

  /**
   * 禁用岗位
   * @return Map<Long, String> key 岗位id，value 操作结果信息。
   * @param positionIds 岗位id列表
   */
  public Map<Long, String> disablePosition(Set<Long> positionIds) {
    if (positionIds.isEmpty()) {
      return new HashMap<>(0);
    }
    return execute(positionIds, "disable", BOS_POSITION, null, new HashMap(8));
  }

  /**
   * 删除岗位
   * @return Map<Long, String> key 岗位id，value 操作结果信息。
   * @param positionIds 岗位id列表
   */
  public Map<Long, String> deletePosition(Set<Long> positionIds) {
    if (positionIds.isEmpty()) {
      return new HashMap<>(0);
    }
    return execute(positionIds, "delete", BOS_POSITION, null, new HashMap(8));
  }

  /**
   * 获取岗位下的人员
   *
   * @param positionIds 岗位id列表
   * @return 人员：key：岗位ID；value：人员对象。
   */
  public Map<Long, Set<DynamicObject>> getPeopleUnderPosition(Set<Long> positionIds) {
    // Job rows whose post is one of the positions, grouped by post id into sets of user objects;
    // rows missing a post or user are skipped.
    QFilter positionIdFilter = new QFilter("post", "in", positionIds);
    Map<Object, DynamicObject> dptObjsMap = BusinessDataServiceHelper
        .loadFromCache("bos_userposition", new QFilter[]{positionIdFilter});
    Map<Long, Set<DynamicObject>> positionUserMap = new HashMap<>(positionIds.size());
    for (Map.Entry<Object, DynamicObject> entry : dptObjsMap.entrySet()) {
      DynamicObject postObj = entry.getValue().getDynamicObject("post");
      DynamicObject userObj = entry.getValue().getDynamicObject("user");
      if (postObj != null && userObj != null) {
        Set<DynamicObject> userIds = positionUserMap.computeIfAbsent(postObj.getLong("id"), k -> new HashSet<>(8));
        userIds.add(userObj);
        positionUserMap.put(postObj.getLong("id"), userIds);
      }
    }
    return positionUserMap;
  }

  /**
   * 新增和修改岗位列表
   *
   * @param positionList 岗位参数
   * @return Map<Long, String> 操作结果信息。
   */
  public Map<Long, String> addOrUpdatePosition(List<Map<String, String>> positionList) {
    if (positionList.isEmpty()) {
      return new HashMap<>(0);
    }
    // Results are keyed by position id for saved rows and by a counter from 0 for rejected
    // ismainposition values.
    Map<Long, String> resultsMap = new HashMap<>(positionList.size());
    addOrUpdatePosition(positionList, resultsMap);
    return resultsMap;
  }

  /**
   * 新增和修改岗位
   *
   * @param addOrUpdatePositionList 岗位参数
   * @param resultsMap 操作结果信息
   */
  private void addOrUpdatePosition(List<Map<String, String>> addOrUpdatePositionList, Map<Long, String> resultsMap) {
    List<DynamicObject> positionObjs = new ArrayList<>(addOrUpdatePositionList.size());
    List<Long> idList = new ArrayList<>(addOrUpdatePositionList.size());
    long i = 0;
    // First pass: rows whose ismainposition is absent, true or false contribute their id, if any,
    // to one cache load; any other value is rejected under keys 0, 1, 2 in input order.
    for (Map<String, String> positionMap : addOrUpdatePositionList) {
      if (positionMap.get(ISMAINPOSIITON) == null || "false".equals(positionMap.get(ISMAINPOSIITON)) || "true".equals(positionMap.get(ISMAINPOSIITON))) {
        if (positionMap.get("id") == null) {
          continue;
        }
        Long id = Long.parseLong(positionMap.get("id"));
        idList.add(id);
      } else {
        resultsMap.put(i++, ResManager.loadKDString("ismainposition：请传入true或者false。", "UserServiceImpl_16", SYSTEM_TYPE, new Object[0]));
      }
    }
    Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper
        .loadFromCache(BOS_POSITION, new QFilter[]{new QFilter("id", "in", idList)});

    // Second pass builds an object for each accepted row: new when there is no id, otherwise the
    // loaded position, or a new object when that id was not found.
    for (Map<String, String> positionMap : addOrUpdatePositionList) {
      String isMainPosition = positionMap.get(ISMAINPOSIITON);
      if (isMainPosition != null && !"false".equals(isMainPosition) && !"true".equals(isMainPosition)) {
        continue;
      }
      if (positionMap.get("id") == null) {
        buildPositionObjs(null, positionMap, positionObjs);
      } else {
        long id = Long.parseLong(positionMap.get("id"));
        DynamicObject positionObj = positionObjMap.get(id);
        buildPositionObjs(positionObj, positionMap, positionObjs);
      }
    }
    // All built positions are saved in one save operation, and its results are merged into
    // resultsMap.
    execute(new HashSet<>(0), "save", BOS_POSITION, positionObjs.toArray(new DynamicObject[0]), resultsMap);
  }

  /**
   * 构建岗位实体
   *
   * @param positionObj 岗位实体
   * @param positionMap 岗位基础数据
   * @param positionObjs 岗位实体集
   */
  private void buildPositionObjs(DynamicObject positionObj, Map<String, String> positionMap, List<DynamicObject> positionObjs) {
    // A missing object is created with common fields from OrgViewUtils.genCommonField; each field
    // below is set only when supplied and different from the stored value.
    if (positionObj == null) {
      positionObj = BusinessDataServiceHelper.newDynamicObject(BOS_POSITION);
      OrgViewUtils.genCommonField(positionObj, true);
    }
    if (positionMap.get("id") != null) {
      positionObj.set("id", Long.parseLong(positionMap.get("id")));
    }
    if (positionMap.get(NUMBER) != null && !positionMap.get(NUMBER).equals(positionObj.get(NUMBER))) {
      positionObj.set(NUMBER, positionMap.get(NUMBER));
    }
    if (positionMap.get("name") != null && !positionMap.get("name").equals(positionObj.get("name"))) {
      positionObj.set("name", positionMap.get("name"));
    }
    // dptid is resolved to a bos_adminorg object, and suppositionid to a bos_position object,
    // before being set.
    if (positionMap.get(DPTID) != null && !positionMap.get(DPTID).equals(positionObj.getString(DPT_ID))) {
      DynamicObject dptObj = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg",
          new QFilter[]{new QFilter("id", "=", Long.parseLong(positionMap.get(DPTID)))});
      positionObj.set("dpt", dptObj);
    }
    if (positionMap.get(ISMAINPOSIITON) != null && !positionMap.get(ISMAINPOSIITON).equals(positionObj.getString(ISMAINPOSIITON))) {
      positionObj.set(ISMAINPOSIITON, positionMap.get(ISMAINPOSIITON));
    }
    if (positionMap.get(SUPPOSITIONID) != null) {
      DynamicObject supPositionObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_POSITION,
          new QFilter[]{new QFilter("id", "=", Long.parseLong(positionMap.get(SUPPOSITIONID)))});
      positionObj.set(SUPPOSITION, supPositionObj);
    }
    if (positionMap.get(REMARKS) != null && !positionMap.get(REMARKS).equals(positionObj.get(REMARKS))) {
      positionObj.set(REMARKS, positionMap.get(REMARKS));
    }
    // Modifier and modify time are stamped with the current user and time on every built position.
    long userId = RequestContext.get().getCurrUserId();
    positionObj.set("modifier", userId);
    positionObj.set("modifytime", new java.util.Date());
    positionObjs.add(positionObj);
  }

  /**
   * 操作
   *
   * @param ids 岗位id列表
   * @param operation 操作
   * @param entityNumber 实体编码
   * @param dynamicObjects 实体对象数组
   * @param operateResultMap 操作结果
   * @return Map<Long, String> 操作结果信息。
   */
  private Map<Long, String> execute(Set<Long> ids, String operation, String entityNumber, DynamicObject[] dynamicObjects, Map<Long, String> operateResultMap) {
    // Runs the operation either by ids or by prepared objects; callers pass an empty id set when
    // supplying objects.
    if (ids.isEmpty() && dynamicObjects == null) {
      return new HashMap<>(0);
    }
    try {
      // Same options as the user batch: treat the caller as authorised and skip data permission
      // checks. Exceptions are only logged, leaving operateResultMap as it was.
      OperateOption operateOption = OperateOption.create();
      operateOption.setVariableValue("ishasright", String.valueOf(true));
      operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
      operateOption.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));

      OperationResult result = null;
      // 根据传入的id集或实体对象数组执行操作
      if (!ids.isEmpty()) {
        result = OperationServiceHelper.
            executeOperate(operation, entityNumber, ids.toArray(new Long[0]), operateOption);
      }
      if (dynamicObjects != null) {
        result = OperationServiceHelper.
            executeOperate(operation, entityNumber, dynamicObjects, operateOption);
      }
      if (result == null) {
        log.info("执行[" + entityNumber + "]操作[" + operation + "]失败：执行结果为空。");
      } else {
        getOperateResultMap(result, operateResultMap, operation);
      }
    } catch (Exception e) {
      log.error("执行[" + entityNumber + "]操作[" + operation + "]失败：" + e.getMessage());
    }
    return operateResultMap;
  }

  /**
   * 获取操作结果
   *
   * @param result 操作结果
   * @param operateResultMap 操作结果信息
   * @param operation 操作
   */
  private void getOperateResultMap(OperationResult result, Map<Long, String> operateResultMap, String operation) {
    // Each success pk gets the localized "<operation> succeeded" message.
    for (Object successId : result.getSuccessPkIds()) {
      String msg = String.format(ResManager.loadKDString("%1$s成功。", "UserServiceImpl_17", SYSTEM_TYPE, new Object[0]),
		    operation);
      operateResultMap.put(Long.parseLong(successId.toString()), msg);
    }
    for (IOperateInfo iOperateInfo : result.getAllErrorOrValidateInfo()) {
      long failId = Long.parseLong(iOperateInfo.getPkValue().toString());
      // When a failed pk already has an entry, its message is stored under pk + 1 so the earlier
      // entry stays. Example: pk 1001 already present, the failure goes under 1002.
      if (operateResultMap.get(failId) != null) {
        failId += 1;
      }
      String failMsg = iOperateInfo.getMessage();
      operateResultMap.put(failId, failMsg);
    }
  }

  /**
   * 根据组织id来设置主岗
   *
   * @param mainPositionIds  key：部门id；value：新主岗id。
   * @return Map<Long, String> 操作结果信息。
   */
  public Map<Long, String> setMainPositionByDptIds(Map<Long, Long> mainPositionIds) {
    if (mainPositionIds.isEmpty()) {
      return new HashMap<>(0);
    }
    Map<Long, String> opResult = new HashMap<>(8);
    Map<Long, String> result = new HashMap<>(8);
    List<DynamicObject> newDynamicObjects = new ArrayList<>(mainPositionIds.size());
    List<DynamicObject> oldDynamicObjects = new ArrayList<>(mainPositionIds.size());
    // Loads the requested positions that belong to the given departments; if none match, the call
    // returns a single message under key 0.
    QFilter idFilter = new QFilter("id", "in", mainPositionIds.values());
    QFilter orgQFilter = new QFilter("dpt", "in", mainPositionIds.keySet());
    QFilter mainPositionFilter = new QFilter(ISMAINPOSIITON, "=", true);
    Map<Object, DynamicObject> newMainPositionMap = BusinessDataServiceHelper
        .loadFromCache(BOS_POSITION, new QFilter[]{idFilter, orgQFilter});
    if (newMainPositionMap.isEmpty()) {
      result.put((long) 0, ResManager.loadKDString("您输入的岗位id不存在或部门id和岗位id不匹配。", "UserServiceImpl_18", SYSTEM_TYPE, new Object[0]));
      return result;
    } else {
      getMsg(newMainPositionMap, mainPositionIds, result);
    }
    // Current main positions of those departments, loaded so they can be demoted.
    Map<Object, DynamicObject> oldMainPositionMap = BusinessDataServiceHelper
        .loadFromCache(BOS_POSITION, new QFilter[]{mainPositionFilter, orgQFilter});
    for (Map.Entry<Object, DynamicObject> newPositionIdsMap : newMainPositionMap.entrySet()) {
      buildNewDynamicObjects(newPositionIdsMap, newDynamicObjects, result);
    }
    for (Map.Entry<Object, DynamicObject> oldPositionIdsMap : oldMainPositionMap.entrySet()) {
      buildOldDynamicObjects(oldPositionIdsMap, oldDynamicObjects, newDynamicObjects);
    }
    if (newDynamicObjects.isEmpty()) {
      return result;
    }
    // Demotions are saved before promotions, and the result of the demotion save is discarded.
    execute(new HashSet<>(0), "save", BOS_POSITION, oldDynamicObjects.toArray(new DynamicObject[0]), new HashMap(0));
    execute(new HashSet<>(0), "save", BOS_POSITION, newDynamicObjects.toArray(new DynamicObject[0]), opResult);
    // Save results are keyed by position masterid and are translated to department ids for the
    // caller.
    for (Map.Entry<Long, String> entry : opResult.entrySet()) {
      for (DynamicObject dynamicObject : newDynamicObjects) {
        if (entry.getKey() == dynamicObject.getLong("masterid")) {
          result.put(Long.parseLong(dynamicObject.get(DPT_ID).toString()), entry.getValue());
        }
      }
    }
    return result;
  }

  /**
   * 记录不存在或不匹配的岗位信息
   *
   * @param newMainPositionMap 已加载的新岗位
   * @param mainPositionIds 组织-岗位
   * @param result 结果
   */
  private void getMsg(Map<Object, DynamicObject> newMainPositionMap, Map<Long, Long> mainPositionIds, Map<Long, String> result) {
    // Pairs whose position was not loaded, because it is missing or in another department, get the
    // mismatch message under the department id.
    for (Map.Entry<Long, Long> positionIdsMap : mainPositionIds.entrySet()) {
      if (newMainPositionMap.containsKey(positionIdsMap.getValue())) {
        continue;
      }
      result.put(positionIdsMap.getKey(), ResManager.loadKDString("您输入的岗位id不存在或部门id和岗位id不匹配。", "UserServiceImpl_18", SYSTEM_TYPE, new Object[0]));
    }
  }

  /**
   * 构建新岗位实体集
   *
   * @param newPositionIdsMap 新岗位id映射
   * @param newDynamicObjects 新岗位实体集
   * @param result 结果
   */
  private void buildNewDynamicObjects(Map.Entry<Object, DynamicObject> newPositionIdsMap,
      List<DynamicObject> newDynamicObjects, Map<Long, String> result) {
    DynamicObject dptPositionObj = newPositionIdsMap.getValue();
    // Only an enabled position that is not yet main is promoted; a disabled or already-main
    // position gets a message under its department.
    if (!dptPositionObj.getBoolean(ISMAINPOSIITON)) {
      boolean enable = dptPositionObj.getBoolean(PROP_ENABLE);
      if (!enable) {
        String msg = ResManager.loadKDString("禁用的岗位不能设为主岗。", "UserServiceImpl_19", SYSTEM_TYPE, new Object[0]);
        result.put(dptPositionObj.getLong(DPT_ID), msg);
      } else {
        dptPositionObj.set(ISMAINPOSIITON, true);
        newDynamicObjects.add(dptPositionObj);
      }
    } else {
      result.put(dptPositionObj.getLong(DPT_ID), ResManager.loadKDString("您输入的岗位已为主岗。", "UserServiceImpl_20", SYSTEM_TYPE, new Object[0]));
    }
  }

  /**
   * 构建旧岗位实体集
   *
   * @param oldPositionIdsMap 老岗位id映射
   * @param oldDynamicObjects 旧岗位实体集
   * @param newDynamicObjects 新岗位实体集
   */
  private void buildOldDynamicObjects(Map.Entry<Object, DynamicObject> oldPositionIdsMap,
      List<DynamicObject> oldDynamicObjects, List<DynamicObject> newDynamicObjects) {
    // An old main position is demoted only when a new main position is being set in the same
    // department.
    for (DynamicObject dynamicObject : newDynamicObjects) {
      if (oldPositionIdsMap.getValue().getLong(DPT_ID) == dynamicObject.getLong(DPT_ID)) {
        DynamicObject dptPositionObj = oldPositionIdsMap.getValue();
        dptPositionObj.set(ISMAINPOSIITON, false);
        oldDynamicObjects.add(dptPositionObj);
      }
    }
  }

  /**
   * 根据部门id获取岗位id
   *
   * @param dptIds 部门id列表
   * @return key：部门id；value：岗位id集合。
   */
  public Map<Long, Set<Long>> getPositionIdsByDptId(List<Long> dptIds) {
    // Groups positions by department; positions without a department are skipped.
    Map<Long, Set<Long>> dptPositionMap = new HashMap<>(dptIds.size());
    QFilter idFilter = new QFilter("dpt", "in", dptIds);
    Map<Object, DynamicObject> dptPositionMaps = BusinessDataServiceHelper
        .loadFromCache(BOS_POSITION, new QFilter[]{idFilter});
    for (DynamicObject dynamicObject : dptPositionMaps.values()) {
      if (dynamicObject.get("dpt") == null) {
        continue;
      }
      Set<Long> positionIds = dptPositionMap.computeIfAbsent(dynamicObject.getLong(DPT_ID), k -> new HashSet<>(8));
      positionIds.add(dynamicObject.getLong("id"));
      dptPositionMap.put(dynamicObject.getLong(DPT_ID), positionIds);
    }
    return dptPositionMap;
  }

  /**
   * 删除指定汇报关系
   *
   * @param relationMap 汇报关系map集
   * @return 操作结果信息。
   */
  public Map<Long, Map<Long, String>> deleteReportRelation(Map<Long, Set<Long>> relationMap) {
    if (relationMap.isEmpty()) {
      return new HashMap<>(0);
    }
    Map<Long, Map<Long, String>> results = new HashMap<>(relationMap.size());
    List<DynamicObject> dynamicObjects = new ArrayList<>(relationMap.size());
    Map<Long, String> opResult = new HashMap<>(relationMap.size());
    Set<Long> ids = new HashSet<>(relationMap.size());
    // relationMap maps report type id to position ids; the query loads all combinations, then
    // keeps only rows whose position is listed under their own type.
    for (Map.Entry<Long, Set<Long>> entry : relationMap.entrySet()) {
      ids.addAll(entry.getValue());
    }
    QFilter reportTypeIdFilter = new QFilter(REPORT_TYPE_ID, "in", relationMap.keySet());
    QFilter positionIdFilter = new QFilter(POSITION_ID, "in", ids);
    Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper
        .loadFromCache(BOS_REPORT_RELATION, new QFilter[]{reportTypeIdFilter, positionIdFilter});
    for (Map.Entry<Object, DynamicObject> entry : reportRelationObjMap.entrySet()) {
      DynamicObject reportTypeObj = entry.getValue().getDynamicObject(REPORT_TYPE);
      DynamicObject positionObj = entry.getValue().getDynamicObject("position");
      if (reportTypeObj == null || positionObj == null) {
        log.error("汇报类型或岗位为null。");
      } else if (relationMap.get(reportTypeObj.getLong("id")).contains(positionObj.getLong("id"))) {
        dynamicObjects.add(entry.getValue());
      }
    }
    // Deletion results keyed by masterid are regrouped as report type, then position, then
    // message.
    execute(new HashSet<>(0), "delete", BOS_REPORT_RELATION, dynamicObjects.toArray(new DynamicObject[0]), opResult);
    for (Map.Entry<Long, String> entry : new HashMap<>(opResult).entrySet()) {
      for (DynamicObject dynamicObject : dynamicObjects) {
        if (entry.getKey().equals(dynamicObject.getLong("masterid"))) {
          results.computeIfAbsent(Long.parseLong(dynamicObject.get(REPORT_TYPE_ID).toString()), k -> new HashMap<>(8))
              .put(Long.parseLong(dynamicObject.get(POSITION_ID).toString()), entry.getValue());
        }
      }
    }
    return results;
  }

  /**
   * 新增和修改汇报关系
   *
   * @param relationList 汇报关系参数集合
   * @return 操作结果信息。
   */
  public Map<Long, String> addOrUpdateReportRelation(List<Map<String, Long>> relationList) {
    if (relationList.isEmpty()) {
      return new HashMap<>(0);
    }
    Map<Long, String> resultsMap = new HashMap<>(relationList.size());
    addOrUpdateReportRelation(relationList, resultsMap);
    return resultsMap;
  }

  /**
   * 获取上级岗位
   *
   * @param reportTypeId 汇报类型id
   * @param positionId 岗位id
   * @return 上级岗位id，汇报关系不存在时返回失败原因。
   */
  public String getSuperiorPosition(long reportTypeId, long positionId) {
    // Returns the superior position id as a string, or a text message when no relation matches, so
    // callers must tell the two apart.
    QFilter reportTypeIdFilter = new QFilter(REPORT_TYPE_ID, "=", reportTypeId);
    QFilter positionIdFilter = new QFilter(POSITION_ID, "=", positionId);
    Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper
        .loadFromCache(BOS_REPORT_RELATION, new QFilter[]{reportTypeIdFilter, positionIdFilter});
    if (reportRelationObjMap.isEmpty()) {
      return ResManager.loadKDString("汇报关系不存在。", "UserServiceImpl_21", SYSTEM_TYPE, new Object[0]);
    }
    DynamicObject dynamicObject = reportRelationObjMap.values().iterator().next();
    String superiorPosition = "0";
    if (dynamicObject != null) {
      superiorPosition = dynamicObject.getString(SUPERIORPOSITIONID);
    }
    return superiorPosition;
  }

  /**
   * 新增和修改汇报关系
   *
   * @param addOrUpdateReportRelationList 汇报关系参数集合
   * @param resultsMap 操作结果信息
   */
  private void addOrUpdateReportRelation(List<Map<String, Long>> addOrUpdateReportRelationList, Map<Long, String> resultsMap) {
    if (addOrUpdateReportRelationList.isEmpty()) {
      return;
    }
    List<DynamicObject> reportRelationObjs = new ArrayList<>(addOrUpdateReportRelationList.size());
    List<Long> idList = new ArrayList<>(addOrUpdateReportRelationList.size());
    List<Long> positionIdList = new ArrayList<>(addOrUpdateReportRelationList.size());
    List<Long> typeIdList = new ArrayList<>(addOrUpdateReportRelationList.size());
    // All referenced relation, position and type ids are collected first so each entity is loaded
    // with one cache query.
    buildIdList(idList, positionIdList, typeIdList, addOrUpdateReportRelationList);
    Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper
        .loadFromCache(BOS_REPORT_RELATION, new QFilter[]{new QFilter("id", "in", idList)});
    Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper
        .loadFromCache(BOS_POSITION, new QFilter[]{new QFilter("id", "in", positionIdList)});
    Map<Object, DynamicObject> typeObjMap = BusinessDataServiceHelper
        .loadFromCache(BOS_REPORT_TYPE, new QFilter[]{new QFilter("id", "in", typeIdList)});
    for (Map<String, Long> reportRelationMap : addOrUpdateReportRelationList) {
      // Rows naming an unknown type or position are rejected; both messages are stored under the
      // row's type id.
      if (reportRelationMap.get(TYPEID) != null && typeObjMap.get(reportRelationMap.get(TYPEID)) == null) {
        String msg = ResManager.loadKDString("该汇报类型不存在。", "UserServiceImpl_22", SYSTEM_TYPE, new Object[0]);
        resultsMap.put(reportRelationMap.get(TYPEID), msg);
        continue;
      }
      if (reportRelationMap.get(POSITIONID) != null && positionObjMap.get(reportRelationMap.get(POSITIONID)) == null) {
        String msg = ResManager.loadKDString("该岗位不存在。", "UserServiceImpl_23", SYSTEM_TYPE, new Object[0]);
        resultsMap.put(reportRelationMap.get(TYPEID), msg);
        continue;
      }
      // Rows without id create a relation; rows with id update the loaded one, or a new object
      // when that id was not found.
      if (reportRelationMap.get("id") == null) {
        buildReportRelationObjs(null, reportRelationMap, reportRelationObjs, positionObjMap, typeObjMap);
      } else {
        long id = reportRelationMap.get("id");
        DynamicObject reportRelationObj = reportRelationObjMap.get(id);
        buildReportRelationObjs(reportRelationObj, reportRelationMap, reportRelationObjs, positionObjMap, typeObjMap);
      }
    }
    execute(new HashSet<>(0), "save", BOS_REPORT_RELATION, reportRelationObjs.toArray(new DynamicObject[0]), resultsMap);
  }

  /**
   * 构建ID集
   *
   * @param idList 汇报关系id集
   * @param positionIdList 岗位id集
   * @param typeIdList 汇报类型id集
   * @param addOrUpdateReportRelationList 汇报关系参数集合
   */
  private void buildIdList(List<Long> idList, List<Long> positionIdList, List<Long> typeIdList, List<Map<String, Long>> addOrUpdateReportRelationList) {
    // Superior position ids also go into positionIdList, so buildReportRelationObjs can resolve
    // them from positionObjMap.
    for (Map<String, Long> reportRelationMap : addOrUpdateReportRelationList) {
      if (reportRelationMap.get(POSITIONID) != null) {
        positionIdList.add(reportRelationMap.get(POSITIONID));
      }
      if (reportRelationMap.get(SUPPOSITIONID) != null) {
        positionIdList.add(reportRelationMap.get(SUPPOSITIONID));
      }
      if (reportRelationMap.get(TYPEID) != null) {
        typeIdList.add(reportRelationMap.get(TYPEID));
      }
      if (reportRelationMap.get("id") == null) {
        continue;
      }
      long id = reportRelationMap.get("id");
      idList.add(id);
    }
  }

  /**
   * 构建汇报关系信息
   *
   * @param reportRelationObj 汇报关系实体
   * @param reportRelationMap 汇报关系基础信息
   * @param reportRelationObjs 汇报关系实体集
   * @param positionObjMap 岗位实体map
   * @param typeObjMap 汇报关系类型实体map
   */
  private void buildReportRelationObjs(DynamicObject reportRelationObj, Map<String, Long> reportRelationMap,
      List<DynamicObject> reportRelationObjs, Map<Object, DynamicObject> positionObjMap, Map<Object, DynamicObject> typeObjMap) {
    if (reportRelationObj == null) {
      reportRelationObj = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
    }
    // id and masterid are both set to the supplied id.
    if (reportRelationMap.get("id") != null) {
      reportRelationObj.set("id", reportRelationMap.get("id"));
      reportRelationObj.set("masterid", reportRelationMap.get("id"));
    }
    // Long compared with long unboxes, so these compare id values; a reference is replaced only
    // when it changes.
    if (reportRelationMap.get(TYPEID) != null && reportRelationMap.get(TYPEID) != reportRelationObj.getLong(REPORT_TYPE_ID)) {
      reportRelationObj.set(REPORT_TYPE, typeObjMap.get(reportRelationMap.get(TYPEID)));
    }
    if (reportRelationMap.get(POSITIONID) != null && reportRelationMap.get(POSITIONID) != reportRelationObj.getLong(POSITION_ID)) {
      reportRelationObj.set("position", positionObjMap.get(reportRelationMap.get(POSITIONID)));
    }
    if (reportRelationMap.get(SUPPOSITIONID) != null && reportRelationMap.get(SUPPOSITIONID) != reportRelationObj.getLong(SUPERIORPOSITIONID)) {
      reportRelationObj.set(SUPPOSITION, positionObjMap.get(reportRelationMap.get(SUPPOSITIONID)));
    }
    reportRelationObjs.add(reportRelationObj);
  }

  public void changePsw(List<UserParam> userParamList) {
    if (CollectionUtils.isEmpty(userParamList)) {
      return;
    }
    // Users with id 0 fail with message M00002; the rest are keyed by id for changePsw(Map), which
    // removes every user it loads.
    Map<Long, UserParam> userParamMap = new HashMap<>(userParamList.size());
    for (UserParam userParam : userParamList) {
      if (userParam.getId() == 0) {// id不能为空
        userParam.setSuccess(false);
        userParam.setMsg(BaseMessage.getMessage("M00002"));
        continue;
      }
      userParamMap.put(userParam.getId(), userParam);
    }
    if (userParamMap.isEmpty()) {
      return;
    }

    changePsw(userParamMap);

    // Entries still in the map were not found in bos_user, so each gets the M00062 message.
    for (Map.Entry<Long, UserParam> entry : userParamMap.entrySet()) {
      UserServiceUtils.genErrorMsg(entry.getValue(), BaseMessage.getMessage("M00062"));
    }
  }

  private void changePsw(Map<Long, UserParam> userParamMap) {
    // Only password-related fields are loaded, and the whole array is saved once at the end,
    // including users skipped for an old-password error, whose objects were not changed.
    String selectFields = "id,password,pswhisstr,psweffectivedate,islocked,errcount,modifier,modifytime";
    QFilter[] filters = {new QFilter("id", "in", userParamMap.keySet())};
    DynamicObject[] userObjArr = BusinessDataServiceHelper
        .load("bos_user", selectFields, filters);
    if (userObjArr == null || userObjArr.length == 0) {
      return;
    }
    long currUserId = RequestContext.get().getCurrUserId();
    java.util.Date currentDate = new java.util.Date();

    // Whether the current user is an administrator or a cosmic user is computed at most once per
    // call, and only when a blank old password is met.
    Boolean checkAdminUser = null;
    for (DynamicObject userObj : userObjArr) {
      long userId = userObj.getLong("id");
      UserParam userParam = userParamMap.remove(userId);
      Map<String, Object> dataMap = userParam.getDataMap();
      if (dataMap == null) {
        dataMap = new HashMap<>(0);
      }

      Object oldPsw = dataMap.get("oldPsw");
      if (StringUtils.isBlank(oldPsw)) {// 没有填旧密码时，只有超管才允许不填旧密码
        if (checkAdminUser == null) {// 避免多次检查管理员
          checkAdminUser = PermissionServiceHelper.isAdminUser(currUserId)
              || PermCommonUtil.isCosmicUser(currUserId);
        }
        if (!checkAdminUser) {// 非管理员必须填写旧密码
          UserServiceUtils.genErrorMsg(userParam,
              ResManager
                  .loadKDString("旧密码不能为空。", "UserServiceImpl_24", SYSTEM_TYPE, new Object[0]));
          continue;
        }
      } else if (!validateOldPsw(userParam, oldPsw.toString(),
          userObj.getString("password"))) {// 密码校验
        continue;
      }

      // A blank new password resets to the tenant's default encrypted password; otherwise the new
      // password is salted with the user id before storing.
      Object newPsw = dataMap.get("newPsw");
      String newPswStr;
      if (StringUtils.isBlank(newPsw)) {// 新密码为空时，使用默认密码
        newPswStr = getUserDefaultPsw();
      } else {
        newPswStr = PasswordEncryptUtil.getEncryptePasswordWithSalt(newPsw.toString(),
			PasswordEncryptUtil.getCorrectUserIDSalt(String.valueOf(userId)));
      }
      userObj.set("password", newPswStr);
      // pswhisstr is a comma-separated history of at most 10 stored passwords. Example: with 10
      // entries a..j, blanking the first and joining gives ",b,...,j", substring(1) drops the
      // comma, and appending the new one keeps 10.
      String pswHisStr = userObj.getString(PSWHISSTR);
      if (StringUtils.isBlank(pswHisStr)) {
        userObj.set(PSWHISSTR, newPswStr);
      } else {
        String[] pswHisStrArr = pswHisStr.split(",");
        if (pswHisStrArr.length >= 10) {// 不能超过10个
          pswHisStrArr[0] = "";
          pswHisStr = String.join(",", pswHisStrArr).substring(1);
        }
        userObj.set(PSWHISSTR, pswHisStr + "," + newPswStr);
      }
      // A successful change resets the lock flag and error count and stamps the effective date,
      // modifier and modify time.
      userObj.set("psweffectivedate", currentDate);
      userObj.set("islocked", "0");
      userObj.set("errcount", 0);
      userObj.set("modifier", currUserId);
      userObj.set("modifytime", currentDate);
    }
    // 保存密码
    SaveServiceHelper.save(userObjArr);
  }


  /**
   * Accepts the old password when it equals the stored value as plain text, passes the salted
   * check with the user-id salt, or matches after EncryptUtils.encryptPSW; otherwise an error is
   * set on userParam.
   */
  private boolean validateOldPsw(UserParam userParam, String oldPsw, String dbPsw) {
    if (Objects.equals(dbPsw, oldPsw)) {// 明文密码
      return true;
    }

    // 加密密码（对旧密码进行加密后进行对比）
    if (PasswordEncryptUtil.checkPasswordWithSalt(
        PasswordEncryptUtil.getCorrectUserIDSalt(String.valueOf(userParam.getId())), oldPsw,
        dbPsw)) {
      return true;
    }

    // 旧加密密码
    String oldPswStr = EncryptUtils.encryptPSW(oldPsw);
    if (Objects.equals(dbPsw, oldPswStr)) {
      return true;
    }

    UserServiceUtils.genErrorMsg(userParam,
        ResManager.loadKDString("旧密码错误，请重新输入。", "UserServiceImpl_25",
            SYSTEM_TYPE, new Object[0]));
    return false;
  }

  @Override
  public Set<Long> getDepartmentIncludeSuperior(long userId) {
    // Each segment of each job's structure longnumber, split on the configured separator (split
    // treats it as a regular expression), is treated as an org number, so the result holds the
    // user's departments and all their ancestors.
    Set<Long> orgIds = new HashSet<>();
    QFilter userFilter = new QFilter("user", "=", userId);
    QFilter[] filters = {userFilter};
    Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper
        .loadFromCache("bos_userposition", "orgstructure", filters);
    if (CollectionUtils.isEmpty(positionObjMap)) {
      return orgIds;
    }
    List<String> orgNumbers = new ArrayList<>();
    String[] numberArr;
    DynamicObject structureObj;
    String longNumber;
    OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
    String longNumberSep = orgSeparation.getLongNumberSep();
    for (Map.Entry<Object, DynamicObject> entry : positionObjMap.entrySet()) {
      structureObj = entry.getValue().getDynamicObject("orgstructure");
      if (structureObj == null) {
        continue;
      }
      longNumber = structureObj.getString("longnumber");
      if (StringUtils.isBlank(longNumber)) {
        continue;
      }
      numberArr = longNumber.split(longNumberSep);
      for (String number : numberArr) {
        orgNumbers.add(number);
      }
    }
    if (orgNumbers.isEmpty()) {
      return orgIds;
    }
    // Org numbers are resolved to ids in bos_org and collected into a set, so ancestors shared by
    // several jobs appear once.
    QFilter numberFilter = new QFilter("number", "in", orgNumbers);
    filters = new QFilter[]{numberFilter};
    try (DataSet dataSet = QueryServiceHelper
        .queryDataSet("UserServiceImpl.getDepartmentIncludeSuperior",
            "bos_org", "id", filters, "")) {
      for (Row row : dataSet) {
        orgIds.add(row.getLong("id"));
      }
    }
    return orgIds;
  }

  public Map<Long, List<Long>> getUserDepartments(List<Long> userIds,
      boolean onlyMainJob, boolean onlyInCharge) {
    if (CollectionUtils.isEmpty(userIds)) {
      return new HashMap<>(0);
    }
    // onlyMainJob keeps non part-time rows and onlyInCharge keeps in-charge rows; each user maps
    // to its departments, one entry per matching job row.
    QFilter userFilter = new QFilter("user", "in", userIds);
    if (onlyMainJob) {
      userFilter = userFilter.and(new QFilter("ispartjob", "=", false));
    }
    if (onlyInCharge) {
      userFilter = userFilter.and(new QFilter("isincharge", "=", true));
    }
    QFilter[] filters = {userFilter};
    String selectFields = "user,org";
    Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", selectFields, filters);
    if (CollectionUtils.isEmpty(positionObjMap)) {
      return new HashMap<>(0);
    }
    Map<Long, List<Long>> userDptMap = new HashMap<>(userIds.size());
    for (Map.Entry<Object, DynamicObject> entry : positionObjMap.entrySet()) {
      DynamicObject positionObj = entry.getValue();
      DynamicObject userObj = positionObj.getDynamicObject("user");
      DynamicObject orgObj = positionObj.getDynamicObject("org");
      if (userObj == null || orgObj == null) {
        continue;
      }
      userDptMap.computeIfAbsent(userObj.getLong("id"), v -> new ArrayList<>(16))
      .add(orgObj.getLong("id"));
    }
    return userDptMap;
  }

}
