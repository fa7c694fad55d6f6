/*
 * Holds a team record: name, serial number, creator, creation time, the id of its document disk, a
 * subscription flag, and two arrays of permission codes for department-wide and company-wide
 * access. Members and stages are loaded lazily from their Spring services by this team's id the
 * first time their getters find the field null. After that they stay cached on the object. The
 * permission getters filter their arrays and write them back, so reading them also normalizes the
 * stored value.
 */
package com.almevio.km.tkm.team.model;

import cn.myapps.common.util.SpringApplicationContextUtil;

import com.almevio.km.common.model.IEntity;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.stage.model.Stage;
import com.almevio.km.tkm.stage.service.StageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Team implements IEntity {

	private static final long serialVersionUID = 5486984158955637484L;
	
	// department permission
	public static final String DEPARTMENT_PREVIEW = "preview";
	/**
	 * Department and company codes share the same strings, so TeamServiceImpl can compare company
	 * permissions against the department constants and still get a match.
	 */
	public static final String DEPARTMENT_DOWNLOAD = "download";
	
	// company permission
	public static final String COMPANY_PREVIEW = "preview";
	public static final String COMPANY_DOWNLOAD = "download";

	/**
	 * member roles
	 */
	public static final int Member_Admin = 5;
	public static final int Member_common = 6;
	
	
	/**
	 * TeamServiceImpl.create sets this to the id of the team's newly created disk. The team id and
	 * diskId are therefore equal, and a file's disk id can be used to find its team.
	 */
	private String id;

	/** 名称 */
	private String name;
	
	/** 流水号 */
	private String serialNumber;
	
	/** 描述 */
	private String description;
	
	/** 创建人ID */
	private String creatorId;
	
	/** 创建人 */
	private String creator;
	
	/** 创建时间 */
	private Date createDate;
	
	/** 成员 */
	private List<Member> members;
	
	/** 环节 */
	private List<Stage> stages;
	
	
	/**
	 * Holds permission codes such as DEPARTMENT_PREVIEW or DEPARTMENT_DOWNLOAD; it may also hold
	 * localized labels, which the getter drops.
	 */
	private String[] deptPermission;
	
	private String[] compPermission;
	
	
	private String diskId;

	boolean subscription;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public List<Member> getMembers() {
		if (this.members == null) {
			// If the lookup throws, the stack trace is printed, the field stays null and this
			// getter returns null, so the next call tries the lookup again.
			MemberService memberService = SpringApplicationContextUtil.getBean(MemberService.class);
			try {
				this.members = memberService.listMembersByTeamId(this.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.members;
	}

	public void setMembers(List<Member> members) {
		this.members = members;
	}

	public List<Stage> getStages() {
		if (this.stages == null) {
			// Caching works as in getMembers: a non-null list, even an empty one, is not reloaded
			// unless setStages replaces it.
			StageService stageService = SpringApplicationContextUtil.getBean(StageService.class);
			try {
				this.stages = stageService.listStagesByTeamId(this.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.stages;
	}
	
	public void setStages(List<Stage> stages) {
		this.stages = stages;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	// permission, without the localized preview/download labels
	public String[] getDeptPermission() {
		// A null array is treated as empty, so after the first call the field holds an empty array
		// rather than null.
		List<String> list = deptPermission == null ? new ArrayList<String>() : Arrays.asList(deptPermission);
		// Arrays.asList returns a fixed-size list that would reject iterator.remove, so the values
		// are copied into an ArrayList first.
		List<String> deptPermissionList = new ArrayList<String>(list);
		Iterator<String> iterator = deptPermissionList.iterator();
		while(iterator.hasNext()) {
			String value = iterator.next();
			if (value.equals("预览") || value.equals("下载")) iterator.remove();
		}
		// Writes the filtered copy back to the field, e.g. ["download", "下载"] is stored and
		// returned as ["download"]; repeated calls return the same content.
		this.deptPermission = deptPermissionList.toArray(new String[deptPermissionList.size()]);
		return this.deptPermission;
	}

	public void setDeptPermission(String[] deptPermission) {
		this.deptPermission = deptPermission;
	}

	/**
	 * Applies the same filtering and write-back as getDeptPermission to the company-wide codes.
	 */
	public String[] getCompPermission() {
		List<String> list = compPermission == null ? new ArrayList<String>() : Arrays.asList(compPermission);
		List<String> compPerssionList = new ArrayList<String>(list);
		Iterator<String> iterator = compPerssionList.iterator();
		while(iterator.hasNext()) {
			String value = iterator.next();
			if (value.equals("预览") || value.equals("下载")) iterator.remove();
		}
		this.compPermission = compPerssionList.toArray(new String[compPerssionList.size()]);
		return this.compPermission;
	}

	public void setCompPermission(String[] compPermission) {
		this.compPermission = compPermission;
	}

	public String getDiskId() {
		return diskId;
	}

	public void setDiskId(String diskId) {
		this.diskId = diskId;
	}

	public boolean isSubscription() {
		return subscription;
	}

	public void setSubscription(boolean subscription) {
		this.subscription = subscription;
	}

}
