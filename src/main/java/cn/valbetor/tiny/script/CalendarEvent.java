/*
 * Bridges script calls to the Android calendar provider: insert writes an event row and, when
 * asked, a reminder row; deleteEvant removes an event by id; open starts a viewer for one event.
 * Script callbacks are kept in the shared success and error fields and called with the new id, a
 * status string or an exception message. The static zip helper packs cache-directory files into
 * one archive and relies on init having set PATH first.
 */
package cn.valbetor.tiny.script;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CalendarEvent extends ScriptEmbedObject {

	/**
	 * Chunk size for both the read buffer and the buffered input stream in zip.
	 */
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Absolute external cache directory, assigned by init; zip puts it in front of each relative
	 * file name, so it stays null until init has run.
	 */
	private static String PATH;

	String pattern = "yyyy-MM-dd HH:mm";

	/**
	 * Start and end strings must match this minute-precision pattern with no seconds, and they are
	 * parsed in the default time zone.
	 */
	SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);

	/**
	 * Callbacks shared by insert and deleteEvant. A call that supplies a new one releases the
	 * previous handle first, while a call that omits it keeps using the last one stored.
	 */
	private V8Function success;
	private V8Function error;

	public static final String calenderEventURL = "content://com.android.calendar/events";
	public static final String calenderReminderURL = "content://com.android.calendar/reminders";

	@Override
	public String getClassName() {
		return "CalendarEvent";
	}

	@Override
	public String init(V8Object target, String... modes) {

		PATH = tiny.getContext().getExternalCacheDir().getAbsolutePath();

		return null;
	}

	public void insert(V8Object data) {

		if (data.contains("success")) {

			if (success != null) {
				success.release();
			}
			success = (V8Function) data.get("success");
		}
		if (data.contains("error")) {

			if (error != null) {
				error.release();
			}
			error = (V8Function) data.get("error");
		}

		V8Object param = null;
		try {
			ContentValues values = new ContentValues();

			param = data.getObject("data");

			values.put("title", param.getString("title"));
			values.put("description", param.getString("description"));
			values.put("calendar_id", "1");
			if (param.contains("location")) {

				values.put("eventLocation", param.getString("location"));
			}
			// Stores the default zone id, the same zone that format uses when it turns start and
			// end into epoch milliseconds.
			values.put("eventTimezone", TimeZone.getDefault().getID());
			values.put("hasAttendeeData", 1);

			// A malformed start or end is only logged, so the insert still goes ahead without
			// dtstart or dtend.
			try {

				long start = format.parse(param.getString("start")).getTime();

				values.put("dtstart", start);

				long end = format.parse(param.getString("end")).getTime();

				values.put("dtend", end);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The alarm flag both marks the event and later decides whether a reminder row with
			// the given minutes is written.
			boolean hasAlarm = param.getBoolean("alarm");
			if (hasAlarm) {
				values.put("hasAlarm", 1);
			}

			Uri event = tiny.getContext().getContentResolver()
					.insert(Uri.parse(calenderEventURL), values);
			// The provider returns the new row's URI, and its last segment is the event id used
			// for the reminder and reported to the script.
			long id = Long.parseLong(event.getLastPathSegment());

			TinyLog.d("CalendarEvent",
					"Create Calendar()->calendar_id = " + id);

			// Writing the id back onto the caller's object lets the same object be passed to open,
			// which reads calendar_id from that top level.
			data.add("calendar_id", id);

			if (hasAlarm) {
				ContentValues reminder = new ContentValues();

				reminder.put("event_id", id);
				reminder.put("minutes", param.getInteger("minutes"));

				tiny.getContext().getContentResolver()
						.insert(Uri.parse(calenderReminderURL), reminder);

			}
			
			V8Array parameters = new V8Array(v8).push(id);

			try {

				success.call(v8, parameters);
			} catch (Exception e) {

				e.printStackTrace();
			}

			// V8 handles are not freed automatically, so the array is released whether or not the
			// callback threw.
			parameters.release();

		} catch (Exception e) {
			e.printStackTrace();

			V8Array parameters = new V8Array(v8).push(e.getMessage());

			try {

				error.call(v8, parameters);
			} catch (Exception err) {

				err.printStackTrace();
			}

			parameters.release();
		} finally {
			if (param != null) {
				param.release();
			}
		}
	}

	public void deleteEvant(V8Object data) {

		if (data.contains("success")) {

			if (success != null) {
				success.release();
			}
			success = (V8Function) data.get("success");
		}
		if (data.contains("error")) {

			if (error != null) {
				error.release();
			}
			error = (V8Function) data.get("error");
		}

		V8Object param = null;
		try {

			param = data.getObject("data");

			// The id arrives as a string; if it does not parse as a long, NumberFormatException
			// goes to the error callback.
			long evantID = Long.parseLong(param.getString("evantID"));
			Uri deleteUri = ContentUris.withAppendedId(
					Uri.parse(calenderEventURL), evantID);

			tiny.getContext().getContentResolver()
					.delete(deleteUri, null, null);


			// Reports the fixed string however many rows delete removed.
			V8Array parameters = new V8Array(v8).push("success");

			try {

				success.call(v8, parameters);
			} catch (Exception e) {

				e.printStackTrace();
			}

			parameters.release();

		} catch (Exception e) {
			e.printStackTrace();

			V8Array parameters = new V8Array(v8).push(e.getMessage());

			try {

				error.call(v8, parameters);
			} catch (Exception err) {

				err.printStackTrace();
			}

			parameters.release();
		} finally {
			if (param != null) {
				param.release();
			}
		}
	}

	public void open(V8Object params) {

		V8Object param = params.getObject("data");
		try {

			Date start = format.parse(param.getString("start"));
			Date end = format.parse(param.getString("end"));

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(calenderEventURL + "/"
					+ params.getInteger("calendar_id")));
			// Needed to start an activity from a context that is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("beginTime", start.getTime());
			intent.putExtra("endTime", end.getTime());
			tiny.getContext().startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			param.release();
		}
	}

	/**
	 * 压缩文件
	 * 
	 * @param files
	 *            要压缩的文件（相对于缓存目录的路径）
	 * @param zipFileString
	 *            压缩完成的zip路径
	 */
	public static void zip(String[] files, String zipFileString) {

		FileInputStream in = null;
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		BufferedOutputStream out = null;
		ZipOutputStream zos = null;

		byte data[] = new byte[BUFFER_SIZE];

		try {

			dest = new FileOutputStream(zipFileString);
			out = new BufferedOutputStream(dest);
			zos = new ZipOutputStream(out);

			for (int i = 0; i < files.length; i++) {

				try {

					in = new FileInputStream(PATH + files[i]);
					origin = new BufferedInputStream(in, BUFFER_SIZE);

					// Only the part after the last slash becomes the entry name, so "logs/a.txt"
					// is stored as "a.txt" and a name without a slash is kept whole. Two files
					// with the same final name make putNextEntry throw, and that file is skipped.
					ZipEntry entry = new ZipEntry(files[i].substring(files[i]
							.lastIndexOf("/") + 1));
					zos.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						zos.write(data, 0, count);
					}

				} catch (IOException e) {
					// A file that cannot be opened or read is logged and skipped, and the loop
					// goes on to the remaining files.
					e.printStackTrace();

				} finally {

					try {

						if (origin != null) {

							origin.close();
						}

						if (in != null) {

							in.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();

		} finally {

			try {

				// Closing zos writes the archive's central directory and closes the wrapped
				// streams, so the later closes act on streams that are already closed.
				if (zos != null) {

					zos.close();
				}

				if (out != null) {

					out.close();
				}

				if (dest != null) {

					dest.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
