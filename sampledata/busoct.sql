INSERT INTO route VALUES('oct95','95 Barrhaven Centre','95 Barrhaven Centre','95',NULL);
INSERT INTO stop VALUES('oct95','oct3017_0','0',1,'Mackenzie King 2A','Mackenzie King 2A','Mackenzie King 2A',45.4231,-75.6913);
INSERT INTO stop VALUES('oct95','oct3019_0','0',2,'Lyon A','Lyon A','Lyon A',45.417,-75.699);
INSERT INTO stop VALUES('oct95','oct3020_1','1',3,'Lyon B','Lyon B','Lyon B',45.4172,-75.6995);
INSERT INTO stop VALUES('oct95','oct3018_1','1',4,'Mackenzie King 1A','Mackenzie King 1A','Mackenzie King 1A',45.4233,-75.6918);
