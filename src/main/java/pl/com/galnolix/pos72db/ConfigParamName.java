/*
 * The constant names are the exact ParamName text, since the enum does not override toString.
 * Renaming a constant, or changing its case as in PasswordCaseSensitive, changes the parameter
 * looked up.
 */
package pl.com.galnolix.pos72db;

/** Names of configuration parameters; toString gives the name stored in ParamName. */
public enum ConfigParamName {
    vatInRetailPriceCalculatedType,
    vatInRetailPriceCalculatedFrom,
    retailPriceInItemOnReturnAndDiscrepancy,
    updateOfRetailPriceByDeliveries,
    updateOfPurchasePriceByDeliveries,
    typeOfEnteredPurchaseAmount,
    analyzeExistsDocumentsOnDiscrepancyAndReturn,
    vatOnDocumentSaleCalculatedFrom,
    supportProductSerialNumbers,
    deliveryInTransit,
    findProductByLotNumberOnTheReceipt,
    findProductByLotNumberOnTheOtherDocuments,
    headOfficeMiniMarket,
    editableMultiplierOnItem,
    registerNumberBDO,
    PasswordCaseSensitive,
    kompletyTowarow
}
