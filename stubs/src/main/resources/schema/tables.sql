-- Platform tables the host stand-ins read and write (portable DDL, run on the embedded H2 database).
-- Users: the current user's name comes from here; the project's SQL reads and updates it too.
CREATE TABLE IF NOT EXISTS t_sec_user (
  fid BIGINT NOT NULL, fnumber VARCHAR(100) DEFAULT ' ', fusername VARCHAR(100) DEFAULT ' ', ftruename VARCHAR(255) DEFAULT ' ',
  fphone VARCHAR(50) DEFAULT ' ', femail VARCHAR(100) DEFAULT ' ', fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C',
  fusertype VARCHAR(20) DEFAULT '1', feid VARCHAR(100) DEFAULT ' ', fopenid VARCHAR(100) DEFAULT ' ', fuid VARCHAR(100) DEFAULT ' ',
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  PRIMARY KEY (fid));
CREATE TABLE IF NOT EXISTS t_sec_user_l (
  fpkid VARCHAR(36) NOT NULL, fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255) DEFAULT ' ',
  PRIMARY KEY (fpkid));
