/*
 * Menu screen that drives a TransitManager singleton through a card lifecycle: init with the
 * secondary AID, then install, personalize, CPLC query, activation of one of three AIDs, and
 * delete. Each result comes back through a ResultListener callback that shows a toast. The init,
 * install and query callbacks also store the returned CPLC, and install and query store an SE id
 * and extra info too, in fields that later steps read. The manager is set up in onCreate and
 * closed in onDestroy.
 */
package com.velraria.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.syrifen.jilintong.R;
import com.solrilio.android.sdk.tsm.TSMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class TestPersonalizeActivity extends Activity {

	TransitManager personalizer;
	/**
	 * Passed to init only; the activation rows pass the CardAids arrays directly.
	 */
	byte[] aid = CardAids.aidSecondary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listmain);
		
		TSMUtil.setLogLevel4Debug(true);
		personalizer = TransitManager.getInstance();
		// On success the whole result is stored as cplc, which the install row decodes and the
		// personalize row passes on. A failure is ignored and cplc stays null.
		personalizer.init(TestPersonalizeActivity.this, aid, new TransitManager.ResultListener() {
			@Override
			public void onSuccess(String result) {
				cplc = result;
				Toast.makeText(TestPersonalizeActivity.this, "cplc = " +cplc, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(String error) {
			}
		});
		
		ListView listView = findViewById(R.id.listView1);
		
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		
		@SuppressWarnings("unused")
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> menuItem1 = new HashMap<String, Object>();
		menuItem1.put("ItemText", " 初始化 ");
		menuList.add(menuItem1);
		HashMap<String, Object> menuItem2 = new HashMap<String, Object>();
		menuItem2.put("ItemText", " 开卡  ");
		menuList.add(menuItem2);
		HashMap<String, Object> menuItem3 = new HashMap<String, Object>();
		menuItem3.put("ItemText", " 获取cplc  ");
		menuList.add(menuItem3);
		HashMap<String, Object> menuItem4 = new HashMap<String, Object>();
		menuItem4.put("ItemText", " 激活杭州 ");
		menuList.add(menuItem4);
		HashMap<String, Object> menuItem5 = new HashMap<String, Object>();
		menuItem5.put("ItemText", " 激活苏州  ");
		menuList.add(menuItem5);
		HashMap<String, Object> menuItem6 = new HashMap<String, Object>();
		menuItem6.put("ItemText", " 激活吉林 ");
		menuList.add(menuItem6);
		HashMap<String, Object> menuItem7 = new HashMap<String, Object>();
		menuItem7.put("ItemText", " 删除 ");
		menuList.add(menuItem7);
		
		SimpleAdapter mSchedule = new SimpleAdapter(this,
				menuList,
				R.layout.listdetail,
				new String[]{"ItemText"},
				new int[]{R.id.textView1});	
		listView.setAdapter(mSchedule);
		
		listView.setOnItemClickListener(new ListView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				switch (pos) {
				case 0:

					try {
						// If no CPLC has been received yet, hexToBytes(null) returns null, and
						// install receives that null.
						personalizer.install("13000000000", HexUtil.hexToBytes(cplc), new TransitManager.ResultListener(){
							@Override
							public void onSuccess(String result) {
			    				// The result must hold three "|"-separated fields. StringTokenizer
			    				// skips empty fields, and with fewer than three, nextToken throws
			    				// NoSuchElementException.
			    				StringTokenizer tokenizer = new StringTokenizer(result, "|");
			    				cplc = tokenizer.nextToken();
			    				seid = tokenizer.nextToken();
			    				extraInfo = tokenizer.nextToken();
								Toast.makeText(TestPersonalizeActivity.this, "cplc = " +cplc + "           seid = " +seid, Toast.LENGTH_LONG).show();
							}
							@Override
							public void onFailure(String error) {
								Toast.makeText(TestPersonalizeActivity.this, error,
										Toast.LENGTH_LONG).show();
	
							}});
					} catch (Exception e) {

					}
				
					break;
				case 1:
					
					try {					
						// Uses the cplc from init, install or query and the same fixed string
						// given to install; here the listener comes first, unlike in install.
						personalizer.personalize(new TransitManager.ResultListener(){
							@Override
							public void onSuccess(String result) {
								Toast.makeText(TestPersonalizeActivity.this, result,
										Toast.LENGTH_LONG).show();
	
							}
							@Override
							public void onFailure(String error) {
								Toast.makeText(TestPersonalizeActivity.this, error,
										Toast.LENGTH_LONG).show();
	
							}}, cplc, "13000000000");
					
						} catch (Exception e) {
						}
					
					
					
					break;
				case 2:

					try {
						// Parses the reply the same way as the install row and overwrites cplc,
						// seid and extraInfo, so later personalize calls use the queried values.
						personalizer.queryCplc(new TransitManager.ResultListener(){

							@Override
							public void onSuccess(String result) {
								Toast.makeText(TestPersonalizeActivity.this, result,
										Toast.LENGTH_LONG).show();
								
								StringTokenizer tokenizer = new StringTokenizer(result, "|");
			    				cplc = tokenizer.nextToken();
			    				seid = tokenizer.nextToken();
			    				extraInfo = tokenizer.nextToken();
							}

							@Override
							public void onFailure(String error) {
								
							}});
					} catch (Exception e) {
						
					}
					
					break;
				case 3:
					// activateTransit answers synchronously with a boolean, so no listener is
					// needed. Positions 3 to 5 differ only in which CardAids array they pass.
					if (personalizer.activateTransit(CardAids.aidPrimary)) {
						Toast.makeText(TestPersonalizeActivity.this, "设置默认成功", Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(TestPersonalizeActivity.this, "设置默认失败", Toast.LENGTH_LONG)
								.show();
					}
					break;
				case 4:

					if (personalizer.activateTransit(CardAids.mfFileName)) {
						Toast.makeText(TestPersonalizeActivity.this, "设置默认成功", Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(TestPersonalizeActivity.this, "设置默认失败", Toast.LENGTH_LONG)
								.show();
					}
					break;
				case 5:
					if (personalizer.activateTransit(CardAids.aidSecondary)) {
						Toast.makeText(TestPersonalizeActivity.this, "设置默认成功", Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(TestPersonalizeActivity.this, "设置默认失败", Toast.LENGTH_LONG)
								.show();
					}
					break;
				case 6:
					// Delete runs only after the positive button of this confirmation dialog, and
					// the dialog is dismissed whether or not delete throws.
					AlertDialog.Builder builder = new AlertDialog.Builder(TestPersonalizeActivity.this);
					builder.setMessage("确认删除吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which){
									
									try {
										personalizer.delete(new TransitManager.ResultListener() {
											@Override
											public void onSuccess(String result) {
												Toast.makeText(TestPersonalizeActivity.this, result,
														Toast.LENGTH_LONG)
														.show();
											}

											@Override
											public void onFailure(String error) {
												Toast.makeText(TestPersonalizeActivity.this, error,
														Toast.LENGTH_LONG)
														.show();
											}});
									} catch (Exception e) {
										
									}
									dialog.dismiss();
								}

							});
					builder.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();

					break;

				default:
					break;
				}
				
			}
			
		});		
		
	}
	
	@Override  
    protected void onStop() {
        super.onStop();
    } 
	
	@Override
	protected void onDestroy(){
		// Releases the manager before the superclass teardown.
		personalizer.close();
		super.onDestroy();
	}
	
	/**
	 * Shared between the callbacks and the menu rows: the init, install and query listeners write
	 * them, and the install and personalize rows read them.
	 */
	String cplc = null;
	String seid = null;
	String extraInfo = null;
}
