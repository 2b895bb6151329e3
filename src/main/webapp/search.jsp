<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, java.util.Map" %>
<%-- ?index=<index dir>&q=<query>[&fields=dockey,title,artist][&sort=<field>] : QSearcher over an index an indexer built --%>
<jsp:useBean id="query" class="com.weldatra.search.QQuery" />
<jsp:useBean id="searcher" class="com.weldatra.search.QSearcher" />
<% String fields = request.getParameter("fields") == null ? "dockey,title,artist" : request.getParameter("fields");
   query.setUserQuery(request.getParameter("q"));
   searcher.setIndexDirectory(request.getParameter("index"));
   searcher.setQuery(query);
   if (request.getParameter("sort") != null) searcher.setSortField(request.getParameter("sort"));
   searcher.search(); %>
<html><body>
<p><%= searcher.getHitsCount() %> hits for <%= query.getQuery() %></p>
<ul>
<% for (Iterator it = searcher.getDocs().iterator(); it.hasNext();) { Map doc = (Map) it.next(); %>
<li><% for (String field : fields.split(",")) { %><%= doc.get(field) %> <% } %></li>
<% } searcher.closeAll(); %>
</ul>
</body></html>
