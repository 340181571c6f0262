package com.sollanex.tkb.btjar.base.inf;

// 单选对话框回调获取选中的值
public interface RadioDialogCallBack {

	/**
	 * 返回某个被选中的值
	 * @param items  
	 * @param position 当前选中位置
	 */
	public void selected(Object items, int position);
  
}
