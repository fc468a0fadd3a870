/*
 * Runs one HTTP exchange against the backend REST API and keeps its outcome in fields for a caller
 * to read afterwards. Each of the three constructors sets up one kind of request: a plain JSON
 * request, a file download or a multipart file upload. execute then dispatches to connect, getFile
 * or postFile to match. Every request is signed: addHeader adds the timestamp header, then
 * makeSignatureHashData reads it back to build the text that makeSignature turns into a Base64
 * HMAC-SHA256 value. When NCMB.responseValidationFlag is set, each response body is checked
 * against the response signature header before result or resultData is stored, and shutdown runs
 * in a finally block on every path.
 */
package com.calralix.cloud.mb;

import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No field is cleared at the start of a run, so calling execute twice on one instance keeps any
 * earlier result or exception.
 */
class CommonConnection {
	
	private static final String TAG = "com.calralix.cloud.mb.CommonConnection";

	/**
	 * Header names used on requests; addHeader sends the application key, timestamp, signature,
	 * allow-origin and, when present, the apps session token.
	 */
	final static String HEADER_CONTENT_TYPE = "Content-Type";
	final static String HEADER_CONTENT_TYPE_VALUE = "application/json";
	final static String HEADER_APPLICATION_KEY = "X-NCMB-Application-Key";
	final static String HEADER_TIMESTAMP = "X-NCMB-Timestamp";
	final static String HEADER_SIGNATURE = "X-NCMB-Signature";
	final static String HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	final static String HEADER_APPS_SESSION_TOKEN = "X-NCMB-Apps-Session-Token";
	final static String HEADER_DEVS_SESSION_TOKEN = "X-NCMB-Devs-Session-Token";
	final static String HEADER_ADMS_SESSION_TOKEN = "X-NCMB-Adms-Session-Token";

	/**
	 * Read from the response and compared in checkResponseSignature.
	 */
	final static String RESPONSE_HEADER_SIGNATURE = "X-NCMB-Response-Signature";

	/**
	 * These pairs go only into the signed parameter list built by makeSignatureHashData; they are
	 * never sent as query parameters or headers.
	 */
	private final static String SIGNATURE_METHOD_KEY = "SignatureMethod";
	private final static String SIGNATURE_METHOD_VALUE = "HmacSHA256";
	private final static String SIGNATURE_VERSION_KEY = "SignatureVersion";
	private final static String SIGNATURE_VERSION_VALUE = "2";

	/**
	 * Both are in milliseconds, so the connect timeout and the socket read timeout are each 10 s.
	 */
	private final static int CONNECTION_TIMEOUT = 10000;
	private final static int SO_TIMEOUT = 10000;

	/**
	 * Chooses which of connect, getFile or postFile execute runs; each constructor sets exactly
	 * one of these.
	 */
	private final static int CONNECT_EVENT_NORMAL = 1;
	private final static int CONNECT_EVENT_FILE_GET = 2;
	private final static int CONNECT_EVENT_FILE_POST = 3;
	
	/**
	 * Used as the NCMBException message when the response signature header is missing or does not
	 * match.
	 */
	private final static String RESPONSE_SIGNATURE_ERROR_MESSAGE = "{\"code\":\"E100001\",\"error\":\"Authentication error by response signature incorrect.\"}";

	/**
	 * Stays 0 if execute throws before any response arrives.
	 */
	private int statusCode = 0;
	/**
	 * Text body, set by connect, postFile and the error branch of getFile, and only after
	 * signature validation passes.
	 */
	private String result = null;
	private NCMBException exception = null;
	/**
	 * Filled only by a successful, validated getFile.
	 */
	private byte[] resultData = null;
	private int connectEvent = CONNECT_EVENT_NORMAL;

	private String url = null;
	private CommonConstant.ConnectType type = null;
	private String sessionToken = null;
	private String content = null;
	private String contentType = null;
	private JSONObject jsonContent = null;
	private byte[] postData = null;
	private ProgressCallback callback = null;

	/**
	 * Kept in fields so cancel can abort the request and shutdown can release the client from
	 * separate calls.
	 */
	private HttpClient httpClient = null;
	private HttpUriRequest httpRequest = null;
	
