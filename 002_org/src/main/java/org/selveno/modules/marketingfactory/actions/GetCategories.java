/*
 * Lists every category below the system site's category root as a JSON array of path and key
 * pairs. doExecute resets the instance list, fills it through the recursive setAllCategories and
 * then serializes it.
 */
package org.selveno.modules.marketingfactory.actions;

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

/**
 * Get the list of categories existing in the system site
 */
public class GetCategories extends Action {
    private CategoryService categoryService;
    private List<Category> categories;

    /**
     * Synchronized because categoryService and categories are instance fields reset on every call;
     * concurrent requests would otherwise write into one list.
     */
    @Override
    public synchronized ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        categoryService = CategoryServiceImpl.getInstance();
        categories = new ArrayList<Category>();

        // The root itself is never added, only its descendants.
        Category categoryRoot = categoryService.getCategoryByPath("/sites/systemsite/categories");
        setAllCategories(categoryRoot);
        JSONArray jsonCategories = new JSONArray();

        // Each category becomes a path and key pair, in the order the walk collected them.
        for(Category category : categories) {
            JSONObject jsonCategory = new JSONObject();
            jsonCategory.put("path", category.getCategoryPath());
            jsonCategory.put("key", category.getKey());
            jsonCategories.put(jsonCategory);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("categories", jsonCategories);

        return new ActionResult(HttpServletResponse.SC_OK, null, jsonObject);
    }

    /**
     * Depth-first, parent before children: a root with A (child A1) and B yields A, A1, B.
     */
    private void setAllCategories(Category categorysRoot) throws SelvenoException {
        List<Category> childCategories = categoryService.getCategoryChildCategories(categorysRoot, null);
        for(Category category : childCategories) {
            categories.add(category);
            setAllCategories(category);
        }
    }
}
