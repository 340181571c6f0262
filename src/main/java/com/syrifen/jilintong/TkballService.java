/*
 * Exposes an IReturnInfoCallback binder to bound clients and relays each string it receives to
 * whatever Handler is stored in the static handler field, wrapped in a Message bundle under the
 * key "RETURNINFO". Whoever wants the results must assign handler before calls arrive, because
 * each result that arrives while it is null is dropped with only a warning.
 */
package com.syrifen.jilintong;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sydatro.aidl.IReturnInfoCallback;

public class TkballService extends Service {
	private static final String TAG = "TkballService";
	public static Handler handler;//用来接收service端的消息

	IReturnInfoCallback.Stub binder = new IReturnInfoCallback.Stub(){

		@Override
		public void onReturnInfo(String retInfo) throws RemoteException {
			if(handler!=null){
				Message msg=new Message();
				Bundle data=new Bundle();
				data.putString("RETURNINFO",retInfo);
				msg.setData(data);
				handler.sendMessage(msg);
			}else{
				Log.w("TKBALL","handler is null");
			}
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "TkballService onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
