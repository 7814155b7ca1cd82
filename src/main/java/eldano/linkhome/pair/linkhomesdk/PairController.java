/*
 * Implements all six SDK listener interfaces on one object, and in startPairing drives a
 * HomeService instance through its API in one fixed, straight-line order. Every call goes through
 * the single reference fetched by context, and every callback body is empty, so no event that
 * reaches this controller changes anything. The object registers itself for four listener types
 * and later removes the same four, so it receives events only between those two points of the
 * sequence.
 */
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
    /**
     * Holds no state; every piece of SDK state lives behind HomeService.
     */
    public PairController()
    {

    }

    /**
     * Package-private and called once from SDKMainActivity.onCreate on the main thread; the
     * Context is only passed on to HomeService.getInstance.
     */
    void startPairing(Context context)
    {
        // The first lookup also hands this controller to HomeService; its return value is dropped,
        // and the instance is fetched again by context alone on the next line.
        HomeService.getInstance(context,this);
        HomeService linkHomeSDK = HomeService.getInstance(context);
        // initialize and setAppKey come before connect and pairing, so the SDK is set up before
        // any session or device work is asked of it.
        linkHomeSDK.initialize();
        linkHomeSDK.setAppKey("YOUR_APP_KEY");
        linkHomeSDK.connect("");
        // Two pairing overloads run back to back: this one passes a null listener, the next passes
        // 100 and this controller, so only the second can report to onPaired, onStatus or onError
        // here.
        linkHomeSDK.startPairing("","",PairModel.CIRCLE,null);
        linkHomeSDK.startPairing("","",100,PairModel.CIRCLE,this);
        // The explicit cast chooses which listener type this object is registered under, since it
        // implements all of them.
        linkHomeSDK.addListener((DeviceStatusListener) this);
        linkHomeSDK.addListener((UpgradeListener) this);
        linkHomeSDK.addListener((LightListener) this);
        linkHomeSDK.stopPairing();
        linkHomeSDK.bindSecDevice("");
        linkHomeSDK.setBreakerTimer(1,2,1,33,22,1,44);
        linkHomeSDK.sendLight(11,2,22,1,1,11);
        linkHomeSDK.setDebugMode(true);
        linkHomeSDK.deleteSecDevice("");
        linkHomeSDK.deleteSecDevice("");
        linkHomeSDK.loadDeviceById("");
        linkHomeSDK.loadDeviceById("");
        linkHomeSDK.checkRomVersion("");
        linkHomeSDK.setCurrentDevice(null);
        linkHomeSDK.upgradeFirmware("");
        linkHomeSDK.updateStatus("",1);
        linkHomeSDK.updateStatus("",0);
        linkHomeSDK.resetDevice("");
        linkHomeSDK.updateDeviceTitle("{\"deviceId\":\"\",\"devices\":[{\"nodeId\":\"1\",\"title\":\"\"}]}");
        linkHomeSDK.loadDeviceById("");
        linkHomeSDK.updateStatus("",1);
        linkHomeSDK.updateStatus("",0);
        linkHomeSDK.loadDeviceById("");
        linkHomeSDK.updateRoom("{\"_id\":\"\",\"title\":\"\"}");
        linkHomeSDK.updateDeviceTitle("{\"deviceId\":\"\",\"devices\":[{\"nodeId\":\"1\",\"title\":\"\"}]}");
        linkHomeSDK.addPeriodSchedule("{\"type\":1,\"deviceId\":\"\",\"time\":\"\"}");
        linkHomeSDK.loadDailyLoadSum("");
        linkHomeSDK.refreshToken();
        linkHomeSDK.updatePeriodSchedule("{\"type\":1,\"_id\":\"\",\"deviceId\":\"\",\"time\":\"\"}");
        linkHomeSDK.login("","");
        linkHomeSDK.moveDevice("","");
        linkHomeSDK.listRooms("");
        linkHomeSDK.deleteRoom("","");
        linkHomeSDK.listScenes("");
        linkHomeSDK.listDevices();
        linkHomeSDK.setLaunchClass(String.class);
        linkHomeSDK.runSceneAction("");
        linkHomeSDK.deleteScene("");
        linkHomeSDK.listSchedules("",null);
        linkHomeSDK.deleteSchedule("");
        linkHomeSDK.queryTimerDetail("");
        linkHomeSDK.setEnabled(false);
        linkHomeSDK.loadHouse();
        linkHomeSDK.deleteHouse("");
        linkHomeSDK.disconnect();
        linkHomeSDK.changeLight("{\"deviceId\":\"\",\"brightness\":1}");
        linkHomeSDK.sendRgb(1,2,1,1,0,0,0);
        linkHomeSDK.setRegion("1");
        linkHomeSDK.setBreakerParameters(1,1,1,1,1,1);
        // BreakerListener is registered much later than the other three, so breaker events sent
        // before this point do not reach onBreakerStatus.
        linkHomeSDK.addListener((BreakerListener) this);
        linkHomeSDK.queryHomeDetail("");
        linkHomeSDK.shareDevice("","");
        linkHomeSDK.listFamilyMembers("");
        linkHomeSDK.deleteOtherFamilyMember("");
        linkHomeSDK.queryMessageList("");
        linkHomeSDK.deleteMessage("");
        linkHomeSDK.updateHouse("{\"_id\":\"\",\"title\":\"\"}");
        linkHomeSDK.listTemperatureAlarmHistory("");
        linkHomeSDK.deleteAlarm("");
        linkHomeSDK.queryLogList("");
        linkHomeSDK.loadDailyLoadSum("");
        linkHomeSDK.loadMonthDayLoadSum("");
        linkHomeSDK.loadMonthLoadSum("");
        linkHomeSDK.queryYearPower("");
        linkHomeSDK.queryLeakageRecord("");
        linkHomeSDK.addHomeMember("","");
        // Each removal uses the same cast as its addListener call, undoing the four registrations
        // one by one.
        linkHomeSDK.removeListener((DeviceStatusListener) this);
        linkHomeSDK.removeListener((BreakerListener) this);
        linkHomeSDK.removeListener((LightListener) this);
        linkHomeSDK.removeListener((UpgradeListener) this);
        linkHomeSDK.checkRomVersion("");
        linkHomeSDK.checkRomVersion("");
        linkHomeSDK.listDevices();
        linkHomeSDK.deleteSecDevice("");
        linkHomeSDK.loadDeviceById("");
        linkHomeSDK.restartGateway("");
        linkHomeSDK.setPairTimeout(1);
        linkHomeSDK.release();
        linkHomeSDK.queryShareList("");
        linkHomeSDK.cancelShare("");
        linkHomeSDK.setHeartbeatInterval(1);
        linkHomeSDK.queryFeedbackList("");
        linkHomeSDK.uploadLog("");
    }

    /**
     * Every callback from here to the end of the class is empty, so the arguments each one
     * receives are not read or stored.
     */
    @Override public void onStatus(int progress)
    {

    }

    @Override public void onError(int code, String message)
    {

    }

    @Override public void onDeviceStatus(String s, int errorCode, int errorType)
    {

    }

    @Override public void onPaired(DeviceInfo deviceInfo)
    {

    }

    @Override
    public void onDeviceStatusWithNode(String deviceCode, int line, int type, int status, int onlineStatus) {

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
