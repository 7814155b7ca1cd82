/*
 * Routes each HomeService call to one of three collaborators built once in the constructor:
 * PairManager handles pairing and connect, ControlManager handles device commands, listeners and
 * the MQTT link, and ServerApi handles every ApiResult request plus the two uploads. A few setters
 * skip all three and write to NetConfigStore or the static HomeUtils. The state shared between
 * methods is the weakly held Context, the pair listener that connect reuses, and the pair timeout
 * that the shorter startPairing reads on each call. login and refreshToken run a server call first
 * and take their connection step only when the reply reports success. release shuts down pairing
 * and then control.
 */
package eldano.linkhome;

import android.content.Context;

import eldano.linkhome.api.ApiResult;
import eldano.linkhome.api.ServerApi;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.DeviceType;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Linkage;
import eldano.linkhome.model.LinkageDevice;
import eldano.linkhome.model.LoadSum;
import eldano.linkhome.model.LoadSumMonth;
import eldano.linkhome.model.LoadSumMonthDay;
import eldano.linkhome.model.MutilControl;
import eldano.linkhome.model.Room;
import eldano.linkhome.model.Scene;
import eldano.linkhome.model.Timer;
import eldano.linkhome.model.User;
import eldano.linkhome.model.Version;
import eldano.linkhome.pair.control.BreakerListener;
import eldano.linkhome.pair.control.DeviceStatusListener;
import eldano.linkhome.pair.control.LightListener;
import eldano.linkhome.pair.control.UpgradeListener;
import eldano.linkhome.pair.link.PairListener;
import eldano.linkhome.pair.link.PairManager;
import eldano.linkhome.pair.link.PairModel;
import eldano.linkhome.pair.link.ProgressListener;
import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.util.HomeUtils;
import eldano.linkhome.pairing.ControlManager;

import java.lang.ref.WeakReference;

/**
 * The Main Implements of the Service
 *
 * HomeService的默认实现。
 * 它把配对交给 PairManager，把设备控制交给 ControlManager，把服务器请求交给 ServerApi。
 */
class HomeServiceImpl extends HomeService {
    /**
     * Set once in the constructor and never replaced. stopPairing, connect, both startPairing
     * overloads, initialize and release all go through it.
     */
    private PairManager pairManager = null;
    /**
     * Receives every device command, listener add and remove, setEnabled, heartbeat and
     * disconnect. release closes it.
     */
    private ControlManager controlManager = null;
    /**
     * Target of every call that returns ApiResult, and of uploadFile and uploadLog. release leaves
     * it as it is.
     */
    private ServerApi remoteApi  = null;
    /**
     * Every NetConfigStore call below takes its Context from here at the time of the call, not at
     * construction.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Holds the listener from the two-argument getInstance, or null after the one-argument one.
     * connect hands it to PairManager on every call.
     */
    private PairListener pairCallback = null;
    /**
     * 180 * 1000 = 180000 ms. It is read on each call of the four-argument startPairing and
     * changed only by setPairTimeout.
     */
    private int pairTimeout = 180*1000;

    /**
     * 默认的构造函数
     */
    HomeServiceImpl(Context context){
        // The one-argument getInstance ends here, so pairCallback stays null and PairManager is
        // built without a pair listener.
        this(context,null);
    }

    /**
     * All three collaborators get the same Context. The pair listener goes to PairManager now and
     * is also kept so that connect can pass it again later.
     */
    HomeServiceImpl(Context context, PairListener pair){
        contextRef = new WeakReference<>(context);
        pairManager = new PairManager(contextRef.get(),pair);
        controlManager = new ControlManager(contextRef.get());
        remoteApi = new ServerApi(contextRef.get());
        pairCallback = pair;
    }

    /**
     * Each server method forwards its arguments to ServerApi in the same order and
     * returns its result as is. The parameter names here differ from those in HomeService, but the
     * positions match.
     */
    @Override
    public ApiResult<String> updatePeriodSchedule(String request) {
        return remoteApi.updatePeriodSchedule(request);
    }

