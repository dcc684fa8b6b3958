/*
 * Creates and saves the records of a replication document. createReplDocument writes a numbered
 * header and a log entry. buildDetailPair writes an outgoing and an incoming item for a product,
 * plus batch records priced from the allocated batches when the product is batch tracked.
 * updateDocumentTotals writes the final totals back to the header row, so the header must exist
 * before items or totals refer to it. createState builds the in-memory ReplDocState whose
 * applyDetails adds up the item pairs, and every database method rethrows any Throwable as an
 * Exception that keeps the message and cause.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.Batch;
import unnamed.BatchAllocationRequest;
import unnamed.BatchMovement;
import unnamed.BatchSupport;
import unnamed.CounterDao;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.Document;
import unnamed.DocumentIdGenerator;
import unnamed.DocumentItem;
import unnamed.DocumentLog;
import unnamed.DocumentNumberFormat;
import unnamed.DocumentNumberFormats;
import unnamed.NamedQueryHelper;
import unnamed.PcmSettings;
import unnamed.PriceMode;
import unnamed.Product;
import unnamed.VatCalculator;

/**
 * Builds replication documents and their items.
 */
class ReplDocumentBuilder {

	/**
	 * Creates the accumulator for the totals of a new replication document.
	 *
	 * @param date - document date
	 * @return document state with an empty header
	 */
	static ReplDocState createState(final DateSource date) {
		// Builds only an in-memory accumulator: nothing is saved and the header gets no id or
		// number here. All three dates come from the same DateSource.
		ReplDocState result = new ReplDocState();
		result.state = 0;
		result.header = new Document();
		result.header.reset();
		result.header.setPricePercent(100);
		result.header.setDocumentDate(date.toDate());
		result.header.setOperationDate(date.toDate());
		result.header.setCreationDate(date.toDate());
		return result;
	}

