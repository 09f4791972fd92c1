<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.cydevia.psvn.launcher.internal.activation.ActivationData" %>
<% ActivationData data = ActivationData.getInstance(); %>
<!DOCTYPE html>
<html>
<head><title>Activation</title><script src="activation.js"></script></head>
<body>
<h1>Activation</h1>
<p>Product version: <%= data.getProductVersion() %><br>Hardware key: <%= data.getHardwareKey() %></p>
<% if (data.canActivateTrial()) { %>
<p><button onclick="activate('entry', '')">Activate a trial</button></p>
<% } else { %>
<p><%= data.getTrialNotAvailableMessage() %></p>
<% } %>
<p><a href="online">Online activation</a> | <a href="offline">Offline activation</a></p>
<p id="result"></p>
</body>
</html>
