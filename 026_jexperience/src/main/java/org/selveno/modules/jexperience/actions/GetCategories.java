/*
 * Returns every category below the system site's category root as a flat JSON array of path and
 * key. doExecute resets a list and lets setAllCategories walk the tree depth-first, adding each
 * child before its own children. So a category always comes before its descendants. The list and
 * the service are instance fields shared by all requests, which is why doExecute is synchronized.
 */
package org.selveno.modules.jexperience.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.exceptions.SelvenoException;
import org.selveno.services.categories.Category;
import org.selveno.services.categories.CategoryService;
import org.selveno.services.categories.CategoryServiceImpl;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetCategories extends Action {
    private CategoryService categoryService;
    /**
     * Rebuilt on each call and read while the same synchronized call is still running.
     */
    private List<Category> categories;
    @Override
    public synchronized ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext renderContext, Resource resource, JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        categoryService = CategoryServiceImpl.getInstance();
        categories = new ArrayList<Category>();
        // The root itself is not listed, only its descendants.
        Category categoryRoot = categoryService.getCategoryByPath("/sites/systemsite/categories");

        setAllCategories(categoryRoot);
        JSONArray jsonCategories = new JSONArray();

        // With root children A and B, where A has a child A1, the array order is A, A1, B.
        for (Category category : categories) {
            JSONObject jsonCategory = new JSONObject();
            jsonCategory.put("path", category.getCategoryPath());
            jsonCategory.put("key", category.getKey());
            jsonCategories.put(jsonCategory);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("categories", jsonCategories);
        return new ActionResult(HttpServletResponse.SC_OK, null, jsonObject);
    }

    private void setAllCategories(Category categorysRoot) throws SelvenoException {
        // The recursion goes as deep as the category tree.
        List<Category> childCategories = categoryService.getCategoryChildCategories(categorysRoot, null);
        for (Category category : childCategories) {
            categories.add(category);
            setAllCategories(category);
        }
    }
}
