INSERT INTO route VALUES('dub46A','46A','46A','46A',NULL);
INSERT INTO stop VALUES('dub46A','dub2498_0','0',1,'Phoenix Park','Phoenix Park','Phoenix Park',53.3560,-6.3010);
INSERT INTO stop VALUES('dub46A','dub7602_0','0',2,'O''Connell St','O''Connell St','O''Connell St',53.3500,-6.2600);
INSERT INTO stop VALUES('dub46A','dub7603_0','0',3,'Dun Laoghaire','Dun Laoghaire','Dun Laoghaire',53.2940,-6.1340);
INSERT INTO route VALUES('ire101','101','101','101',NULL);
INSERT INTO stop VALUES('ire101','ire7602_0','0',1,'O''Connell St','O''Connell St','O''Connell St',53.3500,-6.2600);
INSERT INTO stop VALUES('ire101','ire1359_0','0',2,'Drogheda','Drogheda','Drogheda',53.7150,-6.3500);
INSERT INTO route VALUES('dub99','99','99','99',NULL);
INSERT INTO stop VALUES('dub99','dub7602_0','0',1,'O''Connell St','O''Connell St','O''Connell St',53.3500,-6.2600);
