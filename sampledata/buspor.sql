INSERT INTO route VALUES('por20','20 Burnside/Stark','20 Burnside/Stark','20',NULL);
INSERT INTO stop VALUES('por20','por1235_0','0',1,'W Burnside & 10th','W Burnside & 10th','W Burnside & 10th',45.5230,-122.6812);
INSERT INTO stop VALUES('por20','por1246_0','0',2,'E Burnside & 12th','E Burnside & 12th','E Burnside & 12th',45.5229,-122.6535);
INSERT INTO stop VALUES('por20','por1257_0','0',3,'E Burnside & 28th','E Burnside & 28th','E Burnside & 28th',45.5228,-122.6372);
INSERT INTO stop VALUES('por20','por1311_1','1',4,'E Burnside & 28th','E Burnside & 28th','E Burnside & 28th',45.5231,-122.6370);
INSERT INTO stop VALUES('por20','por1322_1','1',5,'E Burnside & 12th','E Burnside & 12th','E Burnside & 12th',45.5232,-122.6533);
INSERT INTO route VALUES('por99','99 McLoughlin','99 McLoughlin','99',NULL);
INSERT INTO stop VALUES('por99','por1246_0','0',1,'E Burnside & 12th','E Burnside & 12th','E Burnside & 12th',45.5229,-122.6535);
