/*
 * Buffers changed column values of the single company row and writes them through
 * CompanyInfoStore.write in one statement. Setters only fill the map, and prepare adds the
 * timestamps. commit sends the map, keeps the id that write returns and then clears the map, so
 * the first commit on id 0 inserts and later commits update that row.
 */
package unnamed;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The company row of a CompanyInfoStore; commit writes the fields set since it was read.
 */
public class CompanyInfo {
	private final CompanyInfoStore store;
	private int id;
	/**
	 * Insertion order keeps each column name lined up with its value in the placeholders that
	 * write builds.
	 */
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	CompanyInfo(CompanyInfoStore store, int id) {
		this.store = store;
		this.id = id;
	}

	public void setName(String name) { values.put("Name", name); }

	public void setAddress(String address) { values.put("Address", address); }

	public void setNip(String nip) { values.put("Nip", nip); }

	public void setRegon(String regon) { values.put("Regon", regon); }

	public void setEmail(String email) { values.put("Email", email); }

	public void setPhone(String phone) { values.put("Phone", phone); }

	public void setCity(String city) { values.put("City", city); }

	public void setPostalCode(String postalCode) { values.put("PostalCode", postalCode); }

	public void setStreet(String street) { values.put("Street", street); }

	public void setBuildingNumber(String buildingNumber) { values.put("BuildingNumber", buildingNumber); }

	public void setActive(boolean active) { values.put("IsActive", active ? 1 : 0); }

	public void setConfirmed(boolean confirmed) { values.put("IsConfirmed", confirmed ? 1 : 0); }

	/** Stamps the change time, and the creation time of a new row. */
	public void prepare() {
		Date now = new Date();
		// Creation is stamped only while the row has no id yet.
		if (id == 0)
			values.put("Creation", now);
		values.put("LastUpdate", now);
	}

	public void commit() throws StoreException {
		if (!values.isEmpty()) {
			id = store.write(id, values);
			// Reached only after write succeeds; on StoreException the changes stay pending.
			values.clear();
		}
	}
}
