/*
 * Represents a stored file record whose byte payload is uploaded, downloaded and deleted through a
 * files endpoint under the API base URL, while field handling comes from NCMBObject. Two flags,
 * dirty and newRegistration, decide whether a save is skipped, sent as a POST carrying the bytes,
 * or sent as a JSON-only PUT that updates fields such as the ACL. Blocking methods (getData, save,
 * delete) run a CommonConnection on the caller's thread and rethrow its NCMBException. Background
 * variants wrap the connection in a CommonConnectionTask that download and save keep in taskList
 * until its callback runs, so cancel() can stop them. Fetch, refresh and eventual variants throw
 * UnsupportedOperationException.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * NCMB用のファイルクラスです。
 * ファイルのアップロード（設定・保存）とダウンロード（取得）に使用します。
 * </p>
 * <p>
 * <b>ファイル名にスラッシュ「 / 」を使用するとエラーとなります。</b><br>
 * </p>
 * <p>
 * ファイル取得時は、取得に成功するとファイルのバイトデータが返却されます。<br>
 * 利用者側でバイトデータを元にファイルの保存処理を実装する必要があります。<br>
 * </p>
 */
@NCMBClassName("file")
public class NCMBFile extends NCMBObject {
	/** ログ出力用タグ */
	private static final String TAG = NCMBFile.class.getName();
	/** Dirtyフラグ。保存データに更新があればtrueとする */
	private boolean dirty = false;
	/** 新規登録フラグ */
	private boolean newRegistration = false;
	/** ファイルのバイトデータ */
	private byte[] data = null;

	/** ファイル保存タスク */
	private AsyncTask<Void, Void, Void> saveInBackgroundTask = null;

	/** タスクリスト */
	private LinkedList<CommonConnectionTask> taskList = null;

	/**
	 * デフォルトコンストラクタです。
	 */
	NCMBFile() {
		super();

		// Every public constructor chains through this(), so the list exists before any
		// synchronized block locks on it.
		taskList = new LinkedList<CommonConnectionTask>();
	}

	/**
	 * バイトデータを指定してインスタンスを生成します。
	 * ファイル名は未設定となり、保存時に自動生成されます。
	 *
	 * @param data バイトデータ
	 */
	public NCMBFile(byte[] data) {
		this();

		// The size check runs before any state is set, so an oversized array leaves no half-built
		// instance; an array exactly maxNCMBFileSize long passes.
		if (data.length > NCMB.maxNCMBFileSize) {
			throw new IllegalArgumentException(String.format("NCMBFile must be less than %d bytes", NCMB.maxNCMBFileSize));
		}

		// With both flags true, the first save() posts the bytes, after picking a random unused
		// name when none was given.
		dirty = true;
		this.data = data;
		newRegistration = true;
	}

	/**
	 * ファイル名とバイトデータを指定してインスタンスを生成します。
	 *
	 * @param fileName ファイル名
	 * @param data バイトデータ
	 */
	public NCMBFile(String fileName, byte[] data) {
		this();

		if (data.length > NCMB.maxNCMBFileSize) {
			throw new IllegalArgumentException(String.format("NCMBFile must be less than %d bytes", NCMB.maxNCMBFileSize));
		}

		// put goes through the override below, so a name containing "/" throws before the flags or
		// bytes are set.
		put("fileName", fileName);
		dirty = true;
		this.data = data;
		newRegistration = true;
	}

	/**
	 * ファイル名を指定してインスタンスを生成します。
	 * バイトデータはnullとみなします。
	 *
	 * @param fileName ファイル名
	 */
	public NCMBFile(String fileName) {
		this();

		put("fileName", fileName);
		// A name-only instance refers to a file already stored: save() sends nothing until setACL
		// marks it dirty, and then it sends a PUT without bytes.
		dirty = false;
		data = null;
		newRegistration = false;
	}


