/*
 * Runs the program once, in a daemon thread, against a config that points it at two local servers
 * built here: a plain HTTP server standing in for Sheets, reached through the sheets.url property,
 * and an HTTPS server standing in for Makor, keyed by a keystore that keytool makes. start also
 * writes a client secret and a stored access token, so sign-in needs no browser, and then polls
 * the program's port until it answers. Each server handler parses the JSON body it gets onto its
 * own queue. postReport takes the next entry from each queue, so every test relies on one report
 * producing one append and one upload, posted one at a time.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Starts HWAssist once, as the jar does, against this test's own servers standing in for Sheets (HTTP) and Makor (HTTPS).
 */
class HWAssistTest {
	/**
	 * Spliced in as REPORT's second %s; the serial-number test passes an empty string instead, so
	 * the report has no asset number.
	 */
	static final String ASSET = "<field name=\"Asset #\">A-7</field>";
	/**
	 * The first %s is the product. The product and Notes values hold XML entities so that the
	 * tests can check escaping. The two HDD elements show up as a joined list in the logged row
	 * and as disks 1 and 2 in the upload.
	 */
	static final String REPORT = "<report><serial>SN1</serial><manufacturer>Dell</manufacturer><product>%s</product><form_factor>Desktop</form_factor>"
			+ "<CPU><model>Intel i7 @ 3.40GHz</model></CPU><RAM><size>8 GB</size><speed>2666</speed><type>DDR4</type></RAM>"
			+ "<bluetooth>No</bluetooth><webcam>No</webcam><battery>None</battery><resolution>1080p</resolution><USB3>Yes</USB3>"
			+ "<HDD><capacity>500 GB</capacity><serial>H1</serial></HDD><HDD><capacity>1 TB</capacity><serial>H2</serial></HDD>"
			+ "<custom_fields>%s<field name=\"Notes\">a &amp; b &lt; c</field></custom_fields>"
			+ "<test name=\"Mouse\"><result>Pass</result></test><test name=\"RTC\"><result>Fail</result></test></report>";

