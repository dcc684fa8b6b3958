/*
 * Fills one document item column by column: each setter hands its value to the inherited set under
 * the PozDok column name it spells, and the setters share no other state, so they need no
 * particular call order.
 */
package unnamed;

/** A document item (PozDok row) under the column names, as PozycjaDao fills it. */
public class Pozycja extends DocumentItem {

    public void setDokId(int value) {
        set("DokId", value);
    }

    public void setKolejnosc(int value) {
        set("Kolejnosc", value);
    }

    public void setNrPozycji(int value) {
        set("NrPozycji", value);
    }

    public void setTowId(int value) {
        set("TowId", value);
    }

    public void setTypPoz(int value) {
        set("TypPoz", value);
    }

    public void setIloscPlus(Amount value) {
        set("IloscPlus", value);
    }

    public void setIloscMinus(Amount value) {
        set("IloscMinus", value);
    }

    public void setPoziomCen(int value) {
        set("PoziomCen", value);
    }

    public void setMetoda(int value) {
        set("Metoda", value);
    }

    /**
     * CenaDomyslna, CenaPrzedRab and CenaPoRab are separate columns; setting one price here leaves
     * the others as they were.
     */
    public void setCenaDomyslna(Amount value) {
        set("CenaDomyslna", value);
    }

    public void setCenaPrzedRab(Amount value) {
        set("CenaPrzedRab", value);
    }

    public void setRabatProc(Amount value) {
        set("RabatProc", value);
    }

    public void setCenaPoRab(Amount value) {
        set("CenaPoRab", value);
    }

    public void setWartosc(Amount value) {
        set("Wartosc", value);
    }

    public void setCenaDet(Amount value) {
        set("CenaDet", value);
    }

    public void setCenaMag(Amount value) {
        set("CenaMag", value);
    }

    public void setStawka(int value) {
        set("Stawka", value);
    }

    public void setTypTowaru(int value) {
        set("TypTowaru", value);
    }

    public void setIleWZgrzewce(Amount value) {
        set("IleWZgrzewce", value);
    }

    /**
     * The only setter that takes a boxed Integer, so StawkaDod can be given as null, which the int
     * setters cannot pass.
     */
    public void setStawkaDod(Integer value) {
        set("StawkaDod", value);
    }

    /**
     * Netto and Podatek are set independently; nothing here derives either one from the other or
     * from Wartosc, so callers must keep them consistent.
     */
    public void setNetto(Amount value) {
        set("Netto", value);
    }

    public void setPodatek(Amount value) {
        set("Podatek", value);
    }
}
