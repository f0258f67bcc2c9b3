INSERT INTO route VALUES('barV15','V15','V15','V15',NULL);
INSERT INTO stop VALUES('barV15','bar1043_0','0',1,'Pg. de Colom','Pg. de Colom','Pg. de Colom',41.387,2.17);
INSERT INTO stop VALUES('barV15','bar1044_0','0',2,'Pg. Maragall','Pg. Maragall','Pg. Maragall',41.39,2.165);
INSERT INTO stop VALUES('barV15','bar1050_1','1',3,'Pg. Maragall','Pg. Maragall','Pg. Maragall',41.3902,2.1652);
INSERT INTO stop VALUES('barV15','bar1051_1','1',4,'Barceloneta','Barceloneta','Barceloneta',41.3872,2.1702);