    /**
     * The Alt variant calls ServerApi's own Alt method. Nothing here chooses between the two, so
     * the caller decides which ServerApi method runs.
     */
    @Override
    public ApiResult<String> updatePeriodScheduleAlt(String request) {
        return remoteApi.updatePeriodScheduleAlt(request);
    }

    @Override
    public ApiResult<String> deleteSchedule(String key) {
        return remoteApi.deleteSchedule(key);
    }

    @Override
    public ApiResult<String> deleteDeviceDelay(String key) {
        return remoteApi.deleteDeviceDelay(key);
    }

    @Override
    public ApiResult<String> setDeviceDelay(String key) {
        return remoteApi.setDeviceDelay(key);
    }

    @Override
    public ApiResult<Version> checkRomVersion(String key) {
        return remoteApi.checkRomVersion(key);
    }

    @Override
    public ApiResult<String> upgradeFirmware(String key) {
        return remoteApi.upgradeFirmware(key);
    }

    @Override
    public ApiResult<String> updateDeviceTitle(String key) {
        return remoteApi.updateDeviceTitle(key);
    }

    @Override
    public ApiResult<LoadSum> loadDailyLoadSum(String key) {
        return remoteApi.loadDailyLoadSum(key);
    }

    @Override
    public ApiResult<LoadSumMonth> loadMonthLoadSum(String key) {
        return remoteApi.loadMonthLoadSum(key);
    }

    @Override
    public ApiResult<LoadSumMonthDay> loadMonthDayLoadSum(String key) {
        return remoteApi.loadMonthDayLoadSum(key);
    }

    @Override
    public ApiResult<String> changeLightBedSceneTitle(String key) {
        return remoteApi.changeLightBedSceneTitle(key);
    }

    @Override
    public ApiResult<String> saveMultiControl(String key) {
        return remoteApi.saveMultiControl(key);
    }

    @Override
    public ApiResult<String> saveLinkage(String key) {
        return remoteApi.saveLinkage(key);
    }

    @Override
    public ApiResult<String> joinFamily(String key) {
        return remoteApi.joinFamily(key);
    }

    @Override
    public ApiResult<User> listFamilyMembers(String key) {
        return remoteApi.listFamilyMembers(key);
    }

    @Override
    public ApiResult<String> deleteOtherFamilyMember(String key) {
        return remoteApi.deleteOtherFamilyMember(key);
    }

    @Override
    public String uploadFile(String key) {
        // Returns the String from ServerApi with no ApiResult around it, so there is no success
        // flag to check.
        return remoteApi.uploadFile(key);
    }

    @Override
    public ApiResult<String> checkAppVersion(String key) {
        return remoteApi.checkAppVersion(key);
    }

    @Override
    public ApiResult<String> setTemperatureUnit(String key) {
        return remoteApi.setTemperatureUnit(key);
    }

    @Override
    public ApiResult<String> setTemperatureTmp(String key) {
        return remoteApi.setTemperatureTmp(key);
    }

    @Override
    public ApiResult<String> deleteTemperatureTmp(String key) {
        return remoteApi.deleteTemperatureTmp(key);
    }

    @Override
    public ApiResult<String> deleteTemperatureTime(String key) {
        return remoteApi.deleteTemperatureTime(key);
    }

    @Override
    public ApiResult<String> newTemperaturePred(String key) {
        return remoteApi.newTemperaturePred(key);
    }

    @Override
    public ApiResult<String> updateTemperaturePred(String key) {
        return remoteApi.updateTemperaturePred(key);
    }

    @Override
    public ApiResult<String> setTemperatureTime(String key) {
        return remoteApi.setTemperatureTime(key);
    }

    @Override
    public ApiResult<String> deleteTemperaturePred(int key) {
        return remoteApi.deleteTemperaturePred(key);
    }

