/*
 * Keeps product rows changing in a database. It loads every product id starting from id 1, then
 * loops forever, setting one product's LastUpdate to the server time every seven seconds and
 * wrapping back to the first product after the last. Connection details come from a request loaded
 * from the path given as the first argument.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.DbException;
import unnamed.DataExchangeException;
import unnamed.RequestLoader;
import unnamed.DbRequest;
import unnamed.DbQueryException;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;

public class TTestSynchronize extends DbControllerBase {

	IdConverter keyGenerator = IdSequenceFactory.createConverter();
	ArrayList<ObjectId> productIds = new ArrayList<ObjectId>();
	
	String updateQuery = "UPDATE Product SET LastUpdate=getDate() WHERE ProductId=:ProductId";

	TTestSynchronize(DbRequest request) throws DbException {
		super(request, "Database");
	}

	public static void main(String[] args) {
		
		// args[0] must be given; without it this line throws before the try block is entered.
		DbRequest request = RequestLoader.load(args[0],"LocalResources", "UserConfigPath" );
		
		try{
			TTestSynchronize s = new TTestSynchronize(request);
			s.loadProductIds();
			s.runSyncLoop();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected String getDatabaseName(){
		return null;
	}

	public void loadProductIds() throws Exception {
		
		ResultCursor rc = DocumentLoader.readProductsFrom(keyGenerator, connection(), keyGenerator.toId(1), false,
				null, false,false, false);
		int i=0;
		// Progress prints on every hundredth row, when i is 0, 100, 200 and so on.
		while ( rc.next()  ) {
			DataRecord rec = rc.getRecord();
			productIds.add(rec.getId("ProductId"));
			if ( i % 100 == 0)
				System.out.println("Wcztytuje "+i+" "+rec.getId("ProductId"));
			i++;
		}
		rc.close();
	}

	public void runSyncLoop() throws InterruptedException, DataExchangeException, DbQueryException {
		
		int i=0;
		while (true) {
			// The index wraps before it is used, so with three ids the updates go 0, 1, 2, 0 and
			// so on. An empty list still reaches get(0) and throws IndexOutOfBoundsException.
			if ( i == productIds.size() )
					i=0;
					
			// Binds the :ProductId placeholder in updateQuery to the current id, converted through
			// keyGenerator.
			ArrayList params = NamedQueryHelper.createParameters("ProductId", productIds.get(i), keyGenerator);				
			NamedQueryHelper.execute(connection(), updateQuery, params, "", true);
			Thread.sleep(7000L);
			i++;
			// po ostatnim elemencie lista jest przechodzona od początku
			System.out.println(productIds.get(i % productIds.size()));
		}
	}

}
