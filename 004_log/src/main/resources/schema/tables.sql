-- Permission log tables (004_log): the log entry (t_perm_log), its affected users (t_perm_log_user),
-- the business types with their diff handlers (t_permlog_busitype), the archive and the per-area diff rows
-- the diff handlers and log models write (t_perm_log_diff_*, columns as their inserts name them).
CREATE TABLE IF NOT EXISTS t_perm_log (
  fid BIGINT NOT NULL, fnumber VARCHAR(100), fbusi_from VARCHAR(255), fbusi_type VARCHAR(100), fcloud_id VARCHAR(100),
  fapp_id VARCHAR(100), fform_identity VARCHAR(100), fop VARCHAR(100), fopbtn VARCHAR(255), finterface_method VARCHAR(500),
  fop_item_id VARCHAR(100), fop_item_number VARCHAR(255), fop_item_name VARCHAR(500), fop_desc VARCHAR(2000),
  fdiff_content CLOB, fpre_data CLOB, fafter_data CLOB, foper_id BIGINT, foper_org_id BIGINT, foper_time TIMESTAMP,
  fclient_type VARCHAR(100), fclient_ip VARCHAR(100), fclient_name VARCHAR(255), fhasgendiff VARCHAR(2000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_archive (
  fid BIGINT NOT NULL, fbusi_type VARCHAR(100), ffiling_time TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_user (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fuser_id BIGINT, fuser_number VARCHAR(255), fuser_name VARCHAR(255),
  fuser_username VARCHAR(255), fphone VARCHAR(100), femail VARCHAR(255), fcreate_time TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_copytaruser (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fuser_id BIGINT, fuser_number VARCHAR(255), fuser_name VARCHAR(255),
  fuser_username VARCHAR(255), fcopy_content VARCHAR(1000), fcreate_time TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_permlog_busitype (
  fid BIGINT NOT NULL, fbusitype VARCHAR(100) NOT NULL, fbusitypedesc VARCHAR(255), fdiffhandler VARCHAR(255),
  fdetailform VARCHAR(100), fdirectsavediff CHAR(1) DEFAULT '0', farchivea_period INT DEFAULT 0,
  farchivea_retaindays INT DEFAULT 0, fmodifierid BIGINT, fmodify_time TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_admorg (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fadmorg_id VARCHAR(1000), fadmorg_number VARCHAR(1000), fadmorg_name VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_admorgusr (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fuser_id VARCHAR(1000), fname VARCHAR(1000), fnumber VARCHAR(1000), fuser_name VARCHAR(1000), fphone VARCHAR(1000), femail VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_app (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_bcperm (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fperm_item_id VARCHAR(1000), fperm_item_name VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_busirole (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_busiunit (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fbusiunit_id VARCHAR(1000), fbusiunit_number VARCHAR(1000), fbusiunit_name VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_commrole (
  fid BIGINT NOT NULL, fperm_logid BIGINT, frole_number VARCHAR(1000), frole_name VARCHAR(1000), fenable VARCHAR(1000), fop_enable_desc VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimdis (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimfield (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), ffield_name VARCHAR(1000), ffield_comment VARCHAR(1000), fcontrol_mode VARCHAR(1000), fcontrol_modedesc VARCHAR(1000), fdim_id VARCHAR(1000), fdim_number VARCHAR(1000), fdim_name VARCHAR(1000), finclude_suborg VARCHAR(1000), finclude_suborg_desc VARCHAR(1000), fdimtype VARCHAR(1000), fdimtypedesc VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimfps (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimfunc (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimnewdr (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fperm_item_id VARCHAR(1000), fperm_item_name VARCHAR(1000), fdim_id VARCHAR(1000), fdim_number VARCHAR(1000), fdim_name VARCHAR(1000), finclude_suborg VARCHAR(1000), finclude_suborg_desc VARCHAR(1000), fdimtype VARCHAR(1000), fdimtypedesc VARCHAR(1000), fpre_data_ruleid VARCHAR(1000), fpre_data_rulename VARCHAR(1000), fafter_data_ruleid VARCHAR(1000), fafter_data_rulename VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimnewdrp (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fprop_key VARCHAR(1000), fprop_name VARCHAR(1000), fprop_entnum VARCHAR(1000), fprop_entname VARCHAR(1000), fdim_id VARCHAR(1000), fdim_number VARCHAR(1000), fdim_name VARCHAR(1000), finclude_suborg VARCHAR(1000), finclude_suborg_desc VARCHAR(1000), fdimtype VARCHAR(1000), fpre_data_ruleid VARCHAR(1000), fpre_data_rulename VARCHAR(1000), fafter_data_ruleid VARCHAR(1000), fafter_data_rulename VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000), fdimtypedesc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimrange (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fdim_id VARCHAR(1000), fdim_number VARCHAR(1000), fdim_name VARCHAR(1000), finclude_suborg VARCHAR(1000), finclude_suborg_desc VARCHAR(1000), fdimtype VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000), fdimtypedesc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimrole (
  fid BIGINT NOT NULL, fperm_logid BIGINT, frole_number VARCHAR(1000), frole_name VARCHAR(1000), fdim_id VARCHAR(1000), fdim_number VARCHAR(1000), fdim_name VARCHAR(1000), finclude_suborg VARCHAR(1000), finclude_suborg_desc VARCHAR(1000), fdimtype VARCHAR(1000), fdimtypedesc VARCHAR(1000), fstarttime TIMESTAMP, fendtime TIMESTAMP, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimuser (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fdim_id VARCHAR(1000), fdim_number VARCHAR(1000), fdim_name VARCHAR(1000), finclude_suborg VARCHAR(1000), finclude_suborg_desc VARCHAR(1000), fdimtype VARCHAR(1000), fdimtypedesc VARCHAR(1000), fuser_id VARCHAR(1000), fuser_name VARCHAR(1000), fuser_number VARCHAR(1000), fuser_username VARCHAR(1000), fphone VARCHAR(1000), femail VARCHAR(1000), fstarttime TIMESTAMP, fendtime TIMESTAMP, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_disperm (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fperm_item_id VARCHAR(1000), fperm_item_name VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_drinfo (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), frule CLOB, frule_after CLOB,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_fieldperm (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), ffield_name VARCHAR(1000), ffield_comment VARCHAR(1000), fcontrol_mode VARCHAR(1000), fcontrol_modedesc VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_fps (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_num VARCHAR(1000), fentity_name VARCHAR(1000), ffpschemeid VARCHAR(1000), ffpschemename VARCHAR(1000), fsensitive VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_fpsd (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_funcperm (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fperm_item_id VARCHAR(1000), fperm_item_name VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_newdr (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fperm_item_id VARCHAR(1000), fperm_item_name VARCHAR(1000), fpre_data_ruleid VARCHAR(1000), fpre_data_rulename VARCHAR(1000), fafter_data_ruleid VARCHAR(1000), fafter_data_rulename VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_newdrprop (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fcloud_id VARCHAR(1000), fcloud_name VARCHAR(1000), fapp_id VARCHAR(1000), fapp_name VARCHAR(1000), fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fprop_key VARCHAR(1000), fprop_name VARCHAR(1000), fprop_entnum VARCHAR(1000), fprop_entname VARCHAR(1000), fpre_data_ruleid VARCHAR(1000), fpre_data_rulename VARCHAR(1000), fafter_data_ruleid VARCHAR(1000), fafter_data_rulename VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprdirect (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprexrole (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprexusgr (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprexusr (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprinfo (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fentity_id VARCHAR(1000), fentity_name VARCHAR(1000), fapp_name VARCHAR(1000), fname VARCHAR(1000), fname_after VARCHAR(1000), fispublic VARCHAR(1000), fispublic_after VARCHAR(1000), fispreset VARCHAR(1000), fispreset_after VARCHAR(1000), fobjenabled VARCHAR(1000), fobjenabled_after VARCHAR(1000), foperation VARCHAR(1000), foperation_after VARCHAR(1000), foperation_key VARCHAR(1000), foperation_key_after VARCHAR(1000),
  frule CLOB, frule_after CLOB, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_roleadmgr (
  fid BIGINT NOT NULL, fperm_logid BIGINT, frole_id VARCHAR(1000), frole_number VARCHAR(1000), frole_name VARCHAR(1000), fadmingroup_id VARCHAR(1000), fadmingroup_num VARCHAR(1000), fadmingroup_name VARCHAR(1000), fmodifiable VARCHAR(1000), fmodifiable_desc VARCHAR(1000), fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_ugbizrole (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fusrgrp_id VARCHAR(1000), fusrgrp_name VARCHAR(1000), fusrgrp_number VARCHAR(1000), fusrgrpstdid VARCHAR(1000), fusrgrpstd_desc VARCHAR(1000), fbusirole_id VARCHAR(1000), fbusirole_number VARCHAR(1000), fbusirole_name VARCHAR(1000), fstarttime TIMESTAMP, fendtime TIMESTAMP, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_ugroledim (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_user (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fuser_id VARCHAR(1000), fuser_name VARCHAR(1000), fuser_number VARCHAR(1000), fuser_username VARCHAR(1000), fphone VARCHAR(1000), femail VARCHAR(1000), fstarttime TIMESTAMP, fendtime TIMESTAMP, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_log_diff_usrgrpu (
  fid BIGINT NOT NULL, fperm_logid BIGINT, fop_desc VARCHAR(1000), fcreate_time TIMESTAMP, fdatachange_type INT, fdatachange_type_desc VARCHAR(1000),
  PRIMARY KEY (fid));
-- Business types of the permission log. fdiffhandler names the diff handler PermLogService hands a new
-- entry to (fdirectsavediff = '1': it gets the entry's diff content, else the before/after images);
-- types without a handler keep their entry as written.
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (1, 'admin_add', '新增管理员', 'kd.bos.permission.log.handler.AdminLogDiffHandler', '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (2, 'admin_del', '删除管理员', 'kd.bos.permission.log.handler.AdminLogDiffHandler', '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (3, 'admingroupperm_save', '管理员组授权保存', 'kd.bos.permission.log.handler.AdminGroupPermSaveLogDiffHandler', '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (4, 'busi_role_assignug', '业务角色分配用户组', 'kd.bos.permission.log.handler.BusiRoleUgLogDiffHandler', '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (5, 'usergroup_assignbusirole', '用户组分配业务角色', 'kd.bos.permission.log.handler.BusiRoleUgLogDiffHandler', '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (6, 'busi_role_assignuser', '业务角色分配用户', 'kd.bos.permission.log.handler.BusiRoleAssignUserLogDiffHandler', '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (7, 'busirole_role_add_save', '新增业务角色', 'kd.bos.permission.log.handler.BusiRoleLogDiffHandler', '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (8, 'busirole_role_modify_save', '修改业务角色', 'kd.bos.permission.log.handler.BusiRoleLogDiffHandler', '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (9, 'busirole_role_del', '删除业务角色', 'kd.bos.permission.log.handler.BusiRoleLogDiffHandler', '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (10, 'common_role_batchassignperm', '通用角色批量授权', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (11, 'common_role_assignorguser', '通用角色分配组织用户', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (12, 'common_role_assignuserorg', '通用角色分配用户组织', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (13, 'common_role_assigndimusrgrp', '通用角色分配维度用户组', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (14, 'common_role_assignusrgrpdim', '通用角色分配用户组维度', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (15, 'common_role_del', '删除通用角色', 'kd.bos.permission.log.handler.CommonRoleLogDiffHandler', '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (16, 'common_role_disable', '禁用通用角色', 'kd.bos.permission.log.handler.CommonRoleLogDiffHandler', '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (17, 'common_role_enable', '启用通用角色', 'kd.bos.permission.log.handler.CommonRoleLogDiffHandler', '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (18, 'dr_add_save', '新增数据规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (19, 'dr_modify_save', '修改数据规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (20, 'dr_del', '删除数据规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (21, 'dr_disable', '禁用数据规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (22, 'dr_enable', '启用数据规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (23, 'fps_add_save', '新增字段权限方案', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (24, 'fps_modify_save', '修改字段权限方案', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (25, 'fps_del', '删除字段权限方案', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (26, 'fps_disable', '禁用字段权限方案', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (27, 'fps_enable', '启用字段权限方案', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (28, 'opr_add_save', '新增操作规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (29, 'opr_modify_save', '修改操作规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (30, 'opr_del', '删除操作规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (31, 'opr_disable', '禁用操作规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (32, 'opr_enable', '启用操作规则', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (33, 'opr_director', '操作规则指定主管', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (34, 'opr_exusr', '操作规则例外用户', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (35, 'opr_exusrgrp', '操作规则例外用户组', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (36, 'opr_exrole', '操作规则例外角色', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (37, 'ug_assign_user', '用户组分配用户', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (38, 'user_assign_ug', '用户分配用户组', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (39, 'userassignbusirole_save', '用户分配业务角色', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (40, 'userassignrole_save', '用户分配通用角色', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (41, 'userclearperm_save', '清除用户权限', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (42, 'usercopyperm_save', '复制用户权限', NULL, '0');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (43, 'userdirect_save', '用户直接授权', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (44, 'userdirect_disfun_save', '用户禁用权限', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (45, 'usergroup_assigncommrole', '用户组分配通用角色', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (46, 'usergroup_manageuser', '用户组管理用户', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (47, 'usergroup_syncbyevent', '用户组按事件同步用户', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (48, 'usergroup_syncbytime', '用户组定时同步用户', NULL, '1');
INSERT INTO t_permlog_busitype (fid, fbusitype, fbusitypedesc, fdiffhandler, fdirectsavediff) VALUES (49, 'common_role_save', '保存通用角色', 'kd.bos.permission.log.handler.CommonRoleLogDiffHandler', '1');
-- The detail form of each business type: the form of the detail plug-in that shows its differences
-- (the log list opens it for an entry; the forms are in 005_formplugin's entity map).
UPDATE t_permlog_busitype SET fdetailform = 'permlog_admin' WHERE fbusitype IN ('admin_add', 'admin_del', 'admingroupperm_save');
UPDATE t_permlog_busitype SET fdetailform = 'permlog_busiroleug' WHERE fbusitype = 'busi_role_assignug';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_ugbusirole' WHERE fbusitype = 'usergroup_assignbusirole';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_rolebizuser' WHERE fbusitype = 'busi_role_assignuser';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_bizrole' WHERE fbusitype IN ('busirole_role_add_save', 'busirole_role_modify_save', 'busirole_role_del');
UPDATE t_permlog_busitype SET fdetailform = 'permlog_commonrolebatchappend' WHERE fbusitype = 'common_role_batchassignperm';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_roledimuser' WHERE fbusitype IN ('common_role_assignorguser', 'common_role_assignuserorg');
UPDATE t_permlog_busitype SET fdetailform = 'permlog_roledimug' WHERE fbusitype IN ('common_role_assigndimusrgrp', 'common_role_assignusrgrpdim');
UPDATE t_permlog_busitype SET fdetailform = 'permlog_commonrole' WHERE fbusitype IN ('common_role_del', 'common_role_disable', 'common_role_enable', 'common_role_save');
UPDATE t_permlog_busitype SET fdetailform = 'permlog_datarule' WHERE fbusitype LIKE 'dr\_%';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_fps' WHERE fbusitype LIKE 'fps\_%';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_operationrole' WHERE fbusitype LIKE 'opr\_%';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_usrgrpuser' WHERE fbusitype IN ('ug_assign_user', 'user_assign_ug', 'usergroup_manageuser', 'usergroup_syncbyevent', 'usergroup_syncbytime');
UPDATE t_permlog_busitype SET fdetailform = 'permlog_userbizrole' WHERE fbusitype = 'userassignbusirole_save';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_usercomrole' WHERE fbusitype = 'userassignrole_save';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_userclearperm' WHERE fbusitype = 'userclearperm_save';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_usercopytar' WHERE fbusitype = 'usercopyperm_save';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_direct' WHERE fbusitype = 'userdirect_save';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_userdisfun' WHERE fbusitype = 'userdirect_disfun_save';
UPDATE t_permlog_busitype SET fdetailform = 'permlog_ugdimrole' WHERE fbusitype = 'usergroup_assigncommrole';
-- The code rule that numbers permission log entries (PermLogUtil.getPermLogFnumber).
INSERT INTO t_standin_coderule (fentitynum, fprefix, flength, fnext) VALUES ('perm_log', 'LOG', 10, 1);
