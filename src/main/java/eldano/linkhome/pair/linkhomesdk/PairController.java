package eldano.linkhome.pair.linkhomesdk;

import android.content.Context;

import eldano.linkhome.HomeService;
import eldano.linkhome.pair.control.BreakerListener;
import eldano.linkhome.pair.control.DeviceStatusListener;
import eldano.linkhome.pair.control.LightListener;
import eldano.linkhome.pair.control.UpgradeListener;
import eldano.linkhome.pair.link.DeviceInfo;
import eldano.linkhome.pair.link.PairListener;
import eldano.linkhome.pair.link.PairModel;
import eldano.linkhome.pair.link.ProgressListener;

public class PairController implements DeviceStatusListener, BreakerListener, LightListener, UpgradeListener, PairListener, ProgressListener
{
    public PairController()
    {

    }

    void startPairing(Context context)
    {
        HomeService.init(context,this);
        HomeService linkHomeSDK = HomeService.getInstance(context);
        linkHomeSDK.initialize();
        linkHomeSDK.setAppKey("YOUR_APP_KEY");
        linkHomeSDK.setUserToken("");
        linkHomeSDK.startPairing("","",PairModel.CIRCLE,null);
        linkHomeSDK.startPairingWithTimeout("","",100,PairModel.CIRCLE,this);
        linkHomeSDK.addDeviceStatusListener(this);
        linkHomeSDK.addUpgradeListener(this);
        linkHomeSDK.addLightListener(this);
        linkHomeSDK.stopPairing();
        linkHomeSDK.bindDevice("");
        linkHomeSDK.setBreakerTimer(1,2,1,33,22,1,44);
        linkHomeSDK.setLightScene(null,11,2,22,1,1,11);
        linkHomeSDK.setDebugMode(true);
        linkHomeSDK.unbindDevice("");
        linkHomeSDK.deleteDevice("");
        linkHomeSDK.queryDeviceInfo("");
        linkHomeSDK.queryDeviceStatus("");
        linkHomeSDK.queryDeviceVersion("");
        linkHomeSDK.setCurrentDevice(null);
        linkHomeSDK.upgradeDevice("");
        linkHomeSDK.turnOnDevice("");
        linkHomeSDK.turnOffDevice("");
        linkHomeSDK.resetDevice("");
        linkHomeSDK.renameDeviceLine("","1","");
        linkHomeSDK.queryLightStatus("");
        linkHomeSDK.turnOnLight("");
        linkHomeSDK.turnOffLight("");
        linkHomeSDK.queryBreakerStatus("");
        linkHomeSDK.renameRoom("","");
        linkHomeSDK.renameLight("","1","");
        linkHomeSDK.addTimer(1,"","");
        linkHomeSDK.queryBreakerPower("");
        linkHomeSDK.refreshToken();
        linkHomeSDK.updateTimer(1,"","","");
        linkHomeSDK.login("","");
        linkHomeSDK.moveDeviceToRoom("","");
        linkHomeSDK.queryRoomList("");
        linkHomeSDK.deleteRoom("");
        linkHomeSDK.querySceneList("");
        linkHomeSDK.queryAllDeviceStatus();
        linkHomeSDK.setLaunchClass(String.class);
        linkHomeSDK.executeScene("");
        linkHomeSDK.deleteScene("");
        linkHomeSDK.queryTimerList("");
        linkHomeSDK.deleteTimer("");
        linkHomeSDK.queryTimerDetail("");
        linkHomeSDK.connect();
        linkHomeSDK.queryHomeList("");
        linkHomeSDK.deleteHome("");
        linkHomeSDK.disconnect();
        linkHomeSDK.setLightBrightness("",1);
        linkHomeSDK.setLightRgb(1,2,1,1);
        linkHomeSDK.setRegion("1");
        linkHomeSDK.setBreakerParameters(1,1,1,1,1,1);
        linkHomeSDK.addBreakerListener(this);
        linkHomeSDK.queryHomeDetail("");
        linkHomeSDK.shareDevice("","");
        linkHomeSDK.queryMemberList("");
        linkHomeSDK.deleteMember("");
        linkHomeSDK.queryMessageList("");
        linkHomeSDK.deleteMessage("");
        linkHomeSDK.renameHome("","");
        linkHomeSDK.queryAlarmList("");
        linkHomeSDK.deleteAlarm("");
        linkHomeSDK.queryLogList("");
        linkHomeSDK.queryPowerStatistics("");
        linkHomeSDK.queryDayPower("");
        linkHomeSDK.queryMonthPower("");
        linkHomeSDK.queryYearPower("");
        linkHomeSDK.queryLeakageRecord("");
        linkHomeSDK.addHomeMember("","");
        linkHomeSDK.removeDeviceStatusListener(this);
        linkHomeSDK.removeBreakerListener(this);
        linkHomeSDK.removeLightListener(this);
        linkHomeSDK.removeUpgradeListener(this);
        linkHomeSDK.queryFirmwareInfo("");
        linkHomeSDK.checkFirmwareUpdate("");
        linkHomeSDK.queryGatewayList("");
        linkHomeSDK.deleteGateway("");
        linkHomeSDK.queryGatewayStatus("");
        linkHomeSDK.restartGateway("");
        linkHomeSDK.setPairTimeout(1);
        linkHomeSDK.release();
        linkHomeSDK.queryShareList("");
        linkHomeSDK.cancelShare("");
        linkHomeSDK.setHeartbeatInterval(1);
        linkHomeSDK.queryFeedbackList("");
        linkHomeSDK.uploadLog("");
    }

    @Override public void onProgress(int progress)
    {

    }

    @Override public void onStatus(int code, String message)
    {

    }

    @Override public void onError(String s, int errorCode, int errorType)
    {

    }

    @Override public void onPaired(DeviceInfo deviceInfo)
    {

    }

    @Override
    public void onDeviceStatus(String deviceCode, int line, int type, int status, int onlineStatus) {

    }

    @Override public void onLightStatus(String eDevice, int line, int roadNum, int progress, int[] rgb)
    {

    }

    @Override public void onBreakerStatus(String eDevice, int line, int onlineStatus)
    {

    }

    @Override public void onUpgradeResult(String eDevice, boolean updateTag)
    {

    }

    @Override public void onMessage(String msg)
    {

    }

    @Override public void onFailure(int msgCode, String msg)
    {

    }
}
