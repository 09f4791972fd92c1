<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.cydevia.psvn.launcher.internal.activation.ActivationData" %>
<% ActivationData data = ActivationData.getInstance(); %>
<!DOCTYPE html>
<html>
<head><title>Offline activation</title><script src="activation.js"></script></head>
<body>
<h1>Offline activation</h1>
<p>Product version: <%= data.getProductVersion() %><br>Hardware key: <%= data.getHardwareKey() %></p>
<p>Get a licence file for this hardware key and product version, then upload it here.</p>
<form id="offline">
    <label>Licence file: <input type="file" name="license" required></label>
    <button>Activate</button>
</form>
<p><a href="entry">Back</a></p>
<p id="result"></p>
<script>
document.getElementById('offline').onsubmit = function (event) {
    event.preventDefault();
    activate('offline', new FormData(this));
};
</script>
</body>
</html>
