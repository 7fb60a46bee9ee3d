// Stand-in for the Makor asset API, over HTTPS on the port given, with the key of the keystore
// that -Djavax.net.ssl.keyStore names (made with keytool, see the README). It serves one call:
// POST /api/Diagnostics/report reads the JSON, decodes asset_report.report from base64,
// keeps it as makor/{asset_id or serial_number}.xml and prints the asset and the XML.
// Run: java -Djavax.net.ssl.keyStore=<keystore> -Djavax.net.ssl.keyStorePassword=<password> -cp target/HWAssist.jar stubs/MakorApi.java <port>
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class MakorApi {
	public static void main(String[] args) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/api/Diagnostics/report", MakorApi::report);
		server.start();
		System.out.println("Makor stand-in listening on " + args[0]);
	}

	static void report(HttpExchange t) throws java.io.IOException {
		JSONObject upload = new JSONObject(new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String asset = upload.has("asset_id") ? upload.getString("asset_id") : upload.getString("serial_number");
		String xml = new String(Base64.getDecoder().decode(upload.getJSONObject("asset_report").getString("report")), StandardCharsets.UTF_8);
		File file = new File("makor", asset + ".xml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), xml);
		System.out.println(asset + ": " + xml);
		byte[] content = new JSONObject().put("asset", asset).toString().getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "application/json");
		t.sendResponseHeaders(200, content.length);
		t.getResponseBody().write(content);
		t.close();
	}
}
