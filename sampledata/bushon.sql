INSERT INTO route VALUES('hon2','2','2','2',NULL);
INSERT INTO stop VALUES('hon2','hon701_0','0',1,'Kalihi St','Kalihi St','Kalihi St',21.3303,-157.8700);
INSERT INTO stop VALUES('hon2','hon879_0','0',2,'Hotel St','Hotel St','Hotel St',21.3110,-157.8620);
INSERT INTO stop VALUES('hon2','hon983_0','0',3,'Kapahulu Av','Kapahulu Av','Kapahulu Av',21.2700,-157.8200);
INSERT INTO route VALUES('hon99','99','99','99',NULL);
INSERT INTO stop VALUES('hon99','hon879_0','0',1,'Hotel St','Hotel St','Hotel St',21.3110,-157.8620);
