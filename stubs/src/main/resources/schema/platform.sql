-- Host platform tables the project's SQL and entities use (users, orgs, user groups, apps, metadata, parameters, events), portable DDL run on the embedded H2 database.
CREATE TABLE IF NOT EXISTS t_sec_user (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fusername VARCHAR(100) DEFAULT ' ', ftruename VARCHAR(255) DEFAULT ' ',
  fphone VARCHAR(50) DEFAULT ' ', femail VARCHAR(100) DEFAULT ' ', fgender VARCHAR(10) DEFAULT ' ', fbirthday TIMESTAMP, fidcard VARCHAR(50) DEFAULT ' ',
  favatar VARCHAR(255) DEFAULT ' ', fpicturefield VARCHAR(255) DEFAULT ' ', fusertype VARCHAR(100) DEFAULT '1',
  feid VARCHAR(100) DEFAULT ' ', fopenid VARCHAR(100) DEFAULT ' ', fuid VARCHAR(100) DEFAULT ' ', ftid VARCHAR(100) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', fisactived CHAR(1) DEFAULT '1', fisregisted CHAR(1) DEFAULT '0', fsource VARCHAR(20) DEFAULT ' ',
  fsimplepinyin VARCHAR(255) DEFAULT ' ', ffullpinyin VARCHAR(510) DEFAULT ' ', fmasterid BIGINT DEFAULT 0,
  fislocked CHAR(1) DEFAULT '0', fisforbidden CHAR(1) DEFAULT '0', flockedtime TIMESTAMP, ferrcount INT DEFAULT 0,
  fpassword VARCHAR(255) DEFAULT ' ', fpswhisstr VARCHAR(2000) DEFAULT ' ', fpsweffectivedate TIMESTAMP, fpswstrategyid BIGINT DEFAULT 0,
  fstartdate TIMESTAMP, fenddate TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_sec_user_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, ftruename VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_sec_user_u (
  fid BIGINT NOT NULL, fusername VARCHAR(100) DEFAULT ' ', fislocked CHAR(1) DEFAULT '0', fisforbidden CHAR(1) DEFAULT '0',
  fuserdisablerid BIGINT DEFAULT 0, fuserdisabletime TIMESTAMP,
  PRIMARY KEY (fid));
-- A user's positions: department (fdptid), part-time job flag, in charge of the department.
CREATE TABLE IF NOT EXISTS t_sec_userposition (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fdptid BIGINT, fposition VARCHAR(255) DEFAULT ' ',
  fispartjob CHAR(1) DEFAULT '0', fisincharge CHAR(1) DEFAULT '0', fsuperiorid BIGINT DEFAULT 0, fpostid BIGINT DEFAULT 0, forgstructureid BIGINT DEFAULT 0,
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_sec_userposition_l (
  fpkid VARCHAR(36), fentryid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fposition VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fentryid, flocaleid));
CREATE TABLE IF NOT EXISTS t_sec_usercontact (
  fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fseq INT DEFAULT 0, fcontacttypeid BIGINT DEFAULT 0, fcontact VARCHAR(255) DEFAULT ' ',
  fisdefault CHAR(1) DEFAULT '0',
  PRIMARY KEY (fentryid));
CREATE TABLE IF NOT EXISTS t_sec_contacttype (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_sec_usertype (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fcategory VARCHAR(10) DEFAULT '1',
  fenable CHAR(1) DEFAULT '1', fisvisible CHAR(1) DEFAULT '1', fispreset CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_sec_usertype_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_sec_usertypes (
  fpkid BIGINT NOT NULL, fid BIGINT NOT NULL, fbasedataid BIGINT NOT NULL,
  PRIMARY KEY (fpkid));
CREATE TABLE IF NOT EXISTS t_sec_usertypes_h (
  fpkid BIGINT NOT NULL, fid BIGINT NOT NULL, fbasedataid BIGINT NOT NULL,
  PRIMARY KEY (fpkid));
CREATE TABLE IF NOT EXISTS t_sec_usergroup (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fusrgrpstdid BIGINT DEFAULT 0, fusergrouptypeid BIGINT DEFAULT 0, fparentid BIGINT DEFAULT 0,
  flongnumber VARCHAR(1000) DEFAULT ' ', flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1', fseted_usrsycrule CHAR(1) DEFAULT '0',
  fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', fdescription VARCHAR(510) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_sec_usergroup_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_sec_usergroupstaff (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fusergroupid BIGINT NOT NULL, ffromtype VARCHAR(10) DEFAULT '0',
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_sec_bizpartneruser (
  fid BIGINT NOT NULL, fuserid BIGINT NOT NULL, fbizpartnerid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fusertype VARCHAR(100) DEFAULT ' ',
  fbizpartnertype VARCHAR(20) DEFAULT ' ', fisadmin CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'A', fmasterid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_sec_userchange (
  fid BIGINT NOT NULL, fuserid BIGINT DEFAULT 0, fphone VARCHAR(100) DEFAULT ' ', ftype VARCHAR(10) DEFAULT ' ', fchangetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_bd_bizpartner (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', ftype VARCHAR(20) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', fmasterid BIGINT DEFAULT 0, fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_bd_bizpartner_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_org_org (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C',
  forgpatternid BIGINT DEFAULT 0, fisfreeze CHAR(1) DEFAULT '0', fisadministrative CHAR(1) DEFAULT '1', fisbizunit CHAR(1) DEFAULT '0', fparentid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_org_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
-- One row per org in each org view (fviewid = view id: 1 the administrative view, 15 business units ...);
-- flongnumber is the org numbers from the root joined by '!'.
CREATE TABLE IF NOT EXISTS t_org_structure (
  fid BIGINT NOT NULL, forgid BIGINT NOT NULL, fviewid BIGINT NOT NULL, fparentid BIGINT DEFAULT 0, flongnumber VARCHAR(1000) DEFAULT ' ',
  flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1', fisfreeze CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_viewschema (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', ftreetypeid BIGINT DEFAULT 0,
  fisdefault CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_viewschema_l (
  fpkid VARCHAR(36), fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_org_biz (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_pattern (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fpatterntype VARCHAR(20) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_position (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdptid BIGINT DEFAULT 0, fismainposition CHAR(1) DEFAULT '0',
  fsuperiorpositionid BIGINT DEFAULT 0, fremarks VARCHAR(510) DEFAULT ' ', fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C', fmasterid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_reporttype (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_org_reportrelation (
  fid BIGINT NOT NULL, freporttypeid BIGINT DEFAULT 0, fpositionid BIGINT DEFAULT 0, fsuperiorpositionid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fseq INT DEFAULT 0, fvisible CHAR(1) DEFAULT '1',
  fdeploystatus CHAR(1) DEFAULT '2', ftype CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fbizcloudid VARCHAR(36) DEFAULT ' ',
  fmasterid VARCHAR(36) DEFAULT ' ', fparentid VARCHAR(36) DEFAULT ' ', finheritpath VARCHAR(1000) DEFAULT ' ', fseq INT DEFAULT 0,
  ftype VARCHAR(10) DEFAULT '0', fdeploystatus VARCHAR(10) DEFAULT '2', fvisible CHAR(1) DEFAULT '1', findustry VARCHAR(100) DEFAULT ' ',
  falluserapp CHAR(1) DEFAULT '0', fusertype VARCHAR(100) DEFAULT '', fcreatedate TIMESTAMP,
  forgfunc VARCHAR(20), PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_appruntime (
  fid VARCHAR(36) NOT NULL, fappid VARCHAR(100) DEFAULT ' ', falluserapp CHAR(1) DEFAULT '0',
  fbizcloudid VARCHAR(36), fmasterid VARCHAR(36), PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_appruntime_l (
  fpkid VARCHAR(36), fappid VARCHAR(100) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  fid VARCHAR(36), PRIMARY KEY (fappid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (
  fid VARCHAR(36) NOT NULL, fappid VARCHAR(100) DEFAULT ' ', fformid VARCHAR(100) DEFAULT ' ', fparentid VARCHAR(36) DEFAULT ' ', fseq INT DEFAULT 0,
  fname VARCHAR(255) DEFAULT ' ', fparamtype VARCHAR(20) DEFAULT ' ', fparams VARCHAR(2000) DEFAULT '', fopentype VARCHAR(20) DEFAULT ' ',
  fnavivector VARCHAR(255) DEFAULT ' ', fshortcuticon VARCHAR(255) DEFAULT ' ', fpermission VARCHAR(255) DEFAULT '', fvisible CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fbizappid VARCHAR(36) DEFAULT ' ',
  fmasterid VARCHAR(36), fparentid VARCHAR(36) DEFAULT ' ', finheritpath VARCHAR(1000) DEFAULT ' ', fmodeltype VARCHAR(50) DEFAULT ' ',
  ftype VARCHAR(10) DEFAULT '0', fistemplate CHAR(1) DEFAULT '0', fenabled CHAR(1) DEFAULT '1', fcreatedate TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (
  fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
-- Design metadata: forms (fnumber is the form number, fentityid the design entity), entities
-- (ftype '0' and fistemplate '0' for ordinary ones; fmodeltype e.g. BillFormModel, BaseFormModel),
-- forms an app uses (bizunitrelform), runtime entities (fid = entity number, fdentityid = design
-- entity id), runtime apps (fid = app id, fappid = app number), and runtime metadata by entity
-- number (fkey 'CtrlType' rows hold permission control types as JSON).
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
  fid VARCHAR(36) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fentityid VARCHAR(100) DEFAULT ' ', fbizappid VARCHAR(36) DEFAULT ' ',
  fmasterid VARCHAR(36) DEFAULT ' ', fmodeltype VARCHAR(50) DEFAULT ' ', ftype VARCHAR(10) DEFAULT '0', fistemplate CHAR(1) DEFAULT '0',
  fbasedatafield VARCHAR(100) DEFAULT ' ',
  finheritpath VARCHAR(500), fcreatedate TIMESTAMP, PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo (
  fid VARCHAR(100) NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdentityid VARCHAR(36) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ', fmodeltype VARCHAR(50) DEFAULT ' ', fistemplate CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo_l (
  fpkid VARCHAR(36), fid VARCHAR(100) NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (
  fid VARCHAR(36) NOT NULL, fbizappid VARCHAR(36) NOT NULL, fformid VARCHAR(36) NOT NULL,
  fcreatedate TIMESTAMP, PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_entity_blacklist (
  fid BIGINT NOT NULL, fentityid VARCHAR(100) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_entity (
  fnumber VARCHAR(100) NOT NULL, ftype VARCHAR(20) NOT NULL, fkey VARCHAR(100) NOT NULL, fdata CLOB,
  PRIMARY KEY (fnumber, ftype, fkey));
-- System parameters: a parameter form of an app (console) and its values (fdata, JSON) per org and view type.
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (
  fid BIGINT NOT NULL, fformid VARCHAR(100) DEFAULT ' ', fappid VARCHAR(36) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (
  fid BIGINT NOT NULL, fparamid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fviewtypeid VARCHAR(20) DEFAULT ' ', factbookid BIGINT DEFAULT 0,
  fsubsystem VARCHAR(255) DEFAULT ' ', fdata CLOB,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_evt_event (
  fid BIGINT NOT NULL, fnumber VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(510) DEFAULT ' ',
  ftype VARCHAR(20) DEFAULT ' ', fentity VARCHAR(100) DEFAULT ' ', fsource VARCHAR(100) DEFAULT ' ', foperation VARCHAR(255) DEFAULT ' ',
  fopernumber VARCHAR(100) DEFAULT ' ', fscene VARCHAR(50) DEFAULT ' ', fnumberview VARCHAR(255) DEFAULT ' ', fstatus CHAR(1) DEFAULT '1',
  fismodified CHAR(1) DEFAULT '0', fispreinsdata CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_evt_subscription (
  fid BIGINT NOT NULL, fnumber VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fevent BIGINT DEFAULT 0, feventnumber VARCHAR(255) DEFAULT ' ',
  fservice BIGINT DEFAULT 0, fservicenumber VARCHAR(100) DEFAULT ' ', fserviceconfig VARCHAR(4000) DEFAULT ' ', fisconcurrent CHAR(1) DEFAULT '0',
  ferrorstrategy VARCHAR(50) DEFAULT ' ', fstatus CHAR(1) DEFAULT '1', fismodified CHAR(1) DEFAULT '0', fispreinsdata CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_meta_alluserappblacklist (
  fid BIGINT NOT NULL, forgid BIGINT DEFAULT 0, fappid VARCHAR(36) DEFAULT ' ', fisincludesuborg CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_bas_mainpagecardconfig (
  fid BIGINT NOT NULL, fconfig VARCHAR(4000) DEFAULT ' ',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_open_apiservice (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', forgauthorfilter CHAR(1) DEFAULT '0',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_privacy_statement (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fversion VARCHAR(20) DEFAULT ' ', flocaleid BIGINT DEFAULT 0,
  fformid VARCHAR(100) DEFAULT ' ', fcontent_tag CLOB, fstatus CHAR(1) DEFAULT 'C', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_privacy_userstmt (
  fid BIGINT NOT NULL, fuserid BIGINT DEFAULT 0, fprivacystmtid BIGINT DEFAULT 0, fisagree CHAR(1) DEFAULT '0', fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_privacy_userstmt_h (
  fid BIGINT NOT NULL, fuserid BIGINT DEFAULT 0, fprivacystmtid BIGINT DEFAULT 0, fisagree CHAR(1) DEFAULT '0', fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_bas_language (
  fid BIGINT NOT NULL, fnumber VARCHAR(20) DEFAULT ' ', fname VARCHAR(100) DEFAULT ' ', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
-- Industries an app belongs to (t_meta_bizapp.findustry holds the id).
CREATE TABLE IF NOT EXISTS t_bas_industry (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fenable CHAR(1) DEFAULT '1',
  PRIMARY KEY (fid));
