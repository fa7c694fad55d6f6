<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="kms" tagdir="/WEB-INF/tags" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>知识管理角色配置</title>
</head>
<body>
<h1>知识管理角色配置</h1>
<c:if test="${not empty ERROR_MESSAGE}"><p class="error"><c:out value="${ERROR_MESSAGE}"/></p></c:if>

<h2>角色</h2>
<table border="1">
    <tr><th>ID</th><th>名称</th><th>编号</th></tr>
    <c:forEach var="role" items="${datas.datas}">
        <tr><td><c:out value="${role.id}"/></td><td><c:out value="${role.name}"/></td><td><c:out value="${role.roleNo}"/></td></tr>
    </c:forEach>
</table>

<form method="get">
    <input type="hidden" name="domainId" value="<c:out value='${param.domainId}'/>">
    部门:
    <select name="departmentId">
        <option value="">全部</option>
        <c:if test="${not empty departments}"><kms:deptOptions depts="${departments}" selected="${departmentId}"/></c:if>
    </select>
    姓名: <input type="text" name="sm_name" value="<c:out value='${sm_name}'/>">
    <button type="submit">查询</button>
</form>

<h2>用户</h2>
<table border="1">
    <tr><th>ID</th><th>姓名</th><th>账号</th><th>角色</th></tr>
    <c:forEach var="user" items="${usersDataPackage.datas}">
        <tr>
            <td><c:out value="${user.id}"/></td>
            <td><c:out value="${user.name}"/></td>
            <td><c:out value="${user.loginno}"/></td>
            <td><c:forEach var="role" items="${user.roles}"><c:out value="${role.name}"/> </c:forEach></td>
        </tr>
    </c:forEach>
</table>
<p>第 <c:out value="${usersDataPackage.pageNo}"/> 页 / 共 <c:out value="${usersDataPackage.pageCount}"/> 页</p>
</body>
</html>
