/* Stand-in of the platform: categories read from /sites/systemsite/categories as the current user. */
package org.selveno.services.categories;

import java.util.List;

import org.selveno.exceptions.SelvenoException;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;

public class CategoryServiceImpl implements CategoryService {

    private static final CategoryServiceImpl INSTANCE = new CategoryServiceImpl();

    public static CategoryServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Category getCategoryByPath(String path) throws SelvenoException {
        return Category.getCategoryByPath(path, JCRSessionFactory.getInstance().getCurrentUser());
    }

    @Override
    public List<Category> getCategoryChildCategories(Category category, SelvenoUser user) throws SelvenoException {
        return category.getChildCategories();
    }
}
