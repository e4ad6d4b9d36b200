<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.*,java.util.*,com.tellelor.wak.*,com.tellelor.wak.mgr.*,com.tellelor.util.*" %><%!
  // Sends the file to the browser as a download named after the action, without the layout.
  static void download(Action action, HttpServletRequest request, HttpServletResponse response, File file, String extension, String contentType) throws IOException {
    request.setAttribute("WakExcludeLayout", Boolean.TRUE);
    response.setContentType(contentType);
    response.setHeader("Content-Disposition", "attachment; filename=\"" + action.getKey().substring(action.getKey().lastIndexOf('/') + 1) + "." + extension + "\"");
    try (InputStream in = new FileInputStream(file)) {
      in.transferTo(response.getOutputStream());
    }
  }
%><%
  // The default view: renders the action of the request. A wakProcess parameter first runs that
  // process of the action and returns to the list (or shows why it failed). The parameter
  // "output" chooses what: form (the action's form, by mode insert, update, copy or view), and
  // for an action with a Query: html (the list, default), json (a page of rows), material (an
  // ajax table's columns), csv or xlsx (a download).
  Action wakAction = (Action) request.getAttribute("WakAction");
  String title = wakAction.getString(wakAction.getDictionary(), "Title");
  String output = request.getParameter("output") == null ? "html" : request.getParameter("output");
  String userId = (String) session.getAttribute("userId");
  List<Integer> groups = (List<Integer>) session.getAttribute("associatedGroups");
  if (userId != null) {
    // A logged-in user must come from an allowed address and within the user's schedule.
    try {
      AdmHelper.getInstance().checkIp(java.net.InetAddress.getByName(CookieHelper.getRemoteAddr(request)), Integer.parseInt(userId), groups);
      AdmHelper.getInstance().checkAccessTime(Integer.parseInt(userId), groups);
    } catch (AppException ex) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      String message = wakAction.getString(wakAction.getDictionary(), "Message." + ex.getCode());
      %><div class="refused"><%= StringEscapeUtil.escapeHtml(message.isEmpty() ? "Access refused" : message) %> (<%= ex.getCode() %>)</div><%
      return;
    }
  }
  String self = request.getContextPath() + wakAction.getKey() + ".jsp";
  String heading = "<div class=\"action\" id=\"action" + wakAction.getId() + "\">\n<h2>" + StringEscapeUtil.escapeHtml(title.isEmpty() ? wakAction.getKey() : title) + "</h2>\n";
  String process = request.getParameter("wakProcess");
  String failure = "";
  if (process != null) {
    try {
      // The buttons' rights: Insert (create, copy) I, Update U, Delete D.
      String right = process.equals("Insert") ? "I" : process.equals("Update") ? "U" : process.equals("Delete") ? "D" : null;
      if (right != null) {
        try {
          AdmHelper.getInstance().checkModuleRight(userId == null ? -1 : Integer.parseInt(userId), groups, wakAction.getKey(), right);
        } catch (AppException ex) {
          throw (AppException) ValidationHelper.getValidationException(ex.getCode(), ex.getParams(), wakAction.getString(wakAction.getDictionary(), "Message." + ex.getCode()));
        }
      }
      wakAction.process(process);
      response.sendRedirect(self);
      return;
    } catch (AppException ex) {
      failure = "<div class=\"failure\">" + StringEscapeUtil.escapeHtml(ex.getMessage()) + "</div>\n";
    }
  }
  String script = "<script type=\"text/javascript\">window.jQuery || document.write('<script src=\"" + request.getContextPath() + "/js/jquery.min.js\"><\\/script>');\n"
      + "window.fs_addLoadEvent = window.fs_addLoadEvent || function (f) { if (document.readyState === 'complete') f(); else window.addEventListener('load', f); };</script>\n";
  if (output.equals("form")) {
    String mode = request.getParameter("mode") == null ? "insert" : request.getParameter("mode");
    com.tellelor.dictionary.DictionaryNode fetchNode = wakAction.getConfig().getChildIgnoreCase("Process.Fetch");
    if (process == null && !mode.equals("insert") && fetchNode != null) {
      DBHelper.process(wakAction, wakAction.getParameters(), fetchNode);
    }
%><%= script %><script type="text/javascript" src="/stubs/js/livevalidation.js"></script>
<%= heading %><%= failure %><form method="post" action="<%= self %>">
<input type="hidden" name="output" value="form" /><input type="hidden" name="mode" value="<%= StringEscapeUtil.escapeHtml(mode) %>" />
<% if (!mode.equals("view")) { %><input type="hidden" name="wakProcess" value="<%= mode.equals("update") ? "Update" : "Insert" %>" />
<% } %><%= com.tellelor.wak.html.HtmlHelper.buildForm(wakAction, mode) %>
<div class="buttons"><% if (!mode.equals("view")) { %><button type="submit"><%= StringEscapeUtil.escapeHtml(wakAction.getString(wakAction.getDictionary(), "Button.Save")) %></button> <% } %><a href="<%= self %>"><%= StringEscapeUtil.escapeHtml(wakAction.getString(wakAction.getDictionary(), "Button.Back")) %></a></div>
</form>
</div><%
    return;
  }
  com.tellelor.dictionary.DictionaryNode olapNode = wakAction.getConfig().getChildIgnoreCase("Olap");
  if (wakAction instanceof DBAction && olapNode != null) {
    // The pivot of the Olap node as the report options ask (JSON parameter reportOptions, else
    // the node's ReportOptions); drilling into a value filters its dimension and shows the next
    // level. output=csv exports the source rows behind the filters.
    String options = StringUtil.nvlEx(request.getParameter("reportOptions"), StringUtil.nvlEx(wakAction.getString(olapNode, "ReportOptions"), "{}"));
    wakAction.getParameters().put("reportOptions", options);
    Map reportOptions = (Map) wakAction.interpret("JSON.parse(parameters.get('reportOptions'))");
    if (output.equals("csv")) {
      File file = File.createTempFile("wak", ".csv");
      try {
        com.tellelor.wak.mgr.OlapHelper.generateSourceDataToCsv(wakAction, olapNode, wakAction.getParameters(), reportOptions, file.getPath());
        download(wakAction, request, response, file, "csv", "text/csv; charset=UTF-8");
      } finally {
        file.delete();
      }
      return;
    }
    String query = request.getQueryString() == null ? "" : request.getQueryString().replaceAll("(^|&)output=[^&]*", "");
%><%= script %><%= heading %><div class="buttons"><a href="<%= self %>">&#8593;</a> <a href="<%= StringEscapeUtil.escapeHtml(self + "?" + query + (query.isEmpty() ? "" : "&") + "output=csv") %>">CSV</a></div>
<% com.tellelor.wak.mgr.OlapHelper.genHtml(wakAction, olapNode, wakAction.getParameters(), reportOptions, out); %>
<script type="text/javascript">(function () {
  var options = JSON.parse("<%= StringEscapeUtil.escapeJavaIgnoreWideCharacter(options).replace("</", "<\\/") %>");
  var names = <%= "['" + String.join("','", olapNode.getChildIgnoreCase("Dimension").getChildNameList()) + "']" %>;
  $(document).on('click', '#action<%= wakAction.getId() %> a.olap-drilldown', function () {
    var dm = options.dm = options.dm || {}, name = names[$(this).attr('olap-dm')], o = dm[name] = dm[name] || {};
    o.f = o.f || []; o.l = o.l || 0; o.f[o.l] = {v: $(this).attr('olap-value')}; o.l++;
    location.search = '?reportOptions=' + encodeURIComponent(JSON.stringify(options));
  });
})();</script>
</div><%
    return;
  }
  if (wakAction instanceof DBAction && wakAction.getConfig().getChildIgnoreCase("Query") != null) {
    DBAction dbAction = (DBAction) wakAction;
    String permission = AdmHelper.getInstance().getModulePermission(userId == null ? -1 : Integer.parseInt(userId), groups, wakAction.getKey());
    if (output.equals("json") || output.equals("material")) {
      request.setAttribute("WakExcludeLayout", Boolean.TRUE);
      response.setContentType("application/json; charset=UTF-8");
      if (output.equals("json")) {
        dbAction.generateJson(out);
      } else {
        dbAction.generateTableJsonMaterial(out, permission, false);
      }
      return;
    }
    if (output.equals("csv") || output.equals("xlsx")) {
      File file = File.createTempFile("wak", "." + output);
      try {
        if (output.equals("csv")) {
          dbAction.generateCsv(file.getPath());
          download(wakAction, request, response, file, output, "text/csv; charset=UTF-8");
        } else {
          dbAction.generateXlsx(file.getPath());
          download(wakAction, request, response, file, output, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
      } finally {
        file.delete();
      }
      return;
    }
%><%= script %><%= heading %><%= failure %><% dbAction.generateHtml(out, permission); %>
</div><%
  } else {
%><%= heading %><%= failure %></div><%
  }
%>
