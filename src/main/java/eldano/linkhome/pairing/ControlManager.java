/*
 * Exposes DeviceController's operations unchanged: each method passes its arguments in the same
 * order and returns the controller's result. The only state is the controller reference, so all
 * listeners and sends made through one ControlManager share a single controller. Listener
 * registration has four overloads by listener type, each with a matching removeListener.
 */
package eldano.linkhome.pairing;

import android.content.Context;

import eldano.linkhome.pair.control.BreakerListener;
import eldano.linkhome.pair.control.DeviceStatusListener;
import eldano.linkhome.pair.control.LightListener;
import eldano.linkhome.pair.control.UpgradeListener;

/**
 * Thin facade. Every call goes to one DeviceController made in the constructor, so MQTT sending
 * starts disabled until setEnabled(true).
 */
public class ControlManager {
	/**
	 * Set once in the constructor and never replaced; every method relies on it being non-null.
	 */
	private DeviceController control = null;
	
	public ControlManager(Context context){
		// The context goes straight to the controller and is not kept here.
		control= new DeviceController(context);
	}
	
	public void close(){
	}
	
	/**
	 * Listeners are handed through to DeviceMqttManager.getInstance and are not stored in this
	 * class.
	 */
	public void addListener(DeviceStatusListener listener){
		control.addListener(listener);
	}
	
	public void addListener(BreakerListener listener){
		control.addListener(listener);
	}
	
	public void addListener(LightListener listener){
		control.addListener(listener);
	}
	
	/**
	 * This goes to setUpgradeListener, so a later call sets the listener again rather than adding
	 * one more.
	 */
	public void addListener(UpgradeListener listener){
		control.addListener(listener);
	}

	public void setEnabled(boolean enabled){
		control.setEnabled(enabled);
	}
	
	/**
	 * Send methods return whatever the controller reports; this class adds no retry or check of
	 * its own.
	 */
	public boolean sendState(int type,int light_group,int light_id,int state){
		return control.sendState(type,light_group,light_id, state);
	}
	
	public boolean sendLight(int type,int light_group,int light_id,int action,int dir,int bright){
		return control.sendLight(type, light_group, light_id, action, dir, bright);
	}
	
	public boolean sendRgb(int type,int light_group,int light_id,int color,int extra1,int extra2,int extra3){
		return control.sendRgb(type,light_group,light_id,color,extra1,extra2,extra3);
	}
	
	/**
	 * changeLight and runBedScene take a ready-made request string and pass it on untouched.
	 */
	public boolean changeLight(String request){
		return control.changeLight(request);
	}
	
	/**
	 * The first argument is sent to the server as the "_id" field.
	 */
	public boolean updateStatus(String id,int status){
		return control.updateStatus(id, status);
	}
	
	/**
	 * The seven values go through in the given order. Here the type is a String, unlike the int
	 * type of the other sends.
	 */
	public boolean sendReserved(String type, int poweron_light_id,
			int poweron_start, int poweron_action, int poweron_loops,
			int poweron_dir, int poweron_bright){
		return control.sendReserved(type,poweron_light_id,poweron_start,poweron_action,
				poweron_loops,poweron_dir,poweron_bright);
	}
	
	public void removeListener(DeviceStatusListener listener){
		control.removeListener(listener);
	}
	
	public void removeListener(BreakerListener listener){
		control.removeListener(listener);
	}
	
	public void removeListener(LightListener listener){
		control.removeListener(listener);
	}
	
	public void removeListener(UpgradeListener listener){
		control.removeListener(listener);
	}
	public boolean runBedScene(String request){
		return control.runBedScene(request);
	}

	public void setHeartbeatInterval(int seconds){
		control.setHeartbeatInterval(seconds);
	}

	/**
	 * Disconnect and heartbeat calls go straight to the controller; this class keeps no connection
	 * state.
	 */
	public void disconnect(){
		control.disconnect();
	}

	public boolean resetDevice(String id){
		return control.resetDevice(id);
	}

	public boolean restartDevice(String id){
		return control.restartDevice(id);
	}

	/**
	 * Breaker timer and limits address a node by type, short number and node id, in that order,
	 * much as the light sends address a light by type, group and id.
	 */
	public boolean setBreakerTimer(int type,int shortNum,int nodeId,int hour,int minute,int action,int week){
		return control.setBreakerTimer(type,shortNum,nodeId,hour,minute,action,week);
	}

	public boolean setBreakerParameters(int type,int shortNum,int nodeId,int maxCurrent,int maxVoltage,int maxPower){
		return control.setBreakerParameters(type,shortNum,nodeId,maxCurrent,maxVoltage,maxPower);
	}
}
