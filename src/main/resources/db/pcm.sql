-- Back-office (PC-Market) database: documents and their items, goods, settings, batches, and the
-- master data the central database replicates to the shops.
-- Amounts DECIMAL(19,4); flags INT 0/1; VAT rates (Stawka) in 1/10000 (2300 = 23 %).

-- Documents. TypDok 1: packaging turnover, 2: invoice, 5: WZ (goods issue).
CREATE TABLE Dok (
    DokId INT NOT NULL PRIMARY KEY,
    TypDok INT DEFAULT 0 NOT NULL,
    NrDok VARCHAR(60),
    Data DATETIME,
    DataOper DATETIME,
    DataUtw DATETIME,
    MagId INT DEFAULT 0 NOT NULL,
    SklepId INT DEFAULT 0 NOT NULL,
    OddzId INT DEFAULT 0 NOT NULL,
    UzId INT DEFAULT 0 NOT NULL,
    GrupaId INT DEFAULT 0 NOT NULL,
    FormaPlatId INT DEFAULT 0 NOT NULL,
    Status INT DEFAULT 0 NOT NULL,
    ProcCen INT DEFAULT 100 NOT NULL,
    CenyDetBrutto INT DEFAULT 0 NOT NULL,
    CenyMagBrutto INT DEFAULT 0 NOT NULL,
    Pochodzenie INT DEFAULT 0 NOT NULL,
    OrgZrodlId INT,
    Eksport INT DEFAULT 0 NOT NULL,
    Aktywny INT DEFAULT 1 NOT NULL,
    Netto DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Podatek DECIMAL(19,4) DEFAULT 0 NOT NULL,
    NettoDet DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PodatekDet DECIMAL(19,4) DEFAULT 0 NOT NULL,
    NettoMag DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PodatekMag DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Razem DECIMAL(19,4) DEFAULT 0 NOT NULL,
    DoZaplaty DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Zaplacono DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Zmiana DATETIME
);

-- Document items: Kolejnosc keys the item in its document, NrPozycji is the number shown.
-- TypPoz 4 takes goods out (quantity in IloscMinus), any other brings them in (IloscPlus).
CREATE TABLE PozDok (
    DokId INT NOT NULL,
    Kolejnosc INT NOT NULL,
    NrPozycji INT DEFAULT 0 NOT NULL,
    TowId INT,
    TypPoz INT DEFAULT 0 NOT NULL,
    IloscPlus DECIMAL(19,4) DEFAULT 0 NOT NULL,
    IloscMinus DECIMAL(19,4) DEFAULT 0 NOT NULL,
    IloscBaz DECIMAL(19,4),
    PoziomCen INT DEFAULT 0 NOT NULL,
    Metoda INT DEFAULT 0 NOT NULL,
    CenaDomyslna DECIMAL(19,4) DEFAULT 0 NOT NULL,
    CenaPrzedRab DECIMAL(19,4) DEFAULT 0 NOT NULL,
    RabatProc DECIMAL(19,4) DEFAULT 0 NOT NULL,
    RabatKwota DECIMAL(19,4) DEFAULT 0 NOT NULL,
    CenaPoRab DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Wartosc DECIMAL(19,4) DEFAULT 0 NOT NULL,
    CenaDet DECIMAL(19,4) DEFAULT 0 NOT NULL,
    CenaMag DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Stawka INT DEFAULT 0 NOT NULL,
    TypTowaru INT DEFAULT 0 NOT NULL,
    IleWZgrzewce DECIMAL(19,4) DEFAULT 0 NOT NULL,
    StawkaDod INT,
    Netto DECIMAL(19,4),
    Podatek DECIMAL(19,4),
    MagId INT DEFAULT 0 NOT NULL,
    Aktywny INT DEFAULT 1 NOT NULL,
    Pochodzenie INT DEFAULT 0 NOT NULL,
    Narzut DECIMAL(19,4) DEFAULT 0 NOT NULL,
    LojalId INT DEFAULT 0 NOT NULL,
    Akcyza DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PRIMARY KEY (DokId, Kolejnosc)
);

