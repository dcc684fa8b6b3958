package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

/**
 * One row per plan item: the plan's columns with the item (ProductId, PriceLevel, Price,
 * LowestPrice) and its product (Price1..4, ProductName, AbbrevName, pkwiu, Code, VatRate).
 */
class PricePlanMapper extends CurrentPlanMapper {
}
