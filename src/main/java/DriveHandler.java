import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.ValueRange;

class DriveHandler {

	/**
	 * Sheets client used to update spreadsheets.
	 */
	private Sheets sheets;

	/**
	 * Signs in to Google and builds the Sheets client.
	 * @param applicationName Name the client gives itself
	 * @param tokensDirectoryPath Folder holding credentials.json and the stored tokens
	 */
	DriveHandler(String applicationName, String tokensDirectoryPath) throws IOException, GeneralSecurityException {
		NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
		JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
		GoogleClientSecrets secrets = GoogleClientSecrets.load(jsonFactory, new FileReader(new File(tokensDirectoryPath, "credentials.json")));
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(transport, jsonFactory, secrets, Collections.singletonList(SheetsScopes.SPREADSHEETS))
				.setDataStoreFactory(new FileDataStoreFactory(new File(tokensDirectoryPath)))
				.setAccessType("offline")
				.build();
		Credential credential = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
		Sheets.Builder builder = new Sheets.Builder(transport, jsonFactory, credential).setApplicationName(applicationName);
		if(System.getProperty("sheets.url") != null) {
			builder.setRootUrl(System.getProperty("sheets.url"));
		}
		sheets = builder.build();
	}

	/**
	 * updateSpreadsheet Append rows to a spreadsheet range
	 * @param values Rows to append
	 * @param spreadsheetId ID of the spreadsheet
	 * @param range Range the rows are appended to
	 */
	public void updateSpreadsheet(List<List<Object>> values, String spreadsheetId, String range) throws IOException {
		sheets.spreadsheets().values().append(spreadsheetId, range, new ValueRange().setValues(values))
				.setValueInputOption("USER_ENTERED")
				.execute();
	}
}
