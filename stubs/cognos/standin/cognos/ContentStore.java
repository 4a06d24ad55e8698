/*
 * Indexes each named element of the content XML by a case-insensitive search path built from its
 * tag and name. Queries then match their terms against that index and turn the matching elements
 * into SDK objects. Report outputs sit in a separate map, keyed by generated storeID paths.
 */
package standin.cognos;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis.types.UnsignedLong;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.cognos.developer.schemas.bibus._3.Account;
import com.cognos.developer.schemas.bibus._3.AgentDefinition;
import com.cognos.developer.schemas.bibus._3.Base64BinaryProp;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseClassArrayProp;
import com.cognos.developer.schemas.bibus._3.DateTimeProp;
import com.cognos.developer.schemas.bibus._3.Model;
import com.cognos.developer.schemas.bibus._3.OrderEnum;
import com.cognos.developer.schemas.bibus._3.Output;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.Query;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.Report;
import com.cognos.developer.schemas.bibus._3.ReportView;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.StoreID;
import com.cognos.developer.schemas.bibus._3.StoreIDProp;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3.UnsignedLongProp;
import com.cognos.developer.schemas.bibus._3._package;

/**
 * Stands in for the Cognos Content Manager's store: the folder tree of content.xml (folders, packages with their
 * models, reports, queries, report views, agent definitions), the accounts of the namespace, and the report outputs
 * kept while a client reads them. Evaluates the search paths the client sends: "~", absolute paths, "path/class",
 * "path/*", "path//*", storeID("id"), unions with '|', and permission predicates (every account holds every
 * permission).
 */
final class ContentStore {
	/** A folder: no SDK class of the project names it. */
	static final class Folder extends BaseClass {
	}

	private final Element config;
	private final Map<String, Element> byPath = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<Element, String> paths = new IdentityHashMap<>();
	private final Map<String, byte[]> outputs = new TreeMap<>();
	private int outputSeq;

	ContentStore(Element config) {
		this.config = config;
		index(config, "/content");
	}