    @Override
    public ApiResult<String> deleteMultiOrLinkage(int code, String key1, String key2) {
        // code, key1 and key2 are kind, deviceId and nodeId, in HomeService's order. The same kind
        // value is what loadLinkageDevice takes first.
        return remoteApi.deleteMultiOrLinkage(code,key1,key2);
    }

    @Override
    public ApiResult<LinkageDevice> loadLinkageDevice(int code, String key1, String key2, String key3) {
        // key3 is the houseId; the first three arguments match deleteMultiOrLinkage.
        return remoteApi.loadLinkageDevice(code,key1,key2,key3);
    }

    @Override
    public ApiResult<Device> saveDevice(Device device) {
        return remoteApi.saveDevice(device);
    }

    @Override
    public ApiResult<String> deleteFamily(Class<String> type) {
        return remoteApi.deleteFamily();
    }

    @Override
    public ApiResult<Device> listRoomDevices(String key1, String key2) {
        return remoteApi.listRoomDevices(key1,key2);
    }

    @Override
    public ApiResult<MutilControl> loadMutilControl(String key1, String key2, String key3) {
        return remoteApi.loadMutilControl(key1,key2,key3);
    }

    @Override
    public void stopPairing() {
        // Only PairManager is stopped; ControlManager and its registered listeners are left
        // running.
        pairManager.stop();
    }

    /**
     * All listener types are registered with the ControlManager. removeListener
     * goes to the same object, so an add made here is undone by the matching removeListener.
     */
    @Override
    public void addListener(DeviceStatusListener listener) {
        // Java picks the overload by the argument's static type. An object that implements two of
        // these listener interfaces must be cast to one of them, or the call does not compile.
        controlManager.addListener(listener);
    }

    @Override
    public void addListener(BreakerListener listener) {
        controlManager.addListener(listener);
    }

    @Override
    public void addListener(LightListener listener) {
        controlManager.addListener(listener);
    }

    @Override
    public void addListener(UpgradeListener listener) {
        controlManager.addListener(listener);
    }

    @Override
    public void connect(String token) {
        // Passes the stored pairCallback, which is null when the instance came from the
        // one-argument getInstance. login reaches PairManager through this method.
        pairManager.connect(token, pairCallback);
    }

    @Override
    public void startPairing(String ssid, String password, int timeout, PairModel pairModel, ProgressListener listener) {
        // The timeout is passed through unchanged in ms; this call does not touch pairTimeout.
        pairManager.startPairing(ssid, password, timeout,pairModel,listener);
    }

    @Override
    public void startPairing(String ssid, String password, PairModel pairModel, ProgressListener listener) {
        // 180 * 1000 = 180000 ms, which is the 180 second default described in HomeService,
        // until setPairTimeout.
        startPairing(ssid,password,pairTimeout,pairModel,listener);
    }

    @Override
    public void setEnabled(boolean enable) {
        // refreshToken calls this with true after it saves a new token, so that the connection is
        // made again.
        controlManager.setEnabled(enable);
    }

    @Override
    public boolean sendState(int type, int shortNum, int nodeId, int state) {
        // The boolean comes straight from ControlManager; nothing is retried or wrapped here.
        return controlManager.sendState(type,shortNum,nodeId,state);
    }

    @Override
    public boolean sendLight(int type, int shortNum, int nodeId, int action, int dir, int bright) {
        return controlManager.sendLight(type,shortNum,nodeId,action,dir,bright);
    }

    @Override
    public boolean sendRgb(int type, int shortNum, int nodeId, int color, int extra1, int extra2, int extra3) {
        return controlManager.sendRgb(type,shortNum,nodeId,color,extra1,extra2,extra3);
    }

    @Override
    public boolean updateStatus(String key, int code) {
        // key is the device id and code its status, following HomeService's parameter order.
        return controlManager.updateStatus(key, code);
    }

    @Override
    public boolean sendReserved(String type, int lightId, int start, int action, int loops, int dir, int bright) {
        return controlManager.sendReserved(type,lightId,start,action,loops,dir,bright);
    }

    @Override
    public ApiResult<String> listTemperatureAlarmHistory(String key) {
        return remoteApi.listTemperatureAlarmHistory(key);
    }

