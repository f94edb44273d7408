package emp.hbu.daka;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Expansion-file downloader service. It supplies the key and salt the downloader library asks for.
 */
public class GDownloaderService extends DownloaderService {

    // You must use the public key belonging to your publisher account
    // the Base64 encoded public key should be generated from the accounts public key
    public static final String BASE64_PUBLIC_KEY="BASE64_PUBLIC_KEY_PLACEHOLDER";
	
	// You should also modify this salt
	public static final byte[] SALT = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
	};

    @Override
    public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
	
	@Override
	public byte[] getSALT() {
		return SALT;
	}
	
	/**
	 * Must name GAlarmReceiver, the receiver that restarts this service from alarms.
	 */
	@Override
	public String getAlarmReceiverClassName() {
		return GAlarmReceiver.class.getName();
	}
}
