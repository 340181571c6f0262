/*
 * A process-wide singleton that does one request/response exchange per call. It opens a new TCP
 * socket to the current address, writes the payload, reads one line and parses it as JSON. A reply
 * must carry CODE 0; otherwise its MESSAGE becomes the AuthException text. The socket and streams
 * live in instance fields, so the finally block tears down whatever the last exchange opened.
 */
package com.sollanex.auth.net;

import android.text.TextUtils;
import android.util.Log;

import com.sollanex.auth.error.AuthException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class SocketClient {

	private InetSocketAddress address;

	private Socket socket;

	private static SocketClient instance;

	private BufferedReader reader;
	private BufferedWriter writer;

	public static synchronized SocketClient getInstance(
			InetSocketAddress address) {
		if (instance == null) {
			instance = new SocketClient(address);
		}
		// The address is overwritten even on an existing instance, so the latest caller's host and
		// port win.
		instance.address = address;
		return instance;
	}

	private SocketClient(InetSocketAddress address) {
		this.address = address;
	}

	/**
	 * socket data exchange
	 * 
	 * @param authTask
	 * @return 服务端返回的JSONObject
	 * @throws AuthException
	 */
	public JSONObject exchange(AuthTask authTask) throws AuthException {
		JSONObject json = null;
		try {
			// Closes any socket left from an earlier exchange before opening a new one.
			closeSocket();
			socket = new Socket();
			InetSocketAddress sa = address;
			Log.e("==-=-=-=-", "transceive: " + sa.toString());
			// connect has no timeout of its own here; AuthTask's 20-second wait limits how long
			// the caller blocks.
			socket.connect(sa);

			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(os));
			
			writer.write(authTask.getPayload());
			
			// No newline is appended after the payload; flush pushes it out before the reply is
			// read.
			writer.flush();
			reader = new BufferedReader(new InputStreamReader(is));
			
			// Only the first line is read. A null (closed stream) or empty line leaves json null,
			// which becomes the 网络异常 error.
			String inpuStr = reader.readLine();
			if (!TextUtils.isEmpty(inpuStr)) {
				json = new JSONObject(inpuStr.toString());
			}

			if (json == null) {
				throw new AuthException("网络异常");
			}
			
			// getInt throws JSONException if CODE is missing, and the Throwable branch turns that
			// into the generic error.
			if (json.getInt("CODE") != 0) {
				throw new AuthException(json.getString("MESSAGE"));
			}
		} catch (AuthException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new AuthException("咦！服务器跑丢了，正在找回....");
		} catch (Throwable e) {
			e.printStackTrace();
			throw new AuthException("网络异常");
		} finally {
			try {
				// Streams are closed on success and failure alike, but the fields keep pointing at
				// the closed objects afterwards.
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
				closeSocket();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public void closeSocket() {
		if (socket != null) {
			try {
				if (!socket.isClosed()) {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
