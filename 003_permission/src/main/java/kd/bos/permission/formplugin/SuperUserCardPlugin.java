/*
 * Card form that lists super users as entry rows and lets authorised users add or delete them.
 * loadSuperUserCard fills the entry from perm_superuser records and stores their ids in the page
 * cache under "ids", in the same order as the rows. afterDeleteRow uses a row's index to find the
 * record to delete. The search box builds an OR of like filters and caches it, so the list can be
 * reloaded with the same filter after the add dialog closes. Delete rights are checked in
 * beforeClick and add rights in click. Opening is refused when PermCommonUtil reports a message.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 全功能用户操作类
 * 
 * 
 *
 */
public class SuperUserCardPlugin extends AbstractBillPlugIn
  implements ClickListener, SearchEnterListener
{
  /**
   * Page-cache key for the last search filter, stored in serialized form and read back in
   * closedCallBack.
   */
  public static final String SUPER_CARD_SEARCH_FILTER = "superCardSearchFilter";
  private static final String PROP_ENTRYENTITY = "entryentity";
  private static final String PERM_SUPERUSER_ENTITY = "perm_superuser";
  private static final String SYSTEM_TYPE = "bos-permission-formplugin";
  private static final String FORM_SUPERUSERCARD="perm_superusercard";

  private static final Log logger = LogFactory.getLog(SuperUserCardPlugin.class);

  public void initialize()
  {
    addClickListeners(new String[] { "del_superuser", "btn_new", "usercard_add" });
  }

  public void registerListener(EventObject e)
  {
    super.registerListener(e);

    Search s = (Search)getControl("searchap");
    s.addEnterListener(this);
  }

  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
  {
    super.afterDoOperation(afterDoOperationEventArgs);
    if (afterDoOperationEventArgs.getOperateKey().equals("deleteentry")) {
      getView().showSuccessNotification(ResManager.loadKDString("“全功能用户”删除成功。", "SuperUserCardPlugin_0", "bos-permission-formplugin", new Object[0]));
      CacheMrg.clearAllCache();
    }
  }

  public void afterCreateNewData(EventObject e)
  {
    loadSuperUserCard(null);
  }

  private void loadSuperUserCard(QFilter[] filters) {
    IDataModel model = getModel();
    // Old rows are cleared first, so every load, including an empty one, replaces the whole list.
    model.deleteEntryData("entryentity");

    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_superuser", "user", filters);
    List ids = new ArrayList(8);
    if ((null == dynamicObjects) || (0 == dynamicObjects.length)) {
      // On an empty result an empty id list is cached and the cleared entry is left as it is.
      getPageCache().put("ids", SerializationUtils.toJsonString(ids));
      return;
    }

    // Rows are sorted by the user's simple pinyin, and a missing value becomes a single space so
    // that user sorts ahead of letters and digits.
    List<DynamicObject> collect = (List<DynamicObject>)Arrays.stream(dynamicObjects).sorted(Comparator.comparing(x -> StringUtils.isEmpty(x.getString("user.simplepinyin")) ? " " : x.getString("user.simplepinyin"))).collect(Collectors.toList());

    getModel().beginInit();
    TableValueSetter vs = new TableValueSetter(new String[] { "useravatarfield", "userfield", "userfnumber" });
    for (DynamicObject superUser : collect) {
      DynamicObject user = superUser.getDynamicObject("user");
      // Records without a user get no row and no id, so the index of each cached id stays equal to
      // its row index.
      if (null == user) {
        continue;
      }
      ids.add(superUser.getString("id"));
      vs.addRow(new Object[] { user.get("picturefield"), user.get("name"), user.get("number") });
    }
    ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", vs);

    getModel().endInit();
    getView().updateView("entryentity");
    getPageCache().putBigObject("ids", SerializationUtils.toJsonString(ids));
  }

  public void click(EventObject evt)
  {
    super.click(evt);
    String key = ((Control)evt.getSource()).getKey();

    long curUserId = RequestContext.get().getCurrUserId();
    if (("btn_new".equalsIgnoreCase(key)) || ("usercard_add".equalsIgnoreCase(key))) {
      // Adding is allowed for an admin user of type "10" or for anyone holding the given
      // permission item on this card; otherwise a tip is shown for 2000 ms.
      boolean hasPermission = PermissionServiceHelper.checkPermission(curUserId, null, "perm_superusercard", "47156aff000000ac");
      boolean isSuperAdminUser = PermissionServiceHelper.isAdminUser(curUserId, "10");
      if ((!isSuperAdminUser) && (!hasPermission))
        getView().showTipNotification(ResManager.loadKDString("没有操作权限!", "SuperUserCardPlugin_1", "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
      else {
        showCardAdd(null);
      }
    }
  }

  public void beforeClick(BeforeClickEvent evt) {
    String key = ((Control)evt.getSource()).getKey();
    if ("del_superuser".equalsIgnoreCase(key)) {
      long curUserId = RequestContext.get().getCurrUserId();

      // Deleting requires both conditions, unlike adding. Cancelling here stops the row delete, so
      // afterDeleteRow never runs.
      boolean isVirtualType = PermissionServiceHelper.isAdminUser(curUserId, "10");
      boolean canDelSuperUser = PermissionServiceHelper.checkPermission(curUserId, "83bfebc8000037ac", "perm_superusercard", "4715e1f1000000ac");
      boolean canUse = (isVirtualType) && (canDelSuperUser);
      if (!canUse) {
        getView().showTipNotification(ResManager.loadKDString("没有操作权限!", "SuperUserCardPlugin_1", "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));

        evt.setCancel(true);
      }
    }
  }

  public void afterDeleteRow(AfterDeleteRowEventArgs e)
  {
    super.afterDeleteRow(e);
    // Only the first deleted row is handled. Removing its id from the cached list keeps later ids
    // aligned with the rows, which have shifted up by one.
    int i = e.getRowIndexs()[0];
    List ids = (List)SerializationUtils.fromJsonString(getPageCache().getBigObject("ids"), ArrayList.class);
    Object id = ids.remove(i);
    // The user reference is read before the record is deleted, because it is needed afterwards for
    // the log text and for the form-rights notice.
    DynamicObject user = BusinessDataServiceHelper.loadSingle(id, "perm_superuser")
      .getDynamicObject("user");

    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("perm_superuser"), new Object[] { id });
    if (user != null) {
      Object toDeleteId = user.getPkValue();
      String strToDeleteId = toDeleteId.toString();
      // The user key is turned into a Long through its string form, for the user id list passed to
      // cancelShowFormRights.
      Long tempToDelId = Long.valueOf(Long.parseLong(strToDeleteId));

      CacheMrg.clearAllCache();
      PermFormCommonUtil.addLog(ResManager.loadKDString("删除全功能用户", "SuperUserCardPlugin_2", "bos-permission-formplugin", new Object[0]), ResManager.loadKDString("删除全功能用户：", "SuperUserCardPlugin_6", "bos-permission-formplugin", new Object[0]) + user.getString("name") + "(id = " + user
        .getString("id") + ")" + ResManager.loadKDString(" 成功", "SuperUserCardPlugin_4", "bos-permission-formplugin", new Object[0]), "perm_superuser");
      if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
        try {
          List userIds = new ArrayList(10);
          userIds.add(tempToDelId);
          FormConfigFactory.cancelShowFormRights(userIds);
        } catch (Exception exception) {
          // A failure to revoke form rights is only logged, and the rest of the delete still
          // completes.
          logger.error("[clearDynamicCache]清除领域缓存异常", exception);
        }
      }

    }

    // The shortened list is written back, so the next delete still maps indexes to the right
    // records.
    getPageCache().putBigObject("ids", SerializationUtils.toJsonString(ids));
  }

  private void showCardAdd(Object pkValue) {
    BaseShowParameter param = new BaseShowParameter();
    param.getOpenStyle().setShowType(ShowType.Modal);
    param.setFormId("perm_superuser");
    // Without a key the modal opens a new record; with a key it opens that record for editing. The
    // click handler here always passes null.
    if (pkValue != null) {
      param.setStatus(OperationStatus.EDIT);
      param.setPkId(pkValue);
    }
    param.setCloseCallBack(new CloseCallBack(this, "addNew"));
    getView().showForm(param);
  }

  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    // A dialog closed without return data causes no reload.
    if (e.getReturnData() == null) {
      return;
    }
    if (e.getActionId().equals("addNew")) {
      if (e.getReturnData() != null) {
        getView().showSuccessNotification(ResManager.loadKDString("“全功能用户”添加成功。", "SuperUserCardPlugin_5", "bos-permission-formplugin", new Object[0]));
      }

      QFilter[] filters = null;
      // The reload reuses the cached search filter, so the list keeps matching what the user last
      // searched for.
      String searchFilter = (String)getPageCache().get("superCardSearchFilter");
      if (StringUtils.isNotEmpty(searchFilter)) {
        QFilter filter = QFilter.fromSerializedString(searchFilter);
        filters = new QFilter[] { filter };
      }
      loadSuperUserCard(filters);
    }
  }

  public void beforeClosed(BeforeClosedEvent e)
  {
    getModel().setDataChanged(false);
    // Deleted rows have already been removed from the database in afterDeleteRow, so the dirty and
    // removed-item state is cleared before closing.
    getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
  }

  public void search(SearchEnterEvent event) {
    QFilter[] filters = null;
    String searchText = event.getText();
    List fieldNames = event.getFieldNames();
    QFilter f = null;

    if (StringUtils.isNotEmpty(searchText)) {
      IDataEntityType mainType = EntityMetadataCache.getDataEntityType("bos_user");
      DataEntityPropertyCollection properties = mainType.getProperties();
      IDataEntityProperty trueNameDEP = (IDataEntityProperty)properties.get("name");
      IDataEntityProperty phoneDEP = (IDataEntityProperty)properties.get("phone");
      IDataEntityProperty emailDEP = (IDataEntityProperty)properties.get("email");
      IDataEntityProperty numberDEP = (IDataEntityProperty)properties.get("number");

      String localeName = RequestContext.get().getLang().name();
      // The desensitize and encrypt checks for the user's name, phone, email and number are
      // computed once, before looping over the searched fields.
      boolean trueNameDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(trueNameDEP, localeName, "LIST", null);

      boolean phoneDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(phoneDEP, localeName, "LIST", null);

      boolean emailDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(emailDEP, localeName, "LIST", null);

      boolean numberDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(numberDEP, localeName, "LIST", null);

      boolean trueNameEncrypt = PrivacyCenterServiceHelper.isEncryptField(trueNameDEP);
      boolean phoneEncrypt = PrivacyCenterServiceHelper.isEncryptField(phoneDEP);
      boolean emailEncrypt = PrivacyCenterServiceHelper.isEncryptField(emailDEP);
      boolean numberEncrypt = PrivacyCenterServiceHelper.isEncryptField(numberDEP);

      List qFilterList = new ArrayList(10);

      for (int i = 0; i < fieldNames.size(); i++) {
        String property = (String)fieldNames.get(i);
        // Any searched field whose user property is desensitized or encrypted for list display is
        // left out of the search. For example, searching "li" over user.name and user.number, with
        // name desensitized, gives only user.number like "%li%".
        if (((Objects.equals("user.name", property)) && ((trueNameDesensitize) || (trueNameEncrypt))) || (
          (Objects.equals("user.phone", property)) && ((phoneDesensitize) || (phoneEncrypt))) || (
          (Objects.equals("user.email", property)) && ((emailDesensitize) || (emailEncrypt))) || (
          (Objects.equals("user.number", property)) && ((numberDesensitize) || (numberEncrypt)))) {
          continue;
        }
        qFilterList.add(new QFilter(property, "like", "%" + searchText + "%"));
      }

      // The first filter becomes the base, and each later one is OR-ed onto it, so a row matches
      // if any remaining field matches.
      for (int i = 0; i < qFilterList.size(); i++) {
        if (i == 0) {
          f = (QFilter)qFilterList.get(i); continue;
        }
        f.or((QFilter)qFilterList.get(i));
      }

      filters = new QFilter[] { f };
    }

    // If the text is empty or every field was skipped, f stays null and the cached filter is
    // cleared, so a later reload after adding a user shows all rows.
    if (f != null)
      getPageCache().put("superCardSearchFilter", f.toSerializedString());
    else {
      getPageCache().put("superCardSearchFilter", null);
    }
    loadSuperUserCard(filters);
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
  	super.preOpenForm(e);
  	
  	// A non-empty message from validateOpenSuperUserPage cancels opening and becomes the message
  	// shown.
  	String mes=PermCommonUtil.validateOpenSuperUserPage();
  	if(!StringUtils.isEmpty(mes)) {
  		e.setCancel(true);
  		e.setCancelMessage(mes);
  	}
  }
}
