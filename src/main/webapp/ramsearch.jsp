<%@ page contentType="text/html; charset=UTF-8" import="com.weldatra.lucene.RamIndex, com.weldatra.search.DocumentList, com.weldatra.siren.analysis.SirenAnalyzer, org.apache.lucene.queryParser.QueryParser, org.apache.lucene.search.*, java.util.Iterator, java.util.Map" %>
<%-- ?target=artist|title|track&q=<query> : search of the RAM index that RamIndexHandler keeps (context attribute <target>RamIndex) --%>
<% String target = request.getParameter("target");
   RamIndex ramIndex = (RamIndex) application.getAttribute(target + "RamIndex");
   IndexSearcher searcher = new IndexSearcher(ramIndex.getDirectory());
   Query query = new QueryParser("contents_t", new SirenAnalyzer(false)).parse(request.getParameter("q"));
   Hits hits = searcher.search(query); %>
<html><body>
<p><%= hits.length() %> hits in <%= target %>RamIndex for <%= query %></p>
<ul>
<% for (Iterator it = new DocumentList(hits).iterator(); it.hasNext();) { Map doc = (Map) it.next(); %>
<li><%= doc.get("dockey") %> <%= doc.get(target + "nm_t") %> / <%= doc.get("artistnm_t") %></li>
<% } searcher.close(); %>
</ul>
</body></html>
