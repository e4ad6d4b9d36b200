package com.tellelor.wak;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.Global;
import com.tellelor.util.IntegerHolder;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.AdmHelper;
import com.tellelor.wak.mgr.AuthenticatorManager;
import com.tellelor.wak.mgr.CookieHelper;
import com.tellelor.wak.mgr.DBHelper;
import com.tellelor.wak.mgr.DataSourceManager;
import com.tellelor.wak.mgr.LoggerManager;
import com.tellelor.wak.model.ui.Language;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A request handled by the wak framework. Its key ("/shop/list" for /shop/list.jsp) names its
 * configuration, the file &lt;key&gt;.dic under Global.RESOURCE_DIR, and its texts,
 * &lt;key&gt;&lt;language code&gt;.dic. It holds one database connection and transaction for the
 * request: getConnection() opens it, commit() commits it and destroy() rolls back what was not
 * committed.
 */
public class Action {
    /**
     * The .dic files read so far, by path; each is read again when its file changes.
     */
    public static final Map<String, Dictionary> DICTIONARY_CACHE = new HashMap<>();

    protected String lastSql;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected String key;
    protected Language language;
    private Map<String, Object> parameters;
    private Dictionary emptyConfig;
    private Connection connection;
    private String id;
    private com.tellelor.wak.mgr.Logger logger;
    protected String logId;

    /**
     * Runs a script on the given engine and returns its value.
     */
    public static Object interpret(ScriptEngine engine, String script) throws Exception {
        return engine.eval(script);
    }

    /**
     * Runs JavaScript with action, parameters, config, request and cn (the action's connection)
     * bound; a JavaScript array comes back as a List, an object as a Map.
     */
    public Object interpret(String script) throws Exception {
        ScriptEngine engine = new ScriptEngineManager().getEngineByExtension("js");
        engine.put("action", this);
        engine.put("parameters", getParameters());
        engine.put("config", getConfig());
        engine.put("request", request);
        engine.put("cn", getConnection());
        return toJava(interpret(engine, script));
    }

    private static Object toJava(Object value) {
        if (value instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) value;
            if (mirror.isArray()) {
                List<Object> list = new ArrayList<>();
                for (Object item : mirror.values()) {
                    list.add(toJava(item));
                }
                return list;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : mirror.entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    /**
     * Takes the request (a multipart one through FileUploadWrapper), logs in the user of a
     * one-time wakToken, and keeps the page in the session's history for goBack.
     */
    public void init(HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.request = FileUploadWrapper.isMultipart(request) ? new FileUploadWrapper(request) : request;
        this.response = response;
        this.parameters = null;
        HttpSession session = request.getSession();
        String token = request.getParameter("wakToken");
        if (token != null && token.matches("\\d+")) {
            Integer userId = AuthenticatorManager.getInstance().redeemUserToken(Integer.parseInt(token));
            if (userId != null) {
                login(session, userId);
            }
        }
        String url = request.getServletPath() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        String current = (String) session.getAttribute(ActionFilter.ATTRIBUTE_URL);
        if (current != null && !current.equals(url)) {
            session.setAttribute(ActionFilter.ATTRIBUTE_LAST_URL, current);
        }
        session.setAttribute(ActionFilter.ATTRIBUTE_URL, url);
    }

    /**
     * Makes the session that user's: userId, userName and associatedGroups.
     */
    private void login(HttpSession session, int userId) throws Exception {
        session.setAttribute("userId", String.valueOf(userId));
        session.setAttribute("associatedGroups", AdmHelper.getInstance().getGroupsByUserId(userId));
        try (PreparedStatement stmt = getConnection().prepareStatement("select user_name from adm_user where user_id=?")) {
            stmt.setInt(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    session.setAttribute("userName", rs.getString(1));
                }
            }
        }
    }

    /**
     * Sends the browser back to the page shown before the current one (the application's root
     * when there is none).
     */
    public static void goBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession(false);
        String url = session == null ? null : (String) session.getAttribute(ActionFilter.ATTRIBUTE_LAST_URL);
        response.sendRedirect(request.getContextPath() + (url == null ? "/" : url));
    }

    /**
     * The request parameters: one value as a String, several as a List; the map may be changed.
     */
    public Map<String, Object> getParameters() throws Exception {
        if (parameters == null) {
            parameters = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
                String[] values = entry.getValue();
                parameters.put(entry.getKey(), values.length == 1 ? values[0] : new ArrayList<Object>(Arrays.asList(values)));
            }
        }
        return parameters;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public String getContextPath() {
        return request.getContextPath();
    }

