/*
 * Turns raw item records into invoice lines and pairs each document entry with one of those lines.
 * loadItems converts each record into an InvoiceLine and stores it, with receipt reference data,
 * in the lines list. The InvoiceLine holds net prices, a VAT code, a discount fraction, totals and
 * an optional cost. matchItems then walks the entries given through setItems and pairs each with a
 * line by receipt identifiers. When that does not use every line, it redoes the pairing by product
 * and returned quantity in buildCorrectedItems. usedPositions is shared by that second pass and
 * findMatchingLine and is never cleared, so marks from one run remain for any later call;
 * findMatchingLine also needs setCorrectedItems to have supplied lines for the product.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Zadaniem tej klasy jest stworzenie pozycji do DocItems na podstawie zbioru parametrow DocParams i mozliwego
 * powiazania z elementami tablicy paragon.
 * 
 */
class InvoiceItemBuilder
{
	/**
	 * Pozycje Doc Items dokumentu
	 */
	private List<ReceiptLine> items = new ArrayList<ReceiptLine>();

	/**
	 * Pozycje dokumentu
	 */
	private List<ReceiptLine> lines = new ArrayList<ReceiptLine>();

	/**
	 * Lista indeksow pozycji ktore zostaly juz wykorzystane przy tworzeniu pozycji.
	 */
	private Set<Integer> usedPositions = new HashSet<Integer>();

	/**
	 * Liste pozycji skorygowanych
	 */
	private List<ReceiptLine> correctedItems = new ArrayList<ReceiptLine>();

	/**
	 * Returns the live entry list given to setItems, not a copy, so changes made through it are
	 * seen by matchItems.
	 */
	List<ReceiptLine> getItems()
	{
		return items;
	}