    @Override
    public ApiResult<House> loadHouse() {
        return remoteApi.loadHouse();
    }

    @Override
    public ApiResult<String> getSysPred(int code) {
        return remoteApi.getSysPred(code);
    }

    @Override
    public ApiResult<String> deleteRoom(String key1, String key2) {
        return remoteApi.deleteRoom(key1,key2);
    }

    @Override
    public ApiResult<Linkage> loadLinkage(String key1, String key2, String key3) {
        return remoteApi.loadLinkage(key1,key2,key3);
    }

    @Override
    public void removeListener(DeviceStatusListener listener) {
        controlManager.removeListener(listener);
    }

    @Override
    public void removeListener(BreakerListener listener) {
        controlManager.removeListener(listener);
    }

    @Override
    public void removeListener(LightListener listener) {
        controlManager.removeListener(listener);
    }

    @Override
    public void removeListener(UpgradeListener listener) {
        controlManager.removeListener(listener);
    }

    @Override
    public boolean changeLight(String name) {
        // Goes to ControlManager, not ServerApi, so it returns a boolean.
        // changeLightBedSceneTitle, by contrast, is a server request.
        return controlManager.changeLight(name);
    }

    @Override
    public ApiResult<Device> listDevices() {
        return remoteApi.listDevices();
    }

    @Override
    public ApiResult<Scene> loadScene(String key1, String key2) {
        return remoteApi.loadScene(key1,key2);
    }

    @Override
    public boolean runBedScene(String tag) {
        // Likewise runBedScene is a ControlManager command, while runSceneAction is a ServerApi
        // request that returns an ApiResult.
        return controlManager.runBedScene(tag);
    }

    @Override
    public ApiResult<DeviceType> loadDeviceTypes() {
        return remoteApi.loadDeviceTypes();
    }

    @Override
    public ApiResult<Room> listRooms(String key) {
        return remoteApi.listRooms(key);
    }

    @Override
    public ApiResult<Device> listSceneDevices(String key1, String key2) {
        return remoteApi.listSceneDevices(key1,key2);
    }

    @Override
    public ApiResult<String> addFamily() {
        return remoteApi.addFamily();
    }

    @Override
    public ApiResult<String> addRoom(String key) {
        return remoteApi.addRoom(key);
    }

    @Override
    public ApiResult<String> moveDevice(String key1, String key2) {
        return remoteApi.moveDevice(key1,key2);
    }

    @Override
    public ApiResult<String> listTemperaturePred() {
        return remoteApi.listTemperaturePred();
    }

    @Override
    public ApiResult<String> deleteHouse(String key) {
        return remoteApi.deleteHouse(key);
    }

    @Override
    public ApiResult<Timer> listSchedules(String key1, String key2) {
        return remoteApi.listSchedules(key1,key2);
    }

    @Override
    public ApiResult<String> addHouse(String key) {
        return remoteApi.addHouse(key);
    }

    @Override
    public void release() {
        // Pairing is released before the control side is closed. remoteApi, the stored settings
        // and all fields keep their objects.
        pairManager.release();
        controlManager.close();
    }

    @Override
    public ApiResult<String> updateHouse(String key) {
        return remoteApi.updateHouse(key);
    }

    @Override
    public ApiResult<String> updateRoom(String key) {
        return remoteApi.updateRoom(key);
    }

    @Override
    public ApiResult<Scene> listScenes(String key) {
        return remoteApi.listScenes(key);
    }

    @Override
    public ApiResult<String> addScene(String key) {
        return remoteApi.addScene(key);
    }

    @Override
    public ApiResult<String> runSceneAction(String key) {
        return remoteApi.runSceneAction(key);
    }

    @Override
    public ApiResult<String> updateScene(String key) {
        return remoteApi.updateScene(key);
    }

    @Override
    public ApiResult<String> deleteScene(String key) {
        return remoteApi.deleteScene(key);
    }

