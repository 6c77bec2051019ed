-- Platform data read by the small stand-ins (helper svcb). Every table is optional data: with no rows the
-- stand-ins answer their defaults.

-- Platform parameters as key/value; keys in use:
--   configUrl                     SystemProperties.getWithEnv (a JVM property of the same name wins)
--   cluster.name, app.name        Instance.getClusterName / getAppName (default "standin")
--   gray.upgrade                  AppGroup.isGrayUpgrade ("true" = a gray upgrade is running)
--   tenant.createdate             TenantService: the tenant's creation date, yyyy-MM-dd
--   user.defaultpassword          PswStrategyUtils: the default password of new/reset users (default "123456")
--   yzj.syncmode                  YzjServiceFactory: collaboration-platform user sync mode (default 0)
--   image.server.url              UrlService: the base of relative image paths
--   billparam.<formId>.<field>    ParameterReader.getBillParameter: a form's bill parameter values
--   runmode.blacklist.app         RunModeServiceHelper: app ids the run mode hides, comma separated
--   runmode.blacklist.cloud       RunModeServiceHelper: cloud ids the run mode hides, comma separated
--   privacy.encrypt               PrivacyCenterServiceHelper: encrypted fields, ENTITY.FIELD, comma separated
--   privacy.desensitize.<SCENE>   PrivacyCenterServiceHelper: fields masked in that scene (e.g. LIST), the same way
CREATE TABLE IF NOT EXISTS t_standin_param (
  fkey VARCHAR(200) NOT NULL PRIMARY KEY,
  fvalue VARCHAR(4000)
);

-- Data centres (accounts) and their tenant; feid is the enterprise id of the collaboration platform.
CREATE TABLE IF NOT EXISTS t_standin_account (
  faccountid VARCHAR(64) NOT NULL PRIMARY KEY,
  ftenantid VARCHAR(64),
  fname VARCHAR(200),
  feid VARCHAR(64)
);

-- Signed-in sessions as key/value rows; keys: accountId, userId, orgId.
CREATE TABLE IF NOT EXISTS t_standin_session (
  fsessionid VARCHAR(100) NOT NULL,
  fkey VARCHAR(100) NOT NULL,
  fvalue VARCHAR(400),
  PRIMARY KEY (fsessionid, fkey)
);

-- Gray release: the gray group of an app, and the apps (with group) a user is routed to in gray.
CREATE TABLE IF NOT EXISTS t_standin_gray_app (
  fappnum VARCHAR(100) NOT NULL PRIMARY KEY,
  fgroup VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS t_standin_gray_user (
  faccountid VARCHAR(64) NOT NULL,
  fuserid VARCHAR(64) NOT NULL,
  fappnum VARCHAR(100) NOT NULL,
  fgroup VARCHAR(100),
  PRIMARY KEY (faccountid, fuserid, fappnum)
);

-- Product settings: ftype formblack / appblack / cloudblack (fvalue = the form number / app id / cloud id; for
-- formblack fappid = the form's app), or disvisitfield (fformnum = form, fvalue = a field that form must not show).
CREATE TABLE IF NOT EXISTS t_standin_productsetting (
  ftype VARCHAR(40) NOT NULL,
  fappid VARCHAR(100),
  fformnum VARCHAR(100),
  fvalue VARCHAR(200) NOT NULL
);

-- Forms built with the no-code designer.
CREATE TABLE IF NOT EXISTS t_standin_nocodeform (
  fformid VARCHAR(100) NOT NULL PRIMARY KEY
);

-- Configuration nodes of the coordination service (ZooKeeper stand-in): path -> content.
-- /standin/config/common/prop/kms.properties (cluster standin): the work keys, JSON id -> key (KeyCentre).
CREATE TABLE IF NOT EXISTS t_standin_zknode (
  fpath VARCHAR(400) NOT NULL PRIMARY KEY,
  fdata CLOB
);

