/*
 * Thin facade over ApiClient: each public method forwards its arguments to one ApiClient call and
 * adds the Class object that matches the type parameter of the ApiResult it returns. Most calls
 * pass a request string built by the caller straight through, while the rest take ids, an int or
 * nothing. One ApiClient is created from the Context in the constructor and used by every call,
 * and it is the only state an instance holds. saveDevice is the one method that assembles its own
 * request, and uploadFile and uploadLog return a plain String rather than an ApiResult.
 */
package eldano.linkhome.api;

import android.content.Context;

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

import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.util.HomeUtils;
import eldano.linkhome.pair.util.VersionInfo;

import org.json.JSONObject;

public class ServerApi {
    /**
     * Assigned once in the constructor; saveDevice also reads its context field directly to get
     * the app version and GPS data.
     */
    private ApiClient apiClient=null;
    /**
     * The Context given here reaches ApiClient, and saveDevice later reads it back through
     * apiClient.context.
     */
    public ServerApi(Context context) {
        apiClient = new ApiClient(context);
    }
    /**
     * The params string is forwarded unchanged, so the caller must already have built the request
     * body that ApiClient expects.
     */
    public ApiResult<String> deleteDeviceDelay(String params){
        return apiClient.deleteDeviceDelay(params, String.class);
    }
    public ApiResult<String> setDeviceDelay(String params){
        return apiClient.setDeviceDelay(params, String.class);
    }
    /**
     * Typed as Version, while checkAppVersion below returns its response as a String.
     */
    public ApiResult<Version> checkRomVersion(String params){
        return apiClient.checkRomVersion(params, Version.class);
    }
    public ApiResult<String> upgradeFirmware(String params){
        return apiClient.upgradeFirmware(params, String.class);
    }
    public ApiResult<String> updateDeviceTitle(String params){
        return apiClient.updateDeviceTitle(params, String.class);
    }
    /**
     * The wrapper names differ from the ApiClient names: daily maps to getLoadSum, monthly to
     * getLoadMonthSum and month-day to getLoadMonthDay.
     */
    public ApiResult<LoadSum> loadDailyLoadSum(String params){
        return apiClient.getLoadSum(params, LoadSum.class);
    }
    public ApiResult<LoadSumMonth> loadMonthLoadSum(String params){
        return apiClient.getLoadMonthSum(params, LoadSumMonth.class);
    }
    public ApiResult<LoadSumMonthDay> loadMonthDayLoadSum(String params){
        return apiClient.getLoadMonthDay(params, LoadSumMonthDay.class);
    }
    public ApiResult<String> changeLightBedSceneTitle(String params){
        return apiClient.changeLightBedSceneTitle(params, String.class);
    }

    public ApiResult<String> saveMultiControl(String params){
        return apiClient.saveMultiControl(params, String.class);
    }

    public ApiResult<String> saveLinkage(String params){
        return apiClient.saveLinkage(params, String.class);
    }

    public ApiResult<String> joinFamily(String params){
        return apiClient.joinFamily(params, String.class);
    }

    /**
     * Forwards to listFamily and returns each member as a User.
     */
    public ApiResult<User> listFamilyMembers(String params){
        return apiClient.listFamily(params, User.class);
    }

    public ApiResult<String> deleteOtherFamilyMember(String params){
        return apiClient.deleteOtherFamilyMember(params, String.class);
    }

    public ApiResult<String> checkAppVersion(String params){
        return apiClient.checkAppVersion(params, String.class);
    }

    /**
     * Returns the String from ApiClient directly, with no ApiResult wrapper and no class token.
     */
    public String  uploadFile(String params){
        return apiClient.uploadFile(params);
    }

    public ApiResult<String> setTemperatureUnit(String params){
        return apiClient.setTemperatureUnit(params, String.class);
    }

    public ApiResult<String> setTemperatureTmp(String params){
        return apiClient.setTemperatureTmp(params, String.class);
    }

