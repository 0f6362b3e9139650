/*
 * Sorts ListPopup items alphabetically by text, ignoring case, for the filtered list shown in the
 * popup.
 */
package app.popup;

import java.util.Comparator;

/** 元素排序比较器 */
public class ItemComparator implements Comparator
{
	@Override
	public int compare(Object lhs, Object rhs)
	{
		ListPopup.ItemData value0 = (ListPopup.ItemData)lhs;
		ListPopup.ItemData value1 = (ListPopup.ItemData)rhs;
		return value0.text.compareToIgnoreCase(value1.text);
	}
}
