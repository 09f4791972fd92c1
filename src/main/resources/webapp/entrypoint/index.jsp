<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.List,com.cydevia.cluster.info.ClusterInfo,com.cydevia.cluster.info.NodeInfo,com.cydevia.psvn.launcher.CoordinatorApplication" %>
<% List<ClusterInfo> clusters = CoordinatorApplication.getInstance().getActiveClusters(); %>
<!DOCTYPE html>
<html>
<head><title>Cydevia ALM clusters</title></head>
<body>
<h1>Active clusters</h1>
<% if (clusters.isEmpty()) { %>
<p>No cluster has a running node.</p>
<% } %>
<% for (ClusterInfo cluster : clusters) { %>
<h2>Cluster <%= cluster.getId() %></h2>
<ul>
<% for (NodeInfo node : cluster.getNodes()) { %>
  <li>Node <%= node.getNodeId() %> on <%= node.getHost() %>, started <%= node.getStarted() %></li>
<% } %>
</ul>
<% } %>
<p><a href="monitoring/">Monitoring</a></p>
</body>
</html>
