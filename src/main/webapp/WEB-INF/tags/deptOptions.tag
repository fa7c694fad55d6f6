<%-- 部门树的下拉选项 (递归: 子部门缩进) --%>
<%@ tag pageEncoding="UTF-8" %>
<%@ attribute name="depts" required="true" type="java.util.List" %>
<%@ attribute name="selected" %>
<%@ attribute name="indent" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="kms" tagdir="/WEB-INF/tags" %>
<c:forEach var="dept" items="${depts}">
    <option value="<c:out value='${dept.id}'/>" <c:if test="${dept.id == selected}">selected</c:if>>${indent}<c:out value="${dept.name}"/></option>
    <c:if test="${not empty dept.children}"><kms:deptOptions depts="${dept.children}" selected="${selected}" indent="${indent}&#12288;"/></c:if>
</c:forEach>
