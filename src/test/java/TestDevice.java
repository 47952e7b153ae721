import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device once per JVM, as its Headless launcher does, so that
 * Image, Graphics, Display and Manager work in the tests.
 */
final class TestDevice {

    static synchronized void init() {
        // Only the first call builds the emulator. The method is synchronized so tests running at
        // the same time do not build two.
        if (MIDletBridge.getMicroEmulator() == null) {
            // Creating the launcher registers it, and the next lines read it back to set it up.
            new Headless();
            List<String> params = new ArrayList<String>();
            // Record stores are kept in memory, so no files are written.
            params.add("--rms");
            params.add("memory");
            ((Common) MIDletBridge.getMicroEmulator()).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A condition that stays false for five seconds fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
