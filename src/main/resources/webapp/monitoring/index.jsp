<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.cydevia.cluster.coordinator.internal.MonitoringData,com.cydevia.cluster.info.ClusterInfo,com.cydevia.cluster.info.NodeInfo,com.cydevia.psvn.launcher.CoordinatorApplication" %>
<% MonitoringData data = CoordinatorApplication.getInstance().getMonitoringData(); %>
<!DOCTYPE html>
<html>
<head><title>Cydevia ALM monitoring</title></head>
<body>
<h1>Monitoring</h1>
<p>Taken at <%= data.getTime() %>: <%= data.getClusters().size() %> cluster(s), <%= data.getNodeCount() %> live node(s).</p>
<table border="1">
<tr><th>Cluster</th><th>State</th><th>Node</th><th>Host</th><th>Started</th></tr>
<% for (ClusterInfo cluster : data.getClusters()) { %>
<tr><td><%= cluster.getId() %></td><td><%= cluster.isActive() ? "active" : "no live node" %></td><td></td><td></td><td></td></tr>
<% for (NodeInfo node : cluster.getNodes()) { %>
<tr><td></td><td></td><td><%= node.getNodeId() %></td><td><%= node.getHost() %></td><td><%= node.getStarted() %></td></tr>
<% } %>
<% } %>
</table>
</body>
</html>
