package com.sollanex.auth;

/**
 * 中心业务请求回调接口
 * 
 */
public interface RequestListener {

	/**
	 * 业务请求开始回调
	 */
	public void onStart();

	/**
	 * 业务成功执行回调
	 */
	public void onSuccess();
	
	/**
	 * 业务请求报错回调对象
	 * 
	 * @param e
	 *            请求业务中发生的异常错误对象
	 */
	public void onError(Exception e);
}
