/**
 * Holds the bytes, status code and content type that Listener writes back; cookies start empty and
 * are set only by the four-argument constructor, which makes Listener add a Set-Cookie header.
 */
class Response {
	public byte[] content;
	public String content_type;
	public int code;
	String cookies = "";
	
	Response(byte[] responseContent, int responseCode, String responseContentType) {
		content = responseContent;
		code = responseCode;
		content_type = responseContentType;
	}

	Response(byte[] responseContent, int responseCode, String responseContentType, String responseCookies) {
		content = responseContent;
		code = responseCode;
		content_type = responseContentType;
		cookies = responseCookies;
	}	
}
