/*
 * Holds one category's id, name, child count and title count as the raw text
 * StoreXMLParser.getCategories reads, "" where an element is absent. The counts stay strings, so
 * callers parse them.
 */
package net.dravafen.papertrell.bookshelfparser;

/**
 * One store category (Category element of store/categories).
 */
public class CategoryData
{
	private String categoryId, categoryName, childCount, totalTitleCount;

	public CategoryData(String categoryId, String categoryName, String childCount, String totalTitleCount)
	{
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.childCount = childCount;
		this.totalTitleCount = totalTitleCount;
	}

	public String getCategoryId() { return categoryId; }
	public String getCategoryName() { return categoryName; }
	public String getChildCount() { return childCount; }
	public String getTotalTitleCount() { return totalTitleCount; }
}
