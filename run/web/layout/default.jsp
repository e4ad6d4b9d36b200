<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.tellelor.wak.mgr.UIHelper,com.tellelor.wak.model.ui.*,com.tellelor.util.StringEscapeUtil" %><%
  // The default layout: the wrap page's entries by position, and the action view's output
  // (WakWrapPageContent) for a wrapped action page.
  UIHelper ui = UIHelper.getInstance();
  Page wrapPage = (Page) request.getAttribute("WakWrapPage");
  Page requested = (Page) request.getAttribute("WakAppliedWrapPage");
  String content = (String) request.getAttribute("WakWrapPageContent");
  Skin skin = (Skin) session.getAttribute("skin");
  Language language = (Language) session.getAttribute("language");
  Map<Position, List<PageEntry>> entries = ui.getPageEntrieByPage(wrapPage);
  String ctx = request.getContextPath();
  List<Integer> groups = (List<Integer>) session.getAttribute("associatedGroups");
%><!DOCTYPE html>
<html lang="<%= language == null ? "" : language.getCode() %>">
<head>
<meta charset="UTF-8">
<title><%= StringEscapeUtil.escapeHtml(String.valueOf(requested.getTitle())) %></title>
<% if (skin != null && skin.getUri() != null) { %><link rel="stylesheet" href="<%= ctx + skin.getUri() %>"><% } %>
</head>
<body class="skin-<%= skin == null ? "" : skin.getCode() %>">
<header>
  <span class="page-title"><%= StringEscapeUtil.escapeHtml(String.valueOf(wrapPage.getTitle())) %></span>
  <span class="languages"><% for (Language l : ui.getLanguages()) { %> <a href="?language=<%= l.getCode() %>"<%= l == language ? " class=\"current\"" : "" %>><%= StringEscapeUtil.escapeHtml(l.getName()) %></a><% } %></span>
<% if (session.getAttribute("userName") != null) { %>  <span class="user"><%= StringEscapeUtil.escapeHtml((String) session.getAttribute("userName")) %></span>
<% } %>  <span class="skins"><% for (Skin s : ui.getSkins()) { %> <a href="?skin=<%= s.getCode() %>"<%= s == skin ? " class=\"current\"" : "" %>><%= StringEscapeUtil.escapeHtml(s.getName()) %></a><% } %></span>
</header>
<nav class="menu"><% for (Menu menu : ui.getRootMenus()) { if (ui.menuAccessAllowed(groups, menu)) { %>
  <a href="<%= ctx + menu.getContent() %>"><%= StringEscapeUtil.escapeHtml(menu.getName()) %></a><%
  for (Menu child : menu.getChildren()) { if (ui.menuAccessAllowed(groups, child)) { %>
  <a class="child" href="<%= ctx + child.getContent() %>"><%= StringEscapeUtil.escapeHtml(child.getName()) %></a><% } } } } %>
</nav>
<% for (Position position : ui.getPositions()) {
     List<PageEntry> list = entries == null ? null : entries.get(position);
     boolean main = "main".equals(position.getCode());
     if (list == null && !(main && content != null)) continue; %>
<div class="position position-<%= position.getCode() %>">
<%   if (list != null) for (PageEntry entry : list) { %>
  <div class="entry">
<%     if (entry.isShowTitle()) { %>    <h3><%= StringEscapeUtil.escapeHtml(entry.getTitle()) %></h3>
<%     } %>    <%= entry.getModule() == null ? "" : entry.getModule().getContent() %>
  </div>
<%   }
     if (main && content != null) { %>
  <div class="content"><%= content %></div>
<%   } %>
</div>
<% } %>
</body>
</html>
