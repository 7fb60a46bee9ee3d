/*
 * Holds one incoming HTTP request's path, body text and headers as Listener hands it to the
 * polling loop.
 */
import com.sun.net.httpserver.Headers;

class Request {
	public String path;
	public String content;
	Headers headers;
	
	Request(String requestPath, String requestContent, Headers requestHeaders) {
		path = requestPath;
		content = requestContent;
		headers = requestHeaders;
	}
	
}
