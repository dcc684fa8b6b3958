/*
 * Turns domain objects into org.json structures: dispenser states with their queues, customer and
 * contractor records, products, the dispenser layout with per-hose product data, and version
 * information. Every method is static and builds a fresh object. The only state kept between
 * lookups is the product map inside dispensersStatusToJson, which lives for a single call.
 * Customer and contractor output use the same key set, with fields one source lacks filled by
 * empty strings. Tax rates always go through formatTaxRate.
 */
package unnamed;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.com.galnolix.pcpos7.application.main.PosApplication;

public class FuelJsonMapper {

	/**
	 * Metoda mapuje stany dystrybutorów do formatu JSON.
	 * @return JSON.
	 */
	public static JSONArray dispensersToJsonArray(DispenserState[] dispensers) throws Exception {
		JSONArray result = new JSONArray();
		for (DispenserState ds : dispensers)
			result.put(dispenserToJson(ds));
		return result;
	}

	public static JSONObject dispenserToJson(DispenserState ds) throws Exception {

		// The two error statuses become exceptions with a message, so callers get no partial
		// object for an unreachable or faulty dispenser.
		if (ds.getStatus() == DispenserStatus.ERROR_CONNECT)
			throw new Exception("Nie można połączyć się z dystrybutorem");

		if (ds.getStatus() == DispenserStatus.ERROR)
			throw new Exception("Dystrybutor zgłosił uszkodzenie");

		JSONObject objDispenser = new JSONObject();

		objDispenser.put("status", ds.getStatus().toString());
		objDispenser.put("dispenserNumber", ds.getDispenserNumber());

		// With nothing waiting, the current transaction is reported and no queue key is written.
		if (ds.getQueue().length == 0) {
			objDispenser.put("fuelCode", ds.getFuelCode());
			objDispenser.put("fuelAmount", ds.getAmount().toNumber());
			objDispenser.put("fuelValue", ds.getValue().toNumber());
			objDispenser.put("hoseCode", ds.getHoseCode());
			objDispenser.put("tankCode", ds.getTankCode());
			objDispenser.put("bookingPosId", ds.getBookingPosId());
			objDispenser.put("fuelName", ds.getFuelName());
			objDispenser.put("fuelPrice", ds.getPrice().toNumber());
			objDispenser.put("userTag", ds.getUserTag());
		} else {
			// A locked dispenser with waiting entries reports blank strings and zeros for its own
			// transaction, so only the queue carries fuel data.
			if (ds.getStatus() == DispenserStatus.LOCK) {
				objDispenser.put("fuelCode", "");
				objDispenser.put("fuelAmount", 0);
				objDispenser.put("fuelValue", 0);
				objDispenser.put("hoseCode", "");
				objDispenser.put("tankCode", "");
				objDispenser.put("bookingPosId", "");
				objDispenser.put("fuelName", "");
				objDispenser.put("fuelPrice", 0);
				objDispenser.put("userTag", "");
			} else {
				objDispenser.put("fuelCode", ds.getFuelCode());
				objDispenser.put("fuelAmount", ds.getAmount().toNumber());
				objDispenser.put("fuelValue", ds.getValue().toNumber());
				objDispenser.put("hoseCode", ds.getHoseCode());
				objDispenser.put("tankCode", ds.getTankCode());
				objDispenser.put("bookingPosId", ds.getBookingPosId());
				objDispenser.put("fuelName", ds.getFuelName());
				objDispenser.put("fuelPrice", ds.getPrice().toNumber());
				objDispenser.put("userTag", ds.getUserTag());
			}

			JSONArray queue = new JSONArray();
			// Each queued entry gets its status and the same transaction keys, but no dispenser
			// number. getQueue returns a copy, so this loop works on a snapshot.
			for (DispenserState dsq : ds.getQueue()) {
				JSONObject objDispenserQueue = new JSONObject();
				objDispenserQueue.put("status", dsq.getStatus().toString());
				objDispenserQueue.put("fuelCode", dsq.getFuelCode());
				objDispenserQueue.put("fuelAmount", dsq.getAmount().toNumber());
				objDispenserQueue.put("fuelValue", dsq.getValue().toNumber());
				objDispenserQueue.put("hoseCode", dsq.getHoseCode());
				objDispenserQueue.put("tankCode", dsq.getTankCode());
				objDispenserQueue.put("bookingPosId", dsq.getBookingPosId());
				objDispenserQueue.put("fuelName", dsq.getFuelName());
				objDispenserQueue.put("fuelPrice", dsq.getPrice().toNumber());
				objDispenserQueue.put("userTag", dsq.getUserTag());
				queue.put(objDispenserQueue);
			}
			objDispenser.put("queue", queue);
		}

		return objDispenser;
	}

	/**
	 * The cardCode key is added only for a non-null, non-empty card number; otherwise the result
	 * equals companyToJson.
	 */
	public static JSONObject companyToJsonWithCard(CustomerRecord company, String cardNo) {
		JSONObject objCompany = companyToJson(company);

		if (cardNo != null && cardNo.length() > 0)
			objCompany.put("cardCode", cardNo);

		return objCompany;
	}

