/*
 * Turns configuration dictionary nodes into HTML forms, select options and LiveValidation script,
 * and turns an incoming request into a parameter map. buildForm fills an ElementGenerator.Context
 * with the action, layout and field list, lets the "Panel" generator write markup and two script
 * buffers, then wraps any script in one load-event callback. parseRequest merges session strings,
 * request and rewritten-URL parameters, runs per-field parsers cached by dictionary file time,
 * then copies over what the parsers left. The generator and CSS registries come from the
 * singleton's doReload, and every registry getter calls update() before reading them.
 */
package com.tellelor.wak.html;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.sql.SqlClause;
import com.tellelor.util.Global;
import com.tellelor.util.IntegerHolder;
import com.tellelor.util.Log;
import com.tellelor.util.ReflectionUtil;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.FileUploadWrapper;
import com.tellelor.wak.mgr.AbstractWakHelper;
import com.tellelor.wak.mgr.DictionaryHelper;

import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Holds the generator, table-cell generator and CSS class registries built by doReload, plus the
 * parameter parser cache; static helpers reach the registries through getInstance().
 */
public class HtmlHelper extends AbstractWakHelper {

  private final static Logger logger = Log.getLogger();

  /**
   * Request attribute key under which generateAnonymousElementId keeps its counter, so the
   * sequence lives only as long as one request.
   */
  private static final String ATTRIBUTE_ELEMENT_ID_SEQUENCE = "WakElementIdSeq";
  /** A $NAME$ placeholder of an item query, alone or as a whole quoted literal. */
  private static final Pattern PLACEHOLDER = Pattern.compile("'\\$([\\w.]+)\\$'|\\$([\\w.]+)\\$");
  
  /**
   * Gets mapped data from configuration.
   * Mapped data is defined in 'MappedValue'.
   * Return value of MappedValue is either node value map or value returned by interpeted code.
   */
  public static Map<String, String> getMappedData(Action action, DictionaryNode fieldNode) throws Exception {
    // With a null node nothing is configured and null is returned.
    if (fieldNode != null) {
      // A value starting with "!" is an expression to interpret; any other value names a child of
      // the action's dictionary whose entries become the map.
      String declaration = fieldNode.getStringIgnoreCase("MappedValue");
      if (!declaration.startsWith("!")) {
        DictionaryNode nd = action.getDictionary().getChild(declaration);
        if (nd != null) {
          return nd.toMap();
        }
      } else {
        // The interpreted result decides the shape: null gives null, a String is taken as a
        // dictionary child name, a List of rows becomes a map, and a Map is returned as is without
        // checking its entry types.
        Object data = action.interpret(declaration.substring(1));
        if (data == null) {
          return null;
        } else if (data instanceof String) {
          declaration = (String)data;
          DictionaryNode nd = action.getDictionary().getChild(declaration);
          if (nd != null) {
            return nd.toMap();
          }
        } else if (data instanceof List) {
          Map<String, String> result = new LinkedHashMap<String, String>();
          List<List<String>> castedData = (List<List<String>>)data;
          // Each row gives key row.get(0) and value row.get(1), in row order; a repeated key keeps
          // the later value, and a row with fewer than two items throws IndexOutOfBoundsException.
          for (List<String> row : castedData) {
            result.put(row.get(0), row.get(1));
          }
          return result;
        } else if (data instanceof Map) {
          return (Map)data;
        }
      }
    }
    
    // Reached for a null node, a missing dictionary child, or an interpreted result of any other
    // type.
    return null;
  }
  
