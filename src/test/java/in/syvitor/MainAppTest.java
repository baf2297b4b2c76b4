/*
 * Each test opens a fresh window, fills it through the source field and Import, then presses
 * buttons and reads names, labels and the selection back through AppWindow. No Drive call is made,
 * so these tests need neither a server nor a sign-in.
 */
package in.syvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The window's local jobs, driven through the window that MainApp builds.
 */
class MainAppTest {
    /**
     * The second item has no id, so the import gives it one from its position.
     */
    private static final String TWO_ITEMS = "[{\"id\":0,\"title\":\"a\",\"data\":\"x\",\"lmd\":\"d\"},{\"title\":\"b\",\"data\":\"y\",\"lmd\":\"e\"}]";

    private AppWindow window;

    @BeforeEach
    void open() throws Exception {
        window = new AppWindow();
    }

    @AfterEach
    void close() throws Exception {
        window.close();
    }

    private void importItems(String json) throws Exception {
        window.type("source", json);
        window.press("btnImport");
    }

    private int selectedIndex() throws Exception {
        return AppWindow.onFx(() -> window.list().getSelectionModel().getSelectedIndex());
    }

    @Test
    void startShowsTheWindowWithItsControls() {
        assertTrue(window.stage.isShowing());
        assertEquals("My Vault", window.stage.getTitle());
        for (String id : List.of("list_items", "name", "searchText", "source", "pass", "status", "num_chars", "lmd",
                "btnLoad", "btnSave", "btnAdd", "btnRemove", "btnUpdatePass", "btnUp", "btnDown", "btnImport")) {
            assertNotNull(window.lookup(id), id);
        }
    }

    @Test
    void addPutsANewItemOnTopWithTheNextId() throws Exception {
        // With ids 5 and 2, the new item gets 6, one above the highest id rather than the item
        // count, and it goes first in the list.
        importItems("[{\"id\":5,\"title\":\"a\",\"data\":\"x\",\"lmd\":\"d\"},{\"id\":2,\"title\":\"b\",\"data\":\"y\",\"lmd\":\"e\"}]");
        window.press("btnAdd");
        assertEquals("[New Item # 6, a, b]", window.names());
    }

    @Test
    void editIsWrittenBackWhenAnotherItemIsSelected() throws Exception {
        importItems(TWO_ITEMS);
        window.select(0);
        assertEquals("Last modified on: d", window.text("lmd"));
        window.type("name", "Bank");
        window.type("source", "pin");
        // The count follows the source text, here the three letters of "pin".
        assertEquals("3 characters", window.text("num_chars"));

        // Selecting another item writes the edits back into the first one, which is why its name
        // changes only at this point.
        window.select(1);
        assertEquals("[Bank, b]", window.names());
        assertEquals("y", window.text("source"));

        // The edited item is restamped; b, left unchanged, keeps its date.
        window.select(0);
        assertEquals("pin", window.text("source"));
        assertNotEquals("Last modified on: d", window.text("lmd"));
        window.select(1);
        assertEquals("Last modified on: e", window.text("lmd"));
    }

    @Test
    void upDownAndRemoveMoveOrDropTheSelectedItem() throws Exception {
        importItems("[{\"title\":\"a\",\"data\":\"\",\"lmd\":\"\"},{\"title\":\"b\",\"data\":\"\",\"lmd\":\"\"},{\"title\":\"c\",\"data\":\"\",\"lmd\":\"\"}]");
        window.select(1);
        // The moved item stays selected, so the selected index goes from 1 to 0.
        window.press("btnUp");
        assertEquals("[b, a, c]", window.names());
        assertEquals(0, selectedIndex());

        // The first item can't go up, nor the last one down.
        window.press("btnUp");
        window.select(2);
        window.press("btnDown");
        assertEquals("[b, a, c]", window.names());

        // Moving down from index 0 puts b back below a, and the selection follows it to index 1.
        window.select(0);
        window.press("btnDown");
        assertEquals("[a, b, c]", window.names());
        assertEquals(1, selectedIndex());

        // Remove drops the selected item, b at index 1.
        window.press("btnRemove");
        assertEquals("[a, c]", window.names());
    }

    @Test
    void searchShowsMatchingItemsAndLocksReordering() throws Exception {
        importItems(TWO_ITEMS);
        // Search ignores case and matches data as well as titles: "Y" finds b by its data, and "A"
        // finds a by its title.
        window.type("searchText", "Y");
        assertEquals("[b]", window.names());
        // While a search filter is on, Up, Down and Remove are disabled, and clearing the search
        // enables them again.
        assertTrue(window.lookup("btnUp").isDisabled());
        assertTrue(window.lookup("btnDown").isDisabled());
        assertTrue(window.lookup("btnRemove").isDisabled());

        window.type("searchText", "A");
        assertEquals("[a]", window.names());

        window.type("searchText", "");
        assertEquals("[a, b]", window.names());
        assertFalse(window.lookup("btnRemove").isDisabled());
    }

    @Test
    void importReplacesTheListAndGivesItemsWithoutIdTheirPosition() throws Exception {
        // The item added first is gone afterwards, so import replaces the list rather than adding
        // to it.
        window.press("btnAdd");
        importItems("[{\"id\":7,\"title\":\"a\",\"data\":\"x\",\"lmd\":\"d\"},{\"title\":\"b\",\"data\":\"y\",\"lmd\":\"e\"}]");
        assertEquals("Data imported", window.text("status"));
        assertEquals("[a, b]", window.names());
        assertEquals(7, window.list().getItems().get(0).getId());
        // b, which has no id, takes its position 1, while a keeps 7.
        assertEquals(1, window.list().getItems().get(1).getId());
    }

    @Test
    void importOfEmptyOrBrokenTextFails() throws Exception {
        // Empty text, an object instead of an array and cut-off JSON must all fail the same way.
        for (String text : List.of("", "{}", "[{\"title\":\"a\"")) {
            importItems(text);
            assertEquals("Unable to import data", window.text("status"), text);
        }
    }
}