    public String getResourceBase() {
        return Global.RESOURCE_DIR;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setLastSql(String lastSql) {
        this.lastSql = lastSql;
    }

    public String getLastSql() {
        return lastSql;
    }

    /**
     * The dictionary of the file &lt;key&gt;.dic under getResourceBase(); null when there is none,
     * unless mandatory.
     */
    public Dictionary getCachedDictionary(String key, boolean mandatory) throws Exception {
        String path = getResourceBase() + (key.startsWith("/") ? key.substring(1) : key) + ".dic";
        Dictionary dictionary = Dictionary.getCachedDictionary(path, DICTIONARY_CACHE);
        if (dictionary == null && mandatory) {
            throw new Exception("Configuration file " + path + " is not found");
        }
        return dictionary;
    }

    /**
     * The action's configuration; empty when it has none.
     */
    public Dictionary getConfig() throws Exception {
        Dictionary config = key == null ? null : getCachedDictionary(key, false);
        return config != null ? config : empty();
    }

    /**
     * The action's texts in its language; empty when there are none.
     */
    public DictionaryNode getDictionary() throws Exception {
        Dictionary dictionary = key == null || language == null ? null : getCachedDictionary(key + language.getCode(), false);
        return dictionary != null ? dictionary : empty();
    }

    private Dictionary empty() {
        if (emptyConfig == null) {
            emptyConfig = new Dictionary();
        }
        return emptyConfig;
    }

    /**
     * The view named by the configuration's View node; "" lets the filter choose.
     */
    public String getView() throws Exception {
        return getString(getConfig(), "View");
    }

    /**
     * Whether the comma list of the features parameter holds the feature.
     */
    public boolean hasFeature(String feature) throws Exception {
        return StringUtil.toStringVector(request.getParameter("features")).contains(feature);
    }

    /**
     * A suffix for the ids of the elements this action writes, unique within the request.
     */
    public String getId() {
        if (id == null) {
            IntegerHolder sequence = (IntegerHolder) request.getAttribute(ActionFilter.ATTRIBUTE_ACTION_SEQUENCE);
            if (sequence == null) {
                sequence = new IntegerHolder(0);
                request.setAttribute(ActionFilter.ATTRIBUTE_ACTION_SEQUENCE, sequence);
            }
            id = String.valueOf(++sequence.value);
        }
        return id;
    }

    public Connection getConnection() throws Exception {
        if (connection == null) {
            connection = DataSourceManager.getInstance().getDataSource().getConnection();
            connection.setAutoCommit(false);
        }
        return connection;
    }

    public void commit() throws Exception {
        if (connection != null) {
            connection.commit();
        }
    }

    /**
     * Rolls back what was not committed and gives the connection back.
     */
    public void destroy() {
        if (connection != null) {
            try {
                connection.rollback();
                connection.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            connection = null;
        }
    }

    /**
     * The node's value; "" for a missing node or value.
     */
    public String getString(DictionaryNode node) throws Exception {
        return node == null ? "" : StringUtil.nvl(node.getValue(), "");
    }

    /**
     * The value of the node's child at the dotted path, ignoring case; "" when absent.
     */
    public String getString(DictionaryNode node, String path) throws Exception {
        return node == null ? "" : getString(node.getChildIgnoreCase(path));
    }

    public List<String> getChildValueList(DictionaryNode node) throws Exception {
        List<String> result = new ArrayList<>();
        for (DictionaryNode child : node.getChildList()) {
            result.add(getString(child));
        }
        return result;
    }

    /**
     * The fields of a query node: the children of its FieldList (name = field, value = SQL
     * expression); null when it has none.
     */
    public List<DictionaryNode> buildFieldList(DictionaryNode queryNode) throws Exception {
        DictionaryNode fieldList = queryNode == null ? null : queryNode.getChildIgnoreCase("FieldList");
        return fieldList == null ? null : fieldList.getChildList();
    }

    /**
     * The audit logger of the request (the default logger of LoggerManager), on the action's
     * connection.
     */
    public com.tellelor.wak.mgr.Logger getLogger() throws Exception {
        if (logger == null) {
            logger = LoggerManager.getInstance().createLogger(getConnection(), CookieHelper.getRemoteAddr(request));
        }
        return logger;
    }

    /**
     * Runs the process list Process.&lt;name&gt; of the configuration (see DBHelper.process) on the
     * parameters and commits. The run is audited: a log session and header with the parameters,
     * and the rows it changes. A failure rolls back and is logged with its message.
     */
    public void process(String name) throws Exception {
        DictionaryNode processNode = getConfig().getChildIgnoreCase("Process." + name);
        if (processNode == null) {
            throw new Exception("Process '" + name + "' is not declared in the configuration of " + key);
        }
        try {
            openLog(name);
            for (Map.Entry<String, Object> entry : getParameters().entrySet()) {
                getLogger().logParameter(logId, entry.getKey(), StringUtil.nvl(entry.getValue(), ""));
            }
            DBHelper.process(this, getParameters(), processNode);
            getLogger().logSessionDestroyed(null);
            commit();
        } catch (Exception ex) {
            if (connection != null) {
                connection.rollback();
            }
            openLog(name);
            getLogger().logSessionDestroyed(String.valueOf(ex.getMessage()));
            commit();
            throw ex;
        } finally {
            logId = null;
        }
    }

    private void openLog(String name) throws Exception {
        getLogger().logSessionStart((String) request.getSession().getAttribute("userName"));
        Object refId = getParameters().get(getString(getConfig(), "Logic.KeyField"));
        logId = getLogger().logHeader(key, name, request.getRemoteHost(), request.getMethod(), refId == null ? null : String.valueOf(refId));
    }

    /**
     * The id of the audit log header of the running process; null when nothing is logged.
     */
    public String getLogId() {
        return logId;
    }

    public String getApplicationId() throws Exception {
        return AdmHelper.getInstance().getApplicationId();
    }
}
