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