	/**
	 * Creates and saves the header of a new replication document.
	 *
	 * @param transaction - database connection
	 * @param sourceOrgId - source organisation id
	 * @param warehouseId - warehouse id
	 * @param date - document date
	 * @param groupId - document group
	 * @param userId - user id
	 * @param settings - PCM settings
	 * @param replVersion - replication version, used in the document number when positive
	 * @return replication document
	 * @throws Exception
	 */
	static Document createReplDocument(
			final DbConnection transaction,
			final Integer sourceOrgId,
			final int warehouseId,
			final DateSource date,
			final int groupId,
			final int userId,
			final PcmSettings settings,
			final int replVersion
			) throws Exception {
		try {
			Document doc = new Document();

			doc.reset();
			doc.setMagId(0);
			doc.setPaidAmount(AmountFactory.ZERO);
			doc.setDueAmount(AmountFactory.ZERO);
			doc.setBranchId(warehouseId);
			doc.setPricePercent(100);
			doc.setDocumentDate(date.toDate());
			doc.setOperationDate(date.toDate());
			doc.setCreationDate(date.toDate());

			doc.setPaymentFormId(0);
			doc.setStatus(0);
			doc.setStoreId(0);
			doc.setUserId(userId);

			// Only PriceMode.Brutto sets these flags to 1; any other mode gives 0.
			if (settings.getDetailPriceMode() == PriceMode.Brutto) {
				doc.setDetailGross(1);
			} else {
				doc.setDetailGross(0);
			}
			if (settings.getMagPriceMode() == PriceMode.Brutto) {
				doc.setMagGross(1);
			} else {
				doc.setMagGross(0);
			}

			doc.setOrigin(5);

			doc.setSourceOrgId(sourceOrgId.intValue());
			doc.setExported(0);
			doc.setGroupId(groupId);
			// The id is drawn from the document date on the same connection, before the number is
			// formatted.
			doc.setDocumentId(DocumentIdGenerator.nextId(doc.getDocumentDate(), transaction, false));

			// Counter record 100 for the header magId, set to 0 above, supplies the number format
			// and both counters.
			DataRecord r = CounterDao.readCounter(
					transaction,
					100,
					doc.getMagId(),
					true, false);

			String format = r.getString("format");
			int counter = r.getInt("counter");
			int counterMag = r.getInt("countermag");

			DocumentNumberFormat fmt = DocumentNumberFormats.create();
			fmt.setPrefix("Repl");
			fmt.setCounter(counter);
			fmt.setMagCounter(counterMag);
			fmt.setDate(doc.getDocumentDate());
			// A version of zero or below leaves the number format without a version.
			if (replVersion > 0) {
				fmt.setVersion(replVersion);
			}

			doc.setDocumentNumber(CounterDao.formatNumber(
					format, 
					fmt
					));

			boolean onLine = false;
			// The header is saved with onLine false, while the items in buildDetailPair are saved
			// with onLine true.
			doc.save(onLine, transaction, false);

			// log entry for the new document
			DocumentLog logwr = new DocumentLog();
			logwr.setDocumentId(doc.getDocumentId().intValue());
			logwr.setOperation(17);
			logwr.setDescription("replikacja");
			logwr.write(transaction);

			return doc;
		} catch (Throwable e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Updates the totals and the number of a replication document.
	 * @param transaction
	 * @param docId
	 * @param dNettoAll
	 * @param dPodatekAll
	 * @param dNettoDet
	 * @param dPodatekDet
	 * @param dNettoMag
	 * @param dPodatekMag
	 * @throws Exception 
	 */
	static void updateDocumentTotals(
			final DbConnection transaction,
			final int docId,
			Amount dNettoAll,
			Amount dPodatekAll,
			Amount dNettoDet,
			Amount dPodatekDet,
			Amount dNettoMag,
			Amount dPodatekMag
			) throws Exception {
		try {
			Amount dRazem = AmountFactory.ZERO;

			// The document is loaded only to read its stored number, which the update writes back
			// into NrDok.
			Document doc = Document.load(
					docId,
					transaction, false);

			// Razem covers only the net-price basis, so detail and mag totals do not enter it.
			// Example: 100.00 + 23.00 = 123.00.
			dRazem = dNettoAll.add(dPodatekAll);

			String sQuery;
			// Besides the totals, the update marks the document active and stamps the change time
			// with the server's getdate().
			sQuery = "update Dok set "
				+ "Aktywny=1, Zmiana=getdate(), "
				+ "NettoMag=:dNettoMag, "
				+ "PodatekMag=:dPodatekMag, "
				+ "Netto=:dNetto, "
				+ "Podatek=:dPodatek, "
				+ "NettoDet=:dNettoDet, "
				+ "PodatekDet=:dPodatekDet, "
				+ "Razem = :dRazem, " +
				"NrDok = :dNrDok " +
				"where DokId=:dDokId";

			ArrayList params = NamedQueryHelper.newParams();
			params.add(NamedQueryHelper.param("dDokId", docId));
			params.add(NamedQueryHelper.param("dNrDok", doc.getDocumentNumber()));
			params.add(NamedQueryHelper.param("dNettoMag", dNettoMag));
			params.add(NamedQueryHelper.param("dPodatekMag", dPodatekMag));
			params.add(NamedQueryHelper.param("dNetto", dNettoAll));
			params.add(NamedQueryHelper.param("dPodatek", dPodatekAll));
			params.add(NamedQueryHelper.param("dNettoDet", dNettoDet));
			params.add(NamedQueryHelper.param("dPodatekDet", dPodatekDet));
			params.add(NamedQueryHelper.param("dRazem", dRazem));

			boolean usetran = false;
			NamedQueryHelper.execute(
					transaction,
					sQuery,
					params,
					"", usetran
					);
			
		} catch (Throwable e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Creates the outgoing and the incoming item of a product and, for batch
	 * tracked products, the batch records of the incoming item.
	 *
	 * @param transaction
	 * @param updateParty - when true, batches are allocated for batch tracked products
	 * @param priceType - when true, the batch price is treated as net of the outgoing item
	 *                    and converted through gross to the net of the incoming item
	 * @param doc
	 * @param nrPkt
	 * @param productId
	 * @return both items, or null when the product does not exist
	 * @throws Exception
	 */
	static DocumentItem[] buildDetailPair(
			final DbConnection transaction,
			boolean updateParty,
			boolean priceType,
			Document doc,
			int nrPkt,
			int productId,
			int loyaltyFrom,
			int loyaltyTo,
			Amount dNettoAll,
			Amount dPodatekAll,
			Amount dNettoDet,
			Amount dPodatekDet,
			Amount dNettoMag,
			Amount dPodatekMag,
			Integer someOrgId
			) throws Exception {
		try {
			Product towar = Product.load(
					transaction,
					productId, false, false
					);
			// A missing product returns null before anything is saved.
			if (towar == null) {
				return null;
			}

			// The outgoing item takes line nrPkt and direction 4. Its quantity comes from
			// dPodatekDet, its prices from dPodatekAll rounded to 4 places, and its amount from
			// dNettoAll.
			DocumentItem expFrom = new DocumentItem();
			expFrom.setDocumentId(doc.getDocumentId().intValue());
			expFrom.setProductId(productId);
			expFrom.setLineNo(nrPkt);

			expFrom.setPositionNo(nrPkt);
			expFrom.setQuantity(dPodatekDet);
			expFrom.setPurchasePrice(dPodatekMag);
			expFrom.setPrice(dPodatekAll.round(4));
			expFrom.setPriceAfterDiscount(dPodatekAll.round(4));
			expFrom.setBasePrice(dPodatekAll.round(4));
			// This replaces the purchase price set from dPodatekMag above, so the product's
			// purchase price is the one saved.
			expFrom.setPurchasePrice(towar.getPurchasePrice());

			expFrom.setDiscountAmount(AmountFactory.ZERO);
			expFrom.setDiscountPercent(AmountFactory.ZERO);
			expFrom.setAmount(dNettoAll);
			expFrom.setActive(1);

			expFrom.setOrigin(5);
			expFrom.setMarkup(AmountFactory.ZERO);
			expFrom.setLoyaltyId(loyaltyFrom);
			expFrom.setDirection(4);
			expFrom.setExcise(AmountFactory.ZERO);

			boolean onLine = true;
			expFrom.save(onLine, transaction, false);

			// The incoming item takes the next line, nrPkt + 1, with direction 1, quantity
			// dNettoMag and prices dNettoDet, so each pair uses two line numbers.
			DocumentItem expTo = new DocumentItem();
			expTo.setDocumentId(doc.getDocumentId().intValue());
			expTo.setProductId(productId);
			expTo.setLineNo(nrPkt + 1);
			expTo.setPositionNo(nrPkt + 1);

			expTo.setQuantity(dNettoMag);
			expTo.setPurchasePrice(dPodatekMag);

			expTo.setPrice(dNettoDet.round(4));
			expTo.setPriceAfterDiscount(dNettoDet.round(4));
			expTo.setBasePrice(dNettoDet.round(4));

			expTo.setPurchasePrice(towar.getPurchasePrice());

			expTo.setDiscountAmount(AmountFactory.ZERO);
			expTo.setDiscountPercent(AmountFactory.ZERO);
			expTo.setAmount(dNettoAll);
			expTo.setActive(1);

			expTo.setOrigin(5);
			expTo.setMarkup(AmountFactory.ZERO);
			expTo.setLoyaltyId(loyaltyTo);
			expTo.setDirection(1);
			expTo.setExcise(AmountFactory.ZERO);

			onLine = true;
			expTo.save(onLine, transaction, false);

			// Both items are saved before this point because the batch check and the batch records
			// read their item ids. Without updateParty, or for products that are not batch
			// tracked, the items keep the prices taken from the arguments.
			if (updateParty && BatchSupport.isBatchTracked(transaction,
					expFrom.getItemId(), false)) {
				// Allocation asks for the whole outgoing quantity as a new batch, without removing
				// products, tagged with the document number and someOrgId.
				BatchAllocationRequest f = new BatchAllocationRequest();
				f.item = expFrom;
				f.quantity = expFrom.getQuantity();
				f.batchNumber = "";
				f.magId = doc.getMagId();
				f.storeId = doc.getStoreId();
				f.newBatch = true;
				f.documentNumber = doc.getDocumentNumber();

				f.sourceOrgId = someOrgId;

				f.removeProducts = false;

				ArrayList rows = BatchMovement.allocate(
						transaction, f, false
						);

				// total quantity of all batches, used to average the prices
				Amount iloscRozMulti = AmountFactory.ZERO; 

				Amount dDetNetto = AmountFactory.ZERO; // netto detail
				Amount dDetPodatek = AmountFactory.ZERO; // podatek detail				

				Amount dMagNetto = AmountFactory.ZERO; // netto mag
				Amount dMagPodatek = AmountFactory.ZERO; // podatek mag				

				Amount nettoTemp;

				for (int j = 0; j < rows.size(); j++) {
					DataRecord dproc = (DataRecord) rows.get(j);

					// Rows not marked NowaPartia count as negative, so the summed quantity nets
					// new batches against taken ones.
					Amount iloscRoz = AmountFactory.of(dproc.getValue("IloscRozPrt"));
					
					boolean isNowaPartia = dproc.getBoolean("NowaPartia");
					if (!isNowaPartia) {
						iloscRoz = iloscRoz.negate(); 
					}					
					
					Amount cena = AmountFactory.of(dproc.getValue("Cena"));
					Amount upCena = AmountFactory.ZERO;

					iloscRozMulti = iloscRozMulti.add(iloscRoz);

					// Here the batch price is net at the outgoing item's rate. Gross is rounded to
					// 2 places and turned back to net at the incoming item's rate. Example with
					// 23% on both items: price 10.00 gives gross 12.30 and net 10.0000, and for
					// quantity 2 mag net is 20.00 and mag VAT 24.60 - 20.00 = 4.60.
					if (priceType) {
						Amount cenaBrutto = VatCalculator.grossFromNet(expFrom.getVatRate(), cena).round(2);
						Amount cenaTo = VatCalculator.netFromGross(expTo.getVatRate(), cenaBrutto).round(4);

						Amount magNetto = iloscRoz.multiply(cena.round(4)).round(6);
						Amount magPodatek = iloscRoz.multiply(cenaBrutto.round(4)).round(6).subtract(magNetto);

						Amount detNetto = iloscRoz.multiply(cenaTo.round(4)).round(6);
						Amount detPodat = iloscRoz.multiply(cenaBrutto.round(4)).round(6).subtract(detNetto);

						dMagNetto = dMagNetto.add(magNetto);
						dMagPodatek = dMagPodatek.add(magPodatek);

						dDetNetto = dDetNetto.add(detNetto);
						dDetPodatek = dDetPodatek.add(detPodat);

						nettoTemp = cenaTo;
					} else {
						Amount magNetto = iloscRoz.multiply(cena.round(4)).round(6);
						Amount magPodatek = VatCalculator.vatFromNet(expFrom.getVatRate(), magNetto);

						dMagNetto = dMagNetto.add(magNetto);
						dMagPodatek = dMagPodatek.add(magPodatek);  

						// Detail net follows the running mag net total, so after the loop both
						// nets are equal and only the detail VAT, taken at the incoming item's
						// rate, differs.
						dDetNetto = dMagNetto;						
						dDetPodatek = dDetPodatek.add(VatCalculator.vatFromNet(expTo.getVatRate(), magNetto));

						nettoTemp = cena;
					}

					// Batch number and expiry stay null when the row lacks the field or holds null
					// in it.
					String nrpartii = null;
					if (dproc.hasField("NrPartii") && dproc.getObject("NrPartii") != null) {
						nrpartii = dproc.getString("NrPartii");
					}

					DateSource datawazn = null;
					if (dproc.hasField("DataWazn") && dproc.getObject("DataWazn") != null) {
						datawazn = DateUtils.toDateSource(dproc.getDate("DataWazn"));
					}

					// The sequence number is one above the highest recorded for the incoming item.
					int nextRow = Batch.maxSequence(transaction, expTo.getItemId(), false) + 1;

					// The sequence is re-read on each pass after the previous batch was saved, so
					// the rows get consecutive numbers. The new batch starts with its whole
					// quantity remaining and is priced at the row's incoming net price, cenaTo or
					// cena.
					Batch expTo2 = new Batch();
					expTo2.setCreated(DateUtils.now().toDate());
					expTo2.setExpiryDate(datawazn);
					expTo2.setQuantity(iloscRoz);
					expTo2.setRemaining(iloscRoz);
					expTo2.setStoreId(Integer.valueOf(doc.getStoreId()));
					expTo2.setItemId(Integer.valueOf(expTo.getItemId()));
					expTo2.setMagId(Integer.valueOf(doc.getMagId()));
					expTo2.setDocumentNumber(doc.getDocumentNumber());
					expTo2.setBatchNumber(nrpartii);
					expTo2.setTypeId(Integer.valueOf(1));
					expTo2.setSequenceNo(Integer.valueOf(nextRow));
					expTo2.setPrice(nettoTemp);
					expTo2.setVatRate(expTo.getVatRate());
					onLine = true;
					expTo2.save(onLine, transaction, false);

					// The movement links the saved batch, by its id and sequence, to the incoming
					// item's record id and to the document.
					BatchMovement dMPoz = new BatchMovement();
					dMPoz.setQuantity(iloscRoz);
					dMPoz.setTypeId(Integer.valueOf(1));
					dMPoz.setDocumentId(doc.getDocumentId());
					dMPoz.setItemId(Integer.valueOf(expTo.getRecordId()));
					dMPoz.setBatchId(expTo2.getId());
					dMPoz.setSequenceNo(expTo2.getSequenceNo());
					dMPoz.setValidUntil((DateSource) null);
					onLine = true;
					dMPoz.save(onLine, transaction, false);
				}

				// With a zero total quantity, from no rows or rows that cancel out, no division
				// happens and the items keep their argument prices. Example: 2 at 10.00 and 3 at
				// 12.00 give 56.00 / 5 = 11.2000.
				if (!iloscRozMulti.isZero()) {
					// average prices over all batches
					Amount cenaFrom = dMagNetto.divide(iloscRozMulti, 4);
					Amount cenaTo = dDetNetto.divide(iloscRozMulti, 4);
					
					// The averaged price also becomes the purchase price, and each item is saved a
					// second time with its totals.
					expFrom.setPrice(cenaFrom);
					expFrom.setPriceAfterDiscount(cenaFrom);
					expFrom.setBasePrice(cenaFrom);
					expFrom.setPurchasePrice(cenaFrom);
					expFrom.setNetTotal(dMagNetto);
					expFrom.setVatTotal(dMagPodatek);
					onLine = true;
					expFrom.save(onLine, transaction, false);

					expTo.setPrice(cenaTo);
					expTo.setPriceAfterDiscount(cenaTo);
					expTo.setBasePrice(cenaTo);
					expTo.setPurchasePrice(cenaTo);
					expTo.setNetTotal(dDetNetto);
					expTo.setVatTotal(dDetPodatek);
					onLine = true;
					expTo.save(onLine, transaction, false);				
				}
			}

			// Index 0 holds the outgoing item and index 1 the incoming one; when the pair is
			// passed to ReplDocState.applyDetails, index 0 is subtracted and index 1 added.
			DocumentItem[] res = new DocumentItem[2];

			res[0] = expFrom;
			res[1] = expTo;

			return res;
		} catch (Throwable e) {
			throw new Exception(e.getMessage(), e);
		}
	}
}
