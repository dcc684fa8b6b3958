/*
 * Turns each row of the receipt search into a 19-slot record whose positions defineColumns
 * declares. Several slots are filled by further lookups on the connection given at construction.
 * These include document descriptions of kinds 10, 25 and 0, the customer record, and for type 33
 * documents the whole description table. A failed lookup is printed and its slot keeps its
 * default, an empty string or zero, so the row is still produced. The indexes mapRow writes must
 * stay in step with the positions in defineColumns.
 */
package unnamed;

import pl.com.galnolix.pos72db.CustomerDbFactory;
import pl.com.galnolix.pos72db.DocNumberFormats;

class ReceiptRowMapper implements RowMapper
{

    /**
     * Rebuilds the document id from pos and receipt id and converts customer ids for the lookups.
     */
    private IdConverter idConverter;
    /**
     * Connection shared with the cursor's query and used for every per-row lookup.
     */
    private DbConnection connection;
    
    ReceiptRowMapper(IdConverter aIdConverter, DbConnection aConnection) {
        this.idConverter = aIdConverter;
        this.connection = aConnection;
    }

    
    /**
     * Ignores the incoming map and returns the fixed output layout; each position is the index
     * mapRow fills.
     */
    @Override
    public ColumnMap defineColumns(ColumnMap cm) 
    {
        ColumnMap row = DataUtils.newColumnMap();

        row.put("DocId", new ColumnDefinition(0, FieldType.IDENTIFIER));
        row.put("Date", new ColumnDefinition(1, FieldType.DATE));
        row.put("Description", new ColumnDefinition(2, FieldType.STRING));
        // Declared as a string because mapRow stores "" + the raw type value, so a null type
        // becomes the text "null".
        row.put("Type", new ColumnDefinition(3, FieldType.STRING));
        row.put("SenderName", new ColumnDefinition(4, FieldType.STRING));
        row.put("Number", new ColumnDefinition(5, FieldType.STRING));
        // Holds the type-25 description reduced to 0, 1 or 2.
        row.put("UpdatedByPcm", new ColumnDefinition(6, FieldType.INTEGER));
        row.put("LastUpdate", new ColumnDefinition(7, FieldType.DATE));
        row.put("Comment", new ColumnDefinition(8, FieldType.STRING));
        row.put("ShopNumber", new ColumnDefinition(9, FieldType.INTEGER));
        row.put("Status", new ColumnDefinition(10, FieldType.INTEGER));
        row.put("ExternalDocNumber", new ColumnDefinition(11, FieldType.STRING));
        row.put("TotalRetailBrutto", new ColumnDefinition(12, FieldType.BIGDECIMAL));
        row.put("TotalRetailNetto", new ColumnDefinition(13, FieldType.BIGDECIMAL));
        row.put("OperatorName", new ColumnDefinition(14, FieldType.STRING));
        row.put("Text1", new ColumnDefinition(15, FieldType.STRING));
        row.put("Text2", new ColumnDefinition(16, FieldType.STRING));
        row.put("Text3", new ColumnDefinition(17, FieldType.STRING));
        row.put("Text4", new ColumnDefinition(18, FieldType.STRING));

        return row;
    }