	@TempDir
	static Path dir;
	/**
	 * The program's own listening port, written into the config.
	 */
	static int port;
	/**
	 * Filled on server threads and read with timed polls; the queue is unbounded, so unread
	 * entries from one test would be taken by the next.
	 */
	static final BlockingQueue<JSONObject> appends = new LinkedBlockingQueue<>();
	static final BlockingQueue<JSONObject> uploads = new LinkedBlockingQueue<>();
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception {
		Path tokens = Files.createDirectories(dir.resolve("tokens"));
		Files.writeString(tokens.resolve("credentials.json"), "{\"installed\":{\"client_id\":\"id\",\"client_secret\":\"secret\"}}");
		// The token has no expiry, so authorize("user") in DriveHandler can load this credential
		// without starting a browser flow.
		StoredCredential.getDefaultDataStore(new FileDataStoreFactory(tokens.toFile())).set("user", new StoredCredential().setAccessToken("token"));
		Files.createDirectories(dir.resolve("srv"));

		HttpServer remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The Google client library gzips request bodies by default, so this handler unzips every
		// body; a body that is not gzipped makes the GZIPInputStream constructor throw.
		remote.createContext("/v4/spreadsheets/", t -> receive(t, appends, new GZIPInputStream(t.getRequestBody())));
		remote.start();
		// DriveHandler reads this property while building its client, so it must be set before
		// main runs.
		System.setProperty("sheets.url", "http://localhost:" + remote.getAddress().getPort() + "/");

		String store = dir.resolve("makor.p12").toString();
		// waitFor blocks until keytool exits, so the store exists before the SSL properties below
		// point at it. The SAN entry lets hostname checks against "localhost" pass.
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store, "-storepass", "secret",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost").inheritIO().start().waitFor();
		// The one store serves as the server key and as the trust store for every client in this
		// JVM, including the program's, so the self-signed certificate is accepted. The default
		// SSLContext reads these properties only when it is first built, so they must be set
		// first.
		for(String property : new String[] {"keyStore", "trustStore"}) {
			System.setProperty("javax.net.ssl." + property, store);
			System.setProperty("javax.net.ssl." + property + "Password", "secret");
		}
		HttpsServer makor = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		makor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		// Unlike the Sheets handler, this one reads the body as it arrives, without unzipping it.
		makor.createContext("/api/Diagnostics/report", t -> receive(t, uploads, t.getRequestBody()));
		makor.start();
		client = HttpClient.newHttpClient();//after the key settings, as it makes the default TLS context

		// Binding to port 0 gets a free port from the OS; the socket is closed so that the program
		// can bind the same port.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path config = dir.resolve("config.json");
		// MAKOR_API_URL is given as host:port with no scheme. Of the two custom columns, only
		// "Asset #" occurs in REPORT, which is why the expected row holds "" for Technician.
		Files.writeString(config, new JSONObject().put("SRV_PATH", dir.resolve("srv").toString())
				.put("TOKENS_DIRECTORY_PATH", tokens.toString()).put("PORT", port)
				.put("LOGGING_DATABASE_ID", "sheet1").put("LOGGING_DATABASE_RANGE", "Log!A2")
				.put("LOGGING_CUSTOM_COLUMNS", new JSONArray().put("Asset #").put("Technician"))
				.put("MAKOR_API_URL", "localhost:" + makor.getAddress().getPort())
				.put("MAKOR_CUSTOM_FIELDS", new JSONArray().put("Notes")).toString());
		// The thread is a daemon, so the running server does not keep the JVM alive after the
		// tests end.
		Thread program = new Thread(() -> HWAssist.main(new String[] {config.toString()}));
		program.setDaemon(true);
		program.start();
		// Waits at most 200 × 100 ms, about 20 s. If the program never answers, start still
		// returns, and the tests then fail on connection errors.
		for(int i = 0; i < 200 && !answers(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * The body is queued before the reply is sent. The reply "{}" is valid JSON for the client to
	 * parse.
	 */
	static void receive(HttpExchange t, BlockingQueue<JSONObject> queue, InputStream body) throws java.io.IOException {
		queue.add(new JSONObject(new String(body.readAllBytes())));
		byte[] answer = "{}".getBytes();
		t.getResponseHeaders().set("Content-Type", "application/json");
		t.sendResponseHeaders(200, answer.length);
		t.getResponseBody().write(answer);
		t.close();
	}

	/**
	 * Any HTTP status counts as up, including a 404 for "/"; only a failed connection counts as
	 * down.
	 */
	static boolean answers() {
		try {
			get("/");
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts a report, checks that it is answered OK, and returns the spreadsheet append and the Makor upload it led to. */
	static JSONObject[] postReport(String report) throws Exception {
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/report"))
				.POST(HttpRequest.BodyPublishers.ofString(report)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertEquals("OK", response.body());
		// Each poll gives null after 30 s with nothing received, which the next assertions report.
		JSONObject[] received = {appends.poll(30, TimeUnit.SECONDS), uploads.poll(30, TimeUnit.SECONDS)};
		assertNotNull(received[0]);
		assertNotNull(received[1]);
		return received;
	}

	/**
	 * The upload carries the XML base64-encoded inside asset_report.report.
	 */
	static String decodedReport(JSONObject upload) {
		return new String(Base64.getDecoder().decode(upload.getJSONObject("asset_report").getString("report")));
	}

	@Test
	void printsUsageWithoutConfig() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Runs on the test thread, so this test needs main to return when given no arguments.
			// System.out is restored in finally even if main throws.
			HWAssist.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Usage: java -jar HWAssist.jar <config_file>"));
	}

	@Test
	void servesDataFilesAndAnswers404Elsewhere() throws Exception {
		for(String name : new String[] {"groups.xml", "custom_fields.xml"}) {
			assertEquals(404, get("/" + name).statusCode());
			// The first get returns 404 because the file does not exist yet. Once written, the
			// file stays in the shared srv folder.
			Files.writeString(dir.resolve("srv").resolve(name), "<data name=\"" + name + "\"/>");
			HttpResponse<String> response = get("/" + name);
			assertEquals(200, response.statusCode());
			assertEquals("text/xml", response.headers().firstValue("Content-Type").get());
			assertEquals("<data name=\"" + name + "\"/>", response.body());
		}
		assertEquals(404, get("/report.xml").statusCode());
	}

	@Test
	void logsReportAsOneRow() throws Exception {
		JSONArray rows = postReport(String.format(REPORT, "Optiplex", ASSET))[0].getJSONArray("values");
		assertEquals(1, rows.length());
		// The row expected is 23 cells: today's date as MM/dd/yy, the custom columns in config
		// order, then the report fields. The disks are joined as "500 GB[H1], 1 TB[H2], " with a
		// trailing separator, followed by the Mouse result, ten "N/A" cells, and the RTC result.
		List<Object> expected = new ArrayList<>(List.of(new SimpleDateFormat("MM/dd/yy").format(new Date()), "A-7", "",
				"SN1", "Dell", "Optiplex", "Desktop", "Intel i7 @ 3.40GHz", "8 GB", "500 GB[H1], 1 TB[H2], ", "N/A", "Pass"));
		expected.addAll(Collections.nCopies(10, "N/A"));
		expected.add("Fail");
		assertEquals(expected, rows.getJSONArray(0).toList());
	}

	@Test
	void uploadsReportToMakorByAsset() throws Exception {
		JSONObject upload = postReport(String.format(REPORT, "Optiplex &lt;3&gt;", ASSET))[1];
		assertEquals("A-7", upload.getString("asset_id"));
		assertFalse(upload.has("serial_number"));
		// The cpu speed 3.40GHz appears in REPORT only inside the model text, after "@ ". The
		// escaped product and Notes text stay escaped in the XML, and Notes, the one
		// MAKOR_CUSTOM_FIELDS entry, becomes a lowercase "notes" component.
		assertEquals("<?xml version=\"1.0\"?><root><audit>"
				+ "<components name=\"System\"><component name=\"SerialNumber\">SN1</component><component name=\"Manufacturer\">Dell</component><component name=\"Model\">Optiplex &lt;3&gt;</component></components>"
				+ "<components name=\"cpu\"><component name=\"model\">Intel i7 @ 3.40GHz</component><component name=\"speed\">3.40GHz</component></components>"
				+ "<components name=\"module\"><component name=\"size\">8 GB</component><component name=\"speed\">2666</component><component name=\"type\">DDR4</component></components>"
				+ "<components name=\"hdd\"><component name=\"disknumber\">1</component><component name=\"capacity\">500 GB</component><component name=\"serial\">H1</component></components>"
				+ "<components name=\"hdd\"><component name=\"disknumber\">2</component><component name=\"capacity\">1 TB</component><component name=\"serial\">H2</component></components>"
				+ "<components name=\"details\"><component name=\"bluetooth\">No</component><component name=\"webcam\">No</component><component name=\"battery\">None</component>"
				+ "<component name=\"resolution\">1080p</component><component name=\"USB3\">Yes</component><component name=\"notes\">a &amp; b &lt; c</component></components>"
				+ "</audit></root>", decodedReport(upload));
	}

	@Test
	void uploadsReportWithoutAssetBySerial() throws Exception {
		// With no Asset # field, the upload is keyed by serial_number instead of asset_id.
		JSONObject upload = postReport(String.format(REPORT, "Optiplex", ""))[1];
		assertEquals("SN1", upload.getString("serial_number"));
		assertFalse(upload.has("asset_id"));
		assertTrue(decodedReport(upload).contains("<component name=\"SerialNumber\">SN1</component>"));
	}

	@Test
	void answersReportWithNonAsciiValue() throws Exception {
		JSONArray row = postReport(String.format(REPORT, "Optiplex\u2122 Jos\u00e9", ASSET))[0].getJSONArray("values").getJSONArray(0);
		// Index 5 is the product, after the date, the two custom columns, the serial and the
		// manufacturer. The ™ and é are expected to be dropped from the logged value, while
		// postReport still requires an OK answer.
		assertEquals("Optiplex Jos", row.getString(5));
	}
}
