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
 * Turns an analysis report XML string into the report model. All methods are static and keep no
 * state between calls.
 */
@SuppressWarnings("unused")
public class XMLParser implements AnalysisXML {

	/**
	 * Returns null when the builder cannot be created or the input does not parse. In that case
	 * the exception is only logged, and callers use null to mean "no data".
	 */
	private static Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations where the parser supports it
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		// When the DOCTYPE feature was accepted, a document that declares a DOCTYPE fails here
		// with SAXException, so null is returned.
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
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
	 * Returns the first direct child element with this exact tag name, or null. Nested elements of
	 * the same name further down are not matched.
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
	 * Returns the direct child named tagname with the newest model_version, or null if there is
	 * none. Only direct children are considered, not deeper descendants.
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
						// Each candidate is compared by its model_version as a yyyy-MM-dd date.
						// For example, ratings dated 2013-11-02 then 2014-01-15 return the second
						// one. A later rating with an equal date does not replace the one already
						// held, so ties keep the first in document order.
						String version = element.getAttribute("model_version");
						String latestVersion = latestRating
								.getAttribute("model_version");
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

	public static Report getReport(String xml) {
		Report report = new Report();
		// An input that does not parse yields an empty Report, not null.
		Document doc = getDomElement(xml);
		if (doc == null)
			return report;
		NodeList nl = doc.getElementsByTagName("analysis");
		// getElementsByTagName walks all descendants in document order. Each analysis element
		// overwrites only the report fields it actually contains, so with several analysis
		// elements, a field holds the value from the last one that had it.
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if ("analysis".equals(e.getTagName()))
				report.analysis = parseAnalysis(e);
			Element child = getChild(e, "report_version");
			if (child != null)
				report.reportVersion = parseReportVersion(child);
			child = getChild(e, "dynamic-analysis");
			if (child != null)
				report.dynamicAnalysis = parseDynamicAnalysis(child);
			child = getChild(e, "static-analysis");
			if (child != null)
				report.staticAnalysis = parseStaticAnalysis(child);
			child = getLatestRating(e, "rating");
			if (child != null)
				report.rating = parseRating(child);
		}
		return report;
	}

	private static Analysis parseAnalysis(Element e) {
		Analysis analysis = new Analysis();
		try {
			// A missing or non-numeric attribute, or one outside int range, falls back to 0
			// instead of failing the whole report.
			analysis.apiLevel = Integer.valueOf(e.getAttribute("api-level"));
		} catch (NumberFormatException e1) {
			analysis.apiLevel = 0;
		}
		try {
			analysis.fileSize = Integer.valueOf(e.getAttribute("file-size"));
		} catch (NumberFormatException e1) {
			analysis.fileSize = 0;
		}
		analysis.md5 = e.getAttribute("md5");
		analysis.name = e.getAttribute("name");
		analysis.reportVersion = e.getAttribute("report-version");
		analysis.sha1 = e.getAttribute("sha1");
		return analysis;
	}

	/**
	 * Returns the score of the first analysis element that has a rating child, while getReport
	 * keeps the last one. Returns -1 when the XML does not parse or no rating exists. A score that
	 * is not numeric throws NumberFormatException out of this method.
	 */
	public static double getScore(String xml) {
		Document doc = getDomElement(xml);
		double d = -1;
		if (doc != null) {
			NodeList list = doc.getElementsByTagName("analysis");
			for (int i = 0; i < list.getLength(); i++) {
				Element child = getLatestRating((Element) list.item(i),
						"rating");
				if (child != null)
					return parseRating(child).score;
			}
		}
		return d;
	}

	/**
	 * major and minor are kept as raw text. If either tag is repeated, the last one wins.
	 */
	private static ReportVersion parseReportVersion(Element e) {
		NodeList nl = e.getChildNodes();
		ReportVersion rv = new ReportVersion();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("major".equals(nodeName)) {
					rv.major = element.getTextContent();
				} else if ("minor".equals(nodeName)) {
					rv.minor = element.getTextContent();
				}
			}
		}
		return rv;
	}

	// Dynamic analysis
	private static DynamicAnalysis parseDynamicAnalysis(Element e) {
		// Each section is parsed only if its child element is present. Absent sections leave the
		// default field values of DynamicAnalysis.
		DynamicAnalysis da = new DynamicAnalysis();
		Element child = getChild(e, "file-operations");
		if (child != null)
			da.fileOperations = parseFileOperations(child);
		child = getChild(e, "phone-calls");
		if (child != null)
			da.phoneCalls = parsePhoneCalls(child);
		child = getChild(e, "data-leaks");
		if (child != null)
			da.leaks = parseDataLeaks(child);
		child = getChild(e, "sent-sms");
		if (child != null)
			da.sms = parseSentSMS(child);
		child = getChild(e, "network_traffic_analysis");
		if (child != null)
			da.nta = parseNetworkTrafficAnalysis(child);
		return da;
	}

	private static NetworkTrafficAnalysis parseNetworkTrafficAnalysis(Element e) {
		NodeList nl = e.getChildNodes();
		NetworkTrafficAnalysis nta = new NetworkTrafficAnalysis();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("dns_queries".equals(nodeName)) {
					nta.dnsQueries = parseDNSQueries(element);
				} else if ("tcp_traffic".equals(nodeName)) {
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("http_traffic".equals(nodeName2)) {
								nta.httpTraffic = parseHttpTraffic(element2);
							} else if ("unknown_tcp_traffic".equals(nodeName2)) {
								nta.unknownTcpTraffic = parseUnknownTcpTraffic(element2);
							}
						}
					}
				}
			}
		}
		return nta;
	}

	private static List<TcpConversation> parseUnknownTcpTraffic(Element e) {
		NodeList nl = e.getChildNodes();
		List<TcpConversation> tcpConversations = new ArrayList<TcpConversation>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				TcpConversation conversation = new TcpConversation();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("tcp_conversation".equals(nodeName)) {
					conversation.destIp = element.getAttribute("dest_ip");
					// Ports and byte counts must be decimal integers. getAttribute returns an
					// empty string for a missing attribute, and that throws NumberFormatException
					// out of getReport.
					conversation.destPort = Integer.valueOf(element
							.getAttribute("dest_port"));
					conversation.orgBytesSent = Integer.valueOf(element
							.getAttribute("org_bytes_sent"));
					conversation.resBytesSent = Integer.valueOf(element
							.getAttribute("res_bytes_sent"));
					conversation.srcIp = element.getAttribute("src_ip");
					conversation.srcPort = Integer.valueOf(element
							.getAttribute("src_port"));
					conversation.startTime = element.getAttribute("start_time");
					conversation.state = element.getAttribute("state");
					tcpConversations.add(conversation);
				}
			}
		}
		return tcpConversations;
	}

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
				if ("http_conversation".equals(nodeName)) {
					conversation.destIp = element.getAttribute("dest_ip");
					// dest_port and src_port must parse as integers, otherwise
					// NumberFormatException propagates to the caller.
					conversation.destPort = Integer.valueOf(element
							.getAttribute("dest_port"));
					conversation.hostname = element.getAttribute("hostname");
					conversation.srcIp = element.getAttribute("src_ip");
					conversation.srcPort = Integer.valueOf(element
							.getAttribute("src_port"));
					conversation.startTime = element.getAttribute("start_time");
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("http_request".equals(nodeName2)) {
								HttpRequest request = new HttpRequest();
								request.request = element2
										.getAttribute("request");
								request.response = element2
										.getAttribute("response");
								requestList.add(request);
							}
						}
					}
					// A conversation with no http_request children still gets an empty list rather
					// than null.
					conversation.requests = requestList;
					httpConversations.add(conversation);
				}
			}
		}
		return httpConversations;
	}

	private static List<DNSQuery> parseDNSQueries(Element e) {
		NodeList nl = e.getChildNodes();
		List<DNSQuery> dnsQueries = new ArrayList<DNSQuery>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				DNSQuery query = new DNSQuery();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("dns_query".equals(nodeName)) {
					query.destIp = element.getAttribute("dest_ip");
					// dest_port, src_port and successful must all parse as integers, otherwise
					// NumberFormatException propagates.
					query.destPort = Integer.valueOf(element
							.getAttribute("dest_port"));
					query.name = element.getAttribute("name");
					query.protocol = element.getAttribute("protocol");
					query.result = element.getAttribute("result");
					query.srcIp = element.getAttribute("src_ip");
					query.srcPort = Integer.valueOf(element
							.getAttribute("src_port"));
					query.successful = Integer.valueOf(element
							.getAttribute("successful"));
					query.type = element.getAttribute("type");
					dnsQueries.add(query);
				}
			}
		}
		return dnsQueries;
	}

	private static List<SMS> parseSentSMS(Element e) {
		NodeList nl = e.getChildNodes();
		List<SMS> smsList = new ArrayList<SMS>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				SMS sms = new SMS();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("sms".equals(nodeName)) {
					sms.number = element.getAttribute("number");
					// seconds must parse as a double. If there are several data children, the last
					// one wins.
					sms.seconds = Double.valueOf(element.getAttribute("seconds"));
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("data".equals(nodeName2)) {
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

	private static List<Leak> parseDataLeaks(Element e) {
		List<Leak> ll = new ArrayList<Leak>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Leak l = new Leak();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("file-leak".equals(nodeName)) {
					l.type = Leak.Type.FILE;
					// The operation attribute is upper-cased with the app locale and then matched
					// against Leak.FileOperation by name. A value with no matching constant throws
					// IllegalArgumentException out of getReport.
					l.operationType = Leak.FileOperation.valueOf(element
							.getAttribute("operation").toUpperCase(
									Preferences.GeneralPrefs.LOCALE));
					l.seconds = Double.valueOf(element.getAttribute("seconds"));
					l.tag = element.getAttribute("tag");
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("path".equals(nodeName2)) {
								l.path = element2.getTextContent();
							} else if ("data".equals(nodeName2)) {
								l.data = element2.getTextContent();
							}
						}
					}
				} else if ("network-leak".equals(nodeName)) {
					l.type = Leak.Type.NETWORK;
					l.seconds = Double.valueOf(element.getAttribute("seconds"));
					l.tag = element.getAttribute("tag");
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("host".equals(nodeName2)) {
								l.host = element2.getTextContent();
							} else if ("port".equals(nodeName2)) {
								// The port text must be a decimal integer, otherwise
								// NumberFormatException propagates.
								l.port = Integer.valueOf(element2
										.getTextContent());
							} else if ("data".equals(nodeName2)) {
								l.data = element2.getTextContent();
							}
						}
					}
				} else if ("sms-leak".equals(nodeName)) {
					l.type = Leak.Type.SMS;
					l.number = element.getAttribute("number");
					l.seconds = Double.valueOf(element.getAttribute("seconds"));
					l.tag = element.getAttribute("tag");
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("data".equals(nodeName2)) {
								l.data = element2.getTextContent();
							}
						}
					}
				}
				if (l.type != null)
					ll.add(l);
			}
		}
		return ll;
	}

	private static List<PhoneCall> parsePhoneCalls(Element e) {
		List<PhoneCall> pc = new ArrayList<PhoneCall>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				PhoneCall p = new PhoneCall();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("call".equals(nodeName)) {
					p.seconds = Double.valueOf(element.getAttribute("seconds"));
					p.number = element.getAttribute("number");
					pc.add(p);
				}
			}
		}
		return pc;
	}

	private static List<FileOperation> parseFileOperations(Element e) {
		NodeList nl = e.getChildNodes();
		List<FileOperation> fos = new ArrayList<FileOperation>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				FileOperation fo = new FileOperation();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				// Only file-write children become operations. All other children are skipped.
				if ("file-write".equals(nodeName)) {
					fo.seconds = Double.valueOf(element.getAttribute("seconds"));
					fo.type = FileOperation.OperationType.WRITE;
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("path".equals(nodeName2)) {
								fo.path = element2.getTextContent();
							} else if ("data".equals(nodeName2)) {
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
		for (FileOperation fo : fos) {
			if (!distinctFO.containsKey(fo.path))
				distinctFO.put(fo.path, fo);
		}
		Collection<FileOperation> values = distinctFO.values();
		List<FileOperation> distictFoList = new ArrayList<FileOperation>(
				values.size());
		distictFoList.addAll(values);
		return distictFoList;
	}

	private static List<NetworkOperation> parseNetworkOperations(Element e) {
		NodeList nl = e.getChildNodes();
		List<NetworkOperation> nos = new ArrayList<NetworkOperation>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NetworkOperation no = new NetworkOperation();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("network-opened".equals(nodeName)) {
					no.seconds = Double.valueOf(element.getAttribute("seconds"));
					no.type = NetworkOperation.OperationType.OPEN;
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("host".equals(nodeName2)) {
								no.host = element2.getTextContent();
							} else if ("port".equals(nodeName2)) {
								// The port text must be a decimal integer, otherwise
								// NumberFormatException propagates.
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

	private static List<Service> parseServices(Element e) {
		List<Service> ss = new ArrayList<Service>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Service s = new Service();
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("service".equals(nodeName)) {
					s.seconds = Double.valueOf(element.getAttribute("seconds"));
					s.type = Service.OperationType.STARTED;
					// getTextContent joins the text of all descendants, not only the direct text
					// node.
					s.service = element.getTextContent();
					ss.add(s);
				}
			}
		}
		return ss;
	}

	// Static analysis
	private static StaticAnalysis parseStaticAnalysis(Element e) {
		// Only broadcast receivers, required and used permissions and URLs are read here. Any
		// other child of static-analysis is ignored.
		StaticAnalysis sa = new StaticAnalysis();
		Element child = getChild(e, "broadcast-receivers");
		if (child != null) {
			List<BroadcastReceiver> br = parseBroadcastReceivers(child);
			sa.broadcastReceivers = br;
		}
		child = getChild(e, "required-permissions");
		if (child != null) {
			List<Permission> rps = parseRequiredPermissions(child);
			sa.requiredPermissions = rps;
		}
		child = getChild(e, "used-permissions");
		if (child != null) {
			List<Permission> ups = parseUsedPermissions(child);
			sa.usedPermissions = ups;
		}
		child = getChild(e, "urls");
		if (child != null) {
			List<String> us = parseURLs(child);
			sa.urls = us;
		}
		return sa;
	}

	private static List<BroadcastReceiver> parseBroadcastReceivers(Element e) {
		NodeList nl = e.getChildNodes();
		List<BroadcastReceiver> br = new ArrayList<BroadcastReceiver>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("broadcast-receiver".equals(nodeName)) {
					BroadcastReceiver receiver = new BroadcastReceiver();
					List<String> intentFilter = new ArrayList<String>();

					receiver.name = element.getAttribute("name");
					// without a name attribute, the name is the text content
					if (receiver.name == null || receiver.name.length() == 0) {
						receiver.name = element.getTextContent();
						intentFilter.add(element.getAttribute("action"));
						receiver.intentFilter = intentFilter;
					} else {
						NodeList nl2 = element.getChildNodes();
						for (int j = 0; j < nl2.getLength(); j++) {
							Node node2 = nl2.item(j);
							if (node2.getNodeType() == Node.ELEMENT_NODE) {
								Element element2 = (Element) node2;
								String nodeName2 = element2.getNodeName();
								if ("intent-filter".equals(nodeName2)) {
									intentFilter.add(element2
											.getAttribute("action"));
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

	private static List<String> parseJavaPackages(Element e) {
		NodeList nl = e.getChildNodes();
		List<String> ss = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("package".equals(nodeName)) {
					ss.add(element.getAttribute("name"));
				}
			}
		}
		return ss;
	}

	private static Certificate parseCertificate(Element e) {
		NodeList nl = e.getChildNodes();
		Certificate c = new Certificate();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("fingerprints".equals(nodeName)) {
					Fingerprints fp = new Fingerprints();
					fp.md5 = element.getAttribute("md5");
					fp.sha1 = element.getAttribute("sha1");
					// The fingerprint is only set when a fingerprints child exists. A validity
					// child sets both bounds, and either can be an empty string when its attribute
					// is absent.
					c.fingerprint = fp;
				} else if ("owner".equals(nodeName)) {
					c.owner = element.getTextContent();
				} else if ("issuer".equals(nodeName)) {
					c.issuer = element.getTextContent();
				} else if ("serial-number".equals(nodeName)) {
					c.serialNumber = element.getTextContent();
				} else if ("validity".equals(nodeName)) {
					c.validityFrom = element.getAttribute("from");
					c.validityUntil = element.getAttribute("until");
				}
			}
		}
		return c;
	}

	private static GeneralApkInfo parseGeneralApkInfo(Element e) {
		NodeList nl = e.getChildNodes();
		GeneralApkInfo gai = new GeneralApkInfo();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("application-name".equals(nodeName)) {
					gai.applicationName = element.getTextContent();
				} else if ("valid_manifest".equals(nodeName)) {
					// Boolean.valueOf yields true only for "true" in any letter case. Any other
					// text, including surrounding whitespace, yields false.
					gai.validManifest = Boolean.valueOf(element
							.getTextContent());
				} else if ("valid_zipfile".equals(nodeName)) {
					gai.validZipFile = Boolean.valueOf(element
							.getTextContent());
				} else if ("valid_androguard_zipfile".equals(nodeName)) {
					gai.validAndroguardZipFile = Boolean.valueOf(element
							.getTextContent());
				} else if ("uses-native-code".equals(nodeName)) {
					gai.usesNativeCode = Boolean
							.valueOf(element.getTextContent());
				} else if ("uses-dynamic-code".equals(nodeName)) {
					gai.usesDynamicCode = Boolean.valueOf(element
							.getTextContent());
				} else if ("uses-reflection".equals(nodeName)) {
					gai.usesReflection = Boolean.valueOf(element
							.getTextContent());
				} else if ("uses-crypto".equals(nodeName)) {
					gai.usesCrypto = Boolean
							.valueOf(element.getTextContent());
				}
			}
		}
		return gai;
	}

	private static List<String> parseURLs(Element e) {
		NodeList nl = e.getChildNodes();
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("url".equals(nodeName)) {
					urls.add(element.getTextContent());
				}
			}
		}
		return urls;
	}

	private static List<Feature> parseFeatures(Element e) {
		NodeList nl = e.getChildNodes();
		List<Feature> features = new ArrayList<Feature>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("feature".equals(nodeName)) {
					Feature f = new Feature();
					// A missing required attribute reads as an empty string, which gives false.
					f.required = Boolean.valueOf(element.getAttribute("required"));
					f.name = element.getTextContent();
					features.add(f);
				}
			}
		}
		return features;
	}

	private static List<Permission> parseUsedPermissions(
			Element e) {
		NodeList nl = e.getChildNodes();
		List<Permission> permissions = new ArrayList<Permission>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("used-permission".equals(nodeName)) {
					Permission p = new Permission();
					List<Call> calls = new ArrayList<Call>();
					p.name = element.getAttribute("name");
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							// Each call takes its m1 and m2 from the last child of that name. A
							// missing one keeps the default field value of Call.
							if ("call".equals(nodeName2)) {
								Call c = new Call();
								NodeList nl3 = element2.getChildNodes();
								for (int k = 0; k < nl3.getLength(); k++) {
									Node node3 = nl3.item(k);
									if (node3.getNodeType() == Node.ELEMENT_NODE) {
										Element element3 = (Element) node3;
										String nodeName3 = element3.getNodeName();
										if ("m1".equals(nodeName3)) {
											c.m1 = element3.getTextContent();
										} else if ("m2".equals(nodeName3)) {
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

	private static List<Permission> parseRequiredPermissions(
			Element e) {
		NodeList nl = e.getChildNodes();
		List<Permission> permissions = new ArrayList<Permission>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = element.getNodeName();
				if ("required-permission".equals(nodeName)) {
					Permission p = new Permission();
					// Only the name attribute is read. Required permissions carry no calls.
					p.name = element.getAttribute("name");
					permissions.add(p);
				}
			}
		}
		return permissions;
	}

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
				if ("activity".equals(nodeName)) {
					activity.name = element.getAttribute("name");
					NodeList nl2 = element.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							String nodeName2 = element2.getNodeName();
							if ("intent-filter".equals(nodeName2)) {
								IntentFilter f = new IntentFilter();
								// action and category are empty strings when their attributes are
								// absent.
								f.action = element2.getAttribute("action");
								f.category = element2.getAttribute("category");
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
		Rating rating = new Rating();
		// in_trainingset is true only for "true" in any case. nr_of_features is kept as text.
		// score must parse as a double, otherwise NumberFormatException propagates.
		rating.inTrainingSet = Boolean.valueOf(e.getAttribute("in_trainingset"));
		rating.modelVersion = e.getAttribute("model_version");
		rating.nrOfFeatures = e.getAttribute("nr_of_features");
		rating.score = Double.valueOf(e.getAttribute("score"));
		return rating;
	}

}