    /**
     * ReceiptId, PosId, OperationDate, Type, CustomerId, DocNr and LastUpdate are read without
     * checking the column map, so the query must return them. Status, ExternalDocNumber, the
     * totals and FamilyName are optional and default when absent.
     */
    @Override
    public Object[] mapRow(ColumnMap columnMap, Object[] dataRow) 
    {
        Object[] record = new Object[19];

        // Id
        Integer receiptId = AmountFactory.valueOf(
                dataRow[columnMap.get("ReceiptId").getIndex()].
                        toString()).toInteger();

        // Both ids are parsed from the value's string form, so a null id column throws here.
        Integer posId = 
                AmountFactory.valueOf(
                        dataRow[columnMap.get("PosId").getIndex()].
                                toString()).toInteger();
        
        // This combined id is the key for every description lookup below.
        ObjectId objectId = idConverter.fromPosAndId(posId, receiptId);
        record[0] = objectId;

        // Date
        record[1] = dataRow[columnMap.get("OperationDate").getIndex()];

        //Description
        String nrFormatValue = "";
        try {
            // Uses description kind 10 as the document description; stays empty if the query
            // fails.
            nrFormatValue = DocNumberFormats.getDescription(this.connection, objectId, 10, idConverter, false);
        } catch (QueryException ex) {
            ex.printStackTrace();
        }
        record[2] = nrFormatValue;

        // Type
        record[3] = "" + dataRow[columnMap.get("Type").getIndex()];

        // Sender name
        record[4] = "";
        // Any exception while loading the customer or reading its name leaves the sender name
        // empty.
        if (dataRow[columnMap.get("CustomerId").getIndex()] != null) {
            try {
                record[4] = (
                        CustomerDbFactory.getCustomer(
                                idConverter.fromId(
                                AmountFactory.valueOf(dataRow[columnMap.get("CustomerId").getIndex()].toString()).
                                        toInteger()), 
                                connection, idConverter, false, false))
                        .getString("Name");
            } catch (Exception ex) {
                ex.printStackTrace();                
            }
        }

        // Number
        record[5] = "";
        // DocNr is copied as-is; a null keeps the empty string.
        if (dataRow[columnMap.get("DocNr").getIndex()] != null) {
            record[5] = dataRow[columnMap.get("DocNr").getIndex()];
        }

        //Pending type
        String pendingType = "";
        try {
            pendingType = DocNumberFormats.getDescription(this.connection, objectId, 25, idConverter, false);
        } catch (QueryException ex) {
            ex.printStackTrace();
        }
        // Only the texts "0", "1" and "2" map to their numbers. Anything else, including an empty
        // result after a failed lookup, becomes 0; for example "3" gives 0.
        if (pendingType.equals("0"))  {
      
            record[6] = 0;
        } else if (pendingType.equals("1")) {
            
            record[6] = 1;
        } else if (pendingType.equals("2")) {
           
            record[6] = 2;
        }   else    {
            record[6] = 0;
        }

        //Last Update
        record[7] = dataRow[columnMap.get("LastUpdate").getIndex()];

        //Comment
        String comment = "";
        try {
            // Description kind 0 is used as the comment.
            comment = DocNumberFormats.getDescription(this.connection, objectId, 0, idConverter, false);
        } catch (QueryException ex) {
            ex.printStackTrace();
        }        
        record[8] = comment;
                

        //ShopNumber = CustomerId.ShopNumber
        int shopNumber = 0;
        // The customer is loaded again here. The shop number stays 0 when there is no customer id,
        // when ShopNumber is absent or null, or when the query fails.
        if (columnMap.get("CustomerId") != null && dataRow[columnMap.get("CustomerId").getIndex()] != null) {
            ObjectId customerId = idConverter.fromId(DataUtils.toInt(dataRow[columnMap.get("CustomerId").getIndex()]));
            DataRecord customerRecord;
            try {
                customerRecord = CustomerDbFactory.getCustomer(customerId, this.connection, idConverter, false, false);
                if (customerRecord.has("ShopNumber") && customerRecord.getInteger("ShopNumber") != null) {
                    shopNumber = customerRecord.getInteger("ShopNumber");
                }
            } catch (QueryException ex) {
                ex.printStackTrace();
            }
        }
        record[9] = shopNumber;
              

        // Status comes from the DocExt join and is 0 when the column is missing or the join found
        // no row.
        if (columnMap.get("Status") != null && dataRow[columnMap.get("Status").getIndex()] != null)    {
            record[10] = AmountFactory.valueOf(dataRow[columnMap.get("Status").getIndex()].toString()).intValue();
        }   else    {
            record[10] = 0;
        }
       
        //ExternalDocNumber
        if (columnMap.get("ExternalDocNumber") != null && dataRow[columnMap.get("ExternalDocNumber").getIndex()] != null) {
            record[11] = dataRow[columnMap.get("ExternalDocNumber").getIndex()];
        }   else    {
            record[11] = "";
        }

        
        // The TotalBrutto and TotalNetto source columns feed the TotalRetailBrutto and
        // TotalRetailNetto slots, defaulting to zero.
        record[12] = AmountFactory.ZERO.toBigDecimal();
        if (columnMap.get("TotalBrutto") != null && dataRow[columnMap.get("TotalBrutto").getIndex()] != null) {
            record[12] = AmountFactory.valueOf(dataRow[columnMap.get("TotalBrutto").getIndex()].toString()).toBigDecimal();
        }
      
        record[13] = AmountFactory.ZERO.toBigDecimal();
        if (columnMap.get("TotalNetto") != null && dataRow[columnMap.get("TotalNetto").getIndex()] != null) {
            record[13] = AmountFactory.valueOf(dataRow[columnMap.get("TotalNetto").getIndex()].toString()).toBigDecimal();
        }

        //Operator
        record[14] = "";
        // FamilyName from the Operator join becomes OperatorName; empty when no operator matched.
        if (columnMap.get("FamilyName") != null && dataRow[columnMap.get("FamilyName").getIndex()] != null)    {
            record[14] = dataRow[columnMap.get("FamilyName").getIndex()];
        }

        // Text1 to Text4 stay empty unless the document type is 33.
        record[15] = "";
        record[16] = "";
        record[17] = "";
        record[18] = "";
        try {
            // Type is parsed again here. Only a QueryException from the description table is
            // caught, and it leaves the text slots empty.
            if (AmountFactory.valueOf(dataRow[columnMap.get("Type").getIndex()].toString()).intValue() == 33) {
            	RecordList descriptionTable = DocNumberFormats.getDescriptionTable(this.connection, objectId, this.idConverter, false);            	
            	for(int i=0; i < descriptionTable.size(); i++)	{
            		DataRecord dataRecord = (DataRecord) descriptionTable.get(i);
            		String description = dataRecord.getString("Description");
	            	// Description types 101 to 104 fill Text1 to Text4 in order; other types are
	            	// ignored.
	            	switch(dataRecord.getInteger("Type"))	{
            		case 101: //Forma platnosci:
            			// When the payment-term marker is present, keeps the text before it, drops
            			// the payment-form prefix and trims. For example, "Forma płatności:
            			// przelew, Termin płatności: 14 dni" gives "przelew,". Without the marker,
            			// the whole description is stored.
            			if (description.indexOf("Termin płatności") >= 0) {
	            			description = description.substring(0, description.indexOf("Termin płatności")).trim();
	            			description = description.replaceFirst("Forma płatności:", "").trim();
	            			// Drops the last character, turning "przelew," into "przelew". If
	            			// nothing is left after trimming, the index is -1 and substring
	            			// throws.
	            			description = description.substring(0, description.length()-1);
	            		}
            			record[15] = description;     
            			break;
            		case 102: //Doc realizujacy:
            			// Keeps only the text after the fulfilling-document prefix.
            			description = description.replaceFirst("Dokument realizujący:", "").trim();
            			record[16] = description;
            			break;
            		case 103:
            			// Type 103 is stored unchanged.
            			record[17] = description;
            			break;
            		case 104: // data wystawienia
            			// Keeps only the order issue date after its label.
            			description = description.replaceFirst("Data wystawienia zamówienia:", "").trim();
            			record[18] = description;
            			break;
            			default:
            				break;
            		} 
            	}
            }
        } catch (QueryException e) {
        	e.printStackTrace();
        }
        
        return record;
    }

}
