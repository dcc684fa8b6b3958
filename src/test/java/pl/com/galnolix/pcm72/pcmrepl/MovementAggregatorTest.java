package pl.com.galnolix.pcm72.pcmrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.MovementEntry;
import unnamed.MovementRecord;
import unnamed.MovementTable;

class MovementAggregatorTest {

    private static MovementRecord entry(int key, String value, String rate, String net, String gross) {
        return new MovementRecord(key, AmountFactory.parse(value), AmountFactory.parse(rate), AmountFactory.parse(net),
                AmountFactory.parse(gross));
    }

    private static MovementAggregator aggregator() {
        MovementAggregator aggregator = new MovementAggregator();
        aggregator.accumulator = new MovementTable();
        return aggregator;
    }

    /** "key: gross in, gross out, net in, net out" of each group, by key. */
    private static List<String> groups(MovementAggregator aggregator) {
        return Arrays.stream(aggregator.getItems()).sorted(Comparator.comparingInt(MovementEntry::getKey))
                .map(e -> e.getKey() + ": " + e.getGrossTaxIn().format("0.00") + " " + e.getGrossTaxOut().format("0.00")
                        + " " + e.getNetTaxIn().format("0.00") + " " + e.getNetTaxOut().format("0.00"))
                .collect(Collectors.toList());
    }

    @Test
    void sumsTheTaxOfEachKeyWithTheKeyShareApart() {
        MovementAggregator aggregator = aggregator();
        // key 2500 is a quarter: of net 100.00 at 0.23 the tax is 23.00, its key share 25.00 × 0.23 = 5.75
        aggregator.accumulateEntry(entry(2500, "10", "0.23", "100", "123"), 0, 0);
        aggregator.accumulateEntry(entry(2500, "4", "0.08", "50", "54"), 0, 0);
        aggregator.accumulateEntry(entry(0, "5", "0.23", "20", "24.60"), 0, 0);
        assertEquals(List.of("0: 5.66 0.00 4.60 0.00", "2500: 32.61 8.15 27.00 6.75"), groups(aggregator));
        // sales: value × rate (2.30 + 0.32 + 1.15), and the key's quarter of it (0.575 + 0.08)
        assertEquals("3.7700", aggregator.accumulator.getSalesNet().format("0.0000"));
        assertEquals("0.6550", aggregator.accumulator.getSalesGross().format("0.0000"));
    }

    @Test
    void otherModesSplitTheTotalsAgain() {
        MovementAggregator resplit = aggregator();
        resplit.accumulateEntry(entry(2500, "10", "0.23", "100", "123"), 1, 0);
        // In + Out (28.29 + 7.07, 23.00 + 5.75) is split again as key × total / (1 + key): the same split
        assertEquals(List.of("2500: 28.29 7.07 23.00 5.75"), groups(resplit));

        MovementAggregator signed = aggregator();
        signed.accumulateEntry(entry(2500, "10", "0.23", "100", "123"), 0, 1);
        // the tax of (1 + key) × the value (125.00 × 0.23, 153.75 × 0.23) less the key share
        assertEquals(List.of("2500: 28.29 7.07 23.00 5.75"), groups(signed));

        MovementAggregator both = aggregator();
        both.accumulateEntry(entry(2500, "10", "0.23", "100", "123"), 1, 1);
        assertEquals(List.of("2500: 28.29 7.07 23.00 5.75"), groups(both));
    }
}
