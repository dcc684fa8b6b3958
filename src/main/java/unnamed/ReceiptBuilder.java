package unnamed;

import java.math.BigInteger;

/**
 * Zbudowanie paragonu z wykorzystaniem informacji DataRecord.
 *
 */
public class ReceiptBuilder
{
	/**
	 * Zbuduj paragon, zapisz go do bazy i ustaw informacje o urzadzeniu.
	 *
	 * @param dataRecord
	 *            dane wejsciowe
	 * @param posNo
	 *            numer kasy systemowej
	 * @param receiptNo
	 *            numer paragonu
	 * @param deviceNo
	 *            numer front-office
	 * @param dbConn
	 *            polaczenie do bazy
	 * @param docInfo
	 *            tekst przekazywany do tworzonego paragonu
	 *
	 * @return ID stworzonego paragonu, -1 gdy paragon nie zostal zbudowany
	 * @throws ReceiptException
	 *             w razie wyjatku
	 */
	public static int saveReceipt(DataRecord dataRecord, int posNo, int receiptNo, int deviceNo, DbConnection dbConn, String docInfo) throws ReceiptException
	{
		// -1 is returned only when there is no customer info. In that case nothing is saved.
		int receiptId = -1;
		ReceiptDocument receipt = null;
		try
		{
			receipt = buildReceipt(dataRecord, posNo, receiptNo, dbConn, docInfo);
			if (receipt == null)
			{
				return receiptId;
			}
			receipt.setDeviceInfo(buildDeviceInfo(dataRecord, deviceNo));
			receipt.save(dbConn, false);
			return receipt.getId();
		}
		catch (Exception exc)
		{
			// Any failure, including from building items or saving, is wrapped in one
			// ReceiptException.
			throw new ReceiptException("Zapis dokumentu do tablicy paragon", exc);
		}
	}

	/**
	 * Zbuduj paragon.
	 *
	 * @param dataRecord
	 *            dane wejsciowe
	 * @param posNo
	 *            numer kasy systemowej
	 * @param receiptNo
	 *            numer paragonu
	 * @param dbConn
	 *            polaczenie do bazy
	 * @param docInfo
	 *            tekst przekazywany do tworzonego paragonu
	 *
	 * @return Zbudowany paragon, null gdy brak informacji o kliencie
	 * @throws ReceiptException
	 *             w razie wyjatku
	 */
	public static ReceiptDocument buildReceipt(DataRecord dataRecord, int posNo, int receiptNo, DbConnection dbConn, String docInfo)
			throws ReceiptException
	{
		try
		{
      ReceiptDocument receipt = null;
			// sprawdz, czy istnieje informacja o kliencie
			String customer = buildCustomerInfo(dataRecord);
			// Without customer info no receipt is built, and null is returned.
			if (customer.length() == 0)
			{
				return receipt;
			}
			// The calculator works on the whole record, and addReceiptItems points it at each item
			// by index.
			ItemPriceCalculator itemPriceCalc = new ItemPriceCalculator(dataRecord, true);

			receipt = new ReceiptDocument(docInfo);

			// platnosci wg walut
      addPayments(dataRecord.getList("CurrencyInfo"), receipt);
			// pozycje dokumentu
			addReceiptItems(dataRecord.getList("DocItems"), receipt, itemPriceCalc);

      receipt.setSystemNumber(posNo);
      receipt.setReceiptNo(receiptNo);
      receipt.setCustomerInfo(customer);
      receipt.setDateTime(DateUtils.toDateTime(dataRecord.getDate("DateTime")));
      receipt.setCashierInfo(buildCashierInfo(dataRecord.getString("OperatorExtId"), dbConn));

      receipt.setTotalDiscount(dataRecord.getDecimal("totalDiscount"));
      receipt.setTotalToPay(dataRecord.getDecimal("totalToPay"));

      receipt.setDepositSold(dataRecord.getDecimal("DepositSold"));
      receipt.setDepositReturned(dataRecord.getDecimal("DepositReturned"));

      if (dataRecord.containsKey("GrupyGTU"))
      {
        // GTU groups are set only when the key exists, its value is non-null, and the string is
        // non-empty.
        if (dataRecord.getValue("GrupyGTU") != null && dataRecord.getString("GrupyGTU").length() > 0)
        {
          receipt.setGtuGroups(dataRecord.getString("GrupyGTU"));
        }
      }
			return receipt;
		}
		catch (DataAccessException dataAccessEx)
		{
			throw new ReceiptException("Zapis dokumentu do tablicy paragon", dataAccessEx);
		}
	}

