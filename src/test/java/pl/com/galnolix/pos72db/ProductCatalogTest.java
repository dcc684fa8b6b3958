/*
 * Tests how product groups, the group tree, product descriptions and product-to-category-value
 * links are saved and read against the in-memory POS database that TestDb opens. Each test opens a
 * connection and writes through the record classes' save methods and static finders. It then
 * checks the rows through those finders and also through raw SQL counts read by number. The second
 * test inserts one product row itself and reuses that product id through all its steps. Categories
 * written by CategoryDbController supply the value ids it links, so its steps must run in order.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.FieldType;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;

class ProductCatalogTest {

    /**
     * Casts the first column of the first row to Number. A query with no row makes TestDb.value
     * return null, so intValue then throws a NullPointerException instead of giving zero.
     */
    private static int number(DbConnection c, String sql) throws Exception {
        return ((Number) TestDb.value(c, sql)).intValue();
    }

    @Test
    void savesAndReadsProductGroupsAndTheirTree() throws Exception {
        DbConnection c = TestDb.connect();
        ProductGroup group = new ProductGroup();
        group.setName("Napoje");
        group.setIsActive(1);
        group.setExternalId("G-NAP");
        group.setPrintLabel(1);
        group.save(true, true, c, true);
        // The group id is filled in by save, so it is only read after the first save.
        Integer id = group.getGroupId();
        assertNotNull(id);

        ProductGroup read = ProductGroup.findByGroupId(c, id, true);
        assertEquals("Napoje", read.getName());
        read.setName("Napoje zimne");
        // Saving the renamed record again must update the existing row. The count below checks
        // that exactly one row has this GroupId and that its Creation stamp was set.
        read.save(true, true, c, true);
        assertEquals("Napoje zimne", ProductGroup.findByExternalId(c, "G-NAP", true).getName());
        assertEquals(1, number(c, "select count(*) from ProductGroup where GroupId=" + id + " and Creation is not null"));
        assertTrue(ProductGroup.findPrintLabelGroups(c).containsKey(id));

        ProductGroup child = new ProductGroup();
        child.setName("Soki");
        child.setIsActive(1);
        child.save(false, true, c, true);
        ProductGroupTree edge = new ProductGroupTree();
        edge.setGroupId(id);
        edge.setChildGroupId(child.getGroupId());
        edge.save(true, c, true);
        // The same edge is saved twice on purpose. The count of one row for this child shows that
        // a repeated save does not add a second edge.
        edge.save(true, c, true);
        assertEquals(1, number(c, "select count(*) from ProductGroupTree where ChildGroupId=" + child.getGroupId()));
        assertEquals(id, ProductGroupTree.findByChildGroupId(c, child.getGroupId(), true).getGroupId());
        ResultCursor all = ProductGroupTree.openAll(c, false);
        boolean found = false;
        while (all.next()) {
            // The flag is ORed across the whole scan, so any one row for the child is enough to
            // set it.
            found |= all.getRecord().getInt("ChildGroupId") == child.getGroupId();
        }
        assertTrue(found);
        ProductGroupTree.deleteByGroupAndChild(c, id, child.getGroupId(), true);
        assertNull(ProductGroupTree.findByChildGroupId(c, child.getGroupId(), true));
        c.close();
    }

    @Test
    void savesDescriptionsInChunksAndCategoryValues() throws Exception {
        DbConnection c = TestDb.connect();
        // The product is inserted directly with CatGroupId 901, the group later passed to
        // deleteByCategoryAndGroup. Its LastUpdate is later than the cut-off given to
        // loadDescriptionsSince below.
        TestDb.run(c, "insert into Product (IsActive, CatGroupId, LastUpdate) values (1, 901, '2095-01-01')");
        // Takes the largest ProductId as the id of the row just inserted.
        int product = number(c, "select max(ProductId) from Product");
        // The text is 300 + 6 = 306 characters long, and splitToRecords breaks it into two records
        // of type 1, as the size check below shows.
        String text = "x".repeat(300) + "koniec";
        // The map is copied into a HashMap, because Map.of gives an immutable map of a different
        // type.
        HashMap<Integer, String> byType = new HashMap<>(Map.of(1, text, 2, "krótki"));
        for (ProductDescription d : ProductDescription.splitToRecords(byType)) {
            // The split records carry only the type and text, so each one gets the product id
            // before it is saved.
            d.setProductId(product);
            d.save(true, c, true);
        }
        List<ProductDescription> chunks = ProductDescription.findByProductAndType(c, product, 1, true);
        assertEquals(2, chunks.size());
        // Joining the two chunks in list order must rebuild the original text exactly.
        assertEquals(text, chunks.get(0).getDescription() + chunks.get(1).getDescription());
        Map<String, String> joined = ProductDescription.loadDescriptionsSince(c, DateUtils.of(2094, 1, 1), true);
        // loadDescriptionsSince keys each text as "productId:type", with a type's chunks already
        // joined.
        assertEquals(text, joined.get(product + ":1"));
        assertEquals("krótki", joined.get(product + ":2"));

        // findMapByProductId returns the single type-2 record under the key "2:0".
        ProductDescription changed = ProductDescription.findMapByProductId(c, product, true).get("2:0");
        changed.setDescription("zmieniony");
        changed.save(true, c, true);
        assertEquals("zmieniony", ProductDescription.findByDescType(c, 2, true).get(product).getDescription());
        // Deletes just one of the two type-1 chunks, so one chunk is left.
        ProductDescription.deleteByKey(c, product, 1, 1, true);
        assertEquals(1, ProductDescription.findByProductAndType(c, product, 1, true).size());

        // two categories with a new value each, written as CategoryDbController numbers them
        int[] categories = new int[2];
        // Builds two categories, each with one value. An empty ObjectId asks the controller to
        // create a new row, and the @@IDENTITY query is how the number it was given is read back.
        for (int i = 0; i < 2; i++) {
            DataMap value = new DataMap();
            value.put("CategoryValueId", new ObjectId());
            value.put("Name", i == 0 ? "Czerwony" : "XL");
            DataList values = new DataList(FieldType.STRUCT);
            values.add(value);
            DataMap category = new DataMap();
            category.put("CategoryId", new ObjectId());
            category.put("Name", i == 0 ? "Kolor" : "Rozmiar");
            category.put("CategoryValues", values);
            categories[i] = CategoryDbController.write(category, c, "Select @@IDENTITY as LastId", WriteMode.NORMAL,
                    false, IdSequenceFactory.getConverter(), false).getId("CategoryId").intValue();
        }
        // Each category has only one value, so this query returns a single row.
        int value = number(c, "select CategoryValueId from CategoryValue where CategoryId=" + categories[0]);
        ProductCategoryValue link = new ProductCategoryValue();
        link.setProductId(product);
        link.setCategoryValueId(value);
        link.save(true, c, true);
        // A second save of the same link must not duplicate it, as the size check below shows.
        link.save(true, c, true);
        ArrayList<ProductCategoryValue> links = ProductCategoryValue.findByProductId(c, product, true);
        assertEquals(1, links.size());
        assertEquals(value, links.get(0).getCategoryValueId());
        // the other category's value is not the linked one, so its links' deletion leaves this link
        ProductCategoryValue.deleteByCategoryAndGroup(c, 901, categories[1], true);
        assertEquals(1, ProductCategoryValue.findByProductId(c, product, true).size());
        // This deletion targets group 901 and the category whose value is linked, so the product
        // is left with no links.
        ProductCategoryValue.deleteByCategoryAndGroup(c, 901, categories[0], true);
        assertEquals(0, ProductCategoryValue.findByProductId(c, product, true).size());
        // deleting a category takes its values' links with it, so a later value of the same number is not linked
        link.setCategoryValueId(number(c, "select CategoryValueId from CategoryValue where CategoryId=" + categories[1]));
        link.save(true, c, true);
        // Deletes the second category through the controller, with the product now linked to that
        // category's value.
        CategoryDbController.delete(new ObjectId(categories[1]), c, IdSequenceFactory.getConverter(), false);
        assertEquals(0, ProductCategoryValue.findByProductId(c, product, true).size());
        c.close();
    }
}
