import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that routes key events to the game, draws the soft key labels, reads packed resource
 * files and record stores, and plays clips; its state is static and shared through instance.
 */
public final class Display extends GameCanvas {
    static BaseScreen game;
    static int        rightSoftKey, leftSoftKey;
    static boolean    vibrationEnabled;
    private static int soundVolume;
    static int        musicVolume;
    static Font       labelFont;
    static Hashtable  imageCache, stringCache, objectCache;
    private static AudioClip currentClip;
    static AudioClip  backgroundClip;
    static Hashtable  clipCache;
    
    static Display             instance;
    private static byte[]      loadedData;
    private static String      loadedPath;
    private static Image       leftSoftKeyIcon, rightSoftKeyIcon;
    private static String      rightSoftKeyLabel, leftSoftKeyLabel;
    private static int         leftSoftKeyPriority, rightSoftKeyPriority;
    /**
     * Held keys in press order; only indexes 0 to keyHistoryCount are valid.
     */
    private static int[]       keyHistory;
    private static int         keyHistoryCount;
    private static NagScreen   nagScreen;
    private static LaunchGate  launchGate;
    private static LabelPainter labelPainter;
    
    static String[]  configStrings;
    static boolean   readOnlyStore, suppressPause, skipShowNotify;
    static int       menuHeight;
    /** The languages whose text packs ship, as label, code, label, code: entry k reads l<k>_<n>. */
    static String[]  menuStrings = { "English", "en", "Espa\u00f1ol", "es" };
    /** Language codes; locales[0] is the current one. */
    static String[]  locales;
    /** Index of the applied language entry, or -1 until one is applied. */
    private static int language = -1;
    /** Mode last applied by the game. */
    static int       mode;


    public Display() {
        // false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
        super(false);
        setFullScreenMode(true);
        
        // the held-key list starts with room for 5 keys and grows as needed
        keyHistory = new int[5];
        // keyHistoryCount is the index of the last held key, so -1 means no key is held.
        keyHistoryCount = -1;
    }

    public static void setVibration(boolean enabled) {
        if (!enabled) {
            // Stops any vibration already running, not just future ones.
            Vibration.stop();
        }
        vibrationEnabled = enabled;
    }

    public static void vibrate(int ms) {
        if (vibrationEnabled) Vibration.start(ms, 3);
    }
    
    /** Sets the sound volume; volume 0 stops the current clip. */
    public static void setSoundVolume(int newSoundVolume) {
        soundVolume = newSoundVolume;

        if (newSoundVolume == 0) {
            stopCurrentClip();
        }
    }

    public static void stopCurrentClip() {
        stopClip(currentClip);
        currentClip = null;
    }

    public static void setMusicVolume(int newMusicVolume) {
        musicVolume = newMusicVolume;

        // volume 0 drops the background clip; any other volume stops and resumes it
        if (newMusicVolume != 0) {
            stopClip(backgroundClip);
            if (musicVolume != 0) {
                if (backgroundClip != null) {
                    try {
                        backgroundClip.resume();
                    } catch (Exception e) {}
                }
            }
        } else {
            stopBackground();
        }
    }

    public static void setLabelPainter(LabelPainter p) {
        labelPainter = p;
        if (labelPainter != null) {
            int h = labelPainter.getHeight() + 2 + 2;  // 2px padding on each side
            // menuHeight only ever grows; a painter 12 pixels high makes it at least 16.
            if (h > menuHeight) {
                menuHeight = h;
            }
        }
    }

    /** Sets the soft key label font; menuHeight grows to fit it, as with setLabelPainter. */
    public static void setFont(Font f) {
        labelFont = f;
        if (f != null) {
            int h = f.getHeight() + 2 + 2;  // 2px padding on each side
            if (h > menuHeight) {
                menuHeight = h;
            }
        }
    }

    /**
     * Returns the languages as {label, code} pairs, taken from menuStrings (label, code, label,
     * code, ...); without menuStrings the current language is the only entry.
     */
    public static String[][] getLanguages() {
        if (menuStrings == null) {
            return new String[][] {{locales[0], locales[0]}};
        }
        String[][] entries = new String[menuStrings.length >> 1][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new String[] {menuStrings[i << 1], menuStrings[(i << 1) + 1]};
        }
        return entries;
    }

