/*
 * Declares the category lookups and the file-to-category link operations on top of the generic DAO
 * contract, with one implementation per database type.
 */
package com.almevio.km.category.dao;

import com.almevio.km.category.model.Category;
import com.almevio.km.category.model.CategoryFileCount;
import com.almevio.km.common.dao.IDAO;

import java.util.List;

/**分类接口
 */
public interface CategoryDAO extends IDAO {

	List<Category> getCategoryList();

	List<Category> getCategoryParentList(String domainId);

	List<Category> getCategoryChildrenList(String parentId, String domainId);

	/**
	 * Yields one name-and-count pair per category. Implementations return null when the list is
	 * empty.
	 */
	List<CategoryFileCount> listFileCategoryCount(List<Category> categoryList) throws Exception;
	
	Category findCategoryByName(String name) throws Exception;

	void insertFileCategory(String fileId, String categoryId) throws Exception;

	void deleteByFileId(String id);

	void deleteByFileIdAndCategoryId(String fileId, String categoryId);

}
