-- Platform tables answered only by the host stand-in's own services (the app log, form names);
-- the other platform tables are in platform.sql, one definition each.
-- The application operation log written by LogServiceHelper.addLog.
CREATE TABLE IF NOT EXISTS t_log_app (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fclienttype VARCHAR(50),
  fclientip VARCHAR(50), fbizappid VARCHAR(36), fbizobjid VARCHAR(80), fopname VARCHAR(255), fopdescription CLOB, foptime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(20), fname VARCHAR(255));
-- Code rules of entities (CodeRuleServiceHelper): a new number is fprefix + the rule's next serial fnext, padded with
-- zeros to flength digits. An entity with no row has no code rule.
CREATE TABLE IF NOT EXISTS t_standin_coderule (
  fentitynum VARCHAR(100) NOT NULL PRIMARY KEY,
  fprefix VARCHAR(100) DEFAULT '',
  flength INT DEFAULT 0,
  fnext BIGINT DEFAULT 1
);
