/*
 * Drives the game screen as a per-frame state machine. advance first runs a staged startup load,
 * one stage per call. Stage 8 parses the level block into a jump table, group ids, node offsets
 * and target tables, and registers the items. After loading, advance moves between nodes whenever
 * nextNode is set, spreading the clearing and preparation of a node or a whole group over several
 * calls while render shows a progress bar. Node indices form three consecutive ranges (widget
 * nodes, list nodes, pair nodes), each with its own cache filled from the data block. Links from
 * widgets, soft keys and the level all pass through followLink, which feeds nextNode and the back
 * history.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen. Loads the level data, switches between nodes, shows the
 * loading progress and passes input on to the level and the current widget.
 */

public class DCDay extends BaseScreen {
    /** true if the screen has finished loading all its assets */
    private boolean loaded = false;
    /** Reference to the current level object. */
    private static GameData level;

    /** Level data block: jump table, node groups, node offsets and node bodies. */
    private byte[] data;
    /**
     * Maps link indices to node indices; -1 means the link leads nowhere.
     */
    private short[] jumpTable;
    /**
     * For each node, the offset of the node body in the data block.
     */
    private short[] offsets;
    /**
     * For each node, the corresponding group id.
     */
    private short[] groups;
    /** Frame and bottom bar pieces drawn by drawBackdrop. */
    private static AnimatedSprite bottomLeftCorner, bottomRightCorner,
            topLeftCorner, topRightCorner,
            leftEdge, topEdge, rightEdge,
            leftBarTile, leftBarEnd, rightBarEnd, rightBarTile, barTile;
    /**
     * The current node index of the game.
     */
    private int currentNode;
    /** Node to switch to, or -1 if no switch is pending. */
    private static int nextNode = -1;
    /** The current widget of the UI. */
    private MenuList currentWidget;
    /** Targets of the current list node, if any. */
    private short[] currentTargets;
    /** Targets of the current pair node, if any. */
    private short[] currentAlternates;

    /** Last state value of each widget node. */
    private byte[] nodeValues;
    /** Width of the widest item label. */
    private static int maxlen;
    /** Whether room for an item label is kept at the left end of the bottom bar. */
    public static boolean leftBadgeShown;
    /** Whether room for an item label is kept at the right end of the bottom bar. */
    public static boolean rightBadgeShown;
    /** Built widgets of the widget nodes. */
    private MenuList[] widgets;
    /** For each widget node, pairs of (selection, link). */
    private short[][] exitPairs;
    /**
     * Target arrays of list nodes, indexed by node index minus listOffset.
     */
    private short[][] listTargets;
    /**
     * Two-entry target arrays of pair nodes, indexed by node index minus pairOffset; entry 0 is
     * followed when level.queryFlag is true and entry 1 otherwise.
     */
    private short[][] pairTargets;
    /**
     * Set when a forward link through the jump table is taken and cleared on going back; decides
     * whether an arriving widget node opens at item 0 or at the selection stored in nodeValues.
     */
    private boolean hasTarget;
    /**
     * True while the current node is a widget or list node. Only then does a forward link push the
     * current node onto the history, so pair nodes are never returned to.
     */
    private boolean inListSection;
    /** Visited nodes, used when going back. */
    private int[] history;
    /**
     * Number of valid entries in history.
     */
    private int historySize;
    /** Nodes still to be prepared while loading. */
    private int[] updateNodes;
    /** Popup with the time range, shown while loading some nodes. */
    private MenuList timeHint;

    /**
     * loading is true during startup and while a node switch is being prepared in steps; suspended
     * is set and cleared together with it.
     */
    private static boolean loading, suspended;
    /**
     * Step count of the current loading phase. progress counts up to it, one step per advance
     * call, and render turns the pair into a bar percentage.
     */
    public static int progressTotal;
    /**
     * startIndex is only ever 0, so widget nodes occupy 0 to nodeCount-1, list nodes start at
     * listOffset and pair nodes at pairOffset. updateIndex walks updateNodes, with -1 meaning the
     * group steps come first, and updateStep counts steps inside the current node or group.
     */
    private int progress, startIndex, nodeCount, listOffset, listCount, pairOffset, pairCount,
            updateIndex, updateStep;

