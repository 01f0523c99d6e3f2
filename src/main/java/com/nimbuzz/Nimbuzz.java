/*
 * Drives the MIDlet lifecycle and holds the static helpers the rest of the program reaches through
 * the class. The constructor records the single instance, startApp creates the ChatController on
 * the first start and only resumes it afterwards, and pauseApp and destroyApp pass the state
 * change to the controller through setActiveFlags. The exit aliases all end in finish, and the
 * destroyed flag makes the shutdown run at most once whichever path comes first. The device
 * helpers split the microedition.platform and microedition.locale system properties, always
 * returning a usable string when a property is missing.
 */
package com.nimbuzz;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatController;

/**
 * The MIDlet. It builds the controller on the first start and offers the application-wide statics
 * the other classes call: resources, version and device strings, and the exits.
 */
public class Nimbuzz extends MIDlet {

    /**
     * Set by the constructor, so the statics see null until the platform has built the MIDlet;
     * every static that uses it checks for that first.
     */
    private static Nimbuzz instance;

    private ChatController controller;

    /**
     * Guards destroyApp so that the platform's call and finish's call together close the
     * controller once.
     */
    private boolean destroyed;

    public Nimbuzz() {
        instance = this;
    }

    public static Nimbuzz getInstance() {
        return instance;
    }

    public void startApp() {
        // A later startApp after a pause finds the controller and only resumes it, so the session
        // and screens survive the pause.
        if (controller == null) {
            controller = new ChatController(this);
            // The soft key codes come from /device.txt (or its defaults) before the first screen.
            controller.applySoftKeys(controller.loadDeviceOptions());
            controller.start();
        } else {
            controller.resume();
        }
    }

    public void pauseApp() {
        if (controller != null) {
            // Pauses a connected session; not a disconnect, so it does not exit.
            controller.setActiveFlags(false, true);
        }
    }

    public void destroyApp(boolean unconditional) {
        // When finish calls destroyApp first, the flag is already set when the platform repeats
        // the call, so that call returns here.
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (controller != null) {
            // Closes a connected session; with none it asks for exit(), which is a no-op now.
            controller.setActiveFlags(true, true);
        }
    }

    /** Ends the MIDlet once; later calls do nothing. */
    private static void finish() {
        Nimbuzz midlet = instance;
        // Checking destroyed here means that once the platform has destroyed the MIDlet, a later
        // exit request does not call notifyDestroyed again.
        if (midlet == null || midlet.destroyed) {
            return;
        }
        // destroyApp runs before notifyDestroyed, so the controller gets its closing call while
        // the MIDlet is still alive.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void exitApp() {
        finish();
    }

    public static void exit() {
        finish();
    }

    public static void quit() {
        finish();
    }

    public static void terminate() {
        finish();
    }

    /** Starts the logout; the exit follows when it ends or when the exit dialog is closed. */
    public static void prepareExit() {
        Nimbuzz midlet = instance;
        // With no controller yet there is nothing to log out, so the MIDlet ends at once.
        if (midlet != null && midlet.controller != null) {
            midlet.controller.onLogoutRequested();
        } else {
            finish();
        }
    }

    public static void disconnect() {
        prepareExit();
    }

    public static InputStream openResource(String path) {
        return Nimbuzz.class.getResourceAsStream(path);
    }

    public static Image createImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /** MIDlet-Version as "major.minor.build"; missing parts are "0". */
    public static String getVersion() {
        // An absent or blank MIDlet-Version attribute, or no instance yet, gives "0.0.0".
        String version = instance == null ? null : instance.getAppProperty("MIDlet-Version");
        if (version == null || version.trim().length() == 0) {
            return "0.0.0";
        }
        version = version.trim();
        int dots = 0;
        for (int i = 0; i < version.length(); i++) {
            if (version.charAt(i) == '.') {
                dots++;
            }
        }
        for (; dots < 2; dots++) {
            version = version + ".0";
        }
        return version;
    }

    private static String platform() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "" : platform.trim();
    }

    /** Index of the separator between platform name and version: the first '/', else the first '-'. */
    private static int platformSeparator(String platform) {
        // For "Nokia6230i/2.0" this is the index of '/'; a value without '/' or '-' gives -1, and
        // the callers then treat the whole value as the name.
        int i = platform.indexOf('/');
        return i >= 0 ? i : platform.indexOf('-');
    }

    /** microedition.platform up to the separator, e.g. "MicroEmulator" of "MicroEmulator-2.0". */
    public static String getPlatformName() {
        String platform = platform();
        if (platform.length() == 0) {
            // Only an absent or blank property gives "Other"; a value without a separator is
            // returned whole.
            return "Other";
        }
        int i = platformSeparator(platform);
        return i >= 0 ? platform.substring(0, i) : platform;
    }

    /** microedition.platform after the separator, e.g. "2.0"; "" if it has none. */
    public static String getPlatformVersion() {
        String platform = platform();
        int i = platformSeparator(platform);
        return i >= 0 ? platform.substring(i + 1) : "";
    }

    /** The leading letters of the platform name, e.g. "Nokia" of "Nokia6230i/2.0". */
    public static String getBrand() {
        String name = getPlatformName();
        int i = 0;
        // Stops at the first digit: for "Nokia6230i" i ends at 5, giving "Nokia". A name that
        // starts with a digit leaves i at 0, and then the whole name is the brand.
        while (i < name.length() && !Character.isDigit(name.charAt(i))) {
            i++;
        }
        return i > 0 ? name.substring(0, i) : name;
    }

    /** The platform name after the brand, e.g. "6230i"; the platform version if that is empty. */
    public static String getModel() {
        // Because the brand is always a prefix of the name, the substring is safe. "MicroEmulator"
        // has no digits, so the model is empty and falls back to the platform version, for example
        // "2.0".
        String model = getPlatformName().substring(getBrand().length());
        return model.length() > 0 ? model : getPlatformVersion();
    }

    /** microedition.locale, e.g. "en-US"; "en" when the platform gives none. */
    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.trim().length() == 0) {
            return "en";
        }
        return locale.trim();
    }

    /** The two-letter, lower-case language code of microedition.locale, "en" by default. */
    public static String getLanguageCode() {
        String locale = getLanguage();
        // A locale shorter than two characters, such as "d", falls back to "en"; otherwise "en-US"
        // gives "en" and "DE" gives "de".
        if (locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }
}
