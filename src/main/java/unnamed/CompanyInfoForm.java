/*
 * Collects company details through setters and writes them in one step. save opens the
 * company-info store using the connection and schema held in DatabaseSettings, copies every
 * buffered field onto the stored record, marks it active and confirmed, then commits. Nothing
 * reaches the store until save is called, so the order of the setter calls does not matter.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.DatabaseSettings;

public class CompanyInfoForm {

	private String name;
	private String address;
	private String nip;
	private String regon;
	private String email;
	private String phone;
	private String city;
	private String postalCode;
	private String street;
	private String buildingNumber;

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) { this.address = address; }

	public void setNip(String nip) { this.nip = nip; }

	public void setRegon(String regon) { this.regon = regon; }

	public void setEmail(String email) { this.email = email; }

	public void setPhone(String phone) { this.phone = phone; }

	public void setCity(String city) { this.city = city; }

	public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

	public void setStreet(String street) { this.street = street; }

	public void setBuildingNumber(String buildingNumber) { this.buildingNumber = buildingNumber; }

	/**
	 * Fields that were never set are handed to the record's setters as null. prepare runs after
	 * the values are copied and before the active and confirmed flags are set, and commit comes
	 * last so all changes are persisted together.
	 */
	public void save() throws StoreException {

		CompanyInfo company
				= CompanyInfoStore.open(
				DatabaseSettings.getConnection(),
				DatabaseSettings.getSchema()).getCompanyInfo();

		company.setName(name);
		company.setAddress(address);
		company.setNip(nip);
		company.setRegon(regon);
		company.setBuildingNumber(buildingNumber);
		company.setPostalCode(postalCode);
		company.setStreet(street);
		company.setEmail(email);
		company.setPhone(phone);
		company.setCity(city);

		company.prepare();
		company.setActive(true);
		company.setConfirmed(true);

		company.commit();

	}

}
