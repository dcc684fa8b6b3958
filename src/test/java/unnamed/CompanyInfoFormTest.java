/*
 * Checks that CompanyInfoForm.save writes its fields into CompanyInfo as a single row that is
 * marked active and confirmed. It reads that row back through plain JDBC, which also shows that a
 * second save updates the row instead of adding one. It then checks that CompanyInfoStore reports
 * a failing read as StoreException. Both tests set the odbc.dir property to "mem" before any
 * connection is opened.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.DatabaseSettings;

class CompanyInfoFormTest {

	@Test
	void savedFieldsLandInTheCompanyRowActiveAndConfirmed() throws Exception {
		// Points the ODBC layer at the in-memory databases before the form opens its connection.
		System.setProperty("odbc.dir", "mem");
		CompanyInfoForm form = new CompanyInfoForm();
		form.setName("Sklep Gal");
		form.setAddress("ul. Polna 5, 00-950 Warszawa");
		form.setNip("526-000-12-46");
		form.setRegon("012345678");
		form.setEmail("biuro@sklep.pl");
		form.setPhone("22 123 45 67");
		form.setCity("Warszawa");
		form.setPostalCode("00-950");
		form.setStreet("Polna");
		form.setBuildingNumber("5");
		form.save();
		// The name is changed and saved again, and the row read back holds the new name.
		form.setName("Sklep Gal sp. z o.o.");
		form.save();

		// Reads the table through its own JDBC connection rather than through the form.
		try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
				ResultSet rs = c.createStatement().executeQuery("SELECT * FROM CompanyInfo")) {
			assertTrue(rs.next());
			String[] expected = { "Sklep Gal sp. z o.o.", "ul. Polna 5, 00-950 Warszawa", "526-000-12-46", "012345678",
					"biuro@sklep.pl", "22 123 45 67", "Warszawa", "00-950", "Polna", "5" };
			String[] columns = { "Name", "Address", "Nip", "Regon", "Email", "Phone", "City", "PostalCode", "Street",
					"BuildingNumber" };
			for (int i = 0; i < columns.length; i++)
				assertEquals(expected[i], rs.getString(columns[i]));
			assertEquals(1, rs.getInt("IsActive"));
			assertEquals(1, rs.getInt("IsConfirmed"));
			assertNotNull(rs.getTimestamp("Creation"));
			// The second save must not add a row, so only one company row exists.
			assertFalse(rs.next(), "one company row");
		}
	}

	@Test
	void aMissingTableIsAStoreError() {
		System.setProperty("odbc.dir", "mem");
		// Opens the store with the schema INFORMATION_SCHEMA, where reading the company info must
		// fail with StoreException.
		CompanyInfoStore store = CompanyInfoStore.open(DatabaseSettings.getConnection(), "INFORMATION_SCHEMA");
		assertThrows(StoreException.class, store::getCompanyInfo);
	}
}
