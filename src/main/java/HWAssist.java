import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class HWAssist {

	/**
	 * TESTS List of tests this app is capable of.
	 */
	private static final String[] tests = {"Keyboard","Mouse","Internal Speakers","External Speakers","Webcam","Wi-Fi","Battery","Stress","USB","Wipe","Optical Drive","Hard Drive","RTC"};

	/**
	 * DriveHandler used to update the logging spreadsheet.
	 */
	private static DriveHandler drive;



	/**
	 * SRV_PATH Path of the webserver data folder. (where groups.xml and custom_fields.xml are)
	 */
	public static String SRV_PATH;

	/**
	 * LOGGING_DATABASE_ID ID of the spreadsheet where data is logged.
	 */
	public static String LOGGING_DATABASE_ID;
	
	/**
	 * LOGGING_DATABASE_RANGE Spreadsheet range where to add data. (ie. "SheetName!A2:A3")
	 */
	public static String LOGGING_DATABASE_RANGE;

	/**
	 * LOGGING_CUSTOM_COLUMNS Names of the custom columns added to the logging spreadsheet.
	 */
	public static JSONArray LOGGING_CUSTOM_COLUMNS;

	/**
	 * MAKOR_API_URL Host of the Makor API.
	 */
	public static String MAKOR_API_URL;

	/**
	 * MAKOR_CUSTOM_FIELDS Names of the custom fields sent to Makor.
	 */
	public static JSONArray MAKOR_CUSTOM_FIELDS;

	/**
	 * TOKENS_DIRECTORY_PATH Path to the Drive API tokens.
	 */
	public static String TOKENS_DIRECTORY_PATH;

	/**
	 * PORT Port number for the local server.
	 */
	public static int PORT;



    public static void main(String[] args) {
        try {
        	//READ COMMAND LINE ARGS
        	if(args.length > 0) {
        		String config_file = args[0];
        		log("Loading config from " + config_file);
        		//READ CONFIG FILE
        		init(config_file);
        		//Drive handler setup
        		drive = new DriveHandler("HWAssist",TOKENS_DIRECTORY_PATH);
        		//Listener to target HWAssist from the web browser
        		Listener listener = new Listener(PORT);
        		Request request;
        		while(true) {
        			if((request = listener.getRequest()) != null) {
						//For debugging
						System.out.println(request.path);
						System.out.println(request.content);
        				switch(request.path) {
        					case("/groups.xml"):
        						listener.setResponse(new File(SRV_PATH + "/groups.xml"),200,"text/xml");
        					break;
        					case("/custom_fields.xml"):
        						listener.setResponse(new File(SRV_PATH + "/custom_fields.xml"),200,"text/xml");
        					break;
        					case("/report"):
								//Regex ensures only ASCII characters are in report (for uploading to database)
								String report = request.content.replaceAll("[^\\x1F-\\x7F]", "");
								listener.setResponse("OK",200,"text/plain");  

	        			
		        			
	                        	if(!LOGGING_DATABASE_ID.equals("")) {
	                        		updateLog(report); //append computer info to ROW
	                        	}
	                     
	        			
            			
	        			    	if(!MAKOR_API_URL.equals("")) {
	        						Makor.uploadSpecs(report,MAKOR_CUSTOM_FIELDS,MAKOR_API_URL);
	        					}
								
        					break;
        		            default:
        		            	listener.setResponse("404", 404, "text/plain");
        					break;
        				}
        			}
	        		Thread.sleep(10);
        		}
        	} else {
        		log("Usage: java -jar HWAssist.jar <config_file>");
        	}
			
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void init(String configFile) throws IOException, JSONException {
		//Read file
		InputStream configStream = new FileInputStream(new File(configFile));
		ByteArrayOutputStream configBytes = new ByteArrayOutputStream();

		byte[] buffer = new byte[64];
		int read;
		while ((read = configStream.read(buffer)) != -1) {
			configBytes.write(buffer, 0, read);
		}
		configStream.close();
		String configContent = configBytes.toString();

		//Create JSON from config
		JSONObject config = new JSONObject(configContent);

		//Set vars from LOCAL CONFIG
		SRV_PATH = config.getString("SRV_PATH");
		LOGGING_DATABASE_ID = config.getString("LOGGING_DATABASE_ID");
		LOGGING_DATABASE_RANGE = config.getString("LOGGING_DATABASE_RANGE");
		LOGGING_CUSTOM_COLUMNS = config.getJSONArray("LOGGING_CUSTOM_COLUMNS");
		TOKENS_DIRECTORY_PATH = config.getString("TOKENS_DIRECTORY_PATH");
		MAKOR_API_URL = config.getString("MAKOR_API_URL");
		MAKOR_CUSTOM_FIELDS = config.getJSONArray("MAKOR_CUSTOM_FIELDS");
		PORT = config.getInt("PORT");
	}

	/**
	 * Get the directory path of where HWAssist is run from.
	 * @return String path, Empty String if error occured.
	 */
	public static String getPath() {
		try {
			return new File(HWAssist.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Get the first child of an element with the passed <b>name</b> from the aimed <b>parent</b>'s direct child NodeList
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
	 * updateLog Append the HW report to a row in the logging spreadsheet
	 * @param reportStr The HW report converted to a String
	 * @return true if the spreadsheet was updated, false if an error occured
	 */
	public static boolean updateLog(String reportStr) {
		try {
			Document report = StringToXML(reportStr);
			NodeList testNodes = report.getElementsByTagName("test");
			List<List<Object>> values = new ArrayList<List<Object>>();
			values.add(new ArrayList<Object>());
			for(int i=0; i<tests.length; i++) {
				values.get(0).add("N/A");
			}
			for (int i = 0; i < testNodes.getLength(); i++) {
				Node test = testNodes.item(i);

				if (test.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) test;
					int index = test_name_to_index(eElement.getAttribute("name"));
					if (index >= 0) {//a test this app doesn't know has no column
						values.get(0).set(index,eElement.getElementsByTagName("result").item(0).getTextContent());
					}
				}
			}

			DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
			Date date = new Date();
			Object today = dateFormat.format(date);
			//get one of the reports
			Node nNode = report.getElementsByTagName("report").item(0);
			Element eElement = (Element) nNode;
			Object serial = getDirectChild(eElement,"serial").getTextContent();
			Object manufacturer = getDirectChild(eElement,"manufacturer").getTextContent();
			Object product = getDirectChild(eElement,"product").getTextContent();
			Object CPU = getDirectChild(getDirectChild(eElement,"CPU"),"model").getTextContent();
			Object RAM = getDirectChild(getDirectChild(eElement,"RAM"),"size").getTextContent();
			Object form_factor = getDirectChild(eElement,"form_factor").getTextContent();

			Map<String, String> custom_field_values = new HashMap<String, String>();
			if(eElement.getElementsByTagName("custom_fields").getLength() > 0) {
				NodeList custom_fields = ((Element) eElement.getElementsByTagName("custom_fields").item(0)).getElementsByTagName("field");
				for(int i=0; i<custom_fields.getLength(); i++) {
					custom_field_values.put(((Element) custom_fields.item(i)).getAttribute("name"),custom_fields.item(i).getTextContent());
				}
			}
			NodeList HDDs = eElement.getElementsByTagName("HDD");
			String driveList = "";
			for(int i=0; i<HDDs.getLength(); i++) {
				String HDD_capacity = getDirectChild((Element) HDDs.item(i),"capacity").getTextContent();
				String HDD_serial = getDirectChild((Element) HDDs.item(i),"serial").getTextContent();
				driveList += HDD_capacity + "[" + HDD_serial + "], ";
			}
			values.get(0).add(0,driveList);
			values.get(0).add(0,RAM);
			values.get(0).add(0,CPU);
			values.get(0).add(0,form_factor);
			values.get(0).add(0,product);
			values.get(0).add(0,manufacturer);
			values.get(0).add(0,serial);
			for(int i=(LOGGING_CUSTOM_COLUMNS.length() - 1); i>=0; i--) {
				String name = LOGGING_CUSTOM_COLUMNS.get(i).toString();
				if(custom_field_values.containsKey(name)) {
					values.get(0).add(0,custom_field_values.get(name));
				} else {
					values.get(0).add(0,"");
				}
			}
			values.get(0).add(0,today);
			drive.updateSpreadsheet(values,LOGGING_DATABASE_ID,LOGGING_DATABASE_RANGE);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * test_name_to_index 
	 * @param name Test name in String format
	 * @return Internal index of the test if it exist, otherwise returns -1.
	 */
	private static int test_name_to_index(String name) {
		for(int i=0; i<tests.length; i++) {
			if(name.equals(tests[i])) {
				return i;
			}
		}
		return -1;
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



	/**
	 * log Simple print method with timestamp
	 * @param message Message to print
	 */
	public static void log(String message) {
		System.out.println(timeStamp("MM-dd-yy hh:mm:ss a") + ": " + message);
	}
	
	/**
	 * timeStamp Get the date and time in specified format
	 * @param pattern Data and time pattern used for formatting the String output
	 * @return String with the current date and time in the specified format
	 */
	public static String timeStamp(String pattern) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		return simpleDateFormat.format(new Date());
	}

	
}
