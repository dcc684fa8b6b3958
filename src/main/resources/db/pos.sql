-- POS database (the data sources pcposdemo and PosPremiumTest), SQL Server dialect as H2 runs it.

CREATE TABLE PosGroup (
    PosGroupId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(100) NOT NULL,
    IsActive INT NOT NULL DEFAULT 1,
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE OperatorShift (
    OperatorId INT NOT NULL,
    ShiftId INT NOT NULL,
    ShiftStop DATETIME,
    PRIMARY KEY (OperatorId, ShiftId)
);

-- BarcodeFormat (BarcodeFormatDbController, TTestBarecodeFormatController)
CREATE TABLE BarcodeFormat (
    BarcodeFormatId INT IDENTITY PRIMARY KEY,
    IsDeleted INT NOT NULL DEFAULT 0,
    Name VARCHAR(50),
    Prefix VARCHAR(20),
    NumberLength INT,
    PluGroupIdentifier INT,
    PriceVerifier INT,
    WeighedInterpretation INT,
    WeighedPrecision INT,
    Creation DATETIME,
    LastUpdate DATETIME
);

-- Currency (pos72db/Currency, pos72db/CurrencyDbController)
CREATE TABLE Currency (
    CurrencyId INT IDENTITY PRIMARY KEY,
    IsActive INT NOT NULL DEFAULT 1,
    Name VARCHAR(50) NOT NULL,
    Code VARCHAR(20) NOT NULL UNIQUE,
    Rate DECIMAL(15,4) NOT NULL,
    IsPayoutAllowed INT,
    IsDefault INT,
    ExternalId VARCHAR(50),
    HideOnPos INT,
    Creation DATETIME NOT NULL,
    LastUpdate DATETIME NOT NULL
);

-- Category, CategoryValue (pos72db/CategoryDbController); a value is numbered within its category
CREATE TABLE Category (
    CategoryId INT IDENTITY PRIMARY KEY,
    IsDeleted INT NOT NULL DEFAULT 0,
    IsReadOnly INT NOT NULL DEFAULT 0,
    Name VARCHAR(100) NOT NULL,
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE CategoryValue (
    CategoryId INT NOT NULL,
    CategoryValueId INT NOT NULL,
    IsDeleted INT NOT NULL DEFAULT 0,
    Name VARCHAR(100) NOT NULL,
    PRIMARY KEY (CategoryId, CategoryValueId)
);

-- Product, Barcode, ProductCategoryValue, VatRate, UnitName, ProductGroup (DocumentLoader, ProductGroupStore)

CREATE TABLE VatRate (
    VatRateId INT IDENTITY PRIMARY KEY,
    Value DECIMAL(15,4) NOT NULL,
    IsActive INT NOT NULL DEFAULT 1,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE UnitName (
    UnitNameId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(20),
    Precission INT,
    IsActive INT NOT NULL DEFAULT 1,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE ProductGroup (
    GroupId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(100),
    IsActive INT NOT NULL DEFAULT 1,
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE Product (
    ProductId INT IDENTITY PRIMARY KEY,
    IsActive INT NOT NULL DEFAULT 1,
    Name VARCHAR(100),
    AbbrevName VARCHAR(40),
    VatRateId INT,
    UnitNameId INT,
    PackageId INT,
    ProductGroupId INT,
    Price1 DECIMAL(15,4),
    Price2 DECIMAL(15,4),
    Price3 DECIMAL(15,4),
    Price4 DECIMAL(15,4),
    PricePurchase DECIMAL(15,4),
    Type INT,
    PriceModifyLevel INT,
    PKWIU VARCHAR(20),
    IsExisable INT,
    IsSeparateFiscalPrinter INT,
    KitchenPrinterNumber INT,
    Quantity DECIMAL(15,4),
    DefaultBarcode VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE Barcode (
    ProductId INT NOT NULL,
    Code VARCHAR(50) NOT NULL,
    IsDefault INT NOT NULL DEFAULT 0,
    Multiplier DECIMAL(15,4),
    PRIMARY KEY (ProductId, Code)
);

CREATE TABLE ProductCategoryValue (
    ProductId INT NOT NULL,
    CategoryValueId INT NOT NULL,
    PRIMARY KEY (ProductId, CategoryValueId)
);

INSERT INTO VatRate (VatRateId, Value, IsActive, ExternalId, Creation, LastUpdate) VALUES (1, 22, 1, '', '2007-01-01', '2007-01-01');
INSERT INTO UnitName (UnitNameId, Name, Precission, IsActive, ExternalId, Creation, LastUpdate) VALUES (1, 'szt.', 0, 1, '', '2007-01-01', '2007-01-01');
INSERT INTO ProductGroup (GroupId, Name, IsActive, Creation, LastUpdate) VALUES (1, 'Podstawowa', 1, '2007-01-01', '2007-01-01');

-- Receipts of the POS, their payments and items, their links to POS documents (LinkType 17: the
-- invoice made for the receipt) and those documents.
CREATE TABLE Receipt (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    Type INT DEFAULT 0 NOT NULL,
    DocNr VARCHAR(40),
    ExternalId VARCHAR(40),
    OperationDate DATETIME,
    IsActive INT DEFAULT 1 NOT NULL,
    PRIMARY KEY (PosId, ReceiptId)
);
CREATE TABLE ReceiptPayment (
    ReceiptPaymentId INT IDENTITY PRIMARY KEY,
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    Value DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Change DECIMAL(19,4) DEFAULT 0 NOT NULL
);
CREATE TABLE ReceiptItem (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    ItemNo INT NOT NULL,
    ProductId INT,
    Quantity DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Price DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Value DECIMAL(19,4) DEFAULT 0 NOT NULL,
    IsActive INT DEFAULT 1 NOT NULL,
    PRIMARY KEY (PosId, ReceiptId, ItemNo)
);
CREATE TABLE ReceiptDocumentLink (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    LinkType INT NOT NULL,
    DocumentId INT NOT NULL,
    PRIMARY KEY (PosId, ReceiptId, LinkType)
);
CREATE TABLE PosDocument (
    DocumentType INT NOT NULL,
    DocumentId INT NOT NULL,
    DocNumber VARCHAR(40),
    PRIMARY KEY (DocumentType, DocumentId)
);
