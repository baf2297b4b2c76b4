/*
 * Opens the real window inside a test and drives it. The JavaFX runtime is started once per JVM,
 * each AppWindow gets its own Stage, and every read or change of a control goes through onFx,
 * which runs it on the JavaFX thread and blocks the test thread until it returns.
 */
package in.syvitor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

/**
 * The program's window as MainApp builds it, used from a test: its controls are looked up by id
 * and worked on the JavaFX thread.
 */
class AppWindow {
    /**
     * Static so that later instances skip Platform.startup, which throws when it is called a
     * second time.
     */
    private static boolean started;
    final Stage stage;

    AppWindow() throws Exception {
        if (!started) {
            Platform.startup(() -> {});
            // Without this, closing the last window would end the JavaFX runtime, and the next
            // test could not open a new one.
            Platform.setImplicitExit(false);
            started = true;
        }
        stage = onFx(() -> {
            Stage newStage = new Stage();
            new MainApp().start(newStage);
            return newStage;
        });
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Waits at most 20 seconds: a timeout throws TimeoutException, and an exception thrown by
        // the call comes out wrapped in ExecutionException.
        return task.get(20, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T lookup(String id) {
        // Gives null for an unknown id; a node of another type fails with ClassCastException where
        // the caller uses it.
        return (T) stage.getScene().lookup("#" + id);
    }

    ListView<DataList> list() {
        return lookup("list_items");
    }

    /**
     * Fires the button with this id, or with this text where it has no id.
     */
    void press(String idOrText) throws Exception {
        onFx(() -> {
            // Only direct children of the root are searched, so a button inside a nested container
            // is not found, and every matching button fires.
            for (Node node : stage.getScene().getRoot().getChildrenUnmodifiable()) {
                if (node instanceof Button && (idOrText.equals(node.getId()) || idOrText.equals(((Button) node).getText()))) {
                    ((Button) node).fire();
                }
            }
            return null;
        });
    }

    void type(String id, String text) throws Exception {
        onFx(() -> {
            this.<TextInputControl>lookup(id).setText(text);
            return null;
        });
    }

    String text(String id) throws Exception {
        return onFx(() -> {
            Node node = lookup(id);
            return node instanceof Label ? ((Label) node).getText() : ((TextInputControl) node).getText();
        });
    }

    void select(int index) throws Exception {
        onFx(() -> {
            list().getSelectionModel().select(index);
            return null;
        });
    }

    /**
     * Names of the items that the list shows.
     */
    String names() throws Exception {
        return onFx(() -> list().getItems().toString());
    }

    /**
     * Waits until a Save or Load running in the background has finished, and returns the status.
     */
    String status() throws Exception {
        // A bound status text is taken as a sign that a job is still running; the wait gives up
        // after 600 checks of 50 ms, about 30 seconds, and then returns whatever text is there.
        for (int i = 0; i < 600 && onFx(() -> this.<Label>lookup("status").textProperty().isBound()); i++) {
            Thread.sleep(50);
        }
        return text("status");
    }

    void close() throws Exception {
        onFx(() -> {
            stage.close();
            return null;
        });
    }
}
