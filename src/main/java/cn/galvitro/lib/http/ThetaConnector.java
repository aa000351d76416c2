/*
 * Sends HTTP requests to the camera at a fixed host and returns the reply as raw bytes, a
 * Gson-mapped object, or chunks streamed to a listener. Each request goes through
 * initUrlConnection, which checks Wi-Fi and SSID when a Context is given and may bind to a Wi-Fi
 * Network, then connect, which writes the JSON body and wraps the reply in Response. A non-200
 * reply becomes ThetaException, carrying the JSON error code when the content type is JSON.
 * Streaming downloads register their transferId in a shared synchronized set so cancelTransfer
 * from another thread can stop them between reads.
 */
package cn.galvitro.lib.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import cn.galvitro.lib.ThetaException;
import cn.galvitro.lib.ThetaIOException;
import cn.galvitro.lib.eventlistener.DataReceivingListener;
import cn.galvitro.lib.http.entity.RequestBody;
import cn.galvitro.lib.http.json.DateTimeZoneAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ThetaConnector {
	private static final String HOST = "192.168.1.1";
    private static final String PROTOCOL = "http://";

	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";

	private static final String CHARSET_UTF8 = "UTF-8";

	private static final String APPLICATION_JSON = "application/json";


	private static final String CODE = "code";
	private static final String ERROR = "error";

	public static final int DEFAULT_TIMEOUT = 10000;
	/**
	 * Mutable and shared by all requests; applied as both connect and read timeout in milliseconds
	 * when a connection is created, so a change affects only later requests.
	 */
	public static int timeout = DEFAULT_TIMEOUT;

	private static final String MANUFACTURER_SAMSUNG = "samsung";
	private static final String BRAND_SAMSUNG = "samsung";

    private static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

	/**
	 * Gson
	 */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimeZoneAdapter()).create();

	/**
	 * 画像転送中のtransferId
	 */
	private static final Set<String> TRANSFER_IN_PROGRESS = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Fetches the whole body through the byte-array overload, decodes it as UTF-8 and maps it with
	 * Gson; null or Void.class skips parsing and returns null, though a non-200 reply still
	 * throws.
	 */
	public static <T> T request(Context context, String httpMethod, String uri, RequestBody body, Class<T> clazz) throws ThetaException, ThetaIOException {
		try {
			String res = new String(request(context, httpMethod, uri, body), CHARSET_UTF8);
			if(clazz != null && clazz != Void.class) {
				return GSON.fromJson(res, clazz);
			} else {
				return null;
			}
		} catch(UnsupportedEncodingException e) {
			throw new ThetaIOException(e.getMessage(), e);
		}
	}

	/**
	 * Streams the reply as chunks of up to 1024 bytes: onStart with the Content-Length,
	 * onDataReceive per chunk, then onComplete or onCancelled. The id is removed in finally, so
	 * concurrent transfers need distinct ids and cancelTransfer only has effect while the loop
	 * runs.
	 */
	public static void request(Context context, String httpMethod, String uri, RequestBody body,
			DataReceivingListener listener, String transferId) throws ThetaIOException, ThetaException {
		if(listener == null) {
			throw new ThetaIOException("listener is null.");
		}
		
		DataInputStream dis = null;
		
		try {
			long totalLength = 0;
			long sumBufferSize = 0;

			try {
				Response response = connect(context, httpMethod, uri, body);
				int responseCode = response.getResponseCode();
				dis = response.getDataInputStream();
				// On a non-200 reply the error stream is read through getBody, which needs a valid
				// Content-Length; JSON replies carry error.code.
				if(HttpURLConnection.HTTP_OK != responseCode) {
					String contentType = response.getContentType();
					if(contentType != null && contentType.startsWith(APPLICATION_JSON)) {
						String json = new String(response.getBody());
						String errorCode = GSON.fromJson(json, JsonObject.class)
								.get(ERROR).getAsJsonObject()
								.get(CODE).getAsString();

						throw new ThetaException(errorCode, json);
					} else {
						throw new ThetaException("Response code:" + responseCode);
					}
				}

				// トータルのデータサイズを取得
				totalLength = response.getContentLength();

				// 受信開始
				TRANSFER_IN_PROGRESS.add(transferId);
				listener.onStart(totalLength);

				// データ受信
				byte[] buffer = new byte[1024];
				int size = 0;

                while (true) {
                    size = dis.read(buffer);

                    // 終了判定
                    if (-1 == size) {
                        break;
                    }

                    // キャンセル判定
                    if (!TRANSFER_IN_PROGRESS.contains(transferId)) {
                        listener.onCancelled();
                        return;
                    }

                    // Copies only the bytes read, since the buffer is reused; a 300-byte read
                    // yields a 300-element array.
                    listener.onDataReceive(Arrays.copyOfRange(buffer, 0, size));
                    sumBufferSize += size;
                }

				listener.onComplete();
			} catch (IOException e) {
				// An IOException after exactly Content-Length bytes counts as success: 5000 of
				// 5000 bytes completes, while 4096 of 5000 reports the exception and throws.
				if (sumBufferSize != totalLength) {
					listener.onException(e);
					throw new ThetaIOException("data read error");
				} else {
					listener.onComplete();
				}
			}
		} finally {
			// 画像転送完了
			TRANSFER_IN_PROGRESS.remove(transferId);
			
			if(dis != null) {
				try{
					dis.close();
				} catch (IOException e) {
					Log.d("Image Transfer", "close error", e);
				}
			}
		}
	}

	/**
	 * Request
	 * 
	 * @param context
	 * @param httpMethod
	 * @param uri
	 * @param body
	 * @return
	 * @throws ThetaIOException
	 */
	public static byte[] request(Context context, String httpMethod, String uri, RequestBody body) throws ThetaIOException, ThetaException {
		// The whole body is read before the status is checked, so error replies are consumed and
		// logged as UTF-8 text too.
		Response response = connect(context, httpMethod, uri, body);
		int responseCode = response.getResponseCode();
		// getBody needs a Content-Length from 0 to Integer.MAX_VALUE; a reply without one fails
		// here with ThetaIOException.
		byte[] responseBody = response.getBody();
		
		// Frame 0 is this method, so the log tag is "cn.galvitro.lib.http.ThetaConnector#request".
		StackTraceElement ste = new Throwable().getStackTrace()[0];
		String logTag = ste.getClassName() + "#" + ste.getMethodName();
        try {
        	String json = new String(responseBody, CHARSET_UTF8);
            Log.d(logTag, json);
            Log.d(logTag, "$$$$$$$$$$$$$$$$$$$$");
            // Only 200 counts as success; other 2xx codes also throw.
            if(HttpURLConnection.HTTP_OK != responseCode) {
				String contentType = response.getContentType();
				if(contentType != null && contentType.startsWith(APPLICATION_JSON)) {
					String errorCode = GSON.fromJson(json, JsonObject.class)
							.get(ERROR).getAsJsonObject()
							.get(CODE).getAsString();

					throw new ThetaException(errorCode, json);
				} else {
					throw new ThetaException(responseCode + " Invalid Content-Type:" + contentType);
				}
			}
        } catch(UnsupportedEncodingException e) {
            throw new ThetaIOException(e.getMessage(), e);
        }
        
        // Returned raw so the typed overload can decode and map it.
        return responseBody;
	}

	/**
	 * 画像転送のキャンセル
	 * @param transferId
	 */
	public static void cancelTransfer(String transferId) {
		// Makes the matching streaming loop stop with onCancelled at its next chunk; an unknown id
		// changes nothing.
		TRANSFER_IN_PROGRESS.remove(transferId);
	}

	/**
	 * HTTP通信
	 *
	 * @param context 接続の確認にContextが必要です。nullの可能性があるとき接続の確認をしません。
	 * @param httpMethod
	 * @param uri
	 * @param body
	 * @return
	 * @throws ThetaIOException
	 */
	private static Response connect(Context context, String httpMethod, String uri, RequestBody body)
			throws ThetaIOException {
		// Writes any body before connecting, then returns the status, headers and stream without
		// reading the body; the caller decides how to consume it.
		HttpURLConnection conn = initUrlConnection(context, uri);
		try {
			conn.setRequestMethod(httpMethod);
		} catch (ProtocolException e) {
			throw new ThetaIOException("Protocol was not carried out.", e);
		}

		StringBuilder contentsBuilder = new StringBuilder();

		StackTraceElement ste = new Throwable().getStackTrace()[0];
		String logTag = ste.getClassName() + "#" + ste.getMethodName();
		Log.d(logTag, "######Request######");
		Log.d(logTag, httpMethod);
		Log.d(logTag, uri);

		if(body != null) {
			Log.d(logTag, GSON.toJson(body));
			contentsBuilder.append(GSON.toJson(body));
			// Must precede getOutputStream, which HttpURLConnection otherwise refuses; a null body
			// opens no output stream.
			conn.setDoOutput(true);
			try {
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.write(contentsBuilder.toString().getBytes(CHARSET_UTF8));
			} catch(UnsupportedEncodingException e) {
				throw new ThetaIOException(e.getMessage(), e);
			} catch (IOException e) {
				throw new ThetaIOException(e.getMessage(), e);
			}
		}
		Log.d(logTag, "###################");

		try {
			// The static lock serializes connection setup across threads; status and headers are
			// read outside it.
			synchronized (lock) {
				conn.connect();
			}

			Log.d(logTag, "$$$$$$Response$$$$$$");
			int responseCode = conn.getResponseCode();
			Log.d(logTag, String.valueOf(responseCode));
			String contentType = conn.getContentType();
			// Defaults to -1 when the header is missing, which getBody rejects.
			long contentLength = conn.getHeaderFieldLong(HTTP_HEADER_CONTENT_LENGTH, -1);

			Log.d(logTag, "contentLength = " + contentLength);

			InputStream inputStream = null;
			// A 200 reply is read from the input stream, any other from the error stream.
			if (HttpURLConnection.HTTP_OK == responseCode) {
				inputStream = conn.getInputStream();
			} else {
				inputStream = conn.getErrorStream();
			}

			DataInputStream dataInputStream = new DataInputStream(inputStream);

			return new Response(responseCode, contentType, contentLength, dataInputStream);
		} catch (IOException e) {
			throw new ThetaIOException(e.getMessage(), e);
		}
	}

	/**
	 * Monitor shared by connect and initLivePreviewConnection around conn.connect().
	 */
	private static Object lock = new Object();

	/**
	 * ライブプレビュー
	 * 
	 * @param context
	 * @param uri
	 * @param body
	 */
	public static HttpURLConnection initLivePreviewConnection(Context context, String uri, RequestBody body) throws ThetaException, ThetaIOException {
		// Opens a POST whose reply stays open for the caller to read frames from; only on a
		// non-200 reply does it read the error body, disconnect and throw. The body is serialized
		// once with a plain Gson, without the Date adapter.
		HttpURLConnection conn = initUrlConnection(context, uri);
		
		try {
			conn.setRequestMethod(HTTP_METHOD_POST);
		} catch (ProtocolException e) {
			throw new ThetaIOException("Protocol was not carried out.", e);
		}
		
		StringBuilder contentsBuilder = new StringBuilder();
		Gson gson = new Gson();
		contentsBuilder.append(gson.toJson(body));
		
		try {
            // Content-Length is set from the UTF-8 byte count of the same string that is written,
            // so both match.
            conn.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, String.valueOf(contentsBuilder.toString().getBytes(CHARSET_UTF8).length));
        } catch (UnsupportedEncodingException e) {
            throw new ThetaIOException("", e);
        }
		
		StackTraceElement ste = new Throwable().getStackTrace()[0];
		String logTag = ste.getClassName() + "#" + ste.getMethodName();
		Log.d(logTag, "######Request######");
		Log.d(logTag, GSON.toJson(body));
		
		try {
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(contentsBuilder.toString().getBytes(CHARSET_UTF8));

            // コネクション
            synchronized (lock) {
				conn.connect();

				// The status is checked while the lock is held, unlike connect, so another
				// request's setup waits until this reply's headers arrive.
				if(HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
					DataInputStream dataInputStream = new DataInputStream(conn.getErrorStream());
					int responseCode = conn.getResponseCode();
					Log.d(logTag, String.valueOf(responseCode));
					String contentType = conn.getContentType();
					long contentLength = conn.getHeaderFieldLong(HTTP_HEADER_CONTENT_LENGTH, -1);

					Response response = new Response(responseCode, contentType, contentLength, dataInputStream);
					String json = new String(response.getBody(), CHARSET_UTF8);
					JsonObject jsonObject = GSON.fromJson(json, JsonObject.class);
					String errorCode = jsonObject.get(ERROR).getAsJsonObject().get(CODE).getAsString();

					conn.disconnect();
					throw new ThetaException(errorCode, json);
				}
			}
		} catch (IOException e) {
			throw new ThetaIOException("Failed open connection.", e);
		}
		
		return conn;
	}

	/**
	 * With a Context, requires Wi-Fi enabled and an SSID ending in .OSC after quotes are stripped,
	 * else throws ThetaIOException. On API 21 and later, on devices isGalaxyDevice does not match,
	 * it opens through the first network with Wi-Fi transport, so traffic uses Wi-Fi even if
	 * another network is the default; with a null context, no such network, or other devices it
	 * uses the default URL.openConnection.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static HttpURLConnection initUrlConnection(Context context, String uri) throws ThetaIOException{
		try {
			if (context != null) {
				WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (WifiManager.WIFI_STATE_ENABLED != wman.getWifiState())
					throw new ThetaIOException("Not connected to RICOH THETA.");

				// Wifi設定のSSIDからRICOH THETAと接続しているかを判定する。
				WifiInfo wInfo = wman.getConnectionInfo();

				// SSIDを取得する。
				String ssid = wInfo.getSSID();
				// Rejects a missing SSID or placeholder values before quotes are stripped.
				if (ssid == null || ssid.equals("0x") || ssid.equals("")) {
					throw new ThetaIOException("Not connected to RICOH THETA.");
				}

				//「"」が付いてることもあるので外す
				ssid = ssid.replace("\"", "");

				if (ssid == null || ssid.isEmpty() || !ssid.endsWith(".OSC")) {
					throw new ThetaIOException("Not connected to RICOH THETA.");
				}

				//Android5.0以上かつ、サムスン以外の機種かどうか
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isGalaxyDevice()) {
					//Androidが5.0(LOLLIPOP)以降の場合の処理
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

					Network[] networks = cm.getAllNetworks();
					for (Network nw : networks) {
						if (cm.getNetworkCapabilities(nw).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
							HttpURLConnection connection = (HttpURLConnection) nw.openConnection(new URL(PROTOCOL + HOST + uri));
							connection.setConnectTimeout(timeout);
							connection.setReadTimeout(timeout);
							return connection;
						}
					}
				}
			}

			//Android5.0未満 or サムスンの場合は除外、除外の対策
			HttpURLConnection connection = (HttpURLConnection) new URL(PROTOCOL + HOST + uri).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			return connection;

		} catch(IOException e) {
			throw new ThetaIOException(e.getMessage(), e);
		}
	}

	/**
	 * サムスン製の機種かどうかを判断するメソッド
	 *
	 * @return サムスンの場合:true, その他の場合:false
	 */
	private static boolean isGalaxyDevice() {

		//Brand名がサムスンの場合か、
		//サムスン製スマートフォンのカスタム部分の製造会社がサムスンの場合は、trueを返す。
		return (Build.BRAND != null && Build.BRAND.toLowerCase(Locale.ENGLISH).contains(BRAND_SAMSUNG)) ||
				(Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(MANUFACTURER_SAMSUNG));

	}


	/**
	 * HTTPResponseラッパー
	 */
	private static class Response {
		private int responseCode;
		private String contentType;
		private long contentLength;
		/**
		 * The stream is consumed by reading, so getBody gives the full body only on its first
		 * call.
		 */
		private DataInputStream dataInputStream;

		Response(int responseCode, String contentType, long contentLength, DataInputStream dataInputStream) {
			this.responseCode = responseCode;
			this.contentType = contentType;
			this.contentLength = contentLength;
			this.dataInputStream = dataInputStream;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public String getContentType() {
			return contentType;
		}

		public long getContentLength() {
			return contentLength;
		}

		public DataInputStream getDataInputStream() {
			return dataInputStream;
		}

		/**
		 * Return body as byte array
		 *
		 * @return
		 * @throws ThetaIOException
		 */
		public byte[] getBody() throws ThetaIOException {
			// Reads at most Content-Length bytes, capping each read at the remaining count; 2500
			// bytes takes reads of 1024, 1024 and 452. An early end of stream returns fewer bytes
			// than announced, and a length of 0 returns an empty array.
			long totalLength = getContentLength();
			if (totalLength < 0 || totalLength > Integer.MAX_VALUE) {
				throw new ThetaIOException("invalid content length: " + totalLength);
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			long readLength = 0;
			try {
				while (readLength < totalLength) {
					int rl = dataInputStream.read(buffer, 0,
							(int) Math.min(buffer.length, totalLength - readLength));
					if (rl < 0) {
						break;
					}
					body.write(buffer, 0, rl);
					readLength += rl;
				}
			} catch (IOException e) {
				throw new ThetaIOException("failed getting body", e);
			}

			return body.toByteArray();
		}
	}
}
