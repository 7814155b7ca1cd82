/*
 * Sends commands to home devices by two routes. Binary frames from sendState, sendLight and
 * sendRgb go to the MQTT manager first and fall back to an HTTP POST of their Base64 text. Status,
 * light change, bed scene, reset, restart and breaker calls are JSON posts only. Every HTTP call
 * goes through postJson, which adds the headers from configureRequest and reduces the reply to
 * true or false. Listener, keep-alive, enable and disconnect calls are handed straight to the MQTT
 * manager, so connection state lives there and settings live in NetConfigStore, not in this class.
 */
package eldano.linkhome.pairing;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;

import eldano.linkhome.pair.control.BreakerListener;
import eldano.linkhome.pair.control.DeviceMqttManager;
import eldano.linkhome.pair.control.DeviceStatusListener;
import eldano.linkhome.pair.control.LightListener;
import eldano.linkhome.pair.control.UpgradeListener;
import eldano.linkhome.pair.network.HttpRequest;
import eldano.linkhome.pair.network.ApiResult;
import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.util.HomeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类负责实现向设备发送各种指令的功能
 * */
public class DeviceController {
	/**
	 * Starts with the MQTT path disabled; setEnabled switches it on or off again.
	 */
	private Context context;
	DeviceController(Context context){
		this.context = context;
		DeviceMqttManager.getInstance(context).setEnabled(false);
	}

	/**
	 * Both timeouts are in milliseconds, so 15000 gives 15 seconds each for connect and read.
	 */
	private void configureRequest(HttpRequest request){
		request.addHeader("Content-type", "application/json; charset=UTF-8");
		request.addHeader("ws_auth_token", NetConfigStore.getToken(context));
		// Language and country come from the current locale, but a saved "region" setting
		// overrides the locale's country.
		request.addHeader("language", context.getResources().getConfiguration().locale.getLanguage());
		request.addHeader("country", NetConfigStore.getSetting(context, "region",
				context.getResources().getConfiguration().locale.getCountry()));
		request.addHeader("appKey", NetConfigStore.getAppKey(context));
		request.setConnectTimeout(15000);
		request.setReadTimeout(15000);
		request.setHostnameVerifier(new HttpRequest.LbcxHostnameVerifier("jini"));
	}

