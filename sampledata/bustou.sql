INSERT INTO route VALUES('tou144','L1','L1','L1',NULL);
INSERT INTO stop VALUES('tou144','touSP_1423_0','0',1,'Fonsegrives Entiore','Fonsegrives Entiore','Fonsegrives Entiore',43.5603,1.4622);
INSERT INTO stop VALUES('tou144','touSP_1424_0','0',2,'Sept Deniers - Salvador Dali','Sept Deniers - Salvador Dali','Sept Deniers - Salvador Dali',43.564,1.458);
INSERT INTO stop VALUES('tou144','touSP_1425_1','1',3,'Sept Deniers - Salvador Dali','Sept Deniers - Salvador Dali','Sept Deniers - Salvador Dali',43.5642,1.4577);
INSERT INTO stop VALUES('tou144','touSP_1426_1','1',4,'Fonsegrives Entiore','Fonsegrives Entiore','Fonsegrives Entiore',43.5605,1.4619);
