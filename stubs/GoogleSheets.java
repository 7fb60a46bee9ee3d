// Stand-in for the Google Sheets API v4, on the port given. It serves one call:
// POST /v4/spreadsheets/{spreadsheetId}/values/{range}:append appends each row of "values"
// as one comma-separated line to sheets/{spreadsheetId}.csv and prints it.
// Run: java -cp target/HWAssist.jar stubs/GoogleSheets.java <port>
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Writes each posted row to sheets/{id}.csv as a comma-joined line. Unlike the Sheets API, it
 * ignores the range, the input option and the access token.
 */
public class GoogleSheets {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/v4/spreadsheets/", GoogleSheets::append);
		server.start();
		System.out.println("Sheets stand-in listening on " + args[0]);
	}

	static void append(HttpExchange t) throws java.io.IOException {
		String spreadsheetId = t.getRequestURI().getPath().split("/")[3];
		InputStream body = t.getRequestBody();
		if("gzip".equalsIgnoreCase(t.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(body);
		}
		JSONArray values = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("values");
		File sheet = new File("sheets", spreadsheetId + ".csv");
		sheet.getParentFile().mkdirs();
		for(int i = 0; i < values.length(); i++) {
			JSONArray row = values.getJSONArray(i);
			StringBuilder line = new StringBuilder();
			for(int j = 0; j < row.length(); j++) {
				line.append(j > 0 ? "," : "").append(row.get(j));
			}
			System.out.println(spreadsheetId + ": " + line);
			Files.writeString(sheet.toPath(), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		// Replies with fewer fields than the Sheets API's append response.
		byte[] content = new JSONObject().put("spreadsheetId", spreadsheetId)
				.put("updates", new JSONObject().put("spreadsheetId", spreadsheetId).put("updatedRows", values.length()))
				.toString().getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		t.sendResponseHeaders(200, content.length);
		t.getResponseBody().write(content);
		t.close();
	}
}