	/**
	 * Uzupelnij liste pozycji dokumentu podanymi parametrami DocParams.
	 * 
	 * @param items
	 *            pozycje doc items
	 * @param priceOverrides
	 *            nadpisanie cen
	 * @param productPrices
	 *            netto ceny produktow
	 * @throws ReceiptException
	 *             w razie wyjatku
	 */
	void loadItems(RecordList items, ProductContext productHelper, Map<Integer, Amount> priceOverrides, HashMap<Integer, Amount> productPrices, DbConnection dbConn)
			throws ReceiptException
	{
		// The parameter items shadows the field of that name: records read here go into lines,
		// while the field holds the entries matched later.
		for (int i = 0; i < items.size(); i++)
		{
			DataRecord item = (DataRecord) items.get(i);

			// product id is the linked product
			int productId = productHelper.getProductResolver().findProductId(item.getString("ProductExtId"));
			int productType = new ProductTypeMapper(item.getInteger("ProductType")).getProductType();
			ReceiptLine docItem = new ReceiptLine();
			InvoiceLine line = new InvoiceLine();

			line.setLineNo(i + 1);
			// The product id holds the resolved product, which the matching by product compares;
			// seq numbers the line, by which used lines are marked.
			line.setProductId(productId);
			line.setSeq(i + 1);
			line.setCalculationMethod(InvoiceType.metJakFaktura.getCode());
			line.setPriceType(1); // to bedzie cena sprzedazy
			line.setFifoPrice(AmountFactory.ZERO); // nie bedzie cena fifo
			line.setRwaPrice(AmountFactory.ZERO); // nie bedzie cena rwa
			line.setLinkedProductId(productId);
			line.setProductType(productType);

      Amount priceBasis = AmountFactory.of(item.getDecimal("BasePrice"));
      Amount priceSale = AmountFactory.of(item.getDecimal("Price"));
			boolean isOverriden = false;
			Amount priceOverride = null;

      // An override is looked up by the 0-based record index, not the line number, and replaces
      // both the base and the sale price; a null map means no overrides.
      if (priceOverrides != null) {
        priceOverride = priceOverrides.get(i);
			}
			if (priceOverride != null)
			{
        priceBasis = AmountFactory.copyOf(priceOverride);
        priceSale = AmountFactory.copyOf(priceOverride);

				isOverriden = true;
			}

      Amount quantity = AmountFactory.of(item.getDecimal("Quantity"));
			// Ilosc
			boolean isReturn = item.getBoolean("isReturn");
			// A return stores its quantity only as the returned quantity, which is the value
			// findMatchingLine compares.
			if (isReturn)
			{
				line.setReturnedQuantity(quantity);
			}
			else
			{
				line.setQuantity(quantity);
			}

			// kod stawki vat
			boolean isVatFree = item.getBoolean("VatRateTaxFree");
			BigDecimal vatRate = item.getDecimal("VatRateValue");

			TaxRateType vatRateType = TaxCalculator.resolveRateType(isVatFree, vatRate);
      // Prices are converted to net by the rate type resolved from the tax-free flag and the rate
      // value.
      line.setBasePrice(AmountFactory.of(TaxCalculator.toNet(vatRateType, vatRate, priceBasis.toBigDecimal())));
      line.setSalePrice(AmountFactory.of(TaxCalculator.toNet(vatRateType, vatRate, priceSale.toBigDecimal())));

			int vatCode = 0;
			// Tax-free and technical-zero types get fixed negative codes; any other rate is moved
			// two places right and truncated, e.g. a rate value of 23 gives 2300 and 0.23 gives
			// 23.
			switch (vatRateType)
			{
				case ssvZeroTechniczne:
					vatCode = -3;
					break;
				case ssvTaxFree:
					vatCode = -1;
					break;
				default:
					vatCode = AmountFactory.of(vatRate).movePointRight(2).intValue();
					break;
			}

			line.setVatCode(vatCode);

			// Rabat na pozycji w procentach
			Amount calcDiscountPrc = AmountFactory.ZERO;
			// The discount is kept as a fraction of the price: type 1 divides a percent by 100,
			// e.g. 15 gives 0.15; any type other than 1 or 2 leaves zero.
			switch (item.getInteger("discounttype"))
			{
				case 1:
					// Rabat jest podawany jako procent, mamy go wiec od razu
					calcDiscountPrc = AmountFactory.of(item.getDecimal("DiscountValue")).divide(AmountFactory.HUNDRED, 4);
					break;
				case 2:
          Amount totalBrutto = AmountFactory.of(item.getDecimal("TotalBrutto"));
          Amount discount = AmountFactory.of(item.getDecimal("DiscountValue"));
					// With a zero brutto, discount / (brutto + discount) would give 1 for any
					// nonzero discount and divide by zero for none, so the value is read as a
					// percent instead; otherwise brutto 90 and discount 10 give 10 / 100 = 0.1.
					if (totalBrutto.isZero())
					{
						calcDiscountPrc = discount.divide(AmountFactory.HUNDRED, 4);
					}
					else
					{
						// Rabat jest podawany jako kwota musimy go wyliczyc. Z def. akceptuje 4 miejsca po przecinku.
						// rabatCalc = rabat / (brutto + rabat)
						calcDiscountPrc = discount.divide(totalBrutto.add(discount), 4);
					}
					break;
				default:
					break;
			}

			// wartosc pozycji
      Amount netTotal = AmountFactory.ZERO;
      Amount total = AmountFactory.ZERO;
			// With an override the unit price is the net override less the discount fraction, e.g.
			// net 100 and 0.1 give 90, and the total is 180 for quantity 2; otherwise the net of
			// TotalBrutto is the total and is split per unit, while a zero quantity leaves both
			// zero.
			if (isOverriden)
			{
        Amount priceCalced = AmountFactory.of(TaxCalculator.toNet(vatRateType, vatRate, priceSale.toBigDecimal()));
        netTotal = priceCalced.subtract(calcDiscountPrc.multiply(priceCalced)).round(4);
        total = netTotal.multiply(quantity).round(4);
			}
			else if (quantity.isZero() == false)
			{
        Amount priceBruttoCalced = AmountFactory.of(TaxCalculator.toNet(vatRateType, vatRate, item.getDecimal("TotalBrutto")));
				netTotal = priceBruttoCalced.divide(quantity, 4);
				total = priceBruttoCalced;
			}

			// A zero unit price falls back to BasePrice, discounted and rounded to 2 places before
			// the net conversion; the total is not recomputed here, so it can stay zero.
			if (netTotal.isZero())
			{
        Amount calcPriceBrutto = AmountFactory.of(item.getDecimal("BasePrice"));
				if (calcDiscountPrc.isZero() == false)
				{
					calcPriceBrutto = calcPriceBrutto.multiply(AmountFactory.ONE.subtract(calcDiscountPrc)).round(2);
				}
				netTotal = AmountFactory.of(TaxCalculator.toNet(vatRateType, vatRate, calcPriceBrutto.toBigDecimal()));
			}

			// Only returns of product type 1 get a negative total; a return of any other type
			// keeps a positive one.
			if (isReturn && productType == 1) // produkt
			{
				total = total.negate();
			}

			line.setDiscountPercent(calcDiscountPrc);
			line.setUnitPrice(netTotal);
			line.setTotal(total);
			line.setListPrice(AmountFactory.of(TaxCalculator.toNet(vatRateType, vatRate, item.getDecimal("BasePrice"))));

			// A given price map must hold an entry for every resolved product id; the net cost is
			// that price times quantity rounded to 2 places, and the gross cost comes from it with
			// the same rate type.
			if (productPrices != null)
			{
        Amount productPrice = productPrices.get(productId).multiply(quantity).round(2);
        Amount productTotal = TaxCalculator.toGross(vatRateType, AmountFactory.of(vatRate), productPrice);
				line.setCostNet(productPrice);
				line.setCostGross(productTotal);
			}

			// The plain reference record wins when both exist and sets prefix D and the receipt
			// item id; the extended one supplies its own prefix and leaves the item id at 0.
			if (item.containsKey("ReceiptItemRelatedInfo") || item.containsKey("ReceiptItemRelatedInfoExt"))
			{
				String receiptExtentionPrefix = null, externalReceiptId = null;
				String externalItemId = null, externalNr = null, externalDate = null;
        Integer systemNumber = null, posNumber = null, receiptItemId = 0;
				DataRecord relatedInfo = null;

				if (item.containsKey("ReceiptItemRelatedInfo"))
				{
					receiptExtentionPrefix = "D";
					relatedInfo = item.getRecord("ReceiptItemRelatedInfo");
					if (relatedInfo.containsKey("ReceiptItemId"))
					{
						receiptItemId = relatedInfo.getInteger("ReceiptItemId");
					}
				}
				else
				{
					relatedInfo = item.getRecord("ReceiptItemRelatedInfoExt");
					receiptExtentionPrefix = relatedInfo.getString("ReceiptExternalTablePrefix");
				}

				externalReceiptId = relatedInfo.getString("ReceiptExternalId");
				externalItemId = relatedInfo.getString("ReceiptItemExternalId");
				externalNr = relatedInfo.getString("ReceiptNr");
				externalDate = relatedInfo.getString("ReceiptDateStr");
				systemNumber = relatedInfo.getInteger("ReceiptSystemNumber");
				posNumber = relatedInfo.getInteger("ReceiptPrinterNumber");

				// Ids with a P on both sides are stripped, and the number text becomes the product
				// name found for the numeric id. Any exception, including one from a null id, is
				// printed and swallowed, so values keep the state they reached, e.g. stripped ids
				// with the original number.
				try
				{
					if (externalReceiptId.startsWith("P") && externalItemId.startsWith("P"))
					{
						// Identyfikatory z prefiksem P: ustawiamy prefiks P i usuwamy go z identyfikatorow.
						// Zmieniam prefiks
						receiptExtentionPrefix = "P";
						// Usuwam prefiks z identyfikatorow
						externalReceiptId = externalReceiptId.substring(1);
						externalItemId = externalItemId.substring(1);
						// W tekscie powinien byc numer, nie id.
						externalNr = ProductRepository.findProduct(dbConn, Integer.parseInt(externalReceiptId), false).getName();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				String receiptInfoTag = ReceiptTextFormatter.formatLine(receiptExtentionPrefix, externalReceiptId, externalItemId, externalNr, externalDate, systemNumber, posNumber, receiptItemId);

				if (item.hasValue("GroupGTU"))
				{
					docItem.groupGtu = item.getString("GroupGTU");
				}

				docItem.description = receiptInfoTag;
				docItem.systemNumber = systemNumber;
				docItem.receiptItemId = receiptItemId;
				// Only when both ids are non-empty are they parsed into the integer fields
				// matchItems compares; a non-numeric id here throws NumberFormatException out of
				// loadItems.
				if (externalReceiptId.length() > 0 && externalItemId.length() > 0)
				{
					docItem.externalReceiptId = Integer.parseInt(externalReceiptId);
					docItem.externalItemId = Integer.parseInt(externalItemId);
				}
			}

			// Every record yields a line; without reference data its external ids, system number
			// and receipt item id stay 0.
			docItem.line = line;
			lines.add(docItem);
		}
	}

  /**
   * Uzupelnij pozycje pozycjami faktury a dane zwiazane z opisami paragonow.
   *
   * @return lista uzupelnionych danych ReceiptLine
   * @throws DataAccessException
   *            w razie wyjatku
   */
	ArrayList<ReceiptLine> matchItems() throws DataAccessException
	{
		int linesWithDescription = 0;
		ArrayList<ReceiptLine> linesWithExtra = new ArrayList<ReceiptLine>();
		ReceiptLine line = null;
		ReceiptLine result = null;
		InvoiceLine source = null;
		InvoiceLine desc = null;

		// Lines are scanned in order and the first hit wins. An entry with no external receipt id
		// matches on an equal system number plus a positive, equal receipt item id; any other
		// entry matches on both external ids.
		for (int i = 0; i < items.size(); i++)
		{
			result = new ReceiptLine();
			desc = null;

			line = items.get(i);
			source = line.line;

			for (int j = 0; j < lines.size(); j++)
			{
				ReceiptLine rLine = lines.get(j);
				if (line.externalReceiptId == 0)
				{
					if (line.systemNumber == rLine.systemNumber)
					{
						if ((line.receiptItemId > 0) && (line.receiptItemId == rLine.receiptItemId))
						{
							desc = rLine.line.copy();
							if (rLine.description != null)
							{
								result.description = new String(rLine.description);
							}
							if (rLine.groupGtu != null)
							{
								result.groupGtu = new String(rLine.groupGtu);
							}
							linesWithDescription++;
							break;
						}
					}
				}
				else
				{
					if ((line.externalReceiptId == rLine.externalReceiptId) && (line.externalItemId == rLine.externalItemId))
					{
						desc = rLine.line.copy();
						if (rLine.description != null)
						{
							result.description = new String(rLine.description);
						}
						if (rLine.groupGtu != null)
						{
							result.groupGtu = new String(rLine.groupGtu);
						}
						linesWithDescription++;
						break;
					}
				}
			}

			// An unmatched entry keeps a copy of its own line, description and GTU group, so this
			// pass yields one line per entry.
			if (desc == null)
			{
				desc = source.copy();
				if (line.description != null)
				{
					result.description = new String(line.description);
				}
				if (line.groupGtu != null)
				{
					result.groupGtu = new String(line.groupGtu);
				}
			}

			// Whatever line is chosen, prices and discount come from the entry, and the total is
			// recomputed from the chosen line's quantity, e.g. 3 at 12.5 gives 37.5; numbering
			// restarts at 1 and the document id is zeroed.
			desc.setSalePrice(source.getSalePrice());
			desc.setUnitPrice(source.getUnitPrice());
			desc.setDiscountPercent(source.getDiscountPercent());

			desc.setTotal(desc.getQuantity().multiply(desc.getUnitPrice()).round(4));
			desc.setLineNo((i + 1));
			desc.setSeq((i + 1));
			desc.setDocumentId(0);
			result.line = desc;
			linesWithExtra.add(result);
		}

		// Any count of matched entries other than the number of loaded lines, e.g. two of three,
		// discards this pass and uses buildCorrectedItems instead.
		if(linesWithDescription != lines.size())
		{
			linesWithExtra = buildCorrectedItems();
		}
		return linesWithExtra;
	}

	/**
	 * Zbuduj pozycje paragonu odwolujace sie do innych paragonow.<br>
	 *
	 * @return lista uzupelnionych danych ReceiptLine
	 * @throws DataAccessException
	 *            w razie wyjatku
	 */
	private ArrayList<ReceiptLine> buildCorrectedItems() throws DataAccessException
	{
		ArrayList<ReceiptLine> linesWithExtra = new ArrayList<ReceiptLine>();
		ReceiptLine result = null;
		InvoiceLine source = null;
		InvoiceLine desc = null;

		// Unlike matchItems, this pass copies no GTU group and drops any entry for which no line
		// is found.
		for (int i = 0; i < items.size(); i++)
		{
			boolean onlyOneMatched = true;
			result = new ReceiptLine();
			desc = null;

			source = items.get(i).line;
			int productId = source.getProductId();
			int resultCount =  countLinesByProduct(productId);
			// With no unused line for the product the entry's own line is kept, and its seq is not
			// marked because it is not a loaded line.
			if (resultCount == 0) // nie mamy paragonow dla produktu
			{
				desc = source.copy();
				if (items.get(i).description != null)
				{
					result.description = new String(items.get(i).description);
				}
				onlyOneMatched = false;
			}
			else if (resultCount == 1)
			{
				// With one unused line and one entry for the product, that line is taken directly;
				// the loop has no break, but only one line can pass its test.
				if (countItemsByProduct(productId) == 1) // jedna pozycja dokumentu dla produktu, powiazanie po ilosciach pomijamy
				{
					// Szukmy pozycji paragonow
					for (ReceiptLine line : lines)
					{
						if (line.line.getProductId() == productId && isUsedLine(line.line.getSeq()) == false)
						{
							desc = line.line.copy();
							if (line.description != null)
							{
								result.description = new String(line.description);
							}
						}
					}
				}
				else  // dla wielu pozycji sprawdzamy powiazanie wg. ilosci
				{
					// Several entries for the product need the quantity match even though only one
					// unused line remains.
					ReceiptLine line = findMatchingLine(source);
					if (line != null)
					{
						desc = line.line.copy();
						if (line.description != null)
						{
							result.description = new String(line.description);
						}
					}
				}
			}
			else // wiele linii paragonow dla produktu => powiazuj po ilosciach
			{
				ReceiptLine line = findMatchingLine(source);
				if (line != null)
				{
					desc = line.line.copy();
					if (line.description != null)
					{
						result.description = new String(line.description);
					}
				}
			}

			// The seq is marked before it is overwritten with the entry position, so usedPositions
			// holds loaded line numbers; swapping these steps would mark entry positions instead.
			if (desc != null)
			{
				if (onlyOneMatched)
				{
					markUsedLine(desc.getSeq());
				}
				desc.setSalePrice(source.getSalePrice());
				desc.setUnitPrice(source.getUnitPrice());
				desc.setDiscountPercent(source.getDiscountPercent());

				desc.setTotal(desc.getQuantity().multiply(desc.getUnitPrice()).round(4));
				desc.setLineNo((i + 1));
				desc.setSeq((i + 1));
				desc.setDocumentId(0);
				result.line = desc;
				linesWithExtra.add(result);
			}
		}
		return linesWithExtra;
	}


	/**
	 * Entries to match; they must be set before matchItems, which reads them by position.
	 */
	void setItems(List<ReceiptLine> items)
	{
		this.items = items;
	}

	/**
	 * Corrected lines are read only by findMatchingLine, which throws for a product that has none
	 * here.
	 */
	void setCorrectedItems(List<ReceiptLine> correctedItems)
	{
		this.correctedItems = correctedItems;
	}

	private int countItemsByProduct(int productId)
	{
		int count = 0;

		for (ReceiptLine itemsLine : items)
		{
			if (itemsLine.line.getProductId() == productId)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts only lines not yet bound, so the count falls as buildCorrectedItems marks lines.
	 */
	private int countLinesByProduct(int productId)
	{
		int count = 0;

		for (ReceiptLine line : lines)
		{
			if (line.line.getProductId() == productId && isUsedLine(line.line.getSeq()) == false)
			{
				count++;
			}
		}
		return count;
	}

	private List<ReceiptLine> filterByProduct(int productId, List<ReceiptLine> lines)
	{
		List<ReceiptLine> filteredLines = new ArrayList<ReceiptLine>();
		for (ReceiptLine line : lines)
		{
			if (line.line.getProductId() == productId)
			{
				filteredLines.add(line);
			}
		}
		return filteredLines;
	}

	/**
	 * Dodanie nr linii paragonu do listy uzytych paragonow
	 *
	 * @param seq
	 *            numer linii pragonu
	 */
	private void markUsedLine(int seq)
	{
		usedPositions.add(seq);
	}

	/**
	 * Sprawdzenie czy linia paragonu (jej Seq) jest juz uzyty do powiazania
	 *
	 * @param seq
	 *            numer linii pragonu
	 * @return true - gdy juz wykorzystany do wiazania pozycji, false - w przeciwnym wypadku
	 */
	private boolean isUsedLine(int seq)
	{
		return usedPositions.contains(seq);
	}

	private ReceiptLine findMatchingLine(InvoiceLine source) throws DataAccessException
	{
		ReceiptLine receiptLine = null;
		// przefiltruj paragony i korekty wg. produktu
		List<ReceiptLine> rLines = filterByProduct(source.getProductId(), lines);
		List<ReceiptLine> cLines = filterByProduct(source.getProductId(), correctedItems);
		if ((rLines.size() == 0) || (cLines.size() == 0))
		{
			throw new DataAccessException(String.format(
					"Pozycje faktury korygującej. Ilość pozycji korekty i zwrotów " + "dla towaru towid = %d jest równa 0.", source.getProductId()));
		}
		// A single line for the product is returned without checking whether it is already used.
		if (rLines.size() == 1)
		{
			return rLines.get(0);
		}
		else
		{
			List<ReceiptLine> matchedLines = new ArrayList<ReceiptLine>();
			// A line matches when its returned quantity plus that of some corrected line equals
			// the entry's at 4 places. For example, returns 2 and 3 against a corrected 3 and an
			// entry of 5 pick the line with 2. A line matching several corrected lines is listed
			// once per match.
			for (ReceiptLine rLine : rLines)
			{
				for (ReceiptLine cLine : cLines)
				{
					Amount rQuantity = rLine.line.getReturnedQuantity();
					Amount cQuantity = cLine.line.getReturnedQuantity();
					Amount fQuantity = source.getReturnedQuantity();

					if (rQuantity.add(cQuantity).round(4).compareTo(fQuantity.round(4)) == 0)
					{
						receiptLine = new ReceiptLine();
						receiptLine.line = rLine.line;
						receiptLine.description = rLine.description;
						matchedLines.add(receiptLine);
					}
				}
			}
			// No pair means a printed notice and null, which leaves the entry out of the result.
			if (matchedLines.size() == 0)
			{
				System.out.println(String.format("Pozycje faktury korygującej. Brak powiązania po ilości. Towar towid = %d, kolejność = %d.",
				                                 source.getProductId(), source.getSeq()));
				return null;
			}
			if (matchedLines.size() == 1)
			{
				return matchedLines.get(0);
			}
			else
			{
				// Among several matches the first unused one wins; if all are used, control falls
				// through to the exception below.
				for (ReceiptLine mLine : matchedLines)
				{
					if (usedPositions.contains(mLine.line.getSeq()) == false)
					{
						return mLine;
					}
				}
			}
		}
		throw new DataAccessException(String.format("Pozycje faktury korygującej. Nie udało się powiązać po ilości. " + "Towar towid = %d, kolejność = %d.",
		                                            source.getProductId(), source.getSeq()));
	}
}
