/*
 * Mutable export settings: two integer limits that default to zero, and two filter fields with
 * preset defaults.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import unnamed.RecordKind;

public class ExportOptions {

    public int lowerLimit = 0;
    public int upperLimit = 0;
    public QuantityFilter signFilter = QuantityFilter.TylkoDodatnie;
    public RecordKind recordKindFilter = RecordKind.Brak;
}
