/*
 * Seeds the km workspace with its application descriptor and four default role descriptors. For
 * each one it looks up the path with findByUri, and only when that returns null does it build the
 * object, turn it into XML with JaxbUtils and write it under the workspace root. The application
 * step comes first because every role created here takes its parent id and application id from it.
 * Anything the lookup finds is left untouched, so repeated calls only add what is not found.
 */
package com.almevio.km.init;

import cn.myapps.common.Environment;
import cn.myapps.common.model.application.Application;
import cn.myapps.common.model.role.Role;
import cn.myapps.designtime.application.service.ApplicationDesignTimeService;
import cn.myapps.designtime.common.service.DesignTimeServiceManager;
import cn.myapps.designtime.common.util.fs.VirtualFileSystemUtils;
import cn.myapps.designtime.common.util.xml.JaxbUtils;
import cn.myapps.designtime.role.service.RoleDesignTimeService;

/**
 * 初始化实例和角色
 * 
 */
public class InitInstance {

	/**
	 * If a lookup, conversion or write throws, the exception propagates and descriptors written
	 * earlier in the same call stay written.
	 */
	public static void init() throws Exception {

		// These paths are workspace-relative. findByUri receives them as they are, while each
		// write prepends rootPath to form the file location.
		String applicationFilePath = "/km.application/km.application";
		// 系统的默认角色
		String superRoleFilePath = "/km.application/企业知识管理员.role";
		String defaultRoleFilePath = "/km.application/员工.role";
		String deptRoleFilePath = "/km.application/部门知识管理员.role";
		String committeeRoleFilePath = "/km.application/专委会知识管理员.role";
		// 获得默认的文件路径
		String rootPath = Environment.getInstance().getWorkspaceRootPath(); 

		ApplicationDesignTimeService applicationService = DesignTimeServiceManager.applicationDesignTimeService();
		Application application = applicationService.findByUri(applicationFilePath);
		if (application == null) {
			// A missing application is created with the fixed KM_APPLICATION_ID. When one is
			// found, the roles below use whatever id the loaded application carries.
			application = new Application();
			application.setId(Application.KM_APPLICATION_ID);
			application.setDescription("知识文档管理");
			application.setName("km");
			application.setType(2);
			application.setOrderNo(0);
			application.setDatasourceId("");
			application.setActivated(true);
			String data = JaxbUtils.convertToXml(application);
			VirtualFileSystemUtils.writeStringToFile(rootPath + applicationFilePath, data);
		}

		RoleDesignTimeService roleDesignTimeService = DesignTimeServiceManager.roleDesignTimeService();
		Role superRole = roleDesignTimeService.findByUri(superRoleFilePath);
		// 创建系统的超级用户角色
		if (superRole == null) {
			superRole = new Role();
			// KnowledgeMapController compares role ids against this string to recognise an
			// enterprise knowledge administrator.
			superRole.setId("KMSUPERADMINROLEID");
			superRole.setName("企业知识管理员");
			// Parent id and application id both come from the application resolved above, which is
			// why the application has to be handled before any role.
			superRole.setParentId(application.getId());
			superRole.setApplicationid(application.getId());
			superRole.setStatus(1);
			superRole.setRoleNo("0100");
			String data = JaxbUtils.convertToXml(superRole);
			VirtualFileSystemUtils.writeStringToFile(rootPath + superRoleFilePath, data);
		}

		Role defaultRole = roleDesignTimeService.findByUri(defaultRoleFilePath);
		// 创建默认的员工角色
		if (defaultRole == null) {
			defaultRole = new Role();
			defaultRole.setId("KMNORMALROLEID");
			defaultRole.setName("员工");
			defaultRole.setParentId(application.getId());
			defaultRole.setApplicationid(application.getId());
			defaultRole.setStatus(1);
			defaultRole.setRoleNo("0001");
			String data = JaxbUtils.convertToXml(defaultRole);
			VirtualFileSystemUtils.writeStringToFile(rootPath + defaultRoleFilePath, data);
		}
		
		Role deptRole = roleDesignTimeService.findByUri(deptRoleFilePath);
		// 创建部门知识管理员
		if (deptRole == null) {
			deptRole = new Role();
			deptRole.setId("KMDEPTADMINROLEID");
			deptRole.setName("部门知识管理员");
			deptRole.setParentId(application.getId());
			deptRole.setApplicationid(application.getId());
			deptRole.setStatus(1);
			deptRole.setRoleNo("0010");
			String data = JaxbUtils.convertToXml(deptRole);
			VirtualFileSystemUtils.writeStringToFile(rootPath + deptRoleFilePath, data);
		}
		
		Role committeeRole = roleDesignTimeService.findByUri(committeeRoleFilePath);
		// 创建专委会知识管理员
		if (committeeRole == null) {
			committeeRole = new Role();
			committeeRole.setId("KMCOMMITTEEADMINROLEID");
			committeeRole.setName("专委会知识管理员");
			committeeRole.setParentId(application.getId());
			committeeRole.setApplicationid(application.getId());
			committeeRole.setStatus(1);
			committeeRole.setRoleNo("0020");
			String data = JaxbUtils.convertToXml(committeeRole);
			VirtualFileSystemUtils.writeStringToFile(rootPath + committeeRoleFilePath, data);
		}

	}
}
