package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import main.Main;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Stands between the MIDlet and MicroEmulator: it keeps the URLs of platformRequest (opening
 * none of them) and counts notifyDestroyed.
 */
final class EmulatorSpy implements InvocationHandler {
	final Vector requests = new Vector();
	volatile int destroyed;
	private final MicroEmulator emulator = MIDletBridge.getMicroEmulator();

	static EmulatorSpy install() {
		EmulatorSpy spy = new EmulatorSpy();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class}, spy));
		return spy;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("platformRequest")) {
			requests.addElement(args[0]);
			return Boolean.FALSE;
		}
		if (method.getName().equals("notifyDestroyed")) {
			destroyed++;
		}
		return method.invoke(emulator, args);
	}

	/** Presses fire and holds it until the MIDlet has ended (at most 5 s), as the loop ends with it. */
	void confirmUntilDestroyed() {
		GameCanvas canvas = (GameCanvas) Display.getDisplay(Main.getInstance()).getCurrent();
		canvas.keyPressed(Phone.FIRE);
		for (long end = System.currentTimeMillis() + 5000; destroyed == 0 && System.currentTimeMillis() < end;) {
			Phone.sleep(10);
		}
		canvas.keyReleased(Phone.FIRE);
	}

	/** The game loop stopped: no frame for 300 ms once Main.destroyApp's one-second wait is over. */
	static boolean loopStopped() {
		Phone.sleep(1100);
		int frame = KeyInput.getInstance().frameCount;
		Phone.sleep(300);
		return frame == KeyInput.getInstance().frameCount;
	}
}