    /**
     * Called with the elapsed time delta. Before loaded is set, it runs at most one startup stage
     * per call and returns. After that it loops while a switch is pending, then passes the level's
     * command and the widget's action to followLink.
     */
    public final void advance(int delta) {

        if(!loaded) {
            // The first call only arms the loader. Later calls run the stage for progress 0
            // through 11, one stage each, and the call after the last stage marks the screen
            // loaded.
            if(!loading) {
                progressTotal = 12;
                progress = 0;
                loading = true;
                suspended = true;
                return;
            }
            // Stages without a case (0, 2, 3, 5, 7, 9, 11) do nothing but still advance the bar.
            if (progress < progressTotal) {
                switch (progress) {
                    case 1:
                        GameData.probeFontSupport(false);
                        break;
                    case 4: // Initialize game sprites
                        AnimatedSprite.initPalettes();
                        GameEngine.initLookupTables();
                        break;
                    case 6:
                        // The widget sprites must exist before stage 8, which reads the item
                        // labels with GameEngine.font set up in stage 4.
                        MenuList.setScrollBars(new AnimatedSprite(AnimatedSprite.decodeFrames(new int[] { 0x0007000e, 0x00070010, 0x00070009 }), true),
                                new AnimatedSprite(AnimatedSprite.decodeFrames(new int[] { 0x0007000c, 0x00070012, 0x0007000a }), true));
                        break;
                    // Stage 8 parses the level block: byte 0 holds the jump table length n,
                    // followed by n big-endian 16-bit entries, one skipped byte, three count bytes
                    // for widget, list and pair nodes, one signed group byte per node, one 16-bit
                    // offset per node, and last the index of the first node.
                    case 8:
                        int sptr = 0;
                        level = new GameData(this);
                        data = Display.getResourceBytes(0x00010000);
                        // jump table
                        sptr++; // first byte: jump table length
                        // For example, a length byte of 3 puts the entries in bytes 1-2, 3-4 and
                        // 5-6; byte 7 is then skipped and byte 8 holds the widget node count.
                        jumpTable = new short[data[0] & 0xff];
                        for (int i = 0; i < jumpTable.length; i++) {
                            // The high byte is sign-extended, so the bytes 0xFF 0xFF give -1, the
                            // no-target value that followLink checks for.
                            jumpTable[i] = (short) ((data[sptr++] << 8) | (data[sptr++] & 0xff));
                        }
                        // data block for each node
                        sptr++; // skipped byte
                        startIndex = 0;
                        nodeCount = data[sptr++] & 0xff;
                        // For example, counts 10, 4 and 2 give widget nodes 0-9, list nodes 10-13
                        // and pair nodes 14-15.
                        listOffset = startIndex + nodeCount;
                        listCount = data[sptr++] & 0xff;
                        pairOffset = listOffset + listCount;
                        pairCount = data[sptr++] & 0xff;
                        int elementCount = nodeCount + listCount + pairCount;
                        groups = new short[elementCount];
                        for (int i = 0; i < elementCount; i++) {
                            // The group byte is sign-extended, so values of 0x80 and above become
                            // negative. A negative group means no group, and the switch logic then
                            // clears and prepares that node alone.
                            groups[i] = (short) data[sptr++];
                        }
                        offsets = new short[elementCount];
                        for (int i = 0; i < elementCount; i++) {
                            // Built as a signed short, so a node body must start below byte 32768
                            // of the block.
                            offsets[i] = (short) ((data[sptr++] << 8) | (data[sptr++] & 0xff));
                        }
                        // last byte: the first node to show
                        nextNode = data[sptr] & 0xff;
                        widgets = new MenuList[nodeCount];
                        exitPairs = new short[nodeCount][];
                        listTargets = new short[listCount][];
                        pairTargets = new short[pairCount][];
                        // All list and pair targets are read here, while widgets are built only
                        // when first visited.
                        for (int i = startIndex + nodeCount; i < listOffset + listCount; i++) {
                            loadListTargets(i);
                        }
                        for (int i = listOffset + listCount; i < pairOffset + pairCount; i++) {
                            loadPairTargets(i);
                        }
                        // Holds one history entry per node in total.
                        history = new int[nodeCount + pairCount + listCount];
                        historySize = 0;
                        inListSection = false;
                        // Selections are stored as bytes and read back with & 0xff, so indexes 0
                        // to 255 come back unchanged.
                        nodeValues = new byte[nodeCount];
                        // read the items
                        Display.registerItem(0xf, 0x37, null, 0);
                        // Item table: a count byte, then per item a command byte, a 32-bit text
                        // id, a 32-bit image id and a priority byte. Entries whose text id is -1
                        // are still read past but not registered.
                        byte[] items = Display.getResourceBytes(0x00140006);
                        sptr = 0;
                        sptr++;
                        int count = items[0];
                        int maxitemlen = 0;
                        while (count > 0) {
                            int command = items[sptr++];
                            int textId = (items[sptr++] << 24) | (items[sptr++] << 16) | (items[sptr++] << 8) + (items[sptr++] & 0xff);
                            int imageId = (items[sptr++] << 24) | (items[sptr++] << 16) | (items[sptr++] << 8) + (items[sptr++] & 0xff);
                            int priority = items[sptr++];
                            if (textId != -1) {
                                Image image = null;
                                // An image id of -1 registers the item with no image; otherwise a
                                // cached image is preferred and the image is loaded only if it is
                                // not cached.
                                if (imageId != -1) {
                                    if((image = Display.getImage(imageId)) == null) {
                                        // not cached, load it directly
                                        image = AnimatedSprite.loadImage(imageId, 0, 1);
                                    }
                                }
                                // The widest label goes to maxlen. drawBackdrop uses it to size
                                // the label room on the bottom bar and to decide whether the bar
                                // is drawn at all.
                                int len = (GameEngine.font.stringWidth(Display.getString(textId)));
                                if (maxitemlen < len) {
                                    maxitemlen = len;
                                }
                                Display.registerItem(command, textId, image, priority);
                            }
                            count--;
                        }
                        maxlen = maxitemlen;
                        break;
                    case 10:
                        GameEngine.loadOptions();
                        Display.setFont(GameEngine.font);
                        break;
                }
                progress++;
                return;
            }
            // Reached on the call after the last stage has run, so the loading screen shows a full
            // bar for one frame.
            loaded = true;
            loading = false;
            suspended = false;
            return;
        }

        // Each pass of this loop does one of three things: it starts preparing nextNode and
        // returns if steps are needed, or it runs one preparation step and returns, or it arrives
        // at nextNode. Arriving at a pair node can set nextNode again, so the loop runs on until
        // it rests on another kind of node or no link is taken.
        while (nextNode != -1) {
            // handle timer expiration
            if (GameEngine.timer > 0 && (GameEngine.timer -= delta) < 0) {
                GameEngine.timer = 0;
            }

            // Start of a switch. If the current node has no group, or the target shares its group,
            // only the current node is cleared. Otherwise the level moves from the old group to
            // the new one, and every node of the old group is cleared.
            if (!loading) {
                short cname = groups[currentNode];
                short nname = groups[nextNode];
                if (cname < 0 || cname == nname) {
                    level.clearNode(currentNode);
                } else {
                    level.moveGroup(cname, nname);
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i] == cname) {
                            level.clearNode(i);
                        }
                    }
                }
                currentWidget = null;
                currentTargets = currentAlternates = null;