	/**
	 * regon, both person names and www are always empty strings here. isActive is true only for
	 * the ZarejestrowanyJakoCzynny registration status, and id is the record id as a string. The
	 * key set matches contractorToJson.
	 */
	public static JSONObject companyToJson(CustomerRecord company) {
		JSONObject objCompany = new JSONObject();

		objCompany.put("nip", company.getNip());
		objCompany.put("regon", "");
		objCompany.put("namePersonFirst", "");
		objCompany.put("namePersonLast", "");
		objCompany.put("name", company.getName());
		objCompany.put("email", company.getEmail());
		objCompany.put("www", "");
		objCompany.put("phoneNo", company.getPhone());
		objCompany.put("addrCity", company.getCity());
		objCompany.put("addrPostalCode", company.getPostalCode());
		objCompany.put("addrPostal", company.getPostalCity());
		objCompany.put("addrStreet", company.getStreet());
		objCompany.put("addrBuildingNo", company.getBuildingNumber());
		objCompany.put("addrApartmentNo", company.getApartmentNumber());
		objCompany.put("isActive", company.getRegistrationStatus() == RegistrationStatus.ZarejestrowanyJakoCzynny);
		objCompany.put("isVAT", company.isVatPayer());
		objCompany.put("id", company.getId().toString());

		return objCompany;
	}

	public static JSONObject contractorToJson(ContractorData contractor) {
		JSONObject objCompany = new JSONObject();

		objCompany.put("nip", contractor.getNip());
		objCompany.put("regon", contractor.getRegon());
		objCompany.put("namePersonFirst", contractor.getFirstName());
		objCompany.put("namePersonLast", contractor.getLastName());
		objCompany.put("name", contractor.getName());
		objCompany.put("email", contractor.getEmail());
		objCompany.put("www", contractor.getWebsite());
		objCompany.put("phoneNo", contractor.getPhone());
		objCompany.put("addrCity", contractor.getCity());
		objCompany.put("addrPostalCode", contractor.getPostalCode());
		objCompany.put("addrPostal", contractor.getPostalCity());
		objCompany.put("addrStreet", contractor.getStreet());
		objCompany.put("addrBuildingNo", contractor.getBuildingNumber());
		objCompany.put("addrApartmentNo", contractor.getApartmentNumber());
		objCompany.put("isActive", contractor.isActive());
		// ContractorData supplies no VAT flag or id, so both are sent as empty strings where
		// companyToJson sends a boolean and an id.
		objCompany.put("isVAT", "");
		objCompany.put("id", "");

		return objCompany;
	}

	public static JSONObject productToJson(Product product) {
		JSONObject objProduct = new JSONObject();

		objProduct.put("code", product.getCode());
		objProduct.put("name", product.getName());
		objProduct.put("priceBrt", product.getGrossPrice().toNumber());
		objProduct.put("type", product.getType().toString());
		objProduct.put("taxRate", formatTaxRate(product.getTaxRate()));

		return objProduct;
	}

	/**
	 * Builds one entry per dispenser, each holding one entry per hose. A hose gets product and
	 * tank fields from every HoseStatus whose hose id matches its own id.
	 */
	public static JSONObject dispensersStatusToJson(
			Dispenser[] dispensers,
			HoseStatus[] hosesStatuses,
			PumpStatus[] pumpsStatuses) {

		JSONObject objRoot = new JSONObject();
		JSONArray dispArray = new JSONArray();

		// produkty wczytane już z bazy, według kodu
		HashMap<String, Product> mapProducts = new HashMap<String, Product>();

		for (Dispenser d : dispensers) {
			JSONObject objDisp = new JSONObject();

			objDisp.put("dispenserNumber", d.getNumber());

			JSONArray hosesArray = new JSONArray();
			for (Hose h : d.getHoses()) {
				JSONObject objHose = new JSONObject();

				objHose.put("hoseNumber", h.getNumber());

				for (HoseStatus hueL : hosesStatuses) {
					if (hueL.getHoseId() != h.getId())
						continue;

					objHose.put("productCode", hueL.getProductCode());
					objHose.put("fuelTankCode", hueL.getTankCode());

					// Only name, price and tax rate depend on this lookup, which uses the first id
					// found for the code. If finding or loading the product fails, the stack trace
					// is printed and the hose keeps its number, product code and tank code.
					try {
						Product prod;
						if (mapProducts.containsKey(hueL.getProductCode())) {
							prod = mapProducts.get(hueL.getProductCode());

							objHose.put("productName", prod.getName());
							objHose.put("priceBrt", prod.getGrossPrice().toNumber());
							objHose.put("taxRate", formatTaxRate(prod.getTaxRate()));
						} else {
							ObjectId prodId = PosApplication.getInstance().getProductService().findIdsByCode(hueL.getProductCode())[0];
							prod = ProductFactory.fromRecord(PosApplication.getInstance().getProductService().getRecord(prodId));
							mapProducts.put(hueL.getProductCode(), prod);

							objHose.put("productName", prod.getName());
							objHose.put("priceBrt", prod.getGrossPrice().toNumber());
							objHose.put("taxRate", formatTaxRate(prod.getTaxRate()));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				hosesArray.put(objHose);
			}
			objDisp.put("hoses", hosesArray);

			dispArray.put(objDisp);
		}

		objRoot.put("dispensers", dispArray);

		return objRoot;
	}

	/**
	 * Wersja aplikacji.
	 *
	 * @param apiVersionString wersja API jako ciąg znaków
	 * @param apiVersionInt wersja API jako liczba
	 */
	public static JSONObject versionToJson(
			String inf7Version,
			ResourceLoader props,
			ApplicationMode appType,
			String apiVersionString,
			int apiVersionInt) {

		JSONObject objVer = new JSONObject();

		objVer.put("versionString", inf7Version);
		// Built by string concatenation, not addition: for example, major 3 and minor 12 give
		// "312".
		objVer.put("versionInt", "" + props.getVersionMajor() + props.getVersionMinor());
		objVer.put("mode", appType.toString());
		objVer.put("apiVersionString", apiVersionString);
		objVer.put("apiVersionInt", apiVersionInt);

		return objVer;
	}

	/**
	 * Formatowanie stawki VAT.
	 */
	private static String formatTaxRate(TaxRate tr) {

		if (tr.isExempt()) {
			return "ZW";
		}

		return tr.getRate().format("0.00");
	}
}
