/*
 * Launches JavaFX, builds the window from the Scene.fxml resource and hands control to its
 * controller.
 */
package in.syvitor;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the program: loads the window layout, shows it and lets the controller set its focus.
 */
public class MainApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Scene.fxml"));
        Parent root = loader.load();

        stage.setTitle("My Vault");
        stage.setScene(new Scene(root));
        stage.show();

        // The controller exists only after load(), and setInit runs after show() so that the scene
        // is already on screen when focus is set.
        FXMLController controller = loader.getController();
        controller.setInit();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
