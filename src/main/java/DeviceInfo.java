import javax.microedition.lcdui.Display;

/** What the loader learns of the phone it runs on. The game reads none of it. */
public final class DeviceInfo {

    public DeviceInfo(Display display) {
    }
}
