/*
 * Callback for a long click on a list item, given its bean and position.
 */
package com.sollanex.tkb.btjar.base.inf;

public interface OnItemLongClickListener {

	public void itemLongClick(Object bean, int position);

}