    /** Returns the index of the active entry: the applied one, else the one of locales[0], else 0. */
    public static int getLanguage() {
        if (language >= 0) return language;
        String[][] entries = getLanguages();
        for (int i = entries.length; --i > 0; ) {
            if (entries[i][1].equals(locales[0])) return i;
        }
        return 0;
    }

    /**
     * Applies entry index: its code becomes the current language and its texts are read; texts
     * already read in another language are dropped.
     */
    public static void setLanguage(int index) {
        language = index;
        locales[0] = getLanguages()[index][1];
        stringCache.clear();
    }

    /** Selects a language code into locales[slot]. */
    public static void setLocale(int slot, String code) {
        locales[slot] = code;
    }

    /** Stops the intro music when the intro is skipped. */
    public static void skipIntro() {
        stopBackground();
    }

    /** Records the mode the game applies (4 when a kept level resumes). */
    public static void applyMode(int m) {
        mode = m;
    }

    /**
     * Screen output goes through getGraphics and flushGraphics in paintSoftKeys; the repaint that
     * flushGraphics asks for draws the off-screen buffer here.
     */
    public final void paint(Graphics g) {
        super.paint(g);
    }

    /** Draws the game overlay and the soft key labels, then flushes the canvas. */
    public static void paintSoftKeys() {
        // Drawing goes to the off-screen buffer and only appears after flushGraphics at the end.
        Graphics g = instance.getGraphics();

        // The overlay is drawn first so the labels land on top of it.
        game.drawOverlay(g);

        // draw on the entire canvas
        g.setClip(0, 0, instance.getWidth(), instance.getHeight());
        // Labels rest on a baseline 2 pixels above the bottom edge.
        int y = instance.getHeight() - 2;
        g.setFont(labelFont);

        // draw Left label
        if (leftSoftKey != -1) {
            if (leftSoftKeyIcon != null) {
                // The icon is anchored at its top, so subtracting its height puts its bottom edge
                // on y.
                g.drawImage(leftSoftKeyIcon, 2, y - leftSoftKeyIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else if (labelPainter != null) {
                labelPainter.drawLabel(g, leftSoftKeyLabel, 2, y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // Four black copies shifted one pixel each way under a white copy give a 1-pixel
                // outline around the label.
                int x = 0;
                int ty = y - 1;
                g.setColor(0x000000);                                                   // outline
                g.drawString(leftSoftKeyLabel, x + 2, ty,     Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftSoftKeyLabel, x + 3, ty - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftSoftKeyLabel, x + 4, ty,     Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftSoftKeyLabel, x + 3, ty + 1, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xffffff);                                                   // content
                g.drawString(leftSoftKeyLabel, x + 3, ty,     Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // draw Right label
        if (rightSoftKey != -1) {
            if (rightSoftKeyIcon != null) {
                // The icon's right edge sits 2 pixels from the canvas edge.
                g.drawImage(rightSoftKeyIcon, instance.getWidth() - 2 - rightSoftKeyIcon.getWidth(),
                                              y - rightSoftKeyIcon.getHeight(),
                                              Graphics.TOP | Graphics.LEFT);
            } else if (labelPainter != null) {
                // The painter gets a left anchor, so x comes from the string width: a 176-pixel
                // canvas and a 40-pixel label give x = 134.
                labelPainter.drawLabel(g, rightSoftKeyLabel, instance.getWidth() - 2 - labelPainter.stringWidth(rightSoftKeyLabel), y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int x = instance.getWidth() - 2;
                int ty = y - 1;
                g.setColor(0x000000);                                                   // outline
                g.drawString(rightSoftKeyLabel, x - 1, ty,     Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightSoftKeyLabel, x,     ty - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightSoftKeyLabel, x + 1, ty,     Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightSoftKeyLabel, x,     ty + 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0xffffff);                                                   // content
                g.drawString(rightSoftKeyLabel, x,     ty,     Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        
        instance.flushGraphics();
    }

    /** Fires repeatedly while a key is held down. */
    protected final void keyRepeated(int keyCode) {
        // Soft keys -6 and -7 are ignored on repeat; other keys go to the game with type 2, beside
        // 0 for press, 1 for release and 3 for a soft key command.
        if ((keyCode == -6) || (keyCode == -7)) {
            // these are already handled by keyPressed
        } else {
            game.handleKey(keyCode, 2);
        }
    }

    /** Forgets the currently loaded resource file. */
    public static void clearLoadedData(int param) {
        // The next loadResource call reads its file again, whatever path it asks for.
        loadedPath = null;
        loadedData = null;
    }

    /** Loads a packed resource file into loadedData, unless it is already loaded. */
    private static void loadResource(String path) {
        // Only one file is held at a time, so loading another path replaces it and alternating
        // between paths re-reads them.
        if (path.equals(loadedPath)) return;
        BaseScreen.dirty = true;
        loadedPath = path;
        try {
            // allow first four bytes to denote the file length
            loadedData = new byte[4];
            InputStream in = instance.getClass().getResourceAsStream(path);
            // The header holds the total file length including its own 4 bytes, so reading resumes
            // at offset 4; bytes 0 to 3 of the new array stay zero.
            in.read(loadedData, 0, 4);
            int length = readInt(0);
            loadedData = new byte[length];
            int n = 4;  // the length header is already read
            // read may return fewer bytes than asked, so this loops until the whole file is in.
            while (n < length) {
                n += in.read(loadedData, n, (length - n));
            }
            in.close();
        } catch (Exception e) {
            // On any failure, such as a missing resource, nothing counts as loaded and the next
            // request tries again.
            loadedPath = null;
            loadedData = null;
        }
    }

    /** Sets a soft key action. */
    public static void setSoftKey(int cmd, int side) {
        // registerItem stores label, icon and priority under cmd tagged 1, 2 and 3 in the top
        // byte; an unregistered cmd has no priority and throws NullPointerException here.
        String         label = (String)        objectCache.get(new Integer(cmd | 0x01000000));
        Image          icon  = (Image)         objectCache.get(new Integer(cmd | 0x02000000));
        int            pri   = ((Integer)      objectCache.get(new Integer(cmd | 0x03000000))).intValue();
        boolean        isLeft = true;
        int            clear  = -1;
        
        // side 0 places by priority, 1 forces Left, and any other value forces Right.
        if (side == 0) {
            if ((pri == 0) || (pri == 1)) {
                // priorities 0 and 1 prefer Left
                if (leftSoftKey != -1) {
                    // Example: Left holds priority 1 and this command has 0, so this command takes
                    // Left and the old one moves to Right.
                    if (pri < leftSoftKeyPriority) {
                        // a lower priority value takes Left and moves the old Left command to Right
                        clear = leftSoftKey;
                    } else {
                        // otherwise this command goes to Right
                        isLeft = false;
                    }
                }
            } else {
                if (rightSoftKey == -1) {
                    // other commands take Right while it is free
                    isLeft = false;
                } else {
                    // a higher priority value takes Right and moves the old Right command
                    // to Left; otherwise this command goes to Left
                    if (pri > rightSoftKeyPriority) {
                        clear = rightSoftKey;
                        isLeft = false;
                    }
                }
            }
            if (clear != -1) {
                // clear the soft keys
                resetSoftKeys();
                // return the command that we evicted to the other softkey
                if (isLeft) {
                    // An explicit side skips placement, so this call cannot evict again.
                    setSoftKey(clear, 3);
                } else {
                    setSoftKey(clear, 1);
                }
            }
        } else if (side != 1) {
            isLeft = false;
        }

        // icon is null for commands registered without an image; paintSoftKeys then draws the
        // label instead.
        if (isLeft) {
            leftSoftKey          = cmd;
            leftSoftKeyIcon      = icon;
            leftSoftKeyLabel     = label;
            leftSoftKeyPriority  = pri;
        } else {
            rightSoftKey         = cmd;
            rightSoftKeyIcon     = icon;
            rightSoftKeyLabel    = label;
            rightSoftKeyPriority = pri;
        }
    }
    
    /** Returns the item that softkey side would activate. */
    public static int getSoftKeyCode(int side) {
        // Returns -1 when the side is empty or is neither 1 nor 3.
        if (side == 1) {
            return leftSoftKey;
        } else if (side == 3) {
            return rightSoftKey;
        }

        return -1;
    }

    /** Replaces the first instance of oldToken in s with newToken. */
    private static String replaceToken(String s, String oldToken, String newToken) {
        int i = s.indexOf(oldToken);
        // Only the first match is replaced: "a%Ub%U" with "x" gives "axb%U".
        if (i >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(s.substring(0, i));
            sb.append(newToken);
            sb.append(s.substring(i + oldToken.length()));
            return sb.toString();
        }
        return s;
    }

    /** Clears both Left and Right menu commands. */
    public static void resetSoftKeys() {
        leftSoftKey      = rightSoftKey      = -1;
        leftSoftKeyIcon  = rightSoftKeyIcon  = null;
        leftSoftKeyLabel = rightSoftKeyLabel = null;
    }

    /** Registers a command's string id, label, icon and priority. */
    public static void registerItem(int id, int key, Image i, int pri) {
        objectCache.put(new Integer(id | 0x00000000), new Integer(key));
        // The label is resolved now through getString, so it is null when the string cannot be
        // read.
        objectCache.put(new Integer(id | 0x01000000), getString(key));
        if (i != null) {
            objectCache.put(new Integer(id | 0x02000000), i);
        }
        objectCache.put(new Integer(id | 0x03000000), new Integer(pri));
    }

    /** Replaces any %U instances in sSrc with given values from params. */
    public static String substituteArgs(String sSrc, String[] sParams) {
        try {
            // One value fills "%U"; several fill "%0U", "%1U" and so on, each at its first match.
            // {"3"} turns "%U left" into "3 left". A null array leaves sSrc as it was.
            if (sParams.length == 1) {
                sSrc = replaceToken(sSrc, "%U", sParams[0]);
            } else {
                for (int i = 0; i < sParams.length; i++) {
                    sSrc = replaceToken(sSrc, "%" + i + "U", sParams[i]);
                }
            }
        } catch (Exception e) {}
        return sSrc;
    }

    /** Translates a Canvas key press to an unambiguous, single value. */
    public static int translateKey(int key) {

        // shortcut for number keys
        if (((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) ||
            (key == Canvas.KEY_STAR) || (key == Canvas.KEY_POUND)) {
            return key;
        }

        int action = 0;
        try {
            // getGameAction throws for a key code the device does not know; that counts as no
            // action.
            action = instance.getGameAction(key);
        } catch (Exception e) {}
        if (action == 0) {
            return 0;
        } else {
            // map game actions onto the number keys
            if (action == LEFT) {          // Left   (absolute key = 4)
                key = Canvas.KEY_NUM4;
            } else if (action == RIGHT) {  // Right  (absolute key = 6)
                key = Canvas.KEY_NUM6;
            } else if (action == UP) {     // Up     (absolute key = 2)
                key = Canvas.KEY_NUM2;
            } else if (action == DOWN) {   // Down   (absolute key = 8)
                key = Canvas.KEY_NUM8;
            } else if (action == FIRE) {   // Center (absolute key = 5)
                key = Canvas.KEY_NUM5;
            } else {
                // Game actions other than the four directions and fire give 0.
                key = 0;
            }
        }

        return key;
    }
    
    public static void clearCaches() {
        // objectCache and clipCache are kept.
        imageCache.clear();
        stringCache.clear();
        loadedPath = null;
        loadedData = null;
    }
    
    /** With type 0, releases every held key and clears the held-key list. */
    public static void flushKeys(int type) {
        // Only type 0 acts: each held key gets a release, type 1, in press order. keyPressed
        // passes 3, which does nothing.
        if (type == 0) {
            for (int i = 0; i <= keyHistoryCount; ++i) {
                game.handleKey(keyHistory[i], 1);
            }
            keyHistoryCount = -1;
        }
    }

    /** Records the key as held and dispatches it; soft keys dispatch their assigned command. */
    protected final void keyPressed(int id) {
        flushKeys(3);
        ++keyHistoryCount;
        // The list grows by one slot when full; a key pressed twice without a release is held
        // twice.
        if (keyHistoryCount >= keyHistory.length) {
            int[] newHist = new int[keyHistory.length + 1];
            System.arraycopy(keyHistory, 0, newHist, 0, keyHistory.length);
            keyHistory = newHist;
        }
        keyHistory[keyHistoryCount] = id;

        // Soft keys dispatch their assigned command with type 3 rather than the key code, and
        // nothing when that side is empty; they are still recorded as held.
        if (id == -6) {
            if (leftSoftKey != -1) {
                game.handleKey(leftSoftKey, 3);
            }
        } else if (id == -7) {
            if (rightSoftKey != -1) {
                game.handleKey(rightSoftKey, 3);
            }
        } else {
            game.handleKey(id, 0);
        }
    }

    protected final void keyReleased(int id) {
        // remove the released key from the held keys
        int remTot = 0;
        // remTot counts matches so far and later entries shift left by it: held [4, 6, 4] with 4
        // released leaves [6] and a count of 0.
        for (int i = 0; i <= keyHistoryCount; ++i) {
            if (keyHistory[i] == id) ++remTot;
            else keyHistory[i - remTot] = keyHistory[i];
        }
        keyHistoryCount -= remTot;
        // keyCode otherwise dispatched as normal
        if ((id == -6) || (id == -7)) {
            // soft keys are not dispatched on release
        } else {
            game.handleKey(id, 1);
        }
    }


    /** Return an int from four bytes in loadedData. */
    private static int readInt(int index) {
        // Big-endian: bytes 00 00 01 02 give 258.
        return ((loadedData[index    ] & 0xff) << 24) |
               ((loadedData[index + 1] & 0xff) << 16) |
               ((loadedData[index + 2] & 0xff) <<  8) |
                (loadedData[index + 3] & 0xff);
    }

    /** Return a string from a UI resource file. */
    public static String getString(int packedRes) {
        DataInputStream dis;
        String str = null;

        // -1 gives null and -2 the empty string without any lookup.
        if (packedRes == -1) {
            return null;
        }
        else if (packedRes == -2) {
            return "";
        }
        
        str = (String) stringCache.get(new Integer(packedRes));
        // A string that could not be read is not cached, so it is retried on each call.
        if (str != null) return str;    

        try {
            // The high 16 bits pick file "l<entry>_<n>" and the low 16 the entry: 0x00030005 reads
            // entry 5 of "l0_3" while language entry 0 is active.
            int strID = (packedRes >>> 16);
            int entryID = packedRes & 0xffff;
            loadResource("l" + getLanguage() + "_" + strID);
            byte[] data = readEntry(entryID);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            // The entry holds a 2-byte length then modified UTF-8, as DataOutputStream.writeUTF
            // writes it.
            str = dis.readUTF();
            dis.close();
        }
        catch (Exception e) {}
        if (str != null) {
            stringCache.put(new Integer(packedRes), str);
        }
        return str;
    }

    /** Returns a DataInputStream over the resource bytes of an id. */
    public static DataInputStream openStream(int id) {
        if (id != -1 ) {
            return new DataInputStream(new ByteArrayInputStream(getResourceBytes(id)));
        }
        return null;
    }

    /** Creates an immutable image from an id, or lets MIDP generate a runtime exception. */
    public static Image getImage(int id) {
        if (id == -1) return null;
        Image im = (Image) imageCache.get(new Integer(id));
        if (im == null) {
            // Image.createImage throws on undecodable data; that is not caught here.
            byte[] data = getResourceBytes(id);
            im = Image.createImage(data, 0, data.length);
            imageCache.put(new Integer(id), im);
        }
        return im;
    }

    /** Like getImage except gets the raw bytes instead. */
    public static byte[] getResourceBytes(int id) {
        if (id == -1) return null;
        byte[] data = (byte[]) imageCache.get(new Integer(id));
        if (data == null) {
            // The high 16 bits pick file "r<n>" and the low 16 the entry: 262172 is 4 << 16 | 28,
            // entry 28 of "r4".
            int strID = id >>> 16;
            int dataID = id & 0xffff;
            loadResource("r" + strID);
            data = readEntry(dataID);
            imageCache.put(new Integer(id), data);
        }
        return data;
    }

    /** Reads an entry into an array by ID. */
    private static byte[] readEntry(int id) {
        byte[] data;
        int p, n, numEntries, dataLen;
        dataLen = loadedData.length;
        
        // offsets: 0 = total length, 4 = entry count, 8 + id*4 = entry start
        numEntries = readInt(4);
        // Offsets count from the file start. An entry ends where the next begins and the last runs
        // to the end: starts 20 and 50 in a 2-entry, 80-byte file give lengths 30 and 30.
        p = readInt(8 + (id << 2));
        if (id == (numEntries - 1)) {
            n = dataLen - p;
        } else {
            n = readInt(8 + (id << 2) + 4) - p;
        }
        data = new byte[n];
        System.arraycopy(loadedData, p, data, 0, n);
        return data;
    }

    /** Reads the first record of a record store. */
    public static byte[] readRecord(String storeName) {
        BaseScreen.dirty = true;
        byte[] data = null;
        RecordStore rs = null;
        try {
            // Only record 1 is read; a missing store or record gives null.
            rs = RecordStore.openRecordStore(storeName, false);
            data = rs.getRecord(1);
        } catch (Exception e) {}
        try {
            // closed whether or not the record could be read
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {}
        return data;
    }

    /** Saves a byte[] to a record. */
    public static void saveRecord(String storeName, byte[] data, int force) {
        BaseScreen.dirty = true;
        // While readOnlyStore is set, only calls passing 1 write.
        if (readOnlyStore && (force != 1)) {
            return;
        }
        try {
            // The store is deleted and recreated so its single record gets id 1, the one
            // readRecord reads; null data only deletes it.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {}
        if (data != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, true);
                rs.addRecord(data, 0, data.length);
            } catch (Exception e) {}
            try {
                // closed whether or not the record could be added
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    static AudioClip playClip(int resourceId, int loopCount) {
        AudioClip clip = null;
        try {
            // A cached clip is replayed; a clip built from resource bytes is not added to
            // clipCache. Returns null if building or playing fails.
            clip = (AudioClip) clipCache.get(new Integer(resourceId));
            if (clip == null) {
                byte[] data = getResourceBytes(resourceId);
                clip = new AudioClip(1, data, 0, data.length);
            }
            clip.play(loopCount, 50);
            currentClip = clip;
        } catch (Exception e) {}
        return clip;
    }

    private static void stopClip(AudioClip clip) {
        try {
            if (clip != null) {
                clip.stop();
            }
        } catch (Exception e) {}
    }

    public static void stopBackground() {
        stopClip(backgroundClip);
        backgroundClip = null;
    }

    public static NagScreen getNagScreen() {
        // Built once, so the launch counter in its constructor advances once per run.
        if (nagScreen == null) nagScreen = new NagScreen();
        return nagScreen;
    }

    public static LaunchGate createLaunchGate() {
        // Built once, so the launch counter in its constructor advances once per run.
        if (launchGate == null) launchGate = new LaunchGate();
        return launchGate;
    }

    protected final void hideNotify() {
        try {
            // Errors are swallowed so the system callback never throws.
            if (!suppressPause) {
                game.pauseApp();
            }
        } catch (Throwable e) {
        }
    }

    protected final void showNotify() {
        // skipShowNotify swallows exactly one showNotify, then clears itself.
        if (skipShowNotify) {
            skipShowNotify = false;
            return;
        }
        try {
            game.startApp();
        } catch (Throwable e) {
        }
    }

}