	static {
		// Sets a permit-all StrictMode thread policy on the thread that first loads this class, so
		// network calls on that thread are not flagged; the version check is needed because
		// StrictMode is only present from Gingerbread on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
	private static final String DEBUG_URL = "https://www.google.co.jp/";
	/**
	 * When true, the REST constructor uses DEBUG_URL, connect adds neither body nor headers, and
	 * the stored result is replaced by a fixed JSON sample.
	 */
	private boolean isDebug = false;

	/**
	 * REST API用
	 */
	public CommonConnection(String url, CommonConstant.ConnectType type, String sessionToken, String content) {
		// Only this constructor honours isDebug; the file constructors always use the given url.
		if (isDebug) {
			this.url = DEBUG_URL;
		} else {
			this.url = url;
		}

		this.type = type;
		this.sessionToken = sessionToken;
		this.content = content;
		this.connectEvent = CONNECT_EVENT_NORMAL;
	}

	/**
	 * GetFile用
	 */
	public CommonConnection(String url, String sessionToken, ProgressCallback callback) {
		// type stays null here; getFile sets it to GET before signing, because
		// makeSignatureHashData writes type into the signed text.
		this.url = url;
		this.sessionToken = sessionToken;
		this.callback = callback;
		this.connectEvent = CONNECT_EVENT_FILE_GET;
	}

	/**
	 * PostFile用
	 */
	public CommonConnection(String url, byte[] postData, String contentType, String sessionToken,
			JSONObject jsonContent, ProgressCallback callback) {
		// type is set to POST later by postFile for the same reason. jsonContent must be non-null,
		// since postFile iterates its keys.
		this.url = url;
		this.postData = postData;
		this.sessionToken = sessionToken;
		this.contentType = contentType;
		this.jsonContent = jsonContent;
		this.callback = callback;
		this.connectEvent = CONNECT_EVENT_FILE_POST;
	}

	/**
	 * cacheKey matters only on the plain REST path; the file paths ignore it.
	 */
	void execute(String cacheKey) {
		switch (connectEvent) {
		case CONNECT_EVENT_FILE_GET:
			getFile();
			break;
		case CONNECT_EVENT_FILE_POST:
			postFile();
			break;
		case CONNECT_EVENT_NORMAL:
			connect(cacheKey);
			break;
		}
	}
	
	/**
	 * Runs a REST request without saving the response to the key-value cache.
	 */
	void connect(){
		connect(null);
	}

	/**
	 * HTTP通信を実行する
	 */
	void connect(String cacheKey) {

		try {
			// A new DefaultHttpClient is created for every run; the finally block shuts its
			// connection manager down whichever path returns.
			this.httpClient = new DefaultHttpClient();
			HttpParams httpParams = this.httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

			// コネクションタイプがGETのとき
			if (this.type == CommonConstant.ConnectType.GET) {
				this.httpRequest = new HttpGet(this.url);
			// コネクションタイプがPOSTのとき
			} else if (this.type == CommonConstant.ConnectType.POST) {
				this.httpRequest = new HttpPost(this.url);
			// コネクションタイプがPUTのとき
			} else if (this.type == CommonConstant.ConnectType.PUT) {
				this.httpRequest = new HttpPut(this.url);
			// コネクションタイプがDELETEのとき
			} else if (this.type == CommonConstant.ConnectType.DELETE) {
				this.httpRequest = new HttpDelete(this.url);
			}

			// Body and headers are both skipped only in debug mode.
			if (!isDebug) {
				// コンテントがnullの場合はEntityは設定しない
				if (this.content != null && this.content.length() > 0) {
					// A body is attached only to POST and PUT; content given for GET or DELETE is
					// not sent.
					try {
						// POST、PUTの場合のみEntityを設定する
						if (httpRequest instanceof HttpPost) {
							((HttpPost) httpRequest).setEntity(new StringEntity(content, "UTF-8"));
						} else if (httpRequest instanceof HttpPut) {
							((HttpPut) httpRequest).setEntity(new StringEntity(content, "UTF-8"));
						}
					} catch (UnsupportedEncodingException e) {
						// 断念する
					}
				}
				// ヘッダーを追加する
				addHeader();
			}

			try {
				// 実行する
				HttpResponse response = this.httpClient.execute(this.httpRequest);
				// ステータスコード
				this.statusCode = response.getStatusLine().getStatusCode();

				// The whole body is read into memory before the status is judged, so error bodies
				// are validated and kept too; os.toString() decodes with the platform default
				// charset.
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					response.getEntity().writeTo(os);
					if (NCMB.responseValidationFlag) {
						if (!checkResponseSignature(os.toString(), response.getFirstHeader(RESPONSE_HEADER_SIGNATURE))) {
							// checkResponseSignature has already set exception, so result stays
							// null.
							return;
						}
					}
					this.result = os.toString();
				} catch (IOException e) {
					this.exception = new NCMBException(e);
					return;
				} catch (IllegalArgumentException e) {
					// makeSignature throws IllegalArgumentException when HMAC setup fails, and
					// checkResponseSignature calls it, so such failures end here.
					this.exception = new NCMBException(e);
					return;
				}

				NCMB.logD(TAG, this.result);
				// Debug mode discards the real body in favour of a fixed sample.
				if (isDebug) {
					this.result = "{\"results\":[{\"objectId\":\"d9k32ja8Da\",\"createDate\":\"2013-04-16T10:24:41.214Z\",\"updateDate\":\"2013-04-16T10:24:41.214Z\"}]}";
				}

				// 200もしくは201の場合はそのままリターンする
				if (this.statusCode == HttpStatus.SC_OK || this.statusCode == HttpStatus.SC_CREATED) {
					// Only 200 or 201 responses are cached, and only after validation passed,
					// under the caller's cacheKey.
					if(cacheKey != null){
						NCMB.saveToKeyValueCache(cacheKey, this.result);
					}
					return;
				} else {
					// The error body is parsed as JSON, and a code field becomes the exception
					// code. For example, {"code":"E404001","error":"..."} gives
					// NCMBException("E404001", body), while a non-JSON body gives a
					// JSONException-wrapped exception instead.
					String errCode = null;
					// リクエストエラーが発生した場合
					try {
						// 取得したデータをJSONObject化する
						JSONObject err = new JSONObject(result);
						// codeがあれば取得
						if(err.has("code")){
							errCode = err.getString("code");
							this.checkInvalidSessionToken(errCode);
						}
					} catch (JSONException e) {
						this.exception = new NCMBException(e);
						return;
					}
					this.exception = new NCMBException(errCode, this.result);
					return;
				}
			} catch (ClientProtocolException e) {
				this.exception = new NCMBException(e);
				return;
			} catch (IOException e) {
				// Failures of execute itself, including the 10 s timeouts and aborts from cancel,
				// arrive here with statusCode still 0.
				this.exception = new NCMBException(e);
				return;
			}
		} finally {
			shutdown();
		}
	}