    public ApiResult<String> deleteTemperatureTmp(String params){
        return apiClient.deleteTemperatureTmp(params, String.class);
    }

    public ApiResult<String> deleteTemperatureTime(String params){
        return apiClient.deleteTemperatureTime(params, String.class);
    }

    public ApiResult<String> newTemperaturePred(String params){
        return apiClient.newTemperaturePred(params, String.class);
    }

    public ApiResult<String> updateTemperaturePred(String params){
        return apiClient.updateTemperaturePred(params, String.class);
    }

    public ApiResult<String> setTemperatureTime(String params){
        return apiClient.setTemperatureTime(params, String.class);
    }

    /**
     * The third argument is fixed at false here, so callers of this wrapper cannot choose its
     * value; listTemperaturePred does the same.
     */
    public ApiResult<String> listTemperatureAlarmHistory(String params){
        return apiClient.listTemperatureAlarmHistory(params, String.class,false);
    }

    /**
     * Takes no arguments, unlike getHouse, which loads one house by id.
     */
    public ApiResult<House> loadHouse(){
        return apiClient.listHouses(House.class);
    }

    public ApiResult<String> getSysPred(int fNo){
        return apiClient.getSysPred(fNo, String.class);
    }

    /**
     * kind, deviceId and nodeId are forwarded unchanged, so the caller decides which kind of entry
     * is deleted.
     */
    public ApiResult<String> deleteMultiOrLinkage(int kind,String deviceId,String nodeId){
        return apiClient.deleteMultiOrLinkage(kind,deviceId,nodeId,String.class);
    }

    /**
     * Forwards to getPeerList and returns the peers as LinkageDevice items.
     */
    public ApiResult<LinkageDevice> loadLinkageDevice(int kind,String deviceId,String nodeId,String houseId){
        return apiClient.getPeerList(kind,deviceId,nodeId,houseId,LinkageDevice.class);
    }

