INSERT INTO route VALUES('sin15','15','15','15',NULL);
INSERT INTO stop VALUES('sin15','sin77009_0','0',1,'Pasir Ris Int','Pasir Ris Int','Pasir Ris Int',1.3731,103.9493);
INSERT INTO stop VALUES('sin15','sin83139_0','0',2,'Opp Blk 3','Opp Blk 3','Opp Blk 3',1.3164,103.9080);
INSERT INTO stop VALUES('sin15','sin84009_0','0',3,'Bedok Int','Bedok Int','Bedok Int',1.3247,103.9290);
INSERT INTO route VALUES('sin99','99','99','99',NULL);
INSERT INTO stop VALUES('sin99','sin83139_0','0',1,'Opp Blk 3','Opp Blk 3','Opp Blk 3',1.3164,103.9080);