	public static void addReceiptItems(RecordList docItems, ReceiptDocument receipt, ItemPriceCalculator itemPriceCalc)
	{
		for (int j = 0; j < docItems.size(); j++)
		{
			DataRecord item = (DataRecord) docItems.get(j);
			itemPriceCalc.setItemIndex(j);

			int productCode = 0;
			String temp = item.getString("ProductExtId");
			// ProductExtId must parse as a number, and any fractional part is dropped.
			productCode = AmountFactory.fromString(temp).intValue();

			int productType = new ProductTypeMapper(item.getInteger("ProductType")).getProductType();
			Amount quantity = AmountFactory.of(item.getDecimal("Quantity"));
			Amount vatValue = AmountFactory.of(item.getDecimal("VatRateValue"));
			// The VAT code is the rate times 100, so 23 gives 2300. A tax-free flag overrides it
			// with -1.
			int vatCode = vatValue.multiply(AmountFactory.HUNDRED).intValue();

			if (item.getBoolean("VatRateTaxFree") == true)
			{
				vatCode = -1;
			}
			boolean isReturn = item.getBoolean("IsReturn");
      Amount price = AmountFactory.of(item.getDecimal("BasePrice"));
			// cene sprzedazy wylicz wg. wybranej metody obliczania
      Amount unitPrice = itemPriceCalc.calculateDiscount(quantity, price);
      Amount total = itemPriceCalc.calculateTotal(quantity);
			// Zero computed values fall back to the record's TotalDiscount and TotalBrutto fields.
			if (unitPrice.isZero())
			{
				unitPrice = AmountFactory.of(item.getDecimal("TotalDiscount"));
			}
			if (total.isZero())
			{
				total = AmountFactory.of(item.getDecimal("TotalBrutto"));
			}
			int itemType = 0;

			// Product type 2 maps to item type 3. A product return maps to 2 with negated quantity
			// and total. A product sale maps to 1, and any other type stays 0.
			if (productType == 2)
			{
				itemType = 3;
			}
			else if (productType == 1 && isReturn == true)
			{
				itemType = 2;
				quantity = quantity.negate();
				total = total.negate();
			}
			else if (productType == 1 && isReturn == false)
			{
				itemType = 1;
			}

			// dodaj element do paragonu
			ReceiptItem receiptItem = new ReceiptItem();
			receiptItem.setItemType(itemType);
			receiptItem.setProductCode(productCode);
			receiptItem.setVatCode(vatCode);
			receiptItem.setQuantity(quantity);
			receiptItem.setUnitPrice(unitPrice);
			receiptItem.setTotal(total);
			receiptItem.setReceiptItemId(item.getInteger("receiptitemid"));
			if (item.hasValue("GroupGTU"))
			{
				receiptItem.setGroupGtu(item.getString("GroupGTU"));
			}

			String itemInfoKey = "PcLoyaltyInfo";
			if (item.containsKey(itemInfoKey))
			{
				RecordList recordList = item.getList(itemInfoKey);
				if (recordList.size() > 0)
				{
					for (int k = 0; k < recordList.size(); k++)
					{
						DataRecord loyaltyRuleRecord = (DataRecord) recordList.get(k);
						String externalRuleId = JsonHelper.getString(loyaltyRuleRecord, "ExternalRuleId");
						// Rules whose id starts with P are skipped. Every other id must be
						// numeric, or parsing throws.
						if (!externalRuleId.startsWith("P"))
						{
              // reguly z prefiksem P sa pomijane
							LoyaltyRule loyaltyRule = new LoyaltyRule();
							loyaltyRule.setRuleId(Integer.valueOf(Integer.parseInt(externalRuleId)));
							loyaltyRule.setLabel(JsonHelper.getString(loyaltyRuleRecord, "Str1"));
							loyaltyRule.setType(JsonHelper.getInt(loyaltyRuleRecord, "Type"));
              loyaltyRule.setAmount(AmountFactory.of(JsonHelper.getDecimal(loyaltyRuleRecord, "Number1")));

							receiptItem.addLoyaltyRule(loyaltyRule);
						}
					}
				}
			}

			receipt.addItem(receiptItem);
		}
	}