	void getFile() {
		try {
			// Must be set before addHeader, because the signed text begins with the method name.
			this.type = CommonConstant.ConnectType.GET;
			this.httpClient = new DefaultHttpClient();
			HttpParams httpParams = this.httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

			this.httpRequest = new HttpGet(this.url);

			// ヘッダーをつける
			addHeader();

			try {
				// 実行する
				HttpResponse response = this.httpClient.execute(this.httpRequest);
				// ステータスコード
				this.statusCode = response.getStatusLine().getStatusCode();
				// 200もしくは201の場合はデータを取得する
				if (this.statusCode == HttpStatus.SC_OK || this.statusCode == HttpStatus.SC_CREATED) {
					try {
						// Content-Length supplies the total for progress; without it, size stays
						// -1 and no progress is reported.
						org.apache.http.Header[] headers = response.getHeaders(HTTP.CONTENT_LEN);
						int size = -1;
						if(headers.length > 0){
							size = Integer.parseInt(headers[0].getValue());
						}

						InputStream in = response.getEntity().getContent();
						ByteArrayOutputStream out = new ByteArrayOutputStream();

						// Reads in 32 KiB chunks, copying each into the in-memory buffer.
						byte[] buf = new byte[32 * 1024]; // 32k
						int len = 0;
						int total = 0; 
						while ((len = in.read(buf, 0, buf.length)) != -1) {
							out.write(buf, 0, len);
							total += len;
							if (callback != null && size != -1) {
								// Percent of bytes received, reported after every read on the
								// thread running getFile; for example, 65536 of 262144 bytes gives
								// 25.0, rounded to 25.
								float progress = (float)total / size * 100;
								callback.internalDone(Math.round(progress), null);
							}
						}
						
						if (NCMB.responseValidationFlag) {
							// Binary bodies are signed as lowercase hex text, so bytes 0x0A 0xFF
							// are signed as "0aff".
							if (!checkResponseSignature(bin2hex(out.toByteArray()), response.getFirstHeader(RESPONSE_HEADER_SIGNATURE))) {
								return;
							}
						}
						this.resultData = out.toByteArray();
						out.flush();

						return;
					} catch (IOException e) {
						this.exception = new NCMBException(e);
						return;
					}
				} else {
					// Error responses are read as text and handled the same way connect handles
					// them.
					String errCode = null;
					// リクエストエラーが発生した場合
					try {
						
						ByteArrayOutputStream os = null;
						try {
							os = new ByteArrayOutputStream();
							response.getEntity().writeTo(os);
							if (NCMB.responseValidationFlag) {
								if (!checkResponseSignature(os.toString(), response.getFirstHeader(RESPONSE_HEADER_SIGNATURE))) {
									return;
								}
							}
							this.result = os.toString();
						} catch (IOException e) {
							this.exception = new NCMBException(e);
							return;
						}
						
						// 取得したデータをJSONObject化する
						JSONObject err = new JSONObject(this.result);
						// codeがあれば取得
						if(err.has("code")){
							errCode = err.getString("code");
							this.checkInvalidSessionToken(errCode);
						}
					} catch (JSONException e) {
						this.exception = new NCMBException(e);
						return;
					}
					this.exception = new NCMBException(errCode, this.result);
					return;
				}
			} catch (ClientProtocolException e) {
				this.exception = new NCMBException(e);
				return;
			} catch (IOException e) {
				this.exception = new NCMBException(e);
				return;
			}
		} finally {
			shutdown();
		}
	}