	/**
	 * Returns true only for HTTP 200 with a body whose "status" is true. A missing key, bad JSON
	 * or a network error is caught and reported as false. Code and msg are parsed but do not
	 * affect the result.
	 */
	private boolean postJson(final String uri,final String msg){
		try{
			HttpRequest request = new HttpRequest(uri);
			configureRequest(request);
			HttpRequest.HttpResponse response = request.send(msg);
			if (response.getStatusCode() == 200) {
				String result = response.readString();
				JSONObject obj = new JSONObject(result);
				ApiResult<String> modelResult =  new ApiResult<String>();
				// The three keys are read before status is tested, so a reply with status true but
				// no "code" or "msg" still ends as false.
				modelResult.code = obj.getInt("code");
				modelResult.success = obj.getBoolean("status");
				modelResult.message = obj.getString("msg");
				if (modelResult.success) {
					return true;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * The whole frame is posted as its Base64 text with nothing around it; for example the bytes
	 * 01 02 become the body AQI=.
	 */
	private boolean postBytes(byte[] msg) {
		// NO_WRAP keeps the Base64 text on one line, with no line breaks in the request body.
		String tx = Base64.encodeToString(msg, Base64.NO_WRAP);
		return postJson(NetConfigStore.getDeviceExecUrl(context),tx);
	}
	
	private boolean sendBytes(byte[] msg){
		// Tries MQTT first. HTTP is used only when the MQTT send returns false, so a frame is
		// never sent both ways.
		return DeviceMqttManager.getInstance(context).sendBytes(msg) || postBytes(msg);
	}
	
	void addListener(DeviceStatusListener listener) {
		DeviceMqttManager.getInstance(context).addStatusListener(listener);
	}
	
	public void addListener(BreakerListener listener) {
		DeviceMqttManager.getInstance(context).addBreakerListener(listener);
	}
	
	void addListener(LightListener listener) {
		DeviceMqttManager.getInstance(context).addLightListener(listener);
	}

	public void addListener(UpgradeListener listener){
		DeviceMqttManager.getInstance(context).setUpgradeListener(listener);
	}

	public void setEnabled(boolean available){
		DeviceMqttManager.getInstance(context).setEnabled(available);
	}
	
	/**
	 * Five-byte frame led by 1: group 0x1234, type 1, id 3 and state 1 give 01 34 12 01 13.
	 */
	boolean sendState(int type,int light_group,int light_id,int state) {
		// Type 2 with state 0 is refused before anything is sent.
		if (type == 2 && state == 0) {
			return false;
		}
		// The group goes little-endian, so 0x1234 gives 0x34 then 0x12. A nonzero state sets bit
		// 0x10 over the light id, so id 3 switched on gives 0x13.
		byte[] msg = new byte [] {1,(byte)(light_group&0xff),(byte)((light_group>>8)&0xff),
				(byte)type,(byte)((0!=state ? 16:0)|light_id)};
		return sendBytes(msg);
	}
	
	/**
	 * Both frames start with 3 and keep only the low nibble of light_id, so id 0x13 is sent as 3.
	 * In the nine-byte type 5 frame the action byte carries no dir, and bright is read as a color
	 * int.
	 */
	boolean sendLight(int type,int light_group,int light_id,int action,int dir,int bright){
		// Type 5 carries the RGB of bright in three trailing bytes. Other types pack action into
		// the high nibble and dir into the low one, so action 2 with dir 1 gives 0x21.
		byte[] msg = (type == 5 ? 
				  new byte [] {(byte)0x03,(byte)(light_group&0xff),(byte)((light_group>>8)&0xff),
				  (byte)type,(byte)(light_id&0x0f),
				  (byte)((action<<4)&0xff),(byte)Color.red(bright),
				  (byte)Color.green(bright),(byte)Color.blue(bright)} :
				  new byte [] {(byte)0x03,(byte)(light_group&0xff),(byte)((light_group>>8)&0xff),
				  (byte)type,(byte)(light_id&0x0f),
				  (byte)(((action<<4)&0xff)|(dir&0x0f))});
				return sendBytes(msg);
	}
	
	/**
	 * Eleven-byte frame led by 2: color 0xFF8000 gives FF 80 00, and each extra keeps only its low
	 * byte, so 300 is sent as 44.
	 */
	boolean sendRgb(int type,int light_group,int light_id,int color,int extra1,int extra2,int extra3) {
		// Same group layout as sendState. Color.red, green and blue take bits 16-23, 8-15 and 0-7
		// of color.
		return sendBytes(new byte [] {2,(byte)(light_group&0xff),
				(byte)((light_group>>8)&0xff),(byte)type,
				(byte)(light_id&0x0f),(byte)Color.red(color),(byte)Color.green(color),(byte)Color.blue(color),
				(byte)extra1,(byte)extra2,(byte)extra3});
	}
	/**
	 * The request string is posted unchanged as the body, so the caller builds the JSON itself.
	 */
	boolean changeLight(String request){
		return postJson(NetConfigStore.getLightChangeUrl(context),request);
	}
	
	boolean updateStatus(String id,int status){
		JSONObject param = new JSONObject();
		try {
			// With id "a1" and status 1 the body is {"_id":"a1","status":1}; a failed put leaves
			// that key out and the post still goes ahead.
			param.put("_id", id);
			param.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postJson(NetConfigStore.getDeviceStatusUrl(context),param.toString());
	}
	
	boolean sendReserved(String type, int poweron_light_id,
			int poweron_start, int poweron_action, int poweron_loops,
			int poweron_dir, int poweron_bright) {
		return false;
	}
	
	void removeListener(DeviceStatusListener listener) {
		DeviceMqttManager.getInstance(context).removeStatusListener(listener);
	}
	
	public void removeListener(BreakerListener listener) {
		DeviceMqttManager.getInstance(context).removeBreakerListener(listener);
	}
	
	void removeListener(LightListener listener) {
		DeviceMqttManager.getInstance(context).removeLightListener(listener);
	}

	public void removeListener(UpgradeListener listener){
		DeviceMqttManager.getInstance(context).removeUpgradeListener(listener);
	}
	
	/**
	 * As with changeLight, the caller's string is posted unchanged.
	 */
	boolean runBedScene(String request){
		return postJson(NetConfigStore.getBedSceneUrl(context),request);
	}

	/**
	 * The value is handed over as seconds, with no change or check here.
	 */
	void setHeartbeatInterval(int seconds){
		DeviceMqttManager.getInstance(context).setKeepAliveInterval(seconds);
	}

	void disconnect(){
		DeviceMqttManager.getInstance(context).disconnect();
	}

	/**
	 * Posts the key/value pairs as JSON to the control action beside device/status/all.
	 */
	private boolean postParams(String action, Object... pairs){
		// The pairs alternate key then value, so resetDevice("a1") passes "_id", "a1".
		return postJson(NetConfigStore.getControlUrl(context, action), HomeUtils.jsonOf(pairs));
	}

	boolean resetDevice(String id){
		return postParams("device/reset", "_id", id);
	}

	boolean restartDevice(String id){
		return postParams("device/restart", "_id", id);
	}

	/**
	 * Breaker timer and parameter calls go over HTTP only, never through the MQTT route, and every
	 * argument becomes a JSON field of the same name.
	 */
	boolean setBreakerTimer(int type, int shortNum, int nodeId, int hour, int minute, int action, int week){
		return postParams("device/breaker/timer/set", "type", type, "shortNum", shortNum, "nodeId", nodeId,
				"hour", hour, "minute", minute, "action", action, "week", week);
	}

	boolean setBreakerParameters(int type, int shortNum, int nodeId, int maxCurrent, int maxVoltage, int maxPower){
		return postParams("device/breaker/param/set", "type", type, "shortNum", shortNum, "nodeId", nodeId,
				"maxCurrent", maxCurrent, "maxVoltage", maxVoltage, "maxPower", maxPower);
	}
}
