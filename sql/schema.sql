-- MySQL/MariaDB tables of the bridge server (dalnovel.DalnoVel), database HFProductDB by default
-- (MYSQL_ADDR in res/dalnovel.properties). Create with:
--   mysql -h127.0.0.1 -uroot -e "CREATE DATABASE IF NOT EXISTS HFProductDB DEFAULT CHARACTER SET utf8mb4"
--   mysql -h127.0.0.1 -uroot HFProductDB < sql/schema.sql
-- Hashes (machash, serviceKeyHash) are Java String.hashCode() of mac / serviceKey.

-- modules known to the bridge; userKey/uid: owner (blank/-1: unclaimed); protocol 2 = this bridge
CREATE TABLE IF NOT EXISTS iot_device (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mac VARCHAR(32) NOT NULL,
  machash INT NOT NULL DEFAULT 0,
  deleted INT NOT NULL DEFAULT 0,
  description VARCHAR(255) DEFAULT '',
  hostName VARCHAR(64) DEFAULT '',
  latitude DOUBLE DEFAULT 0,
  longitude DOUBLE DEFAULT 0,
  geoLatitude DOUBLE DEFAULT 0,
  geoLongitude DOUBLE DEFAULT 0,
  localIp VARCHAR(64) DEFAULT '',
  localPort INT DEFAULT 0,
  moduleType VARCHAR(64) DEFAULT '',
  online INT NOT NULL DEFAULT 0,
  time VARCHAR(32) DEFAULT '',
  upTime VARCHAR(64) DEFAULT '',
  userKey VARCHAR(64) DEFAULT '',
  uid BIGINT NOT NULL DEFAULT 0,
  version VARCHAR(64) DEFAULT '',
  wanIp VARCHAR(64) DEFAULT '',
  wanPort INT DEFAULT 0,
  customModuleType VARCHAR(64) DEFAULT '',
  protocol INT NOT NULL DEFAULT 2,
  groupId BIGINT NOT NULL DEFAULT 0,
  KEY idx_machash (machash),
  KEY idx_uid (uid)
) DEFAULT CHARSET=utf8mb4;

-- online/offline log of the modules
CREATE TABLE IF NOT EXISTS iot_device_online (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deviceId INT NOT NULL,
  online INT NOT NULL,
  time VARCHAR(32) DEFAULT '',
  KEY idx_device (deviceId)
) DEFAULT CHARSET=utf8mb4;

-- IOTService programs (services) that logged in: serviceKey = ServId, serialId given at first login
CREATE TABLE IF NOT EXISTS iot_service (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serviceKey VARCHAR(64) NOT NULL,
  serviceKeyHash INT NOT NULL DEFAULT 0,
  serialId VARCHAR(64) NOT NULL,
  serviceName VARCHAR(64) DEFAULT '',
  latitude DOUBLE DEFAULT 0,
  longitude DOUBLE DEFAULT 0,
  localIp VARCHAR(64) DEFAULT '',
  localPort INT DEFAULT 0,
  wanIp VARCHAR(64) DEFAULT '',
  wanPort INT DEFAULT 0,
  online INT NOT NULL DEFAULT 0,
  time VARCHAR(32) DEFAULT '',
  KEY idx_hash (serviceKeyHash)
) DEFAULT CHARSET=utf8mb4;

-- users (accounts); userKey is what devices and services are bound to
CREATE TABLE IF NOT EXISTS iot_user (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userKey VARCHAR(64) NOT NULL,
  enabled INT NOT NULL DEFAULT 1,
  UNIQUE KEY idx_userkey (userKey)
) DEFAULT CHARSET=utf8mb4;

-- which user a service (serviceKey) belongs to
CREATE TABLE IF NOT EXISTS iot_user_service (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serviceKey VARCHAR(64) NOT NULL,
  userId BIGINT NOT NULL,
  enabled INT NOT NULL DEFAULT 1,
  deleted INT NOT NULL DEFAULT 0,
  KEY idx_servicekey (serviceKey)
) DEFAULT CHARSET=utf8mb4;

-- device groups of a user (gid 0 = default group, its pwd guards group changes)
CREATE TABLE IF NOT EXISTS iot_user_group (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  uid BIGINT NOT NULL,
  gid BIGINT NOT NULL,
  name VARCHAR(64) DEFAULT '',
  pwd VARCHAR(64) DEFAULT '',
  descript VARCHAR(128) DEFAULT '',
  enabled INT NOT NULL DEFAULT 1,
  KEY idx_uid_gid (uid, gid)
) DEFAULT CHARSET=utf8mb4;

-- firmware offered per module type: type APP, WEB or GUART (4G; version "4G_V1.x" etc.)
CREATE TABLE IF NOT EXISTS iot_firmware (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  moduleType VARCHAR(64) NOT NULL,
  type VARCHAR(16) NOT NULL,
  version VARCHAR(64) NOT NULL,
  url VARCHAR(255) NOT NULL,
  time VARCHAR(32) DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

-- place names for device locations: an IPv4 range (as numbers) and a point, one row per language
CREATE TABLE IF NOT EXISTS geo_location (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ipStart BIGINT NOT NULL DEFAULT 0,
  ipEnd BIGINT NOT NULL DEFAULT 0,
  latitude DOUBLE NOT NULL DEFAULT 0,
  longitude DOUBLE NOT NULL DEFAULT 0,
  language VARCHAR(8) NOT NULL DEFAULT 'en',
  country VARCHAR(64) DEFAULT '',
  province VARCHAR(64) DEFAULT '',
  city VARCHAR(64) DEFAULT '',
  KEY idx_ip (ipStart, ipEnd)
) DEFAULT CHARSET=utf8mb4;