	void postFile() {
		try {
			// Must be set before addHeader, for the same reason as in getFile.
			this.type = CommonConstant.ConnectType.POST;
			this.httpClient = new DefaultHttpClient();
			HttpParams httpParams = this.httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

			this.httpRequest = new HttpPost(this.url);
			
			// The entity is given the progress callback, and both part name and filename are
			// "file".
			CountingMultipartEntity multipartEntity = new CountingMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, this.callback);
			if (contentType != null) {
				multipartEntity.addPart("file", new ByteArrayBody(this.postData, contentType, "file"));
			} else {
				multipartEntity.addPart("file", new ByteArrayBody(this.postData, "file"));
			}
			
			// Only the acl key of jsonContent becomes a form part; other keys are ignored.
			// Returning here skips the request, but finally still shuts the client down.
			for (Iterator<String> it = jsonContent.keys(); it.hasNext();) {
				String key = it.next();
				if (key.equals("acl")) {
					try {
						multipartEntity.addPart(key, new StringBody(jsonContent.getString(key)));
					} catch (UnsupportedEncodingException e) {
						this.exception = new NCMBException(e);
						return;
					} catch (JSONException e) {
						this.exception = new NCMBException(e);
						return;
					}
				}
			}
			((HttpPost)this.httpRequest).setEntity(multipartEntity);

			// ヘッダーをつける
			addHeader(multipartEntity.getContentType().getValue());

			// The Content-Type passed to addHeader just above is the entity's multipart type with
			// its boundary, in place of application/json.
			try {
				// 実行する
				HttpResponse response = this.httpClient.execute(this.httpRequest);
				// ステータスコード
				this.statusCode = response.getStatusLine().getStatusCode();

				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					response.getEntity().writeTo(os);
					if (NCMB.responseValidationFlag) {
						if (!checkResponseSignature(os.toString(), response.getFirstHeader(RESPONSE_HEADER_SIGNATURE))) {
							return;
						}
					}
					this.result = os.toString();
				} catch (IOException e) {
					this.exception = new NCMBException(e);
					return;
				} catch (IllegalArgumentException e) {
					this.exception = new NCMBException(e);
					return;
				}

				NCMB.logD(TAG, this.result);

				// 200もしくは201の場合はそのままリターンする
				if (this.statusCode == HttpStatus.SC_OK || this.statusCode == HttpStatus.SC_CREATED) {
					// Upload responses are never cached.
					return;
				} else {
					String errCode = null;
					// リクエストエラーが発生した場合
					try {
						// 取得したデータをJSONObject化する
						JSONObject err = new JSONObject(result);
						// codeがあれば取得
						if(err.has("code")){
							errCode = err.getString("code");
							this.checkInvalidSessionToken(errCode);
						}
					} catch (JSONException e) {
						this.exception = new NCMBException(e);
						return;
					}
					this.exception = new NCMBException(errCode, this.result);
					return;
				}
			} catch (ClientProtocolException e) {
				this.exception = new NCMBException(e);
				return;
			} catch (IOException e) {
				this.exception = new NCMBException(e);
				return;
			}
		} finally {
			shutdown();
		}
	}

	/**
	 * ネットワーク接続しているリクエストを中断する
	 */
	void cancel() {
		// Called from CommonConnectionTask.onCancelled; aborting makes a blocking execute throw,
		// which ends in one of the IOException handlers.
		if (this.httpRequest != null) {
			this.httpRequest.abort();
		}
	}

	/**
	 * リソースを解放する
	 */
	void shutdown() {
		// Does nothing until a run has created httpClient.
		if (this.httpClient != null) {
			this.httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * ステータスコードの取得
	 */
	int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * レスポンスの取得
	 */
	String getResult() {
		return this.result;
	}

	/**
	 * 発生した例外の取得
	 */
	NCMBException getException() {
		return this.exception;
	}

	/**
	 * Set only by getFile; null for the other request kinds.
	 */
	byte[] getResultData() {
		return this.resultData;
	}

	// private -----------------------------------------------
	/**
	 * ヘッダーを追加する
	 * 
	 */
	private void addHeader() {
		addHeader(null);
	}
	
	private void addHeader(String contentType) {
		// Only postFile passes a content type; the other paths send application/json.
		if(contentType != null){
			this.httpRequest.addHeader(HEADER_CONTENT_TYPE, contentType);	
		}else{
			this.httpRequest.addHeader(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE);
		}
		this.httpRequest.addHeader(HEADER_APPLICATION_KEY, NCMB.applicationKey);

		// 日時を取得
		Timestamp stamp = new Timestamp(System.currentTimeMillis());
		// Formats the current time as UTC with milliseconds and a literal Z; URL encoding then
		// turns each colon into %3A.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(new SimpleTimeZone(0, "GMT"));
		try {
			// The timestamp header must be added before the signature, because
			// makeSignatureHashData reads it back from httpRequest.
			this.httpRequest.addHeader(HEADER_TIMESTAMP,
					URLEncoder.encode(format.format(stamp), "UTF-8"));
			this.httpRequest.addHeader(HEADER_SIGNATURE,
					URLEncoder.encode(makeSignature(makeSignatureHashData(), NCMB.clientKey), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		this.httpRequest.addHeader(HEADER_ACCESS_CONTROL_ALLOW_ORIGIN, "*");

		// The session token header is added only for a non-empty token.
		if (this.sessionToken != null && this.sessionToken.length() > 0) {
			this.httpRequest.addHeader(HEADER_APPS_SESSION_TOKEN, this.sessionToken);
		}
	}

	/*
	 * シグネチャデータを作成する
	 */
	private String makeSignatureHashData() {
		// Builds the text to sign: method, host, path and the sorted parameters, one per line. It
		// requires url to start with NCMB.apiBaseUrl, because the path is cut out by that prefix's
		// length.
		StringBuilder builder = new StringBuilder();

		// URLからホスト部分を除いたパスだけ取り出す
		String[] pathData = url.substring(NCMB.apiBaseUrl.length()).split("\\?");
		// The path is everything after the base URL (NCMB.apiBaseUrl) up to the first '?'. The
		// query is the text between the first and any second '?'.
		String path = pathData[0];
		String query = null;

		if (pathData.length > 1) {
			query = pathData[1];
		}

		List<String> params = new ArrayList<String>();
		if (query != null) {
			for (String data : query.split("\\&")) {
				params.add(data);
			}
		}

		// Collections.sort uses plain String order, in which uppercase sorts before lowercase. So
		// SignatureMethod=... comes before X-NCMB-Application-Key=..., and both come before a
		// query pair such as limit=10.
		params.add(SIGNATURE_METHOD_KEY + "=" + SIGNATURE_METHOD_VALUE);
		params.add(SIGNATURE_VERSION_KEY + "=" + SIGNATURE_VERSION_VALUE);
		params.add(HEADER_APPLICATION_KEY + "=" + NCMB.applicationKey);
		// Uses the header value as sent, so the signed timestamp is the URL-encoded form.
		params.add(HEADER_TIMESTAMP + "=" + httpRequest.getHeaders(HEADER_TIMESTAMP)[0].getValue());

		// ソート
		Collections.sort(params);

		// HTTPメソッド
		builder.append(this.type.toString());
		builder.append("\n");

		// ホスト
		builder.append("mb.api.cloud.calralix.com");
		builder.append("\n");

		builder.append(path);
		builder.append("\n");

		// リクエストパラメータ
		for (String param : params) {
			builder.append(param);
			builder.append("&");
		}
		// 最後の「&」を削除する
		builder.delete(builder.length() - 1, builder.length());

		// For a GET on path /classes/Item?limit=10, the text is "GET", the host, "/classes/Item",
		// then
		// SignatureMethod=HmacSHA256&SignatureVersion=2&X-NCMB-Application-Key=...&X-NCMB-Timestamp=...&limit=10,
		// each on its own line. The params list always holds at least four entries, so the
		// trailing '&' is always there to delete.
		return builder.toString();
	}

	/*
	 * シグネチャを作成する
	 */
	private String makeSignature(String hashData, String clientKey) {
		// Any failure, including a null clientKey, becomes IllegalArgumentException("signature");
		// on success the value is Base64 of the 32-byte HMAC.
		String signature = "";
		try {
			SecretKeySpec keySpec = new SecretKeySpec(clientKey.getBytes("UTF-8"), "HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(keySpec);
			signature = Base64.encodeToString(mac.doFinal(hashData.getBytes("UTF-8")),
					Base64.DEFAULT);
		} catch (Exception e) {
			throw new IllegalArgumentException("signature");
		}
		return signature;
	}
	
	/**
	 * バイト配列を16進数文字列に変換する
	 */
	String bin2hex( byte[] bin ){
	    StringBuffer result = new StringBuffer();

	    for(byte b : bin){
	        // Masking maps negative bytes into 0 to 255, so -1 becomes 255 and then "ff"; single
	        // hex digits get a leading 0, so 10 becomes "0a".
	        String temp = Integer.toHexString( 0xff & b );
	        if( temp.length() == 1 ){
	            result.append("0");
	        }
	        result.append(temp);
	    }

	    return result.toString();
	}
	
	/**
	 * レスポンスのシグネチャを検証
	 * @return true: OK/false: NG
	 */
	boolean checkResponseSignature(String result, org.apache.http.Header signature) {

		// シグネチャヘッダーが無い場合は不正なレスポンスとみなす
		if(signature == null) {
			// A response without a signature header fails validation and sets exception.
			this.exception = new NCMBException("E100001", RESPONSE_SIGNATURE_ERROR_MESSAGE);
			return false;
		}
		// サーバーから送られてきたシグネチャ
		String serverSignature = signature.getValue();
		// レスポンスから作成したシグネチャデータ
		StringBuffer responseSb = new StringBuffer(makeSignatureHashData());
		// The expected response signature covers the request's own signing text, followed by a
		// newline and the body when the body is non-empty.
		if(result != null && result.length() > 0) {
			responseSb.append("\n");
			responseSb.append(result);
		}
		// クライアントキーで署名（末尾の改行を除く）
		String responseSignature = makeSignature(responseSb.toString(), NCMB.clientKey);
		// Base64.DEFAULT ends its 44-character output with a newline; dropping the last character
		// leaves the value to compare with the header.
		String responseSignatureRtrim = responseSignature.substring(0,responseSignature.length()-1);
		if(responseSignatureRtrim != null && responseSignatureRtrim.equals(serverSignature)) {
			return true;
		}
		this.exception = new NCMBException("E100001", RESPONSE_SIGNATURE_ERROR_MESSAGE);
		return false;
		
	}
	
	/**
	 * E401001：不正なトークンチェック
	 */
	private void checkInvalidSessionToken(String code) {
		// Logs the current user out only for code E401001, and only when this request used the
		// current user's session token.
		if ("E401001".equals(code)) {
			if (sessionToken != null && sessionToken.equals(NCMBUser.getCurrentSessionToken())) {
				NCMBUser.logOutEvent();
				NCMB.logW(TAG, "currentUser is found. delete local data.");
			}
		}
	}
}
