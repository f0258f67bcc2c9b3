INSERT INTO route VALUES('hkl507','507','507','507',NULL);
INSERT INTO stop VALUES('hkl507','hkl1_0','0',1,'屯門碼頭','Tuen Mun Ferry Pier','屯門碼頭',22.3736,113.9677);
INSERT INTO stop VALUES('hkl507','hkl10_0','0',2,'美樂','Melody Garden','美樂',22.3787,113.967);
INSERT INTO stop VALUES('hkl507','hkl550_0','0',3,'田景','Tin King','田景',22.404,113.97);
INSERT INTO stop VALUES('hkl507','hkl550_1','1',4,'田景','Tin King','田景',22.404,113.97);
INSERT INTO stop VALUES('hkl507','hkl10_1','1',5,'美樂','Melody Garden','美樂',22.3787,113.967);
INSERT INTO stop VALUES('hkl507','hkl1_1','1',6,'屯門碼頭','Tuen Mun Ferry Pier','屯門碼頭',22.3736,113.9677);
