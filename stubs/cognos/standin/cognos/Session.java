/*
 * Answers the Cognos SDK calls of one passport in process: Content Manager queries and deletes go
 * to the dispatcher's store, while run, metadata and parameter requests fetch or parse a
 * specification and reply at once. Each run registers its Conversation under a fresh context in a
 * synchronized map, where later nextPage, wait or release calls find it.
 */
package standin.cognos;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.cognos.developer.schemas.bibus._3.AsynchDetail;
import com.cognos.developer.schemas.bibus._3.AsynchDetailParameters;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportMetadata;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.AsynchRequest;
import com.cognos.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseParameter;
import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.HdrSession;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.Output;
import com.cognos.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.cognos.developer.schemas.bibus._3.ParameterDataTypeEnum;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ParmValueItem;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.RunOptionEnum;
import com.cognos.developer.schemas.bibus._3.RunOptionInt;
import com.cognos.developer.schemas.bibus._3.RunOptionStringArray;
import com.cognos.developer.schemas.bibus._3.SetCookieVar;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3.XmlEncodedXML;

/**
 * Stands in for a logged-on session at the Cognos dispatcher: the Content Manager calls and the report service
 * conversations of one passport. Reports run at once; a reply is complete when it is sent, HTML output keeps its pages
 * until the client releases the conversation.
 */
public final class Session {
	private static final AtomicInteger CONVERSATIONS = new AtomicInteger();

	final String passport;
	private final Dispatcher dispatcher;
	private final Element account;
	private final Map<String, Conversation> conversations = new HashMap<>();

	/** The pages of an HTML run, or the fixed details of any other reply. */
	private static final class Conversation {
		AsynchRequest request = new AsynchRequest("c" + CONVERSATIONS.incrementAndGet());
		List<String> pages;
		int page;
		AsynchDetail[] details;

		AsynchReply reply() {
			List<AsynchSecondaryRequest> secondary = new ArrayList<>();
			if (pages != null) {
				details = new AsynchDetail[] { new AsynchDetailReportStatus(AsynchDetailReportStatusEnum.complete),
						new AsynchDetailReportOutput(new BaseClass[0], new String[] { pages.get(page) }) };
				if (page + 1 < pages.size()) {
					secondary.add(new AsynchSecondaryRequest("nextPage"));
				}
				secondary.add(new AsynchSecondaryRequest("release"));
			}
			return new AsynchReply(AsynchReplyStatusEnum.complete, details,
					secondary.toArray(new AsynchSecondaryRequest[0]), request);
		}
	}

	Session(Dispatcher dispatcher, String passport, Element account) {
		this.dispatcher = dispatcher;
		this.passport = passport;
		this.account = account;
	}

	/** The reply header: the passport as a cookie to set. */
	public SOAPHeaderElement header(String namespace, String name) {
		if (!"biBusHeader".equals(name)) {
			return null;
		}
		HdrSession hdrSession = new HdrSession();
		hdrSession.setSetCookieVars(new SetCookieVar[] { new SetCookieVar(Dispatcher.PASSPORT, passport) });
		BiBusHeader header = new BiBusHeader();
		header.setHdrSession(hdrSession);
		return Dispatcher.headerElement(namespace, name, header);
	}

	public BaseClass[] query(String searchPath, Sort[] sortBy, QueryOptions options) {
		return dispatcher.store.query(account, searchPath, sortBy, options).toArray(new BaseClass[0]);
	}

	public void delete(BaseClass[] objects) {
		for (BaseClass bc : objects) {
			// Only Output objects are removed and all others are skipped without a fault, whereas
			// the Content Manager deletes each object it is given.
			if (bc instanceof Output) {
				dispatcher.store.deleteOutput(bc.getSearchPath().getValue());
			}
		}
	}

	public void logoff() {
		dispatcher.logoff(this);
	}

	/** The metadata of the package a metadataRequest's connection points into. */
	public AsynchReply metadata(String request) throws AxisFault {
		try {
			Element e = parse(request);
			Element pkg = dispatcher.store.packageOf(e.getAttribute("connection"));
			XmlEncodedXML xml = new XmlEncodedXML();
			xml.set_value(dispatcher.model(pkg).metadata());
			return complete(new AsynchDetailReportMetadata(xml));
		} catch (SQLException e) {
			throw Dispatcher.fault(e.getMessage());
		}
	}

