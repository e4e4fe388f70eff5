/*
 * Holds the list of categories returned in a categories response.
 */
package com.renrolix.hypervibe2.network.responses;

import com.renrolix.hypervibe2.model.database.Category;

import java.util.List;

public class CategoriesResponse {

    public List<Category> categories;
}
