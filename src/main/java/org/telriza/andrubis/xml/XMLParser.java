/*
 * Turns a report XML string into a Report model tree using the standard DOM parser. getReport
 * parses the text with getDomElement. It then fills the report from each analysis element's
 * attributes and hands that element's report-version, dynamic-analysis, static-analysis and newest
 * rating children to dedicated parse methods. Each parse method walks the direct child elements of
 * its section and copies element text and attributes onto model fields. getScore reuses the same
 * parsing and rating selection to return only a score. A document that does not parse yields an
 * empty report or -1, while malformed numbers or enum names below the analysis element throw
 * unchecked exceptions to the caller.
 */
package org.telriza.andrubis.xml;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.telriza.andrubis.log.LogConst;
import org.telriza.andrubis.model.report.Analysis;
import org.telriza.andrubis.model.report.Rating;
import org.telriza.andrubis.model.report.Report;
import org.telriza.andrubis.model.report.ReportVersion;
import org.telriza.andrubis.model.report.dyn.DNSQuery;
import org.telriza.andrubis.model.report.dyn.DynamicAnalysis;
import org.telriza.andrubis.model.report.dyn.FileOperation;
import org.telriza.andrubis.model.report.dyn.HttpConversation;
import org.telriza.andrubis.model.report.dyn.HttpRequest;
import org.telriza.andrubis.model.report.dyn.Leak;
import org.telriza.andrubis.model.report.dyn.NetworkOperation;
import org.telriza.andrubis.model.report.dyn.NetworkTrafficAnalysis;
import org.telriza.andrubis.model.report.dyn.PhoneCall;
import org.telriza.andrubis.model.report.dyn.SMS;
import org.telriza.andrubis.model.report.dyn.Service;
import org.telriza.andrubis.model.report.dyn.TcpConversation;
import org.telriza.andrubis.model.report.stat.Activity;
import org.telriza.andrubis.model.report.stat.BroadcastReceiver;
import org.telriza.andrubis.model.report.stat.Call;
import org.telriza.andrubis.model.report.stat.Certificate;
import org.telriza.andrubis.model.report.stat.Feature;
import org.telriza.andrubis.model.report.stat.Fingerprints;
import org.telriza.andrubis.model.report.stat.GeneralApkInfo;
import org.telriza.andrubis.model.report.stat.IntentFilter;
import org.telriza.andrubis.model.report.stat.Permission;
import org.telriza.andrubis.model.report.stat.StaticAnalysis;
import org.telriza.andrubis.preferences.Preferences;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Has only static methods and no fields, so each call works only on the DOM tree it builds itself;
 * the ELEM_ and ATTR_ names resolve to constants of the implemented AnalysisXML interface.
 */
@SuppressWarnings("unused")
public class XMLParser implements AnalysisXML {

