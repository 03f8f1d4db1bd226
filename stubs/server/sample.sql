-- Sample city: Podgorica. A resources.data text is a recipe the stand-in turns into a blob at build:
--   'png W H BG FG SHAPE' (BG, FG as RRGGBB; SHAPE circle|square|triangle|none), 'wav SECONDS HZ'.
-- Tiles are drawn for every zoom minzoom..maxzoom over bounds (past zoom 15 around the centre); metadata lang is set per language.
INSERT INTO metadata VALUES ('name', 'Podgorica'), ('type', 'baselayer'), ('version', '2'),
  ('description', 'Podgorica sample city'), ('format', 'png'),
  ('bounds', '19.22,42.41,19.30,42.47'), ('center', '19.26,42.44,15'),
  ('minzoom', '13'), ('maxzoom', '18'),
  ('about', '<h3>Podgorica</h3><p>Sample city data for the offline guide.</p>');

INSERT INTO poi VALUES
 (1, 42.4397, 19.2629, 'Sahat kula', '<p>The <b>clock tower</b> of Stara Varoš, built in the 17th century.</p>', 45),
 (2, 42.4421, 19.2497, 'Most Milenijum', '<p>A cable-stayed bridge over the Morača, opened in 2005.</p>', 44),
 (3, 42.4438, 19.2416, 'Hram Hristovog vaskrsenja', '<p>The Orthodox cathedral of the Resurrection of Christ.</p>', 50),
 (4, 42.4366, 19.2533, 'Dvorac Petrovića', '<p>King Nikola''s court, now a gallery in a park.</p>', 46),
 (5, 42.4414, 19.2636, 'Tvrđava Ribnica', '<p>Ruins of the Ottoman fortress where the Ribnica meets the Morača.</p>', 40),
 (6, 42.4489, 19.2566, 'Brdo Gorica', '<p>A wooded hill above the city with walking paths.</p>', 107);

INSERT INTO resources VALUES
 (1, 1, 0, 0, 'png 640 480 2c3e50 f1c40f circle'),
 (2, 1, 0, 1, 'png 640 480 34495e e67e22 square'),
 (3, 1, 1, 0, 'wav 66 400'),
 (4, 2, 0, 0, 'png 640 480 16a085 ecf0f1 triangle'),
 (5, 2, 0, 1, 'png 640 480 1abc9c c0392b circle'),
 (6, 2, 1, 0, 'wav 4 500'),
 (7, 3, 0, 0, 'png 640 480 7f8c8d f39c12 square'),
 (8, 3, 1, 0, 'wav 3 440'),
 (9, 4, 0, 0, 'png 640 480 27ae60 ffffff triangle'),
 (10, 5, 0, 0, 'png 640 480 8e44ad 2ecc71 circle'),
 (11, 5, 0, 1, 'png 640 480 9b59b6 3498db square'),
 (12, 5, 1, 0, 'wav 5 320'),
 (13, 6, 0, 0, 'png 640 480 2980b9 e74c3c triangle'),
 (14, 6, 1, 0, 'wav 2 600');

INSERT INTO poi_info (poi_id, text) VALUES
 (1, 'The tower clock was brought from Italy.'),
 (1, 'It stands about 16 metres tall.'),
 (3, 'Its building took almost twenty years.'),
 (5, 'The fortress gave the river Ribnica''s name to the old town.');

INSERT INTO info VALUES
 (1, 'Emergency numbers', '<p>Police 122, fire 123, ambulance 124.</p>'),
 (2, 'Tourist information', '<p>Slobode 47, open 8 to 20 every day.</p>'),
 (3, 'Getting around', '<p>Taxis and city buses; the centre is easy to walk.</p>');

INSERT INTO routes VALUES
 (1, 'Stara Varoš', '<p>The old town, from the fortress to King Nikola''s court.</p>',
  '42.4414,19.2636;42.4397,19.2629;42.4366,19.2533', '5,1,4'),
 (2, 'Across the Morača', '<p>The cathedral, the new bridge and Gorica hill.</p>',
  '42.4438,19.2416;42.4421,19.2497;42.4489,19.2566', '3,2,6');

INSERT INTO addresses VALUES
 (1, 'Konoba Ribnica', 'Hrana›Restorani', 'Njegoševa 12', 'Podgorica', '<p>Local dishes by the river.</p>',
  42.4405, 19.2620, 4, 'konoba-ribnica-1.png;konoba-ribnica-2.png', '+382 20 123 456', '+382 67 123 456',
  'info@konoba.example', 'http://konoba.example'),
 (2, 'Restoran Gorica', 'Hrana›Restorani', 'Brdo Gorica bb', 'Podgorica', '<p>Grill with a view.</p>',
  42.4480, 19.2560, 5, 'gorica.png', '+382 20 222 333', '', '', ''),
 (3, 'Kafić Sahat', 'Hrana›Kafići', 'Trg Bećir-bega Osmanagića 3', 'Podgorica', '<p>Coffee under the clock tower.</p>',
  42.4399, 19.2626, 3, 'sahat cafe.png', '', '+382 69 111 222', '', ''),
 (4, 'Hotel Morača', 'Smještaj›Hoteli', 'Bulevar Svetog Petra Cetinjskog 20', 'Podgorica', '<p>Rooms by the river, <i>parking</i>.</p>',
  42.4435, 19.2540, 4, 'hotel-moraca-1.png;hotel-moraca-2.png;hotel-moraca-3.png', '+382 20 444 555', '',
  'desk@moraca.example', 'http://moraca.example'),
 (5, 'Hotel Centar', 'Smještaj›Hoteli', 'Slobode 5', 'Podgorica', '<p>In the main street.</p>',
  42.4410, 19.2600, 3, 'hotel-centar.png', '+382 20 666 777', '+382 67 666 777', 'centar@hotel.example', ''),
 (6, 'Apartmani Zlatica', 'Smještaj›Apartmani', 'Zlatica bb', 'Podgorica', '<p>Quiet apartments north of the city.</p>',
  42.4600, 19.2750, 2, '', '', '+382 68 000 111', '', '');
