<%@ page contentType="text/html; charset=UTF-8" import="com.weldatra.net.trackback.*" %>
<%-- ?tb=<trackback URL>[&url=&title=&blog_name=&excerpt=] : a trackback ping through TBClient --%>
<% String tbUrl = request.getParameter("tb") == null ? "http://localhost:9090/tb/user1/1001" : request.getParameter("tb");
   TrackBack trackback = new TrackBack();
   trackback.setUrl(request.getParameter("url") == null ? "http://localhost:8080/" : request.getParameter("url"));
   trackback.setTitle(request.getParameter("title") == null ? "QBox" : request.getParameter("title"));
   trackback.setBlogname(request.getParameter("blog_name") == null ? "QBox" : request.getParameter("blog_name"));
   trackback.setExcerpt(request.getParameter("excerpt"));
   boolean answered = new TBClient(tbUrl).send(trackback, "UTF-8"); %>
<html><body>
<p>ping <%= tbUrl %> : <%= answered ? "answered, error 0" : "not accepted" %></p>
</body></html>
