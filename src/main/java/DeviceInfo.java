import javax.microedition.lcdui.Display;

/** Made once while the game loads, from the display; nothing in the game reads from it. */
public final class DeviceInfo {

    /**
     * The constructor takes the display but keeps nothing from it.
     */
    public DeviceInfo(Display display) {
    }
}
