/*
 * Runs the auth flow. It requests storage permission and reports onStart. If the plugin package is
 * not installed, it copies the bundled APK out of assets and launches the installer. Otherwise it
 * builds an AuthTask, sends it over the socket, and starts the plugin's activity with the reply's
 * DATA object as a string extra. Request failures and a missing DATA go to onError, and onSuccess
 * fires only after that activity has started.
 */
package com.sollanex.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.sollanex.auth.error.AuthException;
import com.sollanex.auth.net.AuthTask;
import com.sollanex.auth.request.RequestParams;
import com.sollanex.auth.util.PlugUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务请求模块，请求流程：
 *     判断插件com.tkb.plug是否安装，未安装则从assets释放Tkball_plug.apk并安装，
 *     已安装则发送认证请求，并用返回的DATA启动插件页面
 */
public class NciRequest {

	/**
	 * Both storage permissions are requested together, although requestStoragePermission checks
	 * only the write permission first.
	 */
	private static String [] permissions = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
	/**
	 * 1.请求数据组装，Tcp连接请求权益信息
	 * 2.服务端返回验证结果之后，解析出权益信息并用它启动插件页面
	 * 
	 * @param context 上下文对象
	 * @param authParam 请求参数
	 * @param listener 回调监听器
	 * @param activity 当前Activity对象
	 */
	public void authenticate(Context context,RequestParams authParam, RequestListener listener,Activity activity){
		try {
			// The permission request is asynchronous, so the flow goes on without waiting for the
			// user's answer.
			requestStoragePermission(activity);
			listener.onStart();
			// 判断是否安装插件com.tkb.plug
			if (!PlugUtils.isPackageInstalled(context.getPackageManager(), "com.sydatro.plug")) {
				// 将assets目录下的Tkball_plug.apk文件拷贝到外部存储，并开启安装动作
				PlugUtils.extractPlugApk(context, context.getAssets(), "Tkball_plug.apk");
			}else{
				// 安全认证&权益认证
				AuthTask authTask = new AuthTask(context, authParam);
				// 网络连接，发送请求数据
				JSONObject resultJson = authTask.sendRequest();
				
				if(resultJson!=null){
					// The install check runs again after the network call. If the plugin is absent
					// now, extraction runs and neither onSuccess nor onError is called.
					if (!PlugUtils.isPackageInstalled(context.getPackageManager(), "com.sydatro.plug")) {
						// 将assets目录下的Tkball_plug.apk文件拷贝到外部存储，并开启安装动作
						PlugUtils.extractPlugApk(context, context.getAssets(), "Tkball_plug.apk");
					}else{
						// getJSONObject throws JSONException when DATA is missing or is not an
						// object, and that exception ends up in onError.
						JSONObject paramJson = resultJson.getJSONObject("DATA");
						Log.e("NCIAuthentication", "authentication: " +paramJson.toString());
						
						Intent intent = new Intent();
						intent.putExtra("AUTHENTICATIONDATA", paramJson.toString());
						// The action and the package together address the plugin's activity
						// explicitly.
						intent.setAction("com.sydatro.plug.ui.startactivity");
						intent.setPackage("com.sydatro.plug");
						context.startActivity(intent);
						listener.onSuccess();
					}
				}
			}
		} catch (AuthException e) {
			listener.onError(e);
			e.printStackTrace();
		} catch (JSONException e) {
			listener.onError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * 动态请求存储读写权限
	 * 
	 * @param activity
	 */
	public static void requestStoragePermission(Activity activity) {
		// 检查是否开启WRITE权限
		int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
		// 0 is PackageManager.PERMISSION_GRANTED. Any other result triggers the request with
		// request code 1.
		if (permission != 0) { // 动态请求
			ActivityCompat.requestPermissions(activity, permissions, 1);
		}
	}
}
