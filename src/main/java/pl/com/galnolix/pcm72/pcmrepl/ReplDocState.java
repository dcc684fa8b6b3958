/*
 * Accumulates the totals of a replication document from item pairs. applyDetails works out net and
 * VAT amounts for each item on three price bases: net, mag and detail prices. It subtracts the
 * first item and adds the rest, then adds the results both to the header and to per-VAT-rate
 * summaries kept in rowsById. The header must be set before the first call;
 * ReplDocumentBuilder.createState does this.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import java.util.HashMap;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.Document;
import unnamed.DocumentItem;
import unnamed.VatCalculator;
import unnamed.VatSummary;

class ReplDocState {
	
	Document	header; 
	int state;
	/**
	 * Summaries keyed by the item VAT rate. An entry is created with zero totals on the first item
	 * of a rate and kept across calls, so repeated calls keep adding to it.
	 */
	private HashMap<Integer, VatSummary> rowsById = new HashMap<>();

	
	/**
	 * documentStatus 0 rounds VAT per unit before multiplying by quantity; any other value takes
	 * VAT from the rounded line total. detailStatus 0 uses the detail price as net; any other
	 * value turns it into gross first and takes net back out of that gross.
	 */
	void applyDetails(DocumentItem[] details, int documentStatus, int detailStatus) {
		
		for (int i = 0; i < details.length; i ++) {			
			
			DocumentItem spos = details[i];
			
			// the first item is subtracted, the second one added
			Amount multiplier = AmountFactory.ONE;
			
			// Index 0 gets -1 and every later index keeps +1, so with more than two items all
			// items after the first are added.
			if (i == 0) {
				multiplier = multiplier.negate();
			}  					
			
			Amount val3 =  AmountFactory.ZERO;
			Amount val5 =  AmountFactory.ZERO;
			Amount val6 =  AmountFactory.ZERO;
			Amount val7 =  AmountFactory.ZERO;
			Amount val8 =  AmountFactory.ZERO;
			Amount val9 =  AmountFactory.ZERO;
			Amount val10 = AmountFactory.ONE;
			
			// The rate is scaled by 10^-4, so a rate of 2300 gives val9 0.2300 and val10 1.2300.
			// With a zero or negative rate VAT stays zero and val10 stays 1.
			if (spos.getVatRate() > 0) {
				// val9: VAT rate as a fraction, val10: 1 + VAT rate
				val9 = AmountFactory.of(spos.getVatRate()).scaleByPowerOfTen(-4);
				val10 = AmountFactory.of(spos.getVatRate()).scaleByPowerOfTen(-4).add(AmountFactory.ONE);
			}
			
			Amount val1;
			Amount val2;
			Amount val3a;
			Amount val4;
			
			if (documentStatus == 0) {
				// netto doc
				
				val1 = spos.getNetPrice().round(2).multiply(spos.getQuantity()).round(2);			
				// Unit VAT is rounded to 2 places before the quantity is applied. Example: net
				// 10.00, val9 0.23, quantity 3 gives 2.30 × 3 = 6.90.
				val2 = val9.multiply(spos.getNetPrice().round(2)).round(2).multiply(spos.getQuantity()).round(2);
				val3a = val9.multiply(spos.getMagPrice().round(2)).round(2).multiply(spos.getQuantity()).round(2);
				
				if (detailStatus == 0) {
					// netto detail
					
					val4 = spos.getDetailPrice().round(2).multiply(spos.getQuantity()).round(2);			
					val3 = val9.multiply(spos.getDetailPrice().round(2)).round(2).multiply(spos.getQuantity()).round(2);
				} else {
					// brutto detail 
					
					Amount val4Temp = val10.multiply(spos.getDetailPrice()).round(2);
					// The gross unit price is rounded first and its VAT part is taken and rounded.
					// Both then scale by quantity, and net detail is the gross total less that
					// VAT, so net plus VAT equals the rounded gross total.
					Amount val4a = VatCalculator.vatFromGross(
							spos.getVatRate(),
							val4Temp
							).round(2);
					
					val4Temp = val4Temp.multiply(spos.getQuantity()).round(2);
					val3 = val4a.multiply(spos.getQuantity()).round(2); 
					val4 = val4Temp.subtract(val3);
				}
			} else {
				// brutto doc
				
				val1 = spos.getNetPrice().round(2).multiply(spos.getQuantity()).round(2);
				// VAT is taken once from the rounded line total rather than per unit.
				val2 = val9.multiply(val1).round(2);
				Amount val3Temp =  spos.getMagPrice().round(2).multiply(spos.getQuantity()).round(2);
				val3a = val9.multiply(val3Temp).round(2);
				
				if (detailStatus == 0) {
					// netto detail 
					
					val4 = spos.getDetailPrice().round(2).multiply(spos.getQuantity()).round(2);
					val3  = val9.multiply(val4).round(2);
				} else {
					// brutto detail 
					
					val4 = val10.multiply(spos.getDetailPrice()).round(2).multiply(spos.getQuantity()).round(2);
					val3  = VatCalculator.vatFromGross(
							spos.getVatRate(),
							val4
							).round(2);
					
					val4 = val4.subtract(val3);
				}
			}
			
			Amount signedNet = multiplier.multiply(val1);
			Amount signedVat = multiplier.multiply(val2);
			Amount signedNetDetail = multiplier.multiply(val4);
			Amount signedVatDetail = multiplier.multiply(val3);
			Amount signedVatMag = multiplier.multiply(val3a);
			
			// Header totals are added to in place, so the header must hold starting amounts before
			// the first call.
			header.setNet(header.getNet().add(signedNet));						
			header.setVat(header.getVat().add(signedVat));
			header.setNetDetail(header.getNetDetail().add(signedNetDetail));
			header.setVatDetail(header.getVatDetail().add(signedVatDetail));
			header.setVatMag(header.getVatMag().add(signedVatMag)); 
			
			// totals per VAT rate
			VatSummary vatiodySumori = rowsById.get(spos.getVatRate());
			if (vatiodySumori == null) {
				vatiodySumori = new VatSummary();
				
				vatiodySumori.setVatRate(spos.getVatRate());
				vatiodySumori.setNet(AmountFactory.ZERO);
				vatiodySumori.setNetDetail(AmountFactory.ZERO);
				vatiodySumori.setVat(AmountFactory.ZERO);
				vatiodySumori.setVatDetail(AmountFactory.ZERO);
				
				rowsById.put(spos.getVatRate(), vatiodySumori);
			}			
			
			vatiodySumori.setNet(vatiodySumori.getNet().add(signedNet));
			vatiodySumori.setVat(vatiodySumori.getVat().add(signedVat));
			vatiodySumori.setNetDetail(vatiodySumori.getNetDetail().add(signedNetDetail));
			vatiodySumori.setVatDetail(vatiodySumori.getVatDetail().add(signedVatDetail));
			
			// for brutto documents the VAT of the rate is recalculated from its totals
			if (documentStatus == 1 && spos.getVatRate() > 0) {
				vatiodySumori.setVat(val9.multiply(vatiodySumori.getNet()).round(2));
				if (detailStatus == 0) {
					vatiodySumori.setVatDetail(val9.multiply(vatiodySumori.getNetDetail()).round(2));
				} else {
					Amount val8Temp = vatiodySumori.getNetDetail().add(vatiodySumori.getVatDetail());
					Amount val8Temp1 = val8Temp.divide(val10, 2);
					Amount val8a = val8Temp.subtract(val8Temp1);
					vatiodySumori.setNetDetail(val8Temp1);
					vatiodySumori.setVatDetail(val8a);
				}
			}	
		}
	}			
}
