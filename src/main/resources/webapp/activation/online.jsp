<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.cydevia.psvn.launcher.internal.activation.ActivationData" %>
<% ActivationData data = ActivationData.getInstance(); %>
<!DOCTYPE html>
<html>
<head><title>Online activation</title><script src="activation.js"></script></head>
<body>
<h1>Online activation</h1>
<p>Product version: <%= data.getProductVersion() %><br>Hardware key: <%= data.getHardwareKey() %></p>
<form id="online">
    <label>Product key: <input name="productKey" required></label>
    <button>Activate</button>
</form>
<p><a href="entry">Back</a></p>
<p id="result"></p>
<script>
document.getElementById('online').onsubmit = function (event) {
    event.preventDefault();
    var request = { productKey: this.productKey.value, hardwareKey: '<%= data.getHardwareKey() %>', productVersion: '<%= data.getProductVersion() %>' };
    fetch('<%= data.getGeneratorUrl() %>', { method: 'POST', body: JSON.stringify(request) })
        .then(function (r) { return r.json(); })
        .then(function (answer) { return activate('online', new URLSearchParams(answer)); });
};
</script>
</body>
</html>
