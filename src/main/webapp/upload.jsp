<%@ page contentType="text/html; charset=UTF-8" import="com.oreilly.servlet.MultipartRequest, com.oreilly.servlet.multipart.*, java.io.File" %>
<%-- POST a file (field "file"): a .gif/.jpg is saved under output/upload, renamed name[1].jpg ... when taken; others refused --%>
<html><body>
<% if ("POST".equals(request.getMethod())) {
	File dir = new File("output/upload");
	dir.mkdirs();
	try {
		MultipartRequest multi = new MultipartRequest(request, dir.getPath(), 1024 * 1024, "UTF-8", new QFileRenamePolicy());
		out.println("<p>saved " + multi.getOriginalFileName("file") + " as " + new File(dir, multi.getFilesystemName("file")) + "</p>");
	} catch (MultiPartRequestRuntimeException e) {
		out.println("<p>refused: " + e.getMessage() + "</p>");
	}
} %>
<form method="post" enctype="multipart/form-data"><input type="file" name="file"><input type="submit"></form>
</body></html>
