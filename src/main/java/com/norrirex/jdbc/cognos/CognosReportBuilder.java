/*
 * Translates a parsed SQL SELECT tree into an XML report specification string. The constructor
 * loads an XML template from the classpath into a DOM. buildReport then clones the template's
 * query, data item, filter and list-column elements to build one query element per SELECT block.
 * It builds FROM subqueries, EXISTS subqueries, IN subqueries and set-operation branches before
 * the block that uses them, then fills the list layout and serializes the DOM.
 * getDataItemExpression renders every SQL expression as report expression text, handing SQL
 * functions and keywords to two static helper maps. The DOM, the XPath object and two name
 * sequences are per-instance state that buildReport mutates, which is why that method is
 * synchronized.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.AExpressionRewriter;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.SQLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.BooleanFunction;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.ExceptOp;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.IntersectOp;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.UnionOp;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each instance owns one template DOM, parsed in the constructor and then edited in place by
 * buildReport. Generated queries are appended to it and the template query is removed.
 */
class CognosReportBuilder {
  private static final Logger LOGGER = Logger.getLogger(CognosReportBuilder.class);

  /**
   * One shared factory; each builder gets its own XPath object from it in the constructor.
   */
  private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
  /**
   * Keyed by upper-case SQL function names, since getDataItemExpression upper-cases the name
   * before the lookup. This map is created before EXTRACT_SIMPLE_TIME_PARTS in textual order, but
   * the helpers read that set only when they run, after class initialization has finished.
   */
  private static final HashMap<String, FunctionHelper> fhMap = initFunctionHelpers();
  private static final HashMap<String, KeywordHelper> khMap = initKeywordHelpers();
  /**
   * Date parts in this set pass straight through to EXTRACT. Parts such as QUARTER, WEEK or
   * day-of-year need a rewritten expression instead.
   */
  private static final HashSet<String> EXTRACT_SIMPLE_TIME_PARTS =
      new HashSet<>(Arrays.<String>asList("YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND"));

  private static final String COG_REPORT_TEMPLATE = "cognos-report-template.xml";

  /**
   * These formats are public and shared by every builder and thread. Because SimpleDateFormat
   * keeps mutable state, formatDate locks on the format instance around each format call.
   */
  public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
  public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Prefix for data items that exist only to carry a filter. updateList registers them in the
   * list's propertyList instead of showing them as columns.
   */
  private static final String FILTER_ = "FILTER_";

  /**
   * Prefix for data items added for table-qualified ORDER BY columns. Both the rank-based top-N
   * filter and the list's sortList refer to these names, and updateList never displays them.
   */
  private static final String SORT_ = "SORT_";

  private final CognosClient cogClient;
  private final CognosConnectionSettings connSettings;
  private final CognosCatalog cogCatalog;
  private XPath xpath;
  private Document doc;
  /**
   * Chosen from the catalog's data source interface. It resolves target types for CAST and
   * CONVERT, and the LTRIM helper inspects it.
   */
  private DatabaseHelper dbHelper;
  /**
   * Supplies numbers for generated query names such as "T<n>" and set-operation names such as
   * "Union<n>". buildReport seeds it from SQLUtils.getTableSeq for each statement.
   */
  private SQLUtils.Sequence tblSeq;
  /**
   * Seeded in buildReport. buildQuery(PlainSelect) declares a local sequence with the same name
   * for renaming duplicate column names, so that method does not touch this field.
   */
  private SQLUtils.Sequence colSeq;

  /**
   * Only a configuration failure, parse failure, I/O failure or XPath failure is converted to
   * SQLException. The builder is not usable if construction throws.
   */
  CognosReportBuilder(CognosClient cogClient) throws SQLException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputStream is = CognosReportBuilder.class.getClassLoader().getResourceAsStream(COG_REPORT_TEMPLATE);
      doc = builder.parse(is);
      xpath = XPATH_FACTORY.newXPath();
      XPathExpression expr = null;
      // remove all empty text nodes
      expr = xpath.compile("//text()[normalize-space(.) = '']");
      NodeList emptyTextNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
      for (int i = 0; i < emptyTextNodes.getLength(); i++) {
        Node n = emptyTextNodes.item(i);
        n.getParentNode().removeChild(n);
      }

