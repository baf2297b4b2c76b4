/*
 * Signs in to Google Drive and prints what it lists, as a manual check of the connection. The
 * sign-in reads the client secrets from a resource beside this class, asks only for the per-file
 * Drive scope and keeps tokens under .store/myvault in the user's home folder, so only the first
 * call needs a browser. The token folder and the service address both come from system properties
 * read at call time, which lets a caller point this code at another server.
 */
package in.syvitor;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Collections;

/**
 * Checks the Drive connection: signs in as FXMLController does and prints the name and id of up
 * to ten files.
 */
public class DriveAPI {

    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    public static void testAPI() throws IOException, GeneralSecurityException {
        HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(
            new java.io.File(System.getProperty("user.home"), ".store/myvault"));

        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY,
            new InputStreamReader(DriveAPI.class.getResourceAsStream("client_secret.json")));
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                httpTransport, JSON_FACTORY, clientSecrets, Collections.singleton(DriveScopes.DRIVE_FILE)).setDataStoreFactory(dataStoreFactory).build();
        // A credential stored under the key "user" is used when it is present and still usable;
        // otherwise the browser sign-in runs, with a local server receiving the redirect.
        Credential credential = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");

        Drive drive = new Drive.Builder(httpTransport, JSON_FACTORY, credential).setApplicationName("My Vault")
            .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();

        // Only one page of at most ten files is read, and only id and name are requested; with the
        // file scope, Drive lists just the files this app created or opened.
        for (File file : drive.files().list().setPageSize(10).setFields("files(id, name)").execute().getFiles()) {
            System.out.println(file.getName() + " (" + file.getId() + ")");
        }
    }
}
