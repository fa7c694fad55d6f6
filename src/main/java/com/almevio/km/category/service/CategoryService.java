/*
 * Declares the category service: reading categories as a two-level tree or as flat lists scoped by
 * org id, counting files per category, finding a category by name, and adding or removing links
 * between files and categories. It extends IService for Category, so it also carries the generic
 * service contract.
 */
package com.almevio.km.category.service;

import com.almevio.km.category.model.Category;
import com.almevio.km.category.model.CategoryFileCount;
import com.almevio.km.common.service.IService;

import java.util.List;
import java.util.Map;

public interface CategoryService extends IService<Category> {

	/**
	 * 获取文件目录树
	 * 
	 * @param orgid
	 *            目录所属部门
	 * @return 文件目录树数据
	 */
	public List<Map<String, Object>> getCaregorysTree(String orgid)
			throws Exception;

	/**
	 * 获取顶级文件目录
	 * 
	 * @param orgid
	 *            目录所属部门
	 * @return 文件目录数据
	 */
	public List<Category> getCaregorysParentList(String orgid) throws Exception;

	/**
	 * 获取文件目录
	 * 
	 * @return 文件目录数据
	 */
	public List<Category> getCaregorysList() throws Exception;

	/**
	 * 查询目录下文件数
	 */
	public List<CategoryFileCount> listFileCategoryCount() throws Exception;

	/**
	 * Counts files only for the top-level categories of the given org.
	 */
	public List<CategoryFileCount> listFileCategoryCountByDomainid(String orgid)
			throws Exception;

	public Category findCategoryByName(String name) throws Exception;

	/**
	 * 添加文件目录
	 */
	public void insertFileCategory(String fileId, String categoryId)
			throws Exception;

	public void deleteByFileId(String id);

	public void deleteByFileIdAndCategoryId(String fileId, String categoryId);

}
