/*
 * STAND-IN, NOT THE PRODUCT: a plain stand-in for the cyviFen payment gateway, which these machines
 * cannot have. It answers the client's requests from what they carry, so the client can be run and
 * tested. JDK only; start it from this source file:
 *
 *   java stubs/gateway/GatewayStandIn.java [port [storeFolder [keyStore.p12 password [trustStore.p12]]]]
 *
 * Defaults: port 8080, store folder "standin-store". With a PKCS12 key store it serves HTTPS; with
 * a trust store too (opened with the same password) it requires a client certificate it trusts.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GatewayStandIn
{
	static final String SOURCE = "cyviFen.GatewayStandIn";
	static final AtomicLong references = new AtomicLong(System.currentTimeMillis() % 100000000L);
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File store = new File(args.length > 1 ? args[1] : "standin-store");
		HttpServer server = start(port, store, args.length > 3 ? new File(args[2]) : null, args.length > 3 ? args[3] : null,
				args.length > 4 ? new File(args[4]) : null);
		System.out.println("cyviFen gateway stand-in on " + (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
				+ server.getAddress().getPort() + ", store " + store.getAbsolutePath());
	}

	/**
	 * Starts the stand-in on this machine's loopback address; port 0 takes a free port.
	 */
	public static HttpServer start(int port, File store, File keyStore, String password, File trustStore) throws Exception
	{
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (keyStore == null)
			server = HttpServer.create(address, 0);
		else
		{
			final SSLContext ssl = SSLContext.getInstance("TLS");
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(load(keyStore, password), password.toCharArray());
			TrustManagerFactory trust = null;
			if (trustStore != null)
			{
				trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(load(trustStore, password));
			}
			ssl.init(keys.getKeyManagers(), trust == null ? null : trust.getTrustManagers(), random);
			final boolean needClientAuth = trustStore != null;
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl)
			{
				public void configure(HttpsParameters params)
				{
					SSLParameters parameters = ssl.getDefaultSSLParameters();
					parameters.setNeedClientAuth(needClientAuth);
					params.setSSLParameters(parameters);
				}
			});
			server = https;
		}
		// Requests sent to it as a proxy carry absolute URIs; the contexts match on their paths.
		server.createContext("/cyviFenGateway/Gateway.aspx", exchange -> reply(exchange, "text/xml", request(readAll(exchange))));
		server.createContext("/cyviFenLoader/Upload.aspx", exchange -> upload(exchange, store));
		server.createContext("/cyviFenLoader/Download.aspx", exchange -> download(exchange, store));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static KeyStore load(File file, String password) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file))
		{
			store.load(in, password.toCharArray());
		}
		return store;
	}

	static byte[] readAll(HttpExchange exchange) throws IOException
	{
		return exchange.getRequestBody().readAllBytes();
	}

	static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Answers a V_XML request: its action element and attributes with a new RequestID, a Result
	 * and the request's tags, plus what the command adds.
	 */
	static byte[] request(byte[] body)
	{
		Document request;
		try
		{
			request = parse(body);
		}
		catch (Exception ex)
		{
			return refusal(null, null, 1, "The request is not V_XML: " + ex.getMessage());
		}
		Element root = request.getDocumentElement();
		Element action = firstElement(root);
		if (!root.getNodeName().equals("V_XML") || action == null)
			return refusal(null, null, 1, "The request is not a V_XML request with an action");

		String command = command(action);
		boolean security = action.getNodeName().equals("Security");
		if (!security && root.getAttribute("CertificateID").length() == 0)
			return refusal(root.getAttribute("Version"), action, 3, "CertificateID missing");
		if (!security && action.getAttribute("ApplicationID").length() == 0)
			return refusal(root.getAttribute("Version"), action, 3, "ApplicationID missing");

		Document response = newDocument(root.getAttribute("Version"));
		response.getDocumentElement().setAttribute("CertificateID", root.getAttribute("CertificateID"));
		Element answer = (Element) response.getDocumentElement().appendChild(response.importNode(action, true));
		answer.setAttribute("RequestID", newID());
		answer.insertBefore(result(response, 0, 0, "Successful"), answer.getFirstChild());

		if (command.equals("Authorisation") || command.equals("Debit") || command.equals("Credit") || command.equals("AuthorisationReversal"))
		{
			Date now = new Date();
			long reference = references.incrementAndGet();
			tag(answer, "AcquirerDate", new SimpleDateFormat("yyyyMMdd").format(now));
			tag(answer, "AcquirerTime", new SimpleDateFormat("HHmmss").format(now));
			tag(answer, "AcquirerReference", new SimpleDateFormat("yyMMdd").format(now) + ":" + reference);
			tag(answer, "AuthorisationCode", String.format("%06d", random.nextInt(1000000)));
			tag(answer, "ReconReference", String.valueOf(reference));
			tag(answer, "Terminal", String.format("T%07d", Math.abs(action.getAttribute("ApplicationID").hashCode()) % 10000000));
			tag(answer, "TransactionIndex", newID());
		}
		else if (command.equals("GetTrack2SessionKey"))
		{
			tag(answer, "Track2SessionKey", hex(16));
			tag(answer, "MACTrack2SessionKey", hex(8));
		}
		return serialize(response);
	}

	/**
	 * VXML 2 names the command in the Command attribute; VXML 1.0 in Category and Type, or in the
	 * element's own name (Ping).
	 */
	static String command(Element action)
	{
		String command = action.getAttribute("Command");
		if (command.length() > 0)
			return command;
		String type = action.getAttribute("Category") + "/" + action.getAttribute("Type");
		if (type.equals("Payment/Debit"))
			return "Debit";
		if (type.equals("Payment/Credit"))
			return "Credit";
		if (type.equals("Feasibility/Debit"))
			return "Authorisation";
		if (type.equals("Feasibility/Credit"))
			return "AuthorisationReversal";
		return action.getNodeName();
	}

	/**
	 * Keeps an uploaded zip under the store folder by Command.
	 */
	static void upload(HttpExchange exchange, File store) throws IOException
	{
		Map<String, byte[]> parts = multipart(exchange);
		String refused = checkTransfer(parts);
		byte[] zip = parts.get("File");
		if (refused == null && zip == null)
			refused = "No file was sent";
		if (refused != null)
		{
			System.out.println("Upload refused (" + refused + ") " + fields(parts));
			reply(exchange, "text/xml", refusal(text(parts, "Version"), null, 3, refused));
			return;
		}
		String fileName = new File(text(parts, "File.filename")).getName();
		File folder = new File(store, text(parts, "Command"));
		folder.mkdirs();
		Files.write(new File(folder, fileName).toPath(), zip);

		Document response = newDocument(text(parts, "Version"));
		Element answer = (Element) response.getDocumentElement().appendChild(response.createElement("Upload"));
		Map<String, String> fields = fields(parts);
		for (Map.Entry<String, String> field : fields.entrySet())
			answer.setAttribute(field.getKey(), field.getValue());
		answer.setAttribute("FileName", fileName);
		System.out.println("Upload " + fileName + " " + fields);
		answer.setAttribute("RequestID", newID());
		answer.appendChild(result(response, 0, 0, "File " + fileName + " received (" + zip.length + " bytes)"));
		reply(exchange, "text/xml", serialize(response));
	}

	/**
	 * Answers with the newest zip kept for the Command.
	 */
	static void download(HttpExchange exchange, File store) throws IOException
	{
		Map<String, byte[]> parts = multipart(exchange);
		String refused = checkTransfer(parts);
		File newest = null;
		File[] files = new File(store, text(parts, "Command")).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().endsWith(".zip") && (newest == null || files[i].lastModified() > newest.lastModified()))
				newest = files[i];
		if (refused == null && newest == null)
			refused = "No file for command '" + text(parts, "Command") + "'";
		System.out.println("Download " + (refused != null ? "refused (" + refused + ")" : newest.getName()) + " " + fields(parts));
		if (refused != null)
			reply(exchange, "text/xml", refusal(text(parts, "Version"), null, 3, refused));
		else
			reply(exchange, "application/zip", Files.readAllBytes(newest.toPath()));
	}

	static String checkTransfer(Map<String, byte[]> parts)
	{
		if (text(parts, "Command").length() == 0)
			return "Command missing";
		if (text(parts, "UserName").length() == 0)
			return "UserName missing";
		return null;
	}

	/**
	 * Splits a multipart/form-data body into its fields; a file part is kept under its field name,
	 * with its file name under "name.filename".
	 */
	static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException
	{
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(readAll(exchange), StandardCharsets.ISO_8859_1);
		if (type == null || type.indexOf("boundary=") < 0)
			return parts;
		String[] sections = body.split("--" + java.util.regex.Pattern.quote(type.substring(type.indexOf("boundary=") + 9)));
		for (int i = 1; i < sections.length; i++)
		{
			int headersEnd = sections[i].indexOf("\r\n\r\n");
			if (headersEnd < 0)
				continue;
			String headers = sections[i].substring(0, headersEnd);
			String name = parameter(headers, "name");
			byte[] content = sections[i].substring(headersEnd + 4, Math.max(headersEnd + 4, sections[i].length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
			parts.put(name, content);
			String fileName = parameter(headers, "filename");
			if (fileName != null)
				parts.put(name + ".filename", fileName.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	/**
	 * The text fields but the password.
	 */
	static Map<String, String> fields(Map<String, byte[]> parts)
	{
		Map<String, String> fields = new TreeMap<String, String>();
		for (String name : parts.keySet())
			if (!name.startsWith("File.") && !name.equals("File") && !name.equals("Password"))
				fields.put(name, text(parts, name));
		return fields;
	}

	static String parameter(String headers, String name)
	{
		int start = headers.indexOf(" " + name + "=\"");
		if (start < 0)
			start = headers.indexOf(";" + name + "=\"");
		if (start < 0)
			return null;
		start += name.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	static String text(Map<String, byte[]> parts, String name)
	{
		byte[] value = parts.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
	}

	static byte[] refusal(String version, Element action, int code, String description)
	{
		Document response = newDocument(version);
		Element parent = response.getDocumentElement();
		if (action != null)
		{
			parent = (Element) parent.appendChild(response.importNode(action, false));
			parent.setAttribute("RequestID", newID());
		}
		parent.appendChild(result(response, -1, code, description));
		return serialize(response);
	}

	static Element result(Document doc, int status, int code, String description)
	{
		Element result = doc.createElement("Result");
		result.setAttribute("Status", String.valueOf(status));
		result.setAttribute("Code", String.valueOf(code));
		result.setAttribute("Source", SOURCE);
		result.setAttribute("Description", description);
		return result;
	}

	static void tag(Element parent, String name, String value)
	{
		parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(value);
	}

	static String hex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			s.append(String.format("%02X", b[i]));
		return s.toString();
	}

	static String newID()
	{
		return "{" + UUID.randomUUID() + "}";
	}

	static Element firstElement(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	static Document parse(byte[] body) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	static Document newDocument(String version)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element vxml = (Element) doc.appendChild(doc.createElement("V_XML"));
			vxml.setAttribute("Version", version == null || version.length() == 0 ? "2.0" : version);
			vxml.setAttribute("Direction", "Response");
			return doc;
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	static byte[] serialize(Document doc)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
