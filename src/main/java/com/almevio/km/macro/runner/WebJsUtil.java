/*
 * Bundles the current user, a file, the user's department and the file's disk into one object,
 * with plain getters and setters and a constructor that sets all four.
 */
package com.almevio.km.macro.runner;

import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.department.model.Department;
import com.almevio.km.user.model.KmsUser;

public class WebJsUtil {
	private KmsUser user;
	private FileEntity file;
	private Department userDepartment;
	private Disk fileDisk;
	
	
	
	public KmsUser getUser() {
		return user;
	}
	public void setUser(KmsUser user) {
		this.user = user;
	}
	public FileEntity getFile() {
		return file;
	}
	/**
	 * The arguments are stored as given, with no null checks, so any of the four getters can
	 * return null.
	 */
	public WebJsUtil(KmsUser user,FileEntity file,Department department,Disk disk) {
		super();
		this.user = user;
		this.file = file;
		this.userDepartment=department;
		this.fileDisk=disk;
	}
	public void setFile(FileEntity file) {
		this.file = file;
	}
	public Department getUserDepartment() {
		return userDepartment;
	}
	public void setUserDepartment(Department userDepartment) {
		this.userDepartment = userDepartment;
	}
	public Disk getFileDisk() {
		return fileDisk;
	}
	public void setFileDisk(Disk fileDisk) {
		this.fileDisk = fileDisk;
	}

	
	
}
