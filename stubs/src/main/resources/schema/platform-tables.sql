-- Platform tables answered by the host stand-in's own services (apps, clouds, menus, orgs, org
-- views, users, user positions). Loaded by the Host after tables.sql; IF NOT EXISTS keeps a table
-- another file already made.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80), fname VARCHAR(255),
  fseq INT DEFAULT 0, fvisible CHAR(1) DEFAULT '1', fdeploystatus CHAR(1) DEFAULT '2', ftype CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80), fname VARCHAR(255),
  fbizcloudid VARCHAR(36), fmasterid VARCHAR(36), fseq INT DEFAULT 0, fdeploystatus CHAR(1) DEFAULT '2',
  falluserapp CHAR(1) DEFAULT '0', fvisible CHAR(1) DEFAULT '1', ftype CHAR(1) DEFAULT '0', findustry VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(80), fparentid VARCHAR(36),
  fformid VARCHAR(80), fname VARCHAR(255), fseq INT DEFAULT 0, fpermission VARCHAR(255), fparamtype VARCHAR(50),
  fparams VARCHAR(2000), fopentype VARCHAR(50), fnavivector VARCHAR(255), fshortcuticon VARCHAR(255), fvisible CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_meta_menuruntime_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80), fname VARCHAR(255),
  fenable CHAR(1) DEFAULT '1', fisfreeze CHAR(1) DEFAULT '0', fstatus CHAR(1) DEFAULT 'C');
CREATE TABLE IF NOT EXISTS t_org_org_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_org_viewschema (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80), fname VARCHAR(255),
  fisdefault CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1');
-- One row per org in each org view (fviewid = view id: 1 the administrative view, 15 business units ...);
-- flongnumber is the org numbers from the root joined by '.'.
CREATE TABLE IF NOT EXISTS t_org_structure (fid BIGINT PRIMARY KEY, fviewid BIGINT, forgid BIGINT, fparentid BIGINT DEFAULT 0,
  flongnumber VARCHAR(1000), flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1', fenable CHAR(1) DEFAULT '1',
  fisfreeze CHAR(1) DEFAULT '0');
-- A user's positions: department (fdptid), part-time job flag, in charge of the department.
CREATE TABLE IF NOT EXISTS t_sec_userposition (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fdptid BIGINT,
  fposition VARCHAR(255), fispartjob CHAR(1) DEFAULT '0', fisincharge CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_sec_userposition_l (fpkid VARCHAR(36) PRIMARY KEY, fentryid BIGINT, flocaleid VARCHAR(20), fposition VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_sec_user_u (fid BIGINT PRIMARY KEY, fisforbidden CHAR(1) DEFAULT '0', fislocked CHAR(1) DEFAULT '0');
-- System parameters: a parameter form of an app (console) and its values (fdata, JSON) per org and view type.
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (fid BIGINT PRIMARY KEY, fformid VARCHAR(80), fappid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (fid BIGINT PRIMARY KEY, fparamid BIGINT, forgid BIGINT, fviewtypeid VARCHAR(20),
  factbookid BIGINT DEFAULT 0, fsubsystem VARCHAR(100), fdata CLOB);
-- The application operation log written by LogServiceHelper.addLog.
CREATE TABLE IF NOT EXISTS t_log_app (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fclienttype VARCHAR(50),
  fclientip VARCHAR(50), fbizappid VARCHAR(36), fbizobjid VARCHAR(80), fopname VARCHAR(255), fopdescription CLOB, foptime TIMESTAMP);
-- Forms and the app each belongs to (fnumber is the form number).
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80), fname VARCHAR(255),
  fbizappid VARCHAR(36), fentityid VARCHAR(80), fmodeltype VARCHAR(50), fmasterid VARCHAR(36), fistemplate CHAR(1) DEFAULT '0');
