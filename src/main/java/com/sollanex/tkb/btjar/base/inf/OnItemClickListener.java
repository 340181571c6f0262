/*
 * Callback for a list item click, given the item bean and its position.
 */
package com.sollanex.tkb.btjar.base.inf;

public interface OnItemClickListener {

	public void itemClick(Object bean, int position);
}
