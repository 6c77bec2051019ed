/*
 * Turns a batch of UserParam requests into bos_user objects and saves them with a single "save"
 * operation. save first loads, in one query, every existing user whose request carries a non-zero
 * ID. It then runs each request through parseUserParam, which reuses the loaded object for an
 * update or builds a new one with a fresh ID for an insert, copies the data map onto it, and fills
 * defaults, audit fields and the user type. Rows under "entryentity" get their department,
 * superior and post resolved by number, ID or object, using lookup caches in one UserObjParam
 * shared by the whole call. Rejected requests get an error and are left out of the save.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.UserServiceUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>Title:用户管理</p>
 */
public class UserSaveServiceImpl {

  private static Log log = LogFactory.getLog(UserSaveServiceImpl.class);

  private static final String POST = "post";
  private static final String BOS_POSITION = "bos_position";
  private static final String SOURCES = "sources";

  /**
   * The batch as given by the caller; when it is null or empty, save logs and returns without
   * touching the database.
   */
  private List<UserParam> userList;

  //用户类型数据框架缓存
  private Map<Object, DynamicObject> userTypeMap;

  public UserSaveServiceImpl(List<UserParam> userList) {
    this.userList = userList;
  }

  /**
   * After the operation runs, the result and the map from saved user ID to request are passed to
   * UserServiceUtils.genOperationResult.
   */
  public void save() {
    if (Utils.isListEmpty(userList)) {
      log.info("参数不能为空");
      return;
    }

    int count = userList.size();

    //查询已经存在的用户
    List<Long> userIds = new ArrayList<>(count);
    // A zero ID marks a new user, so only non-zero IDs are looked up.
    for (UserParam userParam : userList) {
      long id = userParam.getId();
      if (id != 0) {
        userIds.add(id);
      }
    }
    // IDs that are not found are simply absent from the map, and getUserDynamicObject turns that
    // absence into an error for that request.
    Map<Long, DynamicObject> userObjMap = getUserFromDatabase(userIds);
    List<DynamicObject> userObjList = new ArrayList<>(count);
    Map<Long, UserParam> userParamMap = new HashMap<>(count);

    ORM orm = ORM.create();
    DynamicObject userObj = null;
    // One instance serves the whole batch, so every user shares the same timestamps, operator and
    // number lookup caches.
    UserObjParam userObjParam = new UserObjParam();
    for (UserParam userParam : userList) {
      userObj = parseUserParam(userParam, userObjParam, userObjMap, orm);
      // Null means the request was rejected and its error is already recorded on the UserParam.
      if (userObj == null) {
        continue;
      }
      userObjList.add(userObj);
      // Keyed by the final ID, including IDs generated for new users; if two requests share an ID,
      // both objects are saved but the map keeps only the later request.
      userParamMap.put(userObj.getLong("id"), userParam);
    }

    //没有需要保存的用户
    if (userObjList.isEmpty()) {
      // Nothing is saved, and genOperationResult is not called at all.
      return;
    }

    OperateOption operateOption = OperateOption.create();
    // Only the first request with a non-null "sources" value sets it for the whole batch;
    // parseUserParam skips this key as a field.
    for (UserParam userParam : userList) {
      Map<String, Object> dataMap = userParam.getDataMap();
      if (dataMap != null && dataMap.get(SOURCES) != null) {
        operateOption.setVariableValue(SOURCES, dataMap.get(SOURCES).toString());
        break;
      }
    }
    // These flags are passed to the operation as the string "true".
    operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
    operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
    operateOption.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(Boolean.TRUE));

