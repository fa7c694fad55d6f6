/*
 * REST endpoints under /api/kms for managing disks, scoped to the current user's domain from
 * getUser() and delegating storage to DiskService. Results are wrapped by success("ok", ...). It
 * covers listing, bulk creation for departments, update, single and bulk deletion, lookup of
 * department admins, and a domain disk tree.
 */
package com.almevio.km.core.disk.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = { "/api/kms" })
public class DiskController extends AbstractBaseController {

	@Autowired
	private DiskService diskService;
	
	@Autowired
	private UserService userService;
	
	public void setDiskService(DiskService diskService) {
		this.diskService = diskService;
	}

	@GetMapping(path = "/disks/departments", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource listDepartmentDisks(@RequestParam(required = false) String diskType,
			@RequestParam(required = false, defaultValue = "10") int linesPerPage,
			@RequestParam(required = false, defaultValue = "1") int pageNo) throws Exception {
		DataPackage<Disk> disks=null;
		// A blank diskType lists department disks, and "newDisk" lists type-9 disks, the type
		// NewDiskController assigns. Any other value leaves disks null, and null is returned as
		// the data.
		if(StringUtil.isBlank(diskType)) {
			disks = diskService.listDepartmentDisks(getUser().getDomainid(), linesPerPage, pageNo);
		}else if(diskType.equals("newDisk")) {
			disks = diskService.listDisksByType(9, getUser().getDomainid(), linesPerPage, pageNo);
		}
		return success("ok", disks);
	}
	
	@PostMapping(path = "/disks/departments", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource createsDepartmentDisks(@RequestBody String[] deptIds) throws Exception {
		if(deptIds==null||deptIds.length==0) {
			throw new InvalidRequestException("请求参数有误");
		}
		int departmentDisks = diskService.createDepartmentDisks(deptIds, getUser().getDomainid());
		return success("ok", departmentDisks);
	}
	
	@PutMapping(path = "/disks/{diskId}", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource update(@PathVariable(name="diskId") String diskId,@RequestBody Disk disk) throws Exception {
		// The stored record is located by the id carried in the body.
		Disk diskByFind=diskService.find(disk.getId());
		if(diskByFind==null) {
			throw new InvalidRequestException("请求参数有误");
		}
		// Owner, type and domain are copied from the stored record because the DAO update writes
		// every column. This keeps a client from changing them and keeps them from being
		// overwritten by values missing from the body.
		disk.setOwnerId(diskByFind.getOwnerId());
		disk.setType(diskByFind.getType());
		disk.setDomainId(diskByFind.getDomainId());
		IEntity update = diskService.update(disk);
		return success("ok", update);
	}
	
	@DeleteMapping(path = "/disks/{diskId}", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource delete(@PathVariable(name="diskId")String diskId) throws Exception {
		// Deletes one disk by its path id, with no existence check first.
		diskService.delete(diskId);
		return success("ok", true);
	}
	
	@DeleteMapping(path = "/disks", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteDisks(@RequestBody String[] diskId) throws Exception {
		// Bulk delete; an empty or missing array is rejected before reaching the service.
		if(diskId==null||diskId.length==0) {
			throw new InvalidRequestException("请求参数有误");
		}
		diskService.delete(diskId);
		return success("ok", true);
	}
	
	@GetMapping(path = "/disks/{diskId}/superadmins", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource listDepartmentAdminByDiskId(@PathVariable(name="diskId")String diskId) throws Exception {
		getUser();
		// Lists users holding the role id KMDEPTADMINROLEID on this disk.
		List<KmsUser> users = this.userService.listUserByRoleAndDiskId("KMDEPTADMINROLEID", diskId);
		return success("ok", users);
	}
	
	@GetMapping(path = "/disksTree", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getDiskTree() throws Exception {
		// The tree comes back as a ready-built string, not as objects.
		String diskTree = diskService.getDisksTree(getUser().getDomainid());
		return success("ok", diskTree);
	}
	
	
	
}
