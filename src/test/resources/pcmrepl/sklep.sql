-- TestJPcmRepl sample shop data: a recipe template of its own (WzId 2) and an assortment of its own.
INSERT INTO Receptura (WzId, Nazwa, TowId, SklepId, Sklepowy) VALUES (2, 'Bułka sklepowa', 11, 2, 1);
INSERT INTO Asortyment VALUES (1, 'Spożywczy sklepu', 20, NULL);
