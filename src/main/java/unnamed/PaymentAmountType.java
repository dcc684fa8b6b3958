/*
 * Lists thirteen payment amount kinds as plain enum constants with no fields or methods, so their
 * ordinals follow the declaration order.
 */
package unnamed;

enum PaymentAmountType {
   typKwotyWplata,
   typKwotyWyplata,
   typKwotyWyplataDoBanku,
   typKwotyWyplataZwroty,
   typKwotyOtwarcie,
   typKwotyWplataMojeRachunki,
   typKwotyWyplatyCashBack,
   typKwotyWplatyBonCard,
   typKwotyWplatyNrb,
   typKwotyWplatDoladEnerg,
   typKowtyWplataPaySafe,
   typKwotyWplatyGiftCard,
   typKwotyWplatyZaFakture
}
