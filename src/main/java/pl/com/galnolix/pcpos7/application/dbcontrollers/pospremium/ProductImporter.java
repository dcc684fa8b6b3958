package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

/**
 * The import of products sent from a remote system. Its helpers (CardInfo, KeyedEntry,
 * PriceComparator) are built with the importer as their owner.
 */
class ProductImporter {
}
