<%@ page contentType="text/html; charset=UTF-8" import="com.tellelor.wak.Action,com.tellelor.util.StringEscapeUtil" %><%
  // The default view: renders the action of the request.
  Action wakAction = (Action) request.getAttribute("WakAction");
  String title = wakAction.getString(wakAction.getDictionary(), "Title");
%><div class="action" id="action<%= wakAction.getId() %>">
<h2><%= StringEscapeUtil.escapeHtml(title.isEmpty() ? wakAction.getKey() : title) %></h2>
</div>