  /**
   * Gets data for forms' options.  
   * Data is given in 2D list.
   */
  public static List<List<String>> getItemData(Action action, DictionaryNode itemNode) throws Exception {
    if (itemNode == null) {
      return null;
    }
    
    // The item node's own value picks the source; when StringUtil.nvlEx gives the "SQL" fallback,
    // or the value is none of Script, Dictionary or Plain, the final SQL branch runs.
    String itemType = StringUtil.nvlEx(action.getString(itemNode), "SQL");
    
    if (itemType.equalsIgnoreCase("Script")) {
      String value = action.getString(itemNode, "Value");

      if (value == null || value.isEmpty()) {
        return null;
      }
      
      // Only the outer type is checked; the inner lists are cast unchecked and fail later if they
      // are not lists of strings.
      Object result = action.interpret(value);

      if (result == null) {
        return null;
      } else if (!(result instanceof List)) {
        throw new Exception("Item value script must return a 2D list, at " + itemNode);
      }
      
      return (List<List<String>>)result;
    } else if (itemType.equalsIgnoreCase("Dictionary")) {
      String value = action.getString(itemNode, "Value");

      if (value == null || value.isEmpty()) {
        return null;
      }
      
      // The Value text names a top-level dictionary child, matched ignoring case; each of its
      // children gives a row [node name, resolved value], e.g. a child "FI" with value "Finland"
      // gives ["FI", "Finland"].
      DictionaryNode dataListNode = action.getDictionary().getChildIgnoreCase(value);
      
      if (dataListNode == null) {
        return null;
      }

      List<List<String>> result = new ArrayList<List<String>>();

      for (DictionaryNode dataNode : dataListNode.getChildList()) {
        List<String> row = new ArrayList<String>();
        row.add(dataNode.getNodeName());
        row.add(action.getString(dataNode));
        result.add(row);
      }

      return result;
    } else if (itemType.equalsIgnoreCase("Plain")) {
      // Rows come from children of the item node's own "Value" child, matched case-sensitively,
      // with the same [name, value] shape as the Dictionary branch.
      DictionaryNode dataListNode = itemNode.getChild("Value");

      if (dataListNode == null) {
        return null;
      }

      List<List<String>> result = new ArrayList<List<String>>();

      for (DictionaryNode dataNode : dataListNode.getChildList()) {
        List<String> row = new ArrayList<String>();
        row.add(dataNode.getNodeName());
        row.add(action.getString(dataNode));
        result.add(row);
      }

      return result;
    } else {
      // The Value text is the SQL query; an empty or missing query gives null rather than running
      // anything.
      String value = action.getString(itemNode, "Value");

      if (value == null || value.isEmpty()) {
        return null;
      }

      // Each $NAME$ of a request parameter, alone or as a whole quoted literal, is bound as a value.
      List<Object> args = new ArrayList<Object>();
      StringBuffer sql = new StringBuffer();
      Matcher matcher = PLACEHOLDER.matcher(value);
      // Only placeholders naming an existing request parameter become "?", and a quoted form is
      // replaced with its quotes; e.g. "where a = '$id$' and b = $x$" with only id=42 present
      // becomes "where a = ? and b = $x$" with args ["42"], so argument order follows the
      // placeholders' order.
      while (matcher.find()) {
        String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        if (action.getParameters().containsKey(name)) {
          args.add(String.valueOf(action.getParameters().get(name)));
          matcher.appendReplacement(sql, "?");
        }
      }
      matcher.appendTail(sql);
      // The statement and result set are closed by try-with-resources; the connection belongs to
      // the action and stays open. Rows are turned into the 2D list by Database.convertToVector.
      try (PreparedStatement stmt = new SqlClause(sql.toString(), args).createPreparedStatement(action.getConnection());
          ResultSet rs = stmt.executeQuery()) {
        return Database.convertToVector(rs);
      }
    }
  }
  
  /**
   * Writes one option element with HTML-escaped value and label; it is marked selected when
   * selectedValue is a List containing optionValue or a String equal to it, and never for other
   * types.
   */
  public static void addComboItem(ElementGenerator.Context ctx, String optionLabel, String optionValue, Object selectedValue) {
    ctx.append("<option value=\"").append(StringEscapeUtil.escapeHtml(optionValue)).append("\"");

    if (selectedValue != null &&
        selectedValue instanceof List && ((List)selectedValue).indexOf(optionValue) >= 0 ||
        selectedValue instanceof String && ((String)selectedValue).equals(optionValue)) {
      ctx.append(" selected=\"selected\"");
    }

    ctx.append(">").append(StringEscapeUtil.escapeHtml(optionLabel)).append("</option>");
  }
  
  /**
   * The action's whole configuration serves as the layout node.
   */
  public static String buildForm(Action action, String tab) throws Exception {
    return buildForm(action, tab, action.getConfig());
  }
  
  public static String buildForm(Action action, String tab, DictionaryNode layoutNode) throws Exception {
    // An empty node is used when the config has no "Field" child, so the generator always gets a
    // non-null field list.
    DictionaryNode fieldListNode = action.getConfig().getChildIgnoreCase("Field");
    if (fieldListNode == null) {
      fieldListNode = new DictionaryNode();
    }
    return buildForm(action, tab, layoutNode, fieldListNode);
  }
  
