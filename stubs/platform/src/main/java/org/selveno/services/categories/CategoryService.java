/* Stand-in of the platform: the category service, as the modules call it. */
package org.selveno.services.categories;

import java.util.List;

import org.selveno.exceptions.SelvenoException;
import org.selveno.services.usermanager.SelvenoUser;

public interface CategoryService {

    Category getCategoryByPath(String path) throws SelvenoException;

    List<Category> getCategoryChildCategories(Category category, SelvenoUser user) throws SelvenoException;
}
