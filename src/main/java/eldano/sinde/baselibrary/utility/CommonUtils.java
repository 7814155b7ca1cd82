/*
 * Static helpers for logging, Gson-based JSON conversion, in-place list sorting, gzip compression
 * of strings, device identification, screen density, one-shot sound playback and draining an input
 * stream. Each method is independent and builds what it needs per call, so no call order is
 * required. fromJsonArray reuses fromJson for each array element, and gunzip reverses gzip using
 * the platform default charset on both sides.
 */
package eldano.sinde.baselibrary.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonUtils {
	
	public static void logInfo(Class clazz, String msg) {
		Log.i(clazz.getSimpleName(), msg);
	}

	public static void logWarn(Class clazz, String msg) {
		Log.w(clazz.getSimpleName(), msg);
	}
	
	public static void logError(Class clazz, String msg) {
		Log.e("XYZ:: " + clazz.getSimpleName(), msg);
	}
	
	private static String cachedValue;
	private static long lastTime;

	public interface Marker {

	}

	private static Marker listener;

	/**
	 * A new Gson instance is built on every call, so there is no shared state between threads.
	 */
	public static <T> T fromJson(String data, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(data, clazz);
	}
	
	public static String toJson(Object obj) {
		Gson gson = new Gson();
		return gson.toJson(obj);
	}
	

	
	/**
	 * Each array element must be a JSON object; if the text is not an array or an element is not
	 * an object, the JSONException is caught and the elements parsed before it are returned, so
	 * the result is never null.
	 */
	public static <T> List<T> fromJsonArray(String data, Class<T> clazz) {
		List<T> mDatas = new ArrayList<T>();
		try {
			JSONArray jsonArray = new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++) {
				T temp = CommonUtils.fromJson(jsonArray.getJSONObject(i).toString(), clazz);
				mDatas.add(temp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mDatas;
	}
	
	/**
	 * Sorts in place by comparing each position with every later one and swapping when they are
	 * out of order. For example, [3,1,2] becomes [1,3,2] at i=0 and [1,2,3] at i=1. Lists with
	 * zero or one element are left untouched, and the list must support set().
	 */
	public static <T> void sortList(List<T> data, Comparator<T> c) {
		for (int i = 0; i < data.size() - 1; i++) {
			int next = i + 1;
			for (int j = next; j < data.size(); j++) {
				if (c.compare(data.get(i), data.get(j)) > 0) {
					T temp = data.get(i);
					data.set(i, data.get(j));
					data.set(j, temp);
				}
			}
		}
	}


	/**
	 * Returns null for null input or on any read error, such as data that is not valid gzip. The
	 * bytes are decoded with the platform default charset.
	 */
	public static String gunzip(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			// 创建一个新的输出流
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// ByteArrayInputStream:把此对象的内部缓存区作为输入流使用,
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			// GZIPInputStream:实现对GZIP压缩文件格式的读取功能。
			GZIPInputStream gzip = new GZIPInputStream(in);
			// 创建字节数组
			byte[] buffer = new byte[1024];
			// 记录每次解压的内容的长度
			int offset = -1;
			// 不断的从压缩包内读取内容，如果内容长度大于0，解压内容
			while ((offset = gzip.read(buffer, 0, buffer.length)) > 0) {
				// 把解压出来的buffer，从0到offset写入输出流
				out.write(buffer, 0, offset);
			}
			// 结束解压，关闭输入流
			gzip.close();
			in.close();
			out.close();
			// 返回解压后的输出流的String
			return out.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 使用gzip进行压缩
	 */
	public static byte[] gzip(String primStr) {
		// Returns null for null or empty input rather than an empty gzip stream.
		if (primStr == null || primStr.length() == 0) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(primStr.getBytes());
			gzip.close();
			// The bytes are taken only after gzip.close(), which writes the gzip trailer; reading
			// earlier would give an incomplete stream.
			byte[] bytes = out.toByteArray();
			out.flush();
			out.close();
			return bytes;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("MissingPermission")
	public static String getDeviceId(Context context) {
		String deviceId = null;
		// The Wi-Fi MAC address is used when the phone-state permission is missing or telephony
		// yields no ID.
		if(DeviceUtils.checkPermission(Manifest.permission.READ_PHONE_STATE, context)) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm == null ? null : tm.getDeviceId();
		}
		if (deviceId == null) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// 获取该Device的MAC Address
			deviceId = wm.getConnectionInfo().getMacAddress();
		}

		return deviceId;
	}

	public static float getScreenDensity(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	private static MediaPlayer player;

	/**
	 * 播放铃声
	 *
	 * @param resId
	 *            音频资源
	 * @param loop
	 *            循环次数
	 */
	public static SoundPool loadSound(Context context, final int resId, final int loop) {
		SoundPool soundPool;
		// From Lollipop on, the pool is built with the builder; older versions use the
		// constructor, both limited to one stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(1);
			AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
			audioAttrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			AudioAttributes audioAttr = audioAttrBuilder.build();
			builder.setAudioAttributes(audioAttr);
			soundPool = builder.build();
		} else {
			soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
		}
		// Loading is asynchronous, so playback starts from the completion listener, and loop is
		// passed to play() as its loop count.
		soundPool.load(context, resId, 1);
		//加载声音成功监听器
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int i, int status) {
				soundPool.play(1, 1.0f, 1.0f, 0, loop, 1.0f);
			}
		});
		return soundPool;
	}

	/**
	 * Reads until end of stream in 512-byte chunks and leaves the stream open, so the caller must
	 * close it.
	 */
	public static byte[] readStream(InputStream inStream) throws IOException {
		byte[] buffer = new byte[512];
		int len = 0;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer, 0, 512)) != -1) {
			outStream.write(buffer, 0, len);
		}
		return outStream.toByteArray();
	}
}
