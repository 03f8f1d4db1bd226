-- City database: an MBTiles map (metadata, tiles) plus the tables DataBaseHelper queries.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- MBTiles: bounds "west,south,east,north", center "lon,lat,zoom"; tile_row counts from the south (TMS).
CREATE TABLE metadata (name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);
CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);

CREATE TABLE poi (_id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, name TEXT, "desc" TEXT, altitude REAL);
-- type 0 = image, 1 = audio; data holds the file bytes.
CREATE TABLE resources (_id INTEGER PRIMARY KEY, poi_id INTEGER REFERENCES poi(_id), type INTEGER,
                        priority INTEGER, data BLOB);
CREATE INDEX resources_poi ON resources (poi_id, type);
CREATE TABLE poi_info (_id INTEGER PRIMARY KEY, poi_id INTEGER REFERENCES poi(_id), text TEXT);
CREATE TABLE info (_id INTEGER PRIMARY KEY, title TEXT, description TEXT);
-- pois: comma-separated poi ids in walking order; coordinates: "lat,lon" pairs joined by ';'.
CREATE TABLE routes (_id INTEGER PRIMARY KEY, name TEXT, "desc" TEXT, coordinates TEXT, pois TEXT);
-- category: levels joined by U+203A; img: file names joined by ';' (served under img/ and thumbs/).
CREATE TABLE addresses (id INTEGER PRIMARY KEY, name TEXT, category TEXT, address TEXT, city TEXT,
                        info TEXT, latitude REAL, longitude REAL, rating INTEGER, img TEXT NOT NULL DEFAULT '',
                        phone TEXT, mobile TEXT, email TEXT, url TEXT);
