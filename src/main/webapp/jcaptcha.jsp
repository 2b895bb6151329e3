<%@ page trimDirectiveWhitespaces="true" import="com.weldatra.jcaptcha.CaptchaService, javax.imageio.ImageIO" %>
<%-- GET: the captcha image of this session (PNG); ?answer=XXXX: the check of the answer (true/false) --%>
<% if (request.getParameter("answer") != null) {
	response.setContentType("text/plain");
	out.print(CaptchaService.getInstance().validateResponseForID(session.getId(), request.getParameter("answer")));
} else {
	response.setContentType("image/png");
	ImageIO.write(CaptchaService.getInstance().getImageChallengeForID(session.getId(), request.getLocale()),
			"png", response.getOutputStream());
} %>
