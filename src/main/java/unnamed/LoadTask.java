package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Fills a customer buffer from a cursor of customer records: a row (CustomerEntry) per customer
 * that its provider makes of a record, the flat list of their cards with the indexes of each row's
 * cards, the licence plates of the customers not disabled (trimmed and upper-cased) with their
 * customer's id, and the rows in id order. The new contents replace the old at once; then the
 * buffer counts as loaded and its load callback is told, even when reading failed part way.
 */
class LoadTask implements Runnable {

    final CustomerBuffer owner;

    private final ResultCursor cursor;

    LoadTask(CustomerBuffer owner, ResultCursor cursor) {
        this.owner = owner;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        ArrayList<CustomerEntry> entries = new ArrayList<CustomerEntry>();
        ArrayList<CustomerCard> cards = new ArrayList<CustomerCard>();
        HashMap<Integer, int[]> cardIndexes = new HashMap<Integer, int[]>();
        HashMap<String, ObjectId> idsByPlate = new HashMap<String, ObjectId>();
        ArrayList<SortEntry> sortEntries = new ArrayList<SortEntry>();
        try {
            while (cursor.next()) {
                CustomerEntry entry;
                try {
                    entry = new CustomerEntry(owner, owner.provider.getCustomer(cursor.getRecord()));
                } catch (RuntimeException e) {
                    owner.logger.log(Level.WARNING, "Pominięto kontrahenta: " + e.getMessage(), e);
                    continue;
                }
                int row = entries.size();
                entries.add(entry);
                int[] indexes = new int[entry.cards.size()];
                for (int c = 0; c < indexes.length; c++) {
                    CardRecord card = entry.cards.get(c);
                    CardSource source = card.getSource();
                    indexes[c] = cards.size();
                    cards.add(new CustomerCard(owner, card.getNumber(), row, source.getValidFrom(),
                            source.getValidUntil(), source.getInvalidated(), source.isActive(), source.getObjectId(),
                            source.getDiscount()));
                }
                cardIndexes.put(row, indexes);
                if (!entry.disabled) {
                    for (VehiclePlate plate : entry.plates) {
                        idsByPlate.put(plate.plate.trim().toUpperCase(), entry.id);
                    }
                }
                sortEntries.add(new SortEntry(owner, entry.id, row));
            }
            Collections.sort(sortEntries, new TaskDbIdComparator(this));
        } catch (RuntimeException e) {
            owner.logger.log(Level.SEVERE, "Błąd ładowania kontrahentów: " + e.getMessage(), e);
        } finally {
            cursor.close();
            LoadCallback callback;
            synchronized (owner) {
                owner.entries = entries;
                owner.cards = cards;
                owner.cardIndexes = cardIndexes;
                owner.idsByCardCode = idsByPlate;
                owner.sortEntries = sortEntries;
                owner.loaded = true;
                callback = owner.loadCallback;
            }
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }
}
