<%@ page contentType="text/html; charset=UTF-8" import="com.weldatra.schedule.*, java.text.SimpleDateFormat, java.util.Iterator" %>
<%-- the t_sync rows through java:comp/env/jdbc/qbox; ?stbl=&ttbl=&op=&lastdt=yyyy-MM-dd first sets one row --%>
<% TimestampManager manager = TimestampManager.newInstance("java:comp/env/jdbc/qbox");
   if (request.getParameter("op") != null) {
	JobTimestamp stamp = new JobTimestamp();
	stamp.setSourceTable(request.getParameter("stbl"));
	stamp.setTargetTable(request.getParameter("ttbl"));
	stamp.setOperation(request.getParameter("op"));
	stamp.setLastUpdateDate(new SimpleDateFormat("yyyy-MM-dd").parse(request.getParameter("lastdt")));
	manager.Update(stamp);
   }
   manager.loadAllTimestamp(); %>
<html><body>
<p><%= manager.getCount() %> rows of t_sync</p>
<table>
<% for (Iterator it = manager.getItems().iterator(); it.hasNext();) { JobTimestamp s = (JobTimestamp) it.next(); %>
<tr><td><%= s.getSourceTable() %></td><td><%= s.getTargetTable() %></td><td><%= s.getOperation() %></td><td><%= s.getLastUpdateDate() %></td></tr>
<% } %>
</table>
<% manager.freeAllResources(); %>
</body></html>
