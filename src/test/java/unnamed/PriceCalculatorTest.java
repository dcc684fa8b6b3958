/*
 * Tests PriceCalculator2, which computes net and VAT amounts from a document item or from a price,
 * rate and quantity, under each PriceBasis and PriceListType. The tests also cover the VAT helpers
 * and PriceBasisSelector, which picks a basis from flags. Rates are percent times 100, and a rate
 * of -1 is tax-free. getGrossAmount is checked against the VAT figure in every case.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PriceCalculatorTest {

    /**
     * 2300 stands for 23 % throughout these tests.
     */
    private static final Amount RATE = AmountFactory.of(2300);

    /** Net price 10.00 (retail 12.00, warehouse 8.00) at 23 %, 5 in and 2 out, value 100.00. */
    private static DocumentItem item() {
        return new DocumentItem(new DataMap().put("CenaPoRab", "10.00").put("CenaDet", "12.00").put("CenaMag", "8.00")
                .put("Stawka", 2300).put("IloscPlus", 5).put("IloscMinus", 2).put("Wartosc", "100.00")
                .put("IleWZgrzewce", 1000));
    }

    /**
     * Both amounts are rounded to two places before comparing, so the expected strings carry two
     * decimals.
     */
    private static void assertResult(String net, String vat, PriceResult result) {
        assertEquals(AmountFactory.parse(net), result.getNetAmount().round(2), "net");
        assertEquals(AmountFactory.parse(vat), result.getGrossAmount().round(2), "VAT");
    }

    @Test
    void lineOfThreeAtTenAndTwentyThreePercent() {
        // A line with only a net price, a rate and 3 incoming units; document type 2 with this
        // line gives the same result from either the gross or the net price basis.
        DocumentItem line = new DocumentItem(new DataMap().put("CenaPoRab", "10.00").put("Stawka", 2300).put("IloscPlus", 3));
        // gross unit 10.00 * 1.23 = 12.30, its VAT 12.30 * 0.23 / 1.23 = 2.30, times 3 = 6.90; net 36.90 - 6.90
        assertResult("30.00", "6.90", PriceCalculator2.calculateLine(line, 2, PriceBasis.jlpOdCenyBrutto, PriceListType.klpPodstPlus, false));
        // net unit 10.00, its VAT 2.30, times 3
        assertResult("30.00", "6.90", PriceCalculator2.calculateLine(line, 2, PriceBasis.jlpOdCenyNetto, PriceListType.klpPodstPlus, false));
    }

    @Test
    void perUnitAndPerLineVatRoundDifferently() {
        Amount price = AmountFactory.parse("9.99");
        Amount three = AmountFactory.of(3);
        // per unit: gross 12.2877 -> 12.29, VAT 2.29813 -> 2.30, times 3 = 6.90, net 36.87 - 6.90
        assertResult("29.97", "6.90", PriceCalculator2.calculatePrices(price, RATE, three, true, true));
        // per line: gross 3 * 12.29 = 36.87, VAT 6.89439 -> 6.89, net 36.87 - 6.89
        assertResult("29.98", "6.89", PriceCalculator2.calculatePricesByKind(price, RATE, three, true, PriceListType.klpPodst, true));
        // from net per line: 29.97 and 29.97 * 0.23 = 6.8931
        assertResult("29.97", "6.89", PriceCalculator2.calculatePricesByKind(price, RATE, three, false, PriceListType.klpPodst, true));
        // six places without useGross: 3 * 12.2877 = 36.8631, VAT 36.8631 * 0.23 / 1.23
        assertEquals(AmountFactory.parse("6.893100"), PriceCalculator2.calculatePricesByKind(price, RATE, three, true,
                PriceListType.klpPodst, false).getGrossAmount());
    }

    @Test
    void vatHelpersLeaveTaxFreeRatesAlone() {
        Amount hundred = AmountFactory.of(100);
        // 100 at 23 % gives 123 gross; the VAT inside 123 gross is 23; applyRate takes 23 % of
        // 100.
        assertEquals(AmountFactory.parse("123.00"), PriceCalculator2.applyVat(RATE, hundred).round(2));
        assertEquals(AmountFactory.parse("23.00"), PriceCalculator2.vatAmount(RATE, AmountFactory.of(123)).round(2));
        assertEquals(AmountFactory.parse("23.00"), PriceCalculator2.applyRate(RATE, hundred).round(2));
        Amount taxFree = AmountFactory.of(-1);
        // The tax-free rate -1 returns the amount unchanged from applyVat and zero from vatAmount;
        // a zero rate also gives zero from applyRate.
        assertEquals(hundred, PriceCalculator2.applyVat(taxFree, hundred));
        assertEquals(AmountFactory.ZERO, PriceCalculator2.vatAmount(taxFree, hundred));
        assertEquals(AmountFactory.ZERO, PriceCalculator2.applyRate(AmountFactory.ZERO, hundred));
    }

    @Test
    void eachListTypePicksItsPriceAndQuantity() {
        DocumentItem item = item();
        // quantity 5 + 2 = 7; the base kinds take 7 - 2 = 5, Plus 7, Minus 2
        PriceBasis net = PriceBasis.jlpOdWartosciNetto;
        assertResult("50.00", "11.50", PriceCalculator2.calculateLine(item, 1, net, PriceListType.klpPodst, true));
        assertResult("70.00", "16.10", PriceCalculator2.calculateLine(item, 1, net, PriceListType.klpPodstPlus, true));
        assertResult("20.00", "4.60", PriceCalculator2.calculateLine(item, 1, net, PriceListType.klpPodstMinus, true));
        // Det kinds use the retail price 12.00 and Mag kinds the warehouse price 8.00, with the
        // same quantity rules: 12 × 5 = 60, 12 × 7 = 84, 8 × 2 = 16.
        assertResult("60.00", "13.80", PriceCalculator2.calculateLine(item, 1, net, PriceListType.klpDet, true));
        assertResult("84.00", "19.32", PriceCalculator2.calculateLine(item, 1, net, PriceListType.klpDetPlus, true));
        assertResult("16.00", "3.68", PriceCalculator2.calculateLine(item, 1, net, PriceListType.klpMagMinus, true));
        // warehouse prices keep their places: 5 * 8.004 = 40.02
        DocumentItem precise = new DocumentItem(new DataMap().put("CenaMag", "8.004").put("Stawka", 0).put("IloscPlus", 5));
        assertResult("40.02", "0.00", PriceCalculator2.calculateLine(precise, 1, net, PriceListType.klpMag, true));
        // From the net price basis the warehouse price is rounded to 8.00 first, so 5 units give
        // 40.00.
        assertResult("40.00", "0.00", PriceCalculator2.calculateLine(precise, 1, PriceBasis.jlpOdCenyNetto, PriceListType.klpMag, true));
    }

    @Test
    void documentTypesTwoToFiveStartFromTheValueAndEightFromItsShare() {
        DocumentItem item = item();
        // Type 2 on the value basis takes Wartosc 100.00 as the net amount, with VAT 23.00.
        assertResult("100.00", "23.00", PriceCalculator2.calculateLine(item, 2, PriceBasis.jlpOdWartosciNetto, PriceListType.klpPodst, true));
        // 100 -> 123 gross, VAT 23, net 100
        assertResult("100.00", "23.00", PriceCalculator2.calculateLine(item, 5, PriceBasis.jlpOdWartosciBrutto, PriceListType.klpPodst, true));
        // 5 of 1000 in a pack: 0.005 of the value
        assertResult("0.50", "0.12", PriceCalculator2.calculateLine(item, 8, PriceBasis.jlpOdWartosciNetto, PriceListType.klpPodst, true));
        // another type: the price times the quantity, from gross per line
        assertResult("50.00", "11.50", PriceCalculator2.calculateLine(item, 1, PriceBasis.jlpOdWartosciBrutto, PriceListType.klpPodst, true));
    }

    @Test
    void basisSelectors() {
        // A true flag picks the net value basis, and false picks the net price basis.
        assertEquals(PriceBasis.jlpOdWartosciNetto, PriceBasisSelector.selectBasis(true));
        assertEquals(PriceBasis.jlpOdCenyNetto, PriceBasisSelector.selectBasis(false));
        // Both flags true give the gross value basis, and both false the net price basis.
        assertEquals(PriceBasis.jlpOdWartosciBrutto, PriceBasisSelector.selectBasisByMode(true, true));
        assertEquals(PriceBasis.jlpOdCenyNetto, PriceBasisSelector.selectBasisByMode(false, false));
        // with ustawDoCeny only isWartoscSel and obliczNetto count
        assertEquals(PriceBasis.jlpOdWartosciBrutto, PriceBasisSelector.selectBasisFull(true, false, false, true, true));
        assertEquals(PriceBasis.jlpOdCenyNetto, PriceBasisSelector.selectBasisFull(false, true, true, false, true));
        // without it isWartosc with jakBruttoInv, then obliczNetto
        assertEquals(PriceBasis.jlpOdWartosciBrutto, PriceBasisSelector.selectBasisFull(false, true, true, false, false));
        assertEquals(PriceBasis.jlpOdCenyBrutto, PriceBasisSelector.selectBasisFull(true, true, false, true, false));
        // This call differs from the one above only in the first flag, which switches the gross
        // price basis to the net price basis.
        assertEquals(PriceBasis.jlpOdCenyNetto, PriceBasisSelector.selectBasisFull(false, true, false, true, false));
    }
}
