-- The plug-in's HSQLDB schema, run once when the database is created. Ids of gateways, sensors
-- and charts are set by whoever adds them, and -1 means none for eqsensorid and the group ids.
create table gateways (gatewayid integer primary key, name varchar(64) not null, address varchar(64) not null,
  rackid integer default 0 not null, eqsensorid integer default -1 not null, enabled boolean default true not null);
create table sensors (sensorid integer primary key, gatewayid integer not null, name varchar(64) not null,
  address integer not null, interfaceaddress integer default 0 not null, subaddress varchar(64),
  scale double default 1 not null, unit varchar(16), modelid integer not null, loadid integer default -1 not null,
  group1id integer default -1 not null, group2id integer default -1 not null, group3id integer default -1 not null,
  group4id integer default -1 not null, group5id integer default -1 not null, enabled boolean default true not null,
  nototals boolean default false not null, noalerts boolean default false not null, priority boolean default false not null);
create table stdata (sensorid integer not null, ltime timestamp not null, meter integer, raw varbinary(4096));
create table thdata (sensorid integer not null, ltime timestamp not null, raw varbinary(1024));
create table eqdata (sensorid integer not null, ltime timestamp not null, raw varbinary(4096), thderror boolean, herror boolean);
create table endata (groupid integer not null, loadid integer not null, lyear smallint not null, lmonth smallint not null,
  lday smallint not null, lhour smallint not null, lmin smallint not null, ltime timestamp not null, meterhr bigint not null,
  primary key (groupid, loadid, lyear, lmonth, lday, lhour, lmin));
create table ensdata (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,
  lhour smallint not null, lmin smallint not null, ltime timestamp not null, meterhr bigint not null,
  primary key (sensorid, lyear, lmonth, lday, lhour, lmin));
create table ensdatawater (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,
  lhour smallint not null, lmin smallint not null, ltime timestamp not null, meterhr bigint not null,
  primary key (sensorid, lyear, lmonth, lday, lhour, lmin));
create table ensdatagas (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,
  lhour smallint not null, lmin smallint not null, ltime timestamp not null, meterhr bigint not null,
  primary key (sensorid, lyear, lmonth, lday, lhour, lmin));
create table pfsdata (sensorid integer not null, lyear smallint not null, lmonth smallint not null, lday smallint not null,
  lhour smallint not null, lmin smallint not null, ltime timestamp not null, meterhr bigint not null, samples integer not null,
  primary key (sensorid, lyear, lmonth, lday, lhour, lmin));
create table charts (chartid integer primary key, name varchar(64) not null, sensorid integer not null,
  enabled boolean default true not null, datapoint varchar(16) not null, sampleintervalseconds integer not null,
  thresholdlow double, thresholdhigh double, rangelow double, rangehigh double, lifetimedays integer not null,
  thresholdnotifications integer, thresholdltime timestamp);
create table chartsdata (chartid integer not null, ltime timestamp not null, value double not null,
  primary key (chartid, ltime));
