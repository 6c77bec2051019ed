/*
 * Grants administrator access to a fixed set of portal and system forms during upgrade by passing
 * two hard-coded tables to PermissionServiceHelper. buildData yields five-element rows, each tying
 * a page form and its permission item to an operation form, a business operation and the admin
 * entry ids; these go to appendPermItemAuthUpgrade. noPermItemForm yields four-element rows keyed
 * by application ids; these go to appendPermItemAuthByAppUpgrade. Both calls always run, in that
 * order, and the step succeeds only if both results report ok.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PortalPermItemUpgradeService implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(PortalPermItemUpgradeService.class);

	/**
	 * Holds the single entry PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID. Every row in both tables
	 * refers to this same array instance, not a copy, so changing its element or reassigning the
	 * field changes what all rows built afterwards grant.
	 */
	private static Long[] adminEntryIds = new Long[] {
			PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID };

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			StringBuilder pProcessInfo = new StringBuilder();
			// Rows from buildData go in here. Any messages the helper produces are collected in
			// pProcessInfo.
			PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(buildData(), pProcessInfo);
			StringBuilder noPermProcessInfo = new StringBuilder();
			// The by-application rows get a separate builder so their messages stay apart from the
			// first call's. This call runs even when permResult is not ok.
			PermResult upgradeByAppPermResult = PermissionServiceHelper.appendPermItemAuthByAppUpgrade(noPermItemForm(),
					noPermProcessInfo);
			// Both results are checked only after both calls have finished. If either helper
			// returned null, this line would throw and the catch block would handle it.
			if (permResult.isOk() && upgradeByAppPermResult.isOk()) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				// Both sections are always written, labelled by helper name. For example, if only
				// the first helper fails, the second section still appears, holding whatever the
				// by-application helper wrote, which may be empty.
				result.setErrorInfo(String.format("appendPermItemAuthUpgrade info:%s, appendPermItemAuthByAppUpgrade info:%s",
						pProcessInfo.toString(), noPermProcessInfo.toString()));
			}
		} catch (Exception e) {
			// None of these fields reach the caller: the exception is logged and rethrown inside a
			// KDException with code fail, so the upgrade framework sees an exception, not a
			// result.
			result.setErrorInfo(e.getMessage());
			result.setLog(e.getMessage());
			result.setSuccess(false);
			logger.error("PortalPermItemUpgradeService error", e);
			throw new KDException(e, new ErrorCode("fail", "PortalPermItemUpgradeService error"));
		}
		// Reached only when no exception was thrown, whether or not the step succeeded.
		logger.info("PortalPermItemUpgradeService end");
		return result;
	}

	/**
	 * Builds the table for appendPermItemAuthByAppUpgrade. Each row holds four positional
	 * elements: an application id array, a form number, a permission item and adminEntryIds. Rows
	 * carry no field names, so the element order must stay as it is for every row.
	 */
	private List<Object[]> noPermItemForm() {

		String sysLoginConfigForm = "sys_login_config";

		// Used by the ten rows for the login config, portal group, online user, privacy statement
		// and login log forms. Each row wraps it in its own one-element String array.
		String sysAppId = "18XSXYEL8//U";
		Object[] sysLoginConfigSavePermItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				sysLoginConfigForm,
				// 基础保存
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		// This permission item literal is repeated in several rows here and appears again as
		// viewPermItem in buildData. Each occurrence is a separate literal, so editing one leaves
		// the others unchanged.
		Object[] sysLoginConfigSearchPermItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				sysLoginConfigForm,
				// 基础查询
				"47150e89000000ac",
				// 管理员功能
				adminEntryIds };

		// The three rows for this form share sysAppId and differ only in the permission item.
		String schemeGroupForm = "portal_group_user_rel";

		Object[] schemeGroupAddItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				schemeGroupForm,
				// 基础增加
				"0=KX5+RHU1BB",
				// 管理员功能
				adminEntryIds };

		Object[] schemeGroupDeleteItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				schemeGroupForm,
				// 基础删除
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] schemeGroupSearchItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				schemeGroupForm,
				// 基础查询
				"47150e89000000ac",
				// 管理员功能
				adminEntryIds };

		// Three rows for the online-user form. The export item literal here is also used by
		// proverbsExportPermItem in buildData.
		String onlineForm = "bos_smc_onlineuser_new";
		Object[] onlineExportPermItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				onlineForm,
				// 导出
				"4730fc9f000004ae",
				// 管理员功能
				adminEntryIds };

		Object[] onlineLogoutPermItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				onlineForm,
				// 强制下线
				"3=7DPH46=MDO",
				// 管理员功能
				adminEntryIds };

		Object[] onlineSearchPermItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				onlineForm,
				// 基础查询
				"47150e89000000ac",
				// 管理员功能
				adminEntryIds };
		String shortcutsForm = "bos_shortcuts";

		// The second application id, used only by the five bos_shortcuts rows that follow.
		String ctsAppId = "18XR3MJ0W0ET";

		Object[] shortcutsResetPermItem = new Object[] {
				// 应用
				new String[] { ctsAppId },
				// 表单标识
				shortcutsForm,
				// 恢复初始化
				"3GRUDK+N10A2",
				// 管理员功能
				adminEntryIds };

		Object[] shortcutsSavePermItem = new Object[] {
				// 应用
				new String[] { ctsAppId },
				// 表单标识
				shortcutsForm,
				// 基础保存
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		Object[] shortcutsDeletePermItem = new Object[] {
				// 应用
				new String[] { ctsAppId },
				// 表单标识
				shortcutsForm,
				// 基础删除
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] shortcutsSearchPermItem = new Object[] {
				// 应用
				new String[] { ctsAppId },
				// 表单标识
				shortcutsForm,
				// 基础查询
				"47150e89000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] shortcutsAddPermItem = new Object[] {
				// 应用
				new String[] { ctsAppId },
				// 表单标识
				shortcutsForm,
				// 基础新增
				"47156aff000000ac",
				// 管理员功能
				adminEntryIds };

		String userprivacyForm = "userprivacystmt";

		Object[] userprivacySearchPermItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				userprivacyForm,
				// 基础查询
				"47150e89000000ac",
				// 管理员功能
				adminEntryIds };

		String loginLogForm = "bos_login_log_new";
		Object[] loginLogSearchPermItem = new Object[] {
				// 系统应用
				new String[] { sysAppId },
				// 表单标识
				loginLogForm,
				// 基础查询
				"47150e89000000ac",
				// 管理员功能
				adminEntryIds };
		// Arrays.asList gives a fixed-size list backed by these rows, so entries cannot be added
		// or removed through it. The helper receives all 15 rows in the order listed here.
		List<Object[]> data = Arrays.asList(
				sysLoginConfigSavePermItem,
				sysLoginConfigSearchPermItem,
				schemeGroupAddItem,
				schemeGroupDeleteItem,
				schemeGroupSearchItem,
				onlineExportPermItem,
				onlineLogoutPermItem,
				onlineSearchPermItem,
				shortcutsResetPermItem,
				shortcutsSavePermItem,
				shortcutsDeletePermItem,
				shortcutsSearchPermItem,
				shortcutsAddPermItem,
				userprivacySearchPermItem,
				loginLogSearchPermItem);
		return data;
	}

	/**
	 * Builds the table for appendPermItemAuthUpgrade. Each row holds, in order: the page form, the
	 * permission item on that page, the form owning the business operation, the business operation
	 * item and adminEntryIds. In all rows but one, the page form and operation form are the same,
	 * and every row uses viewPermItem as its permission item.
	 */
	private List<Object[]> buildData() {
		// The permission item for every row. logSearchPermItem also uses it in the business
		// operation position.
		String viewPermItem = "47150e89000000ac";

		String contractForm = "contractsubject";

		// The contractsubject rows use five business operation items. The companyauth rows below
		// repeat four of them; only this row's operation has no companyauth counterpart.
		Object[] applyItem = new Object[] {
				// 直接页面
				// 权限表单页面
				contractForm,
				// 权限项
				viewPermItem,
				// 操作表单
				contractForm,
				// 业务操作项
				"3GIA8GE7UIG+",
				// 管理员功能
				adminEntryIds };

		Object[] registerItem = new Object[] {
				// 直接页面
				contractForm,
				// 权限项
				viewPermItem,
				// 操作表单
				contractForm,
				// 业务操作项
				"3GLACZBQFKNP",
				// 管理员功能
				adminEntryIds };

		Object[] authItem = new Object[] {
				// 直接页面
				contractForm,
				// 权限项
				viewPermItem,
				// 操作表单
				contractForm,
				// 业务操作项
				"3GLAGM7QG9C0",
				// 管理员功能
				adminEntryIds };

		Object[] uploadItem = new Object[] {
				// 直接页面
				contractForm,
				// 权限项
				viewPermItem,
				// 操作表单
				contractForm,
				// 业务操作项
				"3GLAKU95D0LY",
				// 管理员功能
				adminEntryIds };

		Object[] sendsmsItem = new Object[] {
				// 直接页面
				contractForm,
				// 权限项
				viewPermItem,
				// 操作表单
				contractForm,
				// 业务操作项
				"3GLANI7747Q2",
				// 管理员功能
				adminEntryIds };

		String bizForm = "companyauth";

		// Same business operation items as registerItem, authItem, uploadItem and sendsmsItem,
		// applied to companyauth instead of contractsubject.
		Object[] bizRegisterItem = new Object[] {
				// 直接页面
				bizForm,
				// 权限项
				viewPermItem,
				// 操作表单
				bizForm,
				// 业务操作项
				"3GLACZBQFKNP",
				// 管理员功能
				adminEntryIds };

		Object[] bizAuthItem = new Object[] {
				// 直接页面
				bizForm,
				// 权限项
				viewPermItem,
				// 操作表单
				bizForm,
				// 业务操作项
				"3GLAGM7QG9C0",
				// 管理员功能
				adminEntryIds };

		Object[] bizUploadItem = new Object[] {
				// 直接页面
				bizForm,
				// 权限项
				viewPermItem,
				// 操作表单
				bizForm,
				// 业务操作项
				"3GLAKU95D0LY",
				// 管理员功能
				adminEntryIds };

		Object[] bizSendsmsItem = new Object[] {
				// 直接页面
				bizForm,
				// 权限项
				viewPermItem,
				// 操作表单
				bizForm,
				// 业务操作项
				"3GLANI7747Q2",
				// 管理员功能
				adminEntryIds };

		// Three rows for portal_scheme. The save item literal here is the one reused by most forms
		// in this table that have a save row.
		String schemeForm = "portal_scheme";

		Object[] importItem = new Object[] {
				// 直接页面
				schemeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				schemeForm,
				// 业务操作项
				"3GLI6SM83QG6",
				// 管理员功能
				adminEntryIds };

		Object[] exportItem = new Object[] {
				// 直接页面
				schemeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				schemeForm,
				// 业务操作项
				"3GLI5HNK2IVP",
				// 管理员功能
				adminEntryIds };

		Object[] saveItem = new Object[] {
				// 直接页面
				schemeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				schemeForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		// The four theme rows each pair a different operation with the same form and viewPermItem.
		String themeForm = "bas_uitheme";

		Object[] themeDeleteItem = new Object[] {
				// 直接页面
				themeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				themeForm,
				// 业务操作项
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] themeNewItem = new Object[] {
				// 直接页面
				themeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				themeForm,
				// 业务操作项
				"47156aff000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] themeSaveItem = new Object[] {
				// 直接页面
				themeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				themeForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		Object[] themeModifyItem = new Object[] {
				// 直接页面
				themeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				themeForm,
				// 业务操作项
				"4715a0df000000ac",
				// 管理员功能
				adminEntryIds };

		String privacytplForm = "privacystatementtpl";

		Object[] privacyTplSaveItem = new Object[] {
				// 直接页面
				privacytplForm,
				// 权限项
				viewPermItem,
				// 操作表单
				privacytplForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		String privacyForm = "privacystatement";

		Object[] privacySaveItem = new Object[] {
				// 直接页面
				privacyForm,
				// 权限项
				viewPermItem,
				// 操作表单
				privacyForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		String msgnoticeForm = "msg_notice";

		Object[] msgnoticeCopyItem = new Object[] {
				// 直接页面
				msgnoticeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				msgnoticeForm,
				// 业务操作项
				"4730fc9f000020ae",
				// 管理员功能
				adminEntryIds };

		Object[] msgnoticeSaveItem = new Object[] {
				// 直接页面
				msgnoticeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				msgnoticeForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		Object[] msgnoticeDeleteItem = new Object[] {
				// 直接页面
				msgnoticeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				msgnoticeForm,
				// 业务操作项
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };

		String wxgzhForm = "cts_wxgzh";

		Object[] wxgzhSaveItem = new Object[] {
				// 直接页面
				wxgzhForm,
				// 权限项
				viewPermItem,
				// 操作表单
				wxgzhForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };
		// Several forms from here on have only a save row, while others add delete, new or further
		// operations. Each operation needs its own row, because a row carries exactly one
		// operation item.
		String weakpswForm = "perm_weakpsw";
		Object[] weakpswSaveItem = new Object[] {
				// 直接页面
				weakpswForm,
				// 权限项
				viewPermItem,
				// 操作表单
				weakpswForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		String sealtypeForm = "bos_ec_sealtype";
		Object[] sealtypeSaveItem = new Object[] {
				// 直接页面
				sealtypeForm,
				// 权限项
				viewPermItem,
				// 操作表单
				sealtypeForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		String wxqyhForm = "cts_wxqyh";
		Object[] wxqyhSaveItem = new Object[] {
				// 直接页面
				wxqyhForm,
				// 权限项
				viewPermItem,
				// 操作表单
				wxqyhForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		// Four rows for the password strategy form; the last uses an operation item that no other
		// row in this table uses.
		String pswstrategyForm = "perm_pswstrategy";
		Object[] pswstrategySaveItem = new Object[] {
				// 直接页面
				pswstrategyForm,
				// 权限项
				viewPermItem,
				// 操作表单
				pswstrategyForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		Object[] pswstrategyDeleteItem = new Object[] {
				// 直接页面
				pswstrategyForm,
				// 权限项
				viewPermItem,
				// 操作表单
				pswstrategyForm,
				// 业务操作项
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] pswstrategyNewItem = new Object[] {
				// 直接页面
				pswstrategyForm,
				// 权限项
				viewPermItem,
				// 操作表单
				pswstrategyForm,
				// 业务操作项
				"47156aff000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] pswstrategyAssignItem = new Object[] {
				// 直接页面
				pswstrategyForm,
				// 权限项
				viewPermItem,
				// 操作表单
				pswstrategyForm,
				// 业务操作项
				"3AWKZ4KKP9TQ",
				// 管理员功能
				adminEntryIds };

		String flybookForm = "cts_fly_book";
		Object[] flybookSaveItem = new Object[] {
				// 直接页面
				flybookForm,
				// 权限项
				viewPermItem,
				// 操作表单
				flybookForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		Object[] flybookDeleteItem = new Object[] {
				// 直接页面
				flybookForm,
				// 权限项
				viewPermItem,
				// 操作表单
				flybookForm,
				// 业务操作项
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] flybookNewItem = new Object[] {
				// 直接页面
				flybookForm,
				// 权限项
				viewPermItem,
				// 操作表单
				flybookForm,
				// 业务操作项
				"47156aff000000ac",
				// 管理员功能
				adminEntryIds };

		String dingdingForm = "cts_dingding";
		Object[] dingdingSaveItem = new Object[] {
				// 直接页面
				dingdingForm,
				// 权限项
				viewPermItem,
				// 操作表单
				dingdingForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		String welinkForm = "cts_welink";
		Object[] welinkSaveItem = new Object[] {
				// 直接页面
				welinkForm,
				// 权限项
				viewPermItem,
				// 操作表单
				welinkForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		Object[] welinkDeleteItem = new Object[] {
				// 直接页面
				welinkForm,
				// 权限项
				viewPermItem,
				// 操作表单
				welinkForm,
				// 业务操作项
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };

		Object[] welinkNewItem = new Object[] {
				// 直接页面
				welinkForm,
				// 权限项
				viewPermItem,
				// 操作表单
				welinkForm,
				// 业务操作项
				"47156aff000000ac",
				// 管理员功能
				adminEntryIds };

		// The export and import items for bos_proverbs differ only in one digit of their literal,
		// so they must be kept apart when edited.
		String proverbsForm = "bos_proverbs";

		Object[] proverbsSavePermItem = new Object[] {
				// 直接页面
				proverbsForm,
				// 权限项
				viewPermItem,
				// 操作表单
				proverbsForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };

		Object[] proverbsExportPermItem = new Object[] {
				// 直接页面
				proverbsForm,
				// 权限项
				viewPermItem,
				// 操作表单
				proverbsForm,
				// 业务操作项
				"4730fc9f000004ae",
				// 管理员功能
				adminEntryIds };

		Object[] proverbsImportPermItem = new Object[] {
				// 直接页面
				proverbsForm,
				// 权限项
				viewPermItem,
				// 操作表单
				proverbsForm,
				// 业务操作项
				"4730fc9f000003ae",
				// 管理员功能
				adminEntryIds };

		String logForm = "bos_log_operation";
		String newLogForm = "bos_log_operation_web";

		// The only row whose page form (bos_log_operation) differs from its operation form
		// (bos_log_operation_web). The permission item therefore comes from one form and the
		// business operation from the other.
		Object[] logSetPermItem = new Object[] {
				// 直接页面
				logForm,
				// 权限项
				viewPermItem,
				// 操作表单
				newLogForm,
				// 业务操作项
				"38F+SLTJ/DCR",
				// 管理员功能
				adminEntryIds };

		// Uses viewPermItem in both the permission item and business operation positions, on the
		// same two log forms as logSetPermItem.
		Object[] logSearchPermItem = new Object[] {
				// 直接页面
				logForm,
				// 权限项
				viewPermItem,
				// 操作表单
				newLogForm,
				// 业务操作项
				viewPermItem,
				// 管理员功能
				adminEntryIds };

		// Four rows for this form. The last two use operation items that appear nowhere else in
		// either table.
		String appBlackForm = "alluserappblacklist";
		Object[] appBlackSavePermItem = new Object[] {
				// 直接页面
				appBlackForm,
				// 权限项
				viewPermItem,
				// 操作表单
				appBlackForm,
				// 业务操作项
				"0=KX5+QVF5+R",
				// 管理员功能
				adminEntryIds };
		Object[] appBlackDeletePermItem = new Object[] {
				// 直接页面
				appBlackForm,
				// 权限项
				viewPermItem,
				// 操作表单
				appBlackForm,
				// 业务操作项
				"4715e1f1000000ac",
				// 管理员功能
				adminEntryIds };
		Object[] appBlackEnablePermItem = new Object[] {
				// 直接页面
				appBlackForm,
				// 权限项
				viewPermItem,
				// 操作表单
				appBlackForm,
				// 业务操作项
				"4730fc5d000000ac",
				// 管理员功能
				adminEntryIds };
		Object[] appBlackDisablePermItem = new Object[] {
				// 直接页面
				appBlackForm,
				// 权限项
				viewPermItem,
				// 操作表单
				appBlackForm,
				// 业务操作项
				"47160c2b000000ac",
				// 管理员功能
				adminEntryIds };

		// The helper receives rows in this order, not declaration order; the two log rows, for
		// example, come between the portal_scheme and theme rows. Like the other table, the list
		// has a fixed size.
		List<Object[]> data = Arrays.asList(
				applyItem,
				registerItem,
				authItem,
				uploadItem,
				sendsmsItem,
				bizRegisterItem,
				bizAuthItem,
				bizUploadItem,
				bizSendsmsItem,

				importItem,
				exportItem,
				saveItem,

				logSetPermItem,
				logSearchPermItem,
				themeDeleteItem,
				themeNewItem,
				themeSaveItem,
				themeModifyItem,

				privacyTplSaveItem,
				privacySaveItem,

				msgnoticeCopyItem,
				msgnoticeSaveItem,
				msgnoticeDeleteItem,
				wxgzhSaveItem,
				weakpswSaveItem,
				sealtypeSaveItem,
				wxqyhSaveItem,
				pswstrategySaveItem,
				pswstrategyDeleteItem,
				pswstrategyNewItem,
				pswstrategyAssignItem,
				flybookSaveItem,
				flybookDeleteItem,
				flybookNewItem,
				dingdingSaveItem,
				welinkSaveItem,
				welinkDeleteItem,
				welinkNewItem,
				proverbsSavePermItem,
				proverbsExportPermItem,
				proverbsImportPermItem,
				appBlackSavePermItem,
				appBlackDeletePermItem,
				appBlackEnablePermItem,
				appBlackDisablePermItem);
		return data;
	}
}
