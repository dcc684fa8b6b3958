-- TestJPcmRepl sample central data: workplace 2 (menu template 7) and master data for every shop
-- (SklepId NULL), for shop 2 and for shop 3.
INSERT INTO Stanowisko (StanId, Nazwa, SzablonId) VALUES (1, 'Centrala', 0), (2, 'Sklep 2', 7);
INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES ('Replikacja', 'Centrala', 'Asortymenty'),
    ('Replikacja', 'PolaKontr', 'Nazwa,NIP'), ('Replikacja', 'PolaTow', 'Nazwa');
INSERT INTO Waluta VALUES (1, 'PLN', 'Złoty', 1), (2, 'EUR', 'Euro', 4.3210);
INSERT INTO Kontrahent (KontrId, Nazwa, NIP, Adres, SklepId) VALUES (1, 'Hurtownia; Spółka', '5250000000', 'Warszawa', NULL),
    (2, 'Piekarnia', '1130000000', 'Radom', 2), (3, 'Obcy', '7770000000', 'Kraków', 3);
INSERT INTO Artykul VALUES (1, 'Pieczywo', NULL, '2023-01-10'), (2, 'Nabiał', 2, '2023-02-01'), (3, 'Obce', 3, '2023-02-01');
INSERT INTO Asortyment VALUES (1, 'Spożywczy', 25, NULL), (2, 'Przemysłowy', 30, 2);
INSERT INTO JM VALUES (1, 'szt', 0), (2, 'kg', 3);
INSERT INTO StawkaVat VALUES (1, 'A', 2300), (2, 'B', 800), (3, 'C', 500);
INSERT INTO Parametry (ParId, SklepId, Wartosc, OdDnia) VALUES (330, 0, '20221231', NULL), (330, 2, '20230131', '2023-02-01'),
    (5, 3, 'obcy', NULL), (6, 0, 'jutro', '2999-01-01');
INSERT INTO Kategoria VALUES (1, 'Promocja', '2023-01-01');
INSERT INTO KodWazony VALUES ('21', 'Waga sklepowa'), ('28', 'Waga działowa');
INSERT INTO FormaPlat VALUES (1, 'Gotówka', 0), (2, 'Karta', 1);
INSERT INTO Receptura (WzId, Nazwa, TowId, SklepId) VALUES (1, 'Chleb', 10, NULL), (2, 'Bułka', 11, 2), (3, 'Obca', 12, 3);
INSERT INTO RegulaRabatu VALUES (1, 'Senior', 10), (2, 'Student', 5);
INSERT INTO SzablonMenu VALUES (7, 1, 10, 'Chleb'), (7, 2, 11, 'Bułka'), (8, 1, 12, 'Inne');
INSERT INTO KorektaTow VALUES (1, 10, 'Nazwa', 'Chleb razowy', NULL), (2, 11, 'Nazwa', 'Bułka obca', 3);
INSERT INTO KorektaKontr VALUES (1, 2, 'Adres', 'Radom, Długa 1', 2);
