/*
 * Downloads an APK over HTTP on a worker thread into a timestamped file in external storage. A
 * progress dialog shows the percentage, and the system installer opens when the download is done.
 * The static isDownloading flag links the cancel button and the read loop. Cancel clears the flag,
 * deletes the file, reports 50 and finishes the pay session, and the task then neither installs
 * nor reports again. A failed or non-200 download deletes the file and reports 20.
 */
package com.quadania.websdk.payment.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.quadania.websdk.payment.model.PayResult;
import com.quadania.websdk.payment.model.PaymentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApkDownloader {

	private ProgressDialog progressDialog;
	private Activity activity;

	public ApkDownloader(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * The flag is volatile so that a cancel clicked on the UI thread is seen by the download
	 * thread. It is shared by every instance, and startDownload sets it back to true before each
	 * download.
	 */
	public static volatile boolean isDownloading = true;

	/**
	 * 下载文件
	 * 
	 * @param path
	 *            下载的url
	 * @param target
	 *            apk地址
	 * @return 下载的文件，响应码不是200时为null
	 * @throws IOException
	 */
	public static File download(String path, String target, ProgressDialog dialog)
			throws IOException {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		// Only a 200 response writes a file. Any other code returns null, which DownloadTask
		// treats as a failure.
		if (conn.getResponseCode() == 200) {
			int length = conn.getContentLength();
			dialog.setMax(100);
			InputStream is = conn.getInputStream();// 获取输入流

			File file = new File(target);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				long total = 0;
				// The flag is checked after each read, so a cancel stops writing within one
				// 1024-byte chunk.
				while ((len = is.read(buffer)) != -1 && isDownloading) {
					fos.write(buffer, 0, len);
					total += len;
					// 没有内容长度(-1)时进度为0
					int d = length > 0 ? (int) (total * 100 / length) : 0;
					// total is a long, so total*100 cannot overflow on files over about 21 MB. For
					// example, 300 of 1200 bytes sets the progress to 25.
					dialog.setProgress(d);
				}
				fos.flush();
			} finally {
				if (fos != null) {
					fos.close();
				}
				is.close();
				conn.disconnect();
			}
			// The file is returned even when the loop stopped on a cancel; the caller checks the
			// flag before installing.
			return file;
		}
		return null;
	}

	private void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

	@SuppressLint("SimpleDateFormat")
	public void startDownload(String url) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			String fileName = "acme_"
					+ new SimpleDateFormat("yyyyMMddhhmmss")
							.format(new Date()) + ".apk";
			final String filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + fileName;
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("正在下载...");
			// The dialog cannot be dismissed by back or an outside touch. The only way out is the
			// cancel button, which reports a result.
			progressDialog.setCancelable(false);
			isDownloading = true;
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isDownloading = false;
							File file = new File(filePath);
							if (file.exists()) {
								file.delete();
							}
							PayResult pr = new PayResult();
							String order3rd = PaySession.getInstance().getParam("order3rd");
							pr.setOrder3rd(order3rd);
							pr.setMessage("取消下载插件");
							// order3rd is read and the result reported before finishAll, because
							// finishAll clears the params and the callback.
							PaymentManager.notifyResult(50, pr);
							dialog.dismiss();
							PaySession.getInstance().finishAll();
						}
					});
			progressDialog.show();

			DownloadTask task = new DownloadTask(url, filePath, progressDialog);
			new Thread(task).start();
		} else {
			Toast.makeText(activity, "sd卡不可用", Toast.LENGTH_SHORT).show();
		}
	}

	private class DownloadTask implements Runnable {
		private String url;
		private String filePath;
		private ProgressDialog dialog;

		public DownloadTask(String url, String filePath, ProgressDialog dialog) {
			this.url = url;
			this.filePath = filePath;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			File file;
			try {
				file = download(url, filePath, dialog);
				dialog.dismiss();
				// Install happens only when a file exists and no cancel happened. A null from a
				// non-200 response, or a cancel, falls through.
				if (file != null && file.exists() && isDownloading) {
					installApk(file);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				dialog.dismiss();
			}
			// 下载或安装失败(取消时已通知)：删除不完整的文件，通知结果并结束支付
			if (isDownloading) {
				new File(filePath).delete();
				PayResult pr = new PayResult();
				pr.setOrder3rd(PaySession.getInstance().getParam("order3rd"));
				pr.setMessage("下载插件失败");
				PaymentManager.notifyResult(20, pr);
				PaySession.getInstance().finishAll();
			}
		}
	}
}
