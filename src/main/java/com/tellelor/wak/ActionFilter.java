/*
 * Routes each `.jsp` request either to a page configured for its URI or to an `Action` found from
 * its path, then renders the result inside a layout page when one applies. Requests carrying
 * `ignoreWakFilter`, URIs that are not `.jsp`, and paths for which no action can be resolved go
 * down the filter chain unchanged. Before the system reports itself installed, every `.jsp`
 * request is forwarded to the install page. `doFilter` resolves the URI, tracks the client IP in
 * the session, and settles language and skin. It then runs the optional JavaScript check, creates
 * and initialises the action, and picks its view. Last, it forwards to that view directly or
 * captures its output and hands it to the layout of the wrap page. `init` must run before
 * `doFilter`. Action classes found per path are shared across requests in a static cache.
 */
package com.tellelor.wak;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.Global;
import com.tellelor.util.Log;
import com.tellelor.util.ObjectHolder;
import com.tellelor.util.ReflectionUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.CapturedHttpServletResponseWrapper;
import com.tellelor.wak.mgr.ConfigurationHelper;
import com.tellelor.wak.mgr.CookieHelper;
import com.tellelor.wak.mgr.DataSourceManager;
import com.tellelor.wak.mgr.UIHelper;
import com.tellelor.wak.model.ui.Language;
import com.tellelor.wak.model.ui.Page;
import com.tellelor.wak.model.ui.Skin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * wak框架核心MVC过滤器：为.jsp请求创建action、确定视图并套用布局页面
*/
public class ActionFilter implements Filter {

    private static final Logger logger = Log.getLogger();
    
    public static final String WAK_VERSION = "1.0";
    
    /**
     * Session attributes: the client IP and the time of the first filtered request that already
     * had a session.
     */
    public static final String ATTRIBUTE_IP_ADDRESS = "WakIpAddress";
    public static final String ATTRIBUTE_ACCESS_TIME = "WakAccessTime";
    /**
     * Request attributes read or written by `dispatchSinglePageAction`; a wrap page already set on
     * the request is reused instead of being computed.
     */
    public static final String ATTRIBUTE_WRAP_PAGE_CONTENT = "WakWrapPageContent";
    public static final String ATTRIBUTE_WRAP_PAGE = "WakWrapPage";
    public static final String ATTRIBUTE_ROOT_WRAP_PAGE = "WakAppliedWrapPage";
    /**
     * A view may set this request attribute so that its captured output is written as is, without
     * the layout.
     */
    public static final String ATTRIBUTE_EXCLUDE_LAYOUT = "WakExcludeLayout";
    public static final String ATTRIBUTE_ACTION_SEQUENCE = "WakActionSeq";
    /**
     * Set on the request just before the view is dispatched, so views can read the action, its
     * full URL and the chosen view path.
     */
    public static final String ATTRIBUTE_ACTION = "WakAction";
    public static final String ATTRIBUTE_URL = "WakUrl";
    public static final String ATTRIBUTE_VIEW = "WakView";
    public static final String ATTRIBUTE_LAST_ACTION = "WakLastAction";
    public static final String ATTRIBUTE_LAST_URL = "WakLastUrl";
    public static final String ATTRIBUTE_LAST_VIEW = "WakLastView";
    /**
     * Session map of parameters merged into the next action's parameters, then removed, so it is
     * used only once.
     */
    public static final String ATTRIBUTE_PARAMS = "WakParams";

    /**
     * When true, a session whose recorded IP differs from the current one is invalidated and
     * replaced; when false, the recorded IP is left as it was.
     */
    protected boolean resetSessionOnIpChange = false;

    /**
     * Enables the check in `serviceJsCaptcha`; client addresses wholly matching `jsAvailableIps`
     * skip it.
     */
    protected boolean ensureJsAvailable = false;
    protected Pattern jsAvailableIps;

    /**
     * Applied to both request and response before any parameter is read.
     */
    protected String encoding = null;

    /**
     * Insertion-ordered, so the first configured pattern that matches the URI wins in `getView`.
     */
    protected Map<Pattern, String> defaultViewMap = null;

    /**
     * Insertion-ordered like `defaultViewMap`; `createAction` takes the first entry whose pattern
     * matches the request URI.
     */
    protected Map<Pattern, Class<Action>> defaultActionClassMap = null;

    /**
     * Splits a URI at its last slash into directory and base name, e.g. `/admin/user.jsp` gives
     * path `/admin` and name `user`, while `/back.jsp` gives an empty path and name `back`.
     */
    protected Pattern uriPattern;
    protected String pathExtractPattern;
    protected String nameExtractPattern;

