/*
 * Gives scripts running in a J2V8 runtime asynchronous access to a database through a
 * DataBaseManager obtained by init. Each execute or select call duplicates the JavaScript callback
 * handle and runs the query on a thread pool that every instance shares. It then posts back to the
 * TinyContext handler, which builds a JSON status string and calls the callback through the
 * current document's script executor. init must run first, because all four query methods read the
 * mgr field it sets. Status 400 marks success, 401 a zero result and 402 a failure.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.util.DataBaseManager;
import cn.valbetor.tiny.util.StringUtils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataBase {

  /**
   * Unbounded queue: ThreadPoolExecutor only adds threads past the core size when the queue
   * refuses a task, so at most five workers run and further queries wait here.
   */
  private static final LinkedBlockingQueue<Runnable> mLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
  /**
   * Static, so every DataBase instance shares these workers; queries may run on up to five threads
   * at once, and the order in which they finish is not fixed.
   */
  private static final ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(5, 10, 10,
      TimeUnit.SECONDS, mLinkedBlockingQueue);
  private TinyContext tinyContext;
  private V8 v8;
  /**
   * Set by init and read from pool threads by every query method; null until init has run.
   */
  private DataBaseManager mgr;

  public DataBase(TinyContext tinyContext, V8 v8) {
    this.tinyContext = tinyContext;
    this.v8 = v8;
  }

  /**
   * Obtains the manager for the database named by args[0] under the app's Tiny instance; called
   * with no arguments, args[0] throws. Returns null to the script.
   */
  public String init(V8Object data, String... args) {
    String DbName = args[0];
    TinyLog.i("DbName", DbName);
    mgr = DataBaseManager.getInstances(tinyContext.getTiny(), DbName);
    return null;
  }

  /**
   * Runs sql without bind arguments; the callback gets one JSON string: a result of 3 gives status
   * 400, 0 gives 401, and an exception is turned into -1 and so 402.
   */
  public void executeSql(V8Object MyObject, String sql, V8Function success) {
    // The twin is a separate handle to the same JS function, so it stays usable after the
    // script-side argument is released when this method returns; it is released in the posted
    // runnable after the call.
    final V8Function twinSucc = success.twin();
    Runnable runable = new Runnable() {
      public void run() {
        int execResult;
        try {
          execResult = mgr.executeSql(sql);
        } catch (Exception e) {
          execResult = -1;
        }
        final int result = execResult;
        // J2V8 objects are created and called only on the handler's thread, never on the pool
        // thread.
        tinyContext.getHandler().post(new Runnable() {
          @Override
          public void run() {

            // Skips the callback if the runtime was released meanwhile, for example when the page
            // closed before the query finished.
            if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
              if (twinSucc != null && !twinSucc.isReleased() && !twinSucc.isUndefined()) {
                String rString = null;
                if (result > 0) {
                  rString = "{" + "\"status" + "\":" + "\"400" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行成功" + "\"" + "}";
                } else if (result == 0) {
                  rString = "{" + "\"status" + "\":" + "\"401" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行失败" + "\"" + "}";
                } else {
                  rString = "{" + "\"status" + "\":" + "\"402" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行失败" + "\"" + "}";
                }
                V8Array paramsV8Array = new V8Array(v8);
                paramsV8Array.push(rString);
                // The callback goes through the document that is current at delivery time; if
                // there is none or it has no script executor, the result is dropped, but both
                // handles are still released.
                TmlDocument touchDocument = tinyContext.getCurDocument();
                if (touchDocument != null && touchDocument.getScriptExecutor() != null) {
                  touchDocument.getScriptExecutor().call(twinSucc, paramsV8Array);
                }
                paramsV8Array.release();
                twinSucc.release();
              }
            }
          }
        });
      }
    };
    mThreadPoolExecutor.submit(runable);

  }

  /**
   * selections is a comma-separated list of bind values, so "a",'b',c becomes a, b and c; every
   * comma splits, including one inside quotes, and a value is unquoted only when it starts and
   * ends with the same quote type and is longer than one character.
   */
  public void executeSqlWithParams(V8Object MyObject, final String sql, final String selections,
      V8Function success) {
    final V8Function twinSucc = success.twin();
    Runnable runable = new Runnable() {
      public void run() {
        Object[] selectionArgs = null;
        // Null or empty selections means no bind arguments, and selectionArgs stays null.
        if (!(selections == null || selections.equals(""))) {
          String[] selectArray = selections.split(",");
          int arrayLength = selectArray.length;
          if (arrayLength > 0) {
            selectionArgs = new Object[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
              int int1 = selectArray[i].indexOf("\"");
              int int2 = selectArray[i].indexOf("'");
              int length = selectArray[i].length();
              if (length > 1 && ((int1 == 0 && selectArray[i].endsWith("\""))
                  || (int2 == 0 && selectArray[i].endsWith("'")))) {
                selectArray[i] = selectArray[i].substring(1, length - 1);
              }
              selectionArgs[i] = selectArray[i];
            }
          }
        }
        // There is no try here, so an exception from the manager ends the pool task and no
        // callback is posted.
        final int result = mgr.executeSql(sql, selectionArgs);
        tinyContext.getHandler().post(new Runnable() {
          @Override
          public void run() {

            if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
              if (twinSucc != null && !twinSucc.isReleased() && !twinSucc.isUndefined()) {
                String rString = null;
                if (result > 0) {
                  rString = "{" + "\"status" + "\":" + "\"400" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行成功" + "\"" + "}";
                } else if (result == 0) {
                  rString = "{" + "\"status" + "\":" + "\"401" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行失败" + "\"" + "}";
                } else {
                  rString = "{" + "\"status" + "\":" + "\"402" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行失败" + "\"" + "}";
                }
                V8Array paramsV8Array = new V8Array(v8);
                paramsV8Array.push(rString);
                TmlDocument touchDocument = tinyContext.getCurDocument();
                if (touchDocument != null && touchDocument.getScriptExecutor() != null) {
                  touchDocument.getScriptExecutor().call(twinSucc, paramsV8Array);
                }
                paramsV8Array.release();
                twinSucc.release();
              }
            }
          }
        });
      }
    };
    mThreadPoolExecutor.submit(runable);
  }

  /**
   * Runs a query and passes rows as resultData: a non-empty list is serialised by ListToStr, an
   * empty list gives [] with status 400, and a null list from the manager gives status 402 with
   * [].
   */
  public void selectSql(V8Object MyObject, final String sql, V8Function success) {
    final V8Function twinSucc = success.twin();

    // Taken on the calling thread, so the logged time covers queueing, the query and the callback.
    final long startTime = java.lang.System.currentTimeMillis();
    Runnable runable = new Runnable() {
      public void run() {
        final List<HashMap<String, Object>> rList = mgr.selectSql(sql);

        tinyContext.getHandler().post(new Runnable() {
          @Override
          public void run() {

            if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
              if (twinSucc != null && !twinSucc.isReleased() && !twinSucc.isUndefined()) {
                String rString = null;
                if (rList != null) {
                  // ListToStr needs at least one row, so the empty case writes [] itself.
                  if (rList.size() > 0) {
                    rString = "{" + "\"status" + "\":" + "\"400" + "\"," + "\"statusMsg" + "\":"
                        + "\"执行成功" + "\",\"resultData" + "\":" + ListToStr(rList) + "}";
                  } else {
                    rString = "{" + "\"status" + "\":" + "\"400" + "\"," + "\"statusMsg" + "\":"
                        + "\"执行成功" + "\",\"resultData" + "\":" + "[]" + "}";
                  }
                } else {
                  rString = "{" + "\"status" + "\":" + "\"402" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行失败" + "\",\"resultData" + "\":" + "[]" + "}";
                }
                V8Array paramsV8Array = new V8Array(v8);
                paramsV8Array.push(rString);
                TmlDocument touchDocument = tinyContext.getCurDocument();
                if (touchDocument != null && touchDocument.getScriptExecutor() != null) {
                  touchDocument.getScriptExecutor().call(twinSucc, paramsV8Array);
                }
                paramsV8Array.release();
                twinSucc.release();
                TinyLog.i("耗时:", "" + (java.lang.System.currentTimeMillis() - startTime));
              }
            }
          }
        });
      }
    };
    mThreadPoolExecutor.submit(runable);

  }

  /**
   * Same flow as selectSql with bind values, split on commas and passed as-is: surrounding quotes
   * are kept, unlike in executeSqlWithParams.
   */
  public void selectSqlWithParams(V8Object MyObject, final String sql, final String selections,
      V8Function success) {
    final V8Function twinSucc = success.twin();
    Runnable runable = new Runnable() {
      public void run() {
        Object[] selectionArgs = null;
        if (!(selections == null || selections.equals(""))) {
          String[] selectArray = selections.split(",");
          int Count = selectArray.length;
          if (Count > 0) {
            selectionArgs = new Object[Count];
            for (int i = 0; i < Count; i++) {
              selectionArgs[i] = selectArray[i];
            }
          }
        }
        final List<HashMap<String, Object>> rList = mgr.selectSql(sql, selectionArgs);
        tinyContext.getHandler().post(new Runnable() {
          @Override
          public void run() {

            if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
              if (twinSucc != null && !twinSucc.isReleased() && !twinSucc.isUndefined()) {
                String rString = null;
                if (rList != null) {
                  if (rList.size() > 0) {
                    rString = "{" + "\"status" + "\":" + "\"400" + "\"," + "\"statusMsg" + "\":"
                        + "\"执行成功" + "\",\"resultData" + "\":" + ListToStr(rList) + "}";
                  } else {
                    rString = "{" + "\"status" + "\":" + "\"400" + "\"," + "\"statusMsg" + "\":"
                        + "\"执行成功" + "\",\"resultData" + "\":" + "[]" + "}";
                  }
                } else {
                  rString = "{" + "\"status" + "\":" + "\"402" + "\"," + "\"statusMsg" + "\":"
                      + "\"执行失败" + "\",\"resultData" + "\":" + "[]" + "}";
                }
                V8Array paramsV8Array = new V8Array(v8);
                paramsV8Array.push(rString);
                TmlDocument touchDocument = tinyContext.getCurDocument();
                if (touchDocument != null && touchDocument.getScriptExecutor() != null) {
                  touchDocument.getScriptExecutor().call(twinSucc, paramsV8Array);
                }
                paramsV8Array.release();
                twinSucc.release();
              }
            }
          }
        });
      }
    };
    mThreadPoolExecutor.submit(runable);

  }

  /**
   * Serialises rows to a JSON array of objects with every value written as a string via
   * String.valueOf and escaping, so 5 becomes "5" and null becomes "null"; keys are written
   * unescaped, and column order follows HashMap iteration. Callers pass only non-empty lists,
   * because the trailing-comma removal assumes at least one row: [{id=1}] gives [{"id":"1"}].
   */
  public String ListToStr(List<HashMap<String, Object>> List) {
    StringBuffer mStringBuffer = new StringBuffer();
    mStringBuffer.append("[");
    for (HashMap<String, Object> mHashMap : List) {
      mStringBuffer.append("{");
      for (Map.Entry<String, Object> mEntry : mHashMap.entrySet()) {
        mStringBuffer.append("\"").append(mEntry.getKey()).append("\"").append(":")
            .append("\"" + StringUtils.escapeJson(String.valueOf(mEntry.getValue())) + "\"").append(",");
      }
      // Drops the comma after the row's last field.
      mStringBuffer.deleteCharAt(mStringBuffer.length() - 1);
      mStringBuffer.append("},");
    }
    // Drops the comma after the last row.
    mStringBuffer.deleteCharAt(mStringBuffer.length() - 1);
    mStringBuffer.append("]");
    return mStringBuffer.toString();
  }

  public String getClassName() {
    return "DataBase";
  }

}
