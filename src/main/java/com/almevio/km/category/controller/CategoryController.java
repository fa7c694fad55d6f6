/*
 * REST endpoints under /api/kms/categorys that create, delete, update and read knowledge
 * categories through CategoryService. Most reads and all creates are scoped to the current user's
 * domain id from getUser(). Results are wrapped by the inherited success and error helpers.
 * Creation takes a batch of names and reports failures only after trying every one.
 */
package com.almevio.km.category.controller;

import com.almevio.km.category.model.Category;
import com.almevio.km.category.model.CategoryFileCount;
import com.almevio.km.category.service.CategoryService;
import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识分类
 * @RestController = @Controller + @ResponseBody （给相关请求直接返回json数据）
 *
 */
@RestController
@RequestMapping(path = "/api/kms")
public class CategoryController extends AbstractBaseController {

    @Autowired
    private CategoryService service;

    @PostMapping(path = "/categorys",produces = "application/json;charset=UTF-8" )
    @ResponseStatus(HttpStatus.OK)
    public Resource newCategory(@RequestBody Map<String, Object> maps) throws Exception {
        // The body must carry "name" as a JSON array of strings. An empty array returns an error
        // response before anything is created.
        List<String> nameList = (List<String>) maps.get("name");
        List<Category> categories = new ArrayList<>();
        if (nameList.size() == 0) {
            return error(new InvalidRequestException("标签数据为空"));
        }
        // Collects failure messages so that one bad name does not stop the others.
        StringBuffer errorMsg = new StringBuffer();
        for (int i = 0; i < nameList.size(); i++) {
            String categoryName = nameList.get(i);
            Category category = new Category();
            category.setName(categoryName);
            try {
                // The user lookup sits inside the try, so a failure there is counted as a per-name
                // error instead of aborting the loop.
                category.setDomainId(getUser().getDomainid());
                service.create(category);
                categories.add(category);
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg.append(e.getMessage());
            }
        }
        if (errorMsg.length() > 0) {
            // Thrown after the loop, so names that succeeded stay created. For example, with
            // ["a","b","c"] where "b" fails, "a" and "c" persist and the caller gets only b's
            // message, not the created list.
            throw new InvalidRequestException(errorMsg.toString()+",无法创建,其他标签已经创建");
        }
        return success("ok",categories);
    }

    @DeleteMapping(path = "/categorys",produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource delete(@RequestBody String[] select) throws Exception {
        // All ids in the array go to the service in one call.
        service.delete(select);
        return success("ok",true);
    }

    @PutMapping(path = "/categorys", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource update(@RequestBody Category category) throws Exception {
        // Loads the stored record and copies only name and parentId onto it, so domainId and any
        // other fields keep their stored values.
        Category oldCategory = service.find(category.getId());
        oldCategory.setName(category.getName());
        oldCategory.setParentId(category.getParentId());
        Category result = service.update(oldCategory);
        return success("ok",result);
    }

    @GetMapping(path = "/categorys/parent", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getCategory() throws Exception {
        // Returns the parent-level category list for the current user's domain.
        List<Category> result = service.getCaregorysParentList(getUser().getDomainid());
        return success("ok",result);
    }

    @GetMapping(path = "/categorys/tree", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getCategorysTree() throws Exception {
        List<Map<String, Object>> result = service.getCaregorysTree(getUser().getDomainid());
        return success("ok",result);
    }

    @GetMapping(path = "/categorys/{id}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getCategory(@PathVariable String id) throws Exception {
        Category category = service.find(id);
        Map<String, String> result = new HashMap<String, String>();
        result.put("id",category.getId());
        result.put("name",category.getName());
        result.put("parentId",category.getParentId());
        result.put("domainId",category.getDomainId());
        // Looks up the parent by parentId. When no parent is found, for example for a top-level
        // category, parentName is set to an empty string.
        Category parentCategory = service.find(category.getParentId());
        if (parentCategory != null) {
            result.put("parentName",parentCategory.getName());
        } else {
            result.put("parentName","");
        }
        return success("ok",result);
    }

    @GetMapping(path = "/categorys", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getCategoryList() throws Exception {
        // Unlike the other reads, no domain id is passed here.
        List<Category> result = service.getCaregorysList();
        return success("ok",result);
    }

    @GetMapping(path = "/categorys/files/count", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getCategoryFileCountList() throws Exception {
        // Per-category file counts, limited to the current user's domain.
        List<CategoryFileCount> result = service.listFileCategoryCountByDomainid(getUser().getDomainid());
        return success("ok",result);
    }

}
