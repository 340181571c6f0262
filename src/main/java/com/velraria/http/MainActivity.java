/*
 * Screen that captures NFC tags while it is in the foreground and keeps the latest one connected
 * as an NfcCard. Tapping the first menu row runs a fixed APDU exchange against that card. Tags
 * arrive by two routes: foreground-dispatch intents handled in onNewIntent and, on API 19 and
 * later, reader-mode callbacks. Both routes replace the shared card field on the UI thread.
 * onResume turns both routes on and onPause turns them off, so tags are captured only while the
 * screen is resumed.
 */
package com.velraria.http;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syrifen.jilintong.R;
import com.application.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
	
	/**
	 * Holds the latest tag; null until a tag is seen, and set to null when NfcCard.fromTag fails.
	 */
	NfcCard card = null;
	
	private NfcAdapter nfcAdapter;
	/**
	 * Static and rebuilt on each onCreate. Both arrays go to enableForegroundDispatch, so only
	 * tags that expose one of the listed technologies are dispatched here; techFilters stays null
	 * if the filter cannot be built.
	 */
	private static IntentFilter[] techFilters = null;
	private static String[][] techLists = null;
	private int sdkVersion;
	private PendingIntent pendingIntent;
	
	
	/**
	 * Every message falls through to the default Handler behavior.
	 */
	public Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			int ret = -1;
			Bundle b = msg.getData();
			ret = b.getInt("ret");
			switch (msg.what){
			default:
				super.handleMessage(msg);
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.listmain);
        
        techLists = new String[][]{
       		   new String[] { IsoDep.class.getName() }, 
       		   new String[] { NfcA.class.getName() }, 
    		   new String[] { NfcV.class.getName() },
        	   new String[] { NfcF.class.getName() }
    		   };
		 try {
			techFilters = new IntentFilter[] {
					new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"), };
		} catch (MalformedMimeTypeException e) {
			AppLog.error("Exception", e.getLocalizedMessage(), e, new Object[0]);
		}
       
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP makes a dispatched tag intent reach onNewIntent of this instance rather than
		// start a new activity. From Android 12 the intent must say it is mutable, so the system
		// can add the tag to it.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,   
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);  
		
		// Below API 19 there is no reader mode, so the intent that launched the activity is handed
		// to onNewIntent to pick up the tag that started it.
		sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);  
		if(sdkVersion<19){
			onNewIntent(getIntent());
		}
		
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
		menuItem4.put("ItemText", " 设置默认-杭州 ");
		menuList.add(menuItem4);
		
		SimpleAdapter mSchedule = new SimpleAdapter(this,
				menuList,
				R.layout.listdetail,
				new String[]{"ItemText"},
				new int[]{R.id.textView1});	
		listView.setAdapter(mSchedule);
		
		listView.setOnItemClickListener(new ListView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the first row has an action; every other position falls to the default case
				// and does nothing.
				switch (position) {
				case 0:{
					
					// Sends a fixed sequence of APDUs to the connected card
					try {
						
					// The commands are sent in order on one connection. If no tag is connected,
					// card is null; the NullPointerException, like any transceive failure, is
					// swallowed by the empty catch and ends the sequence silently.
					byte[] cmd = HexUtil.hexToBytes("00A40000023F00");
					byte[] rep = card.transceive(cmd);  
					HexUtil.bytesToHex(rep);
					byte[] cmd2 = HexUtil.hexToBytes("00B0850003");
					rep = card.transceive(cmd2);
					HexUtil.bytesToHex(rep);
					byte[] cmd3 = HexUtil.hexToBytes("00A40000028F01");
					rep = card.transceive(cmd3);
					HexUtil.bytesToHex(rep);
					byte[] cmd4 = HexUtil.hexToBytes("00B0950000");
					rep = card.transceive(cmd4);
					String cardInfostr = HexUtil.bytesToHex(rep);
					// Encoding to hex and decoding again yields the same bytes. Ten bytes from
					// offset 10 are then copied, which needs a response of at least 20 bytes.
					byte[] cardInfo = HexUtil.hexToBytes(cardInfostr);
					byte[] buf = new byte[10];
					System.arraycopy(cardInfo, 10, buf, 0, buf.length);
					byte[] cmd5 = HexUtil.hexToBytes("00200000021234");
					rep = card.transceive(cmd5);
					HexUtil.bytesToHex(rep);
					byte[] cmd6 = HexUtil.hexToBytes("805C000204");
					rep = card.transceive(cmd6);
					String balance = HexUtil.bytesToHex(rep);
					byte[] buf2 = HexUtil.hexToBytes(balance);
					// Copies the first four bytes of the last response, which must therefore be at
					// least four bytes long.
					byte[] balancebufs = new byte[4];
					System.arraycopy(buf2, 0, balancebufs, 0, balancebufs.length);
					} catch (Exception e) {
						
					}
					
				}
					break;

				default:
					break;
				}
				
			}
			
		});	
    }

	
	protected void onResume() {
		super.onResume();
		// A device without NFC gets a null adapter from getDefaultAdapter, and the screen then
		// never receives tags.
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					techFilters, techLists);
			// On API 19 and later, reader mode takes over tag delivery, so tags reach
			// NfcReaderCallback rather than onNewIntent.
			enableReaderMode();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			// Foreground dispatch and reader mode are tied to the resumed activity, so both are
			// released before it leaves the foreground.
			nfcAdapter.disableForegroundDispatch(this);
			disableReaderMode();
		}
	}

	@TargetApi(19)
	private void enableReaderMode() {
		if (sdkVersion >= 19 && nfcAdapter != null) {
			int flag = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
			NfcReaderCallback callback = new NfcReaderCallback();		
			nfcAdapter.enableReaderMode(this, callback, flag, null);
		}
	}

	@TargetApi(19)
	private void disableReaderMode() {
		if (sdkVersion >= 19 && nfcAdapter != null) {
			nfcAdapter.disableReaderMode(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				// Each discovered tag replaces the previous card; a failed connect is ignored and
				// leaves an unconnected card in place.
				card = NfcCard.fromTag(tag);
				try {
					card.connect();
				} catch (Exception e) {
				}
			}
		}

	}
	
	@TargetApi(19)  
	public class NfcReaderCallback implements NfcAdapter.ReaderCallback{

		@Override
		public void onTagDiscovered(final Tag tag) {
			// onTagDiscovered runs off the main thread, so the card is swapped on the UI thread,
			// where the menu click handler reads it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						card = NfcCard.fromTag(tag);
						card.connect();
					} catch (Exception e) {
					}
				}
			});			
		}		
	}

	
}
