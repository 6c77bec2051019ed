package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * Form plugin for assigning permissions to users directly. It filters the function, field, data
 * and data rule permission trees by search text and records field permission scheme changes in the
 * page cache.
 */
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

   private FuncPermTreeUtil funcPermTreeUtil;
   private AssignPermCacheUtil assignPermCacheUtil;

   // Returns the third "|"-separated segment of the first value that has exactly three segments.
   private static String getFieldpermid(Map<String,String> fpTypeFieldPerm) {
      // Stays empty when no value has exactly three non-empty-ended segments. For example, "a|b|c"
      // gives "c", while "a|b" and "a|b|c|d" are skipped. With several matches, the map's
      // iteration order decides which one wins.
      String fieldpermid = "";
      for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
         String value = fpTypeFP.getValue();
         if (!StringUtils.isEmpty(value)) {
            String[] split = value.split("\\|");
            if (null != split && Objects.equals(3, split.length) && StringUtils.isNotEmpty(split[2])) {
               fieldpermid = split[2];
               break;
            }
         }
      }

      return fieldpermid;
   }

   /**
    * The cached field permission state for sourceKey is JSON nested as node id, then
    * pgcacheFpsKey, then a map of scheme id to the same id. Selecting a scheme adds it there. It
    * also clears any setting error for the clicked node and marks the dimension as changed.
    */
   private void propertyChangeFP(Object newValue, Object oldValue, String sourceKey, String pgcacheFpsKey, String entrypropFpsKey, int rowIndex) {
      DynamicObject newFps = (DynamicObject)newValue;
      DynamicObject oldFps = (DynamicObject)oldValue;
      if (null != newFps) {
         // The scheme is filed under the field permission node that was clicked last, so a node
         // must have been clicked before this runs.
         String nodeId = this.getPageCache().get("lastClickFieldPermNode");
         Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
         Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
         Set<String> changeFpsDimSet = this.assignPermCacheUtil.getChangeFpsDimSet();
         Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.assignPermCacheUtil.getFPSettingErrorMap();
         Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
         String dimSetting = curFP.get(sourceKey);
         Map<String, Map<String, Map<String, String>>> dimCurFP;
         if (StringUtils.isNotEmpty(dimSetting)) {
            dimCurFP = (Map)SerializationUtils.fromJsonString(dimSetting, Map.class);
         } else {
            // With no stored setting for this dimension, a new nested map is started.
            dimCurFP = new HashMap<>(16);
         }

         Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(nodeId, (k) -> {
            return new HashMap<>(16);
         });
         Map<String, String> fpDetail = nodeFP.computeIfAbsent(pgcacheFpsKey, (k) -> {
            return new HashMap<>(16);
         });
         String fpsIdStr = newFps.getString("id");
         fpDetail.put(fpsIdStr, fpsIdStr);
         Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
         if (!CollectionUtils.isEmpty(curDimFpsError)) {
            Map<String, String> curNodeError = curDimFpsError.get(pgcacheFpsKey);
            if (!CollectionUtils.isEmpty(curNodeError)) {
               // The error map is keyed by dimension, then pgcacheFpsKey, then node id. A new
               // valid scheme clears only this node's error.
               curNodeError.remove(nodeId);
               this.getPageCache().put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
            }
         }

         // Each modified set or map is written back to the page cache so that later requests read
         // the updated state. The current-info map is large and goes through putBigObject.
         changeFpsDimSet.add(sourceKey);
         this.getPageCache().put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
         dimDataChangeSet.add(sourceKey);
         this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
         curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
         this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
         this.getModel().setValue("datachangeflag", true);
      } else {
         if (null != oldFps) {
            // Clearing the value restores the previous field permission scheme.
            Long fpdId = oldFps.getLong("id");
            this.getModel().setValue(entrypropFpsKey, fpdId, rowIndex);
            return;
         }

         // When both the new and old values are null there is nothing to record.
         return;
      }
   }

   @Override
   public void search(SearchEnterEvent evt) {
      Search source = (Search)evt.getSource();
      String key = source.getKey();
      String text = evt.getText();
      // Holds "<key>|<long id>" for the clicked entry row. Without a clicked row, no search runs.
      String sourceKey = this.getPageCache().get("lastEntryRowClick");
      if (sourceKey == null) {
         return;
      }

      // Unboxing requires shownum to hold a non-null Boolean.
      boolean showNum = (Boolean)this.getModel().getValue("shownum");
      if ("searchap".equals(key)) {
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
            TreeView tv = (TreeView)this.getControl("tree_allfunctionperm");
            String dimType = (String)this.getModel().getValue("dimtype");
            this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
         } else {
            Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
            Map<String, String> entityAssignablePermItemMap = this.funcPermTreeUtil.getEntityAssignablePermItemMap();
            Map<String, String> permItemIdNumberMap = this.funcPermTreeUtil.getPermItemIdNumberMap();
            Collection<String> values = allPermNodeInfoMap.values();
            List<String> searchInfos = new ArrayList<>(100);

            for (String value : values) {
               // Records are split on four spaces. Field 1 is the cloud number, 2 the cloud id, 4
               // the app number, 5 the app id, 6 the entity number and 7 the entity name.
               String[] arr = value.split("    ");
               String entityName = arr[7];
               String entityNum = arr[6];
               // && binds tighter than ||. A record matches if its name contains the text,
               // case-sensitively. When numbers are shown, an exact entity number also matches.
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  String permItemStr = entityAssignablePermItemMap.get(entityNum);
                  if (StringUtils.isNotEmpty(permItemStr)) {
                     String[] permItemIdArr = permItemStr.split(",");
                     for (String permItemId : permItemIdArr) {
                        String permItemNum = permItemIdNumberMap.get(permItemId);
                        // Each matching entity expands into one record per assignable permission
                        // item. The item number and id are appended as fields 8 and 9, which
                        // rebuildTree reads for the function permission tree. A missing number is
                        // joined as the text "null".
                        searchInfos.add(String.join("    ", value, permItemNum, permItemId));
                     }
                  }
               }
            }

            // The filtered list is kept under this tree's search-mode key. A blank search removes
            // that key and restores the full tree.
            this.getPageCache().putBigObject("allFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_allfunctionperm", searchInfos, true);
         }
      } else if ("userfuncpermsearchap".equals(key)) {
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            // In batch assignment the assigned function permissions are read under the fixed key
            // "batchAssign" instead of the clicked row's key.
            sourceKey = "batchAssign";
         }

         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
            TreeView tv = (TreeView)this.getControl("tree_funcperm");
            tv.deleteAllNodes();
            Map<String, Map<String, List<String>>> dataResource = (Map)SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
            TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
            tv.addNode(rootNode);
            this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
         } else {
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
            List<String> curPermDetail;
            if (StringUtils.isNotEmpty(curPermDetailStr)) {
               curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
            } else {
               curPermDetail = new ArrayList<>(10);
            }

            List<String> searchInfos = new ArrayList<>(100);

            for (String value : curPermDetail) {
               String[] arr = value.split("    ");
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("userFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_funcperm", searchInfos, true);
         }
      } else if ("fieldpermsearchap".equals(key)) {
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            // Field permission, data permission and data rule searches do nothing during batch
            // assignment.
            return;
         }

         // The tree is about to be rebuilt, so the previously clicked node no longer refers to a
         // shown node.
         this.getPageCache().remove("lastClickFieldPermNode");
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("fieldPermTreeSearchMode");
            String[] arr = sourceKey.split("\\|");
            this.initFieldPermTree(arr[0], Long.valueOf(arr[1]));
            this.getModel().setValue("fieldpermsetup", false);
         } else {
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
            List<String> curPermDetail;
            if (StringUtils.isNotEmpty(curPermDetailStr)) {
               curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
            } else {
               curPermDetail = new ArrayList<>(10);
            }

            List<String> searchInfos = new ArrayList<>(100);

            for (String value : curPermDetail) {
               String[] arr = value.split("    ");
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("fieldPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_fieldperm", searchInfos, false);
            this.getModel().setValue("fieldpermsetup", false);
         }

         // After any field permission search no node is selected. The detail entries are therefore
         // emptied and the tab hidden.
         this.getModel().deleteEntryData("fieldperm_entry");
         this.getModel().deleteEntryData("entryentity_fps");
         this.getModel().deleteEntryData("entryentity_fps_sensitive");
         this.getView().setVisible(Boolean.FALSE, new String[]{"tab_fieldperm"});
      } else if ("datapermsearchap".equals(key)) {
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            return;
         }

         Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
         // Keep this call ahead of removing lastClickDataPermNode. While it runs, the page cache
         // still holds the previously clicked node.
         this.needUpdateDataPermPageCache(null, assignPermCurInfoMap);
         this.getPageCache().remove("lastClickDataPermNode");
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("dataPermTreeSearchMode");
            boolean setup = (Boolean)this.getModel().getValue("datapermsetup");
            // If the setup flag was on, the flag is only reset. The tree is rebuilt here only when
            // the flag was already off.
            if (setup) {
               this.getModel().setValue("datapermsetup", false);
            } else {
               TreeView tv = (TreeView)this.getControl("tree_dataperm");
               tv.deleteAllNodes();
               Map<String, Map<String, List<String>>> dataResource = (Map)SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
               TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
               rootNode.setIsOpened(true);
               tv.addNode(rootNode);
               this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
            }
         } else {
            String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
            List<String> curPermDetail;
            if (StringUtils.isNotEmpty(curPermDetailStr)) {
               curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
            } else {
               curPermDetail = new ArrayList<>(10);
            }

            List<String> searchInfos = new ArrayList<>(100);

            for (String value : curPermDetail) {
               String[] arr = value.split("    ");
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("dataPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_dataperm", searchInfos, false);
            this.getModel().setValue("datapermsetup", false);
         }

         this.clearDataPermFilterGrid();
         this.getView().setVisible(Boolean.FALSE, new String[]{"filtergrid_dataperm"});
      } else if ("datarulesearchap".equals(key)) {
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            return;
         }

         this.getPageCache().remove("lastClickDataRuleNode");
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
            String[] arr = sourceKey.split("\\|");
            this.initDataRuleTree(arr[0], Long.valueOf(arr[1]));
            this.getModel().setValue("datarulesetup", false);
         } else {
            Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
            Collection<String> values = allPermNodeInfoMap.values();
            List<String> searchInfos = new ArrayList<>(100);

            for (String value : values) {
               String[] arr = value.split("    ");
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("dataRuleTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_datarule", searchInfos, false);
            this.getModel().setValue("datarulesetup", false);
         }

         this.getModel().deleteEntryData("datarule_entry");
         this.getModel().deleteEntryData("bddatarule_entry");
         this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
      }

   }

   /**
    * Replaces the named tree with a root plus cloud, app and entity nodes built from the search
    * records. When funcPermTree is true, a permission-item leaf is added per record. An unknown
    * tree key returns without touching any control. An empty list leaves only the root.
    */
   private void rebuildTree(String treeView, List<String> searchInfos, boolean funcPermTree) {
      TreeNode rootNode = null;
      TreeView tv = null;
      switch (treeView) {
         case "tree_allfunctionperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_allfunctionperm");
            break;
         case "tree_funcperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_funcperm");
            break;
         case "tree_fieldperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_fieldperm");
            break;
         case "tree_dataperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_dataperm");
            break;
         case "tree_datarule":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_datarule");
            break;
         default:
            return;
      }

      tv.deleteAllNodes();
      tv.addNode(rootNode);
      Map<String, String> cloudNameMap = this.funcPermTreeUtil.getCloudNameMap();
      Map<String, String> appNameMap = this.funcPermTreeUtil.getAppNameMap();
      Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
      Map<String, String> permItemIdNameMap = this.funcPermTreeUtil.getPermItemIdNameMap();
      boolean showNum = (Boolean)this.getModel().getValue("shownum");
      if (!CollectionUtils.isEmpty(searchInfos)) {
         String lastKey = "";
         String lastEntityNode = "";
         TreeNode cloudNode = null;
         TreeNode appNode = null;
         TreeNode entityNode = null;
         String entityNodeId = "";

         for (String searchInfo : searchInfos) {
            String[] arr = searchInfo.split("    ");
            String cloudId = arr[2];
            // Records whose cloud id equals this constant are not shown in any rebuilt tree.
            if ("2HGKCE94QELW".equals(cloudId)) {
               continue;
            }

            String appId = arr[5];
            String entityNum = arr[6];
            String curKey = cloudId + '_' + appId + '_' + entityNum;
            // Consecutive records with the same cloud, app and entity reuse the nodes from the
            // previous record. Only the permission-item leaf is then added, under the previous
            // entity node. Grouped input therefore avoids repeated lookups.
            if (!lastKey.equals(curKey)) {
               lastKey = curKey;
               String cloudNodeId = "cloud#" + cloudId;
               cloudNode = rootNode.getTreeNode(cloudNodeId);
               if (cloudNode == null) {
                  String cloudName = cloudNameMap.get(cloudId);
                  if (StringUtils.isEmpty(cloudName)) {
                     cloudName = cloudId;
                  }

                  if (showNum) {
                     // An empty cloud number is shown as "NotFound", e.g. "Finance(NotFound)".
                     String cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                     cloudName = cloudName + '(' + cloudNumber + ')';
                  }

                  // Cloud nodes take "-1" as their parent id. The app, entity and permission-item
                  // nodes take the id of the node above.
                  cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                  cloudNode.setIsOpened(true);
                  rootNode.addChild(cloudNode);
               }

               String appNodeId = "app#" + appId;
               appNode = cloudNode.getTreeNode(appNodeId);
               if (appNode == null) {
                  String appName = appNameMap.get(appId);
                  if (StringUtils.isEmpty(appName)) {
                     appName = appId;
                  }

                  if (showNum) {
                     String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                     appName = appName + '(' + appNumber + ')';
                  }

                  appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                  appNode.setIsOpened(true);
                  cloudNode.addChild(appNode);
               }

               entityNodeId = "entity#" + entityNum + '@' + appId;
               // In the function permission tree, a record whose entity node id matches the
               // previous entity's is skipped entirely, including its permission item.
               if (!lastEntityNode.equals("") && lastEntityNode.equals(entityNodeId) && funcPermTree) {
                  continue;
               }

               lastEntityNode = entityNodeId;
               entityNode = appNode.getTreeNode(entityNodeId);
               if (entityNode == null) {
                  String entityName = entityNumNameMap.get(entityNum);
                  if (StringUtils.isEmpty(entityName)) {
                     entityName = entityNum;
                     // With no known name, the number is shown as the name and "NotFound" as the
                     // number. For example, "xy_bill" becomes "xy_bill(NotFound)" when numbers are
                     // shown.
                     entityNum = "NotFound";
                  }

                  if (showNum) {
                     entityName = entityName + '(' + entityNum + ')';
                  }

                  entityNode = new TreeNode(appNodeId, entityNodeId, entityName);
                  if (null != appNode) {
                     appNode.addChild(entityNode);
                  }
               }
            }

            if (funcPermTree) {
               String permItemId = arr[9];
               // The id has the form "permitem#<item id>@<entity number>|<app id>". It reads
               // arr[6] because entityNum may have been replaced by "NotFound" above.
               String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
               String permItemName = permItemIdNameMap.get(permItemId);
               String permItemNumber = arr[8];
               // The same fallback as for entities applies: the item number stands in for a
               // missing name.
               if (StringUtils.isEmpty(permItemName)) {
                  permItemName = permItemNumber;
                  permItemNumber = "NotFound";
               }

               if (showNum) {
                  permItemName = permItemName + '(' + permItemNumber + ')';
               }

               TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);
               if (null != entityNode) {
                  entityNode.addChild(permItemNode);
               }
            }
         }
      }

   }
}
