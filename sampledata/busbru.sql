INSERT INTO route VALUES('bru71','71','71','71',NULL);
INSERT INTO stop VALUES('bru71','bru1059_0','0',1,'De Brouckère','De Brouckère','De Brouckère',50.8505,4.3520);
INSERT INTO stop VALUES('bru71','bru6441F_0','0',2,'Flagey','Flagey','Flagey',50.8275,4.3723);
INSERT INTO stop VALUES('bru71','bru8061_0','0',3,'Delta','Delta','Delta',50.8180,4.4030);
INSERT INTO route VALUES('bru99','99','99','99',NULL);
INSERT INTO stop VALUES('bru99','bru6441F_0','0',1,'Flagey','Flagey','Flagey',50.8275,4.3723);
