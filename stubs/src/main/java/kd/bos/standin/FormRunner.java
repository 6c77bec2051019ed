// Stand-in support (not a host class): runs a screen plug-in as the platform would, with nothing drawn.
//
//   form PLUGIN [k=v | k:=JSON ...] [ACTION ...]
//
// Makes the plug-in (a class with a no-arg constructor), a show parameter (formId=, appId=, status=
// ADDNEW|EDIT|VIEW, pkId=, caption=, pageId= are its own properties; kind=list|base|bill the kind of page when not the
// plug-in's own; parentFormId= names the plug-in-less page it
// is opened from, "home" by default; any other k=v is a custom param, a String,
// or with := a JSON value: number, true/false, list, map), a model (typed by the entity of formId when
// the entity map has it; pkId loads that record) and a view (list, bill, report or plain form, after the
// plug-in's base class). Fires initialize, registerListener, preOpenForm (cancelled: the page does not open, no
// ACTION runs), (list: beforeCreateListColumns,
// beforeCreateListDataProvider, setFilter, beforePackageData on the rows shown; tree-list: initializeTree, initTreeToolbar), afterCreateNewData (what it sets is
// initial data: no propertyChanged) or afterLoadData, beforeBindData, afterBindData; then each ACTION:
//   set FIELD=V | set FIELD:=JSON | set FIELD=@ENTITY:PK | set FIELD@ROW=V  (a multi-select base-data field: @ENTITY:PK,PK)
//                              model.setValue (propertyChanged follows); @ENTITY:PK is that record
//                              (a base-data value); a field with @ROW is one of the entry last given rows
//   click KEY                  a click on a button/field (a base-data field opens its selection list)
//   item [TOOLBAR:]KEY[:OPKEY] a toolbar item click (beforeItemClick, itemClick)
//   op KEY                     an operation: (a form of an entity: first the registered IFormLifecycleFacade's hasRight
//                              on the FormOperate; a refusal stops it, printing its message) beforeDoOperation, (a form of an entity with that operation:
//                              it runs on the model's data, OperationServiceHelper; a list's on its selected rows;
//                              deleteentry deletes the selected entry rows, afterDeleteRow), afterDoOperation
//   node TREE:ID               a tree node click;  expand TREE:ID  a node expanded
//   row ENTRY:N                an entry row click; row LIST:PK[,PK] selects list rows (listRowClick)
//   hyperlink LIST:PK          the hyperlink of a list row clicked (billListHyperLinkClick); a page it opens on a
//                              form whose entity map names its plug-in ("plugin") is opened with that plug-in and
//                              its custom params, and the actions after it act on that page (both pages printed)
//   tab TAB:KEY                a tab page selected;  search KEY=TEXT  text searched
//   query                      a report's search: the header values become the filter of a ReportQueryParam
//                              (initDefaultQueryParam, verifyQuery, beforeQuery), the list data plug-in of
//                              the custom param dataPlugin=CLASS queries it, the rows are printed
//   yes | no                   answers the last confirm box (confirmCallBack)
//   callback ACTION[=JSON]     a child page closed with that action id and data (closedCallBack);
//                              =rows:PK[,PK] returns those list rows (a ListSelectedRowCollection)
//   filter GRID=JSON           the rows a user enters in a filter grid (a FilterCondition as JSON)
//   close                      beforeClosed, then the page closes
//   import                     an import: a batch import plug-in imports the rows of the custom param importdata
//                              (a JSON array) into the entity BillFormId, then afterImportData is fired
//   list LIST=ENTITY           a list control of a form showing ENTITY's records: its setFilter listeners
//                              run, then the matching records are printed with all their fields;
//                              list LIST (no entity) refreshes it: its plug-in's data provider gives the rows
// After the opening and after each action, the call-backs the plug-ins asked of the client (addClientCallBack)
// come back to clientCallBack. The runner returns the model, the controls set, the page cache and what happened (messages, confirms, forms
// opened, data returned). A base-data controller (IBasedataController) instead prints the filter it adds
// to the selection list of the entity formId=.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.IBasedataController;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.form.operate.View;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class FormRunner {
    private static final List<String> ACTIONS = List.of("set", "click", "item", "op", "node", "expand", "row", "tab", "search",
            "query", "yes", "no", "callback", "close", "list", "filter", "import", "hyperlink");

    private FormView view;
    private AbstractFormPlugin plugin;
    private boolean hasEntity;
    /** The pages a hyperlink left, printed before the page it opened. */
    private final StringBuilder leftPages = new StringBuilder();

    private FormRunner() { }

    public static String run(String[] args) {
        FormRunner r = new FormRunner();
        try {
            return r.doRun(args);
        } catch (Throwable e) {
            Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            StringBuilder sb = new StringBuilder(r.leftPages + (r.view == null ? "" : r.print()));
            sb.append("failed: ").append(t).append('\n');
            for (StackTraceElement el : t.getStackTrace()) {
                if (el.getClassName().startsWith("kd.bos.permission")) {
                    sb.append("  at ").append(el).append('\n');
                }
            }
            return sb.toString();
        }
    }

    private String doRun(String[] args) throws Throwable {
        if (args.length == 0) {
            throw new IllegalArgumentException("form PLUGIN [k=v ...] [ACTION ...]");
        }
        Object made = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (made instanceof IBasedataController) {
            return controllerFilter((IBasedataController) made, args);
        }
        plugin = (AbstractFormPlugin) made;
        FormControls.learnProject();
        FormControls.learn(plugin.getClass());
        int i = 1;
        Map<String, String> params = new LinkedHashMap<>();
        for (; i < args.length && !ACTIONS.contains(args[i]); i++) {
            int eq = args[i].indexOf('=');
            params.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
        }
        if (!open(params)) {
            return print(); // the page did not open: none of its actions runs
        }
        clientCallBacks();
        while (i < args.length) {
            String a = args[i++];
            String arg = i < args.length && !List.of("yes", "no", "close", "query", "import").contains(a) ? args[i++] : "";
            action(a, arg);
            clientCallBacks();
        }
        return leftPages + print();
    }

    /** A base-data controller: the filter it adds to the selection list of the entity formId=. */
    private static String controllerFilter(IBasedataController c, String[] args) {
        ListShowParameter p = new ListShowParameter();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if ("formId".equals(kv[0])) {
                p.setBillFormId(kv[1]);
            } else {
                p.setCustomParam(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(c, p);
        c.buildBaseDataCoreFilter(e);
        return "base-data filter of " + p.getBillFormId() + " (" + c.getClass().getName() + "): " + e.getQfilters() + "\n";
    }

    // ---- opening ----

    private boolean open(Map<String, String> params) {
        String kind = params.remove("kind"); // a plug-in added to several kinds of page: kind=list|base|bill says which one
        FormShowParameter p = "list".equals(kind) ? new ListShowParameter() : "base".equals(kind) ? new BaseShowParameter()
                : "bill".equals(kind) ? new BillShowParameter()
                : plugin instanceof AbstractTreeListPlugin || plugin instanceof AbstractListPlugin ? new ListShowParameter()
                : plugin instanceof AbstractBasePlugIn ? new BaseShowParameter()
                : plugin instanceof AbstractBillPlugIn ? new BillShowParameter()
                : plugin instanceof AbstractReportFormPlugin ? new ReportShowParameter() : new FormShowParameter();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            switch (k) {
                case "formId": p.setFormId(v); break;
                case "appId": p.setAppId(v); break;
                case "caption": p.setCaption(v); break;
                case "parentFormId": break;
                case "pageId": p.setPageId(v); break;
                case "status": p.setStatus(OperationStatus.valueOf(v.toUpperCase())); break;
                case "pkId":
                    Object pk = v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v;
                    if (p instanceof BillShowParameter) {
                        ((BillShowParameter) p).setPkId(pk);
                    }
                    p.setCustomParam("pkId", pk);
                    break;
                default:
                    if (k.endsWith(":")) {
                        p.setCustomParam(k.substring(0, k.length() - 1), JSON.parse(v));
                    } else {
                        p.setCustomParam(k, v);
                    }
            }
        }
        if (params.containsKey("pkId") && !params.containsKey("status")) {
            p.setStatus(OperationStatus.EDIT);
        }
        if (p.getFormId() == null) {
            p.setFormId(plugin.getClass().getSimpleName());
        }
        if (p instanceof ListShowParameter) {
            ((ListShowParameter) p).setBillFormId(p.getFormId());
        }
        hasEntity = mappedType(p) != null;
        AbstractFormDataModel model = new AbstractFormDataModel(entityType(p));
        FormShowParameter pp = new FormShowParameter();
        pp.setFormId(params.getOrDefault("parentFormId", "home"));
        FormView parent = new FormView(pp, new AbstractFormDataModel(new MainEntityType(pp.getFormId())), null);
        view = p instanceof ListShowParameter ? new FormListView(p, model, parent)
                : p instanceof BillShowParameter || hasEntity && !(p instanceof ReportShowParameter) ? new FormBillView(p, model, parent)
                : p instanceof ReportShowParameter ? new ReportView(p, model, parent) : new FormView(p, model, parent);
        plugin.setView(view);
        view.getPlugins().add(plugin);
        model.addChangeListener(e -> fire(pl -> pl.propertyChanged(e)));

        EventObject ev = new EventObject(view);
        fire(AbstractFormPlugin::initialize);
        fire(pl -> pl.registerListener(ev));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p, p);
        fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            view.getLog().add("open cancelled: " + pre.getCancelMessage());
            return false;
        }
        if (plugin instanceof AbstractListPlugin) {
            AbstractListPlugin lp = (AbstractListPlugin) plugin;
            BillList list = view.getControl("billlistap");
            BeforeCreateListColumnsArgs cols = new BeforeCreateListColumnsArgs(view, new ArrayList<>());
            lp.beforeCreateListColumns(cols);
            list.fireCreateListColumns(cols);
            BeforeCreateListDataProviderArgs prov = new BeforeCreateListDataProviderArgs(list);
            lp.beforeCreateListDataProvider(prov);
            list.fireCreateListDataProvider(prov);
            SetFilterEvent f = new SetFilterEvent(view);
            f.setOrderBy(list.getOrderBy()); // the list's order, which setFilter may change
            lp.setFilter(f);
            list.fire(kd.bos.form.events.SetFilterListener.class, l -> l.setFilter(f));
            listRows(prov.getListDataProvider(), f, ((ListShowParameter) p).getBillFormId());
        }
        if (plugin instanceof AbstractTreeListPlugin) {
            ((AbstractTreeListPlugin) plugin).initializeTree(ev);
            ((AbstractTreeListPlugin) plugin).initTreeToolbar(ev);
        }
        Object pk = p.getCustomParam("pkId");
        DynamicObject loaded = pk != null && hasEntity ? BusinessDataServiceHelper.loadSingle(pk, p.getFormId()) : null;
        if (loaded != null) {
            model.setDataEntity(loaded);
            fire(pl -> pl.afterLoadData(ev));
        } else {
            model.beginInit(); // values a plug-in sets on new data are no changes (no propertyChanged)
            fire(pl -> pl.afterCreateNewData(ev));
            model.endInit();
        }
        fire(pl -> pl.beforeBindData(ev));
        fire(pl -> pl.afterBindData(ev));
        return true;
    }

    /** The list's first rows, from the plug-in's data provider, else from the listed entity's records (when it has a table). */
    private void listRows(ListDataProvider provider, SetFilterEvent f, String entity) {
        if (provider == null && (!hasEntity || EntityMap.spec(entity) == null || EntityMap.spec(entity).getString("table") == null)) {
            return;
        }
        ListDataProvider dp = provider;
        if (dp == null) {
            dp = new ListDataProvider();
            dp.setEntityName(entity);
        }
        List<QFilter> filters = new ArrayList<>(f.getQFilters());
        filters.addAll(f.getCustomQFilters());
        dp.setQFilters(filters);
        dp.setOrderByExpr(f.getOrderBy());
        List<DynamicObject> rows = dp.getData(0, 100);
        if (rows != null) { // the list plug-ins see the page of rows before it is shown (beforePackageData)
            kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection(null, null, rows);
            view.fire(AbstractListPlugin.class, pl -> pl.beforePackageData(new kd.bos.entity.datamodel.events.BeforePackageDataEvent(view, page)));
            rows = page;
        }
        view.getLog().add("list rows (" + (rows == null ? 0 : rows.size()) + ")" + (filters.isEmpty() ? "" : " filter " + filters));
        if (rows != null) {
            rows.forEach(r -> view.getLog().add("  " + text(r.values())));
        }
    }

    /** The entity type of a form: the entity map's, else an empty type named by the form. */
    static MainEntityType entityType(FormShowParameter p) {
        MainEntityType t = mappedType(p);
        return t != null ? t : new MainEntityType(p.getFormId());
    }

    private static MainEntityType mappedType(FormShowParameter p) {
        String id = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        return id != null && EntityMap.exists(id) ? EntityMetadataCache.getDataEntityType(id) : null;
    }

    /** The client calls back what the plug-ins asked for (addClientCallBack), in order. */
    private void clientCallBacks() {
        while (!view.getClientCallBacks().isEmpty()) {
            kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(view, view.getClientCallBacks().remove(0));
            fire(pl -> pl.clientCallBack(e));
        }
    }

    private void fire(Consumer<AbstractFormPlugin> call) {
        view.fire(AbstractFormPlugin.class, call);
    }

    // ---- actions ----

    private void action(String a, String arg) throws Throwable {
        String left = arg.contains(":") ? arg.substring(0, arg.indexOf(':')) : arg;
        String right = arg.contains(":") ? arg.substring(arg.indexOf(':') + 1) : "";
        switch (a) {
            case "set": if (!setText(arg)) set(arg); break;
            case "click": click(arg); break;
            case "item": item(arg); break;
            case "op": op(arg); break;
            case "node": {
                TreeView tree = view.getControl(left);
                TreeNodeEvent e = new TreeNodeEvent(tree, parentOf(tree, right), right);
                tree.treeNodeClick(e.getParentNodeId() == null ? null : String.valueOf(e.getParentNodeId()), right);
                if (plugin instanceof AbstractTreeListPlugin) {
                    AbstractTreeListPlugin tp = (AbstractTreeListPlugin) plugin;
                    if (!tree.isListener(tp)) {
                        tp.treeNodeClick(e);
                    }
                    BuildTreeListFilterEvent bf = new BuildTreeListFilterEvent(view, right);
                    tp.buildTreeListFilter(bf);
                    if (!bf.getQFilters().isEmpty()) {
                        view.getLog().add("tree filter: " + bf.getQFilters());
                    }
                }
                break;
            }
            case "expand": {
                TreeView tree = view.getControl(left);
                tree.queryTreeNodeChildren(parentOf(tree, right), right);
                break;
            }
            case "row": row(left, right); break;
            case "hyperlink": hyperlink(left, right); break;
            case "tab": ((Tab) view.getControl(left)).selectTab(right); break;
            case "search": {
                int eq = arg.indexOf('=');
                Search s = view.getControl(arg.substring(0, eq));
                s.fire(SearchEnterListener.class, l -> l.search(new SearchEnterEvent(s, arg.substring(eq + 1), new ArrayList<>())));
                break;
            }
            case "query": query(); break;
            case "import": {
                if (plugin instanceof kd.bos.form.plugin.impt.BatchImportPlugin) {
                    java.lang.reflect.Method m = kd.bos.form.plugin.impt.BatchImportPlugin.class.getDeclaredMethod("importData");
                    m.setAccessible(true);
                    m.invoke(plugin);
                }
                kd.bos.entity.datamodel.events.ImportDataEventArgs e = new kd.bos.entity.datamodel.events.ImportDataEventArgs(view);
                fire(pl -> pl.afterImportData(e));
                break;
            }
            case "filter": {
                int eq = arg.indexOf('=');
                ((kd.bos.form.control.FilterGrid) view.getControl(arg.substring(0, eq)))
                        .SetValue(JSON.parseObject(arg.substring(eq + 1), kd.bos.entity.filter.FilterCondition.class));
                break;
            }
            case "yes": case "no": answer("yes".equals(a) ? MessageBoxResult.Yes : MessageBoxResult.No); break;
            case "callback": {
                int eq = arg.indexOf('=');
                String data = eq < 0 ? null : arg.substring(eq + 1);
                ClosedCallBackEvent e = new ClosedCallBackEvent(view, eq < 0 ? arg : arg.substring(0, eq), data == null ? null
                        : data.startsWith("rows:") ? selectedRows(data.substring(5)) : JSON.parse(data));
                fire(pl -> pl.closedCallBack(e));
                break;
            }
            case "close": {
                BeforeClosedEvent e = new BeforeClosedEvent(view);
                fire(pl -> pl.beforeClosed(e));
                if (e.isCancel()) {
                    view.getLog().add("close cancelled");
                } else {
                    view.close();
                }
                break;
            }
            case "list": {
                int eq = arg.indexOf('=');
                if (eq < 0) {
                    BillList own = view.getControl(arg);
                    own.refresh();
                    view.getLog().add(arg + ": rows " + own.getState().get("rows"));
                    break;
                }
                BillList list = view.getControl(arg.substring(0, eq));
                list.setBillFormId(arg.substring(eq + 1));
                SetFilterEvent f = new SetFilterEvent(list);
                list.fire(kd.bos.form.events.SetFilterListener.class, l -> l.setFilter(f));
                String entity = arg.substring(eq + 1);
                List<QFilter> filters = new ArrayList<>(f.getQFilters());
                filters.addAll(f.getCustomQFilters());
                List<DynamicObject> rows = kd.bos.servicehelper.QueryServiceHelper.query(entity, String.join(",",
                        EntityMetadataCache.getDataEntityType(entity).getAllFields().keySet()), filters.toArray(new QFilter[0]));
                view.getLog().add(arg.substring(0, eq) + ": rows (" + rows.size() + ") filter " + filters);
                rows.forEach(r -> view.getLog().add("  " + text(r.values())));
                break;
            }
            default: throw new IllegalArgumentException("unknown action " + a);
        }
    }

    private void query() throws Throwable {
        ReportQueryParam qp = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        view.getModel().getDataEntity().values().forEach((k, v) -> {
            if (view.getModel().getProperty(k) instanceof kd.bos.entity.property.MulBasedataProp) {
                DynamicObjectCollection picked = new DynamicObjectCollection();
                String base = ((kd.bos.entity.property.MulBasedataProp) view.getModel().getProperty(k)).getBaseEntityId();
                ((DynamicObjectCollection) v).forEach(row -> picked.add(row.getDynamicObject("fbasedataid") != null ? row.getDynamicObject("fbasedataid")
                        : new DynamicObject(EntityMetadataCache.getDataEntityType(base), row.get("fbasedataid_id")))); // an id with no record (0: all)
                filter.addFilterItem(k, picked); // a report filter holds the picked records themselves
            } else if (!(v instanceof Collection)) {
                filter.addFilterItem(k, v);
            }
        });
        qp.setFilter(filter);
        if (plugin instanceof AbstractReportFormPlugin) {
            AbstractReportFormPlugin rp = (AbstractReportFormPlugin) plugin;
            rp.initDefaultQueryParam(qp);
            if (!rp.verifyQuery(qp)) {
                view.getLog().add("query refused");
                return;
            }
            rp.beforeQuery(qp);
        }
        String dataPlugin = view.getFormShowParameter().getCustomParam("dataPlugin");
        if (dataPlugin == null) {
            throw new IllegalArgumentException("query needs the custom param dataPlugin=CLASS");
        }
        AbstractReportListDataPlugin dp = (AbstractReportListDataPlugin) Class.forName(dataPlugin).getDeclaredConstructor().newInstance();
        DataSet ds = dp.query(qp, null);
        List<Object[]> rows = ds == null ? new ArrayList<>() : ds.rows();
        view.getLog().add("report rows (" + rows.size() + ")" + (ds == null ? "" : " " + String.join(", ", ds.getRowMeta().getFieldNames())));
        rows.stream().limit(200).forEach(r -> view.getLog().add("  " + text(java.util.Arrays.asList(r))));
    }

    private static String parentOf(TreeView tree, String id) {
        kd.bos.entity.tree.TreeNode n = TreeView.find(tree.getNodes(), id);
        return n == null ? null : n.getParentid();
    }

    private void set(String arg) {
        int eq = arg.indexOf('=');
        String key = arg.substring(0, eq);
        Object value = arg.substring(eq + 1);
        if (key.endsWith(":")) {
            key = key.substring(0, key.length() - 1);
            value = JSON.parse((String) value);
        } else if (((String) value).startsWith("@") && ((String) value).contains(":")) {
            String v = (String) value;
            String entity = v.substring(1, v.indexOf(':'));
            String pk = v.substring(v.indexOf(':') + 1);
            String field = key.indexOf('@') > 0 ? key.substring(0, key.indexOf('@')) : key; // FIELD@ROW: an entry's field
            Object prop = view.getModel().getProperty(field);
            for (Object e : view.getModel().getDataEntityType().getProperties()) {
                if (!(prop instanceof kd.bos.entity.property.MulBasedataProp) && e instanceof kd.bos.entity.property.EntryProp) {
                    prop = ((kd.bos.entity.property.EntryProp) e).getItemType().getProperty(field);
                }
            }
            value = prop instanceof kd.bos.entity.property.MulBasedataProp
                    ? basedata((kd.bos.entity.property.MulBasedataProp) prop, entity, pk) : BusinessDataServiceHelper.loadSingle(pk.matches("-?\\d{1,18}") ? (Object) Long.valueOf(pk) : pk, entity);
        } else if (multilang(key)) {
            value = new kd.bos.dataentity.entity.LocaleString((String) value); // text typed into a multi-language field
        }
        int at = key.indexOf('@');
        if (at > 0) {
            view.getModel().setValue(key.substring(0, at), value, Integer.parseInt(key.substring(at + 1)));
        } else {
            view.getModel().setValue(key, value);
        }
    }

    private void click(String key) {
        Control c = view.getControl(key);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).click();
            return;
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        c.fire(ClickListener.class, l -> l.beforeClick(before));
        if (!before.isCancel()) {
            c.fire(ClickListener.class, l -> l.click(new EventObject(c)));
        }
    }

    private void item(String arg) {
        String[] p = arg.split(":");
        if (p.length == 1) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(view, p[0], p[0]);
            fire(pl -> pl.beforeItemClick(before));
            if (!before.isCancel()) {
                fire(pl -> pl.itemClick(new ItemClickEvent(view, p[0], p[0])));
            }
            return;
        }
        Control c = view.getControl(p[0]);
        if (c instanceof Toolbar) {
            ((Toolbar) c).itemClick(p[1], p.length > 2 ? p[2] : p[1]);
        } else {
            ItemClickEvent e = new ItemClickEvent(c, p[1], p.length > 2 ? p[2] : p[1]);
            c.fire(kd.bos.form.control.events.ItemClickListener.class, l -> l.itemClick(e));
        }
    }

    private void op(String key) {
        FormOperate op = "new".equals(key) ? new New() : "save".equals(key) ? new Save() : "modify".equals(key) ? new Modify() : "copy".equals(key) ? new Copy()
                : "view".equals(key) ? new View() : "deleteentry".equals(key) ? new DeleteEntry() : new FormOperate();
        op.setOperateKey(key);
        op.setView(view);
        op.setEntityId(view.getEntityId());
        if (view instanceof FormListView) {
            op.setListSelectedData(new ListSelectedRowCollection(((FormListView) view).getSelectedRows()));
        }
        if (hasEntity && !hasRight(op)) {
            return;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, op.getListSelectedData());
        fire(pl -> pl.beforeDoOperation(before));
        if (before.isCancel()) {
            view.getLog().add("operation " + key + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return;
        }
        OperationResult result;
        if (view instanceof FormBillView && entityOperation(key)) {
            result = OperationServiceHelper.executeOperate(key, view.getEntityId(), new DynamicObject[] {view.getModel().getDataEntity()},
                    op.getOption());
            view.getLog().add("operation " + key + ": " + (result.isSuccess() ? "success" : "failed " + (result.getMessage() != null ? result.getMessage()
                    : result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(java.util.stream.Collectors.joining("; ")))));
            if (result.isSuccess() && "save".equals(key)) {
                view.getModel().setDataChanged(false); // what the page shows is now what is stored
            }
        } else if (view instanceof FormListView && entityOperation(key)) {
            // a list's operation runs on the selected rows
            result = OperationServiceHelper.executeOperate(key, view.getEntityId(), op.getListSelectedData().getPrimaryKeyValues(), op.getOption());
            view.getLog().add("operation " + key + " on " + op.getListSelectedData().size() + " rows: "
                    + (result.isSuccess() ? "success " + result.getSuccessPkIds() : "failed " + result.getMessage()));
        } else {
            result = new OperationResult();
            result.setSuccess(true);
            if (op instanceof DeleteEntry) {
                deleteSelectedEntryRows();
            }
        }
        fire(pl -> pl.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
    }

    /**
     * The registered form facade's answer for the operation: the item bound to it is the entity's function
     * permission item (t_perm_functionperm) numbered as the operation's type, else none (the facade infers it).
     */
    private boolean hasRight(FormOperate op) {
        if (ServiceFactory.getServiceClass(IFormLifecycleFacade.class.getName()) == null) {
            return true;
        }
        String entity = view.getEntityId();
        String type = EntityMetadataCache.getDataEntityOperate(entity).stream().filter(o -> op.getOperateKey().equals(o.get("key")))
                .map(o -> (String) o.get("type")).findFirst().orElse(op.getOperateKey());
        String mainOrg = view.getModel().getDataEntityType().getMainOrg();
        Object org = mainOrg == null ? null : view.getModel().getValue(mainOrg);
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("formOperate", op);
        params.put("permissionItemId", Store.query("select p.fid from t_perm_functionperm f join t_perm_permitem p on p.fid = f.fpermitemid"
                + " where f.fentitytypeid = ? and p.fnumber = ?", new Object[] {entity, type}, rs -> rs.next() ? rs.getString(1) : null));
        OperationResult result = new OperationResult();
        params.put("operationResult", result);
        params.put("realEntityId", entity);
        params.put("mainOrgId", org instanceof DynamicObject ? (Long) ((DynamicObject) org).getPkValue() : null);
        if (ServiceFactory.getService(IFormLifecycleFacade.class).hasRight(params).getCode() == 1) {
            return true;
        }
        view.getLog().add("operation " + op.getOperateKey() + " refused: " + result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(java.util.stream.Collectors.joining("; ")));
        return false;
    }

    /** Whether the entity has the operation (a standard one, or one its entity map lists). */
    private boolean entityOperation(String key) {
        if (!hasEntity) {
            return false;
        }
        if (List.of("save", "submit", "delete", "enable", "disable", "audit", "unaudit").contains(key)) {
            return true;
        }
        return EntityMetadataCache.getDataEntityOperate(view.getEntityId()).stream().anyMatch(op -> key.equals(op.get("key")));
    }

    private void row(String key, String rows) {
        Control c = view.getControl(key);
        if (c instanceof BillList) {
            ListSelectedRowCollection sel = new ListSelectedRowCollection();
            // a list of an entity keyed by text gives its keys as text, even when they look like numbers
            boolean textKeys = hasEntity && view.getModel().getDataEntityType().getPrimaryKey() != null
                    && view.getModel().getDataEntityType().getPrimaryKey().getPropertyType() == String.class;
            for (String pk : rows.split(",")) {
                sel.add(new ListSelectedRow(pk.matches("-?\\d{1,18}") && !textKeys ? (Object) Long.valueOf(pk) : pk));
            }
            ((BillList) c).setSelectedRows(sel);
            ListRowClickEvent e = new ListRowClickEvent(c, sel);
            view.fire(AbstractListPlugin.class, pl -> pl.listRowClick(e));
        } else {
            ((EntryGrid) c).entryRowClick(Integer.parseInt(rows));
        }
    }

    /** hyperlink LIST:PK: the row's hyperlink clicked; a page opened on a form with a plug-in becomes the runner's page. */
    private void hyperlink(String key, String pk) throws ReflectiveOperationException {
        BillList list = view.getControl(key);
        list.setSelectedRows(selectedRows(pk));
        FormShowParameter before = view.getShown();
        kd.bos.form.events.HyperLinkClickArgs e = new kd.bos.form.events.HyperLinkClickArgs(list,
                new kd.bos.form.events.HyperLinkClickEvent(list, null, 0, null));
        view.fire(AbstractListPlugin.class, pl -> pl.billListHyperLinkClick(e));
        FormShowParameter shown = view.getShown();
        String child = shown == null || shown == before || !EntityMap.exists(shown.getFormId()) ? null
                : EntityMap.spec(shown.getFormId()).getString("plugin");
        if (child == null) {
            return;
        }
        leftPages.append(print());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("formId", shown.getFormId());
        params.put("pageId", shown.getPageId());
        shown.getCustomParams().forEach((k, v) -> params.put(k + ":", JSON.toJSONString(v)));
        plugin = (AbstractFormPlugin) Class.forName(child).getDeclaredConstructor().newInstance();
        FormControls.learn(plugin.getClass());
        open(params);
    }

    private void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = view.getLastConfirm();
        if (l == null) {
            throw new IllegalStateException("no confirm box to answer");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            fire(pl -> pl.confirmCallBack(e));
        }
    }

    // ---- printing ----

    private String print() {
        StringBuilder sb = new StringBuilder();
        FormShowParameter p = view.getFormShowParameter();
        sb.append("form ").append(p.getFormId()).append(" (").append(plugin.getClass().getName()).append(", ").append(p.getStatus())
                .append(", page ").append(view.getPageId()).append(")\n");
        sb.append("model:\n");
        printObject(sb, view.getModel().getDataEntity(), "  ");
        StringBuilder controls = new StringBuilder();
        for (Control c : view.getControls().values()) {
            String s = c.toString();
            boolean touched = c instanceof TreeView ? !((TreeView) c).getNodes().isEmpty() || ((TreeView) c).getTreeState().getFocusNodeId() != null
                    : c instanceof AbstractGrid ? ((AbstractGrid) c).isTouched() : !c.getState().isEmpty();
            if (touched) {
                controls.append("  ").append(s.replace("\n", "\n  ")).append('\n');
            }
        }
        if (controls.length() > 0) {
            sb.append("controls:\n").append(controls);
        }
        if (!view.getKeyState().isEmpty()) {
            sb.append("view: ").append(text(view.getKeyState())).append('\n');
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            sb.append("page cache:\n");
            view.getPageCache().getAll().forEach((k, v) -> sb.append("  ").append(k).append(" = ").append(v).append('\n'));
        }
        sb.append("happened:\n");
        for (String s : view.getLog()) {
            sb.append("  ").append(s).append('\n');
        }
        return sb.toString();
    }

    private static void printObject(StringBuilder sb, DynamicObject o, String indent) {
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Collection && !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof DynamicObject) {
                sb.append(indent).append(e.getKey()).append(": ").append(((Collection<?>) v).size()).append(" rows\n");
                int n = 0;
                for (Object row : (Collection<?>) v) {
                    sb.append(indent).append("  [").append(n++).append("] ").append(text(((DynamicObject) row).values())).append('\n');
                }
            } else if (v != null && !"".equals(v) && !(v instanceof Collection && ((Collection<?>) v).isEmpty())) {
                sb.append(indent).append(e.getKey()).append(" = ").append(text(v)).append('\n');
            }
        }
    }

    /** A value as text: records by their id (and number/name when they have them), the rest as JSON. */
    static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object name = d.values().get("name");
            Object number = d.values().get("number");
            return "{" + d.getPkValue() + (number == null ? "" : " " + number) + (name == null ? "" : " " + name) + "}";
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            ((Map<?, ?>) v).forEach((k, x) -> sb.append(sb.length() > 1 ? ", " : "").append(k).append('=').append(text(x)));
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            ((Collection<?>) v).forEach(x -> sb.append(sb.length() > 1 ? ", " : "").append(text(x)));
            return sb.append(']').toString();
        }
        return String.valueOf(v);
    }

    /** set FIELD:={"zh_CN":"..."}: a JSON object is a multi-language text, as the model keeps it. */
    private boolean setText(String arg) {
        int eq = arg.indexOf(":=");
        if (eq < 0 || !arg.substring(eq + 2).trim().startsWith("{")) {
            return false;
        }
        kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
        JSON.parseObject(arg.substring(eq + 2)).forEach((lang, v) -> text.put(lang, String.valueOf(v)));
        view.getModel().setValue(arg.substring(0, eq), text);
        return true;
    }

    /** deleteentry: the selected rows of the entry grids are deleted from the model. */
    private void deleteSelectedEntryRows() {
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof EntryGrid && ((EntryGrid) c).getSelectRows().length > 0) {
                int[] rows = ((EntryGrid) c).getSelectRows();
                view.getModel().deleteEntryRows(c.getKey(), rows);
                ((EntryGrid) c).clearEntryState();
                fire(pl -> pl.afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(c.getKey(), rows)));
            }
        }
    }

    /** List rows picked in a child list: PK[,PK] (numbers become Long). */
    private static ListSelectedRowCollection selectedRows(String pks) {
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        for (String pk : pks.split(",")) {
            sel.add(new ListSelectedRow(pk.matches("-?\\d{1,18}") ? (Object) Long.valueOf(pk) : pk));
        }
        return sel;
    }

    private boolean multilang(String key) {
        com.alibaba.fastjson.JSONObject st = hasEntity ? EntityMap.storage(view.getModel().getDataEntityType()) : null;
        return st != null && st.getJSONArray("multilang").contains(key);
    }

    /** The records PK,PK of a base-data entity, as the rows (fbasedataid) of a multi-select base-data field. */
    private DynamicObjectCollection basedata(kd.bos.entity.property.MulBasedataProp prop, String entity, String pks) {
        DynamicObjectCollection c = (DynamicObjectCollection) prop.defaultValue(view.getModel().getDataEntity());
        for (String pk : pks.split(",")) {
            DynamicObject row = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(pk.matches("-?\\d{1,18}") ? (Object) Long.valueOf(pk) : pk, entity));
            c.add(row);
        }
        return c;
    }
}
