/*
 * Implements the category service on CategoryDAO and, through FileService, keeps the category name
 * copies held in each file's categorysJson in step with the category table. Create and update
 * first reject a name that another category already uses. Update rewrites the stored name in every
 * linked file, and delete strips the category entry from every linked file before the row is
 * removed. Reads and file-link changes pass straight to the DAO, and the tree method builds two
 * levels of maps from parent and child queries.
 */
package com.almevio.km.category.service;

import com.almevio.km.category.dao.CategoryDAO;
import com.almevio.km.category.model.Category;
import com.almevio.km.category.model.CategoryFileCount;
import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CategoryServiceImpl extends AbstractBaseService implements CategoryService {

	@Autowired
    private CategoryDAO dao;
	
	@Autowired
	private FileService fileService;
	
	@Override
	public IDAO getDao() {
		
		return dao;
	}
	
	@Override
	public IEntity create(IEntity entity) throws Exception {
		Category category = (Category) entity;
		// validate returns true on a name clash, so true here means reject; a new category has no
		// id, so any matching name clashes.
		if (validate(entity)) {
			throw new InvalidRequestException(category.getName() + "名称已存在.");
		}
		return super.create(entity);
	}
	
	@Override
	public IEntity update(IEntity entity) throws Exception {
		Category category = (Category) entity;
		// Checked before any file is touched, so a rejected rename changes nothing.
		if (validate(entity))
			throw new InvalidRequestException(category.getName() + "名称已存在");
        /*update 文件关联的 categroysJson内容Name*/
        List<FileEntity> files = fileService.listByCategoryId(category.getId());
		for(FileEntity fileEntity:files){
			JSONArray categorysJson = fileEntity.getCategorysJson();
			for(Object object:categorysJson){
				JSONObject jsonObject = (JSONObject)object;
				String categoryId = jsonObject.getString("categoryId");
				// Each file is saved once, when its entry for this category is found; break ends
				// the scan because the name is already set.
				if(category.getId().equals(categoryId)){
					jsonObject.put("categoryName", category.getName());
					fileService.update(fileEntity);
					break;
				}
			}
		}
		return super.update(entity);
	}
	
	@Override
	public IEntity find(String pk) throws Exception {

		return dao.find(pk);
	}
	
	/**
	 * Returns true when the DAO finds a category by this name whose name matches ignoring case and
	 * which is not this same category. Example: updating id 7 named "Docs" when the DAO returns id
	 * 7 gives false, but when it returns id 9 "docs" it gives true.
	 */
	private boolean validate(IEntity entity) throws Exception {
		Category category = (Category) entity;
		Category categoryByName = dao.findCategoryByName(category.getName());
		if (categoryByName != null) {
			if (!StringUtil.isBlank(category.getId())) {
				if (category.getId().equals(categoryByName.getId())) {
					return false;
				}
			}
			return category.getName().equalsIgnoreCase(categoryByName.getName());
		}
		return false;
	}

	@Override
	public List<Map<String, Object>> getCaregorysTree(String orgid) throws Exception {
		List<Map<String, Object>> treeList = new ArrayList<Map<String, Object>>();
		List<Category> categorysList = dao.getCategoryParentList(orgid);
		for(Category category : categorysList) {
			Map<String, Object> parentMap = new HashMap<String, Object>();
			parentMap.put("id", category.getId());
			parentMap.put("name", category.getName());
			// Top-level nodes get an empty parentId; children carry their parent's id, and their
			// Children is null because only two levels are built.
			parentMap.put("parentId", "");
			List<Category> categorysChildrenList = 
					dao.getCategoryChildrenList(category.getId(), orgid);
			List<Map<String, Object>> childrenList = new ArrayList<Map<String, Object>>();
			for(Category children : categorysChildrenList) {
				Map<String, Object> childrenMap = new HashMap<String, Object>();
				childrenMap.put("id", children.getId());
				childrenMap.put("name", children.getName());
				childrenMap.put("parentId", category.getId());
				childrenMap.put("Children", null);
				childrenList.add(childrenMap);
			}
			parentMap.put("Children", childrenList);
			treeList.add(parentMap);
		}
		return treeList;
	}

	@Override
	public List<Category> getCaregorysParentList(String orgid) throws Exception {
		List<Category> categorysList = dao.getCategoryParentList(orgid);
		return categorysList;
	}

	@Override
	public List<Category> getCaregorysList() throws Exception {
		List<Category> categorysList = dao.getCategoryList();
		return categorysList;
	}

	@Override
	public List<CategoryFileCount> listFileCategoryCount() throws Exception {
		List<Category> categorysList = dao.getCategoryList();
		return dao.listFileCategoryCount(categorysList);
	}

	@Override
	public List<CategoryFileCount> listFileCategoryCountByDomainid(String orgid)
			throws Exception {
		// Unlike listFileCategoryCount, counts only the top-level categories of this org.
		List<Category> categorysList = dao.getCategoryParentList(orgid);
		return dao.listFileCategoryCount(categorysList);
	}

	@Override
	public Category findCategoryByName(String name) throws Exception {
		return dao.findCategoryByName(name);
	}

	@Override
	public void insertFileCategory(String fileId, String categoryId)
			throws Exception {
		dao.insertFileCategory(fileId,categoryId);

	}

	@Override
	public void deleteByFileId(String id) {
		dao.deleteByFileId(id);

	}

	@Override
	public void deleteByFileIdAndCategoryId(String fileId, String categoryId) {
		dao.deleteByFileIdAndCategoryId(fileId,categoryId);
	}
	
	@Override
	public void delete(String pk) throws Exception {
		// Files are cleaned before super.delete, so their categorysJson no longer names this
		// category once it is gone.
		List<FileEntity> files = fileService.listByCategoryId(pk);
		for(FileEntity fileEntity:files){
			JSONArray categorysJson = fileEntity.getCategorysJson();
			for(Object object:categorysJson){
				JSONObject jsonObject = (JSONObject)object;
				String categoryId = jsonObject.getString("categoryId");
				if(pk.equals(categoryId)){
					// The loop breaks right after removing, so the for-each iterator is not
					// advanced over the changed array.
					categorysJson.remove(object);
					break;
				}
			}
			// Each listed file is saved, even one whose array held no matching entry.
			fileService.update(fileEntity);
		}
		
		super.delete(pk);
	}

}
