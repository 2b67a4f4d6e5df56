package net.zenmelor.order.ui

import net.zenmelor.core.order.MenuCategory
import net.zenmelor.core.order.MenuItem

/** One row of the menu list. */
sealed interface MenuRow {
    /**
     * Must be unique across the list; prefixes keep a category and item with equal ids apart.
     */
    val key: String

    data object Header : MenuRow {
        override val key = "header"
    }

    data class Category(val category: MenuCategory) : MenuRow {
        override val key = "cat_${category.id}"
    }

    data class Item(val item: MenuItem, val categoryId: Long) : MenuRow {
        /** Includes the category id, so the key differs per category. */
        override val key = "item_${categoryId}_${item.id}"
    }
}
