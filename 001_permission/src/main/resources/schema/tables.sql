-- Project tables of the permission module (t_perm_*, without the log tables), portable DDL run on the embedded H2 database.
CREATE TABLE IF NOT EXISTS t_perm_superuser (
  fid VARCHAR(36), fuserid BIGINT NOT NULL,
  PRIMARY KEY (fuserid));
CREATE TABLE IF NOT EXISTS t_perm_role (
  fid VARCHAR(36) NOT NULL, ftype VARCHAR(10) DEFAULT ' ', fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ',
  flongnumber VARCHAR(255) DEFAULT ' ', fparentroleid VARCHAR(36) DEFAULT ' ', fbizdomainid VARCHAR(36) DEFAULT ' ',
  frolegroupid VARCHAR(36) DEFAULT ' ', fgroupid VARCHAR(36) DEFAULT ' ', fdimtypeid VARCHAR(100) DEFAULT ' ',
  fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1', fissystem CHAR(1) DEFAULT '0', fremark VARCHAR(510) DEFAULT ' ',
  fcreateadmingrp VARCHAR(36) DEFAULT ' ', fusescope CHAR(1) DEFAULT '0', fsortcode INT DEFAULT 0,
  fappmanagetype VARCHAR(10) DEFAULT ' ', fappusetype VARCHAR(10) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  fdisablerid BIGINT DEFAULT 0, fdisabledate TIMESTAMP, fmasterid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_role_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fremark VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_rolegroup (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  ffullname VARCHAR(510) DEFAULT ' ', flevel INT DEFAULT 1, flongnumber VARCHAR(255) DEFAULT ' ', fisleaf CHAR(1) DEFAULT '1',
  fparentid VARCHAR(36) DEFAULT ' ', fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  fdisablerid BIGINT DEFAULT 0, fdisabledate TIMESTAMP, fmasterid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_rolegroup_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL,
  fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ', ffullname VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_userrole (
  fid VARCHAR(36) NOT NULL, fuserid BIGINT NOT NULL, froleid VARCHAR(36) NOT NULL, forgid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ', fisincludesuborg CHAR(1) DEFAULT '0', fsource VARCHAR(10) DEFAULT ' ', fbizroleid BIGINT DEFAULT 0,
  fstarttime TIMESTAMP, fendtime TIMESTAMP,
  fcreatedatefield TIMESTAMP, fcreaterfield BIGINT DEFAULT 0, fmodifydatefield TIMESTAMP, fmodifierfield BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_usrgrprole (
  fid BIGINT NOT NULL, fusrgrpid BIGINT NOT NULL, froleid VARCHAR(36) NOT NULL, fdimid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ', fincludesub CHAR(1) DEFAULT '0', fstarttime TIMESTAMP, fendtime TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_roleperm (
  fid VARCHAR(36) NOT NULL, froleid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fstatus CHAR(1) DEFAULT 'C',
  fenable CHAR(1) DEFAULT '1', fmasterid VARCHAR(36) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, froleid VARCHAR(36) NOT NULL,
  fbizappid VARCHAR(36) DEFAULT ' ', fentitytypeid VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  fcontrolmode VARCHAR(10) DEFAULT ' ', finheritmode VARCHAR(10) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_rolefieldperm (
  fid VARCHAR(36) NOT NULL, froleid VARCHAR(36) NOT NULL, ffieldpermid VARCHAR(36) NOT NULL, finheritmode VARCHAR(10) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_roledataperm (
  fid VARCHAR(36) NOT NULL, froleid VARCHAR(36) NOT NULL, fdatapermid VARCHAR(36) NOT NULL, fisupdate CHAR(1) DEFAULT '0',
  fupdatorid BIGINT DEFAULT 0, fupdatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_roledatarules (
  fid BIGINT NOT NULL, froleid VARCHAR(36) NOT NULL, fdatarulesid BIGINT NOT NULL,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_rolefieldscheme (
  fid BIGINT, froleid VARCHAR(36) NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fentnum VARCHAR(100) DEFAULT ' ', ffieldpermschemeid BIGINT NOT NULL);
CREATE TABLE IF NOT EXISTS t_perm_bizrole (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  fusertype VARCHAR(10) DEFAULT ' ', fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1', fmasterid BIGINT DEFAULT 0,
  fdisablerid BIGINT DEFAULT 0, fdisabledate TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_bizrole_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_bizrolecomrole (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, froleid VARCHAR(36) NOT NULL, fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_bizroleorg (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, forgid BIGINT DEFAULT 0,
  fisincludesuborg CHAR(1) DEFAULT '0', fdimtype VARCHAR(100) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_bizroleperm (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fbizappid VARCHAR(36) DEFAULT ' ', fentitytypeid VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_bizroledisperm (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fbizappid VARCHAR(36) DEFAULT ' ', fentitytypeid VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_userbizrole (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fbizroleid BIGINT NOT NULL, fstarttime TIMESTAMP, fendtime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_usrgrpbizrole (
  fid BIGINT, fusrgrpid BIGINT NOT NULL, fbizroleid BIGINT NOT NULL, fcreaterfield BIGINT DEFAULT 0, fcreatedatefield TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_perm_userperm (
  fid VARCHAR(36) NOT NULL, fuserid BIGINT NOT NULL, forgid BIGINT DEFAULT 0, fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesuborg CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userpermdetail (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fuserid BIGINT NOT NULL,
  fdimid BIGINT DEFAULT 0, fdimtype VARCHAR(100) DEFAULT ' ', fisincludesub CHAR(1) DEFAULT '0',
  fbizappid VARCHAR(36) DEFAULT ' ', fentitytypeid VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  fcontrolmode VARCHAR(10) DEFAULT ' ', fsource VARCHAR(10) DEFAULT ' ', fbizroleid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_disfunperm (
  fid VARCHAR(36) NOT NULL, fentryid VARCHAR(36) DEFAULT ' ', fuserid BIGINT NOT NULL, forgid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ', fisincludesuborg CHAR(1) DEFAULT '0',
  fbizappid VARCHAR(36) DEFAULT ' ', fentitytypeid VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  ffrom VARCHAR(10) DEFAULT '0', fsource VARCHAR(10) DEFAULT ' ', fbizroleid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userdataperm (
  fid VARCHAR(36) NOT NULL, fuserid BIGINT NOT NULL, forgid BIGINT DEFAULT 0, fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesuborg CHAR(1) DEFAULT '0', fdatapermid VARCHAR(36) NOT NULL, fisupdate CHAR(1) DEFAULT '0',
  fupdatorid BIGINT DEFAULT 0, fupdatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userfieldperm (
  fid VARCHAR(36) NOT NULL, fuserid BIGINT NOT NULL, forgid BIGINT DEFAULT 0, fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesuborg CHAR(1) DEFAULT '0', ffieldpermid VARCHAR(36) NOT NULL,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userfieldscheme (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fentnum VARCHAR(100) DEFAULT ' ',
  ffieldpermschemeid BIGINT NOT NULL, fdimid BIGINT DEFAULT 0, fdimtype VARCHAR(100) DEFAULT ' ', fincludesub CHAR(1) DEFAULT '0',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userdatarule (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fentitynum VARCHAR(100) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ', fdataruleid BIGINT NOT NULL, fdimid BIGINT DEFAULT 0, fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesub CHAR(1) DEFAULT '0', fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userdatarule_prop (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fentitynum VARCHAR(100) DEFAULT ' ',
  fpropkey VARCHAR(100) DEFAULT ' ', fpropentnum VARCHAR(100) DEFAULT ' ', fdataruleid BIGINT NOT NULL, fdimid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ', fisincludesub CHAR(1) DEFAULT '0',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userdatarules (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fdatarulesid BIGINT NOT NULL,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_userdatarulesentry (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fdimtype VARCHAR(100) DEFAULT ' ',
  fdimtypenum VARCHAR(100) DEFAULT ' ', fdimid BIGINT DEFAULT 0, fisincludesub CHAR(1) DEFAULT '0',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_datarule (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ', fcloudid VARCHAR(36) DEFAULT ' ', fentitynum VARCHAR(100) DEFAULT ' ',
  frule CLOB, frule_tag CLOB, fisdetail CHAR(1) DEFAULT '0', fapplyscope VARCHAR(10) DEFAULT ' ',
  fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1', fmasterid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_datarule_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_datarule_entry (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fpermitemid VARCHAR(36) DEFAULT ' ',
  fopkey VARCHAR(100) DEFAULT ' ', foptype VARCHAR(100) DEFAULT ' ', fdataruleid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_datarule_prop (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fpropkey VARCHAR(100) DEFAULT ' ',
  fpropentnum VARCHAR(100) DEFAULT ' ', fdataruleid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_datarules (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdataruleid BIGINT DEFAULT 0,
  fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1', fmasterid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_datarules_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_datarules_entry (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fbizappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ', fdataruleid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_dataperm (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1', fmasterid VARCHAR(36) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_datapermentry (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fbizappid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ', frule CLOB,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_fieldperm (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_fieldpermdetail (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fbizappid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ', ffieldname VARCHAR(100) DEFAULT ' ', fcontrolmode VARCHAR(10) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_fieldscheme (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdesc VARCHAR(510) DEFAULT ' ',
  fappid VARCHAR(36) DEFAULT ' ', fentnum VARCHAR(100) DEFAULT ' ',
  fcontrolfieldtype VARCHAR(255) DEFAULT ' ', fcontrolmode VARCHAR(10) DEFAULT ' ', ffieldfrom CHAR(1) DEFAULT '1',
  fsensitive CHAR(1) DEFAULT '0', fissystem CHAR(1) DEFAULT '0', fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_fieldscheme_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_fieldschemed (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, ffieldname VARCHAR(100) DEFAULT ' ', fcontrolmode VARCHAR(10) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_permitem (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  finheritmode VARCHAR(10) DEFAULT ' ', fgroup VARCHAR(100) DEFAULT ' ', fprepermitemid VARCHAR(36) DEFAULT ' ', fbizappid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_permitem_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_functionperm (
  fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fentitytypeid VARCHAR(100) DEFAULT ' ', fdentitytypeid VARCHAR(100) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_bizobjapp (
  fid VARCHAR(36) NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ', fbizobjid VARCHAR(100) DEFAULT ' ', fentitynum VARCHAR(100) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_alluserappent (
  fid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fentitynum VARCHAR(100) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_ctrltype (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fbizobjectid VARCHAR(100) DEFAULT ' ',
  fseq INT DEFAULT 0, fsystreefilter CHAR(1) DEFAULT '0', fmyhasright_dr CHAR(1) DEFAULT '0', fsystem CHAR(1) DEFAULT '0',
  fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1', fmasterid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_ctrltype_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_encryptionscheme (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', falgorithm VARCHAR(50) DEFAULT ' ',
  flength INT DEFAULT 0, fschemekey VARCHAR(1000) DEFAULT ' ', fenable CHAR(1) DEFAULT '1', fissystem CHAR(1) DEFAULT '0',
  fsource CHAR(1) DEFAULT '0', ftrustdatakey VARCHAR(255) DEFAULT ' ', ftrustdatakey_tag CLOB,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_encryptionscheme_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_operationrule (
  fid VARCHAR(36) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ', fenabled CHAR(1) DEFAULT '1',
  foperationtype VARCHAR(50) DEFAULT ' ', foperationkey VARCHAR(100) DEFAULT ' ', fentitytypeid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ', fispublic CHAR(1) DEFAULT '0', fispreset CHAR(1) DEFAULT '0', frule CLOB,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_operationrule_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_operationruleobj (
  fid VARCHAR(36) NOT NULL, foperationruleid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fentitytypeid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ', fobjenabled CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_operationruleorg (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, forgid BIGINT DEFAULT 0, fisincludesuborg CHAR(1) DEFAULT '0',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_director (
  fid VARCHAR(36) NOT NULL, foperationruleobjid VARCHAR(36) NOT NULL, fdirectorid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_exceptuser (
  fid VARCHAR(36) NOT NULL, foperationruleobjid VARCHAR(36) NOT NULL, fuserid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_oprexusrgrp (
  fid VARCHAR(36) NOT NULL, foperationruleobjid VARCHAR(36) NOT NULL, fusergroupid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_oprexrole (
  fid VARCHAR(36) NOT NULL, foperationruleobjid VARCHAR(36) NOT NULL, froleid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_entitymap (
  fid BIGINT NOT NULL, fsrcentity VARCHAR(100) DEFAULT ' ', fsrcapp VARCHAR(36) DEFAULT ' ', ftarentity VARCHAR(100) DEFAULT ' ',
  ftarapp VARCHAR(36) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ', fcreatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_custpermserv (
  fid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fscenarioid INT DEFAULT 0, fservappnum VARCHAR(100) DEFAULT ' ',
  fservfactory VARCHAR(255) DEFAULT ' ', fservname VARCHAR(255) DEFAULT ' ', fmethodname VARCHAR(255) DEFAULT ' ',
  fisskip CHAR(1) DEFAULT '0', fisand CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_usrgrp_inh (
  fid BIGINT NOT NULL, fparentid BIGINT DEFAULT 0, fchildrenid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_usrgrprel_ruleent (
  fid BIGINT NOT NULL, fusrgrpid BIGINT DEFAULT 0, fsrcentity VARCHAR(100) DEFAULT ' ', fuserfieldkey VARCHAR(100) DEFAULT ' ',
  fgrpreffieldkey VARCHAR(100) DEFAULT ' ', fgrprefbdtype VARCHAR(100) DEFAULT ' ', fruleconftype VARCHAR(10) DEFAULT ' ',
  foper VARCHAR(10) DEFAULT ' ', fgrprefvalue VARCHAR(255) DEFAULT ' ', fiscomplexrule CHAR(1) DEFAULT '0', frule CLOB, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_resetinitpwd (
  fid BIGINT NOT NULL, freset CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_oldadminenable (
  fid BIGINT NOT NULL, fenable CHAR(1) DEFAULT '0', fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_multiadmin (
  fid BIGINT NOT NULL, fadminschemeid BIGINT DEFAULT 0, fadmintypeid BIGINT DEFAULT 0, fenablepswstrategy CHAR(1) DEFAULT '0',
  funlockscopeid VARCHAR(36) DEFAULT ' ', fresetpswscopeid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admintype (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_adminscheme (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  fispreset CHAR(1) DEFAULT '0', fisallowbizoperate CHAR(1) DEFAULT '0', fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '0',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_adminscheme_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_adminschemeentry (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fadmintype BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_adminschemedetail (
  fdetailid BIGINT NOT NULL, fentryid BIGINT NOT NULL, fseq INT DEFAULT 0, fbizappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fdetailid));
CREATE TABLE IF NOT EXISTS t_perm_admingroup (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  ffullname VARCHAR(510) DEFAULT ' ', fparentid BIGINT DEFAULT 0, flevel INT DEFAULT 1, flongnumber VARCHAR(255) DEFAULT ' ',
  fisleaf CHAR(1) DEFAULT '1', fadminscheme BIGINT DEFAULT 0, fadmintype BIGINT DEFAULT 0, fisdomain CHAR(1) DEFAULT '0',
  fdomainid BIGINT DEFAULT 0, foldadminid VARCHAR(36) DEFAULT ' ', fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1',
  fmasterid BIGINT DEFAULT 0, fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  fdisablerid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admingroup_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  fdescription VARCHAR(510) DEFAULT ' ', ffullname VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_perm_useradmingroup (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fadmingroupid BIGINT NOT NULL,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admingroupadduser (
  fid BIGINT NOT NULL, fusergroupid BIGINT NOT NULL, fuserid BIGINT NOT NULL,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admingroupapp (
  fid BIGINT NOT NULL, fusergroupid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admingrouporg (
  fid BIGINT NOT NULL, fusergroupid BIGINT NOT NULL, forgid BIGINT DEFAULT 0, fviewid BIGINT DEFAULT 1,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admingroupbizunit (
  fid BIGINT NOT NULL, fusergroupid BIGINT NOT NULL, forgid BIGINT DEFAULT 0, fviewid BIGINT DEFAULT 15,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admingroupfunperm (
  fid BIGINT NOT NULL, fusergroupid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fbizappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admingrouprole (
  fid BIGINT NOT NULL, fadmingroupid BIGINT NOT NULL, froleid VARCHAR(36) NOT NULL, fismodifiable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admindomain (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_admindomainrange (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ', fentitynum VARCHAR(100) DEFAULT ' ', fpermitemid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_useradmintag (
  fid BIGINT DEFAULT 0 NOT NULL, fentryid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fadmintag VARCHAR(36) DEFAULT ' ',
  ftransferorid BIGINT DEFAULT 0, ftransfertime TIMESTAMP,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_admin (
  fid VARCHAR(36) NOT NULL, fuserid BIGINT NOT NULL, ftype VARCHAR(10) DEFAULT ' ', fadmintype BIGINT DEFAULT 0,
  fparentid VARCHAR(36) DEFAULT ' ', flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_adminorgentry (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fadminorgid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_adminbizentry (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fbizorgid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_adminappentry (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fappid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_othermanageuser (
  fentryid VARCHAR(36) NOT NULL, fid VARCHAR(36) NOT NULL, fseq INT DEFAULT 0, fuserid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_userdefbizrole (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fbizroleid BIGINT NOT NULL,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_bizrolegroup (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fparentid BIGINT DEFAULT 0,
  flongnumber VARCHAR(255) DEFAULT ' ', flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_olddataruleenable (
  fid BIGINT NOT NULL, fenable CHAR(1) DEFAULT '0', fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_custviewscheme (
  fid BIGINT NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ', fbizobjectid VARCHAR(100) DEFAULT ' ', forgfuncid VARCHAR(36) DEFAULT ' ',
  fviewschemeid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_pswstrategy (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ',
  fminlength INT DEFAULT 6, fisletter CHAR(1) DEFAULT '0', fhascaseletter CHAR(1) DEFAULT '0', fdefault VARCHAR(100) DEFAULT ' ',
  fvalidity INT DEFAULT 0, fforewarnday INT DEFAULT 0, fchangecycle INT DEFAULT 0, fchangeforewarnday INT DEFAULT 0,
  fenable_lock CHAR(1) DEFAULT '0', flockcount INT DEFAULT 0, flockterm INT DEFAULT 0, fenable_sms_code CHAR(1) DEFAULT '0',
  fsms_count INT DEFAULT 0, fenable_graphic_code CHAR(1) DEFAULT '0', fvercodectrl INT DEFAULT 0, flogin_options VARCHAR(10) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_usrgrpstd (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_perm_usrgrpstd_srcent (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fsrcentity VARCHAR(100) DEFAULT ' ', fuserfieldkey VARCHAR(100) DEFAULT ' ',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_perm_overallprop (
  fid BIGINT NOT NULL, fentitynum VARCHAR(100) DEFAULT ' ',
  PRIMARY KEY (fid));
ALTER TABLE t_perm_bizrole ADD COLUMN IF NOT EXISTS fgroupid BIGINT DEFAULT 0;