      this.cogClient = cogClient;
      // Settings and catalog are read once here. Later steps read link-column names, the model
      // path, the package path and the query type from them.
      this.connSettings = this.cogClient.getConnectionSettings();
      this.cogCatalog = this.cogClient.getCatalog();
      // Other, and any interface value without its own case, falls back to DefaultDBHelper.
      switch (this.cogCatalog.getDataSourceInterface()) {
        case SQL:
          this.dbHelper = new SqlDBHelper();
          break;

        case DB2:
          this.dbHelper = new Db2DBHelper();
          break;

        case Oracle:
          this.dbHelper = new OracleDBHelper();
          break;

        case Other:
        default:
          this.dbHelper = new DefaultDBHelper();
      }
      this.tblSeq = new SQLUtils.Sequence();
      this.colSeq = new SQLUtils.Sequence();
    } catch (ParserConfigurationException | SAXException | XPathExpressionException | IOException e) {
      // The cause is kept so the parser or XPath error stays visible to callers of the
      // constructor.
      throw new SQLException(
          String.format("Failed to initiate report template for from '%s' because of error '%s'.", COG_REPORT_TEMPLATE,
              e.getClass().getName()),
          e);
    }
  }

  /**
   * Steps run in a fixed order: optional dimension pruning, sequence seeding, model link, query
   * building, template-query removal, list layout, then serialization. The method is synchronized
   * because every step reads or writes the shared DOM and sequences.
   */
  public synchronized String buildReport(final String subId, final SelectBody sBody,
      final JdbcResultSetMetaData rsMetaData) throws SQLException {
    try {
      // For multidimensional sources the SELECT tree itself is simplified before any XML is built.
      // The debug message is logged after that simplification.
      if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.multidimensional)) {
        removeIrrelativeDimensions(sBody);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("There is no measure selected in query '%s', after simplification: %s", subId,
              sBody));
        }
      }
      // initiate table alias and column alias sequences
      tblSeq.set(SQLUtils.getTableSeq(sBody));
      colSeq.set(SQLUtils.getColumnSeq(sBody));

      // link the report to the package model path
      linkPackage();

      // build report XML dom tree
      Element eQuery = buildQuery(sBody, "MainQuery");

      // remove the template query
      Element eQueries = (Element) xpath.compile("/report/queries").evaluate(doc, XPathConstants.NODE);
      // The template query is still the first child of queries, because every built query is
      // appended after it. It must stay until all buildQuery calls finish, since each PlainSelect
      // block clones it as its starting point.
      eQueries.removeChild(eQueries.getFirstChild());

      // create all list columns
      updateList(sBody, rsMetaData, eQuery);
      // serialize document into a String to return
      return serialize(doc);
    } catch (XPathExpressionException | TransformerException e) {
      // Any XPath or serialization failure is reported as SQLException naming the sub-query id.
      throw new SQLException(
          String.format("Failed to build report spec for query '%s' because of error '%s'.", subId, e.getClass().getName()),
          e);
    }
  }

  /**
   * Set-operation branches are handled recursively, so each PlainSelect branch is judged on its
   * own select list.
   */
  private void removeIrrelativeDimensions(final SelectBody sBody) throws SQLException {
    if (sBody instanceof SetOperationList) {
      final SetOperationList set = (SetOperationList) sBody;
      for (Iterator<SelectBody> it = set.getSelects().iterator(); it.hasNext();) {
        final SelectBody subSBody = it.next();
        removeIrrelativeDimensions(subSBody);
      }
    } else if (sBody instanceof PlainSelect) {
      final PlainSelect ps = (PlainSelect) sBody;
      boolean hasMeasure = false;

      // hasMeasure becomes true on the first column whose usage property is fact. The labelled
      // break then leaves both loops at once.
      OUT: for (final SelectItem si : ps.getSelectItems()) {
        if (si instanceof SelectExpressionItem) {
          final SelectExpressionItem sei = (SelectExpressionItem) si;
          for (final Column col : SQLUtils.getRefColumns(sei.getExpression())) {
            if (ColumnUsage.fact.equals(col.getProperty("usage"))) {
              hasMeasure = true;
              break OUT;
            }
          }
        } else {
          // Precondition: all select items were already expanded to SelectExpressionItem, so a
          // wildcard item reaching here is a programming error.
          throw new RuntimeException("Never - SelectParser.mormalize should have expended all select items to SelectExpressionItem.");
        }
      }

      // Only blocks that select no measure are pruned. A block with any fact column is left
      // unchanged.
      if (!hasMeasure) {
        // remove irrelavtive dimensions from the query
        SQLUtils.removeIrrelativeDimensions(ps);
      }
    } else {
      // Any other SelectBody type is rejected with the library's unsupported-SQL message.
      throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
    }
  }

  /**
   * Fills the template's modelPath element with the database model path from the connection
   * settings.
   */
  private void linkPackage() throws XPathExpressionException {
    XPathExpression expr = xpath.compile("/report/modelPath");

    Element e = (Element) expr.evaluate(doc, XPathConstants.NODE);
    e.setTextContent(connSettings.getDatabase().getModelPath());
    final String packagePath = connSettings.getDatabase().getPackage();
    // For example, a package path containing "/module[@name='Sales']" marks the model path as a
    // module. Otherwise the template's type attribute is left as it is.
    if (packagePath.indexOf("/module[@name='") != -1){
      e.setAttribute("type", "module");
    }
  }

  /**
   * Dispatches on the SELECT body type to the PlainSelect or set-operation builder. Both append a
   * query element to the DOM and return it.
   */
  private Element buildQuery(final SelectBody sBody, final String queryName) throws SQLException, XPathExpressionException {
    if (sBody instanceof PlainSelect) {
      return buildQuery((PlainSelect) sBody, queryName);
    } else if (sBody instanceof SetOperationList) {
      return buildQuery((SetOperationList) sBody, queryName);
    } else {
      throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
    }
  }

  /**
   * Builds one query element named queryName, appends it to /report/queries and returns it. FROM
   * subqueries and EXISTS subqueries are built first, so their query elements come before this one
   * in the document. WHERE, HAVING, filter tables and top-N become detail filters. The FROM shape
   * decides the source element.
   */
  private Element buildQuery(final PlainSelect ps, final String queryName) throws SQLException, XPathExpressionException {
    final List<String> tableNames = new ArrayList<>();
    final List<String> subSelectNames = new ArrayList<>();
    // Tables are recorded by alias, or by name when there is no alias. Subselects must carry an
    // alias, which becomes the name of their own query element; the source section later refers to
    // that name.
    for (final FromItem fi : SQLUtils.getChildFromItems(ps)) {
      if (fi instanceof Table) {
        final Table t = (Table) fi;
        final String tn = fi.getAlias() == null ? t.getName() : fi.getAlias().getName();
        tableNames.add(tn);
      } else if (fi instanceof SubSelect) {
        SubSelect ss = (SubSelect) fi;
        final String ssName = ss.getAlias().getName();
        subSelectNames.add(ssName);
        // build sub query
        buildQuery(ss.getSelectBody(), ss.getAlias().getName());
      } else {
        throw new SQLException(SQLUtils.unsupportedSqlString(fi));
      }
    }

    // Each predicate returned by splitPredicates later becomes its own detail filter or, for
    // multidimensional sources, is grouped by table.
    List<Expression> where = new ArrayList<>();
    if (ps.getWhere() != null) {
      where = SQLUtils.splitPredicates(ps.getWhere());
      for (Expression predicate : where) {
        // An EXISTS subselect is built as a separate query named after its alias. The predicate
        // itself still goes through the filter steps below.
        if (SQLUtils.isSpecialCaseExists(predicate)) {
          SubSelect ss = SQLUtils.extractSpecialCaseExistsSubSelect(predicate);
          final String name = ss.getAlias().getName();
          buildQuery(ss.getSelectBody(), name);
        }
      }
    }

    List<Expression> having = new ArrayList<>();
    if (ps.getHaving() != null) {
      having = SQLUtils.splitPredicates(ps.getHaving());
    }

    // topN is -1 when the block has no limit; only values above -1 add the top-N filter further
    // down.
    final long topN = SQLUtils.getTopN(ps);

    // Auto summary is kept on for multidimensional sources, DISTINCT, a non-empty GROUP BY, or any
    // summary function in the select list. Only a plain detail query turns it off.
    boolean autoSummary = false;
    if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.multidimensional)) {
      autoSummary = true;
    } else if (ps.getDistinct() != null) {
      autoSummary = true;
    } else if (ps.getGroupByColumnReferences() != null && ps.getGroupByColumnReferences().size() > 0) {
      autoSummary = true;
    } else {
      for (final SelectItem si : ps.getSelectItems()) {
        if (SQLUtils.isSummary(((SelectExpressionItem) si).getExpression())) {
          autoSummary = true;
          break;
        }
      }
    }

    boolean bMainQuery = queryName.equalsIgnoreCase("MainQuery");

    // item(0) is the template query, which stays first until buildReport removes it. A deep clone
    // keeps the template intact for the next block.
    Element eQueries = (Element) xpath.compile("/report/queries").evaluate(doc, XPathConstants.NODE);
    Element eQuery = (Element) eQueries.getElementsByTagName("query").item(0);
    eQuery = (Element) eQuery.cloneNode(true);
    // These template children are used only as clone sources for select items and filters. The
    // selection, detail filters and slicer are emptied just below.
    Element eSelection = (Element) eQuery.getElementsByTagName("selection").item(0);
    Element eDataItem = (Element) eSelection.getElementsByTagName("dataItem").item(0);
    Element eDataItemLevelSet = (Element) eSelection.getElementsByTagName("dataItemLevelSet").item(0);
    Element eDataItemMemberProperty = (Element) eSelection.getElementsByTagName("dataItemMemberProperty").item(0);
    Element eDataItemHierarchySet = (Element) eSelection.getElementsByTagName("dataItemHierarchySet").item(0);
    Element eDataItemMeasure = (Element) eSelection.getElementsByTagName("dataItemMeasure").item(0);
    Element eDetailFilters = (Element) eQuery.getElementsByTagName("detailFilters").item(0);
    Element eDetailFilter = (Element) eDetailFilters.getElementsByTagName("detailFilter").item(0);
    Element eSlicer = (Element) eQuery.getElementsByTagName("slicer").item(0);
    // Appended before it is filled. Since subqueries were built by the recursion above, this
    // element follows them.
    eQueries.appendChild(eQuery);
    eQuery.setAttribute("name", queryName);
    // prepare: remove slicer, selects, filters
    removeAllChildNodes(eSelection);
    eDetailFilters.getParentNode().removeChild(eDetailFilters);
    removeAllChildNodes(eDetailFilters);
    eSlicer.getParentNode().removeChild(eSlicer);
    removeAllChildNodes(eSlicer);

    // record group columns
    Set<String> groupColumns = new HashSet<>();
    if (ps.getGroupByColumnReferences() != null) {
      for (Expression expr : ps.getGroupByColumnReferences()) {
        for (Column c : SQLUtils.getRefColumns(expr)) {
          groupColumns.add(c.getFullyQualifiedName().toUpperCase());
        }
      }
    }

    // calculate column sequence for the query block
    SQLUtils.Sequence colSeq = new SQLUtils.Sequence();
    colSeq.set(SQLUtils.getColumnSeq(ps));

    // add data items to selects
    Set<String> colNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (final SelectItem si : ps.getSelectItems()) {
      if (si instanceof SelectExpressionItem) {
        Element eColumn = null;
        SelectExpressionItem sei = (SelectExpressionItem) si;
        Expression expr = sei.getExpression();
        // Precondition: every select item carries an alias; a null alias fails here.
        final String aliasName = sei.getAlias().getName();

        // update eColumn
        if ((expr instanceof Column) && bMainQuery &&
            SQLUtils.isColumn(ps, (Column) expr, connSettings.getServer().getLinkColumnName())) {
          eColumn = (Element) eDataItem.cloneNode(true);
          removeAllChildNodes(eColumn);
          Element eExpression = doc.createElement("expression");
          eExpression.setTextContent("1");
          eColumn.appendChild(eExpression);
          // MUST: remove function attribute to display the return value as it is
          eColumn.removeAttribute("aggregate");
        } else {
          // Relational sources, and multidimensional blocks that read from a subquery, both use
          // the generic data item built by updateDataItem.
          if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.relational) ||
              (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.multidimensional) &&
                  (ps.getFromItem() instanceof SubSelect))) { // relational & subquery
            eColumn = (Element) eDataItem.cloneNode(true);
            updateDataItem(eColumn, ps, expr, groupColumns, bMainQuery);
          } else if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.multidimensional)) {
            // Direct multidimensional columns must already be plain columns, because their element
            // type comes from the column's columnType and ref properties.
            if (!(expr instanceof Column)) {
              throw new SQLException(String.format("%s should be resolved to a column first.", expr));
            }
            Column col = (Column) expr;
            ColumnType colType = (ColumnType) col.getProperty("columnType");
            String[] names = null;
            final String ref = (String) col.getProperty("ref");
            // For example, ref "[A].[B].[C].[D]" loses its first and last characters to become
            // "A].[B].[C].[D", and the split on "].[" gives {A, B, C, D}. Query items skip the
            // split because they use the generic data item.
            if (!ColumnType.queryItem.equals(colType)) {
              names = ref.substring(1, Math.min(ref.length() - 1, ref.length())).split("\\]\\.\\[");
            }

            // Each column type clones a different template element and fills only the parts it
            // has. Levels fill level, hierarchy and dimension. Properties also fill the member
            // property, and hierarchy properties drop the level. Hierarchies fill hierarchy and
            // dimension. Measures fill member, dimension and the result data type.
            if (ColumnType.queryItem.equals(colType) || ColumnType.levelSet.equals(colType)) {
              eColumn = (Element) eDataItem.cloneNode(true);
              updateDataItem(eColumn, ps, expr, groupColumns, bMainQuery);
            } else if (ColumnType.level.equals(colType)) {
              eColumn = (Element) eDataItemLevelSet.cloneNode(true);
              updateLevel(eColumn, ref, names);
              updateHierarchy(eColumn, ref, names);
              updateDimension(eColumn, ref, names);
            } else if (ColumnType.levelProperty.equals(colType)) {
              eColumn = (Element) eDataItemMemberProperty.cloneNode(true);
              updateMemberProperty_level(eColumn, ref, names);
              updateLevel(eColumn, ref, names);
              updateHierarchy(eColumn, ref, names);
              updateDimension(eColumn, ref, names);
            } else if (ColumnType.hierarchy.equals(colType)) {
              eColumn = (Element) eDataItemHierarchySet.cloneNode(true);
              updateHierarchy(eColumn, ref, names);
              updateDimension(eColumn, ref, names);
            } else if (ColumnType.hierarchyProperty.equals(colType)) {
              eColumn = (Element) eDataItemMemberProperty.cloneNode(true);
              updateMemberProperty_hierarchy(eColumn, ref, names);
              removeLevel(eColumn);
              updateHierarchy(eColumn, ref, names);
              updateDimension(eColumn, ref, names);
            } else if (ColumnType.measure.equals(colType)) {
              eColumn = (Element) eDataItemMeasure.cloneNode(true);
              updateMember(eColumn, ref, names);
              updateDimension(eColumn, ref, names);
              updateRSDatatype(eColumn, col);
            } else {
              throw new SQLException(String.format("Unexpected ColumnType %s.", colType));
            }
          } else {
            throw new SQLException(String.format("Unexpected DataSourceQueryType %s.", cogCatalog.getDataSourceQueryType()));
          }
        }

        // update column name
        String name = aliasName;
        // Column name has to be unique in a query
        // Column label form side select is not be case sensitive unique in a query,
        // so if duplicate, rename to the name by given sequence
        if (colNames.contains(name)) {
          name = String.format("C%d (%s)", colSeq.next(), name);
        }
        colNames.add(name);
        eColumn.setAttribute("name", name);

        // MUST: update column label, otherwise, select items which are identical except their case will all
        // display as the identity
        eColumn.setAttribute("label", aliasName);

        // add column
        eSelection.appendChild(doc.importNode(eColumn, true));
      } else {
        throw new RuntimeException(
            "Never - SelectParser.mormalize should have expended all select items to SelectExpressionItem.");
      }
    }

    // add sort item to selects
    if (ps.getOrderByElements() != null) {
      for (final OrderByElement obe : ps.getOrderByElements()) {
        final Column col = (Column) obe.getExpression();
        // only qualified order by columns get a sort item
        if (col.getTable() == null || col.getTable().getName() == null) {
          continue;
        }
        final Element eColumn = (Element) eDataItem.cloneNode(true);
        removeAllChildNodes(eColumn);
        // For example, ORDER BY t.amount adds a data item "SORT_amount" whose expression is the
        // column's ref.
        final String name = SORT_ + col.getColumnName();
        eColumn.setAttribute("name", name);
        // MUST: update column label, otherwise, select items which are identical except their case will all
        // display as the identity
        eColumn.setAttribute("label", name);
        eColumn.setAttribute("aggregate", "none");
        eColumn.setAttribute("rollupAggregate", "automatic");
        Element eExpression = doc.createElement("expression");
        eExpression.setTextContent(getDataItemExpression(col));
        eColumn.appendChild(eExpression);

        // add column
        eSelection.appendChild(doc.importNode(eColumn, true));
      }
    }

    // Removing the attribute leaves the template default in effect. Only detail queries are
    // explicitly set to "false".
    if (autoSummary) {
      eSelection.removeAttribute("autoSummary");
    } else {
      eSelection.setAttribute("autoSummary", "false");
    }

    // remove query hint if needed
    if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.multidimensional)) {
      Element eQueryHints = (Element) eQuery.getElementsByTagName("queryHints").item(0);
      eQuery.removeChild(eQueryHints);
    }

    // add predicate filters
    if (where.size() > 0) {
      if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.relational)) {
        for (Expression expr : where) {
          // Each filter is cloned from the previous one, not from a pristine template, so
          // attributes carry over unless reset. Removing postAutoAggregation makes these apply
          // before aggregation, unlike HAVING filters.
          eDetailFilter = (Element) eDetailFilter.cloneNode(true);
          eDetailFilter.removeAttribute("postAutoAggregation");
          eDetailFilter.getElementsByTagName("filterExpression").item(0).setTextContent(getDataItemExpression(expr));
          eDetailFilters.appendChild(eDetailFilter);
        }
      } else if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.multidimensional)) {
        // Connection between measure filter and other dim/hirarchy predicate is AND, same between dim/hirarchy predicates,
        // so separate all predicates by table
        TreeMap<String, Set<Expression>> tp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // table name and predicate map
        for (Expression expr : where) {
          // Each predicate must reference exactly one table. Zero tables, as in a constant
          // predicate, or two or more tables both raise SQLException.
          final Set<String> tbls = SQLUtils.getRefColumns(expr).stream().map(c -> c.getTable().getName().toUpperCase())
              .collect(Collectors.toSet());
          if (tbls.size() == 0) {
            throw new SQLException(String.format("No dimension/hirarchy is referended in predicate '%s'.", expr));
          }
          if (tbls.size() > 1) {
            throw new SQLException(
                String.format("Two or more dimensions/hirarchies are referended in predicate '%s'.", expr));
          }
          final String tn = tbls.iterator().next();
          Set<Expression> pSet = tp.get(tn);
          if (pSet == null) {
            pSet = new HashSet<>();
            tp.put(tn, pSet);
          }
          pSet.add(expr);
        }

        for (final Map.Entry<String, Set<Expression>> e : tp.entrySet()) {
          final String tn = e.getKey();
          final Set<Expression> pSet = e.getValue();
          boolean isMeasureFilter = false;
          // A bucket counts as a measure filter as soon as any predicate in it references a
          // measure column. Measure and non-measure predicates in the same bucket are then all
          // handled as measure filters.
          OUT: for (final Expression expr : pSet) {
            for (final Column c : SQLUtils.getRefColumns(expr)) {
              if (ColumnType.measure.equals(c.getProperty("columnType"))) {
                isMeasureFilter = true;
                break OUT;
              }
            }
          }
          if (isMeasureFilter) {
            // if ref of a measure column already exits in query, reuse it; otherwise, add it to query
            Map<String, String> measureMap = new HashMap<>();
            // The ref is rebuilt from the dimension and member captions with "]" doubled. For
            // example, captions D and M give "[D].[M]", which is compared against the column's ref
            // property.
            for (int i = 0; i < eSelection.getChildNodes().getLength(); i++) {
              Element eDataItemUnknown = (Element) eSelection.getChildNodes().item(i);
              if (eDataItemUnknown.getTagName().equals("dataItemMeasure")) {
                final String name = eDataItemUnknown.getAttribute("name");
                final String dmDim =
                    ((Element) eDataItemUnknown.getElementsByTagName("dmDimension").item(0))
                        .getElementsByTagName("itemCaption").item(0).getTextContent();
                final String dmMem = ((Element) eDataItemUnknown.getElementsByTagName("dmMember").item(0))
                    .getElementsByTagName("itemCaption").item(0).getTextContent();
                final String ref = String.format("[%s].[%s]", dmDim.replaceAll("]", "]]"), dmMem.replaceAll("]", "]]"));
                measureMap.put(ref, name.replaceAll("]", "]]"));
              }
            }

            // Each missing measure is added as a hidden data item "FILTER_<column>". updateList
            // later routes it to the propertyList instead of a visible column.
            for (final Expression expr : pSet) {
              for (final Column c : SQLUtils.getRefColumns(expr)) {
                final String ref = (String) c.getProperty("ref");
                if (!measureMap.containsKey(ref)) {
                  final String[] names = ref.substring(1, Math.min(ref.length() - 1, ref.length())).split("\\]\\.\\[");
                  Element eColumn = (Element) eDataItemMeasure.cloneNode(true);
                  updateMember(eColumn, ref, names);
                  updateDimension(eColumn, ref, names);
                  updateRSDatatype(eColumn, c);
                  final String name = FILTER_ + c.getColumnName();
                  eColumn.setAttribute("name", name);
                  eColumn.setAttribute("label", name);
                  // add measure column
                  eSelection.appendChild(doc.importNode(eColumn, true));
                  measureMap.put(ref, String.format("[%s]", name.replaceAll("]", "]]")));
                }
              }
            }
            // add measure predicates
            for (final Expression expr : pSet) {
              eDetailFilter = (Element) eDetailFilter.cloneNode(true);
              eDetailFilter.removeAttribute("postAutoAggregation");
              eDetailFilter.getElementsByTagName("filterExpression").item(0).setTextContent(getDataItemExpression(expr));
              eDetailFilters.appendChild(eDetailFilter);
            }
          } else {
            // add a DataItem to present this filter
            int lowestLevel = -1;
            for (final Expression expr : pSet) {
              for (final Column c : SQLUtils.getRefColumns(expr)) {
                lowestLevel = Math.max(lowestLevel, ((Integer) c.getProperty("level")).intValue());
              }
            }
            // The bucket's predicates are joined into one expression. getSetExpression then maps
            // AND to intersect and OR to union. For example, level-1 and level-3 predicates with
            // lowestLevel 3 yield intersect(descendants(filter(...), 2), filter(...)).
            final String predicate = getSetExpression(SQLUtils.concatPredicates(new ArrayList<>(pSet)), lowestLevel);

            // One hidden data item per table, named "FILTER_" plus the upper-cased table name,
            // holds the whole set expression. It is not aggregated.
            final Element eFilter = (Element) eDataItem.cloneNode(true);
            eFilter.setAttribute("name", FILTER_ + tn);
            eFilter.setAttribute("label", FILTER_ + tn);
            eFilter.setAttribute("aggregate", "none");
            eFilter.setAttribute("rollupAggregate", "none");
            eFilter.getElementsByTagName("expression").item(0).setTextContent(predicate);
            NodeList nl = eFilter.getElementsByTagName("XMLAttribute");
            // The filter item is typed as a character value with identifier usage, overriding
            // whatever the cloned template carried.
            for (int j = 0; j < nl.getLength(); j++) {
              Element att = (Element) nl.item(j);
              if (att.getAttribute("name").equalsIgnoreCase("RS_dataType")) {
                att.setAttribute("value", String.valueOf(CognosDataType.CHARACTERLENGTH16.rsType()));
              } else if (att.getAttribute("name").equalsIgnoreCase("RS_dataUsage")) {
                att.setAttribute("value", ColumnUsage.identifier.name());
              }
            }
            // add filter
            eSelection.appendChild(doc.importNode(eFilter, true));
          }
        }
      } else {
        throw new SQLException(String.format("Unsupported DataSourceQueryType '%s'.", cogCatalog.getDataSourceQueryType()));
      }
    }

    // add filter tables into filters
    for (final FromItem fi : SQLUtils.getChildFromItems(ps)) {
      if (fi instanceof Table) {
        final Table tbl = (Table) fi;
        final CognosTable cogTbl =
            (CognosTable) cogCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
        if (TableType.filter.equals(cogTbl.getCognosTableType())) {
          eDetailFilter = (Element) eDetailFilter.cloneNode(true);
          eDetailFilter.removeAttribute("postAutoAggregation");
          eDetailFilter.getElementsByTagName("filterExpression").item(0)
              .setTextContent(String.format("[%s].[%s]", cogTbl.getSchema().getName(), cogTbl.getName()));
          eDetailFilters.appendChild(eDetailFilter);
        }
      }
    }

    // add having predicate filters
    if (having.size() > 0) {
      for (Expression expr : having) {
        eDetailFilter = (Element) eDetailFilter.cloneNode(true);
        eDetailFilter.setAttribute("postAutoAggregation", "true");
        eDetailFilter.getElementsByTagName("filterExpression").item(0).setTextContent(getDataItemExpression(expr));
        eDetailFilters.appendChild(eDetailFilter);
      }
    }

    // add top predicate filter
    // 'top N' is ruled out for sampling queries
    if (topN > -1 && !SQLUtils.isSamplingQuery(ps)) {
      eDetailFilter = (Element) eDetailFilter.cloneNode(true);
      // Appending before the text is set is fine because DOM nodes are live; the expression is
      // filled in below.
      eDetailFilters.appendChild(eDetailFilter);

      // just set filter expression
      StringBuilder sb = new StringBuilder();
      // For example, ORDER BY t.x ASC, y DESC with limit 10 produces "rank([SORT_x] ASC, [y] DESC)
      // <= 10". Qualified keys use their SORT_ items and unqualified keys use their bare names.
      if (ps.getOrderByElements() != null && ps.getOrderByElements().size() > 0) {
        sb.append("rank(");
        OrderByElement obe;
        for (Iterator<OrderByElement> it = ps.getOrderByElements().iterator(); it.hasNext();) {
          obe = it.next();
          Column col = (Column) obe.getExpression();
          String name = null;
          if (col.getTable() != null && col.getTable().getName() != null) {
            name = SORT_ + col.getColumnName();
          } else {
            name = col.getColumnName();
          }
          sb.append(String.format("[%s] %s, ", name, obe.isAsc() ? "ASC" : "DESC"));
        }
        // Removes the trailing ", " left after the last sort key.
        sb.delete(sb.length() - 2, sb.length());
        sb.append(String.format(") <= %d", topN));
      } else {
        // With no ORDER BY, the limit compares a running count of per-row values against N.
        sb.append(String.format("running-count(count(1)/count(1)) <= %d", topN));
      }
      eDetailFilter.getElementsByTagName("filterExpression").item(0).setTextContent(sb.toString());
      eDetailFilter.setAttribute("postAutoAggregation", "true");
    }

    // append detailFilters
    if (eDetailFilters.getChildNodes().getLength() > 0) {
      eQuery.appendChild(eDetailFilters);
    }

    // set source
    Element eSource = (Element) eQuery.getElementsByTagName("source").item(0);
    // The source is chosen from the FROM shape. Tables only gives the model. One subquery gives a
    // queryRef to it. Two subqueries give a join. One table plus one subquery, allowed only for
    // names containing "CS" or the main query, gives a queryRef to the subquery.
    if (tableNames.size() > 0 && subSelectNames.size() == 0) {
      Element eModel = doc.createElement("model");
      // getFirstChild is the template's source content; it is an element because whitespace nodes
      // were stripped in the constructor.
      eSource.removeChild(eSource.getFirstChild());
      eSource.appendChild(eModel);
    } else if (tableNames.size() == 0 && subSelectNames.size() == 1) {
      Element eQueryRef = doc.createElement("queryRef");
      eQueryRef.setAttribute("refQuery", subSelectNames.get(0));
      eSource.removeChild(eSource.getFirstChild());
      eSource.appendChild(eQueryRef);
    } else if (tableNames.size() == 0 && subSelectNames.size() == 2) {
      // Only the first join is read; its ON expression becomes the join filter and its type sets
      // both cardinalities.
      Join join = ps.getJoins().get(0);

      // joinOperation
      Element eJoinOperation = doc.createElement("joinOperation");
      eSource.removeChild(eSource.getFirstChild());
      eSource.appendChild(eJoinOperation);
      // joinOperands
      Element eJoinOperands = doc.createElement("joinOperands");
      eJoinOperation.appendChild(eJoinOperands);
      // joinOperand
      Element eJoinOperand = doc.createElement("joinOperand");
      eJoinOperands.appendChild(eJoinOperand);
      // Inner joins give "1:N" on both sides. A left join gives "1:N" on the first operand and
      // "0:N" on the second, a right join the reverse, and any other join type "0:N" on both.
      eJoinOperand.setAttribute("cardinality", (join.isInner() || join.isLeft()) ? "1:N" : "0:N");
      // joinOperand -> queryRef
      Element eQueryRef = doc.createElement("queryRef");
      eJoinOperand.appendChild(eQueryRef);
      eQueryRef.setAttribute("refQuery", subSelectNames.get(0));
      // joinOperand
      eJoinOperand = (Element) eJoinOperand.cloneNode(true);
      eJoinOperands.appendChild(eJoinOperand);
      eJoinOperand.setAttribute("cardinality", (join.isInner() || join.isRight()) ? "1:N" : "0:N");
      ((Element) eJoinOperand.getFirstChild()).setAttribute("refQuery", subSelectNames.get(1));
      // joinFilter
      Element eJoinFilter = doc.createElement("joinFilter");
      eJoinOperation.appendChild(eJoinFilter);
      // filterExpression
      Element eFilterExpression = doc.createElement("filterExpression");
      eJoinFilter.appendChild(eFilterExpression);
      eFilterExpression.setTextContent(getDataItemExpression(ps.getJoins().get(0).getOnExpression()));
    } else if ((queryName.contains("CS") || bMainQuery) && tableNames.size() == 1 && subSelectNames.size() == 1) {
      Element eQueryRef = doc.createElement("queryRef");
      eQueryRef.setAttribute("refQuery", subSelectNames.get(0));
      eSource.removeChild(eSource.getFirstChild());
      eSource.appendChild(eQueryRef);
    } else {
      // Any other mix of tables and subqueries is treated as impossible after rewriting and raises
      // SQLException.
      throw new SQLException("Never - SelectParser.rewrite should resolve query into 4 cases above.");
    }

    return eQuery;
  }

  /**
   * Each branch becomes its own query "T<n>", and an outer query named queryName combines them
   * through a queryOperation. Only the first operation in the list is read, and it sets the
   * operation type for all branches.
   */
  private Element buildQuery(final SetOperationList set, final String queryName) throws SQLException, XPathExpressionException {
    // build all sub queries
    List<Element> eSelects = new ArrayList<>();
    for (Iterator<SelectBody> it = set.getSelects().iterator(); it.hasNext();) {
      SelectBody sBody = it.next();
      // Each branch must be a PlainSelect; a nested set operation fails the cast.
      PlainSelect ps = (PlainSelect) sBody;
      eSelects.add(buildQuery(ps, "T" + tblSeq.next()));
    }

    // build query
    Element eQueries = (Element) xpath.compile("/report/queries").evaluate(doc, XPathConstants.NODE);
    Element eQuery = (Element) eQueries.getElementsByTagName("query").item(0);
    eQuery = doc.createElement("query");
    eQueries.appendChild(eQuery);
    eQuery.setAttribute("name", queryName);

    Element eSource = doc.createElement("source");
    eQuery.appendChild(eSource);
    Element eQueryOperatoin = doc.createElement("queryOperation");
    String eQOName = null;
    eSource.appendChild(eQueryOperatoin);
    SetOperation so = set.getOperations().get(0);
    // The operation name takes the next table sequence number, for example "Union12". UNION ALL
    // keeps duplicates, INTERSECT and EXCEPT set setOperation, and plain UNION sets neither
    // attribute.
    if (so instanceof UnionOp) {
      eQOName = "Union" + tblSeq.next();
      if (((UnionOp) so).isAll()) {
        eQueryOperatoin.setAttribute("duplicates", "preserve");
      }
    } else if (so instanceof IntersectOp) {
      eQOName = "Intersect" + tblSeq.next();
      eQueryOperatoin.setAttribute("setOperation", "INTERSECT");
    } else if (so instanceof ExceptOp) {
      eQOName = "Except" + tblSeq.next();
      eQueryOperatoin.setAttribute("setOperation", "EXCEPT");
    } else {
      // should never enter here
      throw new SQLException(SQLUtils.unsupportedSqlString(so));
    }

    eQueryOperatoin.setAttribute("name", eQOName);
    // queryRefs follow branch order, which matters for EXCEPT.
    Element eQueryRefs = doc.createElement("queryRefs");
    eQueryOperatoin.appendChild(eQueryRefs);
    for (Element e : eSelects) {
      Element eQueryRef = doc.createElement("queryRef");
      eQueryRefs.appendChild(eQueryRef);
      eQueryRef.setAttribute("refQuery", e.getAttribute("name"));
    }
    // Projected names come from the first branch only and only from elements tagged dataItem.
    // Measure, level and member items are left out, while SORT_ items, being dataItem clones, are
    // included.
    Element eProjectionList = doc.createElement("projectionList");
    eQueryOperatoin.appendChild(eProjectionList);
    eProjectionList.setAttribute("autoGenerated", "true");
    NodeList nl = eSelects.get(0).getElementsByTagName("dataItem");
    for (int i = 0; i < nl.getLength(); i++) {
      Element eQueryItem = doc.createElement("queryItem");
      eProjectionList.appendChild(eQueryItem);
      eQueryItem.setAttribute("name", ((Element) nl.item(i)).getAttribute("name"));
    }
    // Each outer data item reads the operation's column, for example "[Union12].[a]", with "]"
    // doubled by escapeName.
    Element eSelection = doc.createElement("selection");
    eQuery.appendChild(eSelection);
    for (int i = 0; i < nl.getLength(); i++) {
      Element eDataItem = doc.createElement("dataItem");
      eSelection.appendChild(eDataItem);
      String eDIName = ((Element) nl.item(i)).getAttribute("name");
      eDataItem.setAttribute("name", eDIName);
      Element eExpression = doc.createElement("expression");
      eDataItem.appendChild(eExpression);
      eExpression.appendChild(doc.createTextNode(String.format("[%s].[%s]", escapeName(eQOName), escapeName(eDIName))));
    }

    return eQuery;
  }

  /*
   * Expression to data item is really tricky and complicated because it involves knowledge of Cognos
   */
  private void updateDataItem(final Element eDataItem, final PlainSelect ps, Expression expr,
      final Set<String> groupColumns, final boolean bMainQuery) throws SQLException, XPathExpressionException {
    String exprStr = null;
    // The data type is taken before any rewrite, so it reflects the expression as written in SQL.
    JdbcDataType jDataType = SQLUtils.getJdbcDataType(expr);

    // rewrite function if a function composes only link and calculation columns
    // use a flag to tag
    boolean refCalculationOnly = false;
    for (final Column c : SQLUtils.getRefColumns(expr)) {
      if (SQLUtils.isColumn(ps, c, connSettings.getServer().getLinkColumnName())) {
        continue;
      } else if (SQLUtils.isTableColumn(ps, c, connSettings.getServer().getCalculationsTableName())) {
        refCalculationOnly = true;
      } else {
        refCalculationOnly = false;
        break;
      }
    }
    if (refCalculationOnly) {
      // remove all summary functions
      expr = SQLUtils.rewriteExpression(new AExpressionRewriter() {
        @Override
        public Expression rewrite(Expression expr) throws SQLException {
          if (expr instanceof Function) {
            final Function f = (Function) expr;
            if (SQLUtils.isSummary(expr)) {
              return f.getParameters().getExpressions().get(0);
            }
          }
          return expr;
        }
      }, expr);
    }

    // check if all columns are group columns
    boolean allGroupColumns = true;
    for (Column c : SQLUtils.getRefColumns(expr)) {
      if (!groupColumns.contains(c.getFullyQualifiedName().toUpperCase())) {
        allGroupColumns = false;
        break;
      }
    }

    // update function first
    if (allGroupColumns) { // Here is a special case for Cognos that if all columns in the expr are group columns, no function
                           // should be applied so Cognos will recognize it.
      eDataItem.setAttribute("aggregate", "none");
      eDataItem.removeAttribute("rollupAggregate");
    } else if (refCalculationOnly) {
      eDataItem.setAttribute("aggregate", "calculated");
      eDataItem.removeAttribute("rollupAggregate");
    } else if (ColumnUsage.fact.equals(CognosColumnEnhancer.getColumnUsage(expr))) {
      eDataItem.removeAttribute("aggregate");
      eDataItem.removeAttribute("rollupAggregate");
    } else {
      eDataItem.setAttribute("aggregate", "none");
      eDataItem.setAttribute("rollupAggregate", "none");
    }

    // add expression
    exprStr = getDataItemExpression(expr);
    // Only string results of the main query on relational sources are wrapped. For example, a
    // 30-character VARCHAR becomes coalesce(cast(expr, VARCHAR(30)) , '\0' ), so nulls come back
    // as that marker text.
    if (jDataType != null && jDataType.isString() && bMainQuery &&
        cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.relational)) {
      String castTo;
      if (cogCatalog.getDataSourceInterface().equals(CognosCatalog.DataSourceInterface.Oracle)) {
        int precision = jDataType.getPrecision();
        int oracleMax = 0;
        // On Oracle, a precision equal to the generic default length is replaced by the Oracle
        // maximum for CHAR or VARCHAR. Any other precision is kept as is.
        switch (jDataType.getType()) {
          case Types.CHAR:
          case Types.NCHAR:
            oracleMax = JdbcDataType.ORACLE_CHAR_LENGTH;
            precision = precision == JdbcDataType.CHAR_LENGTH ? oracleMax : precision;
            castTo = String.format("%s(%s)", "CHAR", precision);
            break;
          default:
            oracleMax = JdbcDataType.ORACLE_VARCHAR_LENGTH;
            precision = precision == JdbcDataType.VARCHAR_LENGTH ? oracleMax : precision;
            castTo = String.format("%s(%s)", "VARCHAR", precision);
            break;
        }
      } else if (cogCatalog.getDataSourceInterface().equals(CognosCatalog.DataSourceInterface.Other)) {
        castTo = String.format("%s(%s)", "VARCHAR", jDataType.getPrecision());
      } else {
        // For the remaining interfaces, national character types cast to NVARCHAR and all other
        // strings cast to VARCHAR, with the JDBC precision either way.
        castTo =
            (jDataType.getType() == Types.NCHAR || jDataType.getType() == Types.NVARCHAR) ? String.format("%s(%s)", "NVARCHAR", jDataType.getPrecision())
                : String.format("%s(%s)", "VARCHAR", jDataType.getPrecision());
      }
      exprStr = String.format("coalesce(cast(%s, %s) , '\\0' )", exprStr, castTo);
    }
    eDataItem.getElementsByTagName("expression").item(0).setTextContent(exprStr);

    // update XMLAttribute
    NodeList nl = eDataItem.getElementsByTagName("XMLAttribute");
    for (int j = 0; j < nl.getLength(); j++) {
      Element e = (Element) nl.item(j);
      if (e.getAttribute("name").equalsIgnoreCase("RS_dataType")) {
        final CognosDataType cogDataType = jDataType == null ? CognosDataType.UNKNOWN : CognosDataType.fromSqlType(jDataType.getType());
        e.setAttribute("value", String.valueOf(cogDataType.rsType()));
      } else if (e.getAttribute("name").equalsIgnoreCase("RS_dataUsage")) {
        e.setAttribute("value", CognosColumnEnhancer.getColumnUsage(expr).name());
      }
    }
  }

  /*
   * Update list columns in the report spec
   */
  private void updateList(final SelectBody sBody, final JdbcResultSetMetaData rsMetaData, final Element eQuery)
      throws XPathExpressionException {
    // set list column by result set metadata info
    XPathExpression expr =
        xpath.compile("/report/layouts/layout/reportPages/page/pageBody/contents/list[@name='List1']");
    Element eList = (Element) expr.evaluate(doc, XPathConstants.NODE);
    Element eListColumns = (Element) eList.getElementsByTagName("listColumns").item(0);
    Element eListColumn = (Element) eListColumns.getElementsByTagName("listColumn").item(0);
    removeAllChildNodes(eListColumns);

    // All selection children are elements, either imported or created, so the cast below holds.
    NodeList nlDataItems = ((Element) eQuery.getElementsByTagName("selection").item(0)).getChildNodes();
    int dispColumns = 0;
    for (int i = 0; i < nlDataItems.getLength(); i++) {
      final Element eDataItem = (Element) nlDataItems.item(i);
      String dataItemName = eDataItem.getAttribute("name");
      // should not display FILTER_XXXX columns
      if (dataItemName.startsWith(FILTER_)) {
        // register the filter data item in the list's propertyList, e.g.:
        // <propertyList>
        // <propertyItem refDataItem="FILTER_SCHOOLS"/>
        // </propertyList>

        Element ePropertyList = (Element) eList.getElementsByTagName("propertyList").item(0);
        if (ePropertyList == null) {
          ePropertyList = doc.createElement("propertyList");
          eList.appendChild(ePropertyList);
        }

        // propertyItem
        Element ePropertyItem = doc.createElement("propertyItem");
        ePropertyItem.setAttribute("refDataItem", dataItemName);
        ePropertyList.appendChild(ePropertyItem);

        continue;
      } else if (dataItemName.startsWith(SORT_)) {
        continue;
      }
      // listColumn
      eListColumn = (Element) eListColumn.cloneNode(true);
      // Every descendant that refers to a data item is repointed, so headers and bodies of the
      // cloned column follow the same item.
      expr = xpath.compile(".//*[@refDataItem]");
      NodeList nl = (NodeList) expr.evaluate(eListColumn, XPathConstants.NODESET);
      for (int j = 0; j < nl.getLength(); j++) {
        Element e = (Element) nl.item(j);
        e.setAttribute("refDataItem", dataItemName);
      }
      // dispColumns counts only displayed items. The result set metadata columns must therefore
      // line up one-to-one with the selection after FILTER_ and SORT_ items are removed.
      JdbcDataType jdt = ((JdbcColumn) rsMetaData.getColumns().get(dispColumns++)).getDataType();
      expr = xpath.compile("./listColumnBody/style/dataFormat");
      Element eDataFormat = (Element) expr.evaluate(eListColumn, XPathConstants.NODE);
      removeAllChildNodes(eDataFormat);
      Element eFormat = null;
      if (jdt.isDate()) {
        switch (jdt.getType()) {
          case Types.DATE:
            eFormat = doc.createElement("dateFormat");
            eFormat.setAttribute("pattern", "yyyy-MM-dd");
            break;

          case Types.TIME:
            eFormat = doc.createElement("timeFormat");
            eFormat.setAttribute("pattern", "HH:mm:ss");
            break;

          case Types.TIMESTAMP:
            eFormat = doc.createElement("dateTimeFormat");
            eFormat.setAttribute("pattern", "yyyy-MM-dd HH:mm:ss");
            break;

          default:
            // never enter here
        }
        eDataFormat.appendChild(eFormat);
      } else if (jdt.isNumber()) {
        eFormat = doc.createElement("numberFormat");
        eFormat.setAttribute("pattern", jdt.isIntegerNumber() ? "####"
            : "####." + "########################################".substring(jdt.getScale()));
        eDataFormat.appendChild(eFormat);
      } else {
        // Missing strings display the same backslash-zero marker that the coalesce in
        // updateDataItem substitutes for nulls.
        eFormat = doc.createElement("stringFormat");
        eFormat.setAttribute("whenMissing", "\\0");
        eDataFormat.appendChild(eFormat);
      }
      eListColumns.appendChild(doc.importNode(eListColumn, true));
    }

    // redirect order by to SORT_
    List<OrderByElement> obes = null;
    // Both plain selects and set-operation lists can carry the outer ORDER BY.
    if (sBody instanceof PlainSelect) {
      obes = ((PlainSelect) sBody).getOrderByElements();
    } else if (sBody instanceof SetOperationList) {
      obes = ((SetOperationList) sBody).getOrderByElements();
    }

    if (obes != null) {
      Element eSortList = doc.createElement("sortList");
      eList.appendChild(eSortList);
      for (final OrderByElement obe : obes) {
        Element eSortItem = doc.createElement("sortItem");
        eSortList.appendChild(eSortItem);
        final Column col = (Column) obe.getExpression();
        String name = null;
        // Same naming rule as the rank filter: for example, t.amount sorts on "SORT_amount" and an
        // unqualified key sorts on its own name. Only descending keys get an explicit sortOrder.
        if (col.getTable() != null && col.getTable().getName() != null) {
          name = SORT_ + col.getColumnName();
        } else {
          name = col.getColumnName();
        }
        eSortItem.setAttribute("refDataItem", name);
        if (!obe.isAsc()) {
          eSortItem.setAttribute("sortOrder", "descending");
        }
        // NULLS FIRST or LAST is not written to the spec; only a warning is logged.
        if (obe.getNullOrdering() != null) {
          LOGGER.warn(String.format(
              "Cognos does not support NULLS order explicitly, order by clause may not fully function: %s.", obe));
        }
      }
    }

    // listSuppress is kept only for multidimensional sources.
    if (cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.relational)) {
      eList.removeChild(eList.getElementsByTagName("listSuppress").item(0));
    }
  }

  /**
   * Recursively renders a SQL expression as report expression text; every node type below returns
   * or builds a string from its rendered children. Function and keyword nodes go to the static
   * helper maps. An IN subselect builds an extra query as a side effect, advancing the table
   * sequence.
   */
  private String getDataItemExpression(final Expression expr) throws SQLException, XPathExpressionException {
    final StringBuilder sb = new StringBuilder();
    if (expr instanceof Column) {
      final Column column = (Column) expr;
      // Columns carry a ready-made reference in their ref property. Level, level-set and hierarchy
      // references are wrapped in CAPTION(...). A column with no columnType property fails here
      // with a null reference.
      final ColumnType columnType = (ColumnType) column.getProperty("columnType");
      if (columnType.equals(ColumnType.level) || columnType.equals(ColumnType.levelSet) ||
          columnType.equals(ColumnType.hierarchy)) {
        return "CAPTION(" + column.getProperty("ref") + ")";
      } else {
        return (String) column.getProperty("ref");
      }
    } else if (expr instanceof NullValue) {
      return "NULL";
    } else if (expr instanceof LongValue) {
      return String.valueOf(((LongValue) expr).getValue());
    } else if (expr instanceof DoubleValue) {
      return String.valueOf(((DoubleValue) expr).getValue());
    } else if (expr instanceof StringValue) {
      String value = ((StringValue) expr).getValue();
      if (value.equals("1900-01-01")) {
        return value;
      } else {
        return "'" + value + "'";
      }
    } else if (expr instanceof DateValue) {
      // Date, time and timestamp literals become casts of their text formatted with the shared
      // formats, for example CAST('<yyyy-MM-dd text>', DATE).
      return String.format("CAST('%s', DATE)", formatDate(DATE_FORMAT, ((DateValue) expr).getValue()));
    } else if (expr instanceof TimeValue) {
      return String.format("CAST('%s', TIME)", formatDate(TIME_FORMAT, ((TimeValue) expr).getValue()));
    } else if (expr instanceof TimestampValue) {
      return String.format("CAST('%s', TIMESTAMP)", formatDate(TIMESTAMP_FORMAT, ((TimestampValue) expr).getValue()));
    } else if (expr instanceof SignedExpression) {
      SignedExpression signedExpr = (SignedExpression) expr;
      return signedExpr.getSign() + getDataItemExpression(signedExpr.getExpression());
    } else if (expr instanceof Parenthesis) {
      Parenthesis pareExpr = (Parenthesis) expr;
      // A negated parenthesis keeps its NOT in front, giving "NOT (inner)".
      return (pareExpr.isNot() ? "NOT " : "") + "(" + getDataItemExpression(pareExpr.getExpression()) + ")";
    } else if (expr instanceof Function) {
      final Function f = (Function) expr;
      final String fn = f.getName().toUpperCase();
      // Functions missing from the map are rejected by name, so any newly supported SQL function
      // needs an entry in initFunctionHelpers.
      final FunctionHelper helper = fhMap.get(fn);
      if (helper == null) {
        throw new SQLException(String.format("Function %s is not supported.", fn));
      }
      return helper.getDataItemExpression(this, f);
    } else if (expr instanceof Keyword) {
      final Keyword k = (Keyword) expr;
      final String kn = k.getName().toUpperCase();
      final KeywordHelper helper = khMap.get(kn);
      if (helper == null) {
        throw new SQLException(String.format("Keyword %s is not supported.", kn));
      }
      return helper.getDataItemExpression(this, k);
    } else if (expr instanceof CastExpression) {
      CastExpression castExpr = (CastExpression) expr;
      final String type = castExpr.getType().getDataType();
      final String args = StringUtils.join(castExpr.getType().getArgumentsStringList(), ",");
      // try to figure out the right data type by type name and type arguments
      final JdbcDataType toDt = dbHelper.getTypeByTypeName(type, args);
      // if the target type is decimal but no scale is specified in the CAST, related source type could be
      // int type,
      // in this case, decimal would be better then int to make sure we did not lose any information even
      // in the datasource level
      if ((Types.DECIMAL == toDt.getType() || Types.NUMERIC == toDt.getType()) && toDt.getScale() <= 0) {
        final JdbcDataType fromDt = SQLUtils.getJdbcDataType(castExpr.getLeftExpression());
        if (fromDt.getPrecision() >= 0) {
          toDt.setPrecision(fromDt.getPrecision());
        }
        if (fromDt.getScale() >= 0) {
          toDt.setScale(fromDt.getScale());
        }
      }
      // The result reads "CAST(<expr>, <type text>)", with the type text taken from
      // JdbcDataType.toString.
      return "CAST(" + getDataItemExpression(castExpr.getLeftExpression()) + ", " + toDt.toString() + ")";
    } else if (expr instanceof Addition) {
      // Arithmetic operators add no parentheses of their own. Grouping comes only from Parenthesis
      // nodes present in the tree.
      Addition add = (Addition) expr;
      return getDataItemExpression(add.getLeftExpression()) + " + "
          + getDataItemExpression(add.getRightExpression());
    } else if (expr instanceof Subtraction) {
      Subtraction sub = (Subtraction) expr;
      return getDataItemExpression(sub.getLeftExpression()) + " - "
          + getDataItemExpression(sub.getRightExpression());
    } else if (expr instanceof Multiplication) {
      Multiplication mul = (Multiplication) expr;
      return getDataItemExpression(mul.getLeftExpression()) + " * "
          + getDataItemExpression(mul.getRightExpression());
    } else if (expr instanceof Division) {
      Division div = (Division) expr;
      return getDataItemExpression(div.getLeftExpression()) + " / "
          + getDataItemExpression(div.getRightExpression());
    } else if (expr instanceof Modulo) {
      // SQL % becomes a MOD(a, b) call.
      Modulo mod = (Modulo) expr;
      return "MOD(" + getDataItemExpression(mod.getLeftExpression()) + ", "
          + getDataItemExpression(mod.getRightExpression()) + ")";
    } else if (expr instanceof Concat) {
      Concat concat = (Concat) expr;
      return getDataItemExpression(concat.getLeftExpression()) + " || "
          + getDataItemExpression(concat.getRightExpression());
    } else if (expr instanceof ExtractExpression) {
      ExtractExpression extract = (ExtractExpression) expr;
      final String pStr = getDataItemExpression(extract.getExpression());
      final String name = extract.getName().toUpperCase();
      // The plain parts keep the name as written. QUARTER maps months to quarters through a CASE,
      // so month 5 gives 2 and an unmatched value gives null. CENTURY uses CEIL(year/100.0), so
      // year 150 gives 2, and DECADE uses FLOOR(year/10.0).
      if (EXTRACT_SIMPLE_TIME_PARTS.contains(name)) {
        return "EXTRACT(" + extract.getName() + ", " + pStr + ")";
      } else if ("QUARTER".equals(name)) {
        return "(CASE EXTRACT(MONTH, " + pStr
            + ") WHEN 1 THEN 1 WHEN 2 THEN 1 WHEN 3 THEN 1 WHEN 4 THEN 2 WHEN 5 THEN 2 WHEN 6 THEN 2 WHEN 7 THEN 3 WHEN 8 THEN 3 WHEN 9 THEN 3 WHEN 10 THEN 4 WHEN 11 THEN 4 WHEN 12 THEN 4 ELSE null END)";
      } else if ("CENTURY".equals(name)) {
        return "(CEIL(EXTRACT(YEAR, " + pStr + ")/100.0))";
      } else if ("DECADE".equals(name)) {
        return "(FLOOR(EXTRACT(YEAR, " + pStr + ")/10.0))";
      } else if ("DOY".equals(name) || "DAYOFYEAR".equals(name)) {
        return "_day_of_year(" + pStr + ")";
      } else if ("WEEK".equals(name)) {
        return "_week_of_year(" + pStr + ")";
      } else if ("DOW".equals(name) || "DAYOFWEEK".equals(name)) {
        // Day of week is the report function's value with argument 7, minus 1.
        return "(_day_of_week(" + pStr + ", 7) - 1)";
      } else {
        throw new SQLException(SQLUtils.unsupportedSqlString(extract));
      }
    } else if (expr instanceof CaseExpression) {
      CaseExpression caseExpr = (CaseExpression) expr;
      sb.append("CASE");
      if (caseExpr.getSwitchExpression() != null) {
        sb.append(' ').append(getDataItemExpression(caseExpr.getSwitchExpression()));
      }
      // Each WHEN and THEN operand is rendered recursively, in the order the clauses appear.
      for (Expression e : caseExpr.getWhenClauses()) {
        sb.append(" WHEN ").append(getDataItemExpression(((WhenClause) e).getWhenExpression()));
        sb.append(" THEN ").append(getDataItemExpression(((WhenClause) e).getThenExpression()));
      }
      if (caseExpr.getElseExpression() != null) {
        sb.append(" ELSE ").append(getDataItemExpression(caseExpr.getElseExpression()));
      }
      sb.append(" END");
    } else if (expr instanceof EqualsTo || expr instanceof NotEqualsTo || expr instanceof GreaterThan
        || expr instanceof GreaterThanEquals || expr instanceof MinorThan || expr instanceof MinorThanEquals) {
      // All six comparison types share this base class, which exposes the left and right operands
      // and the NOT flag.
      OldOracleJoinBinaryExpression biExpr = (OldOracleJoinBinaryExpression) expr;
      sb.append(getDataItemExpression(biExpr.getLeftExpression()));
      if (expr instanceof EqualsTo) {
        sb.append(" = ");
      } else if (expr instanceof NotEqualsTo) {
        sb.append(" <> ");
      } else if (expr instanceof GreaterThan) {
        sb.append(" > ");
      } else if (expr instanceof GreaterThanEquals) {
        sb.append(" >= ");
      } else if (expr instanceof MinorThan) {
        sb.append(" < ");
      } else if (expr instanceof MinorThanEquals) {
        sb.append(" <= ");
      } else {
        throw new RuntimeException("never - SelectParser will throw exception before reaching here.");
      }
      sb.append(getDataItemExpression(biExpr.getRightExpression()));
      if (biExpr.isNot()) {
        // A negated comparison is wrapped whole, for example "NOT (a = b)".
        sb.insert(0, "NOT (").append(")");
      }
    } else if (expr instanceof Between) {
      Between btw = (Between) expr;
      sb.append(getDataItemExpression(btw.getLeftExpression())).append(" BETWEEN ")
          .append(getDataItemExpression(btw.getBetweenExpressionStart())).append(" AND ")
          .append(getDataItemExpression(btw.getBetweenExpressionEnd()));
      if (btw.isNot()) {
        sb.insert(0, "NOT (").append(")");
      }
    } else if (expr instanceof InExpression) {
      // The left side is either one expression or a row list such as "(a, b)". Any other
      // items-list form is rejected, and so is an IN with neither.
      InExpression inExpr = (InExpression) expr;
      if (inExpr.getLeftExpression() != null) {
        sb.append(getDataItemExpression(inExpr.getLeftExpression()));
      } else if (inExpr.getLeftItemsList() != null) {
        ItemsList il = inExpr.getLeftItemsList();
        if (inExpr.getLeftItemsList() instanceof ExpressionList) {
          ExpressionList exprList = (ExpressionList) il;
          sb.append('(');
          for (Expression e : exprList.getExpressions()) {
            sb.append(getDataItemExpression(e)).append(", ");
          }
          sb.delete(sb.length() - 2, sb.length());
          sb.append(')');
        } else {
          throw new SQLException(SQLUtils.unsupportedSqlString(il));
        }
      } else {
        throw new SQLException("Left side of IN expression is empty.");
      }
      sb.append(" IN (");
      if (inExpr.getRightItemsList() instanceof ExpressionList) {
        for (Expression e : ((ExpressionList) inExpr.getRightItemsList()).getExpressions()) {
          sb.append(getDataItemExpression(e)).append(", ");
        }
        // Drops the trailing ", " after the last list value.
        sb.delete(sb.length() - 2, sb.length());
      } else if (inExpr.getRightItemsList() instanceof SubSelect) {
        // An IN subselect is built as its own query "T<n>" and referenced by its first select
        // item's alias, for example "x IN ([T5].[id])".
        final SelectBody sBody = ((SubSelect) inExpr.getRightItemsList()).getSelectBody();
        final String qryName = "T" + tblSeq.next();
        buildQuery(sBody, qryName);
        final PlainSelect sps = SQLUtils.getFirstPlainSelect(sBody);
        final String colName = ((SelectExpressionItem) sps.getSelectItems().get(0)).getAlias().getName();
        sb.append(String.format("[%s].[%s]", escapeName(qryName), escapeName(colName)));
      }
      sb.append(")");
      if (inExpr.isNot()) {
        sb.insert(0, "NOT (").append(")");
      }
    } else if (expr instanceof IsNullExpression) {
      IsNullExpression isNullExpr = (IsNullExpression) expr;
      sb.append(getDataItemExpression(isNullExpr.getLeftExpression()));
      if (isNullExpr.isNot()) {
        sb.append(" IS NOT NULL");
      } else {
        sb.append(" IS NULL");
      }
    } else if (expr instanceof LikeExpression) {
      final LikeExpression likeExpr = (LikeExpression) expr;
      sb.append(getDataItemExpression(likeExpr.getLeftExpression()));
      if (likeExpr.isNot()) {
        sb.append(" NOT");
      }
      sb.append(" LIKE ");
      sb.append(getDataItemExpression(likeExpr.getRightExpression()));
      // An ESCAPE clause is added only when the escape text is non-empty.
      if (likeExpr.getEscape() != null && likeExpr.getEscape().length() > 0) {
        sb.append(String.format(" ESCAPE '%s'", likeExpr.getEscape()));
      }
    } else if (expr instanceof AndExpression) {
      // AND and OR add no parentheses; a negated one is wrapped as "NOT (...)".
      AndExpression andExpr = (AndExpression) expr;
      sb.append(getDataItemExpression(andExpr.getLeftExpression())).append(" AND ")
          .append(getDataItemExpression(andExpr.getRightExpression()));
      if (andExpr.isNot()) {
        sb.insert(0, "NOT (").append(")");
      }
    } else if (expr instanceof OrExpression) {
      OrExpression orExpr = (OrExpression) expr;
      sb.append(getDataItemExpression(orExpr.getLeftExpression())).append(" OR ")
          .append(getDataItemExpression(orExpr.getRightExpression()));
      if (orExpr.isNot()) {
        sb.insert(0, "NOT (").append(")");
      }
    } else if (expr instanceof SubSelect) {
      // A scalar subselect is only referenced here as "[alias].[first column alias]"; its query is
      // expected to have been built under that alias elsewhere.
      final SubSelect subSelect = (SubSelect) expr;
      final String queryName = subSelect.getAlias().getName();
      final PlainSelect subSelectBody = (PlainSelect) subSelect.getSelectBody();
      final SelectExpressionItem column = (SelectExpressionItem) subSelectBody.getSelectItems().get(0);
      final String queryColumnAlias = column.getAlias().getName();
      sb.append(String.format("[%s].[%s]", queryName, queryColumnAlias));
    } else if (expr instanceof AJdbcParameter) {
      AJdbcParameter jParam = (AJdbcParameter) expr;
      // Date-like parameters are formatted and cast like literals. Every other parameter type uses
      // its own value string.
      switch (jParam.getDataType().getType()) {
        case Types.DATE:
          sb.append(String.format("CAST('%s', DATE)", formatDate(DATE_FORMAT, (Date) jParam.getValue())));
          break;

        case Types.TIME:
          sb.append(String.format("CAST('%s', TIME)", formatDate(TIME_FORMAT, (Date) jParam.getValue())));
          break;

        case Types.TIMESTAMP:
          sb.append(
              String.format("CAST('%s', TIMESTAMP)", formatDate(TIMESTAMP_FORMAT, (Date) jParam.getValue())));
          break;

        default:
          sb.append(jParam.getValueString());
      }
    } else {
      // Should not reach here if the visitor is designed properly.
      throw new SQLException(SQLUtils.unsupportedSqlString(expr));
    }
    return sb.toString();
  }

  /**
   * Turns a table's predicates into a member-set expression. AND becomes intersect and OR becomes
   * union, and parentheses are dropped because the set functions already nest. Each leaf predicate
   * must use one level and is filtered at that level. Leaves above lowestLevel are expanded with
   * descendants down to it.
   */
  private String getSetExpression(final Expression expr, final int lowestLevel) throws SQLException, XPathExpressionException {
    if (expr instanceof AndExpression) {
      AndExpression and = (AndExpression) expr;
      return String.format("intersect(%s, %s)", getSetExpression(and.getLeftExpression(), lowestLevel),
          getSetExpression(and.getRightExpression(), lowestLevel));
    } else if (expr instanceof OrExpression) {
      OrExpression or = (OrExpression) expr;
      return String.format("union(%s, %s)", getSetExpression(or.getLeftExpression(), lowestLevel),
          getSetExpression(or.getRightExpression(), lowestLevel));
    } else if (expr instanceof Parenthesis) {
      Parenthesis paren = (Parenthesis) expr;
      return getSetExpression(paren.getExpression(), lowestLevel);
    }

    // collect the level referenced by the predicate
    Set<CognosColumn> levels = new HashSet<>();
    for (Column col : SQLUtils.getRefColumns(expr)) {
      final ColumnType colType = (ColumnType) col.getProperty("columnType");
      CognosColumn lvl = null;
      if (ColumnType.level.equals(colType) ||
          ColumnType.hierarchy.equals(colType) ||
          ColumnType.levelSet.equals(colType)) {
        lvl = new CognosColumn(null, col.getColumnName(), col.getJdbcDataType(),
            (String) col.getProperty("ref"), (ColumnUsage) col.getProperty("usage"),
            colType, ((Integer) col.getProperty("level")).intValue());
      } else if (ColumnType.levelProperty.equals(colType) ||
          ColumnType.hierarchyProperty.equals(colType)) {
        String levelRef = (String) col.getProperty("ref");
        // A property ref loses its last segment to find its level. For example, "[D].[H].[L].[P]"
        // gives level ref "[D].[H].[L]" and level name "L".
        levelRef = levelRef.substring(0, levelRef.lastIndexOf("].[") + 1);
        String columnName =
            levelRef.substring(levelRef.lastIndexOf("].[") + "].[".length(), levelRef.length() - 1);
        lvl = new CognosColumn(null, columnName, col.getJdbcDataType(), levelRef, ColumnUsage.attribute,
            colType, ((Integer) col.getProperty("level")).intValue());
      } else {
        throw new SQLException(String.format("Unexpected column type '%s' of column \"%s\".",
            col.getProperty("columnType"), col));
      }
      levels.add(lvl);
    }
    if (levels.size() > 1) {
      throw new SQLException(String.format("More than one level is referenced in expression %s.", expr));
    }

    // For example, with lowestLevel 3 a level-3 leaf gives filter(ref, pred), while a level-1 leaf
    // gives descendants(filter(ref, pred), 2).
    final CognosColumn level = levels.iterator().next();
    if (level.getLevel() == lowestLevel) {
      return String
          .format("filter(" + level.getRef() + ", " + getDataItemExpression(expr) + ")");
    } else {
      return String.format("descendants(filter(" + level.getRef() + ", " + getDataItemExpression(expr) + "), "
          + (lowestLevel - level.getLevel()) + ")");
    }
  }

  /**
   * The member's unique name is the full ref and its caption is the last name segment.
   */
  private static void updateMember(Element eDataItem, String ref, String[] names) {
    Element eMember = (Element) eDataItem.getElementsByTagName("dmMember").item(0);
    Element eMUN = (Element) eMember.getElementsByTagName("MUN").item(0);
    eMUN.setTextContent(ref);
    Element eItemCaption = (Element) eMember.getElementsByTagName("itemCaption").item(0);
    eItemCaption.setTextContent(names[names.length - 1]);
  }

  /**
   * The property's unique name is the full ref and its caption is the fifth segment, so the ref
   * needs at least five segments.
   */
  private static void updateMemberProperty_level(Element eDataItem, String ref, String[] names) {
    Element eMemberProperty = (Element) eDataItem.getElementsByTagName("dmMemberProperty").item(0);
    Element eMPUN = (Element) eMemberProperty.getElementsByTagName("MPUN").item(0);
    eMPUN.setTextContent(ref);
    Element eItemCaption = (Element) eMemberProperty.getElementsByTagName("itemCaption").item(0);
    eItemCaption.setTextContent(names[4]);
  }

  /**
   * The level's unique name is the full ref and its caption is the fourth segment. For example,
   * "[A].[B].[C].[D]" has caption D.
   */
  private static void updateLevel(Element eDataItem, String ref, String[] names) {
    Element eLevel = (Element) eDataItem.getElementsByTagName("dmLevel").item(0);
    Element eLUN = (Element) eLevel.getElementsByTagName("LUN").item(0);
    eLUN.setTextContent(ref);
    Element eItemCaption = (Element) eLevel.getElementsByTagName("itemCaption").item(0);
    eItemCaption.setTextContent(names[3]);
  }

  /**
   * Hierarchy properties have no level, so the template's dmLevel child is dropped.
   */
  private void removeLevel(Element eDataItem) {
    Element eLevel = (Element) eDataItem.getElementsByTagName("dmLevel").item(0);
    eDataItem.removeChild(eLevel);
  }

  private static void updateMemberProperty_hierarchy(Element eDataItem, String ref, String[] names) {
    Element eMemberProperty = (Element) eDataItem.getElementsByTagName("dmMemberProperty").item(0);
    Element eMPUN = (Element) eMemberProperty.getElementsByTagName("MPUN").item(0);
    eMPUN.setTextContent(ref);
    Element eItemCaption = (Element) eMemberProperty.getElementsByTagName("itemCaption").item(0);
    eItemCaption.setTextContent(names[3]);
  }

  /**
   * Built from the first three segments; for example, "[A].[B].[C].[D]" gives "[A].[B].[C]" with
   * caption C. The segments are inserted without doubling "]".
   */
  private static void updateHierarchy(Element eDataItem, String ref, String[] names) {
    Element eHierarchy = (Element) eDataItem.getElementsByTagName("dmHierarchy").item(0);
    Element eHUN = (Element) eHierarchy.getElementsByTagName("HUN").item(0);
    eHUN.setTextContent(String.format("[%s].[%s].[%s]", names[0], names[1], names[2]));
    Element eItemCaption = (Element) eHierarchy.getElementsByTagName("itemCaption").item(0);
    eItemCaption.setTextContent(names[2]);
  }

  /**
   * Built from the first two segments; for example, "[A].[B].[C].[D]" gives "[A].[B]" with caption
   * B.
   */
  private static void updateDimension(Element eDataItem, String ref, String[] names) {
    Element eDimension = (Element) eDataItem.getElementsByTagName("dmDimension").item(0);
    Element eDUN = (Element) eDimension.getElementsByTagName("DUN").item(0);
    eDUN.setTextContent(String.format("[%s].[%s]", names[0], names[1]));
    Element eItemCaption = (Element) eDimension.getElementsByTagName("itemCaption").item(0);
    eItemCaption.setTextContent(names[1]);
  }

  /**
   * Writes the type code into the first XMLAttribute without checking its name, so the measure
   * template must list RS_dataType first.
   */
  private static void updateRSDatatype(Element eDataItem, Column col) {
    NodeList nl = eDataItem.getElementsByTagName("XMLAttribute");
    Element eXMLAttribute = (Element) nl.item(0);
    CognosDataType cogDataType = CognosDataType.fromSqlType(col.getJdbcDataType().getType());
    eXMLAttribute.setAttribute("value", String.valueOf(cogDataType.rsType()));
  }

  private static void removeAllChildNodes(Node n) {
    while (n.hasChildNodes()) {
      n.removeChild(n.getFirstChild());
    }
  }

  /**
   * Writes the whole DOM as one UTF-8 string with the XML declaration kept and no indentation.
   */
  private static String serialize(final Document doc) throws TransformerException {
    Source source = new DOMSource(doc);
    // Utilize StringWriter
    StringWriter out = new StringWriter();
    Result result = new StreamResult(out);
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // keep XML declaration
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
    // do not pretty print the xml
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    transformer.transform(source, result);
    return out.toString();
  }

  /**
   * Doubles closing brackets so a name can sit inside "[...]"; for example, "a]b" becomes "a]]b".
   */
  private static String escapeName(final String name) {
    return name.replace("]", "]]");
  }

  private static String formatDate(final DateFormat df, final Date d) {
    // Locking on the format lets concurrent builders share the static SimpleDateFormat instances.
    synchronized (df) {
      return df.format(d);
    }
  }

  /**
   * Each helper renders its arguments recursively through builder.getDataItemExpression. Arguments
   * are read by position, so a call must supply at least as many arguments as its helper reads.
   */
  private static HashMap<String, FunctionHelper> initFunctionHelpers() {
    final HashMap<String, FunctionHelper> m = new HashMap<>();

    // ////////////////////////////////////////////////////////////////////////////////////////
    // summary functions
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // SUM and TOTAL both become TOTAL of the first argument.
        return "TOTAL(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "SUM", "TOTAL");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // COUNT(*) is rendered as COUNT(1), and DISTINCT is kept when present.
        return "COUNT(" + (f.isDistinct() ? "DISTINCT " : "")
            + builder.getDataItemExpression(
                f.isAllColumns() ? new LongValue(1) : f.getParameters().getExpressions().get(0))
            + ")";
      }
    }, "COUNT", "COUNT_BIG");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "AVERAGE(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ")";
      }
    }, "AVG", "AVERAGE");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "MINIMUM(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ")";
      }
    }, "MIN", "MINIMUM");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "MAXIMUM(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ")";
      }
    }, "MAX", "MAXIMUM");

    // ////////////////////////////////////////////////////////////////////////////////////////
    // numeric functions
    // The signatures of these fucntions are identical to Cognos
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // These functions keep their SQL name and take one argument.
        return f.getName().toUpperCase() + "("
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "FLOOR", "ABS", "SQRT", "EXP", "LOG", "COS", "SIN", "TAN");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "CEIL(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "CEILING", "CEIL");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Base-10 log via natural logs; for example, LOG(100)/LOG(10) is 2.
        return "(LOG(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")/LOG(10))";
      }
    }, "LOG10");


    // trigonometric functions
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // The leading "A" is replaced by "ARC", so ASIN becomes ARCSIN.
        return "ARC" + f.getName().toUpperCase().substring(1) + "("
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "ACOS", "ASIN", "ATAN");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // COT(x) is rendered as 1 / TAN(x).
        return "(1 / TAN(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + "))";
      }
    }, "COT");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Converts radians to degrees; for example, x = 1 gives about 57.3.
        return "(180 * " + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + " / 3.141592653589793)";
      }
    }, "DEGREES");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "(3.141592653589793 * " + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + " / 180.0)";
      }
    }, "RADIANS");


    // other numeric functions
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        final String arg = builder.getDataItemExpression(f.getParameters().getExpressions().get(0));
        // The argument text is repeated three times, so it is evaluated once per WHEN. Negative
        // values give -1, zero gives 0, positive values give 1, and null gives NULL.
        return String.format(
            "(CASE WHEN (%1$s) < 0 THEN -1 WHEN (%1$s) = 0 THEN 0 WHEN (%1$s) > 0 THEN 1 ELSE NULL END)", arg);
      }
    }, "SIGN");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return f.getName().toUpperCase() + "("
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(1)) + ")";
      }
    }, "MOD", "POWER");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Without a second argument the places default to 0.
        return "_ROUND(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", "
            + (f.getParameters().getExpressions().size() > 1 ? builder.getDataItemExpression(f.getParameters().getExpressions().get(1))
                : "0") + ")";
      }
    }, "ROUND");

    // truncate to the given number of decimal places (0 by default)
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // For example, TRUNC(3.147, 2) becomes FLOOR(3.147 * 100)/100, which is 3.14. Without a
        // second argument the places default to 0.
        return String.format("FLOOR(%1$s * POWER(10.0, %2$s))/POWER(10.0, %2$s)",
            builder.getDataItemExpression(f.getParameters().getExpressions().get(0)),
            f.getParameters().getExpressions().size() > 1 ? builder.getDataItemExpression(f.getParameters().getExpressions().get(1))
                : "0");
      }
    }, "TRUNCATE", "TRUNC");


    // ////////////////////////////////////////////////////////////////////////////////////////
    // time functions
    // 'date part'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // remove double quotes from the unit
        String unit = ((Column) f.getParameters().getExpressions().get(0)).getColumnName();
        unit = SQLUtils.removeDoubleQuotes(unit).toUpperCase();
        String p1 = builder.getDataItemExpression(f.getParameters().getExpressions().get(1));
        // Plain parts map to EXTRACT. MILLISECOND and MICROSECOND scale the SECOND value by 1000
        // and 1000000, and an unknown unit raises SQLException.
        if (EXTRACT_SIMPLE_TIME_PARTS.contains(unit)) {
          return "EXTRACT(" + unit + ", " + p1 + ")";
        } else if ("QUARTER".equals(unit)) {
          return "(CASE EXTRACT(MONTH, " + p1
              + ") WHEN 1 THEN 1 WHEN 2 THEN 1 WHEN 3 THEN 1 WHEN 4 THEN 2 WHEN 5 THEN 2 WHEN 6 THEN 2 WHEN 7 THEN 3 WHEN 8 THEN 3 WHEN 9 THEN 3 WHEN 10 THEN 4 WHEN 11 THEN 4 WHEN 12 THEN 4 ELSE null END)";
        } else if ("DAYOFYEAR".equals(unit)) {
          return "_day_of_year(" + p1 + ")";
        } else if ("WEEK".equals(unit) || "ISO_WEEK".equals(unit)) {
          return "_week_of_year(" + p1 + ")";
        } else if ("WEEKDAY".equals(unit) || "DAYOFWEEK".equals(unit)) {
          return "(_day_of_week(" + p1 + ", 7) - 1)";
        } else if ("MILLISECOND".equals(unit)) {
          return "(EXTRACT(SECOND, " + p1 + ")*1000)";
        } else if ("MICROSECOND".equals(unit)) {
          return "(EXTRACT(SECOND, " + p1 + ")*1000000)";
        } else if ("MILLISECOND".equals(unit)) {
          return "EXTRACT(SECOND, " + p1 + ")*1000000000)";
        } else {
          throw new SQLException(SQLUtils.unsupportedSqlString(f));
        }
      }
    }, "DATEPART");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // remove double quotes from the unit before check.
        final List<Expression> params = f.getParameters().getExpressions();
        final Column unitColumn = (Column) params.get(0);
        // The unit is the first argument, parsed as a column name, and it is unquoted and
        // upper-cased like DATEPART's unit.
        final String unit = SQLUtils.removeDoubleQuotes(unitColumn.getColumnName()).toUpperCase();
        final String amount = builder.getDataItemExpression(params.get(1));
        final String date = builder.getDataItemExpression(params.get(2));

        // QUARTER adds 3 times as many months and WEEK adds 7 times as many days. MILLISECOND adds
        // the amount divided by 1000 as seconds; for example, 1500 becomes "1500 / 1000" seconds.
        if ("YEAR".equals(unit)) {
          return "_add_years(" + date + ", " + amount + ")";
        } else if ("QUARTER".equals(unit)) {
          return "_add_months(" + date + ", 3 * (" + amount + "))";
        } else if ("MONTH".equals(unit)) {
          return "_add_months(" + date + ", " + amount + ")";
        } else if ("WEEK".equals(unit)) {
          return "_add_days(" + date + ", 7 * (" + amount + "))";
        } else if ("DAY".equals(unit)) {
          return "_add_days(" + date + ", " + amount + ")";
        } else if ("HOUR".equals(unit)) {
          return "_add_hours(" + date + ", " + amount + ")";
        } else if ("MINUTE".equals(unit)) {
          return "_add_minutes(" + date + ", " + amount + ")";
        } else if ("SECOND".equals(unit)) {
          return "_add_seconds(" + date + ", " + amount + ")";
        } else if ("MILLISECOND".equals(unit)) {
          return "_add_seconds(" + date + ", " + amount + " / 1000 )";
        } else {
          throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), unitColumn));
        }
      }
    }, "DATEADD");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // remove double quotes from the unit before check.
        final List<Expression> params = f.getParameters().getExpressions();
        final Column unitColumn = (Column) params.get(0);
        final String unit = SQLUtils.removeDoubleQuotes(unitColumn.getColumnName()).toUpperCase();
        final String start = builder.getDataItemExpression(params.get(1));
        final String end = builder.getDataItemExpression(params.get(2));

        // Differences count boundary crossings, not elapsed time. For example, MONTH from month 11
        // of one year to month 2 of the next gives 1*12 + 2 - 11 = 3.
        if ("YEAR".equals(unit)) {
          return "(EXTRACT(YEAR, " + end + ") - EXTRACT(YEAR, " + start + "))";
        } else if ("QUARTER".equals(unit)) {
          // CEIL((month - 0.5)/3) maps months 1-3 to 1, 4-6 to 2, and so on, so a quarter
          // difference is 4 per year plus the quarter delta.
          return "((EXTRACT(YEAR, " + end + ") - EXTRACT(YEAR, " + start + ")) * 4 + CEIL((EXTRACT(MONTH, " + end
              + ") - 0.5) / 3)  - CEIL((EXTRACT(MONTH, " + start + ") - 0.5) / 3))";
        } else if ("MONTH".equals(unit)) {
          return "((EXTRACT(YEAR, " + end + ")  - EXTRACT(YEAR, " + start + ")) * 12 + EXTRACT(MONTH, " + end
              + ")  - EXTRACT(MONTH, " + start + "))";
        } else if ("WEEK".equals(unit)) {
          // Both dates are first shifted back by their day-of-week value (argument 1), then the
          // day difference is divided by 7.
          return "_days_between(_add_days(" + end + ", -1 * (_day_of_week(" + end + ", 1))), _add_days(" + start
              + ", -1 * (_day_of_week(" + start + ", 1)))) / 7";
        } else if ("DAY".equals(unit)) {
          return "_days_between(" + end + ", " + start + ")";
        } else if ("HOUR".equals(unit)) {
          // For example, a _days_between of 1 with end hour 2 and start hour 23 gives 24 + 2 - 23
          // = 3 hours.
          return "(CAST(_days_between(" + end + ", " + start + ") * 24, BIGINT) + EXTRACT(HOUR, " + end
              + ") - EXTRACT(HOUR, " + start + "))";
        } else if ("MINUTE".equals(unit)) {
          return "((CAST(_days_between(" + end + ", " + start + ") * 24, BIGINT) + EXTRACT(HOUR, " + end
              + ") - EXTRACT(HOUR, " + start + ")) * 60 + EXTRACT(MINUTE, " + end + ") - EXTRACT(MINUTE, " + start
              + "))";
        } else if ("SECOND".equals(unit)) {
          return "(((CAST(_days_between(" + end + ", " + start + ") * 24, BIGINT) + EXTRACT(HOUR, " + end
              + ") - EXTRACT(HOUR, " + start + ")) * 60 + EXTRACT(MINUTE, " + end + ") - EXTRACT(MINUTE, " + start
              + ")) * 60 + EXTRACT(SECOND, " + end + ") - EXTRACT(SECOND, " + start + "))";
        } else if ("MILLISECOND".equals(unit)) {
          return "((((CAST(_days_between(" + end + ", " + start + ") * 24, BIGINT) + EXTRACT(HOUR, " + end
              + ") - EXTRACT(HOUR, " + start + ")) * 60 + EXTRACT(MINUTE, " + end + ") - EXTRACT(MINUTE, " + start
              + ")) * 60 + EXTRACT(SECOND, " + end + ") - EXTRACT(SECOND, " + start + ")) * 1000)";
        } else {
          throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), unitColumn));
        }
      }
    }, "DATEDIFF");

    // 'current timestamp'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // The function form with no arguments maps to the same constants as the keyword helpers.
        return "current_timestamp";
      }
    }, "CURRENT_TIMESTAMP");

    // 'current date'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "current_date";
      }
    }, "CURRENT_DATE");

    // 'year, month, day, hour, minute, second'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Each of these names becomes EXTRACT of the same part, so YEAR(d) becomes EXTRACT(YEAR,
        // d).
        return "EXTRACT(" + f.getName().toUpperCase() + ", "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND");

    // 'quarter'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Months 10 to 12 and any unmatched value fall to ELSE 4. The EXTRACT QUARTER form above
        // gives null instead.
        return "(CASE EXTRACT(MONTH, " + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ") WHEN 1 THEN 1 WHEN 2 THEN 1 WHEN 3 THEN 1 WHEN 4 THEN 2 WHEN 5 THEN 2 WHEN 6 THEN 2 WHEN 7 THEN 3 WHEN 8 THEN 3 WHEN 9 THEN 3 ELSE 4 END)";
      }
    }, "QUARTER");

    // 'day of year(1 - 366)'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "_day_of_year(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "DAYOFYEAR");

    // 'day of month(1 - 31)'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "EXTRACT(DAY, " + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "DAYOFMONTH");

    // 'day of week(1 - 7)'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Unlike EXTRACT DOW and DATEPART WEEKDAY, this form does not subtract 1.
        return "_day_of_week(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", 7)";
      }
    }, "DAYOFWEEK");

    // 'week of year(1 - 53)'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "_week_of_year(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "WEEK");

    // 'day name'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Day names are mapped from the day-of-week value with argument 1, starting with 1 as
        // Monday; a value outside 1 to 7 gives null.
        return "(CASE _day_of_week(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ", 1) WHEN 1 THEN 'Monday' WHEN 2 THEN 'Tuesday' WHEN 3 THEN 'Wednesday' WHEN 4 THEN 'Thursday' WHEN 5 THEN 'Friday' WHEN 6 THEN 'Saturday' WHEN 7 THEN 'Sunday' END)";
      }
    }, "DAYNAME");

    // 'month name'
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Months 1 to 12 map to English names; any other value gives null.
        return "(CASE EXTRACT(MONTH, " + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ") WHEN 1 THEN 'January' WHEN 2 THEN 'February' WHEN 3 THEN 'March' WHEN 4 THEN 'April' WHEN 5 THEN 'May' WHEN 6 THEN 'June' WHEN 7 THEN 'July' WHEN 8 THEN 'August' WHEN 9 THEN 'September' WHEN 10 THEN 'October' WHEN 11 THEN 'November' WHEN 12 THEN 'December' END)";
      }
    }, "MONTHNAME");

    // cast to date and timestamp
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Only the first argument is rendered; any format argument is not used.
        return String.format("cast(%s, date)",
            builder.getDataItemExpression(f.getParameters().getExpressions().get(0)));
      }
    }, "TO_DATE");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return String.format("cast(%s, timestamp)",
            builder.getDataItemExpression(f.getParameters().getExpressions().get(0)));
      }
    }, "TO_TIMESTAMP");

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // string

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // These string functions keep their SQL name and take one argument.
        return f.getName().toUpperCase() + "("
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "CHAR_LENGTH", "CHARACTER_LENGTH", "ASCII", "CHAR", "SPACE");


    // to low case
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "LOWER(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "LCASE");

    // to up case
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "UPPER(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "UCASE");

    // trim left
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Normally renders TRIM(LEADING, x). When the database helper is the Oracle one and the
        // current thread's description contains "PgSession", the result is wrapped in a CAST to
        // the argument's type name, with the precision OracleDBHelper gives for it.
        Expression firstArgument = f.getParameters().getExpressions().get(0);
        String normalCase = String.format("TRIM(LEADING,%s)", builder.getDataItemExpression(firstArgument));
        boolean isSpecialCase = builder.dbHelper instanceof OracleDBHelper && Thread.currentThread().toString().contains("PgSession");
        if (isSpecialCase) {
          JdbcDataType type = SQLUtils.getJdbcDataType(firstArgument);
          JdbcDataType oracleType = ((OracleDBHelper) builder.dbHelper).getType(type.getType(), type.getPrecision(), type.getScale());
          return String.format("CAST(%s AS %s(%s))", normalCase, type.getTypeName(), oracleType.getPrecision());
        }
        return normalCase;
      }
    }, "LTRIM");

    // trim tail
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "TRIM(TRAILING, " + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "RTRIM");

    // trim
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "TRIM(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ")";
      }
    }, "TRIM");

    // left
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // LEFT(s, n) becomes SUBSTRING(s, 1, n).
        return "SUBSTRING(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", 1, "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(1)) + ")";
      }
    }, "LEFT");

    // right
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // The start is length minus n plus 1; for example, length 5 and n 2 start at 4, giving the
        // last two characters.
        return "SUBSTRING(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ", CHAR_LENGTH(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0))
            + ") - " + builder.getDataItemExpression(f.getParameters().getExpressions().get(1)) + " + 1)";
      }
    }, "RIGHT");

    // locate (form string argument)
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        final List<Expression> params = f.getParameters().getExpressions();
        final String search = builder.getDataItemExpression(params.get(0));
        final String text = builder.getDataItemExpression(params.get(1));
        // With a start position, the search runs on the substring from that position and a hit is
        // shifted back. For example, a match at 2 in the substring from 3 gives 2 + 3 - 1 = 4, and
        // no match gives 0.
        final String start = params.size() >= 3 ? builder.getDataItemExpression(params.get(2)) : "";
        if (params.size() == 3) {
          return String.format(
              "case when position(%1$s, substring (%2$s, %3$s)) > 0 then position(%1$s, substring (%2$s, %3$s)) + %3$s - 1 else 0 end",
              search, text, start);
        }
        return String.format("POSITION(%s, %s)", search, text);
      }
    }, "LOCATE");

    // concatenation
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // CONCAT is rendered with "+", while the SQL || operator is rendered with "||".
        return "(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + " + "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(1)) + ")";
      }
    }, "CONCAT");


    // substring
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // The length argument is passed on only when given.
        return "SUBSTRING(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(1))
            + (f.getParameters().getExpressions().size() < 3 ? ""
                : ", " + builder.getDataItemExpression(f.getParameters().getExpressions().get(2)))
            + ")";
      }
    }, "SUBSTRING", "SUBSTR");

    // replace
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "REPLACE(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(1)) + ", "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(2)) + ")";
      }
    }, "REPLACE");

    // starts with
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Assumes the pattern renders as a quoted literal. After wildcard escaping, its closing
        // quote is replaced by "%'", so 'ab' becomes 'ab%'.
        String value = builder.getDataItemExpression(f.getParameters().getExpressions().get(1));
        value = SQLUtils.escapeWildcard(value);
        value = value.substring(0, value.length() - 1) + "%'";
        return (((BooleanFunction) f).isNot() ? "NOT " : "")
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + " LIKE " + value
            + " ESCAPE '\\'";
      }
    }, "STARTS_WITH");

    // ends width
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // The opening quote of the rendered literal is replaced by "'%", so 'ab' becomes '%ab'.
        String value = builder.getDataItemExpression(f.getParameters().getExpressions().get(1));
        value = SQLUtils.escapeWildcard(value);
        value = "'%" + value.substring(1);
        return (((BooleanFunction) f).isNot() ? "NOT " : "")
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + " LIKE " + value
            + " ESCAPE '\\'";
      }
    }, "ENDS_WITH");


    // cast to data type
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // the target type is parsed as a column, so only its name is used here
        final String fullType = ((Column) f.getParameters().getExpressions().get(1)).getColumnName().toUpperCase();
        String type = null;
        String args = null;
        if (fullType.indexOf('(') > 0) {
          type = fullType.substring(0, fullType.indexOf('(')).trim();
          args = fullType.substring(fullType.indexOf('(') + 1, fullType.length() - 1).trim();
        } else {
          type = fullType;
        }
        // try to figure out the right data type
        final JdbcDataType toDt = builder.dbHelper.getTypeBySqlTypeName(type, args);
        // if the target type is decimal but no scale is specified in the CAST, related source type could be
        // int type,
        // in this case, decimal would be better then int to make sure we did not lose any information even
        // in the datasource level
        if ((Types.DECIMAL == toDt.getType() || Types.NUMERIC == toDt.getType()) && toDt.getScale() <= 0) {
          final JdbcDataType fromDt = SQLUtils.getJdbcDataType(f.getParameters().getExpressions().get(0));
          if (fromDt.getPrecision() >= 0) {
            toDt.setPrecision(fromDt.getPrecision());
          }
          if (fromDt.getScale() >= 0) {
            toDt.setScale(fromDt.getScale());
          }
        }
        return "CAST(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", "
            + toDt.toString() + ")";
      }
    }, "CONVERT");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // IFNULL(a, b) becomes COALESCE(a, b).
        return "COALESCE(" + builder.getDataItemExpression(f.getParameters().getExpressions().get(0)) + ", "
            + builder.getDataItemExpression(f.getParameters().getExpressions().get(1)) + ")";
      }
    }, "IFNULL");

    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        // Any number of arguments; the trailing ", " is removed before the closing parenthesis.
        final StringBuilder sb = new StringBuilder("COALESCE(");
        for (final Expression expr : f.getParameters().getExpressions()) {
          sb.append(builder.getDataItemExpression(expr)).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length()).append(')');
        return sb.toString();
      }
    }, "COALESCE");


    // ////////////////////////////////////////////////////////////////////////////////////////
    // misc
    // ISNUMERIC always evaluates to 1
    putFunctionHelper(m, new FunctionHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
          throws SQLException, XPathExpressionException {
        return "1";
      }
    }, "ISNUMERIC");


    return m;
  }

  /**
   * Registers one helper under every alias given. A later registration under the same name would
   * replace the earlier one.
   */
  private static void putFunctionHelper(final HashMap<String, FunctionHelper> m, final FunctionHelper helper,
      final String... names) {
    for (String n : names) {
      m.put(n, helper);
    }
  }

  /**
   * Keywords written without parentheses map to the same constants as their function forms.
   */
  private static HashMap<String, KeywordHelper> initKeywordHelpers() {
    final HashMap<String, KeywordHelper> m = new HashMap<>();

    // ////////////////////////////////////////////////////////////////////////////////////////
    // date time keywords
    // 'current timestamp'
    putKeywordHelper(m, new KeywordHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Keyword k) throws SQLException {
        return "current_timestamp";
      }
    }, "CURRENT_TIMESTAMP");

    // 'current time'
    putKeywordHelper(m, new KeywordHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Keyword k) throws SQLException {
        return "current_time";
      }
    }, "CURRENT_TIME");

    // 'current date'
    putKeywordHelper(m, new KeywordHelper() {
      @Override
      public String getDataItemExpression(final CognosReportBuilder builder, final Keyword k) throws SQLException {
        return "current_date";
      }
    }, "CURRENT_DATE");

    return m;
  }

  private static void putKeywordHelper(final HashMap<String, KeywordHelper> m, final KeywordHelper helper,
      final String... names) {
    for (String n : names) {
      m.put(n, helper);
    }
  }

  /**
   * Renders a bare SQL keyword as report expression text; implementations receive the builder so
   * they can reach its helpers.
   */
  private static interface KeywordHelper {
    public String getDataItemExpression(final CognosReportBuilder builder, final Keyword k) throws SQLException;
  }

  /**
   * Renders one SQL function call as report expression text, using the builder to render its
   * arguments recursively.
   */
  private static interface FunctionHelper {
    public String getDataItemExpression(final CognosReportBuilder builder, final Function f)
        throws SQLException, XPathExpressionException;
  }
}