	/** The parameters of a stored report (path) or of a specification. */
	public AsynchReply parameters(String path, String specification) throws AxisFault {
		try {
			List<BaseParameter> params = new ArrayList<>();
			for (String name : ReportRun.parameters(path != null ? dispatcher.store.specification(path) : parse(specification))) {
				// Every parameter is reported as a multivalued string whatever its type, unlike
				// the Cognos report service, which reports each parameter's own data type.
				params.add(new BaseParameter(name, ParameterDataTypeEnum.xsdString,
						new ParameterCapabilityEnum[] { ParameterCapabilityEnum.multivalued }));
			}
			return complete(new AsynchDetailParameters(params.toArray(new BaseParameter[0])));
		} catch (SQLException e) {
			throw Dispatcher.fault(e.getMessage());
		}
	}

	/** Runs a stored report (path) or a specification and answers in the output format the options ask for. */
	public AsynchReply run(String path, String specification, ParameterValue[] values, Option[] options) throws AxisFault {
		String format = null;
		int rowsPerPage = Integer.MAX_VALUE;
		// Only the output format and the rows per page are read here; every other run option is
		// ignored, whereas the Cognos report service acts on the run options it receives.
		for (Option o : options) {
			if (o instanceof RunOptionStringArray && ((RunOptionStringArray) o).getName() == RunOptionEnum.outputFormat) {
				format = ((RunOptionStringArray) o).getValue()[0];
			} else if (o instanceof RunOptionInt && ((RunOptionInt) o).getName() == RunOptionEnum.verticalElements) {
				rowsPerPage = ((RunOptionInt) o).getValue();
			}
		}
		Map<String, List<String>> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (ParameterValue pv : Dispatcher.nonNull(values, new ParameterValue[0])) {
			List<String> l = new ArrayList<>();
			for (ParmValueItem item : pv.getValue()) {
				if (item instanceof SimpleParmValueItem) {
					l.add(((SimpleParmValueItem) item).getUse());
				}
			}
			params.put(pv.getName(), l);
		}
		try {
			Element spec = path != null ? dispatcher.store.specification(path) : parse(specification);
			ReportRun run = new ReportRun(dispatcher, spec, params);
			Locale locale = Locale.forLanguageTag(account.getAttribute("contentLocale"));
			Conversation c = new Conversation();
			if ("HTMLFragment".equals(format)) {
				c.pages = run.html(rowsPerPage, locale);
			} else if ("CSV".equals(format) || "XML".equals(format)) {
				Output o = new Output();
				o.setSearchPath(new StringProp(dispatcher.store.addOutput(
						"CSV".equals(format) ? run.csv(dispatcher.config, locale) : run.xml())));
				c.details = new AsynchDetail[] { new AsynchDetailReportStatus(AsynchDetailReportStatusEnum.complete),
						new AsynchDetailReportOutput(new BaseClass[] { o }, new String[0]) };
			} else {
				throw Dispatcher.unsupported("the output format " + format);
			}
			synchronized (conversations) {
				conversations.put(c.request.getConversationContext(), c);
			}
			return c.reply();
		} catch (SQLException e) {
			throw Dispatcher.fault(e.getMessage());
		}
	}

	/** The reply of a conversation again (wait, getOutput), or with its next page. */
	public AsynchReply conversation(AsynchRequest request, boolean nextPage) throws AxisFault {
		Conversation c;
		synchronized (conversations) {
			c = conversations.get(request.getConversationContext());
		}
		if (c == null || (nextPage && (c.pages == null || c.page + 1 >= c.pages.size()))) {
			throw Dispatcher.fault("The conversation is unknown, released or has no further page.");
		}
		if (nextPage) {
			c.page++;
		}
		return c.reply();
	}

	public void release(AsynchRequest request) {
		synchronized (conversations) {
			conversations.remove(request.getConversationContext());
		}
	}

	private static AsynchReply complete(AsynchDetail detail) {
		Conversation c = new Conversation();
		c.details = new AsynchDetail[] { detail };
		return c.reply();
	}

	private static Element parse(String xml) throws SQLException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new SQLException("The specification is not well-formed XML: " + e.getMessage());
		}
	}
}
