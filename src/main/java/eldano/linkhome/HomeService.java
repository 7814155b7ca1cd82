package eldano.linkhome;

import android.content.Context;

import eldano.linkhome.api.ApiResult;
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
import eldano.linkhome.pair.link.PairModel;
import eldano.linkhome.pair.link.ProgressListener;

/**
 * The Public Service for Home Devices
 * Pair the Devices and Control the Devices.
 */
public abstract class HomeService {
    /**
     * Shared by both getInstance overloads. Nothing in this class resets it, so every call after
     * the first returns the same object.
     */
    private static HomeServiceImpl instance = null;

    /**
     * Get the One Instance with Context, without a PairListener
     * @param context the context
     * @return a HomeService Object
     */
    public static HomeService getInstance(Context context) {
        // Only the first call to either overload builds the service. The context given to any
        // later call is ignored.
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from building two instances.
            synchronized (HomeService.class) {
                if (instance == null) {
                    // Built without a PairListener, so connect will later pass a null callback to
                    // the pairing manager.
                    instance = new HomeServiceImpl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Get the One Instance with Context and Listener
     * @param context the context
     * @param listener the pair listener
     * @return a HomeService Object
     */
    public static HomeService getInstance(Context context, PairListener listener) {
        // If an instance already exists, this listener is neither stored nor passed on. This
        // overload must be the first call when a pair callback is needed.
        if (instance == null) {
            synchronized (HomeService.class) {
                if (instance == null) {
                    instance = new HomeServiceImpl(context, listener);
                }
            }
        }
        return instance;
    }

    /**
     * The server methods return server responses wrapped in ApiResult. The implementation forwards
     * each call and its arguments unchanged.
     */
    public abstract ApiResult<String> updatePeriodSchedule(String request);

    public abstract ApiResult<String> updatePeriodScheduleAlt(String request);

    public abstract ApiResult<String> deleteSchedule(String timerId);

    public abstract ApiResult<String> deleteDeviceDelay(String request);

    public abstract ApiResult<String> setDeviceDelay(String request);

    public abstract ApiResult<Version> checkRomVersion(String deviceId);

    public abstract ApiResult<String> upgradeFirmware(String deviceId);

    public abstract ApiResult<String> updateDeviceTitle(String request);

    public abstract ApiResult<LoadSum> loadDailyLoadSum(String deviceId);

    public abstract ApiResult<LoadSumMonth> loadMonthLoadSum(String request);

    public abstract ApiResult<LoadSumMonthDay> loadMonthDayLoadSum(String request);

    public abstract ApiResult<String> changeLightBedSceneTitle(String request);

    public abstract ApiResult<String> saveMultiControl(String request);

    public abstract ApiResult<String> saveLinkage(String request);

    public abstract ApiResult<String> joinFamily(String familyId);

    public abstract ApiResult<User> listFamilyMembers(String familyId);

    public abstract ApiResult<String> deleteOtherFamilyMember(String accountId);

    /**
     * Unlike the other server methods, this returns its result directly instead of wrapping it in
     * ApiResult.
     */
    public abstract String uploadFile(String path);

    public abstract ApiResult<String> checkAppVersion(String request);

    public abstract ApiResult<String> setTemperatureUnit(String request);

    public abstract ApiResult<String> setTemperatureTmp(String request);

    public abstract ApiResult<String> deleteTemperatureTmp(String request);

    public abstract ApiResult<String> deleteTemperatureTime(String request);

    public abstract ApiResult<String> newTemperaturePred(String request);

    public abstract ApiResult<String> updateTemperaturePred(String request);

    public abstract ApiResult<String> setTemperatureTime(String request);

    public abstract ApiResult<String> deleteTemperaturePred(int fNo);

    public abstract ApiResult<String> deleteMultiOrLinkage(int kind, String deviceId, String nodeId);

    public abstract ApiResult<LinkageDevice> loadLinkageDevice(int kind, String deviceId, String nodeId, String houseId);

    public abstract ApiResult<Device> saveDevice(Device device);

    public abstract ApiResult<String> deleteFamily(Class<String> type);

    public abstract ApiResult<Device> listRoomDevices(String houseId, String roomId);

    public abstract ApiResult<MutilControl> loadMutilControl(String deviceId, String nodeId, String houseId);

    /**
     * Stops the same pairing manager that startPairing and connect use.
     */
    public abstract void stopPairing();

    /**
     * 给内部管理器添加设备状态监听器
     * @param listener 设备状态监听器
     */
    public abstract void addListener(DeviceStatusListener listener);

    /**
     * 给内部管理器添加跳闸监听器
     * @param listener 跳闸监听器
     */
    public abstract void addListener(BreakerListener listener);

    /**
     * 给内部管理器添加照明监听器
     * @param listener 照明监听器
     */
    public abstract void addListener(LightListener listener);

    /**
     * 给内部管理器添加升级监听器
     * @param listener 升级监听器
     */
    public abstract void addListener(UpgradeListener listener);

    /**
     * Uses the PairListener given to getInstance when the instance was first built, not one
     * supplied here. That listener may be null.
     */
    public abstract void connect(String token);

    /**
     * 启动设备配对
     * @param ssid 设备SID
     * @param password 设备密码
     * @param timeout 超时时间（毫秒）
     * @param model 配对模型
     * @param listener 进度监听器
     */
    public abstract void startPairing(String ssid, String password, int timeout, PairModel model, ProgressListener listener);

    /**
     * 启动设备配对，超时时间为180秒
     * @param ssid 设备SID
     * @param password 设备密码
     * @param model 配对模型
     * @param listener 进度监听器
     */
    public abstract void startPairing(String ssid, String password, PairModel model, ProgressListener listener);

    /**
     * Switches the control manager on or off. The send and update methods below go to the same
     * manager.
     */
    public abstract void setEnabled(boolean enabled);

    /**
     * The send and update methods return the control manager's boolean result unchanged, with no
     * range check on the int arguments.
     */
    public abstract boolean sendState(int type, int shortNum, int nodeId, int state);

    public abstract boolean sendLight(int type, int shortNum, int nodeId, int action, int dir, int bright);

    public abstract boolean sendRgb(int type, int shortNum, int nodeId, int color, int extra1, int extra2, int extra3);

    public abstract boolean updateStatus(String deviceId, int status);

    public abstract boolean sendReserved(String type, int lightId, int start, int action, int loops, int dir, int bright);

    public abstract ApiResult<String> listTemperatureAlarmHistory(String deviceId);

    public abstract ApiResult<House> loadHouse();

    public abstract ApiResult<String> getSysPred(int fNo);

    public abstract ApiResult<String> deleteRoom(String houseId, String roomId);

    public abstract ApiResult<Linkage> loadLinkage(String deviceId, String nodeId, String houseId);

    /**
     * 给内部管理器移除设备状态监听器
     * @param listener 设备状态监听器
     */
    public abstract void removeListener(DeviceStatusListener listener);

    /**
     * 给内部管理器移除跳闸监听器
     * @param listener 跳闸监听器
     */
    public abstract void removeListener(BreakerListener listener);

    /**
     * 给内部管理器移除照明监听器
     * @param listener 照明监听器
     */
    public abstract void removeListener(LightListener listener);

    /**
     * 给内部管理器移除升级监听器
     * @param listener 升级监听器
     */
    public abstract void removeListener(UpgradeListener listener);

    public abstract boolean changeLight(String request);

    public abstract ApiResult<Device> listDevices();

    public abstract ApiResult<Scene> loadScene(String houseId, String sceneId);

    public abstract boolean runBedScene(String request);

    public abstract ApiResult<DeviceType> loadDeviceTypes();

    public abstract ApiResult<Room> listRooms(String houseId);

    public abstract ApiResult<Device> listSceneDevices(String houseId, String sceneId);

    public abstract ApiResult<String> addFamily();

    public abstract ApiResult<String> addRoom(String request);

    public abstract ApiResult<String> moveDevice(String roomId, String deviceId);

    public abstract ApiResult<String> listTemperaturePred();

    public abstract ApiResult<String> deleteHouse(String houseId);

    public abstract ApiResult<Timer> listSchedules(String deviceId, String nodeId);

    public abstract ApiResult<String> addHouse(String request);

    /**
     * 释放配对管理和内部管理器
     */
    public abstract void release();

    public abstract ApiResult<String> updateHouse(String request);

    public abstract ApiResult<String> updateRoom(String request);

    public abstract ApiResult<Scene> listScenes(String houseId);

    public abstract ApiResult<String> addScene(String request);

    public abstract ApiResult<String> runSceneAction(String sceneId);

    public abstract ApiResult<String> updateScene(String request);

    public abstract ApiResult<String> deleteScene(String sceneId);

    public abstract ApiResult<Device> loadDeviceById(String devId);

    public abstract ApiResult<DeviceType> loadDeviceTypeById(String devId);

    public abstract ApiResult<Device> listUnassignedDevices(String roomId);

    public abstract ApiResult<Device> bindSecDevice(String request);

    public abstract ApiResult<String> updateSecDevice(String request);

    public abstract ApiResult<String> deleteSecDevice(String deviceId);

    public abstract ApiResult<String> addSingleSchedule(String request);

    public abstract ApiResult<String> addSingleScheduleAlt(String request);

    public abstract ApiResult<String> addPeriodSchedule(String request);

    public abstract ApiResult<String> addPeriodScheduleAlt(String request);

    public abstract ApiResult<String> updateSingleSchedule(String request);

    public abstract ApiResult<String> updateSingleScheduleAlt(String request);

    /**
     * Reads the SDK's asset config again and, when it is complete, fetches the cloud's network
     * config in the background, as the first getInstance does.
     */
    public abstract void initialize();

    /**
     * The app key sent with every request from now on.
     */
    public abstract void setAppKey(String appKey);

    /**
     * Off: only warnings and errors are logged.
     */
    public abstract void setDebugMode(boolean debug);

    /**
     * Remembers the device the app works on (null forgets it).
     */
    public abstract void setCurrentDevice(String deviceId);

    /**
     * Remembers the class the app starts with.
     */
    public abstract void setLaunchClass(Class<?> launchClass);

    /**
     * The country sent with every request from now on, instead of the locale's.
     */
    public abstract void setRegion(String region);

    /**
     * The timeout in ms of startPairing without one (180 s until set).
     */
    public abstract void setPairTimeout(int timeout);

    /**
     * The MQTT keep-alive in seconds, from the next connect on.
     */
    public abstract void setHeartbeatInterval(int seconds);

    /**
     * Drops the MQTT connection; setEnabled connects it again.
     */
    public abstract void disconnect();

    /**
     * Logs in with the account and password, then connects with the token of the reply.
     */
    public abstract ApiResult<User> login(String account, String password);

    /**
     * A new token for the session; the MQTT connection is made again under it.
     */
    public abstract ApiResult<User> refreshToken();

    /**
     * Switches every node of the device off and drops its settings.
     */
    public abstract boolean resetDevice(String deviceId);

    /**
     * A device is its own gateway to the cloud: it reconnects and reports online.
     */
    public abstract boolean restartGateway(String deviceId);

    public abstract boolean setBreakerTimer(int type, int shortNum, int nodeId, int hour, int minute, int action, int week);

    public abstract boolean setBreakerParameters(int type, int shortNum, int nodeId, int maxCurrent, int maxVoltage, int maxPower);

    public abstract ApiResult<Timer> queryTimerDetail(String timerId);

    public abstract ApiResult<House> queryHomeDetail(String houseId);

    /**
     * Adds the account (mobile or user id) to the family that owns the house.
     */
    public abstract ApiResult<String> addHomeMember(String houseId, String account);

    public abstract ApiResult<String> shareDevice(String deviceId, String account);

    /**
     * The shares of the device, as the JSON array text of the reply.
     */
    public abstract ApiResult<String> queryShareList(String deviceId);

    public abstract ApiResult<String> cancelShare(String shareId);

    /**
     * The family's messages of the type (all when empty), as JSON array text.
     */
    public abstract ApiResult<String> queryMessageList(String type);

    public abstract ApiResult<String> deleteMessage(String messageId);

    /**
     * Clears the device's temperature alarm history.
     */
    public abstract ApiResult<String> deleteAlarm(String deviceId);

    /**
     * What was done to the device through the cloud, as JSON array text.
     */
    public abstract ApiResult<String> queryLogList(String deviceId);

    public abstract ApiResult<LoadSumMonth> queryYearPower(String deviceId);

    public abstract ApiResult<String> queryLeakageRecord(String deviceId);

    /**
     * Uploads a log file; returns the first line of the reply, as uploadFile does.
     */
    public abstract String uploadLog(String path);

    /**
     * The family's uploads of the type ("log"), as JSON array text.
     */
    public abstract ApiResult<String> queryFeedbackList(String type);
}