	/**
	 * 各処理に対するリクエストで、リクエスト送信済みかつキャンセルされていないAsyncTaskをすべてキャンセルします。<br>
	 * リクエストが送信されたかの判断はAPIリクエストのヘッダ部までか、レスポンス部も含むかまでのため、
	 * 実際にNCMBデータストアに対する処理は状況によって実行済みの可能性があります。
	 */
	public void cancel() {
		// Cancelling the save wrapper stops work not yet queued; a connection task it already
		// started sits in taskList and is cancelled by the loop below.
		if(saveInBackgroundTask != null) {
			saveInBackgroundTask.cancel(true);
			saveInBackgroundTask = null;
		}

		// タスクリストが空でない場合は、すべてキャンセル
		synchronized (taskList) {
			// Iterating under the taskList lock keeps done callbacks, which remove their task
			// under the same lock, from changing the list mid-loop.
			if(taskList.size() != 0) {
				for(final CommonConnectionTask task : taskList) {
					task.cancel(true);
				}

				taskList.clear();
			}
		}
	}

	/**
	 * ファイル名を取得します。
	 *
	 * @return ファイル名
	 */
	public String getName() {
		return getString("fileName");
	}

	/**
	 * 保存先のURLを取得します。
	 *
	 * @return ファイルURL
	 */
	public String getURL() {

		// With no name the bare collection URL is returned, which is where a new file is posted;
		// with "a b.png" the result is the base URL plus "/a%20b.png".
		if (getName() == null || getName().length() <= 0) {
			return getBaseUrl();
		}

		String encodedFileName = "";
		try {
			// URLEncoder uses form encoding, so its "+" for a space is turned into the path's "%20":
			// "a b.png" becomes "a%20b.png" and "é" becomes "%C3%A9"; put() has already kept "/" out
			// of the name.
			encodedFileName = URLEncoder.encode(getName(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
		}

		return getBaseUrl() + "/" + encodedFileName;
	}

	/**
	 * ファイルのバイトデータを取得します。
	 *
	 * @return バイトデータ
	 * @exception NCMBException バイトデータの取得に失敗した場合
	 */
	public byte[] getData() throws NCMBException {
		// The download uses the current session token and no progress callback; on failure it logs
		// and throws, leaving data as it was, and on success the bytes are also kept in data.
		String url = getURL();

		// 取得APIを実行
		CommonConnection connection = new CommonConnection(url, NCMBUser.getCurrentSessionToken(), null);
		connection.execute(null);

		// エラーが判明した場合は例外を通知
		NCMBException e = connection.getException();
		if (e != null) {
			// エラーログ出力
			NCMB.logE(TAG, "error: " + connection.getResult(), e);

			throw e;
		}

		data = connection.getResultData();

		return connection.getResultData();
	}

	/**
	 * ファイルデータを非同期で取得します。
	 * コールバックは、UIスレッド上で処理されます。
	 * nullが指定できないので必ず設定する必要があります。
	 *
	 * @param doneCallback ダウンロード完了通知
	 */
	public void getDataInBackground(GetDataCallback doneCallback) {
		getDataInBackground(doneCallback,null);
	}

	/**
	 * ファイルデータを非同期で取得します。
	 * コールバックは、UIスレッド上で処理されます。
	 * doneCallbackはnullを設定できないので必ず設定する必要があります。
	 *
	 * @param doneCallback ダウンロード完了通知
	 * @param progressCallback データ通信の進捗処理
	 */
	public void getDataInBackground(final GetDataCallback doneCallback,
			final ProgressCallback progressCallback) {
		// The null check runs before any URL is built or connection created.
		if(null == doneCallback){
			throw new IllegalArgumentException("It is necessary to always set a callback.");
		}
		String url = getURL();

		// 取得APIを非同期に実行
		CommonConnection connection = new CommonConnection(url, NCMBUser.getCurrentSessionToken(), progressCallback);
		// The callback removes its task before notifying the caller, so a later cancel() skips
		// finished work; data is replaced only when no error came back.
		CommonConnectionTask connectionTask = new CommonConnectionTask(connection, new CommonConnectionCallback() {

			@Override
			void done(int httpStatusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
				// タスクリストから除外
				synchronized (taskList) { taskList.remove(task); }
				// エラーが無い場合は内部データとして持つ
				if (e == null) {
					data = resultData;
				}
				doneCallback.internalDone(resultData, e);
			}
		});

		// リストに格納後タスクを実行
		synchronized (taskList) { taskList.add(connectionTask); }
		// Adding the task before execute lets cancel() reach it as soon as it starts and lets its
		// callback find it for removal.
		connectionTask.execute();
	}

	/**
	 * ファイルデータをNCMBのデータストアに保存します。
	 * コンストラクタで設定済みのバイトデータを転送します。
	 */
	@Override
	public void save() throws NCMBException {
		CommonConstant.ConnectType connectionType = null;

		// 変更が無いならば処理の必要なし
		if(!isDirty()) {
			// A clean instance sends nothing, for example a name-only file without setACL, or one
			// already saved.
			return;
		}

		// ファイルの新規保存・更新判断
		if (getName() == null || getName().length() == 0) {
			// ファイル名が未設定の場合は、重複しないファイル名を生成してPOSTで新規保存
			connectionType = CommonConstant.ConnectType.POST;
			// checkFileName stores an unused random name through put; its NCMBException leaves
			// save() before any upload.
			checkFileName();
		} else {
			// ファイル名が設定済みの場合
			if (!newRegistration) {
				// PUT is chosen only for a named file that is not newly registered, that is, an
				// existing file whose fields changed.
				connectionType = CommonConstant.ConnectType.PUT;
			} else {
				// POSTで新規保存
				connectionType = CommonConstant.ConnectType.POST;
			}
		}

		// The URL is built after naming, so a generated name is part of the path.
		String url = getURL();

		// 保存用データを準備（差分を準備）
		Map<String, NCMBFieldOperation> startEditMap = startSave();

		// PUTの場合はJSONのみ、POSTの場合はファイルデータを含めて送信する
		CommonConnection connection ;
		if(connectionType == CommonConstant.ConnectType.PUT){
			// ファイル名は更新対象から除外
			Map<String, NCMBFieldOperation> sendMap = new HashMap<String, NCMBFieldOperation>(startEditMap);
			// The name is carried by the URL path, so only the copy loses it; startEditMap stays
			// whole for handleSaveResult.
			sendMap.remove("fileName");
			connection = new CommonConnection(url, connectionType, NCMBUser.getCurrentSessionToken(), this.toJSONObjectForSaving(sendMap).toString());
		}else{
			// The POST carries the bytes, a content type guessed from the extension and the field
			// changes as JSON.
			connection = new CommonConnection(url, data, checkContentType(), NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(startEditMap),null);
		}
		// 保存APIを実行
		connection.execute(null);

		// エラーが判明した場合は例外を通知
		NCMBException e = connection.getException();
		if (e != null) {
			// エラーログ出力
			NCMB.logE(TAG, "error: " + connection.getResult(), e);

			throw e;
		}

		// 内部データへ保存APIのレスポンスを反映させる
		try {
			// If the response body is not valid JSON, local fields are not updated from it, yet
			// the flags below are still cleared.
			JSONObject resultJSON = new JSONObject(connection.getResult());
			handleSaveResult(connectionType.toString(), resultJSON, startEditMap);
		} catch (JSONException ex) {
		}

		// Dirty/新規登録状態を解消する
		dirty = false;
		// These lines run only after a successful request; a thrown error leaves both flags set,
		// so calling save() again resends.
		newRegistration = false;
	}

	/**
	 * ファイルデータをNCMBのデータストアに非同期で保存します。
	 * コンストラクタで設定済みのバイトデータを転送します。
	 * コールバックはUIスレッド上で実行されます。
	 */
	@Override
	public void saveInBackground() {
		//引数の無いsaveInBackgroundを実行する。
		saveInBackground(null,null);
	}

	/**
	 * ファイルデータをNCMBのデータストアに非同期で保存します。
	 * コンストラクタで設定済みのバイトデータを転送します。
	 * コールバックはUIスレッド上で実行されます。
	 *
	 * @param doneCallBack 保存の処理入れ子　（任意）
	 */
	@Override
	public void saveInBackground(SaveCallback doneCallBack) {
	    //nullを指定することでProgressCallbackを準備しなくてもよい
		saveInBackground(doneCallBack,null);
	}

	/**
	 * ファイルを非同期で保存します。
	 * コンストラクタで設定済みのバイトデータを転送します。
	 * コールバックはUIスレッド上で実行されます。
	 * doneProgressCallbackにNULLが設定された場合、進捗処理は無視され保存処理のみ実行されます。
	 *
	 * @param doneSaveCallback 保存の処理入れ子（任意）
	 * @param doneProgressCallback ファイルアップロードの進捗処理入れ子（任意）
	 */
	public synchronized void saveInBackground(final SaveCallback doneSaveCallback,
			final ProgressCallback doneProgressCallback) {

		//変更が無いならば保存せずにコールバックする
		if (!isDirty() ) {
			// The callback is told of success with no error even though no request is made.
			if (null != doneSaveCallback) {
				// コールバックする
				doneSaveCallback.internalDone(null, null);
			}
			return;
		}
		// 実行中の保存タスクがあればキャンセル
		if(saveInBackgroundTask != null){
			// The older wrapper is interrupted; a connection task it has already queued stays in
			// taskList until it finishes or cancel() runs.
			saveInBackgroundTask.cancel(true);
		}
		saveInBackgroundTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The same POST or PUT choice as save() is made on the worker thread, with naming
				// errors sent to the callback instead of thrown.
				CommonConstant.ConnectType connectionType = null;

				// ファイルの新規保存・更新判断
				if (getName() == null || getName().length() == 0) {
					// ファイル名が未設定の場合は、重複しないファイル名を生成してPOSTで新規保存
					connectionType = CommonConstant.ConnectType.POST;
					try {
						checkFileName();
					} catch (NCMBException e) {
						// エラーがあった場合
						if (null != doneSaveCallback) {
							doneSaveCallback.internalDone(null, e);
						}
						return null;
					}
				} else {
					// ファイル名が設定済みの場合
					if (!newRegistration) {
						connectionType = CommonConstant.ConnectType.PUT;
					} else {
						// POSTで新規保存
						connectionType = CommonConstant.ConnectType.POST;
					}
				}

				String url = getURL();

				// 保存用データを準備（差分を準備）
				final Map<String, NCMBFieldOperation> startEditMap = startSave();

				// PUTの場合はJSONのみ、POSTの場合はファイルデータを含めて送信する
				final CommonConnection connection;
				if(connectionType == CommonConstant.ConnectType.PUT){
					// ファイル名は更新対象から除外
					Map<String, NCMBFieldOperation> sendMap = new HashMap<String, NCMBFieldOperation>(startEditMap);
					sendMap.remove("fileName");
					connection = new CommonConnection(url, connectionType, NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(sendMap).toString());
				}else{
					connection = new CommonConnection(url, data, checkContentType(), NCMBUser.getCurrentSessionToken(), toJSONObjectForSaving(startEditMap),doneProgressCallback);
				}
				// After cancellation this returns before a connection task is created, so nothing
				// is uploaded, though naming queries may already have run.
				if(isCancelled()){
					return null;
				}
				// connectionType is reassigned above and so cannot be captured by the anonymous
				// class; this final copy can.
				final CommonConstant.ConnectType capturedType = connectionType;
				CommonConnectionTask connectionTask = new CommonConnectionTask(connection, new CommonConnectionCallback() {

					@Override
					void done(int httpStatusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
						// タスクリストから除外
						synchronized (taskList) { taskList.remove(task); }
						// エラーが無い場合は内部データを更新する
						if (e == null) {

					        // 内部データへ保存APIのレスポンスを反映させる
					        try {
					            JSONObject resultJSON = new JSONObject(result);
					            handleSaveResult(capturedType.toString(), resultJSON, startEditMap);
					        } catch (JSONException ex) {
					        }
					        // Dirty/新規登録状態を解消する
					        dirty = false;
					        // The flags are cleared only when e is null, so a failed upload can be
					        // retried with the same state.
					        newRegistration = false;
						}

						if (null != doneSaveCallback) {
							// コールバックする
							doneSaveCallback.internalDone(null, e);
						}
					}
				});

				// リストに格納後タスクを実行
				synchronized (taskList) { taskList.add(connectionTask); }
				// The task is listed before it runs, for the same reason as in
				// getDataInBackground.
				connectionTask.execute();

				return null;
			}

		};

		//非同期実行
		saveInBackgroundTask.execute();

	}

