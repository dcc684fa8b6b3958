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
