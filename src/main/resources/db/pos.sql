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

-- pos72db library: Pos, PosConfigParam, Config, UnitName, VatRate, Product, CategoryValue, ProductGroup,
-- ProductGroupTree, ProductDescription, ProductCategoryValue, ReceiptBill, ConsentText, Country, Currency,
-- StructureVersion (PosGroup is above).
-- Also in the list other branches define: VatRate, UnitName, Currency, Product, ProductGroup, CategoryValue,
-- ProductCategoryValue (product-category link). Only the columns the pos72db files use are here.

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

CREATE TABLE UnitName (
    UnitNameId INT IDENTITY PRIMARY KEY,
    Name VARCHAR(50),
    Precission INT,
    IsActive INT NOT NULL DEFAULT 1,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE VatRate (
    VatRateId INT IDENTITY PRIMARY KEY,
    Value DECIMAL(9,2),
    IsActive INT NOT NULL DEFAULT 1,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME
);

CREATE TABLE Product (
    ProductId INT IDENTITY PRIMARY KEY,
    IsActive INT NOT NULL DEFAULT 1,
    VatRateId INT,
    CatGroupId INT,
    LastUpdate DATETIME
);

CREATE TABLE CategoryValue (
    CategoryValueId INT IDENTITY PRIMARY KEY,
    CategoryId INT
);

CREATE TABLE ProductGroup (
    GroupId INT IDENTITY PRIMARY KEY,
    IsActive INT NOT NULL DEFAULT 1,
    Name VARCHAR(100),
    GroupType INT,
    GroupLevel INT,
    CustomerAge INT,
    QuantityRequired INT,
    WeightRequired INT,
    SerialNumberRequired INT,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME,
    HiddenOnPanels INT,
    HiddenOnBiller INT,
    PrintLabel INT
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

CREATE TABLE ProductCategoryValue (
    ProductId INT NOT NULL,
    CategoryValueId INT NOT NULL,
    PRIMARY KEY (ProductId, CategoryValueId)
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

CREATE TABLE Currency (
    CurrencyId INT IDENTITY PRIMARY KEY,
    IsActive INT NOT NULL DEFAULT 1,
    Name VARCHAR(50),
    Code VARCHAR(10),
    Rate DECIMAL(18,4),
    IsPayoutAllowed INT,
    IsDefault INT,
    ExternalId VARCHAR(50),
    Creation DATETIME,
    LastUpdate DATETIME,
    HideOnPos INT
);

CREATE TABLE StructureVersion (
    Version VARCHAR(20),
    Status INT
);
