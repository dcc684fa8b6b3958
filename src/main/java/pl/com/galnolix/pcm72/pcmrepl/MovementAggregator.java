/*
 * Accumulates movement records into running sales totals and into tax groups, one per record key.
 * The key is an integer in ten-thousandths, so 2500 scales to 0.25. accumulateEntry adds each
 * record's net sales and keyed sales to the shared accumulator table. It then works out a full tax
 * and a key share for both net and gross in one of four ways, chosen by keyMode and signMode.
 * These amounts are added to the group for the record's key; a zeroed group is created the first
 * time a key appears. getItems returns the groups collected so far.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import java.util.HashMap;
import java.util.Iterator;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.MovementEntry;
import unnamed.MovementRecord;
import unnamed.MovementTable;

public class MovementAggregator {

    /**
     * Running sales totals. accumulateEntry reads and writes its net and gross sales, so this
     * field must be assigned before the first call.
     */
    public MovementTable accumulator;
    public int mode;
    /**
     * One tax group per record key. A group is created the first time its key is seen and is never
     * removed.
     */
    private HashMap<Integer, MovementEntry> entriesByKey = new HashMap<Integer, MovementEntry>();

    /**
     * Copies the groups into a new array sized to the map. The order follows HashMap iteration,
     * not key order.
     */
    public MovementEntry[] getItems() {
        MovementEntry[] items = new MovementEntry[entriesByKey.size()];
        int i = 0;
        for (Iterator<MovementEntry> it = entriesByKey.values().iterator(); it.hasNext();) {
            items[i++] = it.next();
        }
        return items;
    }

    public void accumulateEntry(MovementRecord entry, int keyMode, int signMode) {
        // Net sales use the whole value: value 10 at rate 1.5 gives 15.0000.
        Amount netSales = entry.getValue().multiply(entry.getRate()).round(4);
        Amount grossSales = AmountFactory.ZERO;



        // Gross sales count only the key's share. Key 2500 scales to 0.25, so value 10 gives
        // 2.5000, and at rate 1.5 that becomes 3.7500. A key of zero or below adds nothing.
        if (entry.getKey() > 0) {
            grossSales = AmountFactory.of(entry.getKey()).scaleByPowerOfTen(-4).multiply(entry.getValue()).round(4).multiply(entry.getRate()).round(4);
        }
        accumulator.setSalesNet(accumulator.getSalesNet().add(netSales));
        accumulator.setSalesGross(accumulator.getSalesGross().add(grossSales));

        // The full tax bases are rounded to cents both before and after the rate is applied. The
        // signMode branches below may replace them.
        Amount netTax = entry.getNet().round(2).multiply(entry.getRate()).round(2);
        Amount grossTax = entry.getGross().round(2).multiply(entry.getRate()).round(2);

        Amount netTaxKey = AmountFactory.ZERO;
        Amount grossTaxKey = AmountFactory.ZERO;
        // The key shares stay zero unless the key is positive. kd is k plus EPSILON and serves as
        // the divisor in the signMode branches.
        if (entry.getKey() > 0) {
            Amount k = AmountFactory.of(entry.getKey()).scaleByPowerOfTen(-4);
            Amount kd = AmountFactory.of(entry.getKey()).scaleByPowerOfTen(-4).add(AmountFactory.EPSILON);
            // keyMode 0 takes the key share of the base first and applies the rate afterwards. For
            // example, k 0.25 and net 100.00 give 25.00, and at rate 0.23 that becomes 5.75.
            if (keyMode == 0) {
                if (signMode == 0) {
                    netTaxKey = k.multiply(entry.getNet().round(2)).round(2).multiply(entry.getRate()).round(2);
                    grossTaxKey = k.multiply(entry.getGross().round(2)).round(2).multiply(entry.getRate()).round(2);
                } else {
                    Amount v = kd.multiply(entry.getNet()).round(2);
                    netTaxKey = k.multiply(v).divide(kd, 2).multiply(entry.getRate()).round(2);
                    v = kd.multiply(entry.getGross()).round(2);
                    grossTaxKey = k.multiply(v).divide(kd, 2).multiply(entry.getRate()).round(2);
                    v = kd.multiply(entry.getNet()).round(2).multiply(entry.getRate()).round(2);
                    netTax = v.subtract(netTaxKey);
                    v = kd.multiply(entry.getGross()).round(2).multiply(entry.getRate()).round(2);
                    grossTax = v.subtract(grossTaxKey);
                }
            } else {
                // Any keyMode other than 0 applies the rate to the base first and then takes the
                // key share of the tax. With net 100.00, rate 0.23 and k 0.25, the tax is 23.00
                // and the share is 5.75.
                if (signMode == 0) {
                    netTaxKey = k.multiply(entry.getNet().round(2).multiply(entry.getRate()).round(2)).round(2);
                    grossTaxKey = k.multiply(entry.getGross().round(2).multiply(entry.getRate()).round(2)).round(2);
                } else {
                    // This works like the kd branch above, except that the rate is applied before
                    // the share is taken. grossTax uses v from the gross line just above, while
                    // netTax is rebuilt from the net value.
                    Amount v = kd.multiply(entry.getNet()).round(2).multiply(entry.getRate()).round(2);
                    netTaxKey = k.multiply(v).divide(kd, 2);
                    v = kd.multiply(entry.getGross()).round(2).multiply(entry.getRate()).round(2);
                    grossTaxKey = k.multiply(v).divide(kd, 2);
                    grossTax = v.subtract(grossTaxKey);
                    netTax = kd.multiply(entry.getNet()).round(2).multiply(entry.getRate()).round(2).subtract(netTaxKey);
                }
            }
        }
        // Dodaj do akumulatora grupowania podatków
        MovementEntry em = entriesByKey.get(entry.getKey());   // Wyszukaj grupę dla klucza
        if (em == null) {   // jeżeli grupa nie istnieje, to ją dodaj
            em = new MovementEntry();
            em.setKey(entry.getKey());
            em.setGrossTaxIn(AmountFactory.ZERO);
            em.setNetTaxIn(AmountFactory.ZERO);
            em.setGrossTaxOut(AmountFactory.ZERO);
            em.setNetTaxOut(AmountFactory.ZERO);
            entriesByKey.put(entry.getKey(), em);
        }
        em.setGrossTaxIn(em.getGrossTaxIn().add(grossTax));     // Sumuj podatki po stawkach i kluczach
        em.setGrossTaxOut(em.getGrossTaxOut().add(grossTaxKey));
        em.setNetTaxIn(em.getNetTaxIn().add(netTax));
        em.setNetTaxOut(em.getNetTaxOut().add(netTaxKey));
        // W trybie 1 przelicz podział sum podatków grupy według klucza
        if (keyMode == 1) {
            // The whole group is re-split here, not only the current record. The out amount
            // becomes key times (in plus out) divided by keyDivisor, and in takes the remainder,
            // so the group total stays the same.
            if (entry.getKey() > 0) {
                Amount key = AmountFactory.of(entry.getKey()).scaleByPowerOfTen(-4);
                Amount keyDivisor = AmountFactory.of(entry.getKey()).scaleByPowerOfTen(-4).add(AmountFactory.EPSILON);
                Amount grossTax_ = em.getGrossTaxIn().add(em.getGrossTaxOut());
                Amount netTax_ = em.getNetTaxIn().add(em.getNetTaxOut());
                Amount netTaxKey_ = key.multiply(netTax_).divide(keyDivisor, 2);
                Amount grossTaxKey_ = key.multiply(grossTax_).divide(keyDivisor, 2);
                em.setGrossTaxIn(grossTax_.subtract(grossTaxKey_));
                em.setGrossTaxOut(grossTaxKey_);
                em.setNetTaxIn(netTax_.subtract(netTaxKey_));
                em.setNetTaxOut(netTaxKey_);
            }
        }
    }
}