    @Override
    public ApiResult<Device> loadDeviceById(String key) {
        return remoteApi.loadDeviceById(key);
    }

    @Override
    public ApiResult<DeviceType> loadDeviceTypeById(String key) {
        return remoteApi.loadDeviceTypeById(key);
    }

    @Override
    public ApiResult<Device> listUnassignedDevices(String key) {
        return remoteApi.listUnassignedDevices(key);
    }

    @Override
    public ApiResult<Device> bindSecDevice(String key) {
        return remoteApi.bindSecDevice(key);
    }

    @Override
    public ApiResult<String> updateSecDevice(String key) {
        return remoteApi.updateSecDevice(key);
    }

    @Override
    public ApiResult<String> deleteSecDevice(String key) {
        return remoteApi.deleteSecDevice(key);
    }

    @Override
    public ApiResult<String> addSingleSchedule(String key) {
        return remoteApi.addSingleSchedule(key);
    }

    @Override
    public ApiResult<String> addSingleScheduleAlt(String key) {
        return remoteApi.addSingleScheduleAlt(key);
    }

    @Override
    public ApiResult<String> addPeriodSchedule(String key) {
        return remoteApi.addPeriodSchedule(key);
    }

    @Override
    public ApiResult<String> addPeriodScheduleAlt(String key) {
        return remoteApi.addPeriodScheduleAlt(key);
    }

    @Override
    public ApiResult<String> updateSingleSchedule(String key) {
        return remoteApi.updateSingleSchedule(key);
    }

    @Override
    public ApiResult<String> updateSingleScheduleAlt(String key) {
        return remoteApi.updateSingleScheduleAlt(key);
    }

    @Override
    public void initialize() {
        // Only PairManager is asked to reload; ControlManager and ServerApi are not rebuilt.
        pairManager.initialize();
    }

    @Override
    public void setAppKey(String appKey) {
        // The value is not kept in this object but lives in NetConfigStore, like current_device,
        // launch_class and region below. Context comes first here, unlike in saveToken.
        NetConfigStore.saveAppKey(contextRef.get(), appKey);
    }

    @Override
    public void setDebugMode(boolean debug) {
        // HomeUtils.setDebug is static, so the setting is not tied to this instance.
        HomeUtils.setDebug(debug);
    }

    @Override
    public void setCurrentDevice(String deviceId) {
        // Saved under the key "current_device"; a null deviceId is handed to the store as is.
        NetConfigStore.saveSetting(contextRef.get(), "current_device", deviceId);
    }

    @Override
    public void setLaunchClass(Class<?> launchClass) {
        // Only the name from getName() is stored, so a null launchClass throws
        // NullPointerException before anything is saved.
        NetConfigStore.saveSetting(contextRef.get(), "launch_class", launchClass.getName());
    }

    @Override
    public void setRegion(String region) {
        // Saved under the key "region".
        NetConfigStore.saveSetting(contextRef.get(), "region", region);
    }

    @Override
    public void setPairTimeout(int timeout) {
        // There is no range check. For example, setPairTimeout(60000) makes the next startPairing
        // without a timeout pass 60000 ms, while calls that give their own timeout ignore this
        // value.
        pairTimeout = timeout;
    }

    @Override
    public void setHeartbeatInterval(int seconds) {
        // Forwarded as seconds, unlike pairTimeout, which is in ms.
        controlManager.setHeartbeatInterval(seconds);
    }

    @Override
    public void disconnect() {
        // Only ControlManager is told; PairManager keeps whatever connection state it holds.
        controlManager.disconnect();
    }

    @Override
    public ApiResult<User> login(String account, String password) {
        // The server call comes first, and its result is returned unchanged whether it succeeded
        // or not.
        ApiResult<User> result = remoteApi.login(account, password);
        if (result.success) {
            // getData() is read only when success is true. The token from the reply goes to
            // connect, which passes it to PairManager. Unlike refreshToken, nothing is saved to
            // NetConfigStore here.
            connect(result.getData().token);
        }
        return result;
    }

