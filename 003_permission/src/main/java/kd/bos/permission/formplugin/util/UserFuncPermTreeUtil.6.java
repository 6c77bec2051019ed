package kd.bos.permission.formplugin.util;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;

/**
 * Builds the user's function permission tree from nodeMap and parentMap. Node ids look like
 * "prefix|number@appId#entity" or "#permItem", and parentMap maps entity keys to app ids and app
 * ids to cloud ids.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    private TreeView funcPermTreeView = null;

    /**
     * 树节点的父子关系
     */
    private Map<String, List<String>> nodeMap = null;

    /**
     * 子节点与父节点的对应关系
     */
    private Map<String, String> parentMap = null;

    /**
     * node节点 与 界面显示值的对应关系：云/用户组/标准功能/插件/权限项 的id或者num与name
     */
    private Map<String, String> nodeIdAndNameMap = null;

    /**
     * node节点 与 界面显示值的对应关系：云Id与编码
     */
    private Map<String, String> cloudIdAndNumMap = null;

    /**
     * node节点 与 界面显示值的对应关系：权限项id与编码
     */
    private Map<String, String> permIdAndNum = null;

    /**
     * 搜索树视图中含编码情况下，应用显示名称缓存
     */
    private Map<String, String> appNodeNameMap = new HashMap<>(8);

    private Map<String, Object> blackMap = null;

    /**
     * 具体缓存数据工具类
     */
    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * 组织ID
     */
    private String orgId = "";

    /**
     * 按名称或编码搜索树节点数据，树结构只到实体的应用层
     *
     * @param text
     */
    public void searchUserFuncPermTreeByText(String text) {

        // 检查搜索内容是否合法
        if (!SqlUtil.checkSearchText(text)) {
            // 中存在非法字符（%，'）或全部为_
            funcPermTreeView.getView().showTipNotification(ResManager
                .loadKDString("搜索中存在非法字符（%，'）或全部为_。", "UserFuncPermTreeUtil_2",
                    "bos-permission-formplugin", new Object[0]));
            // On invalid text the search-mode flag is dropped, so the page no longer treats the
            // tree as a search result.
            String isUserFuncPermTreeSearchMode =
                permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
            if ("true".equals(isUserFuncPermTreeSearchMode)) {
                permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
            }
            return;
        }

        // 'true'=增加显示编码
        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null
            && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));

        // Cloud codes are loaded lazily and only when codes are displayed, because only the code
        // display reads them.
        if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }

        // 查询实体元数据,这里没有从权限服务获取，而是直接从元数据表中获取的
        String langStr = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>(3);
        // '%' and quotes are rejected above, but an '_' inside the text still matches any single
        // character in LIKE.
        String likeText = "%" + text + "%";

        // 按名称和编号搜索
        sql.append("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ")
            .append(" WHERE (FNAME LIKE ? ");
        params.add(likeText);
        // The placeholder count is 2 or 3 and must match params. The code column is only searched
        // when codes are shown.
        if (isShowNum) { // 显示含编码的情况，一并查出
            sql.append(" OR FID LIKE ? ");
            params.add(likeText);
        }
        sql.append(") AND FLOCALEID = ? ");
        params.add(langStr);

        // 以应用树的层级进行树型一层一层的展开
        DataSet dataSet = null;
        try {
            // 查询数据
            try {
                dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree" + '.' + text,
                    DBRoute.meta, sql.toString(), params.toArray());
            } catch (Exception e) {
                // The failure is only logged. The tree is still cleared and left with the root
                // node alone, because the null data set returns below.
                logger.error("搜索" + text + "查询失败", e);
            }
            funcPermTreeView.deleteAllNodes();
            // 添加根节点
            TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
            funcPermTreeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();

            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();

            // 获取黑名单（粒度到应用实体级别的黑名单）
            if (null == blackMap) {
                // Loaded once per instance and reused by later searches.
                blackMap = PermCommonUtil.getImpleConfigBlack();
            }
            Map<String, Set<String>> appAndEntityBlackMap = null;
            if (!CollectionUtils.isEmpty(blackMap)) {
                // Maps an app id to the entity numbers hidden under that app.
                appAndEntityBlackMap = (Map<String, Set<String>>)blackMap.get("entityBlack");
            }

            if (null == dataSet) {
                return;
            }
            // 给实体名称添加标识
            dataSet = addGrayInfoToDSForSearch(dataSet, text);
            if (null == dataSet) {
                return;
            }
            // 遍历查询到的实体元数据
            while (dataSet.hasNext()) {
                // 获取实体编码和名称
                Row row = dataSet.next();
                String entityNum = row.getString("FID");
                String entityName = row.getString("FNAME");
                if (isShowNum) {
                    entityName = entityName + "(" + entityNum + ")";
                }
                // Every result row scans all of parentMap. An entity registered under several apps
                // gets one node under each app.
                for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                    // 实体节点key格式为“前缀|实体编码@应用Id#entity”，value为应用节点Id
                    String nodeKey = entry.getKey();
                    // key必须以 #entity结尾
                    if (!nodeKey.endsWith("#entity")) {
                        continue;
                    }
                    // The entity number sits between the first '|' and the first '@' of the key,
                    // so "x|e1@a1#entity" gives "e1". A key lacking either character, or with '@'
                    // before '|', makes substring throw.
                    String tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                    if (!tempEntityNum.equals(entityNum)) {
                        continue;
                    }
                    // 取应用和云节点Id
                    String appId = entry.getValue();
                    String cloudId = parentMap.get(appId);
                    // 是否显示编码分别获取应用、云的名称
                    String appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);
                    String cloudName = isShowNum
                        ? nodeIdAndNameMap.get(cloudId) + "("
                            + cloudIdAndNumMap.get(cloudId.substring(0, cloudId.indexOf("#"))) + ")"
                        : nodeIdAndNameMap.get(cloudId);
                    // 判断根节点下是否存在这个云的节点
                    if (cloudIds.contains(cloudId)) {
                        // 判断树节点中是否存在这个应用的节点
                        if (appIds.contains(appId)) {
                            Set<String> entities = null;
                            // Entities listed for this app under "entityBlack" are not added in
                            // this branch.
                            if (!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
                                entities = appAndEntityBlackMap.get(appId);
                            }
                            if (CollectionUtils.isEmpty(entities) || !entities.contains(entityNum)) {
                                // 应用下添加当前实体的子节点
                                TreeNode appNode = rootNode.getTreeNode(appId, 2);
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                                appNode.addChild(entityNode);
                                // 展开应用节点
                                funcPermTreeView.expand(appId);
                            }
                        } else {
                            // The cloud node exists but the app does not. The app node is created
                            // first so the entity can hang under it.
                            TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                            TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            funcPermTreeView.expand(cloudId);
                            // 再添加实体子节点
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                            appNode.addChild(entityNode);
                            funcPermTreeView.expand(appId);
                        }
                    } else { // 树节点中，不存在这个实体的云号码
                        // Neither the cloud nor the app is in the tree yet, so all three levels
                        // are created and expanded.
                        TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                        cloudIds.add(cloudId);
                        rootNode.addChild(cloudNode);
                        funcPermTreeView.expand(rootNodeId);
                        TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                        appIds.add(appId);
                        cloudNode.addChild(appNode);
                        funcPermTreeView.expand(cloudId);
                        TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                        appNode.addChild(entityNode);

                        funcPermTreeView.expand(appId);
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early returns after the tree was cleared. The data
            // set closed here may be the one returned by addGrayInfoToDSForSearch.
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * The kind of sort is chosen from the first id alone, so the list is expected to hold one kind
     * of node. The entity and permission item branches reorder or drain the list passed in. An
     * empty or null input gives a new empty list.
     */
    private List<String> sortForAddNodes(List<String> childNodeIdList) {
        // 当前数据的业务实体有序数组
        List<String> newChildNodeIdList;
        // 为空不需要排序
        if (CollectionUtils.isEmpty(childNodeIdList)) {
            newChildNodeIdList = new ArrayList<>();
            return newChildNodeIdList;
        }
        String childNodeId = childNodeIdList.get(0);
        if (childNodeId.contains("#entity")) {
            String appId = childNodeId.substring(childNodeId.indexOf('@') + 1, childNodeId.indexOf('#'));
            List<AppMenuElement> listMenuNode = null;
            try {
                // 获取按菜单排好序的实体列表
                listMenuNode = PermTreeUtil.getSortedMenuList(appId);
            } catch (Exception e) {
                // 若排序失败，那么不需要排序了
                return childNodeIdList;
            }

            newChildNodeIdList = new ArrayList<>(8);

            List<String> formNumsFromMenu = new ArrayList<>(8);
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if (!StringUtils.isEmpty(formNum)) {// 收集菜单树中form的编码
                    formNumsFromMenu.add(formNum);
                }
            }
            // 给定form的编码找到实体ID
            Map<String, String> formNumAndEntNumMap = PermCommonUtil.getEntityNumsByFormNums(formNumsFromMenu);

            // 按照菜单树的节点ID过滤出数据中的实体ID
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                String entityNum = formNumAndEntNumMap.get(formNum);
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                // 若获取上来是empty的话，则用formNumber去匹配
                if ("empty".equals(entityNum)) {
                    entityNum = formNum;
                }

                Iterator<String> iter = childNodeIdList.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // The match is by substring, not equality. Each menu entry moves only the
                    // first matching key, so keys left over keep their place for the name sort
                    // below.
                    if (key.contains(entityNum)) {
                        newChildNodeIdList.add(key);
                        iter.remove();
                        break;
                    }
                }
            }

            // 按名称排序未配置在菜单中的实体列表
            if (!childNodeIdList.isEmpty()) {
                // Names are compared with the collator of the request language, so entities
                // missing from the menu come after the menu entities in locale order.
                Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                childNodeIdList.sort(new Comparator<String>() {
                    @Override
                    public int compare(String e1, String e2) {
                        String value1 = nodeIdAndNameMap.get(e1);
                        String value2 = nodeIdAndNameMap.get(e2);
                        return cltr.compare(value1, value2);
                    }

                });
            }

            // 将未配置在菜单中的实体放在后面
            newChildNodeIdList.addAll(childNodeIdList);

            return newChildNodeIdList;
        } else if (childNodeId.contains("#permItem")) {
            final Map<String, Integer> permItemSeqInfo = getPermItemSeqInfo(childNodeIdList);// 构建列表
            final boolean existNotZeroSeq = existNotZeroSeq(permItemSeqInfo);// 判断是否存在不为0的序号
            final Map<String, String> permItemInfoMap = getPermItemInfoMap();
            childNodeIdList.sort(new Comparator<String>() {

                @Override
                public int compare(String key1, String key2) {
                    // Sequence order is only used when at least one item has a non-zero sequence.
                    // Otherwise all items compare by the value from getPermItemInfoMap, falling
                    // back to the item id when either value is missing.
                    if (existNotZeroSeq) {// 有不为0的序号时，按照序号列表进行排序
                        // The key up to '@' has the same "entity|permItemId" form as the map keys
                        // built in getPermItemSeqInfo. An item with no sequence compares equal to
                        // any other item.
                        Integer seq1 = permItemSeqInfo.get(key1.substring(0, key1.indexOf('@')));
                        Integer seq2 = permItemSeqInfo.get(key2.substring(0, key2.indexOf('@')));
                        if (seq1 == null || seq2 == null) {
                            return 0;
                        }

                        return seq1.compareTo(seq2);
                    } else {// 否则按照名称来排序
                        String permItem1 = key1.substring(key1.indexOf('|') + 1, key1.indexOf('@'));
                        String permItem2 = key2.substring(key2.indexOf('|') + 1, key2.indexOf('@'));

                        if (null == permItemInfoMap || permItemInfoMap.get(permItem1) == null
                            || permItemInfoMap.get(permItem2) == null) {
                            return permItem1.compareTo(permItem2);
                        } else {
                            return permItemInfoMap.get(permItem1).compareTo(permItemInfoMap.get(permItem2));
                        }
                    }
                }

            });
        } else {// 其他节点按key排序
            // Other nodes are ordered by plain string comparison of their ids.
            childNodeIdList.sort(new Comparator<String>() {
                @Override
                public int compare(String key1, String key2) {
                    return key1.compareTo(key2);
                }

            });
        }

        newChildNodeIdList = childNodeIdList;
        return newChildNodeIdList;
    }

    /**
     * True when any sequence is non-null and non-zero. An empty map gives false.
     */
    private boolean existNotZeroSeq(Map<String, Integer> seqInfo) {
        Collection<Integer> values = seqInfo.values();
        Iterator<Integer> iter = values.iterator();
        while (iter.hasNext()) {
            Integer integer = iter.next();
            if (integer != null && (!integer.equals(0))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Integer> getPermItemSeqInfo(List<String> permItemIdList) {
        Map<String, Integer> result = new HashMap<>(8);
        if (permItemIdList != null && !permItemIdList.isEmpty()) {
            String firstPermItemId = permItemIdList.get(0);
            // The entity number is taken from the first id only, before '|'. All ids are taken to
            // belong to that entity, and the map key is "entity|permItemId", e.g.
            // "e1|p1@a1#permItem" gives entity "e1" and key "e1|p1".
            String entityNum = firstPermItemId.substring(0, firstPermItemId.indexOf('|'));

            StringBuilder sql = new StringBuilder(" SELECT funcperm.fentitytypeid funcperm_entnum, ")
                .append(" funcperm.fpermitemid permiteml_id, funcperm.fseq permitem_seq ")
                .append(" FROM t_perm_functionperm funcperm ")
                .append(" WHERE funcperm.fentitytypeid = ? ");

            try (DataSet finalDS =
                DB.queryDataSet("UserFuncPermTreeUtil.getPermItemSeqInfo", DBRoute.permission,
                    sql.toString(), new Object[] {entityNum})) {

                while (finalDS.hasNext()) {
                    Row row = finalDS.next();

                    String funPermEntNum = row.getString("funcperm_entnum");
                    String permItemId = row.getString("permiteml_id");

                    Integer permItemSeq = row.getInteger("permitem_seq");

                    result.put(funPermEntNum + '|' + permItemId, permItemSeq);
                }
            }

            return result;
        }
        return new HashMap<>(0);
    }

    /**
     * 查询节点数据
     *
     * @param nodeId
     * @param tv
     */
    private void queryNode(String nodeId, TreeView tv) {
        List<String> childNodeIds = nodeMap.get(nodeId);

        if (CollectionUtils.isEmpty(childNodeIds)) {
            return;
        }

        // 获取树视图的key
        String curTreeViewKey = tv.getKey();

        TreeNode newChildNode = null;

        List<String> childNodeIdList = new ArrayList<>(childNodeIds);

        boolean hasSetPerm = false;

        List<String> hasSetEntityKeys = null;

        boolean flag = false;

        // 客户化展现，只在数据权限和字段权限有
        if (curTreeViewKey.equals("tree_fieldperm")) {
            hasSetPerm = (Boolean) tv.getModel().getValue("fieldshowsetup");
            // An empty org id or "-1" reads the page cache key without an org suffix. Any other
            // org id reads a key specific to that org.
            if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId)) {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm_" + orgId);
            } else {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm");
            }
            flag = true;
        } else if (curTreeViewKey.equals("tree_dataperm")) {
            hasSetPerm = (Boolean) tv.getModel().getValue("datashowsetup");
            if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId)) {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm_" + orgId);
            } else {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm");
            }
            flag = true;
        }

        // 若启用客户化展现并且符合条件，则只展现客户化部分实体数据
        if (hasSetPerm && flag) {
            childNodeIdList.clear();
            for (String newChildNodeId : childNodeIds) {
                String entityNum = null;
                String entityKey = "";
                if (newChildNodeId != null && newChildNodeId.contains("#entity")) {
                    entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildNodeId);
                    // 同一实体在不同应用下数据不一样，所以需要区分下
                    String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildNodeId);
                    entityKey = entityNum + "@" + appId;
                } else {
                    entityNum = null;
                }
                if (StringUtils.isNotEmpty(entityNum)) {
                    for (String hasSetEntityKey : hasSetEntityKeys) {
                        if (entityKey.equals(hasSetEntityKey)) { // 已设置数据中有与当前实体相等的节点
                            childNodeIdList.add(newChildNodeId);
                        }
                    }
                } else { // 非实体节点，需遍历其子节点
                    getPermSetupList(newChildNodeId, newChildNodeId, hasSetEntityKeys, childNodeIdList);
                }
            }
        }
        // Sorting happens after filtering, so only the kept children are ordered.
        childNodeIdList = sortForAddNodes(childNodeIdList);

        // 'true'=增加显示编码
        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null
            && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
        Map<String, String> allEntityNameMap = null;

        List<TreeNode> addNodeList = new ArrayList<>(childNodeIdList.size());

        // 若显示编码，则获取权限项编码
        if (isShowNum) {
            // Reloaded on every expansion while codes are shown, and read by the permission item
            // branch below.
            permIdAndNum = getPermItemInfoMap();
        }

        for (String newChildNodeId : childNodeIdList) {
            // default true表示有子节点。如果是权限项节点，那么hasChild=false
            boolean hasChild = true;
            // Entity nodes are leaves in the field and data permission trees, and permission items
            // are always leaves.
            if ((flag && newChildNodeId.contains("#entity")) || newChildNodeId.contains("#permItem")) {
                hasChild = false;
            }
            // 初始化名称
            String nodeName = "";

            // 若为权限项节点
            if (newChildNodeId.endsWith("#permItem")) {

                // 获取权限项Id
                String permItemId = newChildNodeId.substring(newChildNodeId.indexOf('|') + 1, newChildNodeId.indexOf(
                    '@'));
                // 若需要显示编码，则显示名称(编码)
                nodeName = isShowNum ? nodeIdAndNameMap.get(permItemId) + "(" + permIdAndNum.get(permItemId) + ")"
                    : nodeIdAndNameMap.get(permItemId);
            } else if (newChildNodeId.endsWith("#entity")) {
                // 实体节点
                String entityNum = newChildNodeId.substring(newChildNodeId.indexOf('|') + 1, newChildNodeId.indexOf(
                    '@'));
                // 第一次获取所有实体，避免每次都获取所有实体
                if (CollectionUtils.isEmpty(allEntityNameMap)) {
                    // 从缓存中获取所有实体，尽量降低查询次数
                    allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
                    if (!CollectionUtils.isEmpty(allEntityNameMap)) {
                        // 补充灰度实体名称
                        supplyGrayEntityName(allEntityNameMap);
                        nodeName = allEntityNameMap.get(entityNum);
                    }
                } else {
                    nodeName = allEntityNameMap.get(entityNum);
                }

                // 若需要显示编码，则显示名称(编码)
                if (isShowNum) {
                    nodeName = nodeName + "(" + entityNum + ")";
                }

            } else {
                // 非权限项节点，通过缓存获取，即云、用户组、标准功能、插件注册的名称，若需要显示编码，则显示名称(编码)
                if (isShowNum) {
                    nodeName = appNodeNameMap.get(newChildNodeId);
                    if (StringUtils.isEmpty(nodeName)) {
                        // Not in the name cache: the part before the first '#' is used as the app
                        // id for the metadata lookup.
                        String appId = newChildNodeId.split("#")[0];
                        String appNumber = AppMetadataCache.getAppNumberById(appId);
                        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                        String appName = appInfo.getName().getLocaleValue();
                        nodeName = appName + "(" + appNumber + ")";
                    }
                } else {
                    nodeName = nodeIdAndNameMap.get(newChildNodeId);
                }
            }
            newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);

            // 添加到树节点中
            addNodeList.add(newChildNode);
        }

        // 树节点的添加，默认不展开
        userTreeAddNode(addNodeList, tv, false, false, new HashSet<>(8));
    }

    /**
     * Adds the parent id childEntry once for every entity child whose "entityNum@appId" is among
     * the set keys. nodeMap must have an entry for newChildNodeId, because a null list cannot be
     * copied.
     */
    private void getPermSetupList(String newChildNodeId, String childEntry, List<String> hasSetEntityKeys,
        List<String> childNodeIdList) {
        List<String> tempChildNodeSet;
        tempChildNodeSet = nodeMap.get(newChildNodeId);// 取到应用的节点
        List<String> tempNodeIdList = new ArrayList<>(tempChildNodeSet);
        for (String newChildChildNodeId : tempNodeIdList) {// 遍历应用节点下的实体子节点
            String entityNum = "";
            String appId = "";
            String entityKey = "";
            if (newChildChildNodeId != null && newChildChildNodeId.contains("#entity")) {
                entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildChildNodeId);
                // 同一实体在不同应用下数据不一样，所以需要区分下
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildChildNodeId);
                entityKey = entityNum + "@" + appId;
            } else {
                entityNum = null;
            }
            if (StringUtils.isNotEmpty(entityNum)) {
                for (String tempEntityKey : hasSetEntityKeys) {
                    if (entityKey.equals(tempEntityKey)) {
                        childNodeIdList.add(childEntry);

                    }
                }
            }
        }
    }

    /**
     * 获取当前权限数据
     *
     * @return
     */
    public List<Map<String, String>> getCurPermData() {
        List<Map<String, String>> dataLists = new ArrayList<>(8);
        // 拼装参数
        Map<String, String> data = null;
        for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {

            String nodeId = entry.getKey();
            List<String> permItemSet = entry.getValue();

            if (CollectionUtils.isEmpty(permItemSet)) {
                continue;
            }

            if (nodeId.contains("#entity")) {
                for (String permItemNodeId : permItemSet) {
                    data = new HashMap<>(8);
                    // 获取实体编码
                    String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                    // 获取应用Id
                    String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                    // 获取权限项编码
                    String permItemId = permItemNodeId.substring(permItemNodeId.indexOf('|') + 1, permItemNodeId.indexOf(
                        '@'));
                    data.put("entityNumber", entityNum);
                    data.put("permItemId", permItemId);
                    data.put("appId", appId);
                    // 添加到列表中
                    dataLists.add(data);
                }
            }
        }
        return dataLists;
    }

    /**
     * Collects the part between the first '|' and the first '#' of every child key in nodeMap. For
     * example, "x|e1@a1#entity" gives "e1@a1".
     */
    public Set<String> getCurPermDataEntNumAppIdSet() {
        Set<String> set = new HashSet<>(8);
        for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            if (StringUtils.isEmpty(nodeId)) {
                continue;
            }
            List<String> childIds = nodeMap.get(nodeId);
            if (CollectionUtils.isEmpty(childIds)) {
                continue;
            }
            for (String key : childIds) {
                set.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
            }
        }

        return set;
    }
}
