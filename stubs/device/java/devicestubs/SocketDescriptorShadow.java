// Device stand-in: Robolectric's host cannot make a ParcelFileDescriptor of a socket
// (fromSocket answers null). Here fromSocket gives one whose detachFd and getFd return a
// duplicate of the socket's descriptor, as on a device.
package devicestubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class SocketDescriptorShadow extends ShadowParcelFileDescriptor {
	public int socketFd = -1;

	@Implementation
	protected static ParcelFileDescriptor fromSocket(Socket socket) throws ReflectiveOperationException {
		Method fdValue = socket.getChannel().getClass().getMethod("getFDVal");
		fdValue.setAccessible(true);
		Method dup = Class.forName("sun.nio.ch.InheritedChannel").getDeclaredMethod("dup", int.class);
		dup.setAccessible(true);
		ParcelFileDescriptor descriptor = new ParcelFileDescriptor(new FileDescriptor());
		SocketDescriptorShadow shadow = Shadow.extract(descriptor);
		shadow.socketFd = (Integer) dup.invoke(null, fdValue.invoke(socket.getChannel()));
		return descriptor;
	}

	@Implementation
	protected int detachFd() {
		int fd = getFd();
		socketFd = -1;
		return fd;
	}

	@Override
	@Implementation
	protected int getFd() {
		return socketFd >= 0 ? socketFd : super.getFd();
	}
}
