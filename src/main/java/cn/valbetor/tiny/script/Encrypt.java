/*
 * Script-facing helpers for AES, RSA, DES and 3DES calls, MD5 and SHA-256 hashing, Base64 and URL
 * coding, and request signing. They turn script strings into bytes and delegate to AesCipher,
 * CipherUtil, SignatureVerifier, ThreeDes or DigestUtil. Several of them map empty or failed
 * results to V8 undefined, and the methods keep no state between calls. A wrong argument count in
 * the AES methods returns the string "Undefined", and the MD5 helpers return a refusal message
 * when TinyConfig.AllowUseMD5 is off.
 */
package cn.valbetor.tiny.script;

import android.text.TextUtils;
import android.util.Xml;

import cn.valbetor.tiny.JNICall;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.encryption.AesCipher;
import cn.valbetor.tiny.encryption.Base64;
import cn.valbetor.tiny.encryption.CipherUtil;
import cn.valbetor.tiny.encryption.SignatureVerifier;
import cn.valbetor.tiny.encryption.ThreeDes;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.DigestUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class Encrypt {
  private static final String TAG = "Encrypt";

  /**
   * 加密算法RSA
   */
  public static final String KEY_ALGORITHM = "RSA";

  /**
   * RSA最大加密明文大小
   */
  private static final int MAX_ENCRYPT_BLOCK = 117;

  /**
   * RSA最大解密密文大小
   */
  private static final int MAX_DECRYPT_BLOCK = 128;

  /**
   * 签名算法
   */
  public static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

  /**
   * 获取公钥的key
   */
  private static final String PUBLIC_KEY = "RSAPublicKey";

  /**
   * 获取私钥的key
   */
  private static final String PRIVATE_KEY = "RSAPrivateKey";

  public void init(V8Object MyObject, String... Data) {};

  /**
   * Lowercase hex digit for each nibble value 0 to 15.
   */
  public final static char[] HEXCHAR = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
      'b', 'c', 'd', 'e', 'f' };

  /**
   * Three arguments pass data[1] and data[2] as bytes in the default charset, two pass only
   * data[1], and any other count returns the string "Undefined" rather than V8 undefined.
   */
  public Object aesEncode(String... data) {
    if (data.length == 3) {
      return AesCipher.encrypt(data[0], data[1].getBytes(), data[2].getBytes());
    } else if (data.length == 2) {
      return AesCipher.encrypt(data[0], data[1].getBytes());
    }
    return "Undefined";
  }

  public Object aesDecode(String... data) {
    if (data.length == 3) {
      return AesCipher.decrypt(data[0], data[1].getBytes(), data[2].getBytes());
    } else if (data.length == 2) {
      return AesCipher.decrypt(data[0], data[1].getBytes());
    }
    return "Undefined";
  }
  
  public Object gcmEncode(String... data) {
    // Arguments beyond the first two are ignored.
    if (data.length >= 2) {
      return AesCipher.gcmEncrypt(data[0], data[1].getBytes());
    }
    return "Undefined";
  }
  
  public Object gcmDecode(String... data) {
    if (data.length >= 2) {
      return AesCipher.gcmDecrypt(data[0], data[1].getBytes());
    }
    return "Undefined";
  }


  public Object fileMD5(String url) {
    if (TinyConfig.AllowUseMD5) {
      File file = null;
      if (url.startsWith("local:///storage/emulated/0/")) {
        // 去掉 "local://" 前缀
        file = new File(url.substring(8));
      } else if (url.startsWith("/storage/emulated/0/")) {
        file = new File(url);
      }
      if (file != null && file.exists() && file.isFile()) {
        String md5 = DigestUtil.MD5(file);
        return TextUtils.isEmpty(md5) ? V8.getUndefined() : md5;
      } else {
        return V8.getUndefined();
      }
    } else {
      return "not allow to use md5";
    }
  }

  public Object md5(String text) {
    if (TinyConfig.AllowUseMD5) {
      String temp = DigestUtil.MD5(text);
      return TextUtils.isEmpty(temp) ? V8.getUndefined() : temp;
    } else {
      return "not allow to use md5";
    }
  }

  public Object SHA256(String text) {
    // 计算SHA256
    String temp = DigestUtil.SHA256(text);
    return TextUtils.isEmpty(temp) ? V8.getUndefined() : temp;
  }

  /**
   * Same path rules as fileMD5, but without the AllowUseMD5 check.
   */
  public Object FileSHA256(String url) {
    File file = null;
    if (url.startsWith("local:///storage/emulated/0/")) {
      // 去掉 "local://" 前缀
      file = new File(url.substring(8));
    } else if (url.startsWith("/storage/emulated/0/")) {
      file = new File(url);
    }
    if (file != null && file.exists() && file.isFile()) {
      String temp = DigestUtil.SHA256(file);
      return TextUtils.isEmpty(temp) ? V8.getUndefined() : temp;
    } else {
      return V8.getUndefined();
    }
  }

  public Object base64Encode(String text) {
    // base64编码
    return Base64.encode(text.getBytes());
  }


  public Object base64Decode(String text) {
    // base64解码
    Object result = V8.getUndefined();
    // Empty or null input gives undefined; the decoded bytes are read back in the default charset.
    if (!TextUtils.isEmpty(text)) {
      byte[] temp = Base64.decode(text);
      result = new String(temp);
    }
    return result;
  }

  /* 加密方法 */
  public Object rsaEncode(Object text, String key, String... transformation) {
    V8Value result = V8.getUndefined();
    byte[] data = null;
    // A JS array is read as raw bytes, with each element parsed by Byte.parseByte, so values must
    // lie in -128 to 127; any other input is encoded from its toString in the default charset.
    if (text instanceof V8Array) {
      data = toByteArray(text);
    } else {
      data = text.toString().getBytes();
    }
    String temp = CipherUtil.encrypt(data, key, transformation);
    return TextUtils.isEmpty(temp) ? result : temp;
  }

  /* 解密方法 */
  public Object rsaDecode(String text, String key, String... transformation) {
    V8Value result = V8.getUndefined();
    String temp = CipherUtil.decrypt(text, key, transformation);
    return TextUtils.isEmpty(temp) ? result : temp;
  }

  public Object rsaSign(String data, String privateKey) {
    return SignatureVerifier.sign(data, privateKey);
  }

  public Object rsaVerify(String data, String publicKey, String sign) {
    Object result = V8.getUndefined();
    // Any exception from verification leaves the result undefined.
    try {
      result = SignatureVerifier.verify(data, publicKey, sign);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Key and text both go through the default charset, and the cipher bytes come back as Base64,
   * which threeDesDecode reverses.
   */
  public Object threeDesEncode(String text, String key) {
    // 3DES加密后base64编码
    return Base64.encode(ThreeDes.encryptMode(key.getBytes(), text.getBytes()));
  }

  public Object threeDesDecode(String text, String key) {
    // base64解码后3DES解密
    byte[] temp = Base64.decode(text);
    byte[] rr = ThreeDes.decryptMode(key.getBytes(), temp);
    return new String(rr);
  }

  /**
   * Uses the same ThreeDes helper with the DES algorithm name; the result is lowercase hex from
   * toHex rather than Base64.
   */
  public Object desEncode(String text, String key) {
    // DES加密后转十六进制
    return toHex(ThreeDes.encryptMode(key.getBytes(), text.getBytes(), "DES"));
  }


  /**
   * Returns null for anything that is not a V8Array.
   */
  private byte[] toByteArray(Object o) {
    byte[] temp = null;
    if (o instanceof V8Array) {
      V8Array ba = (V8Array) o;
      temp = new byte[ba.length()];
      for (int i = 0; i < ba.length(); i++) {
        temp[i] = Byte.parseByte(ba.get(i).toString());
      }
    }
    return temp;
  }

  /**
   * Writes two lowercase hex digits per byte, masked to 0-255 so negative bytes work: 0x0A gives
   * 0a and -1 gives ff.
   */
  public final static String toHex(byte[] b) {
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      String s = Integer.toHexString(b[i] & 0xFF);
      if (s.length() == 1) {
        sb.append(0).append(s);
      } else {
        sb.append(s);
      }
    }
    return sb.toString();
  }

  // url编码
  public Object urlEncode(String text) {
    // Form encoding in UTF-8, so a space becomes +; any exception leaves undefined.
    Object temp = V8.getUndefined();
    try {
      temp = URLEncoder.encode(text, "UTF-8");
    } catch (Exception e) {}
    return temp;
  }

  // url解码
  public Object urlDecode(String text) {
    // Any decoding failure, such as a malformed % sequence, leaves undefined.
    Object temp = V8.getUndefined();
    try {
      temp = URLDecoder.decode(text, "UTF-8");
    } catch (Exception e) {}
    return temp;
  }

  public V8Object xml2json(String text) {
    // xml解析
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes("UTF-8"));
      XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
      parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        eventType = parser.next();
      }
      return null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Params that parse as a JSON object are used as-is; otherwise the &-separated pairs are sorted
   * and rejoined. Then the key from JNICall and noncestr are appended, and the whole string is
   * hashed with MD5 into 32 lowercase hex digits.
   */
  public String tinySign(String params, String noncestr) {
    boolean isJson = false;
    try {
      new org.json.JSONObject(params);
      isJson = true;
    } catch (JSONException e) {
    }
    TinyLog.i(TAG, "tiny sign is json:" + isJson);
    String dataStr = params;
    if (!isJson) {
      String[] dataArr = params.split("&");// 分隔
      // Plain String order by UTF-16 code units, so b=2&a=1 becomes a=1&b=2, and uppercase names
      // sort before lowercase.
      Arrays.sort(dataArr);// 排序
      StringBuffer paramString = new StringBuffer();
      for (int i = 0; i < dataArr.length; i++) {
        paramString.append(dataArr[i]).append("&");
      }
      // Removes the trailing & added after the last pair.
      dataStr = paramString.substring(0, paramString.length() - 1);// 去除最后一个&
    }
    dataStr = dataStr + JNICall.getTinyKey();
    dataStr += noncestr;

    // 计算MD5值
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] array = md.digest(dataStr.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder(array.length * 2);
      for (byte b : array) {
        // Pads bytes below 0x10 so that every byte takes two digits: 0x05 gives 05.
        if ((b & 0xFF) < 0x10)
          sb.append("0");
        sb.append(Integer.toHexString(b & 0xFF));
      }
      dataStr = sb.toString();
    } catch (Exception e) {
    }
    return dataStr;
  }

  protected void finalize() throws Throwable {
    super.finalize();
  };


}
