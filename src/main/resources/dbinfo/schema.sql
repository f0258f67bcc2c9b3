-- One SQLite file per city database (citydb/bus<city>), read by ReadBusInfoDB.initialize.
CREATE TABLE route (
  route_id  TEXT PRIMARY KEY,          -- city code (3 letters) + provider route id, e.g. 'tan1010'
  name      TEXT NOT NULL,             -- Zh_tw display name
  name_en   TEXT,                      -- display name for other languages (falls back to name)
  name_src  TEXT NOT NULL,             -- provider's own route name, used in provider queries
  ext_id    TEXT                       -- provider route id where it differs (londonLaptIdStopId)
);
CREATE TABLE stop (
  route_id  TEXT NOT NULL REFERENCES route(route_id),
  stop_id   TEXT NOT NULL,             -- city code + provider stop id [+ '_' + suffix]
  go_back   TEXT NOT NULL CHECK (go_back IN ('0','1')),
  seq_no    INTEGER NOT NULL,          -- route-wide: direction 1 continues after direction 0
  name      TEXT NOT NULL,
  name_en   TEXT,
  name_src  TEXT NOT NULL,             -- provider's own stop name
  lat       REAL,
  lon       REAL,
  PRIMARY KEY (route_id, go_back, seq_no)
);
CREATE TABLE lookup (                  -- 'station': stop key -> station id; 'mergedCity': city codes
  map TEXT NOT NULL,
  k   TEXT NOT NULL,
  v   TEXT,
  PRIMARY KEY (map, k)
);
