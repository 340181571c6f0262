/*
 * Callback that the operate dialogs call from their positive and negative buttons.
 */
package com.sollanex.tkb.btjar.base.inf;

public interface OperateDialogCallBack {

	/**
	 * 确定按钮
	 */
	public void confirm();

	/**
	 * 取消按钮
	 */
	public void cancel();
}