-- Extra texts of an item (Znaczenie: the kind of text).
CREATE TABLE TekstPoz (
    DokId INT NOT NULL,
    Kolejnosc INT NOT NULL,
    Znaczenie INT NOT NULL,
    Tekst VARCHAR(255),
    PRIMARY KEY (DokId, Kolejnosc, Znaczenie)
);

-- Stock print entries of an item.
CREATE TABLE RozPrtMag (
    PmId INT IDENTITY PRIMARY KEY,
    DokId INT NOT NULL,
    Kolejnosc INT NOT NULL,
    TowId INT,
    Znaczenie INT DEFAULT 0 NOT NULL
);

-- Goods. Status 0: an ordinary article; Partie 1: kept in batches.
CREATE TABLE Towar (
    TowId INT NOT NULL PRIMARY KEY,
    Kod VARCHAR(20),
    Nazwa VARCHAR(80),
    Stawka INT DEFAULT 0 NOT NULL,
    Status INT DEFAULT 0 NOT NULL,
    CenaZak DECIMAL(19,4) DEFAULT 0 NOT NULL,
    CenaDet DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Partie INT DEFAULT 0 NOT NULL,
    Aktywny INT DEFAULT 1 NOT NULL
);

-- Links from a document to the documents made with it (a packaging document to its invoice, an
-- invoice to its WZ).
CREATE TABLE DokPowiaz (
    DokId INT NOT NULL,
    PowDokId INT NOT NULL,
    PRIMARY KEY (DokId, PowDokId)
);

-- The history of operations on documents.
CREATE TABLE DokHist (
    HistId INT IDENTITY PRIMARY KEY,
    DokId INT NOT NULL,
    Operacja INT NOT NULL,
    Opis VARCHAR(255),
    Data DATETIME DEFAULT CURRENT_TIMESTAMP
);

-- Document number counters per document kind and warehouse. Format: %P prefix, %N counter,
-- %M warehouse counter, %Y year, %m month, %V '/' and the version when there is one.
CREATE TABLE Licznik (
    TypDok INT NOT NULL,
    MagId INT NOT NULL,
    Format VARCHAR(60) NOT NULL,
    Licznik INT DEFAULT 0 NOT NULL,
    LicznikMag INT DEFAULT 0 NOT NULL,
    PRIMARY KEY (TypDok, MagId)
);
INSERT INTO Licznik (TypDok, MagId, Format) VALUES (100, 0, '%P/%N/%Y%V');

-- Batches of goods and their movements on document items.
CREATE TABLE Partia (
    PartiaId INT IDENTITY PRIMARY KEY,
    TowId INT NOT NULL,
    MagId INT DEFAULT 0 NOT NULL,
    SklepId INT DEFAULT 0 NOT NULL,
    NrDok VARCHAR(60),
    NrPartii VARCHAR(40),
    TypId INT DEFAULT 0 NOT NULL,
    Lp INT DEFAULT 0 NOT NULL,
    Cena DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Stawka INT DEFAULT 0 NOT NULL,
    Ilosc DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Pozostalo DECIMAL(19,4) DEFAULT 0 NOT NULL,
    DataUtw DATETIME,
    DataWazn DATETIME
);
CREATE TABLE RuchPartii (
    RuchId INT IDENTITY PRIMARY KEY,
    PartiaId INT NOT NULL,
    DokId INT NOT NULL,
    Kolejnosc INT NOT NULL,
    TypId INT DEFAULT 0 NOT NULL,
    Lp INT DEFAULT 0 NOT NULL,
    Ilosc DECIMAL(19,4) DEFAULT 0 NOT NULL,
    WaznyDo DATETIME
);

-- Installation settings in groups (_Serial / DataSerializacji: the serialisation date).
CREATE TABLE Konfig (
    ParGrupa VARCHAR(40) NOT NULL,
    ParNazwa VARCHAR(40) NOT NULL,
    ParWartosc VARCHAR(255),
    PRIMARY KEY (ParGrupa, ParNazwa)
);

-- Program parameters: ParId is the ordinal of the ConfigKey; SklepId 0 holds the value for every
-- shop, another the value of that shop; OdDnia: in force from that day.
CREATE TABLE Parametry (
    ParId INT NOT NULL,
    SklepId INT DEFAULT 0 NOT NULL,
    Wartosc VARCHAR(255),
    OdDnia DATETIME,
    PRIMARY KEY (ParId, SklepId)
);

