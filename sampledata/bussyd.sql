INSERT INTO route VALUES('syd333','333','333','333',NULL);
INSERT INTO stop VALUES('syd333','syd200060_0','0',1,'Circular Quay','Circular Quay','Circular Quay',-33.8613,151.2110);
INSERT INTO stop VALUES('syd333','syd2010134_0','0',2,'Oxford St','Oxford St','Oxford St',-33.8790,151.2200);
INSERT INTO stop VALUES('syd333','syd2026100_0','0',3,'Bondi Beach','Bondi Beach','Bondi Beach',-33.8915,151.2767);
INSERT INTO route VALUES('syd999','999','999','999',NULL);
INSERT INTO stop VALUES('syd999','syd200060_0','0',1,'Circular Quay','Circular Quay','Circular Quay',-33.8613,151.2110);
