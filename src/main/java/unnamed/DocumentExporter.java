/*
 * Turns one stored document into a nested DataMap payload. buildDocumentJson loads the header and
 * customer, and for types 33 and 34 also the payment entries and a tax payer. It then walks the
 * description cursor into the top-level text, a mapped descriptions list and a document table,
 * adds header fields and a payment table, and builds one map per item through buildItemJson,
 * extended with warehouse rows for type 49 and with attribute values. mapDocItemType translates
 * description entry types, and buildItemJson turns net prices into gross ones with
 * PriceCalculator2.applyVat.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Exports document records to structured payloads.
 */
public class DocumentExporter {

  /**
   * Builds the payload for a document.
   */
  public static DataMap buildDocumentJson(DbConnection connection, int documentId, boolean closeConnection) throws Exception {
    // Many lookup failures below are printed and skipped, so a partial payload can still be
    // returned; an error outside the inner try blocks aborts the export and reaches the caller.
    DataMap root = new DataMap();

    try {
      DocumentHeader document = DocumentHeader.load(documentId, connection, false);
      Contractor customer = Contractor.load(connection, document.getContractorId(), false);
      Contractor taxPayer = null;

      // Payment entries and tax payer are read only for document types 33 and 34
      ArrayList paymentRows = new ArrayList();
      // A failure in this block is printed and ignored, and the export goes on with whatever
      // paymentRows already holds and possibly no tax payer.
      try {
        if (document.getType() == 33 || document.getType() == 34) {
          paymentRows = DocumentEntry.listForDocument(documentId, connection, false);
          ArrayList taxRows = TaxEntry.listForDocument(documentId, connection, false);

          if (taxRows != null) {
            Iterator iterator = taxRows.iterator();

            // Loads the contractor of each tax row in turn and stops at the first one that
            // resolves, so later rows are never read; if none resolves, taxPayer ends up null and
            // TaxPayerExtId is left out.
            while (iterator.hasNext()) {
              TaxEntry taxRow = (TaxEntry) iterator.next();
              if (taxRow != null) {
                taxPayer = Contractor.load(connection, taxRow.getContractorId(), false);
                if (taxPayer != null) {
                  break;
                }
              }
            }
          }
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }

      ResultCursor descriptionRows = DocumentEntry.openCursor(connection, document.getId(), false);
      DataList documentTable = new DataList(FieldType.STRUCT);
      DataList descriptions = new DataList(FieldType.STRUCT);
      String description = "";

      // Each description entry goes to one of three places by its type, and the cursor is read to
      // the end before it is closed.
      while (descriptionRows.next()) {
        DocumentEntry entry = new DocumentEntry(descriptionRows.getRow());
        int entryType = entry.getType();
        // Type 28 becomes a document-table row of type 22, with a null docId and the entry text as
        // DocNr.
        if (entryType == 28) {
          DataMap row = new DataMap();
          row.put("docId", (ObjectId) null);
          row.put("type", Integer.valueOf(22));
          row.put("DocNr", entry.getValue());
          documentTable.add(row);
        } else if (entryType == 17) {
          // Type 17 sets the single top-level Description; with several such entries the last one
          // read wins, and with none the field stays an empty string.
          description = entry.getValue();
        } else {
          // All other types go through mapDocItemType, and entries it returns -1 for are dropped;
          // for example, an entry of type 88 is written with type 59.
          int mappedType = mapDocItemType(entryType);
          if (mappedType != -1) {
            DataMap row = new DataMap();
            row.put("type", Integer.valueOf(mappedType));
            row.put("Description", entry.getValue());
            descriptions.add(row);
          }
        }
      }

      descriptionRows.close();

      // Documents of type 49 get one extra description of type 137, whose text is the stock
      // reservation number as a string.
      if (document.getType() == 49) {
        DataMap row = new DataMap();
        row.put("type", Integer.valueOf(137));
        row.put("Description", String.valueOf(document.getStockReservation()));
        descriptions.add(row);
      }

      root.put("Description", description);
      root.put("Descriptions", descriptions);
      root.put("DocumentTable", documentTable);
      // Document and customer ids are sent as decimal strings, so id 42 becomes "42".
      root.put("ExternalId", Integer.toString(documentId));
      root.put("IsExternal", Boolean.valueOf(true));
      root.put("CustomerExtId", Integer.toString(customer.getId()));
      root.put("TerminPlatn", Integer.valueOf(document.getPaymentTerm()));

      if (taxPayer != null && taxPayer.getId() > 0) {
        root.put("TaxPayerExtId", Integer.toString(taxPayer.getId()));
      }

      DataList paymentInfo = new DataList(FieldType.STRUCT);
      IdConverter idConverter = IdSequenceFactory.getConverter();
      boolean hasPaymentForms = false;

      // Payment information is built only for types 33 and 34; other types get no paymentInfoTable
      // key.
      if (document.getType() == 33 || document.getType() == 34) {
        Iterator paymentIter = paymentRows.iterator();

        while (paymentIter.hasNext()) {
          DocumentEntry paymentEntry = (DocumentEntry) paymentIter.next();
          // Entry types 1000-1999 hold payments as ';'-separated fields
          if (paymentEntry.getValue() != null && !paymentEntry.getValue().isBlank() && paymentEntry.getType() >= 1000 && paymentEntry.getType() <= 1999) {
            // The flag is set before parsing, so even an entry that fails to parse suppresses the
            // fallback payment below.
            hasPaymentForms = true;
            try {
              DataMap payment = new DataMap();
              // Fields by position: 0 payment type, 1 value, 2 value in currency, 3 payment form
              // id, 4 currency code, 5 currency id, 6 default-currency flag, 7 change in currency,
              // 8 change, 9 rate, 10 total in currency, 11 total, 12 optional description. Fewer
              // than 12 fields or a non-numeric id throws, and the catch below prints the error
              // and drops that entry.
              String[] parts = paymentEntry.getValue().split(";");

              DataMap paymentForm = new DataMap();
              paymentForm.put("PaymentFormId", idConverter.toId(Integer.valueOf(parts[3]).intValue()));
              paymentForm.put("Name", "");
              paymentForm.put("IsChangeAllowed", Boolean.valueOf(true));
              paymentForm.put("IsDeleted", Boolean.valueOf(false));
              paymentForm.put("IsReadOnly", Boolean.valueOf(false));
              paymentForm.put("Type", Integer.valueOf(TaxCalculator.toPaymentType(parts[0])));
              payment.put("PaymentForm", paymentForm);

              DataMap currency = new DataMap();
              currency.put("CurrencyId", idConverter.toId(Integer.valueOf(parts[5]).intValue()));
              currency.put("IsDeleted", Boolean.valueOf(false));
              currency.put("IsReadOnly", Boolean.valueOf(false));
              currency.put("Name", "");
              currency.put("Rate", AmountFactory.parse(parts[9]).toBigDecimal());
              currency.put("Code", parts[4]);
              currency.put("Abbreviation", "");
              // Boolean.valueOf(String) gives true only for "true" in any letter case, so values
              // such as "1" or "yes" become false.
              currency.put("IsDefaultCurrency", Boolean.valueOf(parts[6]));
              currency.put("IsPayoutAllowed", Boolean.valueOf(true));
              payment.put("Currency", currency);

              // With exactly 12 fields there is no description; a 13th field is copied as is.
              if (parts.length > 12) {
                payment.put("description", parts[12]);
              }

              payment.put("value", AmountFactory.parse(parts[1]).toBigDecimal());
              payment.put("valueInCurrency", AmountFactory.parse(parts[2]).toBigDecimal());
              payment.put("change", AmountFactory.parse(parts[8]).toBigDecimal());
              payment.put("changeInCurrency", AmountFactory.parse(parts[7]).toBigDecimal());
              payment.put("total", AmountFactory.parse(parts[11]).toBigDecimal());
              payment.put("totalInCurrency", AmountFactory.parse(parts[10]).toBigDecimal());
              paymentInfo.add(payment);
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
        }

        // With no usable payment entries, a single payment for the full document total with zero
        // change is built. PaymentForm is attached only when a form of the document's payment type
        // exists, and then the first form listed is used.
        if (!hasPaymentForms) {
          try {
            DataMap payment = new DataMap();
            DataMap paymentForm = new DataMap();
            ArrayList paymentForms = PaymentFormEntry.listByType(connection, TaxCalculator.toPaymentType(document.getPaymentMethod()), false);
            if (paymentForms != null && paymentForms.size() > 0) {
              paymentForm.put("PaymentFormId", idConverter.toId(((PaymentFormEntry) paymentForms.get(0)).getId().intValue()));
              paymentForm.put("Name", "");
              paymentForm.put("IsChangeAllowed", Boolean.valueOf(true));
              paymentForm.put("IsDeleted", Boolean.valueOf(false));
              paymentForm.put("IsReadOnly", Boolean.valueOf(false));
              paymentForm.put("Type", Integer.valueOf(TaxCalculator.toPaymentType(document.getPaymentMethod())));
              payment.put("PaymentForm", paymentForm);
            }

            BigDecimal totalValue = document.getTotal().toBigDecimal();
            payment.put("value", totalValue);
            payment.put("valueInCurrency", totalValue);
            payment.put("change", AmountFactory.ZERO.toBigDecimal());
            payment.put("changeInCurrency", AmountFactory.ZERO.toBigDecimal());
            payment.put("total", totalValue);
            payment.put("totalInCurrency", totalValue);
            paymentInfo.add(payment);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }

        // If the fallback fails, the list stays empty and the key is omitted.
        if (paymentInfo.size() > 0) {
          root.put("paymentInfoTable", paymentInfo);
        }
      }

      root.put("DocNumber", document.getNumber());
      root.put("PriceLevel", Integer.valueOf(document.getPriceLevel()));
      root.put("DocId", (ObjectId) null);
      root.put("IssueDateTime", document.getIssueDate().toDate());
      root.put("DeliveryDateTime", document.getDeliveryDate().toDate());
      root.put("Status", Integer.valueOf(document.getStatus()));
      root.put("RezerwacjaStanuMag", Integer.valueOf(document.getStockReservation()));

      // Type 49 is sent as documentType 35, with ExtType 0 when the document kind is 1 and 1 for
      // any other kind; types 33 and 34 become 42, and all other types get no documentType.
      if (document.getType() == 49) {
        Integer docType = Integer.valueOf(35);
        root.put("documentType", docType);
        if (docType.intValue() == 35) {
          int extType = 1;
          if (document.getKind() == 1) {
            extType = 0;
          }

          root.put("ExtType", Integer.valueOf(extType));
        }
      } else if (document.getType() == 33 || document.getType() == 34) {
        root.put("documentType", Integer.valueOf(42));
      }

      ArrayList itemRows = DocumentItem.listForDocument(documentId, connection, false);
      DataList docItems = new DataList(FieldType.STRUCT);

      for (int i = 0; i < itemRows.size(); ++i) {
        DocumentItem documentItem = (DocumentItem) itemRows.get(i);
        DataMap itemMap = buildItemJson(documentItem, document);
        // The position id links the item map to its warehouse rows and attribute rows.
        int itemId = documentItem.getPositionId();
        if (document.getType() == 49) {
          ArrayList magItems = MagazineEntry.listForItem(connection, document.getId(), Integer.valueOf(itemId), false);
          if (magItems != null) {
            DataList magList = new DataList(FieldType.STRUCT);
            Iterator iterator = magItems.iterator();

            while (iterator.hasNext()) {
              MagazineEntry magazineEntry = (MagazineEntry) iterator.next();
              // Only warehouse rows of type 0 are copied.
              if (magazineEntry.getType() == 0) {
                DataMap magRow = new DataMap();
                magRow.put("ExternalId", magazineEntry.getSourceId() + ":" + magazineEntry.getLineNumber());

                // An error while reading the price is swallowed, and the row is still added
                // without CenaMagPrt.
                try {
                  if (magazineEntry.getPrice() != null) {
                    magRow.put("CenaMagPrt", magazineEntry.getPrice().toBigDecimal());
                  }
                } catch (Exception exception) {}

                magRow.put("Date", magazineEntry.getDate().toDate());
                magRow.put("Type", magazineEntry.getType());
                magRow.put("Quantity", magazineEntry.getQuantity().toBigDecimal());
                magList.add(magRow);
              }
            }

            // A non-null list with no type-0 rows still adds an empty RozPrtMagInfo; a null list
            // leaves the key out.
            itemMap.put("RozPrtMagInfo", magList);
          }
        }

        ArrayList attributes = Attribute.listForItem(documentId, itemId, connection, false);
        Iterator attrIter = attributes.iterator();

        while (attrIter.hasNext()) {
          Attribute attribute = (Attribute) attrIter.next();
          // Attribute types 0, 1 and 13 fill Comment1, Barcode and Comment2; all other types are
          // ignored.
          switch (attribute.getType()) {
            case 0:
              itemMap.put("Comment1", attribute.getValue());
              break;
            case 1:
              itemMap.put("Barcode", attribute.getValue());
              break;
            case 13:
              itemMap.put("Comment2", attribute.getValue());
          }
        }

        docItems.add(itemMap);
      }

      root.put("DocItems", docItems);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      throw new Exception(throwable.getMessage(), throwable);
    } finally {
      // Runs on success and on failure; when closeConnection is false, the caller keeps the
      // connection and must close it.
      if (closeConnection) {
        connection.close();
      }
    }

    return root;
  }

  /**
   * Maps internal item type to external type.
   */
  public static int mapDocItemType(int internalType) {
    // Every type not listed gives -1, which the caller treats as "skip". Types 71 to 80 map to 101
    // to 110, so 75 becomes 105; the remaining cases share no common offset, for example 93
    // becomes 60 and 94 becomes 95.
    int externalType = -1;

    switch (internalType) {
      case 71:
        externalType = 101;
        break;
      case 72:
        externalType = 102;
        break;
      case 73:
        externalType = 103;
        break;
      case 74:
        externalType = 104;
        break;
      case 75:
        externalType = 105;
        break;
      case 76:
        externalType = 106;
        break;
      case 77:
        externalType = 107;
        break;
      case 78:
        externalType = 108;
        break;
      case 79:
        externalType = 109;
        break;
      case 80:
        externalType = 110;
        break;
      case 88:
        externalType = 59;
        break;
      case 89:
        externalType = 61;
        break;
      case 90:
        externalType = 62;
        break;
      case 91:
        externalType = 63;
        break;
      case 92:
        externalType = 64;
        break;
      case 93:
        externalType = 60;
        break;
      case 94:
        externalType = 95;
        break;
      case 95:
        externalType = 96;
        break;
      case 145:
        externalType = 67;
        break;
      case 146:
        externalType = 68;
        break;
      case 147:
        externalType = 65;
        break;
      case 148:
        externalType = 66;
        break;
      case 149:
        externalType = 69;
        break;
      case 150:
        externalType = 70;
        break;
      case 151:
        externalType = 71;
        break;
      case 152:
        externalType = 72;
        break;
      case 153:
        externalType = 73;
        break;
      case 154:
        externalType = 74;
        break;
      case 157:
        externalType = 75;
        break;
      case 158:
        externalType = 77;
        break;
      case 159:
        externalType = 78;
        break;
      case 160:
        externalType = 79;
        break;
      case 161:
        externalType = 80;
        break;
      case 162:
        externalType = 76;
        break;
      case 163:
        externalType = 97;
        break;
      case 164:
        externalType = 98;
        break;
      case 165:
        externalType = 83;
        break;
      case 166:
        externalType = 84;
        break;
      case 167:
        externalType = 81;
        break;
      case 168:
        externalType = 82;
        break;
      case 169:
        externalType = 85;
        break;
      case 170:
        externalType = 86;
        break;
      case 171:
        externalType = 87;
        break;
      case 172:
        externalType = 88;
        break;
      case 173:
        externalType = 89;
        break;
      case 174:
        externalType = 90;
    }

    return externalType;
  }

  /**
   * Builds the payload for a single item.
   */
  public static DataMap buildItemJson(DocumentItem item, DocumentHeader document) {
    // Builds the map from the item and its header alone, without database access;
    // buildDocumentJson adds the warehouse and attribute keys afterwards.
    DataMap json = new DataMap();
    json.put("ProductExtId", Integer.toString(item.getProductId()));
    json.put("ExternalId", Integer.toString(item.getPositionId()));
    // ExternalId and ExternalPossition both carry the position id as a string.
    json.put("ExternalPossition", Integer.toString(item.getPositionId()));
    json.put("IsActive", Integer.valueOf(1));
    // Each flag is true only when the header value is exactly 1.
    json.put("IsSourcePurchaseValueBrutto", Boolean.valueOf(document.getPurchaseGrossFlag() == 1));
    json.put("IsSourceRetailValueBrutto", Boolean.valueOf(document.getRetailGrossFlag() == 1));
    json.put("Ordinal", Integer.valueOf(item.getOrdinal()));
    json.put("Quantity", item.getQuantity().toBigDecimal());

    // -1 marks tax-free. VatRateValue is then 0, and applyVat leaves prices as net. Otherwise the
    // rate is sent as a percentage, e.g. 2300 as 23.
    if (item.getVatRate() == -1) {
      json.put("VatRateTaxFree", Integer.valueOf(1));
      json.put("VatRateValue", BigDecimal.ZERO);
    } else {
      json.put("VatRateTaxFree", Integer.valueOf(0));
      json.put("VatRateValue", new BigDecimal(item.getVatRate()).movePointLeft(2));
    }

    // Unit prices go through applyVat and are rounded to 2 places, so a price of 100 at rate 2300
    // gives 100 × 1.23 = 123.00; the line total below is converted the same way but is not
    // rounded.
    Amount basePrice = PriceCalculator2.applyVat(AmountFactory.of(item.getVatRate()), item.getBasePrice()).round(2);
    Amount price = PriceCalculator2.applyVat(AmountFactory.of(item.getVatRate()), item.getPrice()).round(2);
    Amount total = PriceCalculator2.applyVat(AmountFactory.of(item.getVatRate()), item.getNetValue());
    json.put("VatRateExtId", Integer.toString(item.getVatRate()));
    json.put("BasePrice", basePrice.toBigDecimal());
    json.put("Price", price.toBigDecimal());
    json.put("TotalBrutto", total.toBigDecimal());
    // The discount is sent with 2 decimal places, and DiscountType is 1 for a percentage discount
    // and 0 otherwise.
    json.put("DiscountValue", item.getDiscount().withScale(2).toBigDecimal());
    json.put("DiscountType", Integer.valueOf(item.getDiscount().isPercent() ? 1 : 0));
    json.put("PriceLevel", Integer.valueOf(item.getPriceLevel()));
    // These are fixed values: no storno, a zero original delivery quantity, a corrected delivery
    // quantity equal to the item quantity, and calculation type 0.
    json.put("Storno", Integer.valueOf(0));
    json.put("OriginalDeliveryQuantity", AmountFactory.ZERO.toBigDecimal());
    json.put("CorrectedDeliveryQuantity", item.getQuantity().toBigDecimal());
    json.put("CalcType", Integer.valueOf(0));
    // The gross retail price reuses the rounded gross price above, while the net one is the item's
    // unrounded price.
    json.put("RetailPriceBrutto", price.toBigDecimal());
    json.put("RetailPriceNetto", item.getPrice().toBigDecimal());
    // The price before discount gets the same gross conversion and 2-place rounding as Price.
    json.put("CenaPrzedRabBrutto", PriceCalculator2.applyVat(AmountFactory.of(item.getVatRate()), item.getPriceBeforeDiscount()).round(2).toBigDecimal());
    json.put("CenaPrzedRabNetto", item.getPriceBeforeDiscount().toBigDecimal());
    // Purchase prices are always sent as zero.
    json.put("PurchasePriceBrutto", AmountFactory.ZERO.toBigDecimal());
    json.put("PurchasePriceNetto", AmountFactory.ZERO.toBigDecimal());

    return json;
  }
}