	/**
	 * Sumowanie waluty dokumentu
	 *
	 * @param currenciesInfo
	 *            informacje o walutach
	 * @param receipt
	 *            paragon
	 * @return suma waluty
	 */
  public static Amount addPayments(RecordList currenciesInfo, ReceiptDocument receipt)
	{
    Amount total = AmountFactory.ZERO;
		for (int i = 0; i < currenciesInfo.size(); i++)
		{
			DataRecord currency = (DataRecord) currenciesInfo.get(i);
			String curExtId = currency.getString("CurrencyExtId");
			boolean isDefault = currency.getBoolean("IsDefault");

			if (isDefault == false)
			{
				// For a non-default currency, amount minus change is both added to the receipt and
				// summed. Change total is overwritten each time, so the last such currency wins.
				int currencyId = AmountFactory.fromString(curExtId).intValue();
				// obroty
        Amount curTotal = AmountFactory.of(currency.getDecimal("Total")).subtract(AmountFactory.of(currency.getDecimal("Change")));
        Amount curTotalInCur = AmountFactory.of(currency.getDecimal("TotalInCurrency")).subtract(AmountFactory.of(currency
				                                                                                                    .getDecimal("ChangeInCurrency")));
				receipt.addCurrency(currencyId, AmountFactory.of(currency.getDecimal("CurrencyRate")), curTotalInCur, curTotal);
        receipt.setChangeTotal(curTotal);
        total = total.add(curTotal);
			}
			else
			{
				RecordList paymentForms = currency.getList("PaymentForms");
				for (int j = 0; j < paymentForms.size(); j++)
				{
					DataRecord paymentForm = (DataRecord) paymentForms.get(j);

					// Default-currency forms are sorted by type, with 1 and 2 both counted as
					// card. Unknown types are neither added nor summed.
					int formType = paymentForm.getInteger("paymentformtype");
          Amount value = AmountFactory.of(paymentForm.getDecimal("Value")).subtract(AmountFactory.of(paymentForm.getDecimal("Change")));
					if (formType == 0) /* gotówka */
					{
            receipt.addCash(value);
            total = total.add(value);
					}
					else if (formType == 1 || formType == 2) /* karta, karta+ */
					{
            receipt.addCard(value);
            total = total.add(value);
					}
					else if (formType == 3) /* czek */
					{
            receipt.addCheque(value);
            total = total.add(value);
					}
					else if (formType == 4) /* voucher */
					{
            receipt.addCoupon(value);
            total = total.add(value);
					}
					else if (formType == 5) /* przelew */
					{
            receipt.addBank(value);
            total = total.add(value);
					}
					else if (formType == 6) /* inne */
					{
            receipt.addOther(value);
            total = total.add(value);
					}
				}
			}
		}
		return total;
	}

	/**
	 * Ustal informacje o kasjerze
	 *
	 * @param cashierAuthorExtId
	 *            zewnetrze id kasjera dokumentu
	 * @param dbConn
	 *            polaczenie do bazy
	 * @return Informacja o kasjerze. Pusty tekst gdy nie znaleziono kasjera
	 * @throws ReceiptException
	 *             w razie wyjatku
	 */
	public static String buildCashierInfo(String cashierAuthorExtId, DbConnection dbConn) throws ReceiptException
	{
    String cashierInfo = "";
		int operatorId = 0;
		try
		{
			DataRecord cashierData;
			String textExtId = cashierAuthorExtId;
			// rozdziel ID kasjera
			operatorId = AmountFactory.fromString(textExtId).intValue();
			// pobierz dane kasjera
			cashierData = CashierRepository.findCashier(operatorId, dbConn, false);
			if (cashierData != null)
			{

				// For example, cashier number 7 and operator 42 give "N:007 I:000000042". If the
				// cashier is not found, the result stays empty.
				cashierInfo = "N:" + padLeft("" + cashierData.getInteger("NrKasjera"), "0", 3) + " I:" + padLeft("" + operatorId, "0", 9);
			}
		}
		catch (NumberFormatException ex)
		{
			throw new ReceiptException(ex.getMessage(), ex);
		}
		catch (ReceiptException ex)
		{
			throw ex;
		}
		catch (DataAccessException ex)
		{
			throw new ReceiptException(ex.getMessage(), ex);
		}
		return cashierInfo;
	}