	/**
	 * Parses the whole string into an in-memory DOM tree through a character stream, so any
	 * encoding declaration in the XML is not used to decode it. Returns null after logging when
	 * the builder can't be created, the text is not well-formed or reading fails; both public
	 * entry points treat null as no data.
	 */
	private static Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations where the parser supports it
		try {
			// Once this feature is set, a document containing a DOCTYPE makes db.parse throw
			// SAXException, so getDomElement returns null for it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			// Blocks until the whole string is read; malformed markup throws SAXException, which
			// is logged below and leaves doc null.
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			Log.e(LogConst.ERROR, e.getMessage());
		} catch (SAXException e) {
			Log.e(LogConst.ERROR, e.getMessage());
		} catch (IOException e) {
			Log.e(LogConst.ERROR, e.getMessage());
		}
		return doc;
	}

	/**
	 * Looks only at direct children, unlike Document.getElementsByTagName, so a same-named element
	 * nested deeper is not found. Returns the first match in document order or null; the tag
	 * comparison is exact and case-sensitive, and whitespace text nodes are skipped by the
	 * node-type check.
	 */
	private static Element getChild(Element e, String tagname) {
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				if (tagname.equals(element.getTagName()))
					return element;
			}
		}
		return null;
	}

	/**
	 * Picks, among direct children named tagname, the one whose model-version attribute is the
	 * latest yyyy-MM-dd date. The first match seeds the result, and a later one replaces it only
	 * when strictly newer, so on equal dates the earlier element in document order wins. If either
	 * date fails to parse, the error is logged and the current choice is kept; with two ratings
	 * where the second has an unparsable version, the first is returned.
	 */
	private static Element getLatestRating(Element e, String tagname) {
		NodeList nl = e.getChildNodes();
		Element latestRating = null;
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				if (tagname.equals(element.getTagName())) {
					if (latestRating == null) {
						latestRating = element;
					} else {
						String version = element.getAttribute(ATTR_MODEL_VERSION);
						String latestVersion = latestRating
								.getAttribute(ATTR_MODEL_VERSION);
						// SimpleDateFormat is lenient by default and DateFormat.parse may stop
						// before the end of the text, so trailing characters after a valid date
						// are ignored rather than rejected.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd", Preferences.GeneralPrefs.LOCALE);
						try {
							Date versionDate = sdf.parse(version);
							Date latestVersionDate = sdf.parse(latestVersion);
							if (versionDate.compareTo(latestVersionDate) > 0) {
								latestRating = element;
							}
						} catch (ParseException e1) {
							Log.e(LogConst.ERROR, e1.getMessage());
						}
					}
				}
			}
		}
		return latestRating;
	}

	/**
	 * Always returns a Report object; when the string does not parse, it comes back with none of
	 * its fields set here. getElementsByTagName finds analysis elements at any depth in document
	 * order, and each one overwrites the report's fields. With several, the last one's sections
	 * win, while a section absent from a later analysis keeps the value parsed from an earlier
	 * one.
	 */
	public static Report getReport(String xml) {
		Report report = new Report();
		Document doc = getDomElement(xml);
		if (doc == null)
			return report;
		NodeList nl = doc.getElementsByTagName(ELEM_ANALYSIS);
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if (ELEM_ANALYSIS.equals(e.getTagName()))
				report.analysis = parseAnalysis(e);
			Element child = getChild(e, ELEM_REPORT_VERSION);
			if (child != null)
				report.reportVersion = parseReportVersion(child);
			child = getChild(e, ELEM_DYNAMIC_ANALYSIS);
			if (child != null)
				report.dynamicAnalysis = parseDynamicAnalysis(child);
			child = getChild(e, ELEM_STATIC_ANALYSIS);
			if (child != null)
				report.staticAnalysis = parseStaticAnalysis(child);
			// Among several rating children, only the one with the newest model version is parsed.
			child = getLatestRating(e, ELEM_RATING);
			if (child != null)
				report.rating = parseRating(child);
		}
		return report;
	}

	/**
	 * Reads the attributes of an analysis element. getAttribute yields an empty string for a
	 * missing attribute, so absent text fields become "" rather than null.
	 */
	private static Analysis parseAnalysis(Element e) {
		Analysis analysis = new Analysis();
		try {
			// Integer.valueOf throws for an empty, non-numeric or out-of-int-range value, and the
			// catch maps each of these to 0; for example, a size of 3000000000 exceeds
			// Integer.MAX_VALUE and is stored as 0.
			analysis.apiLevel = Integer.valueOf(e.getAttribute(ATTR_API_LEVEL));
		} catch (NumberFormatException e1) {
			analysis.apiLevel = 0;
		}
		try {
			analysis.fileSize = Integer.valueOf(e.getAttribute(ATTR_FILE_SIZE));
		} catch (NumberFormatException e1) {
			analysis.fileSize = 0;
		}
		analysis.md5 = e.getAttribute(ATTR_MD5);
		analysis.name = e.getAttribute(ATTR_NAME);
		analysis.reportVersion = e.getAttribute(ATTR_REPORT_VERSION);
		analysis.sha1 = e.getAttribute(ATTR_SHA1);
		return analysis;
	}

	/**
	 * Parses the string afresh and returns the score of the newest rating of the first analysis
	 * element that has any rating; later analysis elements are not examined once one is found.
	 * Returns -1 when the string does not parse or no analysis has a rating child. An empty or
	 * non-numeric score attribute throws from parseRating instead.
	 */
	public static double getScore(String xml) {
		Document doc = getDomElement(xml);
		double d = -1;
		if (doc != null) {
			NodeList list = doc.getElementsByTagName(ELEM_ANALYSIS);
			for (int i = 0; i < list.getLength(); i++) {
				Element child = getLatestRating((Element) list.item(i),
						ELEM_RATING);
				if (child != null)
					return parseRating(child).score;
			}
		}
		return d;
	}

	/**
	 * Collects major and minor as raw text, not numbers; a missing child leaves that field as
	 * constructed, and a repeated one is overwritten by its last occurrence.
	 */
	private static ReportVersion parseReportVersion(Element e) {
		NodeList nl = e.getChildNodes();
		ReportVersion rv = new ReportVersion();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_MAJOR.equals(nodeName)) {
					rv.major = element.getTextContent();
				} else if (ELEM_MINOR.equals(nodeName)) {
					rv.minor = element.getTextContent();
				}
			}
		}
		return rv;
	}

	// Dynamic analysis
	private static DynamicAnalysis parseDynamicAnalysis(Element e) {
		// Each of the five sections is optional and is looked up only among direct children, using
		// the first occurrence of its tag; a missing section leaves the matching DynamicAnalysis
		// field as constructed.
		DynamicAnalysis da = new DynamicAnalysis();
		Element child = getChild(e, ELEM_FILE_OPERATIONS);
		if (child != null)
			da.fileOperations = parseFileOperations(child);
		child = getChild(e, ELEM_PHONE_CALLS);
		if (child != null)
			da.phoneCalls = parsePhoneCalls(child);
		child = getChild(e, ELEM_DATA_LEAKS);
		if (child != null)
			da.leaks = parseDataLeaks(child);
		child = getChild(e, ELEM_SENT_SMS);
		if (child != null)
			da.sms = parseSentSMS(child);
		child = getChild(e, ELEM_NETWORK_TRAFFIC_ANALYSIS);
		if (child != null)
			da.nta = parseNetworkTrafficAnalysis(child);
		return da;
	}

	/**
	 * Expects the DNS-query list directly under this element, and the HTTP and unknown-TCP lists
	 * one level deeper inside the TCP-traffic element. If a section or wrapper tag repeats, the
	 * later one replaces the earlier list instead of extending it.
	 */
	private static NetworkTrafficAnalysis parseNetworkTrafficAnalysis(Element e) {
		NodeList nl = e.getChildNodes();
		NetworkTrafficAnalysis nta = new NetworkTrafficAnalysis();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_DNS_QUERIES.equals(nodeName)) {
					nta.dnsQueries = parseDNSQueries(element);
				} else if (ELEM_TCP_TRAFFIC.equals(nodeName)) {
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_HTTP_TRAFFIC.equals(nodeName2)) {
								nta.httpTraffic = parseHttpTraffic(element2);
							} else if (ELEM_UNKNOWN_TCP_TRAFFIC.equals(nodeName2)) {
								nta.unknownTcpTraffic = parseUnknownTcpTraffic(element2);
							}
						}
					}
				}
			}
		}
		return nta;
	}

	/**
	 * Builds one TcpConversation per matching child in document order; for other element children,
	 * the object just created is discarded. Ports and byte counts go through Integer.valueOf
	 * without a catch, so an empty or non-numeric value throws NumberFormatException out of
	 * getReport, while start time and state stay strings.
	 */
	private static List<TcpConversation> parseUnknownTcpTraffic(Element e) {
		NodeList nl = e.getChildNodes();
		List<TcpConversation> tcpConversations = new ArrayList<TcpConversation>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				TcpConversation conversation = new TcpConversation();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_TCP_CONVERSATION.equals(nodeName)) {
					conversation.destIp = element.getAttribute(ATTR_DEST_IP);
					conversation.destPort = Integer.valueOf(element
							.getAttribute(ATTR_DEST_PORT));
					conversation.orgBytesSent = Integer.valueOf(element
							.getAttribute(ATTR_ORG_BYTES_SENT));
					conversation.resBytesSent = Integer.valueOf(element
							.getAttribute(ATTR_RES_BYTES_SENT));
					conversation.srcIp = element.getAttribute(ATTR_SRC_IP);
					conversation.srcPort = Integer.valueOf(element
							.getAttribute(ATTR_SRC_PORT));
					conversation.startTime = element.getAttribute(ATTR_START_TIME);
					conversation.state = element.getAttribute(ATTR_STATE);
					tcpConversations.add(conversation);
				}
			}
		}
		return tcpConversations;
	}

	/**
	 * Each HTTP conversation gets its own request list, filled from its HTTP-request children in
	 * document order, so a conversation without requests still carries an empty list. Request and
	 * response come from attributes, not element text, and ports parse as in
	 * parseUnknownTcpTraffic, throwing on non-numeric values.
	 */
	private static List<HttpConversation> parseHttpTraffic(Element e) {
		NodeList nl = e.getChildNodes();
		List<HttpConversation> httpConversations = new ArrayList<HttpConversation>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				HttpConversation conversation = new HttpConversation();
				List<HttpRequest> requestList = new ArrayList<HttpRequest>();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_HTTP_CONVERSATION.equals(nodeName)) {
					conversation.destIp = element.getAttribute(ATTR_DEST_IP);
					conversation.destPort = Integer.valueOf(element
							.getAttribute(ATTR_DEST_PORT));
					conversation.hostname = element.getAttribute(ATTR_HOSTNAME);
					conversation.srcIp = element.getAttribute(ATTR_SRC_IP);
					conversation.srcPort = Integer.valueOf(element
							.getAttribute(ATTR_SRC_PORT));
					conversation.startTime = element.getAttribute(ATTR_START_TIME);
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_HTTP_REQUEST.equals(nodeName2)) {
								HttpRequest request = new HttpRequest();
								request.request = element2
										.getAttribute(ATTR_REQUEST);
								request.response = element2
										.getAttribute(ATTR_RESPONSE);
								requestList.add(request);
							}
						}
					}
					conversation.requests = requestList;
					httpConversations.add(conversation);
				}
			}
		}
		return httpConversations;
	}

	/**
	 * Maps each DNS query's attributes onto a DNSQuery. successful is parsed as an integer, so "1"
	 * yields 1 while a word such as "true" throws NumberFormatException; result, protocol and type
	 * stay raw strings.
	 */
	private static List<DNSQuery> parseDNSQueries(Element e) {
		NodeList nl = e.getChildNodes();
		List<DNSQuery> dnsQueries = new ArrayList<DNSQuery>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				DNSQuery query = new DNSQuery();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_DNS_QUERY.equals(nodeName)) {
					query.destIp = element.getAttribute(ATTR_DEST_IP);
					query.destPort = Integer.valueOf(element
							.getAttribute(ATTR_DEST_PORT));
					query.name = element.getAttribute(ATTR_NAME);
					query.protocol = element.getAttribute(ATTR_PROTOCOL);
					query.result = element.getAttribute(ATTR_RESULT);
					query.srcIp = element.getAttribute(ATTR_SRC_IP);
					query.srcPort = Integer.valueOf(element
							.getAttribute(ATTR_SRC_PORT));
					query.successful = Integer.valueOf(element
							.getAttribute(ATTR_SUCCESSFUL));
					query.type = element.getAttribute(ATTR_TYPE);
					dnsQueries.add(query);
				}
			}
		}
		return dnsQueries;
	}

	/**
	 * Number and send time come from attributes and the message body from a data child's text;
	 * with several data children the last one wins, and with none the data field stays as
	 * constructed. seconds uses Double.valueOf, so "12.5" gives 12.5 and an empty attribute throws
	 * NumberFormatException.
	 */
	private static List<SMS> parseSentSMS(Element e) {
		NodeList nl = e.getChildNodes();
		List<SMS> smsList = new ArrayList<SMS>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				SMS sms = new SMS();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_SMS.equals(nodeName)) {
					sms.number = element.getAttribute(ATTR_NUMBER);
					sms.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_DATA.equals(nodeName2)) {
								sms.data = element2.getTextContent();
							}
						}
					}
					smsList.add(sms);
				}
			}
		}
		return smsList;
	}

	/**
	 * Dispatches on the tag of each child: file, network and SMS leaks each fill a different
	 * subset of Leak fields, and fields belonging to the other kinds are left untouched.
	 */
	private static List<Leak> parseDataLeaks(Element e) {
		List<Leak> ll = new ArrayList<Leak>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Leak l = new Leak();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_FILE_LEAK.equals(nodeName)) {
					l.type = Leak.Type.FILE;
					// The operation attribute is upper-cased with the configured locale before the
					// enum lookup, so "write" becomes "WRITE"; the result must equal a constant
					// name exactly, otherwise valueOf throws IllegalArgumentException, and so does
					// an empty attribute.
					l.operationType = Leak.FileOperation.valueOf(element
							.getAttribute(ATTR_OPERATION).toUpperCase(
									Preferences.GeneralPrefs.LOCALE));
					l.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					l.tag = element.getAttribute(ATTR_TAG);
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_PATH.equals(nodeName2)) {
								l.path = element2.getTextContent();
							} else if (ELEM_DATA.equals(nodeName2)) {
								l.data = element2.getTextContent();
							}
						}
					}
				} else if (ELEM_NETWORK_LEAK.equals(nodeName)) {
					l.type = Leak.Type.NETWORK;
					l.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					l.tag = element.getAttribute(ATTR_TAG);
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_HOST.equals(nodeName2)) {
								l.host = element2.getTextContent();
							} else if (ELEM_PORT.equals(nodeName2)) {
								// The port text is parsed without trimming, so a value with
								// surrounding whitespace or line breaks throws
								// NumberFormatException.
								l.port = Integer.valueOf(element2
										.getTextContent());
							} else if (ELEM_DATA.equals(nodeName2)) {
								l.data = element2.getTextContent();
							}
						}
					}
				} else if (ELEM_SMS_LEAK.equals(nodeName)) {
					l.type = Leak.Type.SMS;
					l.number = element.getAttribute(ATTR_NUMBER);
					l.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					l.tag = element.getAttribute(ATTR_TAG);
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_DATA.equals(nodeName2)) {
								l.data = element2.getTextContent();
							}
						}
					}
				}
				// A type is assigned only in the three branches above, and a leak is added to the
				// result only when its type is set.
				if (l.type != null)
					ll.add(l);
			}
		}
		return ll;
	}

	/**
	 * Keeps only call elements, each with its time in seconds and the number string; seconds parse
	 * with Double.valueOf and throw on an empty attribute.
	 */
	private static List<PhoneCall> parsePhoneCalls(Element e) {
		List<PhoneCall> pc = new ArrayList<PhoneCall>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				PhoneCall p = new PhoneCall();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_CALL.equals(nodeName)) {
					p.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					p.number = element.getAttribute(ATTR_NUMBER);
					pc.add(p);
				}
			}
		}
		return pc;
	}

	/**
	 * Only file-write children become operations; each takes seconds from an attribute and path
	 * and data from child text, with the last child winning on repeats. The list is then reduced
	 * to one operation per path.
	 */
	private static List<FileOperation> parseFileOperations(Element e) {
		NodeList nl = e.getChildNodes();
		List<FileOperation> fos = new ArrayList<FileOperation>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				FileOperation fo = new FileOperation();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_FILE_WRITE.equals(nodeName)) {
					fo.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					fo.type = FileOperation.OperationType.WRITE;
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_PATH.equals(nodeName2)) {
								fo.path = element2.getTextContent();
							} else if (ELEM_DATA.equals(nodeName2)) {
								fo.data = element2.getTextContent();
							}
						}
					}
					fos.add(fo);
				}
			}
		}
		// distinct file operations by path
		Map<String, FileOperation> distinctFO = new LinkedHashMap<String, FileOperation>();
		// The LinkedHashMap keeps insertion order and the containsKey check keeps the first entry,
		// so writes to paths A, B, A become [A (first write), B] and the second write's data for A
		// is dropped.
		for (FileOperation fo : fos) {
			if (!distinctFO.containsKey(fo.path))
				distinctFO.put(fo.path, fo);
		}
		Collection<FileOperation> values = distinctFO.values();
		List<FileOperation> distictFoList = new ArrayList<FileOperation>(
				values.size());
		// The values are copied into a new ArrayList, so the returned list is no longer tied to
		// the map's values view.
		distictFoList.addAll(values);
		return distictFoList;
	}

	/**
	 * Turns network-opened children into OPEN operations, with host text and port number taken
	 * from child elements. The port text must be a plain integer or Integer.valueOf throws;
	 * children with other tags are skipped.
	 */
	private static List<NetworkOperation> parseNetworkOperations(Element e) {
		NodeList nl = e.getChildNodes();
		List<NetworkOperation> nos = new ArrayList<NetworkOperation>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NetworkOperation no = new NetworkOperation();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_NETWORK_OPENED.equals(nodeName)) {
					no.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					no.type = NetworkOperation.OperationType.OPEN;
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_HOST.equals(nodeName2)) {
								no.host = element2.getTextContent();
							} else if (ELEM_PORT.equals(nodeName2)) {
								no.port = Integer.valueOf(element2
										.getTextContent());
							}
						}
					}
					nos.add(no);
				}
			}
		}
		return nos;
	}

	/**
	 * Each service child becomes a STARTED entry whose name is the element's whole text content,
	 * including the text of any nested elements.
	 */
	private static List<Service> parseServices(Element e) {
		List<Service> ss = new ArrayList<Service>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Service s = new Service();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_SERVICE.equals(nodeName)) {
					s.seconds = Double.valueOf(element.getAttribute(ATTR_SECONDS));
					s.type = Service.OperationType.STARTED;
					s.service = element.getTextContent();
					ss.add(s);
				}
			}
		}
		return ss;
	}

	// Static analysis
	private static StaticAnalysis parseStaticAnalysis(Element e) {
		// Fills broadcast receivers, required and used permissions and URLs, each from the first
		// direct child with its tag; a missing section leaves the StaticAnalysis field as
		// constructed.
		StaticAnalysis sa = new StaticAnalysis();
		Element child = getChild(e, ELEM_BROADCAST_RECEIVERS);
		if (child != null) {
			sa.broadcastReceivers = parseBroadcastReceivers(child);
		}
		child = getChild(e, ELEM_REQUIRED_PERMISSONS);
		if (child != null) {
			sa.requiredPermissions = parseRequiredPermissions(child);
		}
		child = getChild(e, ELEM_USED_PERMISSONS);
		if (child != null) {
			sa.usedPermissions = parseUsedPermissions(child);
		}
		child = getChild(e, ELEM_URLS);
		if (child != null) {
			sa.urls = parseURLs(child);
		}
		return sa;
	}

	/**
	 * Accepts two receiver shapes. With a non-empty name attribute, the actions come from each
	 * intent-filter child's action attribute. Otherwise the element's text is the name and its own
	 * action attribute is the single filter entry, so an element with text Name and action X gives
	 * name "Name" and filter ["X"].
	 */
	private static List<BroadcastReceiver> parseBroadcastReceivers(Element e) {
		NodeList nl = e.getChildNodes();
		List<BroadcastReceiver> br = new ArrayList<BroadcastReceiver>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_BROADCAST_RECEIVER.equals(nodeName)) {
					BroadcastReceiver receiver = new BroadcastReceiver();
					List<String> intentFilter = new ArrayList<String>();

					receiver.name = element.getAttribute(ATTR_NAME);
					// without a name attribute, the name is the text content
					if (receiver.name == null || receiver.name.length() == 0) {
						receiver.name = element.getTextContent();
						// In this shape, a missing action attribute still adds one entry, the
						// empty string.
						intentFilter.add(element.getAttribute(ATTR_ACTION));
						receiver.intentFilter = intentFilter;
					} else {
						NodeList nl2 = element.getChildNodes();
						for (int j = 0; j < nl2.getLength(); j++) {
							Node node2 = nl2.item(j);
							if (node2.getNodeType() == Node.ELEMENT_NODE) {
								Element element2 = (Element) node2;
								String nodeName2 = element2.getNodeName();
								if (ELEM_INTENT_FILTER.equals(nodeName2)) {
									intentFilter.add(element2
											.getAttribute(ATTR_ACTION));
								}
							}
						}
						receiver.intentFilter = intentFilter;
					}
					br.add(receiver);
				}
			}
		}
		return br;
	}

	/**
	 * Returns the name attribute of each package child in document order, keeping duplicates and
	 * empty names.
	 */
	private static List<String> parseJavaPackages(Element e) {
		NodeList nl = e.getChildNodes();
		List<String> ss = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_PACKAGE.equals(nodeName)) {
					ss.add(element.getAttribute(ATTR_NAME));
				}
			}
		}
		return ss;
	}

	/**
	 * The fingerprint takes the md5 and sha1 attributes of its element; owner, issuer and serial
	 * number are element text; the validity bounds stay the raw from and until attribute strings.
	 * Repeated children overwrite earlier ones.
	 */
	private static Certificate parseCertificate(Element e) {
		NodeList nl = e.getChildNodes();
		Certificate c = new Certificate();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_FINGERPRINTS.equals(nodeName)) {
					Fingerprints fp = new Fingerprints();
					fp.md5 = element.getAttribute(ATTR_MD5);
					fp.sha1 = element.getAttribute(ATTR_SHA1);
					c.fingerprint = fp;
				} else if (ELEM_OWNER.equals(nodeName)) {
					c.owner = element.getTextContent();
				} else if (ELEM_ISSUER.equals(nodeName)) {
					c.issuer = element.getTextContent();
				} else if (ELEM_SERIAL_NUMBER.equals(nodeName)) {
					c.serialNumber = element.getTextContent();
				} else if (ELEM_VALIDITY.equals(nodeName)) {
					c.validityFrom = element.getAttribute(ATTR_FROM);
					c.validityUntil = element.getAttribute(ATTR_UNTIL);
				}
			}
		}
		return c;
	}

	/**
	 * Maps each known child tag to one field. Boolean.valueOf is true only for "true" in any
	 * letter case, so "TRUE" gives true while "1", "yes" or " true" with a leading space give
	 * false, and a missing flag child leaves its field as constructed.
	 */
	private static GeneralApkInfo parseGeneralApkInfo(Element e) {
		NodeList nl = e.getChildNodes();
		GeneralApkInfo gai = new GeneralApkInfo();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_APPLICATION_NAME.equals(nodeName)) {
					gai.applicationName = element.getTextContent();
				} else if (ELEM_VALID_MANIFEST.equals(nodeName)) {
					gai.validManifest = Boolean.valueOf(element
							.getTextContent());
				} else if (ELEM_VALID_ZIPFILE.equals(nodeName)) {
					gai.validZipFile = Boolean.valueOf(element
							.getTextContent());
				} else if (ELEM_VALID_ANDROGUARD_ZIPFILE.equals(nodeName)) {
					gai.validAndroguardZipFile = Boolean.valueOf(element
							.getTextContent());
				} else if (ELEM_USES_NATIVE_CODE.equals(nodeName)) {
					gai.usesNativeCode = Boolean
							.valueOf(element.getTextContent());
				} else if (ELEM_USES_DYNAMIC_CODE.equals(nodeName)) {
					gai.usesDynamicCode = Boolean.valueOf(element
							.getTextContent());
				} else if (ELEM_USES_REFLECTION.equals(nodeName)) {
					gai.usesReflection = Boolean.valueOf(element
							.getTextContent());
				} else if (ELEM_USES_CRYPTO.equals(nodeName)) {
					gai.usesCrypto = Boolean
							.valueOf(element.getTextContent());
				}
			}
		}
		return gai;
	}

	/**
	 * Collects the text of each URL child verbatim, surrounding whitespace included, in document
	 * order with duplicates kept.
	 */
	private static List<String> parseURLs(Element e) {
		NodeList nl = e.getChildNodes();
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_URL.equals(nodeName)) {
					urls.add(element.getTextContent());
				}
			}
		}
		return urls;
	}

	/**
	 * required is true only when the attribute reads "true" ignoring case; a missing attribute
	 * gives "" and so false. The feature name is the element's text.
	 */
	private static List<Feature> parseFeatures(Element e) {
		NodeList nl = e.getChildNodes();
		List<Feature> features = new ArrayList<Feature>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_FEATURE.equals(nodeName)) {
					Feature f = new Feature();
					f.required = Boolean.valueOf(element.getAttribute(ATTR_REQUIRED));
					f.name = element.getTextContent();
					features.add(f);
				}
			}
		}
		return features;
	}

	/**
	 * Walks three levels: each used permission holds a list of calls, and each call takes m1 and
	 * m2 from its children's text. A permission without call children gets an empty list, and a
	 * call missing m1 or m2 leaves that field as constructed.
	 */
	private static List<Permission> parseUsedPermissions(
			Element e) {
		NodeList nl = e.getChildNodes();
		List<Permission> permissions = new ArrayList<Permission>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_USED_PERMISSON.equals(nodeName)) {
					Permission p = new Permission();
					List<Call> calls = new ArrayList<Call>();
					p.name = element.getAttribute(ATTR_NAME);
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_CALL.equals(nodeName2)) {
								Call c = new Call();
								NodeList nl3 = element2.getChildNodes();
								for (int k = 0; k < nl3.getLength(); k++) {
									Node node3 = nl3.item(k);
									if (node3.getNodeType() == Node.ELEMENT_NODE) {
										Element element3 = (Element) node3;
										String nodeName3 = element3.getNodeName();
										if (ELEM_M1.equals(nodeName3)) {
											c.m1 = element3.getTextContent();
										} else if (ELEM_M2.equals(nodeName3)) {
											c.m2 = element3.getTextContent();
										}
									}
								}
								calls.add(c);
							}
						}
					}
					p.calls = calls;
					permissions.add(p);
				}
			}
		}
		return permissions;
	}

	/**
	 * Unlike parseUsedPermissions, this reads only the name attribute and never sets calls, so
	 * each Permission keeps calls as constructed.
	 */
	private static List<Permission> parseRequiredPermissions(
			Element e) {
		NodeList nl = e.getChildNodes();
		List<Permission> permissions = new ArrayList<Permission>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_REQUIRED_PERMISSON.equals(nodeName)) {
					Permission p = new Permission();
					p.name = element.getAttribute(ATTR_NAME);
					permissions.add(p);
				}
			}
		}
		return permissions;
	}

	/**
	 * For each activity child, reads the name attribute and builds one IntentFilter per
	 * intent-filter child from its action and category attributes, which are "" when absent.
	 */
	private static List<Activity> parseActivities(Element e) {
		NodeList nl = e.getChildNodes();
		List<Activity> activities = new ArrayList<Activity>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Activity activity = new Activity();
				List<IntentFilter> filter = new ArrayList<IntentFilter>();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if (ELEM_ACTIVITY.equals(nodeName)) {
					activity.name = element.getAttribute(ATTR_NAME);
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if (ELEM_INTENT_FILTER.equals(nodeName2)) {
								IntentFilter f = new IntentFilter();
								f.action = element2.getAttribute(ATTR_ACTION);
								f.category = element2.getAttribute(ATTR_CATEGORY);
								filter.add(f);
							}
						}
						activity.intentFilter = filter;
					}
					activities.add(activity);
				}
			}
		}
		return activities;
	}

	// Rating
	private static Rating parseRating(Element e) {
		// inTrainingSet is true only for "true" in any case, and nrOfFeatures and modelVersion
		// stay strings. score goes through Double.valueOf, so "1e-3" gives 0.001, while an empty
		// or non-numeric value throws NumberFormatException to the caller of getReport or
		// getScore.
		Rating rating = new Rating();
		rating.inTrainingSet = Boolean.valueOf(e.getAttribute(ATTR_IN_TRAININGSET));
		rating.modelVersion = e.getAttribute(ATTR_MODEL_VERSION);
		rating.nrOfFeatures = e.getAttribute(ATTR_NR_OF_FEATURES);
		rating.score = Double.valueOf(e.getAttribute(ATTR_SCORE));
		return rating;
	}

}
