/*
 * Runs the window against a Drive server on this machine. Before any window exists, user.home is
 * pointed at a temporary folder, the server writes its access token there as the signed-in user,
 * and drive.rootUrl is set to the server's port, so the app signs in without a browser and talks
 * only to that server. The server lives for the whole class, while each test empties the server's
 * files, opens a fresh window and closes it afterwards.
 */
package in.syvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Save, Load, Update Password and Test API through the window, against the Drive stand-in.
 */
class DriveTest {
    private static DriveStub drive;
    private AppWindow window;

    @BeforeAll
    static void startDrive(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        // Port 0 lets the system pick a free port, which is then read back from the server to
        // build the root URL.
        drive = DriveStub.start(0, home.resolve(".store/myvault").toFile());
        System.setProperty("drive.rootUrl", "http://localhost:" + drive.server.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stopDrive() {
        drive.server.stop(0);
    }

    @BeforeEach
    void open() throws Exception {
        drive.files.clear();
        drive.contents.clear();
        window = new AppWindow();
    }

    @AfterEach
    void close() throws Exception {
        window.close();
    }

    /**
     * Presses Save or Load and returns the status when it has finished. The buttons that it
     * disables and enables again must change on the JavaFX thread only.
     */
    private String run(String button, String password) throws Exception {
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Save and Load are expected to disable btnLoad while they run and enable it when they
        // finish, so exactly two changes must arrive, both on the JavaFX thread. The listener is
        // added before the press so that no change is missed.
        window.<Button>lookup("btnLoad").disableProperty().addListener((observable, oldValue, newValue) -> onFxThread.add(Platform.isFxApplicationThread()));
        window.type("pass", password);
        window.press(button);
        String status = window.status();
        assertEquals(List.of(true, true), onFxThread);
        return status;
    }

    private String save(String password) throws Exception {
        return run("btnSave", password);
    }

    private String load(String password) throws Exception {
        return run("btnLoad", password);
    }

    private void restart() throws Exception {
        window.close();
        window = new AppWindow();
    }

    /**
     * The items as they are saved: ids, names, contents and dates.
     */
    private String items() throws Exception {
        return AppWindow.onFx(() -> window.list().getItems().stream().map(DataList::getJSON).collect(Collectors.joining(",")));
    }

    @Test
    void saveStoresOneEncryptedFileAndSavingAgainUpdatesIt() throws Exception {
        window.press("btnAdd");
        assertEquals("File saved!", save("secret"));
        window.press("btnAdd");
        assertEquals("File saved!", save("secret"));

        // The second save must overwrite the first file, not create another one.
        assertEquals(1, drive.files.size());
        File file = drive.files.values().iterator().next();
        assertEquals("MyVault", file.getName());
        String content = drive.contents.get(file.getId());
        assertFalse(content.contains("New Item"));
        // Two adds name the items # 0 and # 1, so this finds the second item inside the decrypted
        // text.
        assertTrue(Crypto.decrypt(content, "secret").contains("New Item # 1"));
    }

    @Test
    void loadBringsTheSavedItemsBackInOrder() throws Exception {
        window.press("btnAdd");
        window.select(0);
        // Quotes, a line break, a tab and a backslash make the reload depend on the JSON escaping.
        window.type("source", "say \"hi\"\n\tc:\\bye");
        window.press("btnAdd");
        save("secret");
        String saved = items();

        // Enter in the password field loads.
        restart();
        window.type("pass", "secret");
        AppWindow.onFx(() -> {
            window.lookup("pass").fireEvent(new ActionEvent());
            return null;
        });
        // run() is not used here, so the status wait alone tells when the load has finished.
        assertEquals("Parsing completed.", window.status());
        assertEquals(saved, items());
    }

    @Test
    void afterUpdatePasswordOnlyTheNewPasswordLoads() throws Exception {
        window.press("btnAdd");
        save("old");
        window.type("pass", "new");
        // Saving again with "new" rewrites the one file on the server under the new password.
        window.press("btnUpdatePass");
        save("new");

        restart();
        // A failed load leaves the list empty.
        assertEquals("Parsing failed.", load("old"));
        assertEquals("[]", window.names());
        assertEquals("Parsing completed.", load("new"));
        assertEquals("[New Item # 0]", window.names());
    }

    @Test
    void loadWithNoFileSaysSo() throws Exception {
        // The server was emptied before this test, so no vault file can be found.
        assertEquals("Unable to read file...", load("secret"));
    }

    @Test
    void testApiPrintsTheFiles() throws Exception {
        save("secret");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The output is only captured if the printing happens before press returns and System.out
        // is restored; autoflush pushes it into the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            window.press("Test API");
        } finally {
            System.setOut(out);
        }
        // The id is the one that the server gave to the only saved file.
        assertTrue(printed.toString().contains("MyVault (" + drive.files.keySet().iterator().next() + ")"), printed.toString());
    }
}