    /**
     * The token is the MQTT client id, so the connection is dropped and made again under the new
     * one.
     */
    @Override
    public ApiResult<User> refreshToken() {
        ApiResult<User> result = remoteApi.refreshToken();
        if (result.success) {
            // The argument order is token first, then Context. The save happens before
            // setEnabled(true), so the new token is already stored when the connection is made
            // again.
            NetConfigStore.saveToken(result.getData().token, contextRef.get());
            // Reconnects through ControlManager, while login connects through PairManager via
            // connect.
            setEnabled(true);
        }
        return result;
    }

    @Override
    public boolean resetDevice(String deviceId) {
        // The boolean is ControlManager's own result.
        return controlManager.resetDevice(deviceId);
    }

    @Override
    public boolean restartGateway(String deviceId) {
        // The public name maps to ControlManager.restartDevice.
        return controlManager.restartDevice(deviceId);
    }

    @Override
    public boolean setBreakerTimer(int type, int shortNum, int nodeId, int hour, int minute, int action, int week) {
        // hour, minute, action and week go through in order with no range check here.
        return controlManager.setBreakerTimer(type, shortNum, nodeId, hour, minute, action, week);
    }

    @Override
    public boolean setBreakerParameters(int type, int shortNum, int nodeId, int maxCurrent, int maxVoltage, int maxPower) {
        return controlManager.setBreakerParameters(type, shortNum, nodeId, maxCurrent, maxVoltage, maxPower);
    }

    @Override
    public ApiResult<Timer> queryTimerDetail(String key) {
        // From here down, the public names differ from ServerApi's. This one calls getSchedule and
        // queryHomeDetail calls getHouse, so look in ServerApi under those names.
        return remoteApi.getSchedule(key);
    }

    @Override
    public ApiResult<House> queryHomeDetail(String key) {
        return remoteApi.getHouse(key);
    }

    @Override
    public ApiResult<String> addHomeMember(String key1, String key2) {
        // Calls addFamilyMember, with key1 as the houseId and key2 as the account.
        return remoteApi.addFamilyMember(key1, key2);
    }

    @Override
    public ApiResult<String> shareDevice(String key1, String key2) {
        return remoteApi.shareDevice(key1, key2);
    }

    @Override
    public ApiResult<String> queryShareList(String key) {
        // Calls listShares; the JSON array text arrives as the String data.
        return remoteApi.listShares(key);
    }

    @Override
    public ApiResult<String> cancelShare(String key) {
        // Calls deleteShare, which takes the share id rather than a device id.
        return remoteApi.deleteShare(key);
    }

    @Override
    public ApiResult<String> queryMessageList(String key) {
        // Calls listMessages, passing the type unchanged, including an empty one.
        return remoteApi.listMessages(key);
    }

    @Override
    public ApiResult<String> deleteMessage(String key) {
        return remoteApi.deleteMessage(key);
    }

    @Override
    public ApiResult<String> deleteAlarm(String key) {
        // Calls deleteAlarms (plural on ServerApi).
        return remoteApi.deleteAlarms(key);
    }

    @Override
    public ApiResult<String> queryLogList(String key) {
        // Calls listDeviceLogs.
        return remoteApi.listDeviceLogs(key);
    }

    @Override
    public ApiResult<LoadSumMonth> queryYearPower(String key) {
        // Calls loadYearLoadSum, which returns the same LoadSumMonth type as loadMonthLoadSum.
        return remoteApi.loadYearLoadSum(key);
    }

    @Override
    public ApiResult<String> queryLeakageRecord(String key) {
        // Calls listLeakages.
        return remoteApi.listLeakages(key);
    }

    @Override
    public String uploadLog(String key) {
        // Like uploadFile, returns a raw String with no ApiResult.
        return remoteApi.uploadLog(key);
    }

    @Override
    public ApiResult<String> queryFeedbackList(String key) {
        // Calls listFeedback, passing the type unchanged.
        return remoteApi.listFeedback(key);
    }
}
