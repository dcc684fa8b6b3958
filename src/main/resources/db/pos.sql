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

-- Category, CategoryValue (pos72db/CategoryDbController); a value's number is unique across the table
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
    PRIMARY KEY (CategoryValueId)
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
    LastUpdate DATETIME,
    GroupType INT,
    GroupLevel INT,
    CustomerAge INT,
    QuantityRequired INT,
    WeightRequired INT,
    SerialNumberRequired INT,
    ExternalId VARCHAR(50),
    HiddenOnPanels INT,
    HiddenOnBiller INT,
    PrintLabel INT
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
    CatGroupId INT,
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

-- pos72db library: Pos, PosConfigParam, Config, ProductGroupTree, ProductDescription, ReceiptBill,
-- ConsentText, Country, StructureVersion (PosGroup, Product, ProductGroup and the rest are above).

CREATE TABLE Pos (
    PosId INT IDENTITY PRIMARY KEY,
    PosGroupId INT,
    Number INT,
    Name VARCHAR(100),
    IsActive INT NOT NULL DEFAULT 1,
    Type INT,
    Externalid VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE PosConfigParam (
    PosGroupId INT NOT NULL,
    ParamGroup VARCHAR(50) NOT NULL,
    ParamName VARCHAR(100) NOT NULL,
    ParamValue VARCHAR(255),
    Ordinal INT NOT NULL,
    Creation DATETIME,
    LastUpdate DATETIME,
    PRIMARY KEY (PosGroupId, ParamGroup, ParamName, Ordinal)
);

CREATE TABLE Config (
    ParamGroup VARCHAR(50) NOT NULL,
    ParamName VARCHAR(100) NOT NULL,
    Ordinal INT NOT NULL,
    ParamValue VARCHAR(255),
    LastUpdate DATETIME,
    PRIMARY KEY (ParamGroup, ParamName, Ordinal)
);

CREATE TABLE ProductGroupTree (
    GroupId INT NOT NULL,
    ChildGroupId INT NOT NULL,
    PRIMARY KEY (GroupId, ChildGroupId)
);

CREATE TABLE ProductDescription (
    ProductId INT NOT NULL,
    DescType INT NOT NULL,
    Ordinal INT NOT NULL,
    Description VARCHAR(255),
    PRIMARY KEY (ProductId, DescType, Ordinal)
);

CREATE TABLE ReceiptBill (
    BillId INT IDENTITY PRIMARY KEY,
    ReceiptId INT,
    PosId INT,
    Value DECIMAL(15,2),
    Interest DECIMAL(15,2),
    Fee DECIMAL(15,2),
    Issuer VARCHAR(100),
    Reason VARCHAR(255),
    Barcode VARCHAR(100),
    Type INT
);

CREATE TABLE ConsentText (
    ConsentId INT NOT NULL,
    Version VARCHAR(20) NOT NULL,
    Ordinal INT NOT NULL,
    Text VARCHAR(4000),
    LastUpdate DATETIME,
    ExternalId VARCHAR(50),
    PRIMARY KEY (ConsentId, Version, Ordinal)
);

CREATE TABLE Country (
    CountryId INT IDENTITY PRIMARY KEY,
    CurrencyId INT,
    Code VARCHAR(10),
    Name VARCHAR(100),
    IsActive INT NOT NULL DEFAULT 1,
    Creation DATETIME,
    LastUpdate DATETIME,
    ExternalId VARCHAR(50)
);

CREATE TABLE StructureVersion (
    Version VARCHAR(20),
    Status INT
);

-- CompanyInfo (CompanyInfoStore, CompanyInfoForm): the company's own data, one row
CREATE TABLE CompanyInfo (
    CompanyInfoId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(200),
    Address VARCHAR(200),
    Nip VARCHAR(20),
    Regon VARCHAR(20),
    Email VARCHAR(100),
    Phone VARCHAR(50),
    City VARCHAR(100),
    PostalCode VARCHAR(10),
    Street VARCHAR(100),
    BuildingNumber VARCHAR(20),
    IsActive INT NOT NULL DEFAULT 0,
    IsConfirmed INT NOT NULL DEFAULT 0,
    Creation DATETIME,
    LastUpdate DATETIME
);

-- Receipts of the POS, their payments and items, their links to POS documents (LinkType 17: the
-- invoice made for the receipt) and those documents.
CREATE TABLE Receipt (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    Type INT DEFAULT 0 NOT NULL,
    DocNr VARCHAR(50),
    OperationDate DATETIME,
    OperatorId INT,
    ShiftId INT,
    Total DECIMAL(15,2),
    IsActive INT NOT NULL DEFAULT 1,
    IsPending INT NOT NULL DEFAULT 0,
    PendingOwner VARCHAR(50),
    ExternalId VARCHAR(50),
    ModifiedBy VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME,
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
    Name VARCHAR(100),
    Quantity DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Price DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Value DECIMAL(19,4) DEFAULT 0 NOT NULL,
    IsActive INT DEFAULT 1 NOT NULL,
    Creation DATETIME,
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

-- customers (CustomerDbFactory)
-- Customers with their cards, accounts, plates, drivers, descriptions, person types, consents, bank
-- accounts and change log; the discount levels they point at.

CREATE TABLE DiscountLevel (
    LevelNumber INT PRIMARY KEY,
    DiscountRate DECIMAL(15,4),
    IsActive INT NOT NULL DEFAULT 1,
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE Customer (
    CustomerId INT IDENTITY PRIMARY KEY,
    ExternalId VARCHAR(50),
    IsActive INT NOT NULL DEFAULT 1,
    Name VARCHAR(255),
    AbbrevName VARCHAR(40),
    Town VARCHAR(120),
    PostalCode VARCHAR(20),
    Street VARCHAR(120),
    House VARCHAR(120),
    Apartment VARCHAR(120),
    Poczta VARCHAR(255),
    Powiat VARCHAR(255),
    Wojewodztwo VARCHAR(255),
    Gmina VARCHAR(255),
    Phone VARCHAR(20),
    Email VARCHAR(120),
    Nip VARCHAR(20),
    BankName VARCHAR(255),
    BankAccount VARCHAR(40),
    LevelNumber INT,
    DiscountRate DECIMAL(15,4),
    LoyaltyPoints DECIMAL(15,4),
    IsRetail INT,
    IsCustomer INT,
    IsManufacturer INT,
    IsSupplier INT,
    IsShop INT,
    IsCentralStore INT,
    IsPerson INT,
    DefaultPaymentForm INT,
    DefaultPriceLevel INT,
    DefaultPaymentTerm INT,
    ShopNumber INT,
    CountryId INT,
    NameOnTransfer1 VARCHAR(255),
    NameOnTransfer2 VARCHAR(255),
    StatusFlag INT,
    Creation DATETIME,
    LastUpdate DATETIME,
    SyncLastUpdate DATETIME
);

CREATE TABLE CustomerAccount (
    AccountId INT IDENTITY PRIMARY KEY,
    CustomerId INT,
    Type INT,
    IsActive INT NOT NULL DEFAULT 1,
    Name VARCHAR(255),
    InitialBalance DECIMAL(15,4),
    Balance DECIMAL(15,4),
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME,
    LastUpdateBalance DATETIME
);

CREATE TABLE CustomerCard (
    CustomerCardId INT IDENTITY PRIMARY KEY,
    CustomerId INT,
    AccountId INT,
    CardCode VARCHAR(50),
    CardType INT NOT NULL DEFAULT 0,
    IsActive INT NOT NULL DEFAULT 1,
    IsSuspended INT NOT NULL DEFAULT 0,
    ValidFrom DATETIME,
    ValidUntil DATETIME,
    Invalidated DATETIME,
    ExternalId VARCHAR(50),
    Owner VARCHAR(255),
    Desc1 VARCHAR(255),
    Desc2 VARCHAR(255)
);

-- LinkType 0: OldAccountId is the mother account of NewAccountId
CREATE TABLE AccountToAccount (
    NewAccountId INT NOT NULL,
    OldAccountId INT NOT NULL,
    LinkType INT NOT NULL DEFAULT 0,
    PRIMARY KEY (NewAccountId, OldAccountId, LinkType)
);

CREATE TABLE CustomerDescription (
    CustomerId INT NOT NULL,
    DescType INT NOT NULL,
    Ordinal INT NOT NULL DEFAULT 0,
    Description VARCHAR(1000),
    PRIMARY KEY (CustomerId, DescType, Ordinal)
);

-- PlateType 0: a plate of the customer, 1: a plate tied to a card (LicensePlateCard)
CREATE TABLE LicensePlate (
    CustomerId INT NOT NULL,
    NumberFormat VARCHAR(20) NOT NULL,
    NumberOrg VARCHAR(40),
    PlateType INT NOT NULL DEFAULT 0,
    PRIMARY KEY (CustomerId, NumberFormat)
);

CREATE TABLE LicensePlateCard (
    CustomerId INT NOT NULL,
    NumberFormat VARCHAR(20) NOT NULL,
    CustomerCardId INT NOT NULL,
    PRIMARY KEY (CustomerId, NumberFormat, CustomerCardId)
);

-- the drivers allowed to use a customer's cards (CarDriverService)
CREATE TABLE CarDriver (
    CustomerId INT NOT NULL,
    Ordinal INT NOT NULL,
    Name VARCHAR(100),
    PRIMARY KEY (CustomerId, Ordinal)
);

CREATE TABLE PersonType (
    PersonTypeId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(100),
    ExternalId VARCHAR(50)
);

CREATE TABLE CustomerPersonType (
    CustomerId INT NOT NULL,
    PersonTypeId INT NOT NULL,
    PRIMARY KEY (CustomerId, PersonTypeId)
);

CREATE TABLE ConsentStatus (
    CustomerId INT NOT NULL,
    ConsentId INT NOT NULL,
    Version VARCHAR(20),
    Status INT,
    ExternalId VARCHAR(50),
    OperationDateStr VARCHAR(30),
    Sequence BIGINT,
    SequenceStamp VARCHAR(40),
    LastUpdate DATETIME,
    PRIMARY KEY (CustomerId, ConsentId)
);

-- Type 81/82: status flag set on a new/existing customer, 84/85: person type added/removed, 101: consent
CREATE TABLE CustomerChangeLog (
    LogId INT IDENTITY PRIMARY KEY,
    CustomerId INT,
    Type INT,
    PersonTypeId INT,
    ConsentId INT,
    Status INT,
    Version VARCHAR(20),
    Sequence BIGINT,
    SequenceStamp VARCHAR(40),
    Creation DATETIME
);

CREATE TABLE Bank (
    BankId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(255),
    ExternalId VARCHAR(50)
);

CREATE TABLE CustomerBankAccount (
    BankAccountId INT IDENTITY PRIMARY KEY,
    CustomerId INT,
    Number VARCHAR(50),
    OriginalNumber VARCHAR(50),
    Suffix VARCHAR(20),
    Name VARCHAR(255),
    IsDefault INT,
    OnVatList INT,
    BankId INT,
    CurrencyId INT,
    Type INT,
    IsActive INT,
    ExternalId VARCHAR(50)
);

-- The pospremium back-office libraries' customer card formats, price plans, operators and their profiles with
-- their settings, document links, audit log and shifts: CustomerCardFormat, PricePlan, PricePlanProduct,
-- OperatorProfile, Operator, OperatorConfigParam, ProfileConfigParam, DocumentLink, AuditLog, Shift
-- (DiscountLevel, Receipt, ReceiptItem and the rest are above).

CREATE TABLE CustomerCardFormat (
    CardFormatId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(100),
    Mask VARCHAR(100),
    CustomerCode VARCHAR(100),
    Discount VARCHAR(50),
    Prefix VARCHAR(50),
    ExpireDate VARCHAR(50),
    CodeType INT,
    ControlDigit VARCHAR(20),
    IsActive INT NOT NULL DEFAULT 1,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

-- PlanType 1 and 2 are plans in force, 1001 an expired plan whose prices went into Product.Price1..4.
CREATE TABLE PricePlan (
    PlanId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(100),
    ValidFrom DATETIME,
    ValidUntil DATETIME,
    PlanType INT,
    IsActive INT NOT NULL DEFAULT 1,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

-- PriceLevel 1..4: the Product.Price column the item's price is for.
CREATE TABLE PricePlanProduct (
    PlanId INT NOT NULL,
    ProductId INT NOT NULL,
    Price DECIMAL(15,4),
    LowestPrice DECIMAL(15,4),
    PriceLevel INT NOT NULL,
    PRIMARY KEY (PlanId, ProductId, PriceLevel)
);

-- Operators and their profiles (roles); the settings of each, as group / name / value rows.
CREATE TABLE OperatorProfile (
    ProfileId INT IDENTITY PRIMARY KEY,
    Type INT,
    Name VARCHAR(100),
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE Operator (
    OperatorId INT IDENTITY PRIMARY KEY,
    FirmId INT,
    LoginName VARCHAR(50),
    Name VARCHAR(100),
    FamilyName VARCHAR(100),
    Description VARCHAR(255),
    CashierNumber INT,
    IdCardCode VARCHAR(50),
    CashLimit DECIMAL(15,4),
    PrepaidUser VARCHAR(50),
    PrepaidPassword VARCHAR(50),
    IsActive INT NOT NULL DEFAULT 1,
    IsCarDriver INT NOT NULL DEFAULT 0,
    ProfileId INT,
    ScoLogin INT,
    Password VARCHAR(100),
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE OperatorConfigParam (
    OperatorId INT NOT NULL,
    ParamGroup VARCHAR(50) NOT NULL,
    ParamName VARCHAR(100) NOT NULL,
    ParamValue VARCHAR(255),
    PRIMARY KEY (OperatorId, ParamGroup, ParamName)
);

CREATE TABLE ProfileConfigParam (
    ProfileId INT NOT NULL,
    ParamGroup VARCHAR(50) NOT NULL,
    ParamName VARCHAR(100) NOT NULL,
    ParamValue VARCHAR(255),
    PRIMARY KEY (ProfileId, ParamGroup, ParamName)
);

-- Documents of the POS (receipts, invoices, pay-ins and -outs, formulas, day closures...), one row
-- each, their kind in Type (the DocumentType codes); a document's id is {PosId, ReceiptId}.
-- The lines of a document.
-- A document made from another one (an invoice from its receipts, a refund from its receipt).
CREATE TABLE DocumentLink (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    SourcePosId INT NOT NULL,
    SourceReceiptId INT NOT NULL,
    PRIMARY KEY (PosId, ReceiptId, SourcePosId, SourceReceiptId)
);

-- What was done to documents, and when.
CREATE TABLE AuditLog (
    EntryId INT IDENTITY PRIMARY KEY,
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    EntryDate DATETIME NOT NULL,
    OperatorId INT,
    Description VARCHAR(255)
);

-- A shift of an operator at a POS (the back-office's session); Status: 0 open, 1 cleared, 2 closed with its day.
CREATE TABLE Shift (
    ShiftId INT IDENTITY PRIMARY KEY,
    PosId INT NOT NULL,
    OperatorId INT,
    Status INT NOT NULL DEFAULT 0,
    ShiftStart DATETIME,
    ShiftStop DATETIME
);

-- What synchronisation, the database copy, the product import and the upgrade read and write: code layouts,
-- consents, gastronomic sets, item prices, POS sessions, document numbers and baskets: CodeDefinition,
-- CodeDefinitionElement, Consent, GastroElement, GastroElementList, DocItemExt, PosSession, FiscalReport,
-- SessionEvent, DocNumber, BuyDocument, BuyProduct (Stock is below, the rest above).

-- A code definition (the layout of a code read at the POS) and its elements.
CREATE TABLE CodeDefinition (
    DefinitionId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(100),
    IsActive INT NOT NULL DEFAULT 1,
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE CodeDefinitionElement (
    DefinitionId INT NOT NULL,
    ElementId INT NOT NULL,
    Name VARCHAR(100),
    Position INT,
    Length INT,
    PRIMARY KEY (DefinitionId, ElementId)
);

-- A consent a customer gives (its texts, by version, in ConsentText).
CREATE TABLE Consent (
    ConsentId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(255),
    Version VARCHAR(20),
    IsActive INT NOT NULL DEFAULT 1,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

-- The elements of a gastronomic set (a product), each with its list of products to choose from.
CREATE TABLE GastroElement (
    GastroSetProductId INT NOT NULL,
    Ordinal INT NOT NULL,
    Type INT,
    Price DECIMAL(19,4),
    Quantity DECIMAL(19,4),
    Name VARCHAR(100),
    IsDifferentPrice INT,
    GastroElementOrdinal INT,
    PRIMARY KEY (GastroSetProductId, Ordinal)
);

CREATE TABLE GastroElementList (
    GastroSetProductId INT NOT NULL,
    Ordinal INT NOT NULL,
    ListOrdinal INT NOT NULL,
    ElementProductId INT,
    Price DECIMAL(19,4),
    Quantity DECIMAL(19,4),
    isDefault INT,
    IsPriceFromProduct INT,
    PRIMARY KEY (GastroSetProductId, Ordinal, ListOrdinal)
);

-- Purchase and retail prices of a document's item (ReceiptItem).
CREATE TABLE DocItemExt (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    ItemNo INT NOT NULL,
    PurchasePriceBrutto DECIMAL(19,4),
    PurchasePriceNetto DECIMAL(19,4),
    RetailPriceBrutto DECIMAL(19,4),
    RetailPriceNetto DECIMAL(19,4),
    CorrectedPurchasePriceBrutto DECIMAL(19,4),
    CorrectedPurchasePriceNetto DECIMAL(19,4),
    CorrectedTotalPurchaseBrutto DECIMAL(19,4),
    CorrectedTotalPurchaseNetto DECIMAL(19,4),
    PRIMARY KEY (PosId, ReceiptId, ItemNo)
);

-- A working session of a POS: its latest document (DocId, a Receipt of the POS) and its shift;
-- the fiscal reports and events of the session.
CREATE TABLE PosSession (
    SessionId INT IDENTITY PRIMARY KEY,
    PosId INT NOT NULL,
    DocId INT,
    ShiftId INT,
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE FiscalReport (
    PosId INT NOT NULL,
    FiscalReportId INT NOT NULL,
    SessionId INT NOT NULL,
    ReportNumber INT,
    ReportDate DATETIME,
    Total DECIMAL(19,4),
    PRIMARY KEY (PosId, FiscalReportId)
);

CREATE TABLE SessionEvent (
    PosId INT NOT NULL,
    EventId INT NOT NULL,
    SessionId INT NOT NULL,
    EventType INT,
    EventDate DATETIME,
    Description VARCHAR(255),
    PRIMARY KEY (PosId, EventId)
);

-- The last number given in a document series: per document type, collection and period start.
CREATE TABLE DocNumber (
    DocType INT NOT NULL,
    CollectionId INT NOT NULL,
    PeriodStart DATETIME NOT NULL,
    LastNumber INT NOT NULL,
    PRIMARY KEY (DocType, CollectionId, PeriodStart)
);

-- Buy documents and their products (baskets).
CREATE TABLE BuyDocument (
    BuyDocumentId INT NOT NULL PRIMARY KEY,
    PosId INT,
    DocNumber VARCHAR(50),
    OperationDate DATETIME,
    Total DECIMAL(19,4)
);

CREATE TABLE BuyProduct (
    BuyProductId INT NOT NULL PRIMARY KEY,
    BuyDocumentId INT NOT NULL,
    ProductId INT,
    Quantity DECIMAL(19,4),
    Price DECIMAL(19,4)
);

-- The EDI queue of documents and the stock corrections (ReceiptQueries, StockUpdater).
-- A document's customer and totals; the delivered quantity of a delivery correction's line before
-- and after the correction.
ALTER TABLE Receipt ADD (CustomerId INT, TotalBrutto DECIMAL(19,4), TotalNetto DECIMAL(19,4));
ALTER TABLE ReceiptItem ADD (OriginalDeliveryQuantity DECIMAL(19,4), CorrectedDeliveryQuantity DECIMAL(19,4));
-- The document's number in the outside (EDI) system and its state there.
CREATE TABLE DocExt (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    ExternalDocNumber VARCHAR(50),
    Status INT DEFAULT 0 NOT NULL,
    PRIMARY KEY (PosId, ReceiptId)
);
-- Texts of a document by kind (DescType 0: comment, 10: number format, 25: waiting for the EDI
-- export '0'/'1'/'2', 101-104: payment form, realising document, text, order date).
CREATE TABLE ReceiptDescription (
    PosId INT NOT NULL,
    ReceiptId INT NOT NULL,
    DescType INT NOT NULL,
    Description VARCHAR(255),
    PRIMARY KEY (PosId, ReceiptId, DescType)
);
-- Stock of a product in a store.
CREATE TABLE Stock (
    ProductId INT NOT NULL,
    StoreId INT NOT NULL,
    Quantity DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Blocked DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Reserved DECIMAL(19,4) DEFAULT 0 NOT NULL,
    Price DECIMAL(19,4) DEFAULT 0 NOT NULL,
    PRIMARY KEY (ProductId, StoreId)
);
