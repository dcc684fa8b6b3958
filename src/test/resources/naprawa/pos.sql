-- NaprawaObrotowOpakowan1 sample POS data: receipt 1 paid 20.00 with 4.50 change for items of
-- 15.50 (in order), receipt 2 paid 30.00 for items of 15.00 (listed, with its invoice FV 5/2022),
-- receipt 3 already exported, receipt 4 with no items (listed, no invoice), receipt 5 paid 10.00
-- and 5.00 for items of 15.00 (in order).
INSERT INTO Receipt (PosId, ReceiptId, Type, DocNr, ExternalId, OperationDate) VALUES
    (1, 1, 31, 'PAR 1', NULL, '2022-03-02 10:00:00'), (1, 2, 31, 'PAR 2', '-1', '2022-03-02 11:00:00'),
    (1, 3, 31, 'PAR 3', 'X1', '2022-03-02 12:00:00'), (1, 4, 31, 'PAR 4', NULL, '2022-03-03 09:00:00'),
    (1, 5, 31, 'PAR 5', NULL, '2022-03-03 10:00:00');
INSERT INTO ReceiptPayment (PosId, ReceiptId, Value, Change) VALUES (1, 1, 20, 4.50), (1, 2, 30, 0), (1, 3, 9, 0), (1, 4, 0, 0), (1, 5, 10, 0), (1, 5, 5, 0);
INSERT INTO ReceiptItem (PosId, ReceiptId, ItemNo, Value) VALUES (1, 1, 1, 10), (1, 1, 2, 5.50), (1, 2, 1, 10), (1, 2, 2, 5), (1, 3, 1, 1), (1, 5, 1, 10), (1, 5, 2, 5);
INSERT INTO ReceiptDocumentLink (PosId, ReceiptId, LinkType, DocumentId) VALUES (1, 2, 17, 500);
INSERT INTO PosDocument (DocumentType, DocumentId, DocNumber) VALUES (17, 500, 'FV 5/2022');