    /**
     * Serialises the device, adds the app version and GPS coordinates, and sends the result
     * through the same bindSecDevice call that the String overload below uses.
     */
    public ApiResult<Device> saveDevice(Device device){
        try {
            // HomeUtils.toJson output is parsed back into a JSONObject so extra keys can be added;
            // if the text is not a JSON object, the JSONException is caught below.
            JSONObject obj = new JSONObject(HomeUtils.toJson(device));
            obj.put("ver", VersionInfo.getVersionName(apiClient.context));
            // getGpsInfo is called once per coordinate, with index 0 giving "lat" and index 1
            // giving "lon"; an array shorter than two elements throws, and that exception is
            // caught below.
            obj.put("lat", NetConfigStore.getGpsInfo(apiClient.context)[0]);
            obj.put("lon", NetConfigStore.getGpsInfo(apiClient.context)[1]);
           return apiClient.bindSecDevice(obj.toString(), Device.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        // On failure the caller gets a new ApiResult from its no-argument constructor rather than
        // an exception.
        return new ApiResult<Device>();
    }
    public ApiResult<Room> listRooms(String params){
        return apiClient.listRooms(params, Room.class);
    }
    /**
     * Both ids are forwarded so ApiClient can scope the device list to one room of one house.
     */
    public ApiResult<Device> listRoomDevices(String houseId,String roomId){
        return apiClient.listRoomDevices(houseId,roomId, Device.class);
    }
    /**
     * Forwards to getMultiCtl; the Mutil spelling is kept to match the model class.
     */
    public ApiResult<MutilControl> loadMutilControl(String deviceId,String nodeId,String houseId){
        return apiClient.getMultiCtl(deviceId, nodeId,houseId, MutilControl.class);
    }

    public ApiResult<Device> listDevices(){
        return apiClient.listDevices(Device.class);
    }

    public ApiResult<String> addRoom(String request){
        return apiClient.addRoom(request,String.class);
    }

    public ApiResult<String> deleteRoom(String houseId,String roomId){
        return apiClient.deleteRoom(houseId,roomId,String.class);
    }

    public ApiResult<Linkage> loadLinkage(String deviceId,String nodeId,String houseId){
        // The type is fixed at 1 here. In deleteMultiOrLinkage the caller supplies it.
        return apiClient.getMultiOrLinkage(1,deviceId,nodeId,houseId,Linkage.class);
    }

    /**
     * Deletes by the int fNo, while newTemperaturePred and updateTemperaturePred take a params
     * string.
     */
    public ApiResult<String> deleteTemperaturePred(int fNo){
        return apiClient.deleteTemperaturePred(fNo,String.class);
    }

    /**
     * Forwards to listDeviceModels and returns each model as a DeviceType.
     */
    public ApiResult<DeviceType> loadDeviceTypes(){
        return apiClient.listDeviceModels(DeviceType.class);
    }

    public ApiResult<String> deleteHouse(String id){
        return apiClient.deleteHouse(id,String.class);
    }

    public ApiResult<Scene> loadScene(String houseId,String sceneId){
        return apiClient.getScene(houseId,sceneId, Scene.class);
    }
    /**
     * Takes no arguments, so any identifying data must come from inside ApiClient.
     */
    public ApiResult<String> addFamily(){
        return apiClient.addFamily(String.class);
    }

    public ApiResult<String> addHouse(String request){
        return apiClient.addHouse(request,String.class);
    }

    public ApiResult<Device> listSceneDevices(String houseId,String sceneId){
        return apiClient.listSceneDevices(houseId,sceneId, Device.class);
    }

    public ApiResult<String> deleteFamily(){
        return apiClient.deleteFamily(String.class);
    }

    public ApiResult<String> updateHouse(String request){
        return apiClient.updateHouse(request,String.class);
    }

    public ApiResult<String> moveDevice(String roomId,String deviceId){
        return apiClient.moveDevice(roomId,deviceId,String.class);
    }


    public ApiResult<String> listTemperaturePred(){
        return apiClient.listTemperaturePred(String.class,false);
    }

    public ApiResult<String> updateRoom(String request){
        return apiClient.updateRoom(request,String.class);
    }




    /**
     * Schedules come back as Timer objects, the same type that getSchedule uses for a single
     * entry.
     */
    public ApiResult<Timer> listSchedules(String deviceId,String nodeId){
        return apiClient.listSchedules(deviceId,nodeId, Timer.class);
    }

    public ApiResult<Scene> listScenes(String id){
        return apiClient.listScenes(id, Scene.class);
    }

    public ApiResult<String> addScene(String params){
        return apiClient.addScene(params,String.class);
    }

    public ApiResult<String> runSceneAction(String params){
        return apiClient.runSceneAction(params,String.class);
    }

    public ApiResult<String> updateScene(String params){
        return apiClient.updateScene(params,String.class);
    }

    public ApiResult<String> deleteScene(String params){
        return apiClient.deleteScene(params,String.class);
    }
    /**
     * Forwards to getDevice with the id unchanged.
     */
    public ApiResult<Device> loadDeviceById(String id){
        return apiClient.getDevice(id, Device.class);
    }

    /**
     * The id is passed as the product code to getModelByPcode.
     */
    public ApiResult<DeviceType> loadDeviceTypeById(String id){
        return apiClient.getModelByPcode(id, DeviceType.class);
    }

    public ApiResult<Device> listUnassignedDevices(String params){
        return apiClient.listUnassignedDevices(params, Device.class);
    }

    /**
     * Sends the caller's string as-is, without the ver, lat and lon fields that saveDevice adds.
     */
    public ApiResult<Device> bindSecDevice(String params){
        return apiClient.bindSecDevice(params, Device.class);
    }

    public ApiResult<String> updateSecDevice(String params){
        return apiClient.updateSecDevice(params, String.class);
    }

    public ApiResult<String> deleteSecDevice(String params){
        return apiClient.deleteSecDevice(params, String.class);
    }

    /**
     * Each schedule wrapper from here on has an Alt twin, and each one forwards to the ApiClient
     * method of the same name.
     */
    public ApiResult<String> addSingleSchedule(String params){
        return apiClient.addSingleSchedule(params, String.class);
    }

    public ApiResult<String> addSingleScheduleAlt(String params){
        return apiClient.addSingleScheduleAlt(params, String.class);
    }

    public ApiResult<String> addPeriodSchedule(String params){
        return apiClient.addPeriodSchedule(params, String.class);
    }

    public ApiResult<String> addPeriodScheduleAlt(String params){
        return apiClient.addPeriodScheduleAlt(params, String.class);
    }

    public ApiResult<String> updateSingleSchedule(String params){
        return apiClient.updateSingleSchedule(params, String.class);
    }

    public ApiResult<String> updateSingleScheduleAlt(String params){
        return apiClient.updateSingleScheduleAlt(params, String.class);
    }

    public ApiResult<String> updatePeriodSchedule(String params){
        return apiClient.updatePeriodSchedule(params, String.class);
    }


    public ApiResult<String> updatePeriodScheduleAlt(String params){
        return apiClient.updatePeriodScheduleAlt(params, String.class);
    }

    public ApiResult<String> deleteSchedule(String params){
        return apiClient.deleteSchedule(params, String.class);
    }

    /**
     * Credentials are forwarded unchanged, and the reply is typed as User.
     */
    public ApiResult<User> login(String account, String password){
        return apiClient.login(account, password, User.class);
    }

    /**
     * Takes no arguments, and returns a User like login does.
     */
    public ApiResult<User> refreshToken(){
        return apiClient.refreshToken(User.class);
    }

    public ApiResult<Timer> getSchedule(String id){
        return apiClient.getSchedule(id, Timer.class);
    }

    public ApiResult<House> getHouse(String id){
        return apiClient.getHouse(id, House.class);
    }

    public ApiResult<String> addFamilyMember(String houseId, String account){
        return apiClient.addFamilyMember(houseId, account, String.class);
    }

    public ApiResult<String> shareDevice(String deviceId, String account){
        return apiClient.shareDevice(deviceId, account, String.class);
    }

    public ApiResult<String> listShares(String deviceId){
        return apiClient.listShares(deviceId, String.class);
    }

    public ApiResult<String> deleteShare(String id){
        return apiClient.deleteShare(id, String.class);
    }

    public ApiResult<String> listMessages(String type){
        return apiClient.listMessages(type, String.class);
    }

    public ApiResult<String> deleteMessage(String id){
        return apiClient.deleteMessage(id, String.class);
    }

    /**
     * The wrapper name is shorter than its target: it forwards to deleteTemperatureAlarms.
     */
    public ApiResult<String> deleteAlarms(String deviceId){
        return apiClient.deleteTemperatureAlarms(deviceId, String.class);
    }

    public ApiResult<String> listDeviceLogs(String deviceId){
        return apiClient.listDeviceLogs(deviceId, String.class);
    }

    /**
     * Yearly sums reuse LoadSumMonth, the same type the monthly call returns.
     */
    public ApiResult<LoadSumMonth> loadYearLoadSum(String deviceId){
        return apiClient.getLoadYearSum(deviceId, LoadSumMonth.class);
    }

    public ApiResult<String> listLeakages(String deviceId){
        return apiClient.listLeakages(deviceId, String.class);
    }

    /**
     * Like uploadFile, this returns ApiClient's String directly without an ApiResult wrapper.
     */
    public String uploadLog(String path){
        return apiClient.uploadLog(path);
    }

    public ApiResult<String> listFeedback(String type){
        return apiClient.listFeedback(type, String.class);
    }
}