                Display.resetSoftKeys();
                progressTotal = 0;
                // The nodes to prepare are the target alone when it has no group or shares the
                // current group. Otherwise they are every node of the target's group, preceded by
                // the group's own steps. Example: with groups {-1, 2, 2}, switching from node 0 to
                // node 1 gives updateNodes {1, 2} and a step total of groupSteps(2) + nodeSteps(1)
                // + nodeSteps(2).
                if (nname < 0 || nname == cname) {
                    updateNodes = new int[]{nextNode};
                    updateIndex = 0;
                } else {
                    progressTotal += level.groupSteps(nname);

                    updateIndex = -1;
                    int c = 0;
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i] == nname) {
                            c++;
                        }
                    }
                    updateNodes = new int[c];
                    c = 0;
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i] == nname) {
                            updateNodes[c++] = i;
                        }
                    }
                }
                for (int k = 0; k < updateNodes.length; k++) {
                    int i = updateNodes[k];
                    progressTotal += level.nodeSteps(i);
                }
                // With no steps needed, the code falls through and arrives in the same call;
                // otherwise loading starts and the steps run over later calls.
                if (progressTotal > 0) {
                    progress = 0;
                    updateStep = 0;
                    loading = true;
                    suspended = true;
                    Display.resetSoftKeys();
                    return;
                }
            }
            else {
                // One step per call: first the group steps while updateIndex is -1, then each node
                // in updateNodes in order. When updateStep reaches a part's step count it wraps to
                // 0 and updateIndex moves on. For example, groupSteps 2 and one node with 1 step
                // run group step 0, group step 1 and then node step 0.
                if (progress < progressTotal) {
                    int steps;
                    if (updateIndex == -1) {
                        short name = groups[nextNode];
                        level.stepGroup(name, updateStep);
                        steps = level.groupSteps(name);
                    } else {
                        int i = updateNodes[updateIndex];
                        level.stepNode(i, updateStep);
                        steps = level.nodeSteps(i);
                    }
                    if (++updateStep == steps) {
                        updateStep = 0;
                        updateIndex++;
                    }
                    progress++;
                    return;
                }
                // After the last step, arrival waits while GameEngine.timer is still running, so
                // the loading screen and any time hint stay up.
                if (GameEngine.timer != 0) {
                    return;
                }
                loading = false;
                suspended = false;
                // Dropped so that render builds a fresh hint for the next loading screen.
                timeHint = null;
                progress = 0;
            }

            // arrive at nextNode
            int prev = currentNode;
            // The node being left, kept for level.changeState below.
            currentNode = nextNode;
            nextNode = -1;
            // cut the history back to the current node
            for (int i = historySize; --i >= 0;) {
                // The search runs from the newest entry down. For example, history {3, 5, 9} and
                // arrival at 5 leave historySize 1, which drops 5 and everything after it.
                if (history[i] == currentNode) {
                    historySize = i;
                    break;
                }
            }

            // set local variables by node type
            int code = currentNode;
            // An out-of-range index skips this setup, leaving the widget and target fields null as
            // they were cleared when the switch started.
            if (code >= 0 && code < nodeCount + pairCount + listCount) {
                if (code < nodeCount) { // node (normal)
                    int i = code; // node index
                    // Built on first visit and kept until invalidateNode or clearWidgets drops it.
                    if (widgets[i] == null) {
                        buildNode(i);
                        widgets[i].scrollToItem(0);
                    }
                    currentWidget = widgets[i];
                    // A forward link opens the node at item 0; going back restores the selection
                    // saved in nodeValues.
                    if (hasTarget) {
                        currentWidget.scrollToItem(0);
                    } else {
                        currentWidget.scrollToItem(nodeValues[currentNode] & 0xff);
                    }
                    // The level hook gets phase 2 before the widget is reset and phase 3 after it;
                    // buildNode uses phases 0 and 1 around construction.
                    level.registerMenu(i, currentWidget, 2);
                    currentWidget.reset();
                    level.registerMenu(i, currentWidget, 3);
                    inListSection = true;
                } else if (code < nodeCount + listCount) { // list
                    int i = code; // node index
                    // Stage 8 already fills every entry, so this reload runs only for an entry
                    // that is missing.
                    if (listTargets[i - listOffset] == null) {
                        loadListTargets(i);
                    }
                    currentTargets = listTargets[i - listOffset];

                    inListSection = true;
                } else if (code < nodeCount + listCount + pairCount) { // pair
                    int i = code; // node index
                    if (pairTargets[i - pairOffset] == null) {
                        loadPairTargets(i);
                    }
                    currentAlternates = pairTargets[i - pairOffset];

                    // A pair node is not a list section, so the link it follows below pushes no
                    // history entry.
                    inListSection = false;
                }
            }

            // For list and pair nodes this runs with currentWidget null.
            level.changeState(prev, currentNode, currentWidget);

            // pair nodes move on at once
            if (currentAlternates != null) {
                // If the chosen entry is -1, no nextNode is set and the loop ends while resting on
                // the pair node.
                if (level.queryFlag(currentNode)) {
                    followLink(currentAlternates[0]);
                } else {
                    followLink(currentAlternates[1]);
                }
            }
        }

        // Runs only when no switch is pending; the level's result for this frame is treated as a
        // link code.
        followLink(level.handleCommand(currentNode, delta));

        if (currentWidget != null) {
            // update returns null or an action pair. Kind 1 carries a link code that is followed
            // directly; kind 0 carries a key code that is matched against the node's exit pairs.
            int[] action = currentWidget.update(delta);
            // Saved every frame so that going back can restore the selection.
            nodeValues[currentNode] = (byte) currentWidget.getSelected();

            if (action != null) {
                if (action[0] == 1) {
                    followLink(action[1]);
                    return;
                } else if (action[0] == 0) {
                    boolean followed = false;
                    // exitPairs stores flat (key, link) pairs. The i++ inside the condition steps
                    // onto the link, so i moves by two per pair, and every matching pair is
                    // followed in turn.
                    short[] list = exitPairs[currentNode];
                    if (list != null) {
                        for (int i = 0; i < list.length; i++) {
                            if (list[i++] == action[1]) {
                                followLink(list[i]);
                                followed = true;
                            }
                        }
                    }
                    // With no matching pair, key code 5 falls back to going back through -3.
                    if (!followed && action[1] == 5) {
                        followLink(-3);
                    }
                }
            }
        }
    }

    /**
     * Creates the frame and bar sprites once; the null check on bottomLeftCorner turns later calls
     * into no-ops, and drawBackdrop draws only black until this has run.
     */
    public static void loadSprites() {
        if(bottomLeftCorner != null) {
            return;
        }
        bottomLeftCorner = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00070001), false);
        bottomRightCorner = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00070004), false);
        leftEdge = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050013), false);
        topEdge = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050012), false);
        rightEdge = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050020), false);
        topLeftCorner = new AnimatedSprite(AnimatedSprite.decodeFrame(0x0005000b), false);
        topRightCorner = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050008), false);
        leftBarEnd = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050014), false);
        rightBarEnd = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050022), false);
        leftBarTile = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050027), false);
        rightBarTile = new AnimatedSprite(AnimatedSprite.decodeFrame(0x00050010), false);
        barTile = new AnimatedSprite(AnimatedSprite.decodeFrame(0x0005000f), false);
    }

    /**
     * While loading, draws the loading screen and its bar; otherwise the level paints the current
     * node, then the widget if there is one.
     */
    public final void render(Graphics g) {
        if (loading) {
            g.setColor(0x000000); // background
            g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());

            // Percentage of completed steps; for example, progress 3 of 12 gives 25.
            int p = (progress * 100) / progressTotal;

            // render progress bar
            int progressw = (Display.instance.getWidth() >> 1);
            // The bar is half the screen wide and centred. For example, a width of 240 gives a
            // 120-pixel bar starting at x 60, placed 2 pixels above the vertical middle.
            int progressx = (Display.instance.getWidth() >> 1) - (progressw / 2);
            int progressy = (Display.instance.getHeight() / 2) - 2;
            if (nextNode == 23 || nextNode == 35) {
                // no progress bar for these nodes
                return;
            }

            // For these nodes the screen is cleared only on the first step, and the time hint is
            // built once and then painted on every loading frame, with the bar moved to the
            // bottom.
            if (nextNode == 33 || nextNode == 31 || nextNode == 32 || nextNode == 34) {
                if (progress == 0) {
                    g.setColor(0x000000); // background
                    g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
                }
                // display time preview popup
                if ((GameEngine.minute == 0 || GameEngine.minute == -1)
                        && (GameData.lastAction == 0
                        || GameData.lastAction == -1) && progress == 0) {
                    // The timer is set only when it is idle and lastAction is -1; advance then
                    // holds the arrival until it has counted down.
                    if (GameEngine.timer == 0 && GameData.lastAction == -1) {
                        GameEngine.timer = 3000;
                    }
                    if (timeHint == null) {
                        // hour range shown in the hint
                        int startHour;
                        int endHour;
                        // startHour is 11 plus hour times the span of one step, wrapped to 24. For
                        // example, clockHours 12 and hour 3 give start 17 and end 19, shown as
                        // 5:00 P.M. and 7:00 P.M.; any clockHours other than 24 or 12 uses a
                        // four-hour span.
                        if (GameEngine.clockHours == 24) {
                            startHour = (11 + GameEngine.hour) % 24;
                            endHour = (startHour + 1) % 24;
                        } else if (GameEngine.clockHours == 12) {
                            startHour = (11 + (GameEngine.hour << 1)) % 24;
                            endHour = (startHour + 2) % 24;
                        } else {
                            startHour = (11 + (GameEngine.hour << 2)) % 24;
                            endHour = (startHour + 4) % 24;
                        }
                        String[] params = new String[] { "", "" };
                        StringBuffer buf = new StringBuffer();
                        StringBuffer endBuf = new StringBuffer();
                        // Hours 0 and 12 print as 12 and other hours as the hour mod 12; hours
                        // below 12 get A.M., so hour 0 reads 12:00 A.M.
                        if (startHour == 0 || startHour == 12) {
                            buf.append("12");
                        } else {
                            buf.append(startHour % 12);
                        }
                        if (startHour < 12) {
                            buf.append(":00 A.M.");
                        } else {
                            buf.append(":00 P.M.");
                        }
                        params[0] = buf.toString();
                        if (endHour == 0 || endHour == 12) {
                            endBuf.append("12");
                        } else {
                            endBuf.append(endHour % 12);
                        }
                        if (endHour < 12) {
                            endBuf.append(":00 A.M.");
                        } else {
                            endBuf.append(":00 P.M.");
                        }
                        params[1] = endBuf.toString();
                        timeHint = new MenuList();
                        timeHint.initItems(1, 1, 3);
                        // Applies when either end of the range is 1 or 13 and the first locale is
                        // es or it. Both parameters then become the A.M. or P.M. marker of
                        // startHour, and the range is shown with string 91 when it starts at one
                        // o'clock and with string 90 when it ends there; string 59 is used
                        // otherwise.
                        if (((endHour == 1 || startHour == 1) || (endHour == 13 || startHour == 13))
                                && (Display.locales[0].equals("es") || Display.locales[0].equals("it"))) {
                            // these languages get their own texts around one o'clock
                            if (startHour < 12) {
                                params[1] = "A.M.";
                                params[0] = "A.M.";
                            } else {
                                params[1] = "P.M.";
                                params[0] = "P.M.";
                            }
                            if (startHour == 1 || startHour == 13) {
                                timeHint.setItem(0, 1, Display.substituteArgs(Display.getString(91), params),
                                        null, -1);
                            } else {
                                timeHint.setItem(0, 1, Display.substituteArgs(Display.getString(90), params),
                                        null, -1);
                            }
                        } else {
                            timeHint.setItem(0, 1, Display.substituteArgs(Display.getString(59), params),
                                    null, -1);
                        }
                        timeHint.setMode(9);
                        timeHint.setColors(GameEngine.barColor, GameEngine.barColor, GameEngine.barColor);
                        // Laid out against the full screen once; later frames only paint it.
                        timeHint.relayout(Display.instance.getWidth(), Display.instance.getHeight());
                        timeHint.reset();
                    }
                }
                if (timeHint != null) {
                    timeHint.paint(g, 0, 0);
                }
                // align the bar to the lower border
                progressy = Display.instance.getHeight() - 5 - 5;
            } else if (progress == 0) {
                // On the first step for other nodes, the frame backdrop is drawn except for the
                // listed node indices, which get a plain black screen instead.
                if (nextNode != -1 && nextNode != 35 && nextNode != 24 &&
                        nextNode != 8 && nextNode != 28 && nextNode != 29 && nextNode != 30 &&
                        nextNode != 7 && nextNode != 23 && nextNode != 36 && nextNode != 37 &&
                        nextNode != 43 && nextNode != 0 && currentNode != 24 &&
                        nextNode != 0 && currentNode != 35 && nextNode != 65536 && currentNode != 31) {
                    drawBackdrop(g);
                } else {
                    g.setColor(0x000000); // background
                    g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
                }
            }

            // The bar is a black fill, an outline, and an inner fill (progressw - 1) * p / 100 - 2
            // pixels wide. At p 100 with a 120-pixel bar that is 117 pixels; at p 0 the width is
            // negative, so nothing is filled.
            g.setColor(0x000000);
            g.fillRect(progressx, progressy, progressw, 5);
            g.setColor(0x00c38931);
            g.drawRect(progressx, progressy, progressw, 5);
            g.setColor(0x00ffd968);
            g.fillRect(progressx + 2, progressy + 2, (progressw - 1) * p / 100 - 2, 2);
        } else {
            level.paintScreen(currentNode, g);
            if (currentWidget != null) {
                level.paintMenu(g, currentWidget);
            }
        }
    }

    /**
     * Keys are ignored while loading. Otherwise the widget gets them first unless the pause menu
     * is visible, and the level then always sees them with the current node.
     */
    public final void keyEvent(int key, int type) {
        if (loading) {
            return;
        }
        if (currentWidget != null && !GameData.pauseMenuVisible) {
            currentWidget.handleKey(key, type);
        }
        if (level != null) {
            level.handleKey(currentNode, key, type);
        }
    }

    /**
     * Events are dropped while no level object exists. Type 0 refreshes the level state and resets
     * the widget scroll mode, type 1 only resets the scroll mode, and type 5 asks the level to
     * resume; other types do nothing.
     */
    public final void handleEvent(int type) {
        if (level == null) {
            // level not created yet
            return;
        }
        if (type == 0) {
            level.refreshState();
            MenuList.scrollMode = 0;
        }
        if (type == 1) {
            MenuList.scrollMode = 0;
        }
        if (type == 5) {
            level.requestResume();
        }
    }

    //--------------------------------------
    // Jump/linking helpers
    //--------------------------------------

    private void buildNode(int i) {
        // Builds widget node i from its body at offsets[i]. The body holds an option count,
        // orientation, align flags and mode flags, then a title text id with one resource and its
        // alignment, then two soft-key actions, then one record per option laid out by its type
        // byte. The level hooks see each piece, registerMenu brackets the build with phases 0 and
        // 1, and the soft-key actions end up in exitPairs.
        byte[] dt = data;
        int sptr = offsets[i];
        MenuList widget = new MenuList();
        level.registerMenu(i, widget, 0);

        Vector vc = new Vector();
        // build the new node
        byte optionCount = dt[sptr++];
        // One-element arrays serve as out-parameters for readResources: the images, the sprite and
        // the sprite flag of the last read.
        Image[][] images = new Image[1][];
        AnimatedSprite[] sprites = new AnimatedSprite[1];
        boolean[] useSprite = new boolean[1];
        byte orientation = dt[sptr++];
        byte alignFlags = dt[sptr++];
        level.initMenu(i, widget, orientation, optionCount, alignFlags);

        byte flags = dt[sptr++];
        level.setMenuMode(widget, flags);

        // read heading & image
        int titleId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
        // The level gets the text id and the default string, and its result is used as the
        // heading; a null heading together with no title image leaves the widget without a title.
        String header = level.getMenuText(i, titleId, Display.getString(titleId));

        useSprite[0] = false;
        sptr = readResources(dt, sptr, 1, images, sprites, useSprite);
        Image titleImage = images[0] == null ? null : images[0][0];
        AnimatedSprite titleSprite = sprites[0];
        boolean titleIsSprite = useSprite[0];

        byte titleAlign = dt[sptr++];
        // With a sprite resource the title is set with a null image, because setUpperCaseTitle is
        // only given images.
        if (titleIsSprite) {
            if (header != null || titleSprite != null) {
                level.setUpperCaseTitle(widget, header, null, titleAlign);
            }
        } else if (header != null || titleImage != null) {
            level.setUpperCaseTitle(widget, header, titleImage, titleAlign);
        }
        // read actions
        byte route = dt[sptr++];
        int code = dt[sptr++] & 0xff;
        if (code != 0xff) {
            vc.addElement(new int[] { route, code });
        }
        level.setSoftKey(widget, route, 0);
        route = dt[sptr++];
        code = dt[sptr++] & 0xff;
        if (code != 0xff) {
            vc.addElement(new int[] { route, code });
        }
        level.setSoftKey(widget, route, 1);

        // Record layouts by type: 0 is a text id, three resources and a follow byte. 1 is a header
        // text id, four icon resources, a choice count, that many text ids, one resource per
        // choice and a follow byte. 2 and 3 are read past, looking up only their texts. 4 is a
        // text id and one resource, added as a type 1 label with no follow link.
        for (int t = 0; t < optionCount; t++) {
            byte type = dt[sptr++];
            switch (type) {
                case 0: {
                    int textId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
                    String txt = level.getMenuText(i, textId, Display.getString(textId));
                    useSprite[0] = false;
                    sptr = readResources(dt, sptr, 3, images, sprites, useSprite);
                    Image[] imgs = images[0];
                    AnimatedSprite spr = sprites[0];
                    boolean isSprite = useSprite[0];

                    // A follow byte of 0xff becomes -1, the no-link code of followLink.
                    int follow = dt[sptr++] & 0xff;
                    if (follow == 0xff) {
                        follow = -1; // no follow
                    }
                    if (isSprite) {
                        level.addLabel(i, widget, t, type, txt, spr, follow);
                    } else {
                        level.addLabelWithImages(i, widget, t, type, txt, imgs, follow);
                    }
                    break;
                }
                case 1: {
                    int textId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
                    String header2 = level.getMenuText(i, textId, Display.getString(textId));
                    useSprite[0] = false;
                    sptr = readResources(dt, sptr, 4, images, sprites, useSprite);
                    Image[] icons = images[0];
                    AnimatedSprite iconSprite = sprites[0];
                    boolean iconsAreSprites = useSprite[0];

                    int choiceCount = dt[sptr++] & 0xff;
                    String[] choices = new String[choiceCount];
                    for (int k = 0; k < choiceCount; k++) {
                        int itemTextId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
                        choices[k] = level.getMenuText(i, itemTextId, Display.getString(itemTextId));
                    }

                    // The flag starts from the icons' result, and readResources only ORs into it,
                    // so once the icons need a sprite the choices are read as a sprite as well.
                    useSprite[0] = iconsAreSprites;
                    sptr = readResources(dt, sptr, choiceCount, images, sprites, useSprite);
                    Image[] imgs = images[0];
                    AnimatedSprite itemSprite = sprites[0];
                    boolean isSprite = useSprite[0];

                    int follow = dt[sptr++] & 0xff;
                    if (follow == 0xff) {
                        follow = -1;
                    }
                    if (isSprite) {
                        level.addOptionItem(i, widget, t, header2, iconSprite, choices, itemSprite, follow);
                    } else {
                        level.addOptionItemWithImages(i, widget, t, header2, icons, choices, imgs, follow);
                    }
                    break;
                }
                case 2: {
                    int textId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
                    level.getMenuText(i, textId, Display.getString(textId));
                    useSprite[0] = false;
                    sptr = readResources(dt, sptr, 4, images, sprites, useSprite);
                    // three unused bytes
                    sptr++;
                    sptr++;
                    sptr++;
                    break;
                }
                case 3: {
                    sptr++;
                    int firstTextId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
                    level.getMenuText(i, firstTextId, Display.getString(firstTextId));
                    int secondTextId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
                    level.getMenuText(i, secondTextId, Display.getString(secondTextId));
                    useSprite[0] = false;
                    sptr = readResources(dt, sptr, 3, images, sprites, useSprite);
                    // two unused bytes
                    sptr++;
                    sptr++;
                    break;
                }
                case 4: {
                    int textId = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
                    String txt = level.getMenuText(i, textId, Display.getString(textId));
                    useSprite[0] = false;
                    sptr = readResources(dt, sptr, 1, images, sprites, useSprite);
                    Image[] imgs = images[0];
                    AnimatedSprite spr = sprites[0];
                    if (useSprite[0]) {
                        level.addLabel(i, widget, t, 1, txt, spr, -1);
                    } else {
                        level.addLabelWithImages(i, widget, t, 1, txt, imgs, -1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        level.registerMenu(i, widget, 1);
        level.layoutMenu(widget);

        widgets[i] = widget;
        short[] result = null;
        // The recorded pairs are flattened as route, code, route, code. With no recorded pairs
        // exitPairs stays null, and advance can then only fall back on key code 5.
        if (vc.size() > 0) {
            result = new short[vc.size() << 1];
            for (int k = 0; k < vc.size(); k++) {
                int[] pair = (int[]) vc.elementAt(k);
                result[k << 1] = (short) pair[0];
                result[(k << 1) + 1] = (short) pair[1];
            }
        }
        exitPairs[i] = result;
    }

    /**
     * Reads size records, each a 32-bit id and a type byte, and returns the position after them.
     * If any type is 2 or 3, or requireSprite[0] was already true, all ids become frames of one
     * AnimatedSprite. Otherwise type 0 comes from Display.getImage, type 1 is loaded directly, and
     * other types stay null. imgs[0] stays null when no image is found, so a caller gets a sprite,
     * an image array that may have null holes, or nothing.
     */
    private static int readResources(byte[] dt, int sptr, int size, Image[][] imgs, AnimatedSprite[] sprites, boolean[] requireSprite) {
        imgs[0] = null;
        sprites[0] = null;
        int[] ids = new int[size];
        int[] types = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = (dt[sptr++] << 24) | (dt[sptr++] << 16) | (dt[sptr++] << 8) + (dt[sptr++] & 0xff);
            types[i] = dt[sptr++];
            requireSprite[0] |= types[i] == 2 || types[i] == 3;
        }
        if(requireSprite[0]) {
            short[][] frames = new short[size][];
            for (int i = 0; i < size; i++) {
                frames[i] = AnimatedSprite.decodeFrame(ids[i]);
            }
            sprites[0] = new AnimatedSprite(frames, true);
        } else {
            for(int i = 0; i < size; i++) {
                Image img = null;
                if (types[i] == 0) {
                    img = Display.getImage(ids[i]);
                } else if (types[i] == 1) {
                    img = AnimatedSprite.loadImage(ids[i], 0, 1);
                }
                if (img != null) {
                    if (imgs[0] == null) {
                        imgs[0] = new Image[size];
                    }
                    imgs[0][i] = img;
                }
            }
        }
        return sptr;
    }

    /**
     * A list body is a count byte followed by that many target bytes, with 0xff mapped to -1.
     * Because listOffset equals nodeCount, the offset index used here is simply i.
     */
    private void loadListTargets(int i) {
        byte[] dt = data;
        int sptr = offsets[nodeCount + (i - listOffset)];

        int code = dt[sptr++] & 0xff;
        short[] list = new short[code];
        for (int k = 0; k < list.length; k++) {
            list[k] = (short) (dt[sptr++] & 0xff);
            if (list[k] == 0xff) {
                list[k] = -1;
            }
        }
        listTargets[i - listOffset] = list;
    }

    /**
     * A pair body is exactly two bytes, so the second is read without advancing sptr.
     */
    private void loadPairTargets(int i) {
        byte[] dt = data;
        int sptr = offsets[nodeCount + listCount + (i - pairOffset)];

        short[] list = new short[2];
        list[0] = (short) (dt[sptr++] & 0xff);
        list[1] = (short) (dt[sptr] & 0xff);
        if (list[0] == 0xff) {
            list[0] = -1;
        }
        if (list[1] == 0xff) {
            list[1] = -1;
        }
        pairTargets[i - pairOffset] = list;
    }

    /**
     * Link codes: -1 does nothing, -2 follows the first target of the current list node, 10 is
     * ignored, -3 goes back, and any other non-negative code indexes the jump table. Other
     * negative codes are ignored. Because the check for 10 comes first, jump table entry 10 is
     * never reached.
     */
    private void followLink(int aliased) {
        if (aliased == -1) {
            // no link
        } else if (aliased == -2) { // follow first list target (if it exists)
            // The first target is followed recursively, so it may itself be any link code.
            if (currentTargets != null && currentTargets.length > 0) {
                followLink(currentTargets[0]);
            }
        } else if (aliased == 0xa) {
            // ignored
        } else if (aliased == -3) {
            // go back to the previous node
            hasTarget = false;
            // The entry is popped, not just read; with an empty history there is nowhere to go back.
            if (historySize > 0) {
                nextNode = history[--historySize];
            }
        } else if (aliased >= 0) {
            // An entry of -1 moves nowhere, but handleMenuAction still receives the link code.
            short realNode = jumpTable[aliased];
            if (realNode != -1) {
                hasTarget = true;
                nextNode = realNode;
                // node leave handling
                if (GameData.isMenuState(currentNode)) {
                    nodeValues[currentNode] = (byte) currentWidget.getSelected();
                }
                if (inListSection) {
                    // Each forward link from a widget or list node pushes that node, so going back
                    // pops nodes in reverse visit order.
                    history[historySize++] = currentNode;
                }
            }
            level.handleMenuAction(aliased);
        }
    }

    /**
     * Returns a new MenuList; nothing is registered with the level or cached.
     */
    public final MenuList createWidget() {
        return new MenuList();
    }

    /**
     * Rebuilds the cached structure of node i according to its range, replacing any widget or
     * target array already cached; out-of-range indices are ignored.
     */
    public final void prepareNode(int i) {
        if(i < 0 || i >= nodeCount + pairCount + listCount ) {
            return;
        }
        if (i < nodeCount) { // node (normal)
            buildNode(i);
        } else if (i < nodeCount + listCount) { // list
            loadListTargets(i);
        } else if (i < nodeCount + listCount + pairCount) { // pair
            loadPairTargets(i);
        }
    }

    /**
     * Negative results mean the node has no group; the index is not range-checked.
     */
    public final int groupOf(int i) {
        return groups[i];
    }

    /**
     * Only widget nodes drop their cache, which buildNode rebuilds on the next arrival; list and
     * pair targets stay as they are.
     */
    public final void invalidateNode(int i) {
        if (i >= 0 && i < nodeCount + pairCount + listCount) {
            if (i < nodeCount) { // node (normal)
                widgets[i] = null;
            }
        }
    }

    /**
     * Every widget is rebuilt on its next arrival, while nodeValues keeps the saved selections.
     */
    public final void clearWidgets() {
        for (int i = 0; i < widgets.length; i++) {
            widgets[i] = null;
        }
    }

    /**
     * Clears the screen and draws the frame from tiles, then the bottom bar. If loadSprites has
     * not run, leftEdge is null and only the black fill is drawn.
     */
    public static void drawBackdrop(final Graphics g) {
        int w = Display.instance.getWidth();
        int h = Display.instance.getHeight();
        g.setColor(0x000000); // background
        g.fillRect(0, 0, w, h);
        if (leftEdge != null) {
            int cx = leftEdge.getWidth();
            int dx = w - rightEdge.getWidth();
            int pw = topEdge.getWidth();
            // Top-edge tiles run from the left edge's width up to w minus the right edge's width,
            // stepping by the tile width. For example, w 240, 8-pixel edges and 16-pixel tiles put
            // tiles at 8 through 216.
            for (int i = +cx; i < dx; i += pw) {
                topEdge.paint(g, i, 0);
            }
            // pw and dx are reused here: the side edges are tiled from below the top-left corner
            // to above the bottom-left corner, stepping by leftEdge's height, with both sides at
            // the same y.
            pw = topLeftCorner.getHeight();
            dx = h - bottomLeftCorner.getHeight();
            int px = leftEdge.getHeight();
            for (int i = pw; i < dx; i += px) {
                leftEdge.paint(g, 0, i);
                rightEdge.paint(g, w, i);
            }
            topLeftCorner.paint(g, 0, 0);
            topRightCorner.paint(g, w, 0);
            bottomLeftCorner.paint(g, 0, h);
            bottomRightCorner.paint(g, w, h);

            // bottom bar, with room for item labels at its ends
            if (w / 3 > DCDay.maxlen && GameData.currentState != 7 && GameData.currentState != 9) {
                int leftTileWidth = leftBarTile.getWidth();
                int rightTileWidth = rightBarTile.getWidth();
                int leftSpace = leftBadgeShown ? maxlen + 3 : 0;
                int rightSpace = rightBadgeShown ? maxlen + 3 : 0;
                int barStart = 0;
                int barEnd = w;
                int leftX = 0;
                // Each label area shown gets enough tiles to cover maxlen + 3 pixels plus one
                // more. For example, maxlen 40 and 10-pixel tiles give 43 / 10 + 1 = 5 tiles,
                // followed by the end piece.
                int leftTiles = leftSpace == 0 ? 0 : leftSpace / leftTileWidth + 1;
                if (leftTiles > 0) {
                    for (int k = 0; k < leftTiles; k++) {
                        leftBarTile.paint(g, leftX, h);
                        leftX += leftTileWidth;
                    }
                    leftBarEnd.paint(g, leftX, h);
                    barStart = leftX + leftBarEnd.getWidth();
                }
                // The right side mirrors the left, stepping down from x = w.
                int rightX = w;
                int rightTiles = rightSpace == 0 ? 0 : rightSpace / rightTileWidth + 1;
                if (rightTiles > 0) {
                    for (int k = 0; k < rightTiles; k++) {
                        rightBarTile.paint(g, rightX, h);
                        rightX -= rightTileWidth;
                    }
                    rightBarEnd.paint(g, rightX, h);
                    barEnd = rightX - rightBarEnd.getWidth();
                }
                int tileWidth = barTile.getWidth();
                int x;
                for (x = barStart; x < barEnd; x += tileWidth) {
                    barTile.paint(g, x, h);
                }
                // If the last tile ran past barEnd, one more tile is drawn ending exactly at
                // barEnd, overlapping the tile before it.
                if (x != barEnd) {
                    barTile.paint(g, barEnd - tileWidth, h);
                }
            }
        }
    }

    /**
     * Returns true while the screen is loading.
     */
    public static boolean isSuspended() {
        // Also true while a node switch is being prepared, not only during startup.
        return suspended;
    }

}
