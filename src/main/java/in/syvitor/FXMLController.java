/*
 * Drives a JavaFX editor for a list of vault entries and stores them on Google Drive as one text
 * file. Entries live in dataList, and the ListView shows them through filterList, whose predicate
 * follows the search field. Selecting an entry copies its title and content into the editors, and
 * moving to another entry writes changed text back into the old one. Save serialises the list,
 * encrypts it with the password field through Crypto, and uploads it on a background Task. Load
 * downloads the file, decrypts it and parses it back into the list. While a task runs, the status
 * label is bound to the task's message and the buttons are disabled.
 */
package in.syvitor;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class FXMLController implements Initializable {

    private final String APPLICATION_NAME = "My Vault";
    private final String FILE_NAME = "MyVault";
    private final String MIME_TYPE = "text/plain";
    /**
     * Partial-response field selector, so each file in a Drive list reply carries only these four
     * properties.
     */
    private final String FIELD_LIST = "files(id, name, trashed, mimeType)";
    /**
     * OAuth tokens are kept under the user's home directory, so later runs can reuse an earlier
     * authorisation through dataStoreFactory.
     */
    private final java.io.File DATA_STORE_DIR = new java.io.File(System.getProperty("user.home"), ".store/myvault");
    /**
     * The transport, the data store factory and drive are all recreated at the start of each load
     * or save task.
     */
    private FileDataStoreFactory dataStoreFactory;
    /** Global instance of the HTTP transport. */
    private HttpTransport httpTransport;

    /** Global instance of the JSON factory. */
    private final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    private Drive drive;

    @FXML
    private ListView<DataList> list_items;

    @FXML
    private TextField name, searchText;

    @FXML
    private TextArea source;

    @FXML
    private PasswordField pass;

    @FXML
    private Label status, num_chars, lmd;

    @FXML
    private Button btnLoad, btnSave, btnAdd, btnRemove, btnUpdatePass, btnUp, btnDown, btnImport;

    @FXML
    private GridPane gridPane;

    /**
     * Backing list that every add, remove and reorder edits; the ListView only sees it through
     * filterList.
     */
    ObservableList<DataList> dataList = FXCollections.observableArrayList();
    /**
     * Selection indices refer to this filtered view, while swapItems indexes dataList; the two
     * match only while no filter is active.
     */
    FilteredList<DataList> filterList = new FilteredList<>(dataList);

    
            
     /**
     * Creates an authorized Credential object.
     * @return an authorized Credential object.
     * @throws Exception
     */
    private Credential authorize() throws Exception {
        // load client secrets
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY,
            new InputStreamReader(FXMLController.class.getResourceAsStream("client_secret.json")));

        // set up authorization code flow
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                httpTransport, JSON_FACTORY, clientSecrets, Collections.singleton(DriveScopes.DRIVE_FILE)).setDataStoreFactory(dataStoreFactory).build();
        // authorize
        return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Keeps the character counter in step with the editor, for example "42 characters".
        source.textProperty().addListener((observable, oldValue, newValue) -> {
           num_chars.setText(Integer.toString(newValue.length()).concat(" characters"));
        });

        searchText.textProperty().addListener((observable, oldValue, newValue) -> {
        });

        // Both arrows are a plain "V" label, and the up arrow is the same glyph turned through 180
        // degrees.
        Label labelUp = new Label("V");
        labelUp.setRotate(180);
        Label labelDown = new Label("V");
        btnDown.setGraphic(new Group(labelDown));
        btnUp.setGraphic(new Group(labelUp));


        list_items.setItems(filterList);
        // An empty search gives a null predicate, which shows every item. Any text filters the
        // list and disables Up, Down and Remove, because those act on indices that no longer match
        // dataList: a search for "pin" shows only items whose title or content contains "pin" in
        // any case.
        filterList.predicateProperty().bind(Bindings.createObjectBinding(() -> {
                String text = searchText.getText();
                if (text == null || text.isEmpty()){                 
                    btnUp.setDisable(false);
                    btnDown.setDisable(false);
                    btnRemove.setDisable(false);
                    return null;
                }else{                   
                    btnUp.setDisable(true);
                    btnDown.setDisable(true);
                    btnRemove.setDisable(true);
                    return (DataList data) -> data.itemContains(text); 
                }
            }, searchText.textProperty())
        );

        // Selection changes drive the write-back of edits into the entry that was left and the
        // loading of the chosen one.
        list_items.getSelectionModel().selectedItemProperty().addListener(new ChangeListenerImpl());

        // Pressing Enter in the password field starts a load.
        pass.setOnAction((ActionEvent event) -> {
            doLoadFile(event);
        });
        pass.requestFocus();
    }

    public void setInit(){
        pass.requestFocus();
        GridPane.setMargin(gridPane, new Insets(25, 25, 25, 25));
    }

    /**
     * IO and security failures from the API call are only logged, and nothing is shown in the
     * status label.
     */
    @FXML
    private void testAPI(ActionEvent event){
        try{
           DriveAPI.testAPI();
        }catch(IOException | GeneralSecurityException e){
            Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @FXML
    public void moveUp(ActionEvent event){
        // Get current index
        int selectedIndex = list_items.getSelectionModel().getSelectedIndex();

        // If index is greater than 0 you can move items
        if (selectedIndex > 0){
            // Index 0 is already at the top, and -1 means nothing is selected; both are skipped by
            // the guard above.
            swapItems(selectedIndex,selectedIndex -1);
        }

    }

    @FXML
    public void moveDown(ActionEvent event){
        // Get current index
        int selectedIndex = list_items.getSelectionModel().getSelectedIndex();

        // If index is less than total items - 1 you can move items
        if (selectedIndex >= 0 && selectedIndex < list_items.getItems().size() - 1){
            // With three items, index 2 is the last one, so 2 < 3 - 1 fails and nothing moves.
            swapItems(selectedIndex, selectedIndex + 1);
        }
    }

    @FXML
    public void doImportData(ActionEvent event){
        // Takes the editor text as an unencrypted JSON array; loadPlainTextJSON clears the current
        // list before it parses.
        String plainTextJSON = source.getText();
        if (loadPlainTextJSON(plainTextJSON)) {
            status.setText("Data imported");
        }else{
            status.setText("Unable to import data");
        }
    }

    @FXML
    public void doUpdatePassword(ActionEvent event) throws Exception{
            // Disable the Buttons when trying to task
        disableButtons(true);

        String newPassword = pass.getText();

        status.setText("Password updated for all items...");

        // Enable Buttons
        disableButtons(false);
    }

    @FXML
    public void createNewItem(ActionEvent event) throws Exception{
        // getMax returns one past the largest id: with ids 0 and 3 the new item gets 4 and the
        // title "New Item # 4", and it is inserted at the top.
        int newId = getMax();
        createItem(newId,"New Item # ".concat(Integer.toString(newId)), "New Item Content goes here", false, DataList.currentDate(), "", true);
    }
    
    @FXML
    void removeCurrentItem(ActionEvent event) {
        DataList currentItem = list_items.getSelectionModel().getSelectedItem();
        
        // With nothing selected there is nothing to remove; otherwise the entry is removed by
        // identity from the backing list.
        if (currentItem != null){
            dataList.remove(currentItem);
        }
    }
    
    @FXML
    private void doSaveFile(ActionEvent event){
        // Clearing the search first makes list_items show every item, and generateJSON serialises
        // only what list_items shows.
        searchText.setText("");
        // Clearing the selection fires the selection listener, which writes unsaved editor changes
        // into the selected entry before it is serialised.
        list_items.getSelectionModel().clearSelection();
        // Disable the Buttons when trying to task. This comes after the search is cleared, as its
        // binding enables Up, Down and Remove again.
        disableButtons(true);
        
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception{
                try{
                    // The payload is built and encrypted before any network work, so an encryption
                    // failure ends the task with that error as the status text.
                    String file_content = generateJSON();
                    httpTransport = GoogleNetHttpTransport.newTrustedTransport();
                    dataStoreFactory = new FileDataStoreFactory(DATA_STORE_DIR);                    
                    
                    updateMessage("Trying to get authorization...");

                    // authorization
                    Credential credential = authorize();

                    updateMessage("Authorization complete...");

                    // set up global Drive instance
                    drive = new Drive.Builder(httpTransport, JSON_FACTORY, credential).setApplicationName(
                        APPLICATION_NAME).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();

                    // Finds the vault file by name, skips trashed copies and requires the
                    // plain-text type.
                    String query = "name = 'MyVault' and trashed = false and mimeType = 'text/plain'";
                    
                    // build a new authorized API client service
                    Drive.Files.List list = drive.files().list();

                    list.setQ(query);
                    list.setFields(FIELD_LIST);

                    ByteArrayContent fileContent = ByteArrayContent.fromString(MIME_TYPE, file_content);
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName(FILE_NAME);
                    fileMetadata.setMimeType(MIME_TYPE);
                    SimpleStringProperty fileId = new SimpleStringProperty();

                    DriveRequest request;

                    updateMessage("Searching for file...");

                    // Execute the query and if file found, then update it otherwise create it
                    FileList files = list.execute();
                    // If there is no match, a new file is created. Otherwise the loop keeps the id
                    // of the last file in the reply, so when there are several matches only that
                    // one is overwritten.
                    if(files.getFiles().isEmpty()){
                        request = drive.files().create(fileMetadata, fileContent);
                        updateMessage("File not found!, creating new one..");
                    } else{
                        files.getFiles().forEach(fl ->{
                            fileId.setValue(fl.getId());
                        });
                        request = drive.files().update(fileId.getValue(), fileMetadata, fileContent);
                        updateMessage("File found!, overwritting it..");
                    }
                    
                    // Direct upload sends the whole payload in one request rather than a resumable
                    // session.
                    MediaHttpUploader uploader = request.getMediaHttpUploader();
                    
                    // Upload the media in a single request
                    uploader.setDirectUploadEnabled(true);
                    
                    request.execute();
                    updateMessage("File saved!");
                }catch(IOException e){
                    // Each failure becomes the status text, and the buttons are re-enabled
                    // afterwards on either path.
                    updateMessage(e.getLocalizedMessage());
                }catch(Exception e){
                    updateMessage(e.getLocalizedMessage());   
                }

                // Enable Buttons
                Platform.runLater(() -> disableButtons(false));     
                
                return null;
            }
        };
        
        // The status is bound only while the task runs; it is unbound on success so that later
        // setText calls are allowed on the label.
        status.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(event2 -> {
            status.textProperty().unbind();
        });
        
        Thread thread = new Thread(task);
        // As a daemon thread, the upload does not keep the JVM alive after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Mirrors doSaveFile, but the task returns the downloaded text, and parsing happens on the FX
     * thread once the task succeeds.
     */
    @FXML
    private void doLoadFile(ActionEvent event){
        // Disable the Buttons when trying to task
        disableButtons(true);

        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception{
                String returnValue = null;
                try{
                    httpTransport = GoogleNetHttpTransport.newTrustedTransport();
                    dataStoreFactory = new FileDataStoreFactory(DATA_STORE_DIR);
                    updateMessage("Trying to get authorization...");

                    // authorization
                    Credential credential = authorize();
                    updateMessage("Authorization complete...");

                    // set up global Drive instance
                    drive = new Drive.Builder(httpTransport, JSON_FACTORY, credential).setApplicationName(
                        APPLICATION_NAME).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();

                    String query = "name = 'MyVault' and trashed = false and mimeType = 'text/plain'";
                    // build a new authorized API client service
                    Drive.Files.List list = drive.files().list();
                    list.setQ(query);
                    list.setFields(FIELD_LIST);
                    SimpleStringProperty fileId = new SimpleStringProperty();

                    updateMessage("Searching for file...");

                    // Execute the query
                    FileList files = list.execute();
                    // If the file exists then download its content
                    if(files.getFiles().isEmpty()){
                        updateMessage("File not found!");

                        // Enable Buttons
                        Platform.runLater(() -> disableButtons(false));

                        return null;
                    } else{
                        // As in save, when several files match, the last id in the reply is the
                        // one downloaded.
                        files.getFiles().forEach(fl ->{
                            fileId.setValue(fl.getId());
                        });

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Drive.Files.Get load = drive.files().get(fileId.getValue());
                        updateMessage("Downloading file...");
                        load.executeMediaAndDownloadTo(out);
                        updateMessage("Download complete...");
                        // The downloaded bytes are decoded as UTF-8 before decryption.
                        returnValue = out.toString("UTF-8");
                    }
                }catch(IOException e){
                    updateMessage(e.getLocalizedMessage());
                }catch(Exception e){
                    updateMessage(e.getLocalizedMessage());   
                }

                // Enable Buttons
                Platform.runLater(() -> disableButtons(false));
                return returnValue;
            }
        };
        
        status.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(event2 -> {
            status.textProperty().unbind();
            // A null value means the file was missing or an error was caught inside call.
            // Otherwise loadJSON decrypts and parses, and any exception thrown by decryption shows
            // "Parsing failed.".
            String value = task.getValue();

            try{
                if (value != null){
                    if(loadJSON(value)){
                        status.setText("Parsing completed.");
                    }else{
                        status.setText("Parsing failed..");
                    }
                }else{
                    status.setText("Unable to read file...");
                }
            }catch(Exception ex){
                status.setText("Parsing failed.");
            }
            
        });
        
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();

    }
    
    
    /**
     * Handles the editor side of each selection change: first it saves edits into the entry being
     * left, then it loads the entry being entered.
     */
    private class ChangeListenerImpl implements ChangeListener<DataList> {
        public ChangeListenerImpl() {
        }

        @Override 
        public void changed(ObservableValue observable, DataList oldValue, DataList newValue) {
            if(oldValue != null){
                try{
                    // Only a real change to the name or content is written back, so simply moving
                    // between items leaves the last-modified text untouched.
                    if (!oldValue.getContent().equals(source.getText()) || !oldValue.getName().equals(name.getText())) {
                        // Update the old value with new values
                        oldValue.setData(oldValue.getId(), name.getText(), source.getText(), DataList.currentDate(), pass.getText());
                    }
                    // The refresh redraws the cells so that a renamed entry shows its new title,
                    // since toString supplies the cell text.
                    list_items.refresh();
                }catch(DataList.EncryptionException ex) {
                    status.setText("Error : ".concat(ex.getMessage()));
                } catch (Exception ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            // A null new value, for example after clearSelection, empties the editors.
            if (newValue != null) {
                name.setText(newValue.getName());
                source.setText(newValue.getContent());
                lmd.setText("Last modified on: ".concat(newValue.getLastModified()));
            }else{
                name.clear();
                source.clear();
                lmd.setText("");
            }
        }
    } // end of the ChangeListener
    
    /**
     * Removing the item and reinserting it at the target swaps two adjacent entries: [A,B,C] with
     * swap(2,1) becomes [A,B] and then [A,C,B]. Reselecting the target keeps the moved item
     * selected.
     */
    private void swapItems(int item1, int item2)
    {
        DataList temp;

        temp = dataList.get(item1);
        dataList.remove(item1);
        dataList.add(item2,temp);

        list_items.getSelectionModel().select(item2);
    }
    
    /**
     * New items go to the top of the list; loaded items are appended so that they keep the order
     * they had in the file.
     */
    private void createItem(int id,String name, String content, boolean isEncrypted, String mLmd, String password, boolean isNew) throws Exception {
        DataList dl = new DataList();
        try{
            dl.setData(id,name, content, mLmd, password);
            if (isNew) {
                dataList.add(0,dl);
            }else{
                dataList.add(dl);
            }
        }catch(DataList.EncryptionException e){
            throw new Exception("Error ! ".concat(e.getMessage()));
        }
    }
    
    /**
     * Returns one more than the largest id, so ids 2, 0 and 5 give 6, and an empty list gives 0.
     */
    private int getMax()
    {
        int iLast = 0;

        for (DataList dataItem: dataList){
            if (dataItem.getId() >= iLast){ 
                iLast = dataItem.getId() + 1;
            }
        }
        return iLast;
    }
    
    /**
     * Serialises whatever list_items shows, which is why doSaveFile clears the search first. Each
     * entry's cached JSON is joined with commas, an empty list gives "[]", and the result is
     * encrypted with the current password text.
     */
    private String generateJSON() throws Exception{
        
        StringBuilder json = new StringBuilder();
        String password = pass.getText();
        
        json.append("[");

        boolean init = false;
        
        for (DataList dataItem: list_items.getItems()){
            if (init) {
                json.append(",");
            }else{
                init=true;
            }
            json.append(dataItem.getJSON());
        }
        json.append("]");

        return Crypto.encrypt(json.toString(),password);
    }

    /**
     * Covers every action button, including the three that the search binding also toggles.
     */
    void disableButtons(boolean disabled){
        btnUp.setDisable(disabled);
        btnDown.setDisable(disabled);
        btnAdd.setDisable(disabled);
        btnRemove.setDisable(disabled);
        btnLoad.setDisable(disabled);
        btnSave.setDisable(disabled);
        btnUpdatePass.setDisable(disabled);
        btnImport.setDisable(disabled);
    }
    
    private boolean loadJSON(String sourceJSON) throws Exception{
        String password = pass.getText();
            
        // Decryption uses whatever is in the password field at the time of the call.
        String plainSourceJSON = Crypto.decrypt(sourceJSON,password);
        
        return loadPlainTextJSON(plainSourceJSON);
    }
    
    /**
     * Scans tokens without building a tree. An entry is created each time an "lmd" field is read,
     * so the id, title and data read before it belong to that entry. An entry without an id takes
     * its position in the file instead: the third entry gets 2.
     */
    private boolean loadPlainTextJSON(String json){
            String itemName = "";
            String itemContent = "";
            String itemLMD = "";
            int itemId = 0;
            int iCount = 0;

            boolean itemIdExists = false;
        try {
        
            // The list is emptied before parsing, so any entries added before a failure stay in
            // the list.
            dataList.clear();
            
            // Raw newlines and tabs are turned into escape sequences and carriage returns are
            // dropped before parsing, matching the escaping that DataList uses in its JSON.
            JsonParser jParser = JSON_FACTORY.createJsonParser(json.replace("\n","\\n").replace("\r","").replace("\t","\\t"));
            while (true) {
                JsonToken jToken = jParser.nextToken();
                // Input that runs out before the array closes is a failed import.
                if (jToken == null) {
                    // The first END_ARRAY ends the scan, so input that runs out before it is
                    // treated as a failure.
                    throw new IOException("JSON ended before the array was closed");
                }
                if (jToken == JsonToken.END_ARRAY) {
                    break;
                }

                if (jToken == JsonToken.FIELD_NAME) {
                    String fieldName = jParser.getText();
                    // Moves from the field name to its value, so the following reads return the
                    // value.
                    jToken = jParser.nextToken();

                    if (fieldName.equalsIgnoreCase("id")) {
                        itemId = jParser.getIntValue();
                        itemIdExists = true;
                    }
                    
                    if (fieldName.equalsIgnoreCase("title")) {
                        itemName = jParser.getText();
                    }
                    
                    if (fieldName.equalsIgnoreCase("data")) {
                        itemContent = jParser.getText();
                    }

                    if (fieldName.equalsIgnoreCase("lmd")){
                        itemLMD = jParser.getText();
                        // If id doesn't exists then get it from the internalCounter
                        if (!itemIdExists) {
                            itemId = iCount;
                        }
                        // Add the item to the list
                        createItem(itemId,itemName,itemContent,false,itemLMD,"",false);
                        itemIdExists = false;
                        iCount++;
                    }
                }
            }
           
            return true;
        }catch(Exception e){
            // Any parse or item error is logged and reported as false, and the callers turn that
            // into a status message.
            System.Logger logger = System.getLogger(FXMLController.class.getName());
            logger.log(System.Logger.Level.ERROR,e.getLocalizedMessage());
            return false;
        }
    }
}