-- Requests to import exchange files (Format 5: PCM5; Tryb 0: new, waiting to be imported).
CREATE TABLE ZlecImp (
    ZlecId INT IDENTITY PRIMARY KEY,
    Nazwa VARCHAR(80),
    Opis VARCHAR(255),
    Tresc VARBINARY(1000000),
    Format INT DEFAULT 0 NOT NULL,
    Tryb INT DEFAULT 0 NOT NULL,
    Data DATETIME
);

-- Master data the central database replicates to its shops (workplaces). SklepId NULL: a row for
-- every shop, else for that shop; Zmiana: the last change.
CREATE TABLE Stanowisko (
    StanId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(60),
    SzablonId INT DEFAULT 0 NOT NULL
);
CREATE TABLE Waluta (
    WalId INT NOT NULL PRIMARY KEY,
    Kod VARCHAR(3),
    Nazwa VARCHAR(40),
    Kurs DECIMAL(19,4)
);
CREATE TABLE Kontrahent (
    KontrId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(80),
    NIP VARCHAR(20),
    Adres VARCHAR(80),
    SklepId INT,
    Aktywny INT DEFAULT 1 NOT NULL
);
CREATE TABLE Artykul (
    ArtId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(80),
    SklepId INT,
    Zmiana DATETIME
);
CREATE TABLE Asortyment (
    AsId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(60),
    Marza DECIMAL(19,4),
    SklepId INT
);
CREATE TABLE JM (
    JMId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(10),
    Precyzja INT DEFAULT 0 NOT NULL
);
CREATE TABLE StawkaVat (
    StawkaId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(10),
    Stawka INT DEFAULT 0 NOT NULL
);
CREATE TABLE Kategoria (
    KatId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(60),
    Zmiana DATETIME
);
CREATE TABLE KodWazony (
    Prefiks VARCHAR(4) NOT NULL PRIMARY KEY,
    Opis VARCHAR(60)
);
CREATE TABLE FormaPlat (
    FormaId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(40),
    Typ INT DEFAULT 0 NOT NULL
);
-- Recipe templates; Sklepowy 1: made in the shop.
CREATE TABLE Receptura (
    WzId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(80),
    TowId INT,
    SklepId INT,
    Sklepowy INT DEFAULT 0 NOT NULL,
    Aktywny INT DEFAULT 1 NOT NULL
);
CREATE TABLE RegulaRabatu (
    RegId INT NOT NULL PRIMARY KEY,
    Nazwa VARCHAR(60),
    Rabat DECIMAL(19,4)
);
CREATE TABLE SzablonMenu (
    SzablonId INT NOT NULL,
    Lp INT NOT NULL,
    TowId INT,
    Nazwa VARCHAR(60),
    PRIMARY KEY (SzablonId, Lp)
);
-- Corrections of goods and contractors the shops are to take.
CREATE TABLE KorektaTow (
    KorId INT NOT NULL PRIMARY KEY,
    TowId INT,
    Pole VARCHAR(40),
    Wartosc VARCHAR(255),
    SklepId INT
);
CREATE TABLE KorektaKontr (
    KorId INT NOT NULL PRIMARY KEY,
    KontrId INT,
    Pole VARCHAR(40),
    Wartosc VARCHAR(255),
    SklepId INT
);

-- Data exchange (PcPos7Numbering): stock per goods and warehouse (StanMag, BlokadaMag: the
-- level and the quantity blocked on it) and the PcPos7 printers (POS) with their warehouses; the
-- POS document counters are Licznik rows of TypDok PosContext.counterCode(kind, index).
CREATE TABLE Stan (
    TowId INT NOT NULL,
    MagId INT NOT NULL,
    StanMag DECIMAL(19,4) DEFAULT 0 NOT NULL,
    BlokadaMag DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PRIMARY KEY (TowId, MagId)
);
CREATE TABLE Drukarka (
    Numer INT NOT NULL PRIMARY KEY,
    MagId INT DEFAULT 0 NOT NULL,
    Online INT DEFAULT 1 NOT NULL
);

