/*
 * Abstract base activity for Bluetooth LE screens that shares connection, scanning and dialog
 * helpers with its subclasses. onCreate sets the subclass layout from getLayoutID, asks for
 * location and storage permissions on Android 6.0 and above, and then calls initView. The subclass
 * must assign opreationHelper and scanBleHelper, because scan, disconnect and isLegalDev do
 * nothing while they are null. The dialog methods keep the last dialog they built in a field, so
 * the show and dismiss methods act on that dialog.
 */
package com.sollanex.tkb.btjar.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sollanex.tkb.btjar.base.inf.OperateDialogCallBack;
import com.sollanex.tkb.btjar.base.inf.RadioDialogCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.helper.ble.BlueToothBleHelper;
import com.sollanex.tkb.btjar.helper.ble.ScanBleHelper;
import com.sollanex.tkb.btjar.util.BluetoothState;

import java.util.List;

/**
 * Suppresses lint warnings for calls to APIs newer than the module's minimum SDK.
 */
@SuppressLint("NewApi")
public abstract class BaseActivity extends Activity {
	/**
	 * 与设备交互操作工具类
	 */
	public BlueToothBleHelper opreationHelper;
	/**
	 * 扫描辅助工具类
	 */
	public ScanBleHelper scanBleHelper;
	/**
	 * 用户点击要连接的设备信息
	 */
	public ScanDeviceBean findDev;
	/**
	 * 是否正在连接设备
	 */
	public boolean isFinding;

	public boolean isRun;
	public boolean isStop;
	// 单击选择对话框
	AlertDialog radioDialog;
	// 操作对话框
	AlertDialog operateDialog;
	/**
	 * Tracked apart from operateDialog, so each of the two dialogs can be dismissed on its own.
	 */
	AlertDialog operateDialog1;
	AlertDialog serviceDialog;

	private final int REQUEST_FINE_LOCATION = 1;

