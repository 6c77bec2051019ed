-- Platform tables answered by the host stand-in's own services (apps, clouds, menus, orgs, org
-- views, user positions, parameters, metadata, the app log). Loaded by the Host after tables.sql;
-- IF NOT EXISTS keeps a table another file already made, so each table here has the columns of
-- platform.sql plus those these services read.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fseq INT DEFAULT 0, fvisible CHAR(1) DEFAULT '1',
  fdeploystatus CHAR(1) DEFAULT '2', ftype CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fbizcloudid VARCHAR(36) DEFAULT ' ', fmasterid VARCHAR(36) DEFAULT ' ', fparentid VARCHAR(36) DEFAULT ' ', finheritpath VARCHAR(1000) DEFAULT ' ', fseq INT DEFAULT 0, ftype VARCHAR(10) DEFAULT '0', fdeploystatus VARCHAR(10) DEFAULT '2', fvisible CHAR(1) DEFAULT '1', findustry VARCHAR(100) DEFAULT ' ', falluserapp CHAR(1) DEFAULT '0', fusertype VARCHAR(100) DEFAULT ' ', fcreatedate TIMESTAMP, forgfunc VARCHAR(20), PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (
  fid VARCHAR(36) NOT NULL, fappid VARCHAR(100) DEFAULT ' ', fformid VARCHAR(100) DEFAULT ' ', fparentid VARCHAR(36) DEFAULT ' ', fseq INT DEFAULT 0,
  fname VARCHAR(255) DEFAULT ' ', fparamtype VARCHAR(20) DEFAULT ' ', fparams VARCHAR(2000) DEFAULT ' ', fopentype VARCHAR(20) DEFAULT ' ',
  fnavivector VARCHAR(255) DEFAULT ' ', fshortcuticon VARCHAR(255) DEFAULT ' ', fpermission VARCHAR(255) DEFAULT ' ', fvisible CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_org_org (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C',
  forgpatternid BIGINT DEFAULT 0, fisfreeze CHAR(1) DEFAULT '0', fisadministrative CHAR(1) DEFAULT '1', fisbizunit CHAR(1) DEFAULT '0', fparentid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_org_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_org_viewschema (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', ftreetypeid BIGINT DEFAULT 0,
  fisdefault CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
-- One row per org in each org view (fviewid = view id: 1 the administrative view, 15 business units ...);
-- flongnumber is the org numbers from the root joined by '.'.
CREATE TABLE IF NOT EXISTS t_org_structure (
  fid BIGINT NOT NULL, forgid BIGINT NOT NULL, fviewid BIGINT NOT NULL, fparentid BIGINT DEFAULT 0, flongnumber VARCHAR(1000) DEFAULT ' ',
  flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1', fisfreeze CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
-- A user's positions: department (fdptid), part-time job flag, in charge of the department.
CREATE TABLE IF NOT EXISTS t_sec_userposition (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fdptid BIGINT, fposition VARCHAR(255) DEFAULT ' ',
  fispartjob CHAR(1) DEFAULT '0', fisincharge CHAR(1) DEFAULT '0', fsuperiorid BIGINT DEFAULT 0, fpostid BIGINT DEFAULT 0, forgstructureid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_sec_userposition_l (
  fpkid VARCHAR(36), fentryid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fposition VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fentryid, flocaleid));
CREATE TABLE IF NOT EXISTS t_sec_user_u (
  fid BIGINT NOT NULL, fusername VARCHAR(100) DEFAULT ' ', fislocked CHAR(1) DEFAULT '0', fisforbidden CHAR(1) DEFAULT '0',
  fuserdisablerid BIGINT DEFAULT 0, fuserdisabletime TIMESTAMP,
  PRIMARY KEY (fid));
-- System parameters: a parameter form of an app (console) and its values (fdata, JSON) per org and view type.
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (
  fid BIGINT NOT NULL, fformid VARCHAR(100) DEFAULT ' ', fappid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (
  fid BIGINT NOT NULL, fparamid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fviewtypeid VARCHAR(20) DEFAULT ' ', factbookid BIGINT DEFAULT 0,
  fsubsystem VARCHAR(255) DEFAULT ' ', fdata CLOB,
  PRIMARY KEY (fid));
-- The application operation log written by LogServiceHelper.addLog.
CREATE TABLE IF NOT EXISTS t_log_app (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fclienttype VARCHAR(50),
  fclientip VARCHAR(50), fbizappid VARCHAR(36), fbizobjid VARCHAR(80), fopname VARCHAR(255), fopdescription CLOB, foptime TIMESTAMP);
-- Design metadata: forms (fnumber is the form number, fentityid the design entity), entities
-- (ftype '0' and fistemplate '0' for ordinary ones; fmodeltype e.g. BillFormModel, BaseFormModel),
-- forms an app uses (bizunitrelform), runtime entities (fid = entity number, fdentityid = design
-- entity id), runtime apps (fid = app id, fappid = app number), and runtime metadata by entity
-- number (fkey 'CtrlType' rows hold permission control types as JSON).
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fentityid VARCHAR(100) DEFAULT ' ', fbizappid VARCHAR(36) DEFAULT ' ', fmasterid VARCHAR(36) DEFAULT ' ', fmodeltype VARCHAR(50) DEFAULT ' ', ftype VARCHAR(10) DEFAULT '0', fistemplate CHAR(1) DEFAULT '0', fbasedatafield VARCHAR(100) DEFAULT ' ', finheritpath VARCHAR(500), fcreatedate TIMESTAMP, PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fbizappid VARCHAR(36) DEFAULT ' ',
  fmasterid VARCHAR(36) DEFAULT ' ', fparentid VARCHAR(36) DEFAULT ' ', finheritpath VARCHAR(1000) DEFAULT ' ', fmodeltype VARCHAR(50) DEFAULT ' ',
  ftype VARCHAR(10) DEFAULT '0', fistemplate CHAR(1) DEFAULT '0', fenabled CHAR(1) DEFAULT '1', fcreatedate TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (
  fid VARCHAR(36) NOT NULL, fbizappid VARCHAR(36) NOT NULL, fformid VARCHAR(36) NOT NULL, fcreatedate TIMESTAMP, PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo (
  fid VARCHAR(100) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdentityid VARCHAR(36) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ', fmodeltype VARCHAR(50) DEFAULT ' ', fistemplate CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo_l (
  fpkid VARCHAR(36), fid VARCHAR(100) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_appruntime (
  fid VARCHAR(36) NOT NULL, fappid VARCHAR(100) DEFAULT ' ', falluserapp CHAR(1) DEFAULT '0', fbizcloudid VARCHAR(36), fmasterid VARCHAR(36), PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_appruntime_l (
  fpkid VARCHAR(36), fappid VARCHAR(100) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fid VARCHAR(36), PRIMARY KEY (fappid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_entity (
  fnumber VARCHAR(100) NOT NULL, ftype VARCHAR(20) NOT NULL, fkey VARCHAR(100) NOT NULL, fdata CLOB, PRIMARY KEY (fnumber, ftype, fkey));
