/*
 * Checks the labels StatusLabels gives for several pairs of arguments.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatusLabelsTest {

    @Test
    void givesTheLabelOfEachStatus() {
        assertEquals("Oczekująca", StatusLabels.getStatusLabel(33, 0));
        assertEquals("Zrealizowane PDF Email", StatusLabels.getStatusLabel(33, 7));
        assertEquals("Częściowo zrealizowane", StatusLabels.getStatusLabel(1003, 4));
        // A status without a label gives an empty string, not null and not an exception.
        assertEquals("", StatusLabels.getStatusLabel(1003, 6));
        assertEquals("U rzeczoznawcy", StatusLabels.getStatusLabel(5, 2));
        assertEquals("Odrzucona", StatusLabels.getStatusLabel(5, 6));
        assertEquals("", StatusLabels.getStatusLabel(5, 9));
    }
}
