// Stand-in for Google sign-in: it signs nothing in. Given a tokens directory, it writes there a
// credentials.json for a local client and a stored credential (an access token) for user "user",
// as a real sign-in leaves them, so that DriveHandler starts without a browser.
// Run: java -cp target/HWAssist.jar stubs/GoogleSignIn.java <tokens_directory>
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.FileDataStoreFactory;

public class GoogleSignIn {
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		dir.mkdirs();
		Files.writeString(new File(dir, "credentials.json").toPath(),
				"{\"installed\":{\"client_id\":\"local-client\",\"client_secret\":\"local-secret\"}}");
		StoredCredential.getDefaultDataStore(new FileDataStoreFactory(dir))
				.set("user", new StoredCredential().setAccessToken(UUID.randomUUID().toString()));
		System.out.println("Stored a credential for user \"user\" in " + dir);
	}
}
