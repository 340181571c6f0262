/*
 * Binds to the TSM service through an explicit Intent whose action is the ISPTSM2Service class
 * name, then forwards OTA commands and CPLC queries to the bound binder. Binding starts in the
 * constructor. ServiceConnectionImpl fills `service` and registers `callback`, whose events are
 * posted to `handler` and turned into listener calls by MessageHandler; the package-private fields
 * are the state those classes share. Each remote call passes an RHGTSM2ServiceError and rethrows
 * any error it reports, unchecked.
 */
package com.solrilio.android.sdk.tsm;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.comm.RHGServiceListener;
import com.solrilio.android.sdk.wearable.WearableDevice;
import com.solrilio.android.tsm2.service.ISPTSM2Service;
import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGData;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

/**
 * 功能：OTA service的实现类。
 */
public class RHGRTSMServiceImpl implements RHGRTSMService
{

	static String TAG = "RHGRTSMServiceImpl";
	/**
	 * MessageHandler switches on the literal values 0, 1 and 2, so these codes must stay in step
	 * with its cases.
	 */
	static int MSG_FINISHED = 0;
	static int MSG_EXCEPTION = 1;
	static int MSG_CONNECTED = 2;
	private static String SERVICE_PACKAGE = "com.solrilio.android.tsm2.service";

	private Context context = null;
	/**
	 * Null until ServiceConnectionImpl.onServiceConnected runs, and set back to null on
	 * disconnect.
	 */
	ISPTSM2Service service = null;
	RHGServiceConnectedListener connectedListener = null;
	RHGServiceListener listener = null;
	/**
	 * Written by ServiceCallback.exceptionCaught just before it posts MSG_EXCEPTION.
	 */
	Throwable exception = null;
	WearableDevice device = null;

	ITSM2Callback callback = new ServiceCallback(this);
	private ServiceConnection connection = new ServiceConnectionImpl(this);

	/**
	 * Created without a Looper argument, so it uses the constructing thread's Looper and listener
	 * callbacks run on that thread.
	 */
	Handler handler = new MessageHandler(this);

