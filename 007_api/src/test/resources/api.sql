-- Users: 100 super user and top-level administrator, 101 plain user, 103 a business partner's user.
INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (100, 'admin', 'admin', 'Admin'), (101, 'u1', 'u1', 'Zhang San');
INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, fusertype) VALUES (103, 'p1', 'p1', 'Wang Wu', '13800000001', '3');
INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 100);
INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0');
INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'AS01', 'Admin scheme', '1');
INSERT INTO t_perm_admingroup (fid, fnumber, fname, fadminscheme, flevel) VALUES (10, 'AG00', 'Platform admins', 1, 1);
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (11, 100, 10);
-- bos_user (app base) binds the permission item View.
INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('base', 'base', 'Base');
INSERT INTO t_perm_bizobjapp (fid, fentitynum, fbizappid) VALUES ('BA1', 'bos_user', 'base');
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'view', 'View');
INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('FP1', 'bos_user', '47150e89000000ac');
-- Business partner BP01 with its user 103.
INSERT INTO t_bd_bizpartner (fid, fnumber, fname) VALUES (600, 'BP01', 'Acme Supplies');
INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fusertype, fisadmin) VALUES (601, 103, 600, '3', '1');
-- Common roles R1 (disabled) and R3 (held by 101 in org 1).
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'R1', 'Clerk', '0'), ('R3', 'R3', 'Sales', '1');
INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('l1', 'R1', 'zh_CN', 'Clerk'), ('l3', 'R3', 'zh_CN', 'Sales');
INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('UR1', 101, 'R3', 1, 'bos_org');
-- Business role BR01 holds R3 and is assigned to 101.
INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (500, 'BR01', 'Purchasing');
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, fseq, froleid) VALUES (501, 500, 1, 'R3');
INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (700, 101, 500);
-- An operation rule on saving users, enabled for bos_user in app base.
INSERT INTO t_perm_operationrule (fid, fname, fentitytypeid, fbizappid, foperationtype, foperationkey, fispublic, fenabled, frule) VALUES ('OR1', 'Phone required', 'bos_user', 'base', 'save', 'save', '0', '1', '{"filterRow":[{"fieldName":"phone","compareType":"NOTNULL"}]}');
INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled) VALUES ('ORO1', 'OR1', 'bos_user', 'base', '1');
-- User 101 is directly granted View on bos_user in org 1.
INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('UP1', 101, 1, 'bos_org');
INSERT INTO t_perm_userpermdetail (fentryid, fid, fseq, fuserid, fdimid, fdimtype, fbizappid, fentitytypeid, fpermitemid) VALUES ('UPD1', 'UP1', 1, 101, 1, 'bos_org', 'base', 'bos_user', '47150e89000000ac');
