package mp.billing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mp.payment.ServiceInfo;

/**
 * Reads an offline service file: one service definition (as the server sends it) per network,
 * <pre>&lt;offline_services&gt;&lt;sim mcc=".." mnc=".."&gt;&lt;mobile_inapp_response ...&gt;..&lt;/sim&gt;...&lt;/offline_services&gt;</pre>
 * and gives the one for the SIM's network (mcc="*" matches any).
 */
public final class ServiceXmlParser {
	/**
	 * Attributes must be double-quoted, with mcc before mnc. The lazy body stops at the first
	 * </sim>.
	 */
	private static final Pattern SIM = Pattern.compile("<sim\\s+mcc=\"([^\"]*)\"\\s+mnc=\"([^\"]*)\"\\s*>(.*?)</sim>", Pattern.DOTALL);
	private final String serviceId;
	private final String key;
	private final StringPair simInfo;

	public ServiceXmlParser(String serviceId, String key, StringPair simInfo) {
		this.serviceId = serviceId;
		this.key = key;
		this.simInfo = simInfo;
	}

	public ServiceInfo parse(InputStream in) throws IOException {
		String xml = new String(HttpTask.readAll(in), "UTF-8");
		Matcher matcher = SIM.matcher(xml);
		// Blocks are tried in file order and the first match wins, so an mcc="*" block shadows any
		// block after it.
		while (matcher.find()) {
			// "*" matches whatever the mnc attribute holds.
			boolean anyNetwork = "*".equals(matcher.group(1));
			if (anyNetwork || (matcher.group(1).equals(simInfo.first) && matcher.group(2).equals(simInfo.second))) {
				return new ServiceInfoParser(null, serviceId, key).parse(new ByteArrayInputStream(matcher.group(3).getBytes("UTF-8")));
			}
		}
		// This is the same code 4 that ServiceCache uses when no definition is stored.
		throw new PaymentException(true, 4, "No offline service for network " + simInfo.first + "/" + simInfo.second, false);
	}
}