  public static String buildForm(Action action, String tab, DictionaryNode layoutNode, DictionaryNode fieldListNode) throws Exception {
    String generatorName = "Panel";
    // The form always starts from the generator registered as "Panel"; without it the form cannot
    // be built and an exception is thrown.
    ElementGenerator generator = HtmlHelper.getInstance().getGenerator(generatorName);
    if (generator == null) {
      throw new Exception("Can not build form, generator '" + generatorName + "' is not found");
    }
    // The generator writes markup to buffer and script to prepareScriptBuffer and
    // completeScriptBuffer; readonly is false for every form built here.
    ElementGenerator.Context ctx = new ElementGenerator.Context();
    ctx.buffer = new StringBuilder();
    ctx.prepareScriptBuffer = new StringBuilder();
    ctx.completeScriptBuffer = new StringBuilder();
    ctx.generatorName = generatorName;
    ctx.action = action;
    ctx.fieldListNode = fieldListNode;
    ctx.node = layoutNode;
    ctx.readonly = false;
    generator.generate(ctx);

    // Script is added only if a buffer has content; prepare script runs before complete script
    // inside one function passed to fs_addLoadEvent, placed after the markup.
    if (ctx.prepareScriptBuffer.length() > 0 || ctx.completeScriptBuffer.length() > 0) {
      ctx.append("<script type=\"text/javascript\">fs_addLoadEvent(function(){\n").append(ctx.prepareScriptBuffer.toString()).append(ctx.completeScriptBuffer.toString()).append("});</script>\n");
    }

    return ctx.buffer.toString();
  }
  
  /**
   * Gets initial value for field form.
   */
  public static Object getInitialValue(Action action, String fieldName, DictionaryNode fieldDefinitionNode) throws Exception {
    // A request parameter wins over the definition's Value whenever it is non-null, including an
    // empty string.
    Object value = action.getParameters().get(fieldName);
    if (value != null) {
      return value;
    }
    return getDefaultInitialValue(action, fieldDefinitionNode);
  }
  
  /**
   * Gets default initial value from field's definition
   */
  public static Object getDefaultInitialValue(Action action, DictionaryNode fieldDefinitionNode) throws Exception {
    return action.getString(fieldDefinitionNode, "Value");
  }
  
  /**
   * Opens a brace block that creates a LiveValidation for the element id and appends each
   * configured rule to that "field" variable.
   */
  public static void buildLiveValidation(Action action, StringBuilder buffer, DictionaryNode liveValidationNode, String fieldId) throws Exception {
    buffer.append("\t{\n");
    buffer.append("\t\tvar field = new LiveValidation(\"").append(fieldId).append("\");\n");
    buildLiveValidationRules(action, buffer, liveValidationNode);
    buffer.append("\t}\n");
  }