	/**
	 * Unsupported Exception
	 */
	@Override
	@Deprecated
	public void saveEventually() {
		// Queued saving is not offered for files; save or saveInBackground send immediately.
		throw new UnsupportedOperationException("This method is not supported.");
	}

	/**
	 * Unsupported Exception
	 */
	@Override
	@Deprecated
	public void saveEventually(SaveCallback callback) {
		throw new UnsupportedOperationException("This method is not supported.");
	}



	/**
	 * ファイルデータをNCMBから削除します。
	 */
	@Override
	public void delete() throws NCMBException {
		// ファイル名が未設定の場合は例外
		if(getName() == null) {
			// Only a null name is rejected here.
			throw new IllegalStateException("You can not delete file name is not set.");
		}

		String url = getURL();

		// 削除を実行
		CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.DELETE, NCMBUser.getCurrentSessionToken(), null);
	    connection.connect();

		// エラーが判明した場合は例外を通知
		NCMBException e = connection.getException();
		if (e != null) {
			// エラーログ出力
			NCMB.logE(TAG, "error: " + connection.getResult(), e);

			throw e;
		}
		// 削除後は再度新規登録できる状態に戻す
		dirty = true;
		// Both flags are set again, so a later save() posts the bytes still held in data, under
		// the same name, as a new file.
		newRegistration = true;
	}

	/**
	 * ファイルデータをNCMBから非同期で削除します。
	 * コールバックはUIスレッド上で実行されます。
	 */
	@Override
	public void deleteInBackground(final DeleteCallback doneCallBack) {
		// ファイル名が未設定の場合は例外
		if(getName() == null) {
			throw new IllegalStateException("You can not delete file name is not set.");
		}

		String url = getURL();

		// 削除を実行
		CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.DELETE, NCMBUser.getCurrentSessionToken(), null);
		// This task is not added to taskList, so cancel() does not reach it, and its callback only
		// forwards the error without touching the flags.
		CommonConnectionTask connectionTask = new CommonConnectionTask(connection, new CommonConnectionCallback() {

			@Override
			void done(int httpStatusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
				// コールバックする
				if(null != doneCallBack){
					doneCallBack.internalDone(null, e);
				}
			}

		});

		// タスクを実行
		connectionTask.execute();
	}

	/**
	 * Unsupported Exception
	 */
	@Override
	@Deprecated
	public void deleteEventually() {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	/**
	 * Unsupported Exception
	 */
	@Override
	@Deprecated
	public void deleteEventually(final DeleteCallback deleteCallback) {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	/**
	 * Unsupported Exception
	 * 代わりにgetDataをお使いください。
	 */
	@Override
	@Deprecated
	public <T extends NCMBObject> T fetch() throws NCMBException {
		// Fetching returns no bytes for a file; getData does the download.
		throw new UnsupportedOperationException("Please use getData method.");
	}

	/**
	 * Unsupported Exception
	 * 代わりにgetDataInBackgroundをお使いください。
	 */
	@Override
	@Deprecated
	public <T extends NCMBObject> void fetchInBackground(GetCallback<T> callback) {
		throw new UnsupportedOperationException("Please use getData method.");
	}

	/**
	 * Unsupported Exception
	 * 代わりにgetDataをお使いください。
	 */
	@Override
	@Deprecated
	public NCMBObject fetchIfNeeded() throws NCMBException {
		throw new UnsupportedOperationException("Please use getData method.");
	}

	/**
	 * Unsupported Exception
	 * 代わりにgetDataInBackgroundをお使いください。
	 */
	@Override
	@Deprecated
	public void fetchIfNeededInBackground(GetCallback<NCMBObject> callback) {
		throw new UnsupportedOperationException("Please use getData method.");
	}


	/**
	 * Unsupported Exception
	 * 代わりにgetDataをお使いください。
	 */
	@Override
	@Deprecated
	public void refresh() throws NCMBException {
		throw new UnsupportedOperationException("Please use getData method.");
	}

	/**
	 * Unsupported Exception
	 * 代わりにgetDataInBackgroundをお使いください。
	 */
	@Override
	@Deprecated
	public void refreshInBackground(RefreshCallback callback) {
		throw new UnsupportedOperationException("Please use getData method.");
	}

	/**
	 * ファイルクラス向けの上書きメソッド。
	 * ファイル名に「/」が含まれる場合はIllegalArgumentException
	 */
	@Override
	public void put(String key, Object value) {
		// Only a String value for fileName is checked; other keys and values pass straight to the
		// parent, and "img/a.png" throws.
		if(key.equals("fileName") && value != null && value instanceof String){
			if(((String) value).contains("/")){
				throw new IllegalArgumentException("You can not use the \"/\" in the fileName.");
			}
		}

		super.put(key,value);
	}

	/**
	 * ファイルクラス向けの上書きメソッド。
	 * ファイル名を削除しようとした場合はIllegalArgumentException
	 */
	@Override
	public void remove(String key) {
		// getURL, delete and the PUT path all depend on the name, so it may be changed but not
		// removed.
		if(key.equals("fileName")){
			throw new IllegalArgumentException("Please do not remove fileName are essential.");
		}

		super.remove(key);
	}
	/**
	 * 変更確認を行います。
	 * 差分が生じている場合はtrue
	 * 生じていない場合はfalse
	 *
	 * @return 変更結果
	 */
	@Override
	public boolean isDirty() {
		// Only the local flag is reported; it is set by the byte constructors, setACL and delete,
		// while other put calls leave it unchanged.
		return dirty;
	}

	/**
	 * ACLを設定し、変更ありの状態にします。
	 */
	@Override
	public void setACL(NCMBACL acl) {
		super.setACL(acl);

		// Marking dirty after the parent stores the ACL makes the next save() send it, as a PUT
		// for an existing file.
		dirty = true;
	}


    /**
     * ファイルクエリを生成します。
     *
     * @return ファイルクエリ
     * @see com.calralix.cloud.mb.NCMBQuery
     */
	public static NCMBQuery<NCMBFile> getQuery() {
		// The query targets the file class, which checkFileName uses to look for name clashes.
		return NCMBQuery.getQuery(NCMBFile.class);
	}

	/**
	 * ファイル名ランダム生成。
     *
     * @return ファイル名
     */
	private String makeFileName() {
		final Random random = new Random();

		// The random long is written as unsigned hex without padding: 255 gives "ff" and -1 gives
		// "ffffffffffffffff".
		return Long.toHexString(random.nextLong());
	}

	/**
	 * ファイル名の重複チェック。
	 * 重複時は別名を設定。
	 */
	private void checkFileName() throws NCMBException{
		// Each pass costs one server query; the loop ends at the first name no stored file uses,
		// and a query error leaves it by exception.
		boolean duplication = true;
		while(duplication){
			String fileName = makeFileName();
			NCMBFile file = getQuery().whereEqualTo("fileName", fileName).getFirst();

		   if(null == file){
				put("fileName",fileName);
				duplication = false;
			}
		}
	}
	/**
	 * 拡張子からContentTypeを推測する。
	 * 推測できない場合はapplication/octet-streamとする。
	 * @return ContentType
	 */
	private String checkContentType(){
		String fileName = getName();
		String extension = null;
		String contentType = null;
		// The text after the last dot is looked up, so "photo.tar.gz" uses "gz"; a name without a
		// dot, or an unknown extension, falls back to the octet-stream default.
		if(fileName.lastIndexOf(".") != -1){
			extension = fileName.substring(fileName.lastIndexOf(".") + 1);
			contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		if(contentType == null) {
			contentType = "application/octet-stream";
		}

		return contentType;
	}

	/**
	 * getURL builds every file URL from this base, adding the encoded name when one is set.
	 */
	@Override
	String getBaseUrl(){
		return NCMB.apiBaseUrl + "/2013-09-01/files";
	}
}
