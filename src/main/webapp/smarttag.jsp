<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/smarttag.tld" prefix="q" %>
<% String name = request.getParameter("name") == null ? "song1" : request.getParameter("name");
   String apply = request.getParameter("apply") == null ? "true" : request.getParameter("apply"); %>
<html><body>
<q:smarttag action="play" parameterName="<%= name %>" onClick="play(this)" apply="<%= apply %>">Tears</q:smarttag>
</body></html>
