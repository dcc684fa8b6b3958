-- PosApplication sample POS data: operator jan (password tajne), two currencies, three products
-- with barcodes, three active customers with accounts, cards, licence plates and VAT attributes
-- (13: 1 active VAT payer, 2 exempt) and one inactive customer.
INSERT INTO Operator (LoginName, Name, FamilyName, IsActive, Password) VALUES
    ('jan', 'Jan', 'Kowalski', 1, 'tajne'), ('ewa', 'Ewa', 'Nowak', 0, 'ewa');
INSERT INTO Currency (Name, Code, Rate, IsDefault, Creation, LastUpdate) VALUES
    ('Złoty', 'PLN', 1, 1, '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
    ('Euro', 'EUR', 4.3200, 0, '2024-01-01 00:00:00', '2024-01-01 00:00:00');
INSERT INTO VatRate (VatRateId, Value, IsActive) VALUES (2, 8, 1);
INSERT INTO Product (Name, VatRateId, Price1, DefaultBarcode, LastUpdate) VALUES
    ('Benzyna 95', 1, 6.49, 'PB95', '2024-01-01 00:00:00'),
    ('Olej napędowy', 1, 6.59, 'ON', '2024-01-01 00:00:00'),
    ('Kawa', 2, 9.99, '5900000000017', '2024-01-01 00:00:00');
INSERT INTO Barcode (ProductId, Code, IsDefault) VALUES (3, '5900000000017', 1), (3, '5900000000024', 0);
INSERT INTO Customer (Name, AbbrevName, Town, PostalCode, Street, House, Nip, IsActive, IsPerson, DiscountRate, LastUpdate) VALUES
    ('Transport Łódź sp. z o.o.', 'TRANSLODZ', 'Łódź', '90-001', 'Piotrkowska', '10', '725-000-11-22', 1, 0, 5, '2024-01-01 00:00:00'),
    ('Zieleń Bis', 'ZIELEN', 'Kraków', '30-001', 'Długa', '3', '6760001122', 1, 0, 0, '2024-01-01 00:00:00'),
    ('Adam Mały', 'MALY', 'Gdańsk', '80-001', 'Morska', '7', '', 1, 1, 2, '2024-01-01 00:00:00'),
    ('Dawny Klient', 'DAWNY', 'Poznań', '60-001', 'Stara', '1', '7770001122', 0, 0, 0, '2024-01-01 00:00:00');
INSERT INTO CustomerAccount (CustomerId, Type, IsActive, Name) VALUES (1, 0, 1, 'Konto'), (2, 0, 1, 'Konto'), (3, 0, 1, 'Konto');
INSERT INTO CustomerCard (CustomerId, AccountId, CardCode, IsActive, IsSuspended, ValidFrom, ValidUntil, Invalidated) VALUES
    (1, 1, 'K100', 1, 0, '2024-01-01 00:00:00', '2099-12-31 00:00:00', NULL),
    (1, 1, 'K101', 1, 1, '2024-01-01 00:00:00', '2099-12-31 00:00:00', NULL),
    (2, 2, 'K200', 1, 0, '2098-01-01 00:00:00', '2099-12-31 00:00:00', NULL),
    (3, 3, 'K300', 1, 0, '2020-01-01 00:00:00', '2021-12-31 00:00:00', NULL),
    (3, 3, 'K301', 1, 0, '2020-01-01 00:00:00', '2099-12-31 00:00:00', '2022-06-30 12:00:00');
INSERT INTO LicensePlate (CustomerId, NumberFormat, NumberOrg, PlateType) VALUES
    (1, 'EL12345', 'EL 12345', 0), (1, 'EL99999', 'EL 99999', 0), (2, 'KR1ABC', 'KR 1ABC', 0), (3, 'GD7', 'gd 7', 0);
INSERT INTO CustomerDescription (CustomerId, DescType, Ordinal, Description) VALUES
    (1, 13, 0, '1'), (1, 6, 0, '1'), (2, 13, 0, '2'), (3, 13, 0, '0');
