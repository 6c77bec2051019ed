-- Users 100 (super user), 200 (role R1 on org 1: view of pur_order in app APP1), 300 (nothing).
-- pur_order: a bill of table t_pur_order controlled by org (bos_org), declared as data.
INSERT INTO t_meta_entity (fnumber, ftype, fkey, fdata) VALUES ('pur_order', 'entitymap', 'spec', '{"kind":"bill","table":"t_pur_order","fields":{"id":"fid","billno":"fbillno","price":"fprice","qty":"fqty","org":{"column":"forgid","ref":"bos_org","type":"mainorg"}},"mainorg":"org","permctrl":{"dimension":"bos_org","dataDimensionField":"org"}}');
INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1'), (200, 'clerk1', 'clerk1'), (300, 'guest1', 'guest1');
INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 100);
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'HQ', 'Head office'), (2, 'BR', 'Branch');
INSERT INTO t_org_viewschema (fid, fnumber, fname, fisdefault) VALUES (15, '15', 'Management view', '1');
INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber) VALUES (1, 1, 15, 0, 'HQ'), (2, 2, 15, 1, 'HQ!BR');
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP1', 'pur', 'Purchase', 'APP1');
INSERT INTO t_meta_formdesign (fid, fnumber, fname, fentityid, fbizappid) VALUES ('FD1', 'pur_order', 'Purchase order', 'pur_order', 'APP1');
INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid) VALUES ('pur_order', 'pur_order', 'APP1');
INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'view', 'View'), ('4715a0df000000ac', 'modify', 'Modify');
INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('F1', 'pur_order', '47150e89000000ac'), ('F2', 'pur_order', '4715a0df000000ac');
INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES (1, 'DIM_ORG', 'Org', 'bos_org');
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'buyer', 'Buyer', '1');
INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('UR1', 200, 'R1', 1, 'bos_org');
INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('RD1', 'RP1', 'R1', 'APP1', 'pur_order', '47150e89000000ac');