	/**
	 * Starts with no chosen device, not connecting, isRun true and isStop false.
	 */
	public BaseActivity() {
		findDev = null;
		isFinding = false;
		isRun = true;
		isStop = false;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initView runs, so the views from getLayoutID already exist when
		// the subclass initialises them.
		setContentView(getLayoutID());
		// Runtime permission requests apply only from API 23 (M) upward; older versions skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			BluetoothState.requestLocationPermission(this);
			BluetoothState.requestStoragePermission(this);
		}
		initView();
	}

	/**
	 * 获取当前页面布局id
	 * 
	 * @return
	 */
	public abstract int getLayoutID();

	/**
	 * 初始化页面控件
	 */
	public abstract void initView();

	/**
	 * 断开设备连接
	 */
	public void disconnect() {

		// Does nothing if no helper is set or the helper reports no connection.
		if (opreationHelper != null && opreationHelper.isConnected()) {
			opreationHelper.disConnected();
		}
	}

	/**
	 * 扫描设备
	 */
	public void scan(IScanBlueTooth icb) {

		// Scanning is skipped, and icb gets no callback, when either helper is missing or a device
		// is already connected.
		if (opreationHelper != null && !opreationHelper.isConnected()) {
			if (scanBleHelper != null) {
				scanBleHelper.scan(icb);
			}
		}
	}

	/**
	 * 停止扫描
	 */
	public void stopScan() {
		if (scanBleHelper != null) {
			scanBleHelper.stopScan();
		}
	}

	/**
	 * 打开GPS
	 */
	public void openGPS() {
		// Only when location is off: shows a toast and opens the system location settings with
		// request code 0, which this class does not handle in onActivityResult.
		if (!BluetoothState.isLocationEnabled(this)) {
			Toast.makeText(BaseActivity.this, "请打开GPS定位!", Toast.LENGTH_SHORT)
					.show();
			Intent gpsOptionsIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(gpsOptionsIntent, 0);
		}
	}

	/**
	 * 验证连接的设备是否是合法设备
	 */
	public void isLegalDev() {

		// Disconnects a connected device unless it has a service with the fixed service UUID that
		// contains a characteristic with the fixed characteristic UUID. Nothing happens when there
		// is no helper or no connection.
		if (opreationHelper != null) {
			if (opreationHelper.isConnected()) {
				boolean flag = false;
				List<BluetoothGattService> services = opreationHelper
						.getServices();
				if (services != null && services.size() > 0) {
					for (int i = 0; i < services.size(); i++) {
						BluetoothGattService service = services.get(i);
						String temp_service_uuid = service.getUuid()
								.toString();
						if ("0000180a-0000-1000-8000-00805f9b34fb"
								.equals(temp_service_uuid)) {
							List<BluetoothGattCharacteristic> listGatt = service
									.getCharacteristics();
							if (listGatt != null && listGatt.size() > 0) {
								for (int j = 0; j < listGatt.size(); j++) {
									BluetoothGattCharacteristic charact = listGatt
											.get(j);
									String temp_char_uuid = charact.getUuid()
											.toString();
									if ("00002a29-0000-1000-8000-00805f9b34fb"
											.equals(temp_char_uuid)) {
										flag = true;
										break;
									}
								}
							}
							// Stops at the first service with the matching UUID, even if that
							// service lacked the characteristic.
							break;
						}
					}
				}
				// Example: the matching service exists but has no matching characteristic, or the
				// service list is empty, so flag stays false and the device is disconnected.
				if (!flag) {
					disconnect();
				}
			}
		}
	}

	/**
	 * Replaces any open radio dialog with a single-choice list; a checkedItem of -1 shows no item
	 * selected.
	 */
	public void showRadioDialog(final List<String> items,
			final int checkedItem, String title,
			final RadioDialogCallBack callBack, final View view) {
		if (radioDialog != null && radioDialog.isShowing()) {
			radioDialog.dismiss();
		}
		ArrayAdapter<String> stringAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, items);
		radioDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setSingleChoiceItems(stringAdapter, checkedItem,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Reads the radioDialog field when the click happens, so it
								// dismisses the dialog that is showing now.
								if (radioDialog.isShowing()) {
									radioDialog.dismiss();
								}
								// The callback receives the whole list and the clicked index; the
								// chosen string also becomes the view's tag.
								if (callBack != null) {
									callBack.selected(items, arg1);
								}
								if (view != null) {
									view.setTag(items.get(arg1));
								}
								// instanceof is false for null, so a null view is skipped here
								// too.
								if (view instanceof TextView) {
									TextView tv = (TextView) view;
									tv.setText(items.get(arg1));
								}
							}
						}).create();
		// Adds 10 pixels of padding on the left and right of the list; create() must come first so
		// that the list view exists.
		radioDialog.getListView().setPadding(10, 0, 10, 0);
		radioDialog.show();
	}

	/**
	 * Adds buttons only when isButton is true, at least one label is non-null and callBack is
	 * non-null. contentView takes the place of msg, a blank msg is ignored, and the icon is set
	 * only for ids above zero. The new dialog replaces the operateDialog reference without
	 * dismissing the one held before.
	 */
	public void showOperateDialog(int iconId, String title, String msg,
			View contentView, boolean isButton, String positiveBt,
			String negativeBt, boolean cancelable,
			final OperateDialogCallBack callBack) {

		AlertDialog.Builder ab = new AlertDialog.Builder(BaseActivity.this);
		if (isButton == true
				&& (positiveBt != null || negativeBt != null) && callBack != null) {
			if (positiveBt != null) {
				ab.setPositiveButton(positiveBt, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.confirm();
					}
				});

			}
			if (negativeBt != null) {
				ab.setNegativeButton(negativeBt, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.cancel();
					}
				});
			}
		}

		if (title != null) {
			ab.setTitle(title);
		}

		if (iconId > 0) {
			ab.setIcon(iconId);
		}

		if (contentView != null) {
			ab.setView(contentView);
		} else if (msg != null && msg.trim().length() > 0) {
			ab.setMessage(msg);
		}

		operateDialog = ab.create();
		// With false, the back key and outside touches do not close the dialog.
		operateDialog.setCancelable(cancelable);
		if (operateDialog != null && !operateDialog.isShowing()) {
			operateDialog.show();
		}

	}

	/**
	 * Same as showOperateDialog, but the dialog goes into operateDialog1 and keeps the default
	 * cancelable setting.
	 */
	public void showOperateDialog1(int iconId, String title, String msg,
			View contentView, boolean isButton, String positiveBt,
			String negativeBt, final OperateDialogCallBack callBack) {

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		if (isButton == true
				&& (positiveBt != null || negativeBt != null) && callBack != null) {
			if (positiveBt != null) {
				ab.setPositiveButton(positiveBt, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.confirm();
					}
				});

			}
			if (negativeBt != null) {
				ab.setNegativeButton(negativeBt, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.cancel();
					}
				});
			}
		}

		if (title != null) {
			ab.setTitle(title);
		}

		if (iconId > 0) {
			ab.setIcon(iconId);
		}

		if (contentView != null) {
			ab.setView(contentView);
		} else if (msg != null && msg.trim().length() > 0) {
			ab.setMessage(msg);
		}

		operateDialog1 = ab.create();
		if (operateDialog1 != null && !operateDialog1.isShowing()) {
			operateDialog1.show();
		}
	}

	/**
	 * Shows the last dialog built by showOperateDialog again if it is hidden; does nothing if none
	 * was built.
	 */
	public void operateDialogShow() {

		if (operateDialog != null && !operateDialog.isShowing()) {
			operateDialog.show();
		}
	}

	public void operateDialogDismiss() {
		if (operateDialog != null && operateDialog.isShowing()) {
			operateDialog.dismiss();
		}
	}

	/**
	 * Affects only the dialog from showOperateDialog1.
	 */
	public void operateDialogDismiss1() {
		if (operateDialog1 != null && operateDialog1.isShowing()) {
			operateDialog1.dismiss();
		}
	}
}