    /**
     * Path fragments tried as prefixes when looking up action classes or configuration, and
     * removed from the URI when looking for a view resource.
     */
    protected List<String> implicitPaths;

    /**
     * Replaces a bare `/` request, e.g. `/home.jsp`.
     */
    protected String defaultUri;

    /**
     * Prepended to the URI or URL before page lookups; empty when not configured.
     */
    protected String pageUriPrefix;

    /**
     * Once true it stays true; while false the configuration is read again on every `.jsp`
     * request.
     */
    protected boolean installed = false;

    protected ServletContext context;

    /**
     * The most recently initialised filter; null until `init` has run.
     */
    private static ActionFilter instance;

    public static ActionFilter getInstance() {
        return instance;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Init parameters are parsed into the fields above; a class that fails to load aborts
        // startup with a `ServletException`.
        context = filterConfig.getServletContext();
        instance = this;
        // Without a configured resource directory, the webapp's `WEB-INF/classes` path is used,
        // always ending in `/`.
        if (Global.RESOURCE_DIR.isEmpty()) {
            Global.RESOURCE_DIR = context.getRealPath("WEB-INF/classes");
        }
        if (!Global.RESOURCE_DIR.endsWith("/")) {
            Global.RESOURCE_DIR = Global.RESOURCE_DIR + "/";
        }
        // 冒号逗号混用时，以简单为主，要求按“<uri表达式>:<类包名>[,<uri表达式>:<类包名>]”格式
        List<String> defaultActionClasses = StringUtil.toStringVector(StringUtil.nvlEx(
                filterConfig.getInitParameter("defaultActionClass"), "com.tellelor.wak.DBAction"));
        // Each entry is split at its first colon, e.g. `/admin/.*:com.x.AdminAction`; an entry
        // with no colon gets pattern `.*`, which matches any URI.
        defaultActionClassMap = new LinkedHashMap<>();
        for (String defaultActionClass : defaultActionClasses) {
            int colonIndex = defaultActionClass.indexOf(':');
            String pattern = null;
            if (colonIndex >= 0) {
                pattern = defaultActionClass.substring(0, colonIndex).trim();
                defaultActionClass = defaultActionClass.substring(colonIndex + 1).trim();
            }
            pattern = StringUtil.nvlEx(pattern, ".*");
            try {
                String actionClass = StringUtil.nvlEx(defaultActionClass, "com.tellelor.wak.DBAction");
                defaultActionClassMap.put(Pattern.compile(pattern), ReflectionUtil.loadClass(actionClass, Action.class));
            } catch (Exception ex) {
                throw new ServletException(ex);
            }
        }
        // 功能开关设置
        resetSessionOnIpChange = Boolean.valueOf(StringUtil.nvlEx(
                filterConfig.getInitParameter("resetSessionOnIpChange"), "false"));
        // `Boolean.valueOf` yields true only for `true` in any case; any other text means false.
        ensureJsAvailable = Boolean.valueOf(StringUtil.nvlEx(
                filterConfig.getInitParameter("ensureJsAvailable"), "false"));
        String value = filterConfig.getInitParameter("jsAvailableIps");
        if (value != null && !value.isEmpty()) {
            // Left null when unset, so no address is exempt from the JavaScript check.
            jsAvailableIps = Pattern.compile(value);
        }
        // 页面展示设置
        encoding = StringUtil.nvlEx(filterConfig.getInitParameter("encoding"), Global.ENCODING);
        // 冒号逗号混用时，以简单为主，要求按“<uri表达式>:<jsp模申>[,<uri表达式>:<jsp模申>]”格式
        List<String> defaultViews = StringUtil.toStringVector(StringUtil.nvlEx(
                filterConfig.getInitParameter("defaultView"), "/include/defaul_execute_module.jsp"));
        // Same colon format as the action classes; the built-in default view applies to every URI.
        defaultViewMap = new LinkedHashMap<>();
        for (String defaultView : defaultViews) {
            int colonIndex = defaultView.indexOf(':');
            String pattern = null;
            if (colonIndex >= 0) {
                pattern = defaultView.substring(0, colonIndex).trim();
                defaultView = defaultView.substring(colonIndex + 1).trim();
            }
            pattern = StringUtil.nvlEx(pattern, ".*");
            defaultViewMap.put(Pattern.compile(pattern), defaultView);
        }
        // The `.jsp` split rule is fixed here rather than read from the init parameters.
        uriPattern = Pattern.compile("(.*)\\/(.*)\\.jsp");
        pathExtractPattern = "$1";
        nameExtractPattern = "$2";
        
        implicitPaths = StringUtil.toStringVector(filterConfig.getInitParameter("implicitPaths"));
        // 默认转向页面名设置
        defaultUri = filterConfig.getInitParameter("defaultUri");
        pageUriPrefix = filterConfig.getInitParameter("pageUriPrefix");
        if (pageUriPrefix == null) {
            pageUriPrefix = "";
        }
        //debug
        System.out.println("ActionFilter.ensureJsAvailable="+ensureJsAvailable);
        System.out.println("ActionFilter.encoding="+encoding);
        System.out.println("ActionFilter.defaultViewMap="+defaultViewMap);    
        System.out.println("ActionFilter.implicitPaths="+implicitPaths);
        System.out.println("ActionFilter.defaultUri="+defaultUri); 
        System.out.println("ActionFilter.pageUriPrefix="+pageUriPrefix);    
    }