  private static void buildLiveValidationRules(Action action, StringBuilder buffer, DictionaryNode liveValidationNode) throws Exception {
    // Each child's name picks the rule, ignoring case; unknown names add nothing. Messages come
    // from the child's message entry or a default key such as "LiveValidation.Presence", are then
    // looked up in the action's dictionary, and are escaped for a JavaScript string.
    for (DictionaryNode liveValidationDetailNode : liveValidationNode.getChildList()) {
      String type = liveValidationDetailNode.getNodeName();
      if (type.equalsIgnoreCase("Presence")) {
        // Presence is written only when the node's value is true; a missing value counts as false.
        if (DictionaryHelper.booleanValue(action, liveValidationDetailNode, false)) {
          String failureMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "FailureMessage"), "LiveValidation." + type);
          buffer.append("\t\tfield.add(Validate.Presence,{failureMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), failureMessage)));
          buffer.append("\"});\n");
        }
      } else if (type.equalsIgnoreCase("Format")) {
        // The pattern is the node's own value, else its "Pattern" child, and goes unescaped
        // between slashes with the i flag; e.g. ^\d+$ becomes pattern: /^\d+$/i, and a true
        // "Negate" child adds negate: true.
        String pattern = StringUtil.nvlEx(action.getString(liveValidationDetailNode), action.getString(liveValidationDetailNode, "Pattern"));
        if (pattern != null && !pattern.isEmpty()) {
          String failureMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "FailureMessage"), "LiveValidation." + type);
          buffer.append("\t\tfield.add(Validate.Format,{failureMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), failureMessage)));
          buffer.append("\", pattern: /").append(pattern);
          if (DictionaryHelper.booleanValue(action, liveValidationDetailNode.getChildIgnoreCase("Negate"), false)) {
            buffer.append("/i, negate: true});\n");
          } else {
            buffer.append("/i});\n");
          }
        }
      } else if (type.equalsIgnoreCase("Numericality")) {
        // Numericality is toggled by the node's boolean; each of the five messages defaults to a
        // key like "LiveValidation.Numericality.TooLowMessage".
        if (DictionaryHelper.booleanValue(action, liveValidationDetailNode, false)) {
          String is = action.getString(liveValidationDetailNode, "Is");
          String minimum = action.getString(liveValidationDetailNode, "Minimum");
          String maximum = action.getString(liveValidationDetailNode, "Maximum");
          String notANumberMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "NotANumberMessage"), "LiveValidation." + type + ".NotANumberMessage");
          String notAnIntegerMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "NotAnIntegerMessage"), "LiveValidation." + type + ".NotAnIntegerMessage");
          String wrongNumberMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "WrongNumberMessage"), "LiveValidation." + type + ".WrongNumberMessage");
          String tooLowMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "TooLowMessage"), "LiveValidation." + type + ".TooLowMessage");
          String tooHighMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "TooHighMessage"), "LiveValidation." + type + ".TooHighMessage");
          buffer.append("\t\tfield.add(Validate.Numericality,{notANumberMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), notANumberMessage)));
          buffer.append("\"");
          buffer.append(", notAnIntegerMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), notAnIntegerMessage)));
          buffer.append("\"");
          buffer.append(", wrongNumberMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), wrongNumberMessage)));
          buffer.append("\"");
          buffer.append(", tooLowMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), tooLowMessage)));
          buffer.append("\"");
          buffer.append(", tooHighMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), tooHighMessage)));
          buffer.append("\"");
         
          // Is, Minimum and Maximum are written as bare JavaScript values and only when non-empty,
          // so absent limits are left to the client defaults.
          if (is != null && !is.isEmpty()) {
            buffer.append(", is: ");
            buffer.append(is);
          }
          if (minimum != null && !minimum.isEmpty()) {
            buffer.append(", minimum: ");
            buffer.append(minimum);
          }
          if (maximum != null && !maximum.isEmpty()) {
            buffer.append(", maximum: ");
            buffer.append(maximum);
          }
          if (DictionaryHelper.booleanValue(action, liveValidationDetailNode.getChildIgnoreCase("OnlyInteger"), false)) {
            buffer.append(", onlyInteger: true");
          }
          buffer.append("});\n");
        }
      } else if (type.equalsIgnoreCase("Length")) {
        // Length has no on/off value: the rule is written when at least one of Is, Minimum or
        // Maximum is non-empty.
        String is = action.getString(liveValidationDetailNode, "Is");
        String minimum = action.getString(liveValidationDetailNode, "Minimum");
        String maximum = action.getString(liveValidationDetailNode, "Maximum");
        if ((is != null && !is.equals("")) || (minimum != null && !minimum.equals("")) || (maximum != null && !maximum.equals(""))) {
          String wrongLengthMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "WrongLengthMessage"), "LiveValidation." + type + ".WrongLengthMessage");
          String tooShortMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "TooShortMessage"), "LiveValidation." + type + ".TooShortMessage");
          String tooLongMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "TooLongMessage"), "LiveValidation." + type + ".TooLongMessage");
          buffer.append("\t\tfield.add(Validate.Length,{wrongLengthMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), wrongLengthMessage)));
          buffer.append("\"");
          buffer.append(", tooShortMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), tooShortMessage)));
          buffer.append("\"");
          buffer.append(", tooLongMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), tooLongMessage)));
          buffer.append("\"");

          if (is != null && !is.isEmpty()) {
            buffer.append(", is: ");
            buffer.append(is);
          }
          if (minimum != null && !minimum.isEmpty()) {
            buffer.append(", minimum: ");
            buffer.append(minimum);
          }
          if (maximum != null && !maximum.isEmpty()) {
            buffer.append(", maximum: ");
            buffer.append(maximum);
          }
          buffer.append("});\n");
        }
      } else if (type.equalsIgnoreCase("Confirmation")) {
        // The match value, from the node or its "Match" child, is written inside quotes as the
        // other field's identifier.
        String match = StringUtil.nvlEx(action.getString(liveValidationDetailNode), action.getString(liveValidationDetailNode, "Match"));
        if (match != null && !match.equals("")) {
          String failureMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "FailureMessage"), "LiveValidation." + type);
          buffer.append("\t\tfield.add(Validate.Confirmation,{failureMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), failureMessage)));
          buffer.append("\"");
          buffer.append(", match: \"");
          buffer.append(match);
          buffer.append("\"");
          buffer.append("});\n");
        }
      } else if (type.equalsIgnoreCase("Email")) {
        // Email is written whenever the node exists, with no toggle or options.
        String failureMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "FailureMessage"), "LiveValidation." + type);
        buffer.append("\t\tfield.add(Validate.Email,{failureMessage: \"");
        buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), failureMessage)));
        buffer.append("\"});\n");
      } else if (type.equalsIgnoreCase("DateFormat")) {
        String pattern = StringUtil.nvlEx(action.getString(liveValidationDetailNode), action.getString(liveValidationDetailNode, "Pattern"));
        if (pattern != null && !pattern.isEmpty()) {
          // The message key follows the pattern: one with "HH" uses DateTimeFormat, else one with
          // "dd" uses DateFormat, else MonthFormat; e.g. "yyyy-MM" gives MonthFormat and
          // "dd.MM.yyyy HH:mm" gives DateTimeFormat.
          String formatType = !pattern.contains("HH") ? !pattern.contains("dd") ? "MonthFormat" : "DateFormat" : "DateTimeFormat";
          String failureMessage = StringUtil.nvlEx(action.getString(liveValidationDetailNode, "FailureMessage"), "LiveValidation." + formatType);
          buffer.append("\t\tfield.add(Validate.Custom,{failureMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(action.getDictionary(), failureMessage)));
          // The custom check lets an empty value pass, so the field stays optional unless Presence
          // is also set.
          buffer.append("\", against: function(value,args) {return (value == '') || isDate(value,\"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(pattern));
          buffer.append("\")}});\n");
        }
      } else if (type.equalsIgnoreCase("DateCompare")) {
        // The target, from the node or its "Target" child, is escaped before the emptiness check;
        // ExpectedResult picks the default key, e.g.
        // "LiveValidation.DateCompare.<ExpectedResult>".
        String target = StringEscapeUtil.escapeJavaIgnoreWideCharacter(StringUtil.nvlEx(action.getString(liveValidationDetailNode), action.getString(liveValidationDetailNode, "Target")));
        if (target != null && !target.isEmpty()) {
          String format = StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(liveValidationDetailNode, "Format"));
          String expectedResult = StringEscapeUtil.escapeJavaIgnoreWideCharacter(action.getString(liveValidationDetailNode, "ExpectedResult"));
          String failureMessage = action.getString(action.getDictionary(), StringUtil.nvlEx(action.getString(liveValidationDetailNode, "FailureMessage"), "LiveValidation." + type + "." + expectedResult));
          // "$Target$" in the message is replaced by the dictionary text for the target name, so
          // the message can name the other field.
          failureMessage = StringUtil.replaceAll(failureMessage, "$Target$", action.getString(action.getDictionary(), target));
          buffer.append("\t\tfield.add(Validate.Custom,{failureMessage: \"");
          buffer.append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(failureMessage));
          buffer.append("\", against: function(value,args) {var result = compareDates(value,\"");
          buffer.append(format);
          buffer.append("\",document.getElementById(\"");
          // The other field's element id is the target name with action.getId() appended, and both
          // dates are parsed with the same Format.
          buffer.append(target).append(action.getId());
          buffer.append("\").value,\"");
          buffer.append(format);
          buffer.append("\");return isCompareResultAcceptable(\"");
          buffer.append(expectedResult);
          buffer.append("\",result);}});\n");
        }
      }
    }
  }

  public static String generateAnonymousElementId(Action action) {
    // The counter is created at zero on first use in a request, so the first id is "1", then "2",
    // and numbering restarts with each request.
    IntegerHolder seq = (IntegerHolder)action.getRequest().getAttribute(ATTRIBUTE_ELEMENT_ID_SEQUENCE);
    if (seq == null) {
      seq = new IntegerHolder(0);
      action.getRequest().setAttribute(ATTRIBUTE_ELEMENT_ID_SEQUENCE, seq);
    }
    seq.value++;
    return String.valueOf(seq.value);
  }

  /**
   * Hash map for storing parameter parsers; access to it is synchronised.
   * Hash map stores value-object for each action configuration dictionary.
   * Value-object stores the dictionary's last file time and the parameter parser list built
   * from its 'Field' node. If the dictionary's file time is not the same as the value-object's
   * time then value-object is removed from hash map.
   */
  protected final Map<Dictionary, ParameterParsersCacheItem> parameterParsersCache = new HashMap<Dictionary, ParameterParsersCacheItem>();

  /**
   * Class presents parameter parsers from dictionary field 'Field'.
   * Class stores the dictionary's last file time and parameter parsers.
   */
  protected static class ParameterParsersCacheItem {

    /**
     * Last file time of the dictionary the parsers were built from.
     */
    public long fileTime;
    /**
     * Parameter parsers.
     */
    public List<ParameterParser> parsers;
  }

  /**
   * Method returns parameter parsers from the hash map, if value exists for parameter 'nd' in
   * the hash map and if file time is matching. Otherwise null value is returned.
   *
   * @param nd Key for finding parameter parsers.
   *
   * @return Returns parameter parsers, if value exists for parameter 'nd' in the hash map and if
   *         file time is matching, otherwise null.
   */
  protected List<ParameterParser> getCachedParameterParsers(Dictionary nd) {
    // A stale entry is removed at lookup time, so a dictionary whose file time changed yields null
    // and the caller rebuilds and saves fresh parsers.
    synchronized (parameterParsersCache) {
      ParameterParsersCacheItem item = parameterParsersCache.get(nd);
      if (item == null) {
        return null;
      } else if (item.fileTime != nd.getLastFileTime()) {
        parameterParsersCache.remove(nd);
        return null;
      }

      return item.parsers;
    }
  }

  /**
   * Method stores parsers value-object into hash map with key 'nd' and value-object with parsers.
   *
   * @param nd     Key for storing parsers.
   * @param parsers Parameter parsers, which are stored.
   */
  protected void saveCachedParameterParsers(Dictionary nd, List<ParameterParser> parsers) {
    // The file time is read at save time and any previous entry for the dictionary is replaced;
    // two requests that miss the cache together both build, and the later save wins.
    synchronized (parameterParsersCache) {
      ParameterParsersCacheItem item = new ParameterParsersCacheItem();
      item.fileTime = nd.getLastFileTime();
      item.parsers = parsers;
      parameterParsersCache.put(nd, item);
    }
  }

  /**
   * The name of the generator of a field node: Field_&lt;type&gt; (the node's name), or Field.
   */
  public static String getFieldGeneratorName(DictionaryNode fieldNode) {
    // E.g. a field node named "Text" maps to "Field_Text"; a null or empty name maps to "Field".
    String fieldType = fieldNode.getNodeName();
    return fieldType == null || fieldType.isEmpty() ? "Field" : "Field_" + fieldType;
  }

  /**
   * The generator of a field node; throws when none is configured for its type.
   */
  public ElementGenerator getFieldGenerator(DictionaryNode fieldNode) throws Exception {
    // Lookup ignores case, because getGenerator lowercases the name as doReload does when
    // registering.
    String generatorName = getFieldGeneratorName(fieldNode);
    ElementGenerator generator = getGenerator(generatorName);
    if (generator == null) {
      throw new Exception("Field type '" + fieldNode.getNodeName() + "' is not supported (generator '" + generatorName + "' is not found), at " + fieldNode.getTrace());
    }
    return generator;
  }

  protected List<ParameterParser> getParameterParsers(Action action) throws Exception {
    // The cache key is the action's config dictionary; an empty list is also cached, so a config
    // without fields is not scanned again until its file changes.
    List<ParameterParser> parsers = getCachedParameterParsers(action.getConfig());
    if (parsers != null) {
      return parsers;
    }

    ElementGenerator generator;
    DictionaryNode fieldListNode = action.getConfig().getChildIgnoreCase("Field");

    parsers = new ArrayList<ParameterParser>();

    if (fieldListNode != null) {
      for (DictionaryNode nd : fieldListNode.getChildList()) {
        // Every field must have a generator or the whole parse fails with getFieldGenerator's
        // exception; only generators that implement ParameterParserFactory add a parser.
        generator = HtmlHelper.getInstance().getFieldGenerator(nd);

        if (generator instanceof ParameterParserFactory) {
          ParameterParserFactory factory = (ParameterParserFactory)generator;
          parsers.add(factory.createParser(nd));
        }
      }
    }

    saveCachedParameterParsers(action.getConfig(), parsers);

    return parsers;
  }

  @SuppressWarnings("unchecked")
  public Map parseRequest(Action action, HttpServletRequest request) throws Exception {
    // Insertion order is kept, so session entries come first and win over request values of the
    // same key, since later steps skip keys already present.
    Map<String, Object> output = new LinkedHashMap<String, Object>();

    HttpSession session = action.getRequest().getSession();

    // Only String session attributes are copied, under a "session." prefix, e.g. attribute "user"
    // becomes "session.user".
    Enumeration enm = session.getAttributeNames();
    while (enm.hasMoreElements()) {
      String key = (String)enm.nextElement();
      Object value = session.getAttribute(key);
      if (value instanceof String) {
        output.put("session." + key, value);
      }
    }

    // Sources are merged in order: request parameters, the wrapped request's parameters, the
    // rewritten URL's query, then "additionParameters"; each later putAll overrides earlier keys
    // of the same name.
    Map<String, Object> input = new LinkedHashMap<String, Object>();
    input.putAll(request.getParameterMap());
    if (request instanceof FileUploadWrapper) {
      input.putAll(((FileUploadWrapper)request).getRequest().getParameterMap());
    }

    // parse parameters out from rewritten URL
    String url = (String)request.getAttribute("RewritenUrl");
    if (url != null) {
      Map<String, Object> rewrittenInput = new HashMap<String, Object>();
      // Only the text after the first '?' is parsed, split on '&', each side URL-decoded with
      // Global.ENCODING; e.g. "?a=1&a=2&b" gives a=[1, 2] and b="".
      int qIndex = url.indexOf('?');
      if (qIndex >= 0) {
        String queryString = url.substring(qIndex + 1);
        List<String> data = StringUtil.toStringVector(queryString, "&");
        for (String row : data) {
          String key;
          String value;
          int eqIndex = row.indexOf('=');
          if (eqIndex >= 0) {
            key = URLDecoder.decode(row.substring(0, eqIndex), Global.ENCODING);
            value = URLDecoder.decode(row.substring(eqIndex + 1), Global.ENCODING);
          } else {
            key = URLDecoder.decode(row, Global.ENCODING);
            value = "";
          }
          Object existingValue = rewrittenInput.get(key);
          if (existingValue == null) {
            rewrittenInput.put(key, value);
          } else {
            // On the first repeat of a key the single String becomes a LinkedList, so later
            // repeats just append.
            if (existingValue instanceof String) {
              List<Object> list = new LinkedList<Object>();
              list.add(existingValue);
              existingValue = list;
              rewrittenInput.put(key, existingValue);
            }
            ((List)existingValue).add(value);
          }
        }
      }
      input.putAll(rewrittenInput);
    }

    Map<String, Object> map = (Map<String, Object>)request.getAttribute("additionParameters");
    if (map != null) {
      input.putAll(map);
    }

    // Parsers read the merged input and write their typed results into output.
    for (ParameterParser parser : getParameterParsers(action)) {
      parser.parse(action, input, output);
    }

    for (Map.Entry<String, Object> entry : input.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      // a value that a parser or the session already gave is kept
      if (!output.containsKey(key)) {
        // Raw values are normalised before they are stored, so keys no parser handled still get
        // plain String or list values.
        output.put(key, parseParameterValue(value));
      }
    }

    return output;
  }

  /**
   * A String[] with no items gives null, one item gives that String, more give a LinkedList; a
   * List with no items gives null and one item gives its String form, while longer lists and other
   * types pass through unchanged.
   */
  private Object parseParameterValue(Object value) throws Exception {
    if (value != null) {
      if (value instanceof String[]) {
        String[] values = (String[])value;

        if (values.length == 0) {
          return null;
        } else if (values.length == 1) {
          return values[0];
        }

        List<Object> list = new LinkedList<Object>();

        list.addAll(Arrays.asList(values));

        return list;
      } else if (value instanceof List) {
        List values = (List)value;

        if (values.isEmpty()) {
          return null;
        } else if (values.size() == 1) {
          return String.valueOf(values.get(0));
        }
      }
    }

    return value;
  }

  /**
   * For internal use.
   *
   * Reload parse configuration
   *
   * @throws Exception ALL KIND OF Exception is throwable
   */
  @Override
  protected void doReload() throws Exception {
    // New maps are built locally and put in the fields only after both lists are read; a generator
    // that fails to load is logged and left out, so lookups for it return null.
    Map<String, ElementGenerator> localGenerators = new HashMap<String, ElementGenerator>();
    Map<String, String> localCssClasses = new HashMap<String, String>();

    DictionaryNode generatorListNode = getConfig().getChildIgnoreCase("Generator");

    if (generatorListNode != null) {
      for (DictionaryNode generatorNode : generatorListNode.getChildList()) {
        try {
          // The node's value names the class, loaded through ReflectionUtil as an ElementGenerator
          // and created with its no-argument constructor.
          Class<ElementGenerator> generatorClass = ReflectionUtil.loadClass(generatorNode.getValue(), ElementGenerator.class);
          // Names are lowercased here and at every lookup, so configured names match ignoring
          // case.
          String name = generatorNode.getNodeName().toLowerCase();
          localGenerators.put(name, generatorClass.newInstance());
          localCssClasses.put(name, generatorNode.getString("CssClass"));
        } catch (Exception ex) {
          ex.printStackTrace();
          logger.log(Level.WARNING, "Creating ElementGenerator ''{0}'' failed, ElementGenerator ''{1}'' will be disabled", new Object[]{generatorNode.getValue(), generatorNode.getNodeName()});
        }
      }
    }

    Map<String, TableCellElementGenerator> localTableCellGenerators = new HashMap<String, TableCellElementGenerator>();
    DictionaryNode tableCellGeneratorListNode = getConfig().getChildIgnoreCase("TableCellGenerator");

    if (tableCellGeneratorListNode != null) {
      for (DictionaryNode generatorNode : tableCellGeneratorListNode.getChildList()) {
        try {
          Class<TableCellElementGenerator> generatorClass = ReflectionUtil.loadClass(generatorNode.getValue(), TableCellElementGenerator.class);
          String name = generatorNode.getNodeName().toLowerCase();
          localTableCellGenerators.put(name, generatorClass.newInstance());
          // Table-cell generators share the CSS map with element generators, so a name used in
          // both lists keeps the table-cell CSS class, which is put later.
          localCssClasses.put(name, generatorNode.getString("CssClass"));
        } catch (Exception ex) {
          ex.printStackTrace();
          logger.log(Level.WARNING, "Creating TableCellElementGenerator ''{0}'' failed, TableCellElementGenerator ''{1}'' will be disabled", new Object[]{generatorNode.getValue(), generatorNode.getNodeName()});
        }
      }
    }

    generators = localGenerators;
    cssClasses = localCssClasses;
    tableCellGenerators = localTableCellGenerators;
  }

  /**
   * Null until the first doReload; read through the getters below.
   */
  Map<String, ElementGenerator> generators;
  Map<String, TableCellElementGenerator> tableCellGenerators;
  Map<String, String> cssClasses;
  private static HtmlHelper instance;

  /**
   * Each getter calls the inherited update() before reading, so callers see the maps of the latest
   * reload.
   */
  public Map<String, ElementGenerator> getGenerators() throws Exception {
    update();
    return generators;
  }

  /**
   * The name is lowercased to match doReload's keys; a null name throws NullPointerException.
   */
  public ElementGenerator getGenerator(String name) throws Exception {
    update();
    return generators.get(name.toLowerCase());
  }

  public Map<String, String> getCssClasses() throws Exception {
    update();
    return cssClasses;
  }

  public String getCssClass(String name) throws Exception {
    update();
    return cssClasses.get(name.toLowerCase());
  }

  public Map<String, TableCellElementGenerator> getTableCellGenerators() throws Exception {
    update();
    return tableCellGenerators;
  }

  public TableCellElementGenerator getTableCellGenerator(String name) throws Exception {
    update();
    return tableCellGenerators.get(name.toLowerCase());
  }

  /**
   * Lazily creates one shared helper under the class lock; static helpers such as buildForm go
   * through it.
   */
  public synchronized static HtmlHelper getInstance() {
    if (instance == null) {
      instance = new HtmlHelper();
    }
    return instance;
  }

  /**
   * Lets another HtmlHelper, such as a subclass, take over; later getInstance calls return it
   * instead of creating one.
   */
  public static void setInstance(HtmlHelper instance) {
    HtmlHelper.instance = instance;
  }
}
