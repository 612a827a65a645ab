/*
 * Downloads resource data through NetClient and installs resource archives into the app's internal
 * directory. download builds a GET request flagged as a resource update and relays its body,
 * transfer counts and errors to an OnProgressListener. installResource takes the bytes for such a
 * request and saves them as a file. It checks them against the request's MD5 when one is given,
 * then unpacks them as a zip into that same directory.
 */
package cn.valbetor.tiny.upgrade;

import android.content.Context;
import android.text.TextUtils;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestListenerAdapter;
import cn.valbetor.tiny.util.DigestUtil;
import cn.valbetor.tiny.util.ResUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

/**
 * @desc 资源更新类
 *
 */
public class ResourceUpdater {

  private Context appContext = null;

  // Singleton
  public static ResourceUpdater getInstance() {
    return UpdaterHolder.INSTANCE;
  }

  private ResourceUpdater() {
		appContext = BaseTinyApplication.getInstance();
  }

  /**
   * @desc 资源下载
   */
  public void download(final Context accontext, String path,
			final OnProgressListener listener) {

		// NetClient calls these callbacks, and each one dereferences listener, so listener must
		// not be null.
		Request request = buildRequest(path).addRequestListener(new RequestListenerAdapter() {

			@Override
			public void onData(byte[] body, Header[] headers) {

				String data;

				// Decodes the body with the platform default charset before passing it on as text.
				data = new String(body);
				listener.onComplete(data);
			}

			@Override
			public void onTransferred(final long alreadyBytesCount, final long remaining) {
				listener.onProgress(alreadyBytesCount, remaining);
			}

			@Override
			public void onError(Object error, Object... args) {
				// A non-Throwable error gives an empty message. A Throwable's getMessage may
				// itself be null.
				String msg = "";
				if (error instanceof Throwable) {
					msg = ((Throwable) error).getMessage();
				}
				listener.onFail(msg);
			}
		});
		NetClient.getInstance().sendPacket(request);
  }

  //资源安装
  public String installResource(Request req, byte[] datas) throws Exception {
    Context context = BaseTinyApplication.getInstance().getApplicationContext();
    TinyLog.w("updateResource",String.format("isUpdateResource:%s ",req.getRequri()));

    String md5 = req.getFileMd5();

    String filePath = ResUtils.getInternalDir(context) + File.separator;

    File out = new File(filePath);
    if (!out.exists()) {
      out.mkdir();
    }

    // The archive is always saved under the same name, so each install overwrites the previous
    // archive before unpacking.
    File _f = new File(filePath, "Resources");
    FileOutputStream fos = new FileOutputStream(_f);
    try {
      fos.write(datas);
    } finally {
      fos.close();
    }


    // With no expected MD5 the check is skipped. A mismatch throws after the file is written, and
    // nothing is unpacked.
    if (!TextUtils.isEmpty(md5)) {
      String realFileMd5 = DigestUtil.MD5(_f);
      TinyLog.w("updateResource",String.format("[ md5:%s ] [file md5:%s ]",md5,realFileMd5));
      if (!realFileMd5.equals(md5)) {
        throw new Exception("file md5 verify failed!");
      }
    }

    // Canonical root with a trailing separator, used to keep each extracted entry inside the
    // internal directory.
    String outRoot = out.getCanonicalPath() + File.separator;
    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(_f));
    ZipInputStream zis = new ZipInputStream(bis);
    BufferedOutputStream bos = null;
    final int BUFFER = 1024;
    int count;
    try {
    while (true) {
      ZipEntry ze = zis.getNextEntry();
      if (ze == null) break;
      String outPath = filePath + ze.getName();
      // skip entries that would be written outside the target directory
      if (!new File(outPath).getCanonicalPath().startsWith(outRoot)) {
        continue;
      }
      // filePath ends with a separator, which is '/' on Android, so a '/' is always found. Entry
      // "img/a.png" creates img. Directory entry "img/" also creates img, since its last '/' is
      // the trailing one.
      File dirs = new File(outPath.substring(0, outPath.lastIndexOf('/')));
      if (!dirs.exists()) {
        dirs.mkdirs();
      }
      File _file = new File(outPath);
      // Directory entries already exist by this point and are skipped. A file entry's bytes are
      // copied in 1024-byte chunks until that entry ends.
      if (!_file.isDirectory()) {
        TinyLog.i("updateResource",String.format("outPath:%s ",outPath));
        bos = new BufferedOutputStream(new FileOutputStream(outPath));
        byte[] buffer = new byte[BUFFER];
        while ((count = zis.read(buffer)) > 0) {
          bos.write(buffer, 0, count);
        }
        bos.flush();
        bos.close();
      }
    }
    } finally {
      // bos may still be open if a copy threw. The archive streams are closed even if closing bos
      // fails.
      try {
        if (bos != null) {
          bos.close();
        }
      } finally {
        zis.close();
        bis.close();
      }
    }

    // Success returns "ok". Write, MD5 and unzip failures surface as exceptions instead, while
    // escaping entries are skipped silently.
    return "ok";
  }

	/**
	 * GET request with the update-resource flag set.
	 */
	private Request buildRequest(String path) {

		return new Request(path).isGetMethod().setUpdateResource(true);
	}

  private static class UpdaterHolder {
    private static final ResourceUpdater INSTANCE = new ResourceUpdater();
  }
}
