package mp.payment;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import mp.Analytics;
import mp.billing.Log2;
import mp.billing.LocalizedStrings;
import mp.billing.PaymentException;
import mp.billing.ServiceXmlParser;
import mp.billing.StringPair;

/**
 * Loads ServiceInfo from a per-service XML file. A lock file in app storage stops further attempts
 * once loading has failed.
 */
public final class OfflineServiceLoader {

	private final static String LOCK_FILE_SUFFIX = ".lock";

	private final Context context;

	private final String serviceId;

	private final String key;
	
	/** If this file exists then big XML loading must be skipped. */
	private final File lockFile;
	
	public OfflineServiceLoader(final Context context, final String serviceId,
			final String key) {
		this.context = context;
		this.serviceId = serviceId;
		this.key = key;
		// For service id "abc" this is "abc.lock" in the app's files directory.
		this.lockFile = context.getFileStreamPath(serviceId + LOCK_FILE_SUFFIX);
	}

	/**
	 * Loads information about service using big XML file.
	 * 
	 * @return the service information, or null if big XML loading is locked
	 * @throws PaymentException
	 *  	if big XML is not available or cannot be parsed.
	 */
	public ServiceInfo loadService(final StringPair simInfo)
			throws PaymentException {
		ServiceInfo serviceInfo = null;
		InputStream in = null;
		try {

			// Lock file check
			if (lockFile.exists()) {
				// Null here means "locked", which is distinct from the exceptions thrown below.
				return serviceInfo;
			}

			// Loading XML
			in = openXml();

			// Processing XML

			if (in != null) {
				final ServiceXmlParser parser = new ServiceXmlParser(serviceId, key,
						simInfo);
				serviceInfo = parser.parse(in);
				Log2.info("got ServiceInfo from big XML.");
				return serviceInfo;
			} else {
				// A missing XML is retryable with code 4, so the catch below creates the lock.
				throw new PaymentException(true, 4,
						"Big XML not available", false);
			}
		} catch (PaymentException e) {
			// Locking when retryable
			if (e.retryable) {
				// A non-retryable PaymentException is rethrown without locking.
				lock();
			}
			throw e;
		} catch (Exception e) {
			// Locking when failed
			lock();
			// Any other failure locks and is replaced by a non-retryable exception with code -1.
			throw new PaymentException(false, -1, "Unknown error while offline xml parsing occured.");
		} finally {
			closeQuietly(in);
		}
	}

	private InputStream openXml() {

		// First trying to get file from the base path
		final String path = (LocalizedStrings.getBasePath() + "xml/" + serviceId + ".xml");
		// The base path is tried first, then the app assets. Null is returned if neither opens.
		InputStream in = LocalizedStrings.openStream(context, path);

		if (in == null) {

			// Otherwise trying to get file from default assets folder
			try {
				in = context.getAssets().open(serviceId + ".xml");
			} catch (Exception e) {
			}
		}

		// Returning input stream
		return in;
	}

	/**
	 * Creates new lock file in storage
	 * @return
	 * 		true if successful
	 * 		false otherwise
	 */
	public boolean lock() {
		// The event is logged even when the file cannot be created.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("service id", serviceId);
		Analytics.log("Big XML locked", params);
		try {
			// The return value of createNewFile() is ignored, so an existing lock file still gives
			// true.
			lockFile.createNewFile();
			return true;
		} catch (Exception e) {
			Log2.warn("Unexpected exception:", e);
		}
		return false;
	}

	private static void closeQuietly(final InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				Log2.debug("Error while closing input stream.", e);
			}
		}
	}

}
