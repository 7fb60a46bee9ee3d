/*
 * Serves HTTP on one port by passing each request to a polling thread through shared volatile
 * fields. handle stores the path, body and headers as a Request, then waits in 10 ms steps until
 * setResponse fills the response field. The poller takes the request with getRequest and must
 * answer through one of the setResponse overloads, or the exchange never completes.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

public class Listener implements HttpHandler {
	volatile Request request;
	volatile Response response;
	HttpServer server;
	
	/**
	 * Binds every path to this handler; with a null executor the server runs handlers on its own
	 * dispatch thread.
	 */
	Listener(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this);
		server.setExecutor(null);
		server.start();
	}
	
	/**
	 * Hands out the pending request once and clears the slot, so null means nothing is waiting.
	 */
	public Request getRequest() {
		Request tempRequest = request;
		request = null;
		return tempRequest;
	}

	public void setResponse(String content, int code, String content_type) {
		response = new Response(content.getBytes(), code, content_type);
	}

	/**
	 * Loads the whole file into memory; a missing file becomes a 404 reply instead of an
	 * exception, so the waiting handler still gets an answer.
	 */
	public void setResponse(File file, int code, String content_type) throws IOException {
		try(InputStream fr = new FileInputStream(file)) {
			System.out.println("Sending " + file.getName());
			byte[] content = new byte[(int)file.length()];
			fr.readNBytes(content, 0, content.length);
			response = new Response(content, code, content_type);
		} catch (FileNotFoundException e) {
			response = new Response("404 not found".getBytes(), 404, "text/plain");
			e.printStackTrace();
		}
	}

	public void setResponse(File file, int code, String content_type, String cookies) throws IOException {
		try(InputStream fr = new FileInputStream(file)) {
			System.out.println("Sending " + file.getName());
			byte[] content = new byte[(int)file.length()];
			fr.readNBytes(content, 0, content.length);
			response = new Response(content, code, content_type, cookies);
		} catch (FileNotFoundException e) {
			response = new Response("404 not found".getBytes(), 404, "text/plain");
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits a form body on & and =, URL-decoding both sides; for example "a=1&b=x%20y" gives a→1
	 * and b→"x y". Empty input gives an empty map.
	 */
	public HashMap<String, String> parseParams(String  input) {
		HashMap<String, String> params = new HashMap<String, String>();
		if(input.length() > 0) {
			input = input.replaceAll("[\n\r]", "");
			String[] paramStrings = input.split("&",0);
			for(int i=0; i<paramStrings.length; i++) {
				String[] pair = paramStrings[i].split("=", -1);
				params.put(URLDecoder.decode(pair[0]), URLDecoder.decode(pair[1]));
			}
		}
		return params;
	}
	
	
	@Override
	public void handle(HttpExchange  t) throws IOException {
		InputStream requestStream = t.getRequestBody();
		ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		int read;
		while((read = requestStream.read(buffer)) > 0) {
			requestBytes.write(buffer, 0, read);
		}
		String requestStr = requestBytes.toString();
		String path = t.getRequestURI().toString();
		Headers headers =  t.getRequestHeaders();
		// Cleared before the request is published so a reply left from an earlier exchange is not
		// sent for this one.
		response = null;
		request = new Request(path, requestStr, headers);
		while(response == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		t.getResponseHeaders().set("Content-Type",response.content_type);
		// Cookies default to empty, so this header is sent only for responses built with the
		// cookie overload.
		if(response.cookies.length() > 0) {
			t.getResponseHeaders().set("Set-Cookie", response.cookies);
		}
		t.sendResponseHeaders(response.code, response.content.length);
		OutputStream os = t.getResponseBody();
		os.write(response.content);
		os.close();
		response = null;
	}
}
