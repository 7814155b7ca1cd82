package eldano.linkhome.pair.smartlink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.OnSmartLinkListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocking pairing call. pairDevices returns when the expected number of modules has been added,
 * when onTimeOut runs, or when the start calls throw.
 */
public class SmartLinkPairer implements OnSmartLinkListener {
	protected volatile com.hiflying.smartlink.ISmartLinker smartLink;
	private int chipVersion = 7;
	private int expectedCount = 1;
	private boolean running = false;
	private List<SmartLinkedModule> modules = new ArrayList<SmartLinkedModule>();
	private int timeout = 1000 * 30;
	private Context context;
	private String ssid;
	private String password;

	public SmartLinkPairer(int chipVersion, Context context, String password, String ssid) {
		this.chipVersion = chipVersion;
		this.context = context;
		this.password = password;
        this.ssid = ssid;

		// smartLink is created later on the main looper, so the constructor returns before it
		// exists. Chip version 7 picks the v7 package; any other value picks v3.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (SmartLinkPairer.this.chipVersion == 7) {
					smartLink = com.hiflying.smartlink.v7.MulticastSmartLinker.getInstance();
				} else {
					smartLink = com.hiflying.smartlink.v3.SnifferSmartLinker.getInstance();
				}
			}
		};
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onCompleted() {
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void onLinked(SmartLinkedModule module) {
		if (module != null){
            modules.add(module);
        }

		// Compared with ==, so a count of zero or less never ends the wait here. A null module is
		// not counted.
		if (modules.size() == expectedCount) {
			running = false;
		}
	}

	public List<SmartLinkedModule> pairDevices(int count){
		this.expectedCount = count;
		running = true;
		modules.clear();

		try {
			// Waits, 100 ms at a time, until the main looper has created smartLink. If the calls
			// below throw, the exception is caught and an empty list is returned.
			while (smartLink == null) {
				Thread.sleep(100);
			}
            smartLink.setTimeoutPeriod(timeout);
            smartLink.setOnSmartLinkListener(this);
			smartLink.start(context, password, ssid);
		} catch (Exception e) {
			e.printStackTrace();
			running = false;
		}

		// Polls every 100 ms on the calling thread. Calling pairDevices on the main thread keeps
		// the handler above from running, so the wait for smartLink never ends.
		while (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Returns the internal list itself; the next pairDevices call clears it.
		return modules;
	}

	@Override
	public void onTimeOut() {
		running = false;
	}

	public void cancel() {
		if (running) {
			smartLink.stop();
		}
	}
}
