/*
 * Builds a MicroEmulator context once per JVM, so tests can use images, fonts and records without
 * a MIDlet. The ready flag makes every later call return at once, and synchronized keeps two
 * threads from building it twice.
 */
package support;

import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Sets up MicroEmulator's 320x240 device and in-memory records in this JVM, without a MIDlet.
public final class Emu {
    private static boolean ready;

    public static synchronized void device() {
        if (ready) {
            return;
        }
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // The one-slot array lets the context return a display made after it, because
        // J2SEDeviceDisplay takes the context in its constructor.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public org.microemu.DisplayComponent getDisplayComponent() {
                return new NoUiDisplayComponent();
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Emu.class.getResourceAsStream(name);
            }

            // Requests to open a URL are always refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        // These are the record and device size options that Game.start gives the headless
        // emulator, so both paths see the same 320x240 screen.
        new Common(context).initParams(new ArrayList(Arrays.asList(
                "--rms", "memory", "--resizableDevice", "320", "240")), null, J2SEDevice.class);
        // ready is set only after initParams returns, so a call that throws leaves the next call
        // to try again.
        ready = true;
    }
}