    /**
     * 判断系统是否已安装
     */
    private boolean isInstalled() {
        // A failure reading the configuration is printed and counts as not installed, so the next
        // request tries again.
        if (!installed) {
            String installedString = null;
            try {
                installedString = WakConfig.getInstance().getConfig().getString("Installed");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            installed = installedString != null && installedString.equalsIgnoreCase("true");
            if (installed) {
                // 输出默认数据源配置
                try {
                    // Logs the default data source settings once installation is seen; a missing
                    // `DataSource.<name>` node throws, but the catch below prints it and
                    // `installed` stays true.
                    DictionaryNode config = WakConfig.getInstance().getConfig();
                    DictionaryNode dsNode = config.getChild("DataSource."
                        + config.getString("DefaultDataSource"));
                    if (dsNode == null) {
                        throw new ServletException("DataSource is not properly configured");
                    }
                    logger.log(Level.INFO,
                        "Default datasource:\n" + "\tDriverClass={0}\n" + "\tUrl={1}\n"
                            + "\tUserName={2}\n" + "\tMaxSize={3}\n" + "\tMinSize={4}\n"
                            + "\tMaxStatementSize={5}\n" + "\tCheckoutTimeout={6}",
                        new Object[] { dsNode.getString("DriverClass"), dsNode.getString("Url"),
                                dsNode.getString("UserName"), dsNode.getString("MaxSize"),
                                dsNode.getString("MinSize"), dsNode.getString("MaxStatementSize"),
                                dsNode.getString("CheckoutTimeout") });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return installed;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
        throws IOException, ServletException {
    	//设置字符编码
        request.setCharacterEncoding(encoding);
        response.setCharacterEncoding(encoding);
        //是否附加拦截标志，过滤器中需要忽略的静态资源，可以直接跳过，而不需要作以下处理，所以可通过此参数
        // Add a parameter ignoreWakFilter=yes to those resources
        if (request.getParameter("ignoreWakFilter") != null) {
            filterChain.doFilter(request, response);
            return;
        }
        //记录访问时间
        long start = System.currentTimeMillis();
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        //优先使用重写后的地址
        String rewritenUrl = (String)httpRequest.getAttribute("RewritenUrl");
        String uri;
        String queryString;
        if (rewritenUrl == null) {
            uri = httpRequest.getServletPath();
            if (!uri.startsWith("/")) {//保证url的完整性
                uri = "/" + uri;
            }
            //默认访问首页
            if (uri.equals("/") && defaultUri != null && !defaultUri.isEmpty()) {
                uri = defaultUri;
            }
            //访问非具体页面，转至index
            if (uri.endsWith("/")) {
                uri = uri + "index.jsp";
            }
            queryString = httpRequest.getQueryString();
        } else {
            int qIndex = rewritenUrl.indexOf('?');
            if (qIndex >= 0) {
                uri = rewritenUrl.substring(0, qIndex);
                queryString = rewritenUrl.substring(qIndex + 1);
            } else {
                uri = rewritenUrl;
                queryString = "";
            }
        }
        //只处理.jsp的请求，其余当作静态资源
        Matcher matcher = uriPattern.matcher(uri);
        if (!matcher.matches()) {
            filterChain.doFilter(request, response);
            return;
        }
        //未安装时转向安装页面
        if (!isInstalled()) {
            RequestDispatcher dispatcher = getRequestDispatcher("/install.jsp");
            dispatcher.forward(request, response);
            return;
        }
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        // An existing session is not created here, so requests without one stay sessionless until
        // a later step needs one.
        HttpSession session = httpRequest.getSession(false);
        if (session != null) {
            String sessionIp = (String)session.getAttribute(ATTRIBUTE_IP_ADDRESS);
            String currentIp = CookieHelper.getRemoteAddr(httpRequest);
            // The first filtered request on a session records its IP; later changes only matter
            // when `resetSessionOnIpChange` is set.
            if (sessionIp == null) {
                session.setAttribute(ATTRIBUTE_IP_ADDRESS, currentIp);
                session.setAttribute(ATTRIBUTE_ACCESS_TIME, start);
            } else if (!sessionIp.equals(currentIp) && resetSessionOnIpChange) {
                session.invalidate();
                session = httpRequest.getSession(true);
                session.setAttribute(ATTRIBUTE_IP_ADDRESS, currentIp);
                session.setAttribute(ATTRIBUTE_ACCESS_TIME, start);
            }
        }

        // Filled by `determineSessionAttribute` and stored into any session created later in this
        // request.
        ObjectHolder language = new ObjectHolder(null);
        ObjectHolder skin = new ObjectHolder(null);
        try {
            determineSessionAttribute(session, httpRequest, httpResponse, language, skin);

            // Non-action page
            Page page = UIHelper.getInstance().getPageByUri(httpRequest.getServerName(),
                pageUriPrefix + uri);
            if (page != null) {
                ObjectHolder sessionHolder = new ObjectHolder(session);
                // A null action means the check applies whenever it is enabled; the helper may
                // create a session, so the holder is read back afterwards.
                if (serviceJsCaptcha(null, httpRequest, httpResponse, sessionHolder)) {
                    return;
                }
                session = (HttpSession)sessionHolder.value;
                String url = uri;
                if (queryString != null && !queryString.isEmpty()) {
                    url = url + "?" + queryString;
                }
                httpRequest.setAttribute(ATTRIBUTE_URL, url);
                // A session created here is given the resolved skin and language, because
                // `determineSessionAttribute` could only store them into an existing one.
                if (session == null) {
                    session = httpRequest.getSession(true);
                    session.setAttribute("skin", skin.value);
                    session.setAttribute("language", language.value);
                }
                // Non-action page must be included in wrap page
                dispatchSinglePageAction(httpRequest, httpResponse, page, null);
                return;
            }
        } catch (Exception ex) {
            throw new ServletException("Filtering " + uri + " failed", ex);
        }
        
        // e.g. `/user/list.jsp` gives `actionPath` `/user` and `actionName` `list`.
        String actionPath = uriPattern.matcher(uri).replaceAll(pathExtractPattern);
        String actionName = uriPattern.matcher(uri).replaceAll(nameExtractPattern);
        //根路径下的back.jsp执行后退
        if (actionPath.isEmpty() && actionName.equals("back")) { 
            try {
                Action.goBack(httpRequest, httpResponse);
                return;
            } catch (Exception ex) {
                throw new ServletException(ex);
            }
        }
        
        // Null when no action class, configuration or resource exists for the path; the chain then
        // handles the request.
        Action action = prepareAction(actionPath, actionName, uri, (Language)language.value);
        if (action == null) {
            filterChain.doFilter(request, response);
            return;
        }
        try {
            ObjectHolder sessionHolder = new ObjectHolder(session);
            if (serviceJsCaptcha(action, httpRequest, httpResponse, sessionHolder)) {
                return;
            }
            session = (HttpSession)sessionHolder.value;
            // The action is initialised before the stashed session parameters are merged, so those
            // values overwrite any parameter with the same key.
            action.init(httpRequest, httpResponse);
            // 取出session中暂存的参数
            if (session != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> params = (Map<String, Object>)session
                    .getAttribute(ATTRIBUTE_PARAMS);
                if (params != null) {
                    action.getParameters().putAll(params);
                    session.removeAttribute(ATTRIBUTE_PARAMS);
                }
            }
            String url = uri;
            if (queryString != null && !queryString.isEmpty()) {
                url = url + "?" + queryString;
            }
            // The full URL, query included, is passed so an existing resource is used as the view
            // with its query; `getRequestDispatcher` strips the query again.
            String view = determineActionView(context, action, uri, url);
            httpRequest.setAttribute(ATTRIBUTE_URL, url);
            httpRequest.setAttribute(ATTRIBUTE_VIEW, view);
            httpRequest.setAttribute(ATTRIBUTE_ACTION, action);

            // Layout is skipped when the action has the feature, the request names the parameter,
            // or its configuration has `Logic.ExcludeLayout`.
            boolean excludeLayout = action.hasFeature("excludeLayout")
                    || httpRequest.getParameter("excludeLayout") != null
                    || action.getConfig().getChildIgnoreCase("Logic.ExcludeLayout") != null;
            if (excludeLayout) {
                // 不使用布局，直接转向视图
                RequestDispatcher dispatcher = getRequestDispatcher(view);
                dispatcher.forward(httpRequest, httpResponse);
                action.commit();
                return;
            }
            // The wrap page is looked up by the URL with its query, whereas the non-action page
            // lookup above uses the bare URI.
            Page page = UIHelper.getInstance().getWrapPageByUrl(request.getServerName(),
                pageUriPrefix + url);
            if (page == null) {
                RequestDispatcher dispatcher = getRequestDispatcher(view);
                dispatcher.forward(httpRequest, httpResponse);
                action.commit();
                return;
            }
            // The view renders into a buffer so its output can be placed inside the layout; if the
            // view committed the real response itself, nothing more is written.
            CapturedHttpServletResponseWrapper wrapper = new CapturedHttpServletResponseWrapper(
                httpResponse);
            RequestDispatcher dispatcher = getRequestDispatcher(view);
            dispatcher.forward(httpRequest, wrapper);
            action.commit();
            if (httpResponse.isCommitted()) {
                return;
            }

            // The view opted out of the layout at render time, so its captured bytes are sent
            // unchanged.
            if (httpRequest.getAttribute(ATTRIBUTE_EXCLUDE_LAYOUT) != null) {
                httpResponse.getOutputStream().write(wrapper.getBytes());
                return;
            }

            if (session == null) {
                session = httpRequest.getSession(true);
                session.setAttribute("skin", skin.value);
                session.setAttribute("language", language.value);
            }
            // The captured text becomes the `WakWrapPageContent` request attribute for the layout.
            dispatchSinglePageAction(httpRequest, httpResponse, page, wrapper.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException("Action " + action.getClass().getName() + " processing failed",
                ex);
        } finally {
            // Runs for every exit once the action exists, including the early returns inside the
            // try block.
            action.destroy();
        }
    }

    /**
     * Set or validate JS captcha
     * 
     * @return Is responded
     */
    protected boolean serviceJsCaptcha(Action action, HttpServletRequest httpRequest,
        HttpServletResponse httpResponse, ObjectHolder sessionHolder) throws Exception {
        // Returns true when it has written a challenge page, in which case the caller must stop.
        // An action opts out through an `IgnoreJsAvailableCheck` child in its configuration.
        if (ensureJsAvailable
                && (action == null || action.getConfig().getChild("IgnoreJsAvailableCheck") == null)) {
            HttpSession session = (HttpSession)sessionHolder.value;
            String ip = httpRequest.getRemoteAddr();
            if (jsAvailableIps == null || !jsAvailableIps.matcher(ip).matches()) {
                // A session is needed to hold the challenge; a new one is handed back to the
                // caller through the holder.
                if (session == null) {
                    session = httpRequest.getSession(true);
                    sessionHolder.value = session;
                }
                Boolean jsAvailable = (Boolean)session.getAttribute("jsAvailable");
                if (jsAvailable == null) {
                    // The stored challenge is removed on every attempt, so each value can be
                    // answered only once; a correct answer marks the session for good.
                    String captcha = (String)session.getAttribute("jsCaptcha");
                    if (captcha != null) {
                        session.removeAttribute("jsCaptcha");
                        String requestCaptcha = httpRequest.getParameter("jsCaptcha");
                        if (requestCaptcha != null && requestCaptcha.equals(captcha)) {
                            jsAvailable = true;
                            session.setAttribute("jsAvailable", jsAvailable);
                        }
                    }
                }
                if (jsAvailable == null) {
                    // A fresh random value is stored and sent in a form that posts straight back
                    // to the current address. Only `jsCaptcha` is resubmitted, so fields of the
                    // original POST body are not sent again.
                    String captcha = String.valueOf(Math.random());
                    session.setAttribute("jsCaptcha", captcha);

                    // The challenge is declared UTF-8 whatever `encoding` is, and the headers stop
                    // it being cached.
                    httpResponse.setContentType("text/html;charset=UTF-8");
                    httpResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                    httpResponse.setHeader("Pragma", "no-cache");
                    httpResponse.setHeader("Expires", "0");
                    StringBuilder content = new StringBuilder();
                    content.append("<body><form id='cf' method='POST'>")
                        .append("<input type='hidden' name='jsCaptcha' value='").append(captcha)
                        .append("' /></form></body><script type='text/javascript'>")
                        .append("document.getElementById('cf').submit();</script>");
                    httpResponse.getWriter().write(content.toString());
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 去掉查询串后获取请求分发器
     */
    protected RequestDispatcher getRequestDispatcher(String view) {
        // e.g. `/a.jsp?x=1` is dispatched as `/a.jsp`; the query part is dropped, not forwarded.
        String name = view;
        int qIndex = view.indexOf("?");
        if (qIndex >= 0) {
            name = name.substring(0, qIndex);
        }
        return context.getRequestDispatcher(name);
    }
    /**
     * 确定当前请求的语言和皮肤
     */
    public void determineSessionAttribute(HttpSession session, HttpServletRequest httpRequest,
        HttpServletResponse httpResponse, ObjectHolder languageHolder, ObjectHolder skinHolder)
        throws Exception {
        // Language order: the `language` parameter, else the session, else the cookie; each is
        // followed by the host's default and then the site default.
        Language language = null;
        String languageCode = httpRequest.getParameter("language");
        if (languageCode != null && !languageCode.isEmpty()) {
            // An unknown parameter code falls back to the defaults, and the cookie is then set to
            // whatever code was finally resolved.
            language = UIHelper.getInstance().getLanguageByCode(languageCode);
            if (language == null) {
                languageCode = ConfigurationHelper.getInstance().getSiteDefaultLanguage(
                    httpRequest.getServerName());
                language = UIHelper.getInstance().getLanguageByCode(languageCode);
            }
            if (language == null) {
                languageCode = ConfigurationHelper.getInstance().getSiteDefaultLanguage();
                language = UIHelper.getInstance().getLanguageByCode(languageCode);
            }
            if (session != null) {
                session.setAttribute("language", language);
            }
            CookieHelper.setCookie(httpRequest, httpResponse, "language", languageCode);
        } else {
            if (session != null) {
                // A language already in the session is used as is; cookie and defaults are
                // consulted only when it is missing.
                language = (Language)session.getAttribute("language");
            }
            if (language == null) {
                String cookieLanguageCode = CookieHelper.getCookieValue(httpRequest, "language", "");
                languageCode = cookieLanguageCode;
                if (languageCode != null && !languageCode.isEmpty()) {
                    language = UIHelper.getInstance().getLanguageByCode(languageCode);
                }
                if (language == null) {
                    languageCode = ConfigurationHelper.getInstance().getSiteDefaultLanguage(
                        httpRequest.getServerName());
                    language = UIHelper.getInstance().getLanguageByCode(languageCode);
                }
                if (language == null) {
                    languageCode = ConfigurationHelper.getInstance().getSiteDefaultLanguage();
                    language = UIHelper.getInstance().getLanguageByCode(languageCode);
                }
                if (session != null) {
                    session.setAttribute("language", language);
                }
                // The cookie is refreshed if its code resolved directly; otherwise it is deleted.
                // For example, a stale code that fell back to `en` removes the cookie.
                if (cookieLanguageCode != null && !cookieLanguageCode.isEmpty()) {
                    if (cookieLanguageCode.equals(languageCode)) {
                        CookieHelper.setCookie(httpRequest, httpResponse, "language", languageCode);
                    } else {
                        CookieHelper.deleteCookie(httpRequest, httpResponse, "language");
                    }
                }
            }
        }
        // Skins follow the same parameter and default order but use no cookie; when every lookup
        // fails, the first listed skin is used, so at least one must exist.
        Skin skin = null;
        
        String skinCode = httpRequest.getParameter("skin");
        if (skinCode != null && !skinCode.isEmpty()) {
            skin = UIHelper.getInstance().getSkinByCode(skinCode);
            if (skin == null) {
                skinCode = ConfigurationHelper.getInstance().getSiteDefaultSkin(
                    httpRequest.getServerName());
                skin = UIHelper.getInstance().getSkinByCode(skinCode);
            }
            if (skin == null) {
                skinCode = ConfigurationHelper.getInstance().getSiteDefaultSkin();
                skin = UIHelper.getInstance().getSkinByCode(skinCode);
            }
            if (skin == null) {
                skin = UIHelper.getInstance().getSkins().get(0);
            }
            if (session != null) {
                session.setAttribute("skin", skin);
            }
        } else {
            if (session != null) {
                skin = (Skin)session.getAttribute("skin");
            }
            // A session skin no longer in the current skin list, compared by `equals`, is replaced
            // as if none were stored.
            if (skin == null || UIHelper.getInstance().getSkins().indexOf(skin) < 0) {
                skinCode = ConfigurationHelper.getInstance().getSiteDefaultSkin(
                    httpRequest.getServerName());
                skin = UIHelper.getInstance().getSkinByCode(skinCode);
                if (skin == null) {
                    skinCode = ConfigurationHelper.getInstance().getSiteDefaultSkin();
                    skin = UIHelper.getInstance().getSkinByCode(skinCode);
                }
                if (skin == null) {
                    skin = UIHelper.getInstance().getSkins().get(0);
                }
                if (session != null) {
                    session.setAttribute("skin", skin);
                }
            }
        }

        // Results go back through the holders because the caller needs both values and may create
        // the session only later.
        languageHolder.value = language;
        skinHolder.value = skin;
    }

    private void dispatchSinglePageAction(HttpServletRequest request,
        HttpServletResponse response, Page page, String content) throws ServletException,
        IOException {
        // `getSession()` creates a session if needed. A missing or empty `userId` becomes -1, and
        // a non-numeric one throws `NumberFormatException`.
        Page wrapPage = (Page) request.getAttribute(ATTRIBUTE_WRAP_PAGE);
        if (wrapPage == null) {
            HttpSession session = request.getSession();
            String userIdValue = (String)session.getAttribute("userId");
            int userId = userIdValue != null && !userIdValue.equals("") ? Integer.valueOf(userIdValue) : -1; 
            wrapPage = page.getAppliedPage(userId,(List<Integer>) session.getAttribute("associatedGroups"));
            request.setAttribute(ATTRIBUTE_WRAP_PAGE, wrapPage);
        }
        
        // The page passed in is exposed alongside the computed wrap page, so the layout has both.
        request.setAttribute(ATTRIBUTE_ROOT_WRAP_PAGE, page);
        request.setAttribute(ATTRIBUTE_WRAP_PAGE_CONTENT, content);
        
        // Control ends in the layout of the wrap page, which renders the content attribute.
        String layoutUri = wrapPage.getLayout().getUri();
        RequestDispatcher dispatcher = getRequestDispatcher(layoutUri);
        dispatcher.forward(request, response);//转向布局页面
    }


    /**
     * Returns the value of the first pattern, in insertion order, that wholly matches the URI, or
     * null when none does.
     */
    private String getView(Map<Pattern, String> map, String uri) {
        for (Map.Entry<Pattern, String> entry : map.entrySet()) {
            if (entry.getKey().matcher(uri).matches()) {
                return entry.getValue();
            }
        }
        return null;
    }
    /**
     * 依次按action指定的视图、对应资源、默认视图确定action的视图
     */
    public String determineActionView(ServletContext context, Action action, String uri, String url)
        throws Exception {
        // View order: the one the action sets, then an existing resource for the URI, then the
        // first matching default view; if all three fail it throws.
        String view = action.getView();
        if (view != null && !view.isEmpty()) {
            return view;
        }

        view = determineActionView(context, uri,url);
        if (view != null && !view.isEmpty()) {
            return view;
        }

        view = getView(defaultViewMap, uri);
        if (view == null) {
            throw new Exception("Could not determine action view for '" + uri + "'");
        }
        return view;
    }

    /**
     * 查找uri对应的资源，包括去掉隐式路径后的资源
     */
    public String determineActionView(ServletContext context, String uri, String url)
        throws Exception {
        // If exists corresponding resource, we render target page
        if (context.getRealPath(uri) != null && new File(context.getRealPath(uri)).exists() || context.getResource(uri) != null) {
            return url;
        }
        // Determine action view for implicit path
        for (String implicitPath : implicitPaths) {
            if (uri.contains(implicitPath)) {
                String viewTest = StringUtil.replaceAll(uri, implicitPath, "");
                if(!viewTest.startsWith("/")){
                    viewTest = "/"+viewTest;
                }
                if (context.getRealPath(viewTest) != null && new File(context.getRealPath(viewTest)).exists()
                        || context.getResource(viewTest) != null) {
                    return viewTest;
                }
            }
        }
        // 未找到视图
        return null;
    }
    
    /**
     * A URI that does not end in `.jsp` is left unchanged by `replaceAll`, so both path and name
     * equal the whole URI.
     */
    public Action prepareAction(String uri, Language language) throws ServletException {
        String actionPath = uriPattern.matcher(uri).replaceAll(pathExtractPattern);
        String actionName = uriPattern.matcher(uri).replaceAll(nameExtractPattern);
        return prepareAction(actionPath, actionName, uri, language);
    }
    
    public Action prepareAction(String actionPath, String actionName, String uri,
        Language language) throws ServletException {
        Action action = null;
        try {
            // e.g. path `/user` and name `list` give `/user/list`; any failure in creating the
            // action is wrapped in a `ServletException`.
            String path = actionPath + "/" + actionName;
            action = createAction(context, path, uri, language);
            if (action != null) {
                return action;
            }
        } catch (Exception ex) {
            throw new ServletException("Unable to create action for " + actionPath + "/" + actionName, ex);
        }
        return null;
    }


    /**
     * Static, so it is shared by every filter instance. Keyed by action path, with or without an
     * implicit prefix; a null stored value looks absent to `get`, so misses are worked out again
     * each time.
     */
    private static final Map<String, Class<Action>> uriClassMap = new HashMap<>();
    
    /**
     * 按缓存、类名、配置、默认action类的顺序确定action类并创建实例
     */
    private Action createAction(ServletContext context, String actionPath, String requestUri,
        Language language) throws Exception {
        Class<Action> actionClass;
        String key = actionPath;
        // Lookup and caching run under one lock, so class loading for different paths is done one
        // at a time.
        synchronized (uriClassMap) {
        	
            actionClass = uriClassMap.get(key);
            // Cached classes are tried first, for the plain path and then for each implicit prefix
            // in order.
            if (actionClass == null) {
                // Try prior path
                for (String implicitPath : implicitPaths) {
                    key = implicitPath + actionPath;
                    actionClass = uriClassMap.get(key);
                    if (actionClass != null) {
                        break;
                    }
                }
            }
            if (actionClass == null) {
                // Try loading the class named by the path
                key = actionPath;
                // Next, the class whose name is the path with dots, e.g. `/user/list` as
                // `user.list`, then the same with each implicit prefix.
                actionClass = getActionClass(key);
                if(actionClass == null){
                	 // Try prior path
                    for (String implicitPath : implicitPaths) {
                        key = implicitPath + actionPath;
                        actionClass = getActionClass(key);
                        if (actionClass != null) {
                            break;
                        }
                    }
                }
                if (actionClass == null) {
                    // Try action configuration
                    Action action = new Action();
                    key = actionPath;
                    DictionaryNode config = action.getCachedDictionary(key, false);
                    // without a language there are no texts to look for
                    if (config == null && language != null) {
                        DictionaryNode dic = action
                            .getCachedDictionary(key+language.getCode(), false);
                        if (dic != null) {
                            config = new DictionaryNode();
                        }
                    }
                    if (config == null) {
                        // Try prior path
                        for (String implicitPath : implicitPaths) {
                            key = implicitPath + actionPath;
                            config = action.getCachedDictionary(key, false);
                            if (config == null && language != null) {
                                DictionaryNode dic = action.getCachedDictionary(
                                    key + language.getCode(), false);
                                if (dic != null) {
                                    config = new DictionaryNode();
                                }
                            }
                            if (config != null) {
                                break;
                            }
                        }
                    }
                    // With no configuration at all, an action is created only if a view resource
                    // exists; otherwise null tells the caller to pass the request on.
                    if (config == null) {
                        if (determineActionView(context, requestUri, requestUri) == null) {
                            return null;
                        }
                        key = actionPath;
                    }
                    //使用与uri匹配的默认action类
                    for (Map.Entry<Pattern, Class<Action>> entry : defaultActionClassMap.entrySet()) {
                        if (entry.getKey().matcher(requestUri).matches()) {
                            actionClass = entry.getValue();
                            break;
                        }
                    }
                }
            }
            uriClassMap.put(key, actionClass);
        }
        if(actionClass == null){
        	return null;
        }
        // A new instance is created for each request; only the class is cached.
        Action action = actionClass.newInstance();
        action.setKey(key);
        action.setLanguage(language);
        return action;
    }

    private Class<Action> getActionClass(String key) {
        // e.g. `/user/list` becomes `user.list`; a failed load is logged at INFO level and gives
        // null, so the caller tries the next option.
        String className = StringUtil.replaceAll(key, "/", ".");
        if (className.startsWith(".")) {
            className = className.substring(1);
        }

        try {
            return ReflectionUtil.loadClass(className, Action.class);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Load class {0} failed: {1}",
                new Object[] { className, ex.getMessage() });
        }
        return null;
    }
    
    @Override
    public void destroy() {
        // Closes the shared data source manager when the container removes the filter.
        logger.info("Invoking ActionFilter.destroy()");
        DataSourceManager.getInstance().close();
    }
}