    OperationResult opResult = OperationServiceHelper.executeOperate("save",
        "bos_user", userObjList.toArray(new DynamicObject[userObjList.size()]), operateOption);
    UserServiceUtils.genOperationResult(opResult, userParamMap);
  }

  /**
   * 解析用户参数
   * @param userParam 用户参数
   * @param userObjParam 用户参数解析需要的其他信息对象
   * @param userObjMap 已经存在用户对象实例
   * @param orm ID生成器
   * @return 返回不为null时保存用户
   */
  private DynamicObject parseUserParam(UserParam userParam, UserObjParam userObjParam, Map<Long, DynamicObject> userObjMap, ORM orm) {
    // An empty map is rejected before any object is created, so no ID is generated for it.
    Map<String, Object> dataMap = userParam.getDataMap();
    if (dataMap == null || dataMap.isEmpty()) {
      UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员信息不能为空", "UserSaveServiceImpl_0", "bos-mservice-permission", new Object[0]));
      return null;
    }
    DynamicObject userObj = getUserDynamicObject(userParam, userObjMap, orm);
    //参数有误，生成错误消息，直接返回
    if (userObj == null) {
      return userObj;
    }
    // Decided from the request ID, not the object: a user given a customUserId has a non-zero
    // object ID but still counts as an add.
    boolean isAdd = userParam.getId() == 0;
    // Keys not handled specially are set directly, so every key must name a bos_user property.
    for (Map.Entry<String, Object> userEntry : dataMap.entrySet()) {
      String proName = userEntry.getKey();
      Object proValue = userEntry.getValue();
      // sources属性作为操作参数传递，此处跳过
      if (SOURCES.equals(proName)) {
        continue;
      }
      // 人员-岗位
      if ("entryentity".equals(proName)) {
        parseUserPositionParam(userObjParam, userObj, proValue);
      } else if ("birthday".equals(proName)) {
        // A blank value is stored unchanged; a string such as "1990-05-01" is parsed with the
        // pattern yyyy-MM-dd; any other type, such as a Date, is stored as given.
        if (StringUtils.isBlank(proValue)) {
          userObj.set(proName, proValue);
        } else if (proValue instanceof String){
          userObj.set(proName, Utils.strToDate(proValue.toString(), "yyyy-MM-dd"));
        } else {
          userObj.set(proName, proValue);
        }
      } else {
        userObj.set(proName, proValue);
      }
    }
    // Runs after the copy, so startdate, enddate and usertype only fill keys missing from the map,
    // while enable and status always overwrite whatever the map gave for a new user.
    if (isAdd) {
      //用户类型
      if (!dataMap.containsKey("usertype")) {
        userObj.set("usertype", "1");
      }

      //是否启用
      userObj.set("enable", "1");
      //生效状态
      userObj.set("status", "C");
      // 未指定生效日期、失效日期时使用默认值
      if (!dataMap.containsKey("startdate")) {
        userObj.set("startdate", userObjParam.getToday());
      }
      if (!dataMap.containsKey("enddate")) {
        userObj.set("enddate", userObjParam.getEndDate());
      }
      userObj.set("creator", userObjParam.getUserId());
      userObj.set("createtime", userObjParam.getCurrentDate());
    } else {
      // Updates leave creator and createtime as they were loaded.
      userObj.set("modifier", userObjParam.getUserId());
      userObj.set("modifytime", userObjParam.getCurrentDate());
    }
    // 解析用户类型时，需要将类型打入缓存
    parseUserType(dataMap, userObj);
    return userObj;
  }

  /**
   * All user types are loaded on the first call and reused for every later user handled by this
   * instance.
   */
  private void parseUserType(Map<String, Object> dataMap, DynamicObject userObj) {
    if (userTypeMap == null) {
      userTypeMap = UserUtils.getAllUserType();
    }
    if (dataMap.containsKey("usertypes")) {
      userObj.set("usertypes", dataMap.get("usertypes"));
    }
    UserUtils.parseUserType(userObj, userTypeMap);
  }

  /**
   * 解析用户岗位信息参数
   * @param userObjParam 用户参数解析需要的其他信息对象
   */
  private void parseUserPositionParam(UserObjParam userObjParam, DynamicObject userObj, Object proValue) {
    // Anything that is not a list is ignored; an empty list also returns before the clear, so an
    // update keeps its existing rows, while a non-empty list replaces them all.
    if (proValue == null || !(proValue instanceof List)) {
      return;
    }
    List<Map<String, Object>> positionList = (List<Map<String, Object>>) proValue;
    if (positionList.isEmpty()) {
      return;
    }
    DynamicObjectCollection posCol = userObj.getDynamicObjectCollection("entryentity");
    posCol.clear();
    // Main-job rows get seq 1 and part-time rows are numbered from 2 in list order; for rows
    // [main, part, part] the result is 1, 2, 3, and two main rows would both get 1.
    int partJobSeq = 2;
    DynamicObjectType entityType = posCol.getDynamicObjectType();
    for (Map<String, Object> posMap : positionList) {
      DynamicObject userEntity = new DynamicObject(entityType);
      // 逐个属性赋值，对部分属性需要根据不同的类型查询实际值
      for (Map.Entry<String, Object> posEntry : posMap.entrySet()) {
        String posProName = posEntry.getKey();
        Object posProValue = posEntry.getValue();
        // A blank value is set directly, skipping any lookup.
        if (StringUtils.isBlank(posProValue)) {
          userEntity.set(posProName, posProValue);
          continue;
        }
        // 部门
        if ("dpt".equals(posProName)) {
          parseUserDepartmentParam(userObjParam, userEntity, posProValue);
        } else if ("superior".equals(posProName)) {
          // 直接上级
          parseUserSuperiorParam(userObjParam, userEntity, posProValue);
        } else if (POST.equals(posProName)) {
          parseUserPostParam(userObjParam, userEntity, posProValue);
        } else {
          // 其他属性直接赋值，不需要解析
          userEntity.set(posProName, posProValue);
        }
      }
      // Read only after every key has been set, so the position of "ispartjob" within the row map
      // does not matter.
      if (userEntity.getBoolean("ispartjob")) {
        userEntity.set("seq", partJobSeq++);
      } else {
        userEntity.set("seq", 1);
      }
      posCol.add(userEntity);
    }
  }

  /**
   * Takes a map with a "number" key, a Long, Integer or String ID, or a ready DynamicObject; for
   * any other type post is not set, and an ID that cannot be found sets null after logging.
   */
  private void parseUserPostParam(UserObjParam userObjParam, DynamicObject userEntity,
      Object posProValue) {
    if (posProValue instanceof Map) {
      Map<String, Object> postMap = (Map<String, Object>) posProValue;
      Object number = postMap.get("number");
      userEntity.set(POST, getPostDynamicObjectByNumber(userObjParam, number));
    } else if (posProValue instanceof Long || posProValue instanceof Integer
      || posProValue instanceof String) {
      DynamicObject postObj = BusinessDataServiceHelper.loadSingleFromCache(posProValue,
          BOS_POSITION);
      if (postObj == null) {
        log.info(posProValue + "：根据ID从缓存查询人员岗位信息失败。");
      }
      userEntity.set(POST, postObj);
    } else if (posProValue instanceof DynamicObject) {
      userEntity.set(POST, posProValue);
    }
  }

  /**
   * Lookups are cached by number.toString(), so the Integer 100 and the string "100" share one
   * entry.
   */
  private DynamicObject getPostDynamicObjectByNumber(UserObjParam userObjParam, Object number) {
    if (StringUtils.isBlank(number)) {
      return null;
    }
    Map<String, DynamicObject> postNumberMap = userObjParam.getPostNumberMap();
    DynamicObject postObj = postNumberMap.get(number.toString());
    if (postObj != null) {
      return postObj;
    }

    QFilter numberFilter = new QFilter("number", "=", number);
    QFilter[] filters = { numberFilter };
    // 查询岗位
    postObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_POSITION, filters);
    if (postObj == null) {
      log.info(number + "：根据编码从缓存查询岗位信息失败。");
    }

    // A miss is stored as null, but the null check above treats it as absent, so a missing number
    // is queried again each time it appears.
    postNumberMap.put(number.toString(), postObj);
    return postObj;
  }

  /**
   * Same three input forms as the post, resolved against bos_user.
   */
  private void parseUserSuperiorParam(UserObjParam userObjParam, DynamicObject userEntity,
      Object posProValue) {
    if (posProValue instanceof Map) {
      Map<String, Object> dptMap = (Map<String, Object>) posProValue;
      Object number = dptMap.get("number");
      userEntity.set("superior", getUserDynamicObjectByNumber(userObjParam, number));
    } else if (posProValue instanceof Long || posProValue instanceof Integer
      || posProValue instanceof String) {
      DynamicObject superiorObj = BusinessDataServiceHelper.loadSingleFromCache(posProValue,
          "bos_user");
      if (superiorObj == null) {
        log.info(posProValue + "：根据ID从缓存查询人员信息失败。");
      }
      userEntity.set("superior", superiorObj);
    } else if (posProValue instanceof DynamicObject) {
      userEntity.set("superior", posProValue);
    }
  }

  /**
   * Same caching as the post lookup, using the user number cache; misses are queried again.
   */
  private DynamicObject getUserDynamicObjectByNumber(UserObjParam userObjParam, Object number) {
    if (StringUtils.isBlank(number)) {
      return null;
    }
    Map<String, DynamicObject> userNumberMap = userObjParam.getUserNumberMap();
    DynamicObject userObj = userNumberMap.get(number.toString());
    if (userObj != null) {
      return userObj;
    }

    QFilter numberFilter = new QFilter("number", "=", number);
    QFilter[] filters = { numberFilter };
    // 查询人员
    userObj = BusinessDataServiceHelper
        .loadSingleFromCache("bos_user", filters);
    if (userObj == null) {
      log.info(number + "：根据编码从缓存查询人员信息失败。");
    }

    userNumberMap.put(number.toString(), userObj);
    return userObj;
  }

  /**
   * Unlike post and superior, the ID form goes through Long.valueOf, so a non-numeric string
   * throws NumberFormatException.
   */
  private void parseUserDepartmentParam(UserObjParam userObjParam, DynamicObject userEntity,
      Object posProValue) {
    if (posProValue instanceof Map) {
      Map<String, Object> dptMap = (Map<String, Object>) posProValue;
      Object number = dptMap.get("number");
      userEntity.set("dpt", getOrgDynamicObjectByNumber(userObjParam, number));
    } else if (posProValue instanceof Long || posProValue instanceof Integer
      || posProValue instanceof String) {
      DynamicObject orgObj = BusinessDataServiceHelper
          .loadSingleFromCache(Long.valueOf(posProValue.toString()), "bos_org");
      if (orgObj == null) {
        log.info(posProValue + "：根据ID从缓存查询人员信息失败。");
      }
      userEntity.set("dpt", orgObj);
    } else if (posProValue instanceof DynamicObject) {
      userEntity.set("dpt", posProValue);
    }
  }

  /**
   * Same caching as the post lookup, against bos_org.
   */
  private DynamicObject getOrgDynamicObjectByNumber(UserObjParam userObjParam, Object number) {
    if (StringUtils.isBlank(number)) {
      return null;
    }
    Map<String, DynamicObject> orgNumberMap = userObjParam.getOrgNumberMap();
    DynamicObject orgObj = orgNumberMap.get(number.toString());
    if (orgObj != null) {
      return orgObj;
    }

    QFilter numberFilter = new QFilter("number", "=", number);
    QFilter[] filters = { numberFilter };
    // 查询组织
    orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", filters);
    if (orgObj == null) {
      log.info(number + "：根据编码从缓存查询人员信息失败。");
    }

    orgNumberMap.put(number.toString(), orgObj);
    return orgObj;
  }

  /**
   * An insert takes customUserId as its ID when it is non-zero and otherwise generates one; an
   * update whose ID was not preloaded records an error ending in that ID and returns null.
   */
  private DynamicObject getUserDynamicObject(UserParam userParam, Map<Long, DynamicObject> userObjMap,
      ORM orm) {
    DynamicObject userObj = null;
    long id = userParam.getId();
    // ID = 0 时表示新增
    if (id == 0) {
      userObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
      //自定义ID为0时生成默认ID
      long customUserId = userParam.getCustomUserId();
      if (customUserId == 0) {
        id = orm.genLongId("bos_user");
      } else {
        id = customUserId;
      }
      userObj.set("id", id);
    } else {
      // ID != 0 时表示修改
      userObj = userObjMap.get(id);
      //修改时，ID有误或ID对应人员已经删除
      if (userObj == null) {
        UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员信息已不存在，ID：", "UserSaveServiceImpl_1",
            "bos-mservice-permission", new Object[0]) + id);
      }
    }
    return userObj;
  }

  /**
   * Returns an empty map without querying when there are no IDs.
   */
  private Map<Long, DynamicObject> getUserFromDatabase(List<Long> userIds) {
    int userCount = userIds.size();
    Map<Long, DynamicObject> userObjMap = new HashMap<>(userCount);
    if (userCount == 0) {
      return userObjMap;
    }
    MainEntityType userType = EntityMetadataCache
        .getDataEntityType("bos_user");
    DynamicObject[] dbUserArr = BusinessDataServiceHelper
        .load(userIds.toArray(new Long[userIds.size()]), userType);
    if (dbUserArr != null) {
      for (DynamicObject dbUser : dbUserArr) {
        userObjMap.put(dbUser.getLong("id"), dbUser);
      }
    }
    return userObjMap;
  }

  /**
   * Per-call state: the dates and the operator are captured when the object is built, and the
   * three number caches fill up as rows are parsed.
   */
  private static class UserObjParam {

    /**
     * today is the default startdate, while currentDate holds the full current time used for
     * createtime and modifytime.
     */
    private final Date today = Utils.getDate(0);
    private final Date currentDate = Calendar.getInstance().getTime();
    private final Date endDate = Utils.getEndDate();
    /**
     * Read from RequestContext at construction, so a request context must exist when save runs.
     */
    private final String userId = RequestContext.get().getUserId();

    private Map<String, DynamicObject> orgNumberMap = new HashMap<>();
    private Map<String, DynamicObject> userNumberMap = new HashMap<>();
    private Map<String, DynamicObject> postNumberMap = new HashMap<>();

    public Date getToday() {
      return today;
    }

    public Date getCurrentDate() {
      return currentDate;
    }

    public Date getEndDate() {
      return endDate;
    }

    public String getUserId() {
      return userId;
    }

    public Map<String, DynamicObject> getOrgNumberMap() {
      return orgNumberMap;
    }

    public Map<String, DynamicObject> getUserNumberMap() {
      return userNumberMap;
    }

    public Map<String, DynamicObject> getPostNumberMap() {
      return postNumberMap;
    }

    public void setUserNumberMap(Map<String, DynamicObject> userNumberMap) {
      this.userNumberMap = userNumberMap;
    }

  }

}
