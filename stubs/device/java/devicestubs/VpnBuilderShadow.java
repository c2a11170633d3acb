// Device stand-in: Robolectric's host has no tun device, so VpnService.Builder.establish answers
// null there. Here it gives the read end of a pipe as the tun's descriptor, or refuses a restricted
// profile as a device does, and the String form of addRoute, which the host cannot parse, goes to
// the InetAddress form.
package devicestubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.UserManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
	/** The other ends of the tuns handed out, kept open while the tuns are in use. */
	public static final List<ParcelFileDescriptor> peers = new ArrayList<>();

	@RealObject
	public VpnService.Builder builder;

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		if (RuntimeEnvironment.getApplication().getSystemService(UserManager.class).isRestrictedProfile()) {
			throw new SecurityException("Restricted users cannot establish VPNs");
		}
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		peers.add(pipe[1]);
		return pipe[0];
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
		return builder.addRoute(InetAddress.getByName(address), prefixLength);
	}
}
