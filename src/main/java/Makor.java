import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Makor {
	/**
	 * getDirectChild Get the first child of an Element with the passed <b>name</b> from the parent's direct child NodeList
	 * @param parent the element with the NodeList that we want to get the desired child
	 * @param name name(tag) of the desired element
	 * @return the first child with the desired name. If no child Elements with the passed name is present inside parent's NodeList, the result will be null
	 */
	public static Element getDirectChild(Element parent, String name) {
	    for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
	        if(child instanceof Element && name.equals(child.getNodeName())) return (Element) child;
	    }
	    return null;
	}
	
	/**
	 * Converts HW report to Makor API format and uploads it to the Makor API
	 * @param reportStr HW report
	 * @param additional_fields A list of the (Custom) HW report fields to save
	 * @param URL Host of the Makor API
	 */
	public static void uploadSpecs(String reportStr, JSONArray additional_fields, String URL) {
		try {
			Document report = StringToXML(reportStr); 
			//get one of the reports
			Node nNode = report.getElementsByTagName("report").item(0);
			Element eElement = (Element) nNode;
			
			//get global parameters
			String serial = StringEscapeUtils.escapeXml(getDirectChild(eElement,"serial").getTextContent());
			String manufacturer = StringEscapeUtils.escapeXml(getDirectChild(eElement,"manufacturer").getTextContent());
			String product = StringEscapeUtils.escapeXml(getDirectChild(eElement,"product").getTextContent());
			String CPUModel =	StringEscapeUtils.escapeXml(getDirectChild(getDirectChild(eElement,"CPU"),"model").getTextContent());
			String[] CPUSplit = getDirectChild(getDirectChild(eElement,"CPU"),"model").getTextContent().split("@ ");
			String CPUSpeed = StringEscapeUtils.escapeXml((CPUSplit.length > 1) ? CPUSplit[1] : "");
			String RAMSize = StringEscapeUtils.escapeXml(getDirectChild(getDirectChild(eElement,"RAM"),"size").getTextContent());
			String RAMSpeed = StringEscapeUtils.escapeXml(getDirectChild(getDirectChild(eElement,"RAM"),"speed").getTextContent());
			String RAMType = StringEscapeUtils.escapeXml(getDirectChild(getDirectChild(eElement,"RAM"),"type").getTextContent());
			String bluetooth = StringEscapeUtils.escapeXml(getDirectChild(eElement,"bluetooth").getTextContent());
			String webcam = StringEscapeUtils.escapeXml(getDirectChild(eElement,"webcam").getTextContent());
			String battery = StringEscapeUtils.escapeXml(getDirectChild(eElement,"battery").getTextContent());
			String resolution = StringEscapeUtils.escapeXml(getDirectChild(eElement,"resolution").getTextContent());
			String USB3 = StringEscapeUtils.escapeXml(getDirectChild(eElement,"USB3").getTextContent());
			String asset_id = "";
			
			//get all HDDs
			NodeList HDDs = eElement.getElementsByTagName("HDD");

			NodeList custom_fields = null;
			if(eElement.getElementsByTagName("custom_fields").getLength() > 0) {
				custom_fields = ((Element) eElement.getElementsByTagName("custom_fields").item(0)).getElementsByTagName("field");
			}

			//build XML for the API report
			String apiReport = "";
			apiReport += "<?xml version=\"1.0\"?>";
			apiReport += "<root>";
			apiReport += "<audit>";
			apiReport += "<components name=\"System\">";
			apiReport += "<component name=\"SerialNumber\">" + serial + "</component>";
			apiReport += "<component name=\"Manufacturer\">" + manufacturer + "</component>";
			apiReport += "<component name=\"Model\">" + product + "</component>";
			apiReport += "</components>"; //close system
			
			apiReport += "<components name=\"cpu\">";
			apiReport += "<component name=\"model\">" + CPUModel + "</component>";
			apiReport += "<component name=\"speed\">" + CPUSpeed + "</component>";
			apiReport += "</components>"; //close cpu
			
			apiReport += "<components name=\"module\">";
			apiReport += "<component name=\"size\">" + RAMSize + "</component>";
			apiReport += "<component name=\"speed\">" + RAMSpeed + "</component>";
			apiReport += "<component name=\"type\">" + RAMType + "</component>";
			apiReport += "</components>"; //close module
			
			for(int i=0; i<HDDs.getLength(); i++) {
				String HDD_capacity = StringEscapeUtils.escapeXml(getDirectChild((Element) HDDs.item(i),"capacity").getTextContent());
				String HDD_serial = StringEscapeUtils.escapeXml(getDirectChild((Element) HDDs.item(i),"serial").getTextContent());
				apiReport += "<components name=\"hdd\">";
				apiReport += "<component name=\"disknumber\">" + (i + 1) + "</component>";
				apiReport += "<component name=\"capacity\">" + HDD_capacity + "</component>";
				apiReport += "<component name=\"serial\">" + HDD_serial + "</component>";
				apiReport += "</components>"; //close hdd
			}

			apiReport += "<components name=\"details\">";
			apiReport += "<component name=\"bluetooth\">" + bluetooth + "</component>";
			apiReport += "<component name=\"webcam\">" + webcam + "</component>";
			apiReport += "<component name=\"battery\">" + battery + "</component>";
			apiReport += "<component name=\"resolution\">" + resolution + "</component>";
			apiReport += "<component name=\"USB3\">" + USB3 + "</component>";
			if(custom_fields != null) {
				for(int i=0; i<custom_fields.getLength(); i++) {
					String name = ((Element) custom_fields.item(i)).getAttribute("name").toLowerCase();
					for(int ii=(additional_fields.length() - 1); ii>=0; ii--) {
						if(name.equals(additional_fields.get(ii).toString().toLowerCase())) {
							apiReport += "<component name=\"" + name + "\">" + StringEscapeUtils.escapeXml(custom_fields.item(i).getTextContent()) + "</component>";
						}
					}
					if(name.equals("asset #")) {//the asset # is extracted so it can identify the asset in the API call
						asset_id = StringEscapeUtils.escapeXml(custom_fields.item(i).getTextContent());
					}
				}
			}
			apiReport += "</components>"; //close details
			apiReport += "</audit>"; //close audit
			apiReport += "</root>";
			String encodedReport = new String(Base64.encodeBase64(apiReport.getBytes()));
			String apiString = "";
			if(asset_id.length() > 0) {//asset_id is used instead of serial_number when present
				apiString = "{\"asset_id\": " + JSONObject.quote(asset_id) + ", \"asset_report\": {\"report\":\"" + encodedReport + "\"}}";
			} else {
				apiString = "{\"serial_number\": " + JSONObject.quote(serial) + ", \"asset_report\": {\"report\":\"" + encodedReport + "\"}}";
			}
			doAPICall(URL,"/api/Diagnostics/report",apiString);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * API communication abstracted to a function.
	 * @param host host that is handling the REST api
	 * @param dir additional parameters to contact the correct location in the REST api
	 * @param data JSON String containing the computer specs information
	 * @return The text of the response returned by the API call.
	 * @throws Exception if the connection or the request fails
	 */
	public static String doAPICall(String host, String dir,String data) throws Exception {
		URL obj = new URL("https://" + host + dir);
		HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.addRequestProperty("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
		conn.addRequestProperty("Content-Type", "application/json");
		conn.addRequestProperty("Host", host);
		conn.addRequestProperty("Content-Length", Integer.toString(data.length()));
		conn.addRequestProperty("Expect", "100-continue");
		conn.addRequestProperty("Connection", "close");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.writeBytes(data);
		wr.flush();
		wr.close();
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String content = "";
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			content += inputLine + "\n";
		}
		in.close();
			
		return content;
	}
	
	/**
	 * StringToXML Takes a String element containing XML data and returns the Document object representation of that file 
	 * @param xmlString String with formatted XML data.
	 * @return The Document object of the XML data in the String
	 */
	private static Document StringToXML(String xmlString) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			//reject DOCTYPE declarations so external entities are never resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmlString)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
