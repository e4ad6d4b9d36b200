<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.*,java.util.*,com.tellelor.wak.*,com.tellelor.wak.mgr.*,com.tellelor.util.*" %><%
  // The default view: renders the action of the request. For an action with a Query, the
  // parameter "output" chooses what: html (the list, default), json (a page of rows), material
  // (an ajax table's columns), csv or xlsx (a download).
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
      request.setAttribute("WakExcludeLayout", Boolean.TRUE);
      File file = File.createTempFile("wak", "." + output);
      try {
        if (output.equals("csv")) {
          dbAction.generateCsv(file.getPath());
          response.setContentType("text/csv; charset=UTF-8");
        } else {
          dbAction.generateXlsx(file.getPath());
          response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        String name = wakAction.getKey().substring(wakAction.getKey().lastIndexOf('/') + 1);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "." + output + "\"");
        try (InputStream in = new FileInputStream(file)) {
          in.transferTo(response.getOutputStream());
        }
      } finally {
        file.delete();
      }
      return;
    }
%><script type="text/javascript">window.jQuery || document.write('<script src="<%= request.getContextPath() %>/js/jquery.min.js"><\/script>');
window.fs_addLoadEvent = window.fs_addLoadEvent || function (f) { if (document.readyState === 'complete') f(); else window.addEventListener('load', f); };</script>
<div class="action" id="action<%= wakAction.getId() %>">
<h2><%= StringEscapeUtil.escapeHtml(title.isEmpty() ? wakAction.getKey() : title) %></h2>
<% dbAction.generateHtml(out, permission); %>
</div><%
  } else {
%><div class="action" id="action<%= wakAction.getId() %>">
<h2><%= StringEscapeUtil.escapeHtml(title.isEmpty() ? wakAction.getKey() : title) %></h2>
</div><%
  }
%>
