/*
 * REST endpoints under /api/kms/new/disk for type-9 disks in the current user's domain: create,
 * rename or reorder, list, and bulk delete. Create and update both reject a name that, after
 * trimming, equals the name of another type-9 disk in the same domain.
 */
package com.almevio.km.core.disk.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = { "/api/kms" })
public class NewDiskController extends AbstractBaseController {
	@Autowired
	private DiskService diskService;

	@PostMapping(path = "/new/disk", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource createNewDisk( @RequestBody Disk disk) throws Exception {
		List<Disk> listDisksByType = diskService.listDisksByType(9, getUser().getDomainid());
		for (Disk diskTemp : listDisksByType) {
			// Names are compared after trim(), so " Team " collides with "Team". The comparison is
			// case-sensitive, and a null name throws NullPointerException.
			if(disk.getName().trim().equals(diskTemp.getName().trim())) {
				throw new InvalidRequestException("网盘名称重复,请修改");
			}
		}
		// A fresh UUID serves as both the id and the owner id, so findDiskByOwnerId can also
		// locate this disk by its own id.
		String uuid = UUID.randomUUID().toString();
		disk.setId(uuid);
		disk.setType(9);
		disk.setDomainId(getUser().getDomainid());
		disk.setOwnerId(uuid);
		disk = (Disk) diskService.create(disk);
		return success("ok", disk);
	}
	
	@PutMapping(path = "/new/disk", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource updateNewDisk( @RequestBody Disk disk) throws Exception {
		List<Disk> listDisksByType = diskService.listDisksByType(9, getUser().getDomainid());
		for (Disk diskTemp : listDisksByType) {
			// The disk being edited is skipped by id, so saving it under its unchanged name is
			// allowed.
			if(disk.getName().trim().equals(diskTemp.getName().trim())&&!disk.getId().equals(diskTemp.getId())) {
				throw new InvalidRequestException("网盘名称重复,请修改");
			}
		}	
		// Only name and order number are taken from the request; type, owner and domain come from
		// the stored record, whose id must exist.
		Disk diskTemp = diskService.find(disk.getId());
		diskTemp.setOrderNo(disk.getOrderNo());
		diskTemp.setName(disk.getName());
		diskTemp=diskService.update(diskTemp);
		return success("ok", diskTemp);
	}
	
	@GetMapping(path = "/new/disk", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getNewDisks() throws Exception {
		// Returned sorted by ORDER_NO ascending, as the DAO query orders it.
		List<Disk> listDisksByType = diskService.listDisksByType(9, getUser().getDomainid());
		return success("ok",listDisksByType);
	}
	
	@DeleteMapping(path = "/new/disk", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteNewDisks( @RequestBody String[] diskId) throws Exception {
		if(diskId==null||diskId.length==0) {
			throw new InvalidRequestException("请求参数有误");
		}
		diskService.delete(diskId);
		return success("ok",true);
	}
	
	
}
