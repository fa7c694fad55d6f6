package com.almevio.km.history.service;

import com.almevio.km.common.service.IService;
import com.almevio.km.history.model.AttachmentHistory;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

import net.sf.json.JSONArray;

/**
 * Version history for editable attachments. All versions of one file share a sourceId. Methods
 * that take a path read the file id from the last segment before the extension, so
 * '/uploads/kms/x/abc.docx' refers to id 'abc'. Only doc, docx, xls and xlsx files (any letter
 * case) can get history.
 */
public interface AttachmentHistoryService extends IService<AttachmentHistory> {
		
	/**
     * 通过  id 取得  AttachmentHistory 实例
     * @param id
     * @return
     */
    AttachmentHistory findById(String id) throws Exception;

    /**
     * 判断 该attachmentId 是否有暂存的附件
     * @param attachmentId
     */
    AttachmentHistory hasTmpAttachment(String attachmentId) throws Exception;

    /**
     * 创建 AttachmentHistory 实例
     * @param attachmentHistory
     * @return
     */
    AttachmentHistory doCreate(AttachmentHistory attachmentHistory) throws Exception;

    /**
     * 更新 AttachmentHistory 实例
     * @param attachmentHistory
     * @return
     */
    AttachmentHistory doUpdate(AttachmentHistory attachmentHistory) throws Exception;
    
    /**
     * 删除 AttachmentHistory 实例
     * @param attachment
     */
    void doRemove(AttachmentHistory attachment) throws Exception;

    /**
     * @param path 新附件路径
     * @param oldAttachmentId 因该附件被替换所以需要知道oldId
     * @param itemName 字段名称
     * @param itemValue 原值
     * @return 更新后的值
     */
    String replaceAttachmentHistory(String path, String oldAttachmentId, String itemName, String itemValue, KmsUser user) throws Exception;

    /**
     * 复制附件生成新的 AttachmentHistory  文件存在于服务器上 值中添加了该新附件的信息
     * @param attachmentId 要复制的附件id
     * @param itemName 字段名称
     * @param itemValue 原值
     * @return 更新后的值
     */
    @Deprecated
    String addAttachmentHistory(String attachmentId, String docId, String itemName, String itemValue, KmsUser user) throws Exception;
    
    /**
     * Returns every version that shares this sourceId. The authority listing numbers them by list
     * position, so the first element is taken as the newest.
     */
    List<AttachmentHistory> listAttachmentHistoryBySourceId(String attachmentId) throws Exception;
    
    /**
     * 取得 sourceId 的所有附件历史， 并加入 判断条件， 判断是否显示 编辑和删除按钮
     * @param path 附件路径
     * @param user
     * @param webRoot
     * @return
     * @throws Exception
     */
    JSONArray listAttachmentHistoryBySourceIdWithAuthority(String path, KmsUser user,String webRoot) throws Exception;
    
    /**
     * 获取待编辑的文件信息
     * @param name
     * @param path
     * @param user
     * @return
     * @throws Exception
     */
    AttachmentHistory checkOut(String name, String path, KmsUser user) throws Exception;

    /**
     * 修复第一次打开没有附件版本历史的文档的情况
     * @param name
     * @param path
     * @param tmp
     * @param user
     * @return
     * @throws Exception
     */
    AttachmentHistory checkOutFixForOldData(String name, String path, boolean tmp, KmsUser user) throws Exception;

    /**
     * 编辑完后 需要保存的文件数据
     * @param path
     * @param attachmentId
     * @param itemName
     * @param itemValue
     * @param user
     * @return json值(要更新的值)
     * @throws Exception
     */
    String checkIn(String path, String attachmentId, String itemName, String itemValue, KmsUser user) throws Exception;

    /**
     * 通过 version 和 sourceId 查找AttachmentHistory 实例
     * @param version
     * @param sourceId
     */
	AttachmentHistory findByVersionAndSourceId(int version, String sourceId) throws Exception;

	/**
	 * 清除tmp文件
	 */
	void clearTmp() throws Exception;
    
}
