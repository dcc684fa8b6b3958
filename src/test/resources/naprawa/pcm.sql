-- NaprawaObrotowOpakowan1 sample back-office data: three packaging documents (TypDok 1) holding
-- 0 % VAT packaging (Towar 1), each linked to its invoice (TypDok 2); invoice 101 has its WZ
-- (TypDok 5), invoices 201 and 211 have none. The period is closed up to 2022-02-15 (ParId 330 is
-- ConfigKey.pcmparKoniecOkresuZamknietego), so 200 and 201 stay as they are.
INSERT INTO Towar (TowId, Kod, Nazwa, Stawka, Status, CenaZak) VALUES
    (1, 'SKRZ', 'Skrzynka', 0, 0, 1.20), (2, 'PIWO', 'Piwo', 2300, 0, 2.00), (3, 'BUT', 'Butelka', 0, 1, 0.30);
INSERT INTO Dok (DokId, TypDok, NrDok, Data, Netto, NettoDet, NettoMag, Razem, DoZaplaty, Zaplacono) VALUES
    (100, 1, 'OP 1/2022', '2022-03-01', 5.10, 5.10, 4.20, 5.10, 0, 0),
    (101, 2, 'FV 1/2022', '2022-03-01', 10.00, 10.00, 8.00, 12.30, 12.30, 0),
    (102, 5, 'WZ 1/2022', '2022-03-01', 10.00, 10.00, 8.00, 12.30, 0, 0),
    (200, 1, 'OP 2/2022', '2022-02-10', 2.40, 2.40, 2.40, 2.40, 0, 0),
    (201, 2, 'FV 2/2022', '2022-02-10', 20.00, 20.00, 16.00, 24.60, 24.60, 24.60),
    (210, 1, 'OP 4/2022', '2022-03-10', 2.40, 2.40, 2.40, 2.40, 0, 0),
    (211, 2, 'FV 4/2022', '2022-03-10', 20.00, 20.00, 16.00, 24.60, 24.60, 24.60),
    (300, 1, 'OP 9/2021', '2021-12-01', 1.50, 1.50, 1.20, 1.50, 0, 0),
    (400, 1, 'OP 3/2022', '2022-03-05', 4.00, 4.00, 3.00, 4.92, 0, 0);
INSERT INTO DokPowiaz (DokId, PowDokId) VALUES (100, 101), (101, 102), (200, 201), (210, 211);
INSERT INTO PozDok (DokId, Kolejnosc, NrPozycji, TowId, TypPoz, IloscMinus, CenaPoRab, Wartosc, CenaMag, Stawka, MagId) VALUES
    (100, 1, 1, 3, 4, 2, 0.30, 0.60, 0.30, 0, 1),
    (100, 2, 2, 1, 4, 3, 1.50, 4.50, 1.20, 0, 1),
    (100, 3, 3, 3, 4, 0, 0.30, 0, 0.30, 0, 1),
    (101, 1, 1, 2, 4, 5, 2.00, 10.00, 1.60, 2300, 7),
    (102, 1, 1, 2, 4, 5, 2.00, 10.00, 1.60, 2300, 7),
    (200, 1, 1, 1, 4, 2, 1.20, 2.40, 1.20, 0, 1),
    (201, 1, 1, 2, 4, 10, 2.00, 20.00, 1.60, 2300, 7),
    (210, 1, 1, 1, 4, 2, 1.20, 2.40, 1.20, 0, 1),
    (211, 1, 1, 2, 4, 10, 2.00, 20.00, 1.60, 2300, 7),
    (300, 1, 1, 1, 4, 1, 1.50, 1.50, 1.20, 0, 1),
    (400, 1, 1, 2, 4, 2, 2.00, 4.00, 1.50, 2300, 1);
INSERT INTO TekstPoz (DokId, Kolejnosc, Znaczenie, Tekst) VALUES (100, 2, 5, 'kaucja'), (100, 1, 5, 'butelka');
INSERT INTO RozPrtMag (DokId, Kolejnosc, TowId) VALUES (100, 2, 1);
INSERT INTO Parametry (ParId, Wartosc) VALUES (330, '20220215');