	/**
	 * Description:以显式Intent绑定TSM服务。
	 * 
	 * @param context
	 *            此参数必须传入
	 */
	public RHGRTSMServiceImpl(Context context,
			RHGServiceConnectedListener connectedListener)
	{
		this.context = context;
		this.connectedListener = connectedListener;
		Intent intent = new Intent();
		intent.setAction(ISPTSM2Service.class.getName());
		Intent explicitIntent = new Intent(
				TSMUtil.createExplicitFromImplicitIntent(context, intent));

		Log.d(TAG, "start to bind service: " + intent.getAction());
		// Binding completes later, so `service` may still be null for calls made right after
		// construction.
		context.bindService(explicitIntent, connection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Description:以显式Intent绑定TSM服务，并将指定设备的名称和MAC地址传给服务。
	 * 
	 * @param device
	 *            已与手机配对的设备，不能传空
	 */
	public RHGRTSMServiceImpl(Context context, WearableDevice device,
			RHGServiceConnectedListener connectedListener)
	{
		this.context = context;
		this.connectedListener = connectedListener;
		Intent intent = new Intent();
		// Keeping the device makes shutdown pause after unbinding.
		this.device = device;
		// The device must not be null; its name and MAC address are read here and again for the
		// extras.
		Log.d(TAG, "device: " + device.getName() + " " + device.getMacAddress());
		intent.putExtra("com.solrilio.android.tsm2.service.extra.deviceMAC",
				device.getMacAddress());
		intent.putExtra("com.solrilio.android.tsm2.service.extra.deviceName",
				device.getName());
		intent.setAction(ISPTSM2Service.class.getName());
		Intent explicitIntent = new Intent(
				TSMUtil.createExplicitFromImplicitIntent(context, intent));

		Log.d(TAG, "start to bind service: " + intent.getAction());
		context.bindService(explicitIntent, connection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * 功能：检测返回码，若有错误则抛出异常.
	 * 
	 * @param rhgError
	 *            返回码
	 * @throws Exception
	 *             异常类
	 */
	private void checkError(RHGTSM2ServiceError rhgError) throws Exception
	{
		try
		{
			// Any exception raised here is logged and wrapped, so callers see a plain Exception
			// whose cause is the original.
			rhgError.throwException();
		}
		catch (Exception ex)
		{
			Log.e(TAG,
					"Failed to throw check exception,error msg: "
							+ ex.getMessage());
			throw new Exception(ex);
		}
	}

	private void rebindService()
	{
		Log.d(TAG, "Still not bindservice,binding again.");
		// This Intent carries no device extras, unlike the one built by the second constructor.
		Intent intent = new Intent(ISPTSM2Service.class.getName());
		context.bindService(new Intent(TSMUtil.createExplicitFromImplicitIntent(context, intent)), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean executeOTACmd(RHGData data)
	{
		try
		{
			// Passed to the remote call to be filled in; checked afterwards so a reported error
			// becomes an exception even after a result came back.
			RHGTSM2ServiceError rhgError = new RHGTSM2ServiceError();
			if (data == null)
			{
				throw new Exception("Failed to input data is null.");
			}

			try
			{
				Log.v(TAG, "Input functionCallerID: "
						+ data.getFunctionCallerID());
				Log.v(TAG, "Input service ID: " + data.getServiceID());
				Log.v(TAG, "Starting to executeOTACmd.");
				if (null == service)
				{
					rebindService();
				}

				boolean result = service.executeOTACmd(data, rhgError);
				this.checkError(rhgError);
				return result;
			}
			catch (NullPointerException ex)
			{
				Log.e(TAG,
						"Failed to estimeit executeOTACmd by null pointer exception: "
								+ ex.getMessage());
				// Rebuilt from the message alone, so the original stack trace is not kept.
				throw new NullPointerException(ex.getMessage());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Failed to estimeit executeOTACmd: " + ex.getMessage());
				throw new Exception(ex.getMessage());
			}
		}
		catch (Throwable t)
		{
			// sneakyThrow rethrows the checked Exception without declaring it, so callers of this
			// interface method get it unchecked.
			throw RHGRTSMServiceImpl.<RuntimeException> sneakyThrow(t);
		}
	}

	@Override
	public byte[] retrieveCPLC()
	{
		try
		{
			RHGTSM2ServiceError rhgError = new RHGTSM2ServiceError();
			try
			{
				Log.v(TAG, "Starting to estimeit cplc value.");
				if (null == service)
				{
					rebindService();
				}
				byte[] cplc = null;
				// Polls at most 10 times with a 250 ms sleep after each null result; a CPLC
				// returned on the third try (waitTime 2) ends the loop after 500 ms of sleeping,
				// while ten null results take about 2.5 s.
				int waitTime = 0;
				int totalWaitTime = 10;
				for (; waitTime < totalWaitTime; waitTime++)
				{
					cplc = service.getCplc(rhgError);
					if (cplc != null)
					{
						Log.w(TAG, "succeed get cplc after waiting times: "
								+ waitTime);
						break;
					}
					// Only the last attempt logs as an error; earlier ones log as waits.
					if (waitTime == totalWaitTime - 1)
					{
						Log.e(TAG, "Failed to get cplc after waiting times:"
								+ waitTime);
					}
					else
					{
						Log.w(TAG, "Wait for object " + waitTime);
					}
					try
					{
						Thread.sleep(250);
					}
					catch (Exception ex)
					{
						// An interrupted sleep simply moves on to the next attempt.
						Log.w(TAG, "Waiting for service bind...");
						continue;
					}
				}
				// The same error object is reused on every attempt, so this checks what the last
				// getCplc call left in it.
				this.checkError(rhgError);
				// Null when all ten attempts returned null and no error was reported.
				return cplc;
			}
			catch (NullPointerException ex)
			{
				Log.e(TAG,
						"Failed to estimeit cplc value by null pointer exception: "
								+ ex.getMessage());
				throw new NullPointerException(ex.getMessage());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Failed to estimeit cplc value: " + ex.getMessage());
				throw new Exception(ex.getMessage());
			}
		}
		catch (Throwable t)
		{
			throw RHGRTSMServiceImpl.<RuntimeException> sneakyThrow(t);
		}
	}

	@Override
	public String retrieveServiceVersion()
	{

		// Returned unchanged when the package lookup fails.
		String ret = "";
		PackageManager manager = this.context.getPackageManager();
		PackageInfo info;
		try
		{
			// If the service package is not installed, the
			// exception is caught and "" is returned.
			info = manager.getPackageInfo(SERVICE_PACKAGE, PackageManager.GET_META_DATA);
			ret = info.versionName;
		}
		catch (Exception ex)
		{

			Log.d(TAG, "Failed to get serivce apk version,Error msg: "
					+ ex.getMessage());
		}
		return ret;
	}

	@Override
	public void shutdown()
	{
		Log.d(TAG, "unbind to shutdown");
		// A null connection marks an instance already shut down, so a repeated call only logs a
		// warning.
		if (connection != null)
		{
			context.unbindService(connection);
			connection = null;
			if (device != null)
			{
				device = null;
				try
				{
					Log.d(TAG, "wait for rtsmservice  btio closed() completely");
					// The 500 ms pause gives the service time to close its device link before this
					// returns, as the log line describes.
					Thread.sleep(500);
				}
				catch (Exception ex)
				{

				}
				Log.d(TAG, "succeed to unbind");
			}
		}
		else
		{
			Log.w(TAG, "Connection is already unbind.");
		}
	}

	/**
	 * 不声明地抛出任意异常（包括受检异常）。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T
	{
		// The cast to T is unchecked, so the Throwable is thrown as it is; the RuntimeException
		// return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