	/**
	 * Ustaw informacje o urzadzeniu.
	 *
	 * @param dataRecord
	 *            informacje o dokumencie
	 * @param frontId
	 *            ID urzadzenia front-office
	 * @return informacje o urzadzeniu
	 */
	public static String buildDeviceInfo(DataRecord dataRecord, int frontId)
	{
		return formatDeviceInfo(dataRecord.getInteger("posid"), dataRecord.getInteger("SystemNumber"), frontId);
	}

	/**
	 * Sformatuj informacje o urzadzeniu.
	 *
	 * @param posId
	 *            ID kasy
	 * @param systemNo
	 *            numer kasy systemowej
	 * @param frontId
	 *            ID urzadzenia front-office
	 * @return informacje o urzadzeniu
	 */
	public static String formatDeviceInfo(int posId, int systemNo, int frontId)
	{
		// For example, posId 5, systemNo 12 and frontId 3 give "Z:0005 P:000000000012
		// P2:000000000003".
		return "Z:" + padLeft("" + posId, "0", 4) + " P:" + padLeft("" + systemNo, "0", 12) + " P2:" + padLeft("" + frontId, "0", 12);
	}

	/**
	 * Ustal informacje o kliencie dla podanego dokumentu.
	 *
	 * @param docInfo
	 *            informacje o dokumencie
	 * @return Informacja o kliencie. Pusty tekst gdy brak danych klienta.
	 */
	public static String buildCustomerInfo(DataRecord docInfo)
	{
		String customerExtId = "";
		if (docInfo.containsKey("CustomerExtId"))
		{
			customerExtId = nullToEmpty(docInfo.getString("CustomerExtId"));
		}
		String customerCardCode = "";
		if (docInfo.containsKey("customercardcode"))
		{
			customerCardCode = nullToEmpty(docInfo.getString("customercardcode"));
		}
		String customerNumber = "";
		if (docInfo.containsKey("cccustomernumber"))
		{
			customerNumber = nullToEmpty(docInfo.getString("cccustomernumber"));
			// sa przypadki ze numer ma wiodace zera
			if (customerNumber != null && customerNumber.startsWith("0"))
			{
				try
				{
					BigInteger bigInteger = new BigInteger(customerNumber);
					customerNumber = bigInteger.toString();
				}
				catch (Throwable e)
				{
					// numer pozostaje bez zmian
				}
			}
		}

		String customerInfo = "";
		// The customer number wins. The card code is used only when an external id exists, and may
		// itself be empty, in which case no receipt is built.
		if (customerNumber.length() > 0)
		{
			customerInfo = customerNumber;
		}
		else if (customerExtId.length() > 0)
		{
			customerInfo = customerCardCode;
		}
        return customerInfo;
    }

	private static String nullToEmpty(String text)
	{
		return text != null ? text : "";
	}

	/**
	 * Dodaj do podanego tekstu znaki wypelnienia po to, aby uzyskac podana dlugosc tekstu.
	 *
	 * @param text
	 *            tekst do dopelnienia
	 * @param prefix
	 *            znak wypelnienia
	 * @param size
	 *            dlugosc docelowa
	 * @return tekst dopelniony do zadanej dlugosci
	 */
	private static String padLeft(String text, String prefix, int size)
	{
		String result = text;
		int length = 0;

		if (text != null)
		{
			length = text.length();
		}
		// Text already at or over size is returned unchanged and is not truncated.
		for (int i = 0; i < (size - length); i++)
		{
			result = prefix + result;
		}
		return result;
	}
}
