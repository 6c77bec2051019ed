/*
 * Builds portable SQL scripts that copy permission data (operation rules, common roles with their
 * functional, field and data-rule permissions, and business roles), then writes those scripts to
 * size-bounded files and replays them. Each generator collects ids into quoted or numeric IN lists
 * and asks PreInsDataScriptBuilder for insert scripts table by table. It loads related entities
 * through BusinessDataServiceHelper to find the dependent ids needed for the next tables.
 * generateBizRolesSql passes the common roles it finds to generateComRolesSql. A generator's
 * output can go to exportDataBySqlFile, whose returned file list feeds importDataBySqlFile, which
 * runs the files inside one transaction.
 */
package kd.bos.permission.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.util.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static helpers and a logger, so no state carries over between calls; each generator
 * starts from a new StringBuilder and a new PreInsDataScriptBuilder.
 */
public class PermDataMigrationUtils {
	private static final Log logger = LogFactory.getLog(PermDataMigrationUtils.class);

	/**
	 * Returns insert scripts for the rules and their localized rows. When containEnabledStatus is
	 * set, it adds the rule-object rows, plus exception users, user groups and roles keyed by
	 * those objects, each behind its own flag. The three exception flags take effect only together
	 * with containEnabledStatus. A null or empty id set returns an empty builder.
	 */
	public static StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus,
			boolean containExUser, boolean containExUserGrp, boolean containExRole) {

		StringBuilder sbSql = new StringBuilder();
		if (CollectionUtils.isEmpty(rulesId)) {
			logger.info("No data selected.");
			return sbSql;
		}

		String tableName = "t_perm_operationrule";
		String fields = "fid,fenabled,foperationtype,fentitytypeid,fispublic,fbizappid,fispreset,frule,foperationkey,fname,fdescription";
		StringBuilder whereBuilder = new StringBuilder("(");
		// Ids are quoted, with single quotes doubled, and empty ids are skipped; for example
		// {"r1","o'x"} becomes ('r1','o''x') once the list is closed below.
		for (String ruleId : rulesId) {
			if (StringUtils.isNotEmpty(ruleId))
				whereBuilder.append('\'').append(ruleId.replace("'", "''")).append("',");
		}
		// Drops the trailing comma and closes the list; the same strWhere serves both the rule
		// table and its localized table.
		whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
		PreInsDataScriptBuilder builder1 = new PreInsDataScriptBuilder();
		String strWhere = whereBuilder.toString();
		Map<String, Object> map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields,
				"fid in " + strWhere, null, null);
		sbSql.append(map.get("sql"));

		tableName = "t_perm_operationrule_l";
		fields = "fpkid,fid,flocaleid,fname,fdescription";
		map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
		sbSql.append(map.get("sql"));

		if (containEnabledStatus) {
			tableName = "t_perm_operationruleobj";
			fields = "fid,foperationruleid,fseq,fentitytypeid,fobjenabled,fbizappid";
			map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields,
					"foperationruleid in " + strWhere, null, null);
			sbSql.append(map.get("sql"));

			// The exception tables are keyed by rule-object id rather than rule id, so the primary
			// keys of the perm_operationruleobj rows linked to the rules are loaded here.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_operationruleobj", "id",
					new QFilter[] { new QFilter("operationrule", "in", rulesId) });
			whereBuilder = new StringBuilder("(");
			for (DynamicObject object : dynamicObjects) {
				String opRuleObjId = (String) object.getPkValue();
				if (StringUtils.isNotEmpty(opRuleObjId))
					whereBuilder.append('\'').append(opRuleObjId).append("',");
			}
			// If no objects were found, the builder holds only "(", which this step turns into
			// ")"; the check below reads that value as "nothing to export" and skips all exception
			// tables.
			whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
			strWhere = whereBuilder.toString();
			if (!")".equals(strWhere)) {
				if (containExUser) {
					tableName = "t_perm_exceptuser";
					fields = "fid,foperationruleobjid,fuserid";
					map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields,
							"foperationruleobjid in " + strWhere, null, null);
					sbSql.append(map.get("sql"));
				}

				if (containExUserGrp) {
					tableName = "t_perm_oprexusrgrp";
					fields = "fid,foperationruleobjid,fusergroupid";
					map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields,
							"foperationruleobjid in " + strWhere, null, null);
					sbSql.append(map.get("sql"));
				}

				if (containExRole) {
					tableName = "t_perm_oprexrole";
					fields = "fid,foperationruleobjid,froleid";
					map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields,
							"foperationruleobjid in " + strWhere, null, null);
					sbSql.append(map.get("sql"));
				}
			}
		}
		return sbSql;
	}

	/**
	 * Splits the script into UTF-8 .sql files under exportPath. Every file but the last holds at
	 * least threshold characters and ends on a semicolon. All file names share one timestamp taken
	 * at entry, and the paths are returned in write order. Null or empty input returns an empty
	 * list and writes nothing.
	 */
	public static List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {
		List<String> fileUrlList = new LinkedList<>();
		String sql;
		if (sbSql == null || sbSql.length() == 0) {
			return fileUrlList;
		}
		// Without a path, files go to a fixed folder under the user's home directory; a missing
		// trailing separator is added so names can be appended directly.
		if (StringUtils.isEmpty(exportPath))
			exportPath = System.getProperty("user.home") + File.separator + "KINGDEEDOWNLOAD" + File.separator;
		if (!exportPath.endsWith(File.separator)) {
			exportPath = exportPath + File.separator;
		}

		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss");

		// A zero or negative threshold falls back to 2,000,000 characters per file.
		if (threshold <= 0) {
			threshold = 2000000;
		}

		int fileNum = 0;
		sql = sbSql.toString();

		while (true) {
			// Searches for the first ';' at or after position threshold. For example, with
			// threshold 5 and "ab;cdefg;h;" the index is 8, the first file gets "ab;cdefg;", and
			// "h;" is left for the next pass.
			int index = sql.indexOf(';', threshold);
			String fileName;
			// With no semicolon past the threshold, the whole remainder becomes the final file and
			// the loop ends. fileNum is not incremented here because no file follows.
			if (index == -1) {
				fileName = exportPath + format.format(date) + "_export" + fileNum + ".sql";
				fileUrlList.add(fileName);
				File file = new File(fileName);

				try (FileOutputStream stream = new FileOutputStream(file)) {
					stream.write(sql.getBytes(StandardCharsets.UTF_8));
					break;
				} catch (IOException e) {
					// On a write error, only this file is marked for deletion at JVM exit, and an
					// empty list is returned; files already written stay on disk but are not
					// reported.
					logger.info("exportDataBySqlFile IO error:" + e.getMessage());
					file.deleteOnExit();
					return new LinkedList<>();
				}
			}
			String subString = sql.substring(0, index + 1);
			// Post-increment gives the next piece the next number, producing names such as
			// ..._export0.sql, ..._export1.sql.
			fileName = exportPath + format.format(date) + "_export" + fileNum++ + ".sql";
			fileUrlList.add(fileName);
			File file = new File(fileName);

			try (FileOutputStream stream = new FileOutputStream(file)) {
				stream.write(subString.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				logger.info("exportDataBySqlFile IO error:" + e.getMessage());
				file.deleteOnExit();
				return new LinkedList<>();
			}

			// The rest after the cut semicolon becomes the input for the next search.
			sql = sql.substring(index + 1);
		}

		return fileUrlList;
	}

	/**
	 * Executes each file in list order as one SQL batch on DBRoute.basedata, all inside
	 * TX.required. At the first file that cannot be read or executed, it marks the transaction for
	 * rollback and returns false. An empty list returns true without running anything.
	 */
	public static boolean importDataBySqlFile(List<String> fileUrlList) {
		try (TXHandle h = TX.required()) {
			for (String fileUrl : fileUrlList) {
				try (FileInputStream stream = new FileInputStream(new File(fileUrl))) {
					// The whole file is read into one buffer and decoded as UTF-8, the same
					// encoding exportDataBySqlFile writes with.
					byte[] bytes = new byte[stream.available()];
					stream.read(bytes);
					String sql = new String(bytes, StandardCharsets.UTF_8);
					DB.execute(DBRoute.basedata, sql);
				} catch (Exception e) {
					logger.info("importDataBySqlFile: wrong file:" + fileUrl + " " + e.getMessage());
					h.markRollback();
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Convenience overload that turns on every section, uses controltype ALL (no dimension filter)
	 * and takes the non-preset functional-permission path.
	 */
	public static StringBuilder generateComRolesSql(Set<String> roleIds) {
		Map<String, Object> paraMap = new HashMap<String, Object>(3);
		paraMap.put("roleIds", roleIds);
		paraMap.put("include_field", true);
		paraMap.put("include_dr", true);
		paraMap.put("include_dimuser", true);
		paraMap.put("include_dimug", true);
		paraMap.put("controltype", "ALL");
		paraMap.put("isPreset", "0");
		return generateComRolesSql(paraMap);
	}

	/**
	 * Reads roleIds, an optional formNumSet that limits functional permissions to those entity
	 * type ids, four Boolean include flags, controltype and isPreset. The four flags are unboxed,
	 * so a missing flag throws NullPointerException. Output order is role groups, roles,
	 * functional permissions, field permissions, data rules, then user-role and user-group-role
	 * links. Every optional section is wrapped in SQL comment markers.
	 */
	@SuppressWarnings("unchecked")
	public static StringBuilder generateComRolesSql(Map<String, Object> paraMap) {
		Set<String> roleIds = (Set<String>) paraMap.get("roleIds");
		Set<String> formNumSet = (Set<String>) paraMap.get("formNumSet");
		boolean include_field = (Boolean) paraMap.get("include_field");
		boolean include_dr = (Boolean) paraMap.get("include_dr");
		boolean include_dimuser = (Boolean) paraMap.get("include_dimuser");
		boolean include_dimug = (Boolean) paraMap.get("include_dimug");
		String controltype = (String) paraMap.get("controltype");
		// The control type is normalized before the empty-ids check, so it is evaluated even when
		// the method returns early.
		controltype = transControlType(controltype);
		String isPreset = (String) paraMap.get("isPreset");
		StringBuilder sbSql = new StringBuilder();
		if (CollectionUtils.isEmpty(roleIds)) {
			logger.info("No data selected.");
			return sbSql;
		}

		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		String tableName = "";
		String fields = "";
		Map<String, Object> map = null;
		// Only groups actually set on the requested roles are exported, and their inserts are
		// emitted before the role rows that reference them.
		DynamicObject[] objects = BusinessDataServiceHelper.load("perm_role", "group",
				new QFilter[] { new QFilter("id", "in", roleIds) });
		StringBuilder whereBuilder = new StringBuilder("(");
		for (DynamicObject object : objects) {
			DynamicObject group = object.getDynamicObject("group");
			if (group != null) {
				String roleGroupId = (String) group.getPkValue();
				if (StringUtils.isNotEmpty(roleGroupId))
					whereBuilder.append('\'').append(roleGroupId).append("',");
			}
		}
		whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
		String strWhere = whereBuilder.toString();
		// ")" means no role has a group, so both role-group tables are skipped.
		if (!")".equals(strWhere)) {
			tableName = "t_perm_rolegroup";
			fields = "fid,fnumber,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fenable,flevel,flongnumber,fisleaf,fparentid,fdisablerid,fdisabledate,fmasterid,fname,fdescription,ffullname";
			map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
			sbSql.append(map.get("sql"));
			tableName = "t_perm_rolegroup_l";
			fields = "fpkid,fid,flocaleid,fname,fdescription,ffullname";
			map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
			sbSql.append(map.get("sql"));
		}

		tableName = "t_perm_role";
		fields = "fid,ftype,fnumber,flongnumber,fparentroleid,fbizdomainid,frolegroupid,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fenable,fgroupid,fdisablerid,fdisabledate,fmasterid,fissystem,fremark,fname,fdimtypeid";

		// Role ids are quoted the same way as rule ids; roleIdWhere is reused by the role,
		// functional, field and data-rule sections.
		whereBuilder = new StringBuilder("(");
		for (String roleId : roleIds) {
			if (StringUtils.isNotEmpty(roleId))
				whereBuilder.append('\'').append(roleId.replace("'", "''")).append("',");
		}
		whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
		String roleIdWhere = whereBuilder.toString();
		map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + roleIdWhere, null, null);
		sbSql.append(map.get("sql"));
		tableName = "t_perm_role_l";
		fields = "fpkid,fid,flocaleid,fname,fremark";
		map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + roleIdWhere, null, null);
		sbSql.append(map.get("sql"));

		sbSql.append("\n/** 角色-功能权限 start **/\n");
		// An empty or "0" isPreset takes the normal path built from generator inserts. Any other
		// non-empty value takes the preset path, which reads detail rows and writes a
		// delete-then-insert pair per row.
		if (StringUtils.isEmpty(isPreset) || "0".equals(isPreset)) {
			rolePermDetailNormal(sbSql, builder, roleIdWhere, formNumSet);
		} else if (StringUtils.isNotEmpty(isPreset) || "1".equals(isPreset)) {
			rolePermDetailPreset(sbSql, builder, roleIds, formNumSet);
		}
		sbSql.append("/** 角色-功能权限 end **/\n");

		if (include_field) {
			sbSql.append("\n/** 角色-字段权限 start **/\n");
			tableName = "t_perm_rolefieldperm";
			fields = "fid,froleid,ffieldpermid,finheritmode";
			map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "froleid in " + roleIdWhere, null,
					null);
			sbSql.append(map.get("sql"));

			// Field-permission schemes are found through the role-to-scheme links, so that the
			// scheme header and detail rows they point to are exported too.
			DynamicObject[] fieldPerms = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm",
					new QFilter[] { new QFilter("role", "in", roleIds) });
			whereBuilder = new StringBuilder("(");
			for (DynamicObject object : fieldPerms) {
				DynamicObject fieldperm = object.getDynamicObject("fieldperm");
				if (fieldperm != null) {
					String fieldPermId = (String) fieldperm.getPkValue();
					if (StringUtils.isNotEmpty(fieldPermId))
						whereBuilder.append('\'').append(fieldPermId).append("',");
				}
			}
			whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
			strWhere = whereBuilder.toString();
			if (!")".equals(strWhere)) {
				tableName = "t_perm_fieldperm";
				fields = "fid,fnumber";
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
						null);
				sbSql.append(map.get("sql"));

				tableName = "t_perm_fieldpermdetail";
				fields = "fentryid,fid,fseq,fentitytypeid,ffieldname,fcontrolmode,fbizappid";
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
						null);
				sbSql.append(map.get("sql"));
			}
			sbSql.append("/** 角色-字段权限 end **/\n");
		}

		if (include_dr) {
			sbSql.append("\n/** 角色-数据规则 start **/\n");
			tableName = "t_perm_roledataperm";
			fields = "fid,fdatapermid,froleid,fisupdate,fupdatetime,fupdatorid";
			map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "froleid in " + roleIdWhere, null,
					null);
			sbSql.append(map.get("sql"));

			// Data-permission schemes referenced by the roles are collected the same way, so that
			// their header and entry rows follow the role links.
			DynamicObject[] dataPerms = BusinessDataServiceHelper.load("perm_roledataperm", "datapermid",
					new QFilter[] { new QFilter("role", "in", roleIds) });
			whereBuilder = new StringBuilder("(");
			for (DynamicObject object : dataPerms) {
				DynamicObject dataPerm = object.getDynamicObject("datapermid");
				if (dataPerm != null) {
					String dataPermId = (String) dataPerm.getPkValue();
					if (StringUtils.isNotEmpty(dataPermId))
						whereBuilder.append('\'').append(dataPermId).append("',");
				}
			}
			whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
			strWhere = whereBuilder.toString();
			if (!")".equals(strWhere)) {
				tableName = "t_perm_dataperm";
				fields = "fid,fpermitemid,fnumber,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fenable,fmasterid";
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
						null);
				sbSql.append(map.get("sql"));

				tableName = "t_perm_datapermentry";
				fields = "fentryid,fid,fentitytypeid,fseq,fbizappid,frule";
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
						null);
				sbSql.append(map.get("sql"));
			}

			tableName = "t_perm_roledatarules";
			fields = "fid,fdatarulesid,froleid,fcreatetime,fcreatorid,fmodifytime,fmodifierid";
			map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "froleid in " + roleIdWhere, null,
					null);
			sbSql.append(map.get("sql"));

			// Data-rules ids are Long values written unquoted, and zero ids are skipped;
			// dataRulesList keeps them for the entity query further down.
			DynamicObject[] dataRules = BusinessDataServiceHelper.load("perm_roledatarules", "datarules",
					new QFilter[] { new QFilter("role", "in", roleIds) });
			whereBuilder = new StringBuilder("(");
			List<Long> dataRulesList = new ArrayList<>(8);
			for (DynamicObject object : dataRules) {
				DynamicObject dataRule = object.getDynamicObject("datarules");
				if (dataRule != null) {
					Long dataRulesId = (Long) dataRule.getPkValue();
					if (dataRulesId != 0) {
						dataRulesList.add(dataRulesId);
						whereBuilder.append(dataRulesId).append(',');
					}
				}
			}
			whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
			strWhere = whereBuilder.toString();
			if (!")".equals(strWhere)) {
				tableName = "t_perm_datarules";
				fields = "fid,fmasterid,fnumber,fstatus,fenable,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fname,fdataruleid";
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
						null);
				sbSql.append(map.get("sql"));
				tableName = "t_perm_datarules_l";
				fields = "fid,flocaleid,fname,fpkid";
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
						null);
				sbSql.append(map.get("sql"));

				tableName = "t_perm_datarules_entry";
				fields = "fentryid,fid,fseq,fbizappid,fentitynum,fdataruleid";
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
						null);
				sbSql.append(map.get("sql"));

				// Each data-rules scheme lists datarule entries; their ids drive the
				// t_perm_datarule_entry and t_perm_datarule_prop exports.
				DynamicObject[] dataRule = BusinessDataServiceHelper.load("perm_datarules", "entryentity.datarule",
						new QFilter[] { new QFilter("id", "in", dataRulesList) });
				whereBuilder = new StringBuilder("(");
				List<Long> dataRuleList = new LinkedList<>();
				for (DynamicObject object : dataRule) {
					DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
					for (DynamicObject dynamicObject : entryEntity) {
						DynamicObject datarule = dynamicObject.getDynamicObject("datarule");
						if (datarule == null) {
							continue;
						}
						Long dataRuleId = (Long) datarule.getPkValue();
						if (dataRuleId != 0) {
							dataRuleList.add(dataRuleId);
							whereBuilder.append(dataRuleId).append(',');
						}
					}
				}
				whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
				strWhere = whereBuilder.toString();
				// These ids are unboxed Long values, so an IN list here looks like (11,12), and
				// ")" again means no rules were found.
				if (!")".equals(strWhere)) {
					tableName = "t_perm_datarule_entry";
					fields = "fentryid,fid,fseq,fpermitemid,fopkey,foptype,fdataruleid";
					map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
							null);
					sbSql.append(map.get("sql"));
					tableName = "t_perm_datarule_prop";
					fields = "fid,fentryid,fpropkey,fdataruleid,fpropentnum,fseq";
					map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
							null);
					sbSql.append(map.get("sql"));

					DynamicObject[] entryObjects = BusinessDataServiceHelper.load("perm_datarule",
							"entryentity.datarule", new QFilter[] { new QFilter("id", "in", dataRuleList) });
					DynamicObject[] propObjects = BusinessDataServiceHelper.load("perm_datarule",
							"entryentity_prop.propdatarule", new QFilter[] { new QFilter("id", "in", dataRuleList) });
					// Reopens the finished list, so "(11,12)" becomes "(11,12,", then appends
					// datarule ids referenced from the entryentity and entryentity_prop rows of
					// those rules. Closing gives, for example, "(11,12,13)". Ids may repeat, which
					// an IN list tolerates.
					whereBuilder = new StringBuilder(strWhere);
					whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(',');
					for (DynamicObject entryObject : entryObjects) {
						DynamicObjectCollection entryEntity = entryObject.getDynamicObjectCollection("entryentity");
						for (DynamicObject dynamicObject : entryEntity) {
							DynamicObject datarule = dynamicObject.getDynamicObject("datarule");
							if (datarule == null) {
								continue;
							}
							Long dataruleId = (Long) datarule.getPkValue();
							whereBuilder.append(dataruleId).append(',');
						}
					}
					for (DynamicObject propObject : propObjects) {
						DynamicObjectCollection entryEntity = propObject
								.getDynamicObjectCollection("entryentity_prop");
						for (DynamicObject dynamicObject : entryEntity) {
							DynamicObject propDataRule = dynamicObject.getDynamicObject("propdatarule");
							if (propDataRule == null) {
								continue;
							}
							Long dataruleId = (Long) propDataRule.getPkValue();
							whereBuilder.append(dataruleId).append(',');
						}
					}
					whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
					strWhere = whereBuilder.toString();

					tableName = "t_perm_datarule";
					fields = "fid,fmasterid,fnumber,fbizappid,fentitynum,frule,fisdetail,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fenable,fdescription,frule_tag,fname,fapplyscope,fcloudid";
					map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
							null);
					// The datarule inserts come with their rule XML held separately, and
					// combineSqlAndXml splices it into the SQL text. Any parse failure is rethrown
					// unchecked, which aborts the whole script.
					try {
						sbSql.append(combineSqlAndXml(map));
					} catch (Exception e) {
						logger.error(e.getMessage());
						throw new RuntimeException(e);
					}
					tableName = "t_perm_datarule_l";
					fields = "fid,flocaleid,fname,fdescription,fpkid";
					map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null,
							null);
					sbSql.append(map.get("sql"));
				}
			}

			sbSql.append("/** 角色-数据规则 end **/\n");
		}

		// Link rows are filtered by the normalized controltype; "ALL" exports the links of every
		// dimension type.
		if (include_dimuser) {
			sbSql.append("\n/** 角色下，隔离维度-用户关系 t_perm_userrole start **/\n");
			sbSql.append(getUserRoleSql(roleIds, controltype, builder).get("sql"));
			sbSql.append("/** 角色下，隔离维度-用户关系 t_perm_userrole end **/\n");
		}

		if (include_dimug) {
			sbSql.append("\n/** 角色下，隔离维度-用户组关系 t_perm_usrgrprole start **/\n");
			sbSql.append(getUsrGrpRoleSql(roleIds, controltype, builder).get("sql"));
			sbSql.append("/** 角色下，隔离维度-用户组关系 t_perm_usrgrprole end **/\n");
		}
		return sbSql;
	}

	/**
	 * Maps a control type to the dimension type used when filtering link rows. Empty input, or an
	 * empty second element from getSuitableDimType, yields "ALL", which callers treat as "no
	 * fdimtype filter".
	 */
	private static String transControlType(String controltype) {
		if (StringUtils.isEmpty(controltype)) {
			return "ALL";
		}
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(controltype);
		if (StringUtils.isEmpty(suitableDimType[1])) {
			return "ALL";
		}
		return suitableDimType[1];
	}

	/**
	 * 获取角色下，隔离维度-用户组关系SQL
	 */
	private static Map<String, Object> getUsrGrpRoleSql(Set<String> roleIds, String controltype,
			PreInsDataScriptBuilder builder) {
		// Builds the filter from joinQuoted; for example roleIds {"a","b"} give froleid
		// in('a','b'), and a specific type T adds and fdimtype = 'T'.
		String roleIdStr = joinQuoted(roleIds);
		StringBuilder sb = new StringBuilder();
		sb.append("froleid in('").append(roleIdStr).append("')");
		if (StringUtils.isNotEmpty(controltype) && !"ALL".equals(controltype)) {
			sb.append(" and fdimtype = '").append(controltype).append('\'');
		}
		return builder.genInsertSQLScript(DBRoute.basedata, "t_perm_usrgrprole",
				"fid, fusrgrpid, froleid, fdimid, fincludesub, fdimtype, fstarttime, fendtime, fcreatorid, fcreatetime, fmodifierid, fmodifytime",
				sb.toString(), null, null);

	}

	/**
	 * 获取角色下，隔离维度-用户关系SQL
	 */
	private static Map<String, Object> getUserRoleSql(Set<String> roleIds, String controltype,
			PreInsDataScriptBuilder builder) {
		// Same filter shape as the user-group variant, applied to t_perm_userrole.
		String roleIdStr = joinQuoted(roleIds);
		StringBuilder sb = new StringBuilder();
		sb.append("froleid in('").append(roleIdStr).append("')");
		if (StringUtils.isNotEmpty(controltype) && !"ALL".equals(controltype)) {
			sb.append(" and fdimtype = '").append(controltype).append('\'');
		}
		return builder.genInsertSQLScript(DBRoute.basedata, "t_perm_userrole",
				"fid, forgid, fuserid, froleid, fisincludesuborg, fsource, fbizroleid, fdimtype, fcreatedatefield, fcreaterfield, fmodifydatefield, fmodifierfield, fstarttime, fendtime",
				sb.toString(), null, null);
	}

	/**
	 * Preset path: for each batch of roles, it deletes and re-inserts the t_perm_roleperm scheme
	 * rows. It then reads the role's existing rolepermdetial rows and writes, per row, a delete by
	 * app, entity, permission item and role followed by an insert of the same values. Finally it
	 * emits updates that give every row of a role one shared FID.
	 */
	private static void rolePermDetailPreset(StringBuilder sbSql, PreInsDataScriptBuilder builder, Set<String> roleIds,
			Set<String> formNumSet) {
		String lineSep = System.getProperty("line.separator");
		sbSql.append(lineSep);

		String rolepermdetailTableName = "t_perm_rolepermdetial";
		String rolepermTableName = "t_perm_roleperm";

		
		// SqlUtil.getBatchCount and ListUtil.averageAssign split the role ids into m lists, and
		// each list is handled separately.
		int m = SqlUtil.getBatchCount(1, roleIds.size());
		List<List<String>> listAvg = ListUtil.averageAssign(new ArrayList<String>(roleIds), m);
		for (List<String> roleIdList : listAvg) {
			String roleIdWhere = joinQuoted(roleIdList);
			sbSql.append("DELETE FROM "). append(rolepermTableName).append(" WHERE FROLEID IN('")
					.append(roleIdWhere).append("');").append(lineSep);
			// 删除t_perm_roleperm 表功能权限主方案，之后再重新插入
			String fields = "fid,froleid,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fenable,fnumber,fmasterid";
			Map<String, Object> map = builder.genInsertSQLScript(DBRoute.basedata, rolepermTableName, fields, 
					" FROLEID IN('" + roleIdWhere + "')", null, null);
			// The bulk DELETE by role ids just above replaces the per-row deletes in the generated
			// script, which are stripped here.
			sbSql.append(removeRolePermDelSql(map.get("sql")));	
			fields = "FID,FENTRYID,FSEQ,FCONTROLMODE,FPERMITEMID,FINHERITMODE,FENTITYTYPEID,FBIZAPPID,FROLEID";
			StringBuilder sb = new StringBuilder();
			// The query is parameter-bound: role ids fill the first placeholders, then form
			// numbers fill the rest, in the same order they are added to params.
			sb.append("select ").append(fields).append(" from ").append(rolepermdetailTableName).append(" WHERE FROLEID IN(")
				.append(placeholders(roleIdList.size())).append(')');
			List<Object> params = new ArrayList<>(roleIdList);
			if(null != formNumSet && !formNumSet.isEmpty()) {
				sb.append(" and FENTITYTYPEID in (").append(placeholders(formNumSet.size())).append(')');
				params.addAll(formNumSet);
			}
			List<Map<String, Object>> list = new ArrayList<>(128);
			queryRolePermDetail(sb, params.toArray(), list);
			// A batch with no detail rows gets only its t_perm_roleperm statements.
			if (CollectionUtils.isEmpty(list)) {
				sbSql.append(lineSep);
				continue;
			}
			Map<Object, Object> roleIdFidMap = new HashMap<Object, Object>(8);
			for (Map<String, Object> resultMap : list) {
				Object fid = resultMap.get("fid");
				Object fentryid = resultMap.get("fentryid");
				Object fseq = resultMap.get("fseq");
				String fcontrolmode = (String) resultMap.get("fcontrolmode");
				Object fpermitemid = resultMap.get("fpermitemid");
				String finheritmode = (String) resultMap.get("finheritmode");
				Object fentitytypeid = resultMap.get("fentitytypeid");
				Object fbizappid = resultMap.get("fbizappid");
				Object froleid = resultMap.get("froleid");

				// Each row is replaced by a DELETE keyed on app, entity type, permission item and
				// role, then an INSERT of the row. An empty control or inherit mode is written as
				// a single space, and fseq is written unquoted.
				sbSql.append("DELETE FROM ").append(rolepermdetailTableName)
					.append(" WHERE FBIZAPPID='").append(fbizappid).append('\'')
					.append(" AND FENTITYTYPEID='").append(fentitytypeid).append('\'')
					.append(" AND FPERMITEMID='").append(fpermitemid).append('\'')
					.append(" AND FROLEID='").append(froleid).append('\'').append(';').append(lineSep);
				sbSql.append("INSERT INTO ").append(rolepermdetailTableName).append('(')
					.append(fields).append(") VALUES ('").append(fid).append("','").append(fentryid).append("',").append(fseq)
					.append(",'").append(StringUtils.isEmpty(fcontrolmode)?" ":fcontrolmode).append("','").append(fpermitemid).append("','")
					.append(StringUtils.isEmpty(finheritmode)?" ":finheritmode).append("','").append(fentitytypeid).append("','").append(fbizappid).append("','")
					.append(froleid).append("');").append(lineSep);
				// When a role has several rows, the fid of the last row read wins.
				roleIdFidMap.put(froleid, fid);
			}
			// These updates run after the inserts so that t_perm_roleperm and
			// t_perm_rolepermdetial rows of a role all carry the fid chosen above.
			for(Map.Entry<Object, Object> roleIdFid: roleIdFidMap.entrySet()) {
				Object roleId = roleIdFid.getKey();
				Object fid = roleIdFid.getValue();
				sbSql.append("UPDATE ").append(rolepermTableName).append(" SET FID = '").append(fid)
					.append("' WHERE FROLEID = '").append(roleId).append("' and FID !='").append(fid).append("';").append(lineSep);
				sbSql.append("UPDATE ").append(rolepermdetailTableName).append(" SET FID = '").append(fid)
					.append("' WHERE FROLEID = '").append(roleId).append("' and FID !='").append(fid).append("';").append(lineSep);
			}
			sbSql.append(lineSep);
		}
	}
	
	/**
	 * Overload for queries without bind parameters; it passes null as the parameter array.
	 */
	private static void queryRolePermDetail(StringBuilder sb, List<Map<String, Object>> list) {
		queryRolePermDetail(sb, null, list);
	}

	/**
	 * Runs the query on DBRoute.base and adds one map per row to list. Every column is read as a
	 * String under a lowercase key, which matches what rolePermDetailPreset reads.
	 */
	private static void queryRolePermDetail(StringBuilder sb, Object[] params, List<Map<String, Object>> list) {
		DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				Map<String, Object> map = null;
				while (rs.next()) {
					map = new HashMap<>(16);
					map.put("fid", rs.getString("fid"));		
					map.put("fentryid", rs.getString("fentryid"));
					map.put("fseq", rs.getString("fseq"));
					map.put("fcontrolmode", rs.getString("fcontrolmode"));
					map.put("fpermitemid", rs.getString("fpermitemid"));
					map.put("finheritmode", rs.getString("finheritmode"));
					map.put("fentitytypeid", rs.getString("fentitytypeid"));
					map.put("fbizappid", rs.getString("fbizappid"));
					map.put("froleid", rs.getString("froleid"));
					list.add(map);
				}
				return null;
			}
			
		});
	}
	
	/**
	 * Normal path: bulk-deletes t_perm_roleperm and t_perm_rolepermdetial rows for the roles, then
	 * appends generator inserts for both tables with the generator's per-row deletes stripped.
	 * Detail inserts are generated in groups of ten roles.
	 */
	private static void rolePermDetailNormal(StringBuilder sbSql, PreInsDataScriptBuilder builder, String roleIdWhere,
			Set<String> formNumSet) {
		String lineSep = System.getProperty("line.separator");
		// 默认方案
		String tableName = "t_perm_roleperm";
		// The bulk delete reuses the parenthesized, quoted roleIdWhere, so it covers every
		// requested role at once.
		sbSql.append("DELETE FROM ").append(tableName).append(" WHERE FROLEID in")
			.append(roleIdWhere).append(';').append(lineSep);
		String fields = "fid,froleid,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fenable,fnumber,fmasterid";
		Map<String, Object> map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields,
				"froleid in " + roleIdWhere, null, null);
		sbSql.append(removeRolePermDelSql(map.get("sql")));	

		tableName = "t_perm_rolepermdetial";
		sbSql.append("DELETE FROM ").append(tableName).append(" WHERE FROLEID in")
			.append(roleIdWhere).append(';').append(System.getProperty("line.separator"));
		fields = "fid,fentryid,fseq,fcontrolmode,fpermitemid,finheritmode,fentitytypeid,fbizappid,froleid";

		// Splitting "('a','b','c')" on commas gives "('a'", "'b'" and "'c')", so the count of
		// pieces equals the number of roles.
		String[] split = roleIdWhere.split(",");
		int length = split.length;
		if (length <= 10) {
			StringBuilder strWhere = new StringBuilder();
			strWhere.append("FROLEID in ").append(roleIdWhere);
			if(null != formNumSet && !formNumSet.isEmpty()) {
				String formNumStr = joinQuoted(formNumSet);
				strWhere.append(" and FENTITYTYPEID in ('").append(formNumStr).append("')");
			}
			map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, strWhere.toString(), null, null);
		} else {
			// 去除（）
			split[0] = split[0].substring(1);
			split[length - 1] = split[length - 1].substring(0, split[length - 1].length() - 1);

			// Full groups of ten; for example 23 roles give groupCount 2 (roles 0–9 and 10–19),
			// and roles 20–22 form the remainder below.
			int groupCount = length / 10;

			for (int i = 0; i < groupCount; i++) {
				StringBuilder roleIdsBuilder = new StringBuilder();
				roleIdsBuilder.append("FROLEID in (");
				for (int j = i * 10; j < i * 10 + 10; j++) {
					roleIdsBuilder.append(split[j]).append(',');
				}
				roleIdsBuilder.deleteCharAt(roleIdsBuilder.length() - 1).append(')');
				if(null != formNumSet && !formNumSet.isEmpty()) {
					String formNumStr = joinQuoted(formNumSet);
					roleIdsBuilder.append(" and FENTITYTYPEID in ('").append(formNumStr).append("')");
				}
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, roleIdsBuilder.toString(), null,
						null);
				sbSql.append(removeRolePermDetailDelSql(map.get("sql")));	
			}
			StringBuilder roleIdsBuilder = new StringBuilder();
			roleIdsBuilder.append("FROLEID in (");
			// Collects the remainder. With exactly 20 roles nothing is added, and the empty
			// HashMap set below makes the final append write "".
			for (int i = groupCount * 10; i < split.length; i++) {
				roleIdsBuilder.append(split[i]).append(",");
			}
			roleIdsBuilder.deleteCharAt(roleIdsBuilder.length() - 1).append(')');
			if(null != formNumSet && !formNumSet.isEmpty()) {
				String formNumStr = joinQuoted(formNumSet);
				roleIdsBuilder.append(" and FENTITYTYPEID in ('").append(formNumStr).append("')");
			}
			String finalRoleIds = roleIdsBuilder.toString();
			// no remaining role ids: the last group has already been appended above
			if (groupCount * 10 < length)
				map = builder.genInsertSQLScript(DBRoute.basedata, tableName, fields, finalRoleIds, null,
						null);
			else
				map = new HashMap<>(0);
		}
		// In the single-query branch this appends the only detail script; in the grouped branch it
		// appends the remainder group.
		sbSql.append(removeRolePermDetailDelSql(map.get("sql")));	
	}

	/**
	 * Doubles single quotes and joins with "','" without outer quotes, so callers supply them. For
	 * example ["a","o'b"] gives a','o''b. A null element is joined as the text "null".
	 */
	private static String joinQuoted(Collection<String> values) {
		List<String> escaped = new ArrayList<>(values.size());
		for (String value : values) {
			escaped.add(value == null ? null : value.replace("'", "''"));
		}
		return String.join("','", escaped);
	}

	/**
	 * For example count 3 gives "?,?,?", and 0 gives "".
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Removes every "DELETE FROM t_perm_roleperm WHERE FID = '...';" line from the generated
	 * script, since the caller has already deleted by role. Null input returns "", so the result
	 * can be appended directly.
	 */
	private static Object removeRolePermDelSql(Object sql) {
		if(null == sql) {
			return "";
		}
		sql = sql.toString().replaceAll("DELETE FROM t_perm_roleperm WHERE FID = '(.*?)';" + System.getProperty("line.separator"), "");
		return sql;
	}
	
	/**
	 * Same as removeRolePermDelSql for the per-entry deletes of t_perm_rolepermdetial, keyed by
	 * FENTRYID.
	 */
	private static Object removeRolePermDetailDelSql(Object sql) {
		if(null == sql) {
			return "";
		}
		sql = sql.toString().replaceAll("DELETE FROM t_perm_rolepermdetial WHERE FENTRYID = '(.*?)';" + System.getProperty("line.separator"), "");
		return sql;
	}
	

	// 业务角色
	// ---- t_perm_bizrole
	// ---- ---- t_perm_bizrole_l
	// ---- ---- t_perm_bizrolecomrole
	// ---- ---- ---- role=>t_perm_role，处理java代码公共角色逻辑
	// ---- ---- t_perm_bizroleperm
	// ---- ---- t_perm_bizroledisperm
	// ---- ---- t_perm_bizroleorg

	public static StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {
		// Zero ids are skipped; all ids go unquoted into one numeric IN list. A null or empty set
		// returns an empty builder.
		String tableName;
		String fields;
		StringBuilder sbSql = new StringBuilder();
		if (CollectionUtils.isEmpty(bizRoleIds)) {
			logger.info("No data selected.");
			return sbSql;
		}
		tableName = "t_perm_bizrole";
		fields = "fid,fmasterid,fnumber,fusertype,fstatus,fenable,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fdisablerid,fdisabledate,fname,fdescription";

		StringBuilder whereBuilder = new StringBuilder("(");
		for (Long bizRoleId : bizRoleIds) {
			if (bizRoleId != 0)
				whereBuilder.append(bizRoleId).append(',');
		}
		whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
		String strWhere = whereBuilder.toString();

		PreInsDataScriptBuilder builder1 = new PreInsDataScriptBuilder();
		Map<String, Object> map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere,
				null, null);
		sbSql.append(map.get("sql"));

		tableName = "t_perm_bizrole_l";
		fields = "fpkid,fid,flocaleid,fname,fdescription";
		map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
		sbSql.append(map.get("sql"));

		tableName = "t_perm_bizrolecomrole";
		fields = "fentryid,fid,fseq,froleid,fenable";
		map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
		sbSql.append(map.get("sql"));

		// Collects the common roles bound to the business roles, skipping entries with no role or
		// an empty id, for the full common-role export below.
		DynamicObject[] objects = BusinessDataServiceHelper.load("perm_bizrole", "bizrolecomrole.role",
				new QFilter[] { new QFilter("id", "in", bizRoleIds) });
		Set<String> roleIds = new HashSet<>(8);
		for (DynamicObject object : objects) {
			DynamicObjectCollection collection = object.getDynamicObjectCollection("bizrolecomrole");
			for (DynamicObject dynamicObject : collection) {
				DynamicObject role = dynamicObject.getDynamicObject("role");
				if (role == null) {
					continue;
				}
				String roleId = (String) role.getPkValue();
				if (StringUtils.isNotEmpty(roleId)) {
					roleIds.add(roleId);
				}
			}
		}

		Map<String, Object> paraMap = new HashMap<String, Object>(3);
		paraMap.put("roleIds", roleIds);
		paraMap.put("include_field", true);
		paraMap.put("include_dr", true);
		paraMap.put("include_dimuser", true);
		paraMap.put("include_dimug", true);
		paraMap.put("controltype", "ALL");
		paraMap.put("isPreset", "0");
		// The common-role script, with every section and controltype ALL, sits between the comrole
		// links and the business-role permission tables. If no roles were found, it adds nothing.
		StringBuilder comRolesSql = generateComRolesSql(paraMap);
		sbSql.append(comRolesSql);

		// The permission, disabled-permission and org tables are all keyed by business-role fid,
		// so they reuse strWhere.
		tableName = "t_perm_bizroleperm";
		fields = "fentryid,fid,fseq,fpermitemid,fentitytypeid,fbizappid";
		map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
		sbSql.append(map.get("sql"));

		tableName = "t_perm_bizroledisperm";
		fields = "fentryid,fid,fseq,fpermitemid,fentitytypeid,fbizappid";
		map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
		sbSql.append(map.get("sql"));

		tableName = "t_perm_bizroleorg";
		fields = "fentryid,fid,fseq,forgid,fisincludesuborg,fdimtype";
		map = builder1.genInsertSQLScript(DBRoute.basedata, tableName, fields, "fid in " + strWhere, null, null);
		sbSql.append(map.get("sql"));

		return sbSql;
	}

	/**
	 * Takes the generator map's "sql" string and, for each entry of its optional "xml" map,
	 * splices the text of the first <data> element into the insert row for that id. It returns ""
	 * for a null or empty map or a non-String sql, and returns the SQL unchanged when there is no
	 * XML.
	 */
	public static String combineSqlAndXml(Map<String, Object> map) throws IOException, SAXException, ParserConfigurationException {
		if (map != null && !map.isEmpty()) {
			Object sql = map.get("sql");
			if (!(sql instanceof String)) {
				return "";
			}
			String sqlStr = (String) sql;
			Object xmlData = map.get("xml");
			if (xmlData == null) {
				return sqlStr;
			}
			@SuppressWarnings("unchecked")
			Map<String, StringWriter> xmlMap = (Map<String, StringWriter>) xmlData;
			if (xmlMap.isEmpty()) {
				return sqlStr;
			}
			for (Map.Entry<String, StringWriter> entry : xmlMap.entrySet()) {
				StringWriter value = entry.getValue();
				// The parser rejects DOCTYPE declarations and external entities, so each value
				// must be plain XML without a DTD; a parse error propagates as SAXException.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(value.toString())));
				Element root = document.getDocumentElement();
				NodeList nodeList = root.getElementsByTagName("data");
				if (nodeList.getLength() > 0) {
					Node node = nodeList.item(0);
					String content = node.getTextContent();
					String key = entry.getKey();
					// A key needs at least two dot-separated parts, and its second-to-last part is
					// taken as the row id; for example "x.123.y" yields id 123.
					String[] split = key.split("\\.");
					if (split.length < 2) {
						continue;
					}
					String id = split[split.length - 2];
					String oldStr = "(" + id + ",' '";
					// Rewrites "(123,' '" to "(123,'<content>'" with quotes in the content
					// doubled. String.replace changes every occurrence, so each row starting with
					// that id and a blank second value is filled.
					String newStr = "(" + id + ",'" + content.replace("'", "''") + "'";
					sqlStr = sqlStr.replace(oldStr, newStr);
				}
			}
			return sqlStr;
		}

		// A null or empty map yields "", so the caller's append adds nothing.
		return "";
	}
}