	private void index(Element parent, String parentPath) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Accounts stay out of the index, so in this stub a CAMID search path finds nothing,
			// while the real Content Manager resolves it; only "~" yields the logged-on account.
			if (n instanceof Element && !"account".equals(n.getNodeName()) && !isSpec((Element) n)) {
				String path = String.format("%s/%s[@name='%s']", parentPath, n.getNodeName(),
						((Element) n).getAttribute("name"));
				byPath.put(path, (Element) n);
				paths.put((Element) n, path);
				index((Element) n, path);
			}
		}
	}

	/** The report specification below a report, query or report view. */
	private static boolean isSpec(Element e) {
		return "report".equals(e.getNodeName()) && !e.hasAttribute("name");
	}

	Element account(String namespace, String user) {
		if (!config.getAttribute("namespace").equalsIgnoreCase(namespace)) {
			return null;
		}
		for (Node n = config.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("account".equals(n.getNodeName()) && ((Element) n).getAttribute("name").equals(user)) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The package a model, package or connection path points into. */
	Element packageOf(String path) throws SQLException {
		for (Map.Entry<Element, String> e : paths.entrySet()) {
			if ("package".equals(e.getKey().getNodeName()) && path.toLowerCase().startsWith(e.getValue().toLowerCase())) {
				return e.getKey();
			}
		}
		throw new SQLException(String.format("No package at '%s'.", path));
	}

	/** The specification of the report at that path. */
	Element specification(String path) throws SQLException {
		Element e = byPath.get(path);
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && isSpec((Element) n)) {
				return (Element) n;
			}
		}
		throw new SQLException(String.format("No report specification at '%s'.", path));
	}

	List<BaseClass> query(Element account, String searchPath, Sort[] sortBy, QueryOptions options) {
		List<BaseClass> result = new ArrayList<>();
		for (String term : searchPath.split("\\|")) {
			term = term.replaceAll("\\s+and\\s+permission\\('\\w+'\\)", "").trim();
			if (term.equals("~")) {
				Account a = new Account();
				a.setSearchPath(new StringProp(String.format("CAMID(\"%s:u:%s\")", config.getAttribute("namespace"),
						account.getAttribute("name"))));
				a.setDefaultName(new StringProp(account.getAttribute("name")));
				a.setContentLocale(new StringProp(account.getAttribute("contentLocale")));
				result.add(a);
			} else if (term.startsWith("storeID(\"")) {
				addOutput(result, term, options);
			} else if (term.endsWith("/*")) {
				boolean deep = term.endsWith("//*");
				Element base = byPath.get(term.substring(0, term.length() - (deep ? 3 : 2)));
				if (base != null) {
					addChildren(result, base, null, deep);
				}
			} else if (term.substring(term.lastIndexOf('/') + 1).matches("\\w+")) {
				Element base = byPath.get(term.substring(0, term.lastIndexOf('/')));
				if (base != null) {
					addChildren(result, base, term.substring(term.lastIndexOf('/') + 1), false);
				}
			} else if (byPath.containsKey(term)) {
				result.add(object(byPath.get(term)));
			}
		}
		Comparator<BaseClass> order = null;
		for (Sort s : Dispatcher.nonNull(sortBy, new Sort[0])) {
			// In this stub, any sort property other than modificationTime orders by the default
			// name.
			Comparator<BaseClass> c = s.getPropName() == PropEnum.modificationTime
					? Comparator.comparing(bc -> bc.getModificationTime() == null ? null : bc.getModificationTime().getValue(),
							Comparator.nullsFirst(Comparator.naturalOrder()))
					: Comparator.comparing(bc -> bc.getDefaultName().getValue(), String.CASE_INSENSITIVE_ORDER);
			c = s.getOrder() == OrderEnum.descending ? c.reversed() : c;
			order = order == null ? c : order.thenComparing(c);
		}
		if (order != null) {
			result.sort(order);
		}
		return result;
	}

	private void addChildren(List<BaseClass> result, Element base, String tag, boolean deep) {
		for (Node n = base.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && paths.containsKey(n)) {
				if (tag == null || tag.equals(n.getNodeName())) {
					result.add(object((Element) n));
				}
				if (deep) {
					addChildren(result, (Element) n, tag, true);
				}
			}
		}
	}

	private BaseClass object(Element e) {
		BaseClass bc;
		switch (e.getNodeName()) {
		case "package":
			_package p = new _package();
			String group = e.getAttribute("routingServerGroup");
			p.setRoutingServerGroup(new StringProp(group.isEmpty() ? null : group));
			bc = p;
			break;
		case "model":
			bc = new Model();
			break;
		case "report":
			bc = new Report();
			break;
		case "query":
			bc = new Query();
			break;
		case "reportView":
			bc = new ReportView();
			break;
		case "agentDefinition":
			bc = new AgentDefinition();
			break;
		default:
			bc = new Folder();
		}
		bc.setSearchPath(new StringProp(paths.get(e)));
		bc.setDefaultName(new StringProp(e.getAttribute("name")));
		// The store ID comes from the hash of the search path, so an unchanged path gets the same
		// ID on every run.
		bc.setStoreID(new StoreIDProp(new StoreID("i" + Integer.toHexString(paths.get(e).hashCode()))));
		if (e.hasAttribute("modificationTime")) {
			bc.setModificationTime(new DateTimeProp(GregorianCalendar.from(ZonedDateTime.parse(e.getAttribute("modificationTime")))));
		}
		Node parent = e.getParentNode();
		bc.setParent(new BaseClassArrayProp(
				paths.containsKey(parent) ? new BaseClass[] { object((Element) parent) } : new BaseClass[0]));
		return bc;
	}

	synchronized String addOutput(byte[] data) {
		String path = String.format("storeID(\"o%d\")", ++outputSeq);
		outputs.put(path, data);
		return path;
	}

	synchronized void deleteOutput(String path) {
		outputs.remove(path);
	}

	/** The output with its size and the slice of its data the query options ask for. */
	private synchronized void addOutput(List<BaseClass> result, String path, QueryOptions options) {
		byte[] data = outputs.get(path);
		if (data == null) {
			return;
		}
		int skip = options == null || options.getSkipDataBytes() == null ? 0 : options.getSkipDataBytes().intValue();
		int max = options == null || options.getMaxDataBytes() == null ? data.length : options.getMaxDataBytes().intValue();
		skip = Math.min(skip, data.length);
		// The slice is cut at the end of the data; for example, 10 bytes with skip 8 and max 5
		// give 2 bytes.
		byte[] slice = new byte[Math.min(max, data.length - skip)];
		System.arraycopy(data, skip, slice, 0, slice.length);
		Output o = new Output();
		o.setSearchPath(new StringProp(path));
		o.setDataSize(new UnsignedLongProp(new UnsignedLong(data.length)));
		o.setData(new Base64BinaryProp(slice));
		result.add(o);
	}
}