-- What the document export (DocumentExporter) reads and the receipt import
-- (ReceiptBuilder) writes.
-- A document's kind (Rodzaj), stock reservation, payment term in days, price level, delivery
-- date and contractor.
ALTER TABLE Dok ADD (Rodzaj INT DEFAULT 0 NOT NULL, RezerwacjaMag INT DEFAULT 0 NOT NULL,
    TerminPlat INT DEFAULT 0 NOT NULL, PoziomCen INT DEFAULT 0 NOT NULL, DataDost DATETIME, KontrId INT);
-- Texts of a document by kind (Znaczenie 17: the description, 28: the number of a related
-- document, 1000-1999: a payment, its fields separated by ';').
CREATE TABLE TekstDok (
    DokId INT NOT NULL,
    Znaczenie INT NOT NULL,
    Kolejnosc INT DEFAULT 0 NOT NULL,
    Tekst VARCHAR(255),
    PRIMARY KEY (DokId, Znaczenie, Kolejnosc)
);
-- The taxpayers a document is issued for.
CREATE TABLE Podatnik (
    DokId INT NOT NULL,
    Kolejnosc INT NOT NULL,
    KontrId INT NOT NULL,
    PRIMARY KEY (DokId, Kolejnosc)
);
-- A stock entry's source: the delivery document and item the goods came from, their warehouse
-- price, date and quantity.
ALTER TABLE RozPrtMag ADD (ZrodlDokId INT, ZrodlKolejnosc INT, CenaMag DECIMAL(19,4), Data DATETIME,
    Ilosc DECIMAL(19,4) DEFAULT 0 NOT NULL);
-- Receipts the POS sent (ReceiptBuilder): who, where and when (Klient, Kasjer 'N:nnn I:nnnnnnnnn',
-- Urzadzenie 'Z:nnnn P:... P2:...'), totals and the payments by kind; their items (TypPoz 1: a
-- sale, 2: a return, 3: a service; Stawka in 1/10000, -1 tax-free), the loyalty rules applied to
-- an item, the payments in other currencies.
CREATE TABLE Paragon (
    ParId INT IDENTITY PRIMARY KEY,
    Opis VARCHAR(255),
    Urzadzenie VARCHAR(60),
    NrKasy INT,
    NrParagonu INT,
    Klient VARCHAR(60),
    Data DATETIME,
    Kasjer VARCHAR(60),
    GrupyGTU VARCHAR(255),
    Rabat DECIMAL(19,4) DEFAULT 0 NOT NULL,
    DoZaplaty DECIMAL(19,4) DEFAULT 0 NOT NULL,
    KaucjaSprzed DECIMAL(19,4) DEFAULT 0 NOT NULL,
    KaucjaZwrot DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Gotowka DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Karta DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Czek DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Bon DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Przelew DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Inne DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Reszta DECIMAL(19,4) DEFAULT 0 NOT NULL
);
CREATE TABLE PozParagonu (
    ParId INT NOT NULL,
    Kolejnosc INT NOT NULL,
    TypPoz INT DEFAULT 0 NOT NULL,
    TowId INT,
    Stawka INT DEFAULT 0 NOT NULL,
    Ilosc DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Cena DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Wartosc DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PozKasyId INT,
    GrupaGTU VARCHAR(20),
    PRIMARY KEY (ParId, Kolejnosc)
);
CREATE TABLE RegulaPozParagonu (
    ParId INT NOT NULL,
    Kolejnosc INT NOT NULL,
    Lp INT NOT NULL,
    RegulaId INT,
    Opis VARCHAR(255),
    Typ INT DEFAULT 0 NOT NULL,
    Kwota DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PRIMARY KEY (ParId, Kolejnosc, Lp)
);
CREATE TABLE WalutaParagonu (
    ParId INT NOT NULL,
    WalId INT NOT NULL,
    Kurs DECIMAL(19,4) DEFAULT 0 NOT NULL,
    KwotaWal DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Kwota DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PRIMARY KEY (ParId, WalId)
);
-- Cashiers: the POS operator's id and the cashier's number on the receipts.
CREATE TABLE Kasjer (
    KasjerId INT NOT NULL PRIMARY KEY,
    NrKasjera INT NOT NULL,
    Nazwa VARCHAR(60)
);
