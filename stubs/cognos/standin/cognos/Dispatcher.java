package standin.cognos;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.CookieVar;
import com.cognos.developer.schemas.bibus._3.SetCookieVar;

/**
 * Stands in for the Cognos dispatcher (Content Manager and report service) in this process: it answers the stubs of
 * the SDK replacement (com.cognos.developer.schemas.bibus._3) from the content store content.xml and the HSQLDB data
 * set gosales.sql, both on the class path beside this class. It answers only at the dispatcher URL the content store
 * names.
 */
public final class Dispatcher {
	static final String PASSPORT = "cam_passport";
	private static final String RESOURCES = "/standin/cognos/";
	private static Dispatcher instance;

	final ContentStore store;
	final Element config;
	final Connection data;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<Element, PackageModel> models = new IdentityHashMap<>();

	private Dispatcher() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = dbf.newDocumentBuilder().parse(resource("content.xml"));
		config = doc.getDocumentElement();
		store = new ContentStore(config);
		data = DriverManager.getConnection("jdbc:hsqldb:mem:cognos-standin", "SA", "");
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(resource(config.getAttribute("data")), StandardCharsets.UTF_8));
				Statement stmt = data.createStatement()) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				if (line.startsWith("--")) {
					continue;
				}
				sb.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					stmt.execute(sb.toString().trim().replaceAll(";$", ""));
					sb.setLength(0);
				}
			}
		}
	}

	static InputStream resource(String name) {
		return Dispatcher.class.getResourceAsStream(RESOURCES + name);
	}

	/** The dispatcher at that URL; a fault as from a refused connection for any other. */
	public static synchronized Dispatcher at(URL endpoint) throws AxisFault {
		if (instance == null) {
			try {
				instance = new Dispatcher();
			} catch (Exception e) {
				throw fault("The stand-in dispatcher failed to load its content: " + e);
			}
		}
		if (!instance.config.getAttribute("dispatcher").equalsIgnoreCase(String.valueOf(endpoint))) {
			throw fault(String.format("Connection refused: no dispatcher at '%s'.", endpoint));
		}
		return instance;
	}

	/** Log on with the credential XML of a namespace account. */
	public Session logon(String credential) throws AxisFault {
		Element cred;
		try {
			cred = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new org.xml.sax.InputSource(new java.io.StringReader(credential))).getDocumentElement();
		} catch (Exception e) {
			throw fault("The credential is not well-formed XML.");
		}
		Element account = store.account(text(cred, "namespace"), text(cred, "username"));
		if (account == null || !account.getAttribute("password").equals(text(cred, "password"))) {
			throw fault("CM-CAM-4005 Unable to authenticate a user. Please try your request again.");
		}
		Session s = new Session(this, UUID.randomUUID().toString().replace("-", ""), account);
		sessions.put(s.passport, s);
		return s;
	}

	/** The session whose passport the request's biBusHeader carries. */
	public Session session(SOAPHeaderElement[] requestHeaders) throws AxisFault {
		for (SOAPHeaderElement h : requestHeaders) {
			if (h.getObjectValue() instanceof BiBusHeader && ((BiBusHeader) h.getObjectValue()).getHdrSession() != null) {
				BiBusHeader bh = (BiBusHeader) h.getObjectValue();
				for (CookieVar c : nonNull(bh.getHdrSession().getCookieVars(), new CookieVar[0])) {
					if (PASSPORT.equals(c.getName()) && sessions.containsKey(c.getValue())) {
						return sessions.get(c.getValue());
					}
				}
				for (SetCookieVar c : nonNull(bh.getHdrSession().getSetCookieVars(), new SetCookieVar[0])) {
					if (PASSPORT.equals(c.getName()) && sessions.containsKey(c.getValue())) {
						return sessions.get(c.getValue());
					}
				}
			}
		}
		throw fault("The request carries no valid passport; log on first.");
	}

	/** The model of a package, read from the data set's schema once. */
	synchronized PackageModel model(Element pkg) throws SQLException {
		PackageModel m = models.get(pkg);
		if (m == null) {
			m = new PackageModel(data, pkg);
			models.put(pkg, m);
		}
		return m;
	}

	void logoff(Session s) {
		sessions.remove(s.passport);
	}

	/** A header element whose value is the given biBusHeader, as Axis would deserialize it from a reply. */
	static SOAPHeaderElement headerElement(String namespace, String name, BiBusHeader header) {
		return new SOAPHeaderElement(namespace, name, header) {
			private static final long serialVersionUID = 1L;

			@Override
			public Object getValueAsType(QName type) {
				return getObjectValue();
			}
		};
	}

	/** A SOAP fault as the dispatcher sends it: the message in a messageString of the fault detail. */
	static AxisFault fault(String message) {
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element detail = (Element) d.appendChild(d.createElement("detail"));
			Element exception = (Element) detail.appendChild(d.createElement("exception"));
			exception.appendChild(d.createElement("messageString")).setTextContent(message);
			return new AxisFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"), message, null,
					new Element[] { exception });
		} catch (Exception e) {
			return new AxisFault(message, e);
		}
	}

	static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).getLength() == 0 ? null
				: e.getElementsByTagName(tag).item(0).getTextContent();
	}

	static <T> T nonNull(T value, T orElse) {
		return value == null ? orElse : value;
	}

	static SQLException unsupported(String what) {
		return new SQLException("The stand-in dispatcher does not serve " + what + ".");
	}
}
