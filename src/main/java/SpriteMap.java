/*
 * Keeps an isometric tile map in two packed int arrays per cell, links the sprites standing on
 * each cell into depth-sorted chains, and paints ground, raised wall stacks, sprites and template
 * outlines for the current view. Setup runs init, then buildTemplateIndex, because that call
 * allocates the span, ordering and selection buffers that updateSelection and paint read. Sprites
 * enter and leave cells through placeSprite and removeSprite, which also stamp or clear their
 * footprint flags in cellFlags. updateSelection, driven by sprite 0, hides the template group
 * under it and marks wall cells in front of it, and paint then draws those marked cells as ground.
 * All state lives in static fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteMap {

    /**
     * A cell index is row * mapWidth + col throughout; both dimensions are fixed by init.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Set by init; until then setViewTarget stores the view position without clamping it.
     */
    public static boolean initialized;

    // per cell: bits 0-2 edge flags of layer 0, bits 9+ tile ids (7 bits per layer), bit 30/31 sprite footprint
    private static int[] cellFlags;

    // per cell: bits 0-5 and 7-12 template indices, bits 14-16 stack height, bits 21+ first sprite index
    private static int[] cellBits;

    // two entries per row: first and last visible column
    private static short[] spanBounds;

    /**
     * First and last map rows touched by the last computeVisibleRange call, clamped to the map;
     * paint walks rows in this range and takes each row's columns from spanBounds.
     */
    private static int firstRow;
    private static int lastRow;
    /**
     * isoWidth is the map's pixel width, 10 px per column plus 10 px per row, and maxScreenY its
     * last pixel row; setViewTarget keeps the view inside both.
     */
    private static int isoWidth;
    private static int maxScreenY;
    /**
     * Screen x of the left edge of cell (0,0)'s image; cellX adds 10 px per column and subtracts
     * 10 px per row.
     */
    private static int originX;
    /**
     * Lowest view y allowed; it starts at 0 and markRegion lowers it so that walls raised near the
     * top edge can be scrolled into view.
     */
    private static int minScrollY;
    /**
     * Selection state kept by updateSelection: hasSelection holds whether the last marking
     * updateEdges call changed any cell, selectedTile the template under sprite 0, selectedIndex
     * its cell, and selectedBlocked whether that cell lies inside a template rectangle.
     */
    public static boolean hasSelection;
    private static int selectedTile;
    private static int selectedIndex;
    private static boolean selectedBlocked;
    /**
     * Top-left of the view in map pixels; paint temporarily makes these relative to the clip
     * origin and restores the saved values at its end.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Screen clip as left and top plus exclusive right and bottom; init sets it to (0, 0,
     * viewWidth, viewHeight).
     */
    private static int clipX;
    private static int clipY;
    private static int clipRight;
    private static int clipBottom;
    /**
     * Output of computeCell, read right after each call.
     */
    private static int cellCol;
    private static int cellRow;
    /**
     * Each template is a short[16]: [0] group id, [1..4] left, top, width and height in cells,
     * [5..12] four x/y outline points in map pixels, [13] a style index into
     * GameData.tileTriggers. Entry 0 is a placeholder meaning no template, so valid indices run
     * 1..templateCount-1.
     */
    private static short[][] tileTemplates;
    private static int templateCount;
    /**
     * Scratch list of template indices for applyTemplateBits, sized templateCount by
     * buildTemplateIndex so that a whole group fits.
     */
    private static int[] stackBuf;
    /**
     * Indexed by group id; false hides a group: walls whose lower-field template belongs to it
     * draw only one level plus a cap image, updateEdges may mark them, and the group's outlines
     * are skipped.
     */
    private static boolean[] visibleTile;
    /**
     * Widest sprite footprint in cells; maxSpriteSpan holds the same width in pixels (times 20)
     * and widens the sprite pass of paint.
     */
    public static int spanUnit;
    private static int maxSpriteSpan;
    private static AnimatedSprite[] sprites;
    /**
     * tileInfo[type][1] == 1 makes sprites of that type stamp their footprint into cellFlags;
     * tileInfo[type][0] decides whether bit 31 is stamped as well.
     */
    private static int[][] tileInfo;
    /**
     * Sprite indices drawn by the ordered pass of the last paint, in drawing order; entries
     * 0..drawnCount-1 are valid.
     */
    private static short[] drawOrder;
    private static int drawnCount;
    /**
     * Cells collected while resolving overlaps for one sprite cell; spriteOrder below is the queue
     * of cells waiting to be drawn, ended by -1.
     */
    private static short[] pathBuf;
    private static short[] spriteOrder;
    private static int orderCount;
    /**
     * Tallest sprite footprint in rows; bounds the overlap search in paint.
     */
    public static int maxSpriteSpanY;
    /**
     * true moves a sprite into the first, unordered sprite pass of paint; false leaves it in the
     * depth-ordered pass.
     */
    private static boolean[] spriteVisible;
    /**
     * The four outline points of one template relative to the view, filled by paint and read by
     * drawScreenBar.
     */
    private static int[] screenXs = new int[4];
    private static int[] screenYs = new int[4];

    private SpriteMap() {
    }

    /**
     * Example for a 10 x 10 map: maxScreenY 99, isoWidth 200 and originX 100 - 10 + 0 = 90, so
     * cell (0,0)'s image spans x 90..110.
     */
    public static final void init(AnimatedSprite[] spriteList, int[][] typeInfo, int left, int top, int viewWidth, int viewHeight, int width, int height) {
        initialized = true;
        sprites = spriteList;
        spriteVisible = new boolean[spriteList.length];
        tileInfo = typeInfo;
        clipX = 0;
        clipY = 0;
        clipRight = viewWidth + 0;
        clipBottom = viewHeight + 0;
        mapWidth = width;
        mapHeight = height;
        maxScreenY = 5 * (width + height) - 1;
        isoWidth = 10 * (width + height);
        originX = (isoWidth >> 1) - 10 + 5 * (height - width);
        minScrollY = 0;

        int cellCount = width * height;
        cellFlags = new int[cellCount];
        cellBits = new int[cellCount];
        while (--cellCount >= 0) {
            // Bits 21-31 all set read back as -1 through the arithmetic shift cellBits >> 21,
            // which is the marker for an empty sprite chain.
            cellBits[cellCount] |= 0xffe00000;
        }

        // Index 0 is reserved, so real templates start at 1 and a zero template field means no
        // template.
        templateCount = 1;
        tileTemplates = new short[64][];
        tileTemplates[0] = new short[16];
        drawnCount = 0;
    }

    /**
     * Links the sprite into the chain of the cell under its 16.16 position, first unlinking it if
     * it still has a cell. An active sprite goes before the first active sprite whose x and y are
     * both at least its own; an inactive sprite, or one at or before an active head on both axes,
     * becomes the new head. The position must lie inside the map, as the cell index is not
     * checked.
     */
    public static final void placeSprite(int index) {
        AnimatedSprite sprite;
        if ((sprite = sprites[index]).tile != -1) {
            removeSprite(index);
        }
        // The integer part of a 16.16 coordinate is the cell: x 0x38000 (3.5) gives column 3.
        int col = sprite.x >> 16;
        int row = sprite.y >> 16;
        int cell = row * mapWidth + col;
        sprite.tile = cell;
        int head;
        if ((head = cellBits[cell] >> 21) == -1) {
            // Bits 0-20 are kept and the head index is replaced; index << 21 fills bits 21-31, so
            // indices above 1023 would not read back correctly.
            cellBits[cell] &= 0x1fffff;
            cellBits[cell] |= index << 21;
            sprite.extra = -1;
        } else {
            int x = sprite.x;
            int y = sprite.y;
            int headActive = sprites[head].active;
            // The walk runs only when the new sprite is active and the head is inactive or lies
            // ahead of it on some axis; otherwise the sprite becomes the head below.
            if (sprite.active != 0 && (y > sprites[head].y || x > sprites[head].x || headActive == 0)) {
                // keep the chain sorted: insert before the first active sprite that is not in front
                int prev = head;
                while (true) {
                    int next;
                    if ((next = sprites[prev].extra) == -1) {
                        sprites[prev].extra = index;
                        sprite.extra = -1;
                        break;
                    }
                    if (y <= sprites[next].y && x <= sprites[next].x && sprites[next].active != 0) {
                        sprites[prev].extra = index;
                        sprite.extra = next;
                        break;
                    }
                    prev = next;
                }
            } else {
                cellBits[cell] &= 0x1fffff;
                cellBits[cell] |= index << 21;
                sprite.extra = head;
            }
        }
        // The footprint covers spanX x spanY cells ending at the sprite's cell: cell (5,7) with
        // span 2 x 3 covers columns 4-5 and rows 5-7. Mode 1 sets bit 30; bit 31 is added when 4 *
        // tileInfo[type][0] has bit 2 set, as the value 1 gives.
        if (tileInfo[sprite.type][1] == 1) {
            int spanX = sprite.spanX;
            int spanY = sprite.spanY;
            setCellBits(col - (spanX - 1), row - (spanY - 1), spanX, spanY, 1 | 4 * tileInfo[sprite.type][0]);
        }
    }

    /**
     * Unlinks the sprite from the chain of its recorded cell and clears its footprint bits. The
     * sprite must be in that chain, since the predecessor walk does not stop at the chain's end.
     */
    public static final void removeSprite(int index) {
        AnimatedSprite sprite = sprites[index];
        int next = sprite.extra;
        int cell = sprite.tile;
        int prev = cellBits[cell] >> 21;
        // When the head leaves, next becomes the head; a next of -1 shifts to 0xffe00000 and so
        // restores the empty marker.
        if (index == prev) {
            cellBits[cell] &= 0x1fffff;
            cellBits[cell] |= next << 21;
        } else {
            while (sprites[prev].extra != index) {
                prev = sprites[prev].extra;
            }
            sprites[prev].extra = next;
        }
        // no longer in a cell, so the next placeSprite does not remove it again
        sprite.tile = -1;
        int type = sprite.type;
        if (tileInfo[type][1] == 1) {
            int spanX = sprite.spanX;
            int spanY = sprite.spanY;
            // Mode 2 clears bits 30 and 31 over the footprint, undoing the stamp made by
            // placeSprite.
            setCellBits((sprite.x >> 16) - (spanX - 1), (sprite.y >> 16) - (spanY - 1), spanX, spanY, 2);
        }
    }

    /**
     * Rounds the clip size up to whole 20 px tiles with at least one spare tile: width 176 becomes
     * 196, then 216, then 200; width 180 becomes 200 directly.
     */
    public static final void createBackBuffer() {
        int width = clipRight - clipX + 20;
        if (width % 20 != 0) {
            width += 20;
        }

        int height = clipBottom - clipY + 20;
        if (height % 20 != 0) {
            height += 20;
        }

        Image.createImage(width / 20 * 20, height / 20 * 20);

    }

    /**
     * Writes template | extraBits into the upper field (bits 7-13) and/or the lower field (bits
     * 0-6) of each cell in the rectangle. Only one-row or one-column rectangles are clipped to the
     * map; larger ones must already fit. Mode 1 writes both fields; mode 2 writes only into empty
     * fields, judged by the 6-bit template part, so a 64 flag alone does not count as filled.
     */
    private static final void fillTileRect(int x, int y, int width, int height, int template, int extraBits, int mode) {
        int value = template | extraBits;
        if (height == 1) {
            if (y < 0) {
                return;
            }
            // Clipping on the left: x -2 with width 5 becomes x 0 with width 3.
            if (x < 0) {
                width += x;
                x = 0;
            }
            if (x + width > mapWidth) {
                width = mapWidth - x;
            }
        } else if (width == 1) {
            if (x < 0) {
                return;
            }
            if (y < 0) {
                height += y;
                y = 0;
            }
            if (y + height > mapHeight) {
                height = mapHeight - y;
            }
        }
        int rowStart = y * mapWidth + x;
        int end = rowStart + height * mapWidth;
        for (; rowStart < end; rowStart += mapWidth) {
            int cell = rowStart;
            for (int remaining = width; remaining > 0; remaining--) {
                boolean apply = false;
                boolean upperEmpty = false;
                boolean lowerEmpty = false;
                int flags = mode;
                if ((mode & 1) == 1) {
                    apply = true;
                } else if ((flags & 2) == 2) {
                    if (readBits(cell, 1) == 0) {
                        upperEmpty = true;
                    }
                    if (readBits(cell, 2) == 0) {
                        lowerEmpty = true;
                    }
                    if ((flags & 4) == 4) {
                        if (upperEmpty) {
                            apply = true;
                        }
                    } else if ((flags & 8) == 8) {
                        if (lowerEmpty) {
                            apply = true;
                        }
                    } else if (upperEmpty) {
                        apply = true;
                        if (!lowerEmpty) {
                            flags = 4;
                        }
                    } else if (lowerEmpty) {
                        apply = true;
                        flags = 8;
                    }
                }
                if (apply) {
                    // flags 4 targets only the upper field and flags 8 only the lower one; values
                    // without those bits, such as 1 or 2, write both.
                    if ((flags & 4) == 4 || (flags & 8) == 0) {
                        cellBits[cell] &= ~0x3f80;
                        cellBits[cell] |= value << 7;
                    }
                    if ((flags & 4) == 0) {
                        cellBits[cell] &= ~0x7f;
                        cellBits[cell] |= value;
                    }
                }
                cell++;
            }
        }

    }

    /**
     * Returns the highest-numbered template whose rectangle contains cells x..x+width and
     * y..y+height inclusive, or 0 if none does. Callers pass width - 1 and height - 1, so a 1 x 1
     * probe at (4,6) asks whether column 4, row 6 is inside. Because the search runs downward from
     * templateCount - 1, the later template wins where two overlap.
     */
    private static final int findTemplate(int x, int y, int width, int height) {
        int right = width + x;
        int bottom = height + y;
        for (int t = templateCount; --t > 0;) {
            short[] rect;
            if (x >= (rect = tileTemplates[t])[1] && y >= rect[2] && right < rect[1] + rect[3] && bottom < rect[2] + rect[4]) {
                return t;
            }
        }

        return 0;
    }

    /**
     * Groups the templates, sorts them, rewrites every cell's template fields to the sorted
     * indices, flags template corners, allocates the per-view buffers, resets the selection and
     * measures the largest sprite footprint. It must run after init and before updateSelection or
     * paint, which read the arrays allocated here.
     */
    public static final void buildTemplateIndex() {
        boolean settled;
        short maxGroup;
        // merge the groups of touching, overlapping templates until nothing changes
        do {
            settled = true;
            maxGroup = 0;
            for (int i = 1; i < templateCount; i++) {
                short group = tileTemplates[i][0];
                short left = tileTemplates[i][1];
                short top = tileTemplates[i][2];
                short width = tileTemplates[i][3];
                short height = tileTemplates[i][4];
                for (int j = 1; j < templateCount; j++) {
                    short[] other;
                    short otherGroup = (other = tileTemplates[j])[0];
                    if (group != otherGroup) {
                        short otherLeft = other[1];
                        short otherWidth = other[3];
                        // overlapX is strict while the test below is inclusive, so two templates
                        // merge only when they touch or overlap on both axes and overlap strictly
                        // on at least one. Corner contact alone does not merge: (0,0,2,2) and
                        // (2,2,2,2) fail, while (0,0,2,2) and (2,0,2,2) merge through overlapY.
                        boolean overlapX = left + width > otherLeft && left < otherLeft + otherWidth;
                        if (left + width >= otherLeft && left <= otherLeft + otherWidth) {
                            short otherTop = other[2];
                            short otherHeight = other[4];
                            boolean overlapY = top + height > otherTop && top < otherTop + otherHeight;
                            if ((overlapX || overlapY) && top + height >= otherTop && top <= otherTop + otherHeight) {
                                // Both take the smaller group id; repeating the passes until
                                // nothing changes spreads the minimum id through each connected
                                // cluster.
                                if (group < otherGroup) {
                                    other[0] = group;
                                } else {
                                    tileTemplates[i][0] = otherGroup;
                                    group = otherGroup;
                                }
                                settled = false;
                            }
                        }
                    }
                }

                if (group > maxGroup) {
                    maxGroup = group;
                }
            }
        } while (!settled);
        // Group ids index visibleTile directly, so it needs maxGroup + 1 entries.
        visibleTile = new boolean[maxGroup + 1];
        stackBuf = new int[templateCount];
        short[] remap = new short[templateCount];
        // Copies of the unsorted templates let the remap loop find where each one moved.
        short[][] original = new short[templateCount][16];
        for (int i = 1; i < templateCount; i++) {
            System.arraycopy(tileTemplates[i], 0, original[i], 0, 16);
        }

        // Exchange sort over indices 1..templateCount-1: a later template moves ahead when its
        // bottom edge (top + height) is not lower and its right edge (left + width) lies strictly
        // further left.
        for (int pass = 1; pass < templateCount - 1; pass++) {
            for (int i = 1; i < templateCount - pass; i++) {
                if (tileTemplates[i + 1][2] + tileTemplates[i + 1][4] <= tileTemplates[i][2] + tileTemplates[i][4] && tileTemplates[i + 1][1] + tileTemplates[i + 1][3] < tileTemplates[i][1] + tileTemplates[i][3]) {
                    short[] swap = tileTemplates[i];
                    tileTemplates[i] = tileTemplates[i + 1];
                    tileTemplates[i + 1] = swap;
                }
            }

        }

        // map old template indices to their sorted positions
        int oldIndex = templateCount;
        while (--oldIndex > 0) {
            int newIndex = templateCount;
            while (--newIndex > 0) {
                // Templates are matched by left and top alone, so each template's top-left cell
                // identifies it.
                if (tileTemplates[newIndex][1] == original[oldIndex][1] && tileTemplates[newIndex][2] == original[oldIndex][2]) {
                    remap[oldIndex] = (short) newIndex;
                    break;
                }
            }
        }
        // remap[0] stays 0, so cells without a template keep 0; the mask 0x1fbf clears bits 0-5
        // and 7-12 and keeps the 64 flags in bits 6 and 13.
        for (int cell = mapWidth * mapHeight - 1; cell >= 0; cell--) {
            int lower = readBits(cell, 2);
            int upper = readBits(cell, 1);
            cellBits[cell] &= ~0x1fbf;
            cellBits[cell] |= remap[lower] | remap[upper] << 7;
        }

        int t = templateCount;
        while (--t > 0) {
            short left = tileTemplates[t][1];
            short top = tileTemplates[t][2];
            int right = tileTemplates[t][3] + left - 1;
            int bottom = tileTemplates[t][4] + top - 1;
            int topRow = top * mapWidth;
            int bottomRow = bottom * mapWidth;
            // The top-left, top-right and bottom-left corner cells that hold a layer-0 wall get
            // both exposed-face bits (value 3), so paint draws both faces there.
            if (hasEdge(topRow + left, 0)) {
                cellFlags[topRow + left] |= 3;
            }
            if (hasEdge(topRow + right, 0)) {
                cellFlags[topRow + right] |= 3;
            }
            if (hasEdge(bottomRow + left, 0)) {
                cellFlags[bottomRow + left] |= 3;
            }
        }

        // Two shorts per row: the first and last visible column written by computeVisibleRange.
        spanBounds = new short[mapHeight << 1];
        spriteOrder = new short[sprites.length];
        pathBuf = new short[mapWidth];
        drawOrder = new short[sprites.length];
        selectedTile = 0;
        selectedBlocked = false;
        selectedIndex = -1;
        hasSelection = false;

        // Starting both maxima at 1 keeps the bounds usable when every sprite slot is null.
        maxSpriteSpan = 1;
        maxSpriteSpanY = 1;
        for (int n = sprites.length; --n >= 0;) {
            if (sprites[n] != null) {
                maxSpriteSpan = Math.max(sprites[n].spanX, maxSpriteSpan);
                maxSpriteSpanY = Math.max(sprites[n].spanY, maxSpriteSpanY);
            }
        }

        // A widest spanX of 3 gives spanUnit 3 and maxSpriteSpan 60 px.
        spanUnit = maxSpriteSpan;
        maxSpriteSpan *= 20;
    }

    /**
     * Fills the outline area between the four points with 2 px high rows, one per screen y.
     * Segment 0 (point 0 to 1) starts 4 px wide, growing 4 px per row while moving 2 px left;
     * segment 1 keeps its width and moves 2 px left, or right when point 2 lies right of point 0;
     * segment 2 shrinks 4 px per row while moving 2 px right. Starting at x 100, three rows of
     * segment 0 draw at x 100, 98, 96 with widths 4, 8, 12.
     */
    private static final void drawScreenBar(int color, Graphics g) {
        boolean flipped = false;
        if (screenXs[2] > screenXs[0]) {
            flipped = true;
        }
        int segment = 0;
        int x = screenXs[0];
        int y = screenYs[0];
        int stepX = -2;
        int width = 4;
        int stepWidth = 4;
        g.setColor(color);
        while (segment < 3) {
            if (segment == 1) {
                if (flipped) {
                    stepX = 2;
                }
                stepWidth = 0;
            } else if (segment == 2) {
                if (!flipped) {
                    stepX = 2;
                }
                stepWidth = -4;
            }
            segment++;
            int segmentEnd;
            // A segment that ends above the clip is skipped in one step by advancing x and width
            // by its row count, so the next segment starts where it would have.
            if ((segmentEnd = screenYs[segment]) < clipY) {
                int skipped;
                x += stepX * (skipped = segmentEnd - y);
                width += stepWidth * skipped;
                y = segmentEnd;
            } else {
                int end = Math.min(segmentEnd, clipBottom);
                while (y < end) {
                    g.fillRect(x, y, width, 2);
                    width += stepWidth;
                    x += stepX;
                    y++;
                }
                // Reaching the clip bottom ends the drawing, because later segments lie lower
                // still.
                if (end == clipBottom) {
                    return;
                }
            }
        }

    }

    /**
     * Writes the template that contains the rectangle into its empty cell fields with the 64 flag,
     * or clears both fields when no template does, then adds a level-0 wall with id tile to each
     * cell of the rectangle's first row, or of its first column when it is taller than wide.
     */
    public static final void markRegion(int x, int y, int width, int height, int repeat, int tile) {
        int template;
        if ((template = findTemplate(x, y, width - 1, height - 1)) != 0) {
            fillTileRect(x, y, width, height, template, 64, 2);
        } else {
            fillTileRect(x, y, width, height, 0, 0, 1);
        }
        while (--repeat >= 0) {
            int level = 0;
            int row = y;
            int col = x;
            // Lowers the scroll limit to 21 px above the top of cell (x, y) so walls raised there
            // stay reachable: x 1, y 2 gives 5 * 3 - 21 = -6.
            minScrollY = Math.min(5 * (row + x) - 16 - 5, minScrollY);
            int count = width;
            int stepCol = 1;
            int stepRow = 0;

            if (height > width) {
                count = height;
                stepCol = 0;
                stepRow = 1;
            }
            while (--count >= 0) {
                addTemplateTile(col, row, level, tile);
                col += stepCol;
                row += stepRow;
            }

        }
    }

    /**
     * Sets (mark true) or clears the 0x20000 mark on the wall runs just right of and below cell
     * (x, y), returning whether any cell changed. The row run starts at the right neighbour when
     * that wall has no wall above or below it, otherwise at the cell below, and extends left and
     * right through layer-0 walls with no wall above whose group is hidden. The column run starts
     * at the cell below when that wall has no wall to its left or right, otherwise at the right
     * neighbour, and extends up and down through hidden-group walls with no wall to their left.
     */
    private static final boolean updateEdges(int x, int y, boolean mark) {
        boolean rowChanged = false;
        boolean colChanged = false;
        int cell = y * mapWidth + x;
        int below = cell + mapWidth;
        boolean rowMatched = false;
        int markBit = mark ? 0x20000 : 0;
        int start = below;
        boolean horizontal = false;
        int startRow = y;
        int startCol = x;
        if (x < mapWidth - 1 && hasEdge(cell + 1, 0) && (y == 0 || !hasEdge(cell + 1 - mapWidth, 0)) && (y == mapHeight - 1 || !hasEdge(below + 1, 0))) {
            horizontal = true;
            start = cell + 1;
            startCol++;
        } else {
            startRow++;
        }
        // A run starts only when its first cell is not yet in the wanted state: unmarked and
        // hidden when marking, marked when clearing. The horizontal case needs no range check,
        // since x < mapWidth - 1 was already tested.
        if ((horizontal || startRow < mapHeight && hasEdge(start, 0)) && (mark && (cellBits[start] & 0x20000) == 0 && !isTemplateVisible(cellBits[start] & 0x3f) || !mark && (cellBits[start] & 0x20000) != 0)) {
            rowMatched = true;
            int current = start;
            int col = startCol;
            while (col >= 0 && hasEdge(current, 0)) {
                if ((startRow == 0 || !hasEdge(current - mapWidth, 0)) && !isTemplateVisible(cellBits[current] & 0x3f)) {
                    cellBits[current] = cellBits[current] & ~0x20000 | markBit;
                    col--;
                    current--;
                    rowChanged = true;
                    continue;
                }
                // The wall that ends the leftward walk gets its exposed-toward-col+1 bit (value 2)
                // set when marking and cleared when clearing.
                cellFlags[current] &= ~2;
                if (mark) {
                    cellFlags[current] |= 2;
                }
                break;
            }
            current = start + 1;
            col = startCol + 1;
            while (col < mapWidth && hasEdge(current, 0) && (startRow == 0 || !hasEdge(current - mapWidth, 0)) && !isTemplateVisible(cellBits[current] & 0x3f)) {
                cellBits[current] = cellBits[current] & ~0x20000 | markBit;
                col++;
                current++;
                rowChanged = true;
            }
        }
        boolean vertical = false;
        int colStart = x;
        int rowStart = y;
        int columnCell;
        if (y < mapHeight - 1 && hasEdge(below, 0) && (x == 0 || !hasEdge(below - 1, 0)) && (x == mapWidth - 1 || !hasEdge(below + 1, 0))) {
            vertical = true;
            columnCell = below;
            rowStart++;
        } else {
            columnCell = cell + 1;
            colStart++;
        }
        // rowMatched && vertical lets the column run follow a row run even when its first cell is
        // already in the wanted state.
        if ((vertical || colStart < mapWidth && hasEdge(columnCell, 0)) && (rowMatched && vertical || mark && (cellBits[columnCell] & 0x20000) == 0 && !isTemplateVisible(cellBits[columnCell] & 0x3f) || !mark && (cellBits[columnCell] & 0x20000) != 0)) {
            int current = columnCell;
            int row = rowStart;
            while (row >= 0 && hasEdge(current, 0)) {
                if ((colStart == 0 || !hasEdge(current - 1, 0)) && !isTemplateVisible(cellBits[current] & 0x3f)) {
                    cellBits[current] = cellBits[current] & ~0x20000 | markBit;
                    row--;
                    current -= mapWidth;
                    colChanged = true;
                    continue;
                }
                // The wall that ends the upward walk gets its exposed-toward-row+1 bit (value 1)
                // set or cleared the same way.
                cellFlags[current] &= ~1;
                if (mark) {
                    cellFlags[current] |= 1;
                }
                break;
            }
            current = columnCell + mapWidth;
            rowStart++;
            while (rowStart < mapHeight && hasEdge(current, 0) && (colStart == 0 || !hasEdge(current - 1, 0)) && !isTemplateVisible(cellBits[current] & 0x3f)) {
                cellBits[current] = cellBits[current] & ~0x20000 | markBit;
                rowStart++;
                current += mapWidth;
                colChanged = true;
            }
        }
        // When both runs changed, the diagonal cell (x+1, y+1) follows them if it is a wall not
        // yet in the wanted state.
        if (x + 1 < mapWidth && y + 1 < mapHeight && rowChanged && colChanged) {
            below++;
            if (hasEdge(below, 0) && (mark && (cellBits[below] & 0x20000) == 0 && !isTemplateVisible(cellBits[below] & 0x3f) || !mark && (cellBits[below] & 0x20000) != 0)) {
                cellBits[below] = cellBits[below] & ~0x20000 | markBit;
            }
        }
        return rowChanged || colChanged;
    }

    /**
     * Removes the walls of layers 0..layers-1 in the rectangle and restores the exposed faces of
     * their neighbours above and to the left. First it clears the 64 flags (bits 6 and 13) in the
     * rectangle and in copies moved one cell up and left per pass.
     */
    public static final void clearRegion(int x, int y, int width, int height, int layers, int tile) {
        int scaled;
        // passes is layers * 2.1 rounded up: layers 1 gives 21, raised to 31, so 3 passes; layers
        // 2 gives 42, raised to 52, so 5.
        if ((scaled = layers * 21) % 10 != 0) {
            scaled += 10;
        }

        int passes = scaled / 10;
        int top = y;
        int left = x;
        while (--passes >= 0) {
            int rowCell = top * mapWidth + left;
            int right = left + width;
            for (int row = top; row < top + height; row++) {
                int cell = rowCell;
                for (int col = left; col < right; col++) {
                    if (inBounds(col, row)) {
                        cellBits[cell] &= ~0x2040;
                    }
                    cell++;
                }
                rowCell += mapWidth;
            }
            top--;
            left--;
        }

        int right = width + x;
        int bottom = height + y;
        while (--bottom >= y) {
            int col = right;
            while (--col >= x) {
                boolean hadEdge = hasEdge(col + bottom * mapWidth, 0);
                int cell = bottom * mapWidth + col;
                // The stack height is read before any change, and it is zeroed only when the
                // removed layer count equals it.
                int stackHeight = (cellBits[cell] & 0x1c000) >> 14;
                cellFlags[cell] &= 0x3fffffff;
                int shift = 0;
                for (int layer = 0; layer < layers; layer++) {
                    // After a layer's edge bits go, the neighbours above and to the left are
                    // re-added at that layer, so addTemplateTile recomputes their faces toward
                    // this now empty cell. templateAt cannot return -1 here, because
                    // addTileIfPresent proceeds only when that neighbour has the layer.
                    if (hasEdge(cell, layer)) {
                        cellFlags[cell] &= ~(7 << shift);
                        if (bottom > 0) {
                            addTileIfPresent(col, bottom - 1, layer, templateAt(col, bottom - 1, layer));
                        }
                        if (col > 0) {
                            addTileIfPresent(col - 1, bottom, layer, templateAt(col - 1, bottom, layer));
                        }
                    }
                    shift += 3;
                }
                if (stackHeight == layers) {
                    cellBits[cell] &= ~0x1c000;
                }
                // A cell that had a layer-0 wall gets tile as its layer-0 id, which paint then
                // draws as ground.
                if (hadEdge) {
                    setCellIndex(col, bottom, tile);
                }
            }
        }

    }

    /**
     * Mode bit 1 marks, otherwise the bits are cleared; mode bit 4 works on the single template,
     * bit 8 on every template of its group, so callers use 5 and 9 to mark and 6 and 10 to clear.
     * On each affected wall cell it sets or clears the 0x20000 mark, plus the left neighbour's
     * value-2 face bit and the upper neighbour's value-1 face bit when those neighbours are walls.
     */
    private static final void applyTemplateBits(int template, int mode) {
        int count = 0;
        int markBit = 0;
        int edgeMask = 0;
        if ((mode & 1) == 1) {
            markBit = 0x20000;
            edgeMask = -1;
        }
        if ((mode & 4) == 4) {
            stackBuf[count++] = template;
        } else if ((mode & 8) == 8) {
            short group = tileTemplates[template][0];
            for (int t = templateCount; --t > 0;) {
                if (tileTemplates[t][0] == group) {
                    stackBuf[count++] = t;
                }
            }

        }
        for (int n = count; --n >= 0;) {
            int current = stackBuf[n];
            short left = tileTemplates[current][1];
            short top = tileTemplates[current][2];
            short width = tileTemplates[current][3];
            short height = tileTemplates[current][4];
            int bottom = height + top;
            int right = width + left;
            int rowCell = top * mapWidth + left;
            for (int row = top; row < bottom; row++) {
                int cell = rowCell;
                for (int col = left; col < right; col++) {
                    if (hasEdge(cell, 0)) {
                        boolean apply = false;
                        if ((mode & 4) == 4) {
                            // In single-template mode only cells of the right column below the top
                            // row, or of the bottom row right of the left column, qualify, and
                            // only when the cell above lies inside a collected template.
                            if (row > top && col == right - 1 || col > left && row == bottom - 1) {
                                // the cell above must lie inside one of the collected templates
                                int probeRow = row - 1;
                                boolean inside = false;
                                if (col >= 0 && probeRow >= 0) {
                                    for (int m = count; --m >= 0;) {
                                        short[] other = tileTemplates[stackBuf[m]];
                                        if (col >= other[1] && probeRow >= other[2] && col < other[3] + other[1] && probeRow < other[4] + other[2]) {
                                            inside = true;
                                            break;
                                        }
                                    }
                                }
                                if (inside) {
                                    apply = true;
                                }
                            }
                        } else if ((mode & 8) == 8) {
                            apply = true;
                        }
                        if (apply) {
                            if (col > 0 && hasEdge(cell - 1, 0)) {
                                cellFlags[cell - 1] &= ~2;
                                cellFlags[cell - 1] |= 2 & edgeMask;
                            }
                            if (row > 0 && hasEdge(cell - mapWidth, 0)) {
                                cellFlags[cell - mapWidth] &= ~1;
                                cellFlags[cell - mapWidth] |= 1 & edgeMask;
                            }
                            cellBits[cell] &= ~0x20000;
                            cellBits[cell] |= markBit;
                        }
                    }
                    cell++;
                }

                rowCell += mapWidth;
            }

        }

    }

    /**
     * Layer 1 reads the upper template field (bits 7-12) and any other layer value the lower field
     * (bits 0-5); the 64 flags in bits 6 and 13 are masked out.
     */
    private static final int readBits(int cellIndex, int layer) {
        int bits = cellBits[cellIndex];

        if (layer == 1) bits >>= 7;

        return bits & 0x3F;
    }

    /**
     * Compares flat indices only: with mapWidth 10, cell 23 matches 22, 24, 13 and 33.
     */
    public static final boolean isAdjacent(final int cellA, final int cellB) {
        if (cellA + 1 == cellB) return true;
        if (cellA - 1 == cellB) return true;
        if (cellA + mapWidth == cellB) return true;
        if (cellA - mapWidth == cellB) return true;
        return false;
    }

    private static final int readBitsAt(int x, int y, int layer) {
        return readBits(y * mapWidth + x, layer);
    }

    /**
     * Does nothing while sprite 0's state[6] is 6 or its cell carries bit 0x100000 from
     * setFlagRect. Otherwise every group is shown except sprite 0's, and the marks move from the
     * previous template to the current one: inside a template rectangle the single template is
     * marked (mode 5), outside it the whole group (mode 9), and the previous one is cleared with
     * the matching mode.
     */
    public static final void updateSelection(int x, int y) {
        if (GameEngine.sprites[0].state[6] == 6) {
            return;
        }
        // Entry 0 is left as it is; groups 1 and up start visible.
        int k = visibleTile.length;
        while (--k > 0) {
            visibleTile[k] = true;
        }
        int cell = (sprites[0].y >> 16) * mapWidth + (sprites[0].x >> 16);
        boolean locked = (cellBits[cell] & 0x100000) != 0;
        if (locked) {
            return;
        }
        AnimatedSprite player = sprites[0];
        int fixedX = player.x;
        int fixedY = player.y;
        // Each cell holds two templates split along its diagonal: fraction x 0x4000 with fraction
        // y 0x8000 picks the upper field, the reverse picks the lower one.
        int tile = (fixedX & 0xffff) <= (fixedY & 0xffff) ? readBitsAt(fixedX >> 16, fixedY >> 16, 1) : readBitsAt(fixedX >> 16, fixedY >> 16, 2);
        short group = tileTemplates[tile][0];
        short selectedGroup = tileTemplates[selectedTile][0];
        visibleTile[group] = false;
        boolean inside = findTemplate(sprites[0].x >> 16, sprites[0].y >> 16, 0, 0) != 0;
        // Leaving the previously marked cell clears its edge runs before new ones are set.
        if (player.tile != selectedIndex && hasSelection) {
            updateEdges(selectedIndex % mapWidth, selectedIndex / mapWidth, false);
        }
        // Same group, and the same cell or no selection: only a change between inside and outside
        // swaps single-template marking for group marking.
        if (selectedGroup == group && (player.tile == selectedIndex || !hasSelection)) {
            if (selectedBlocked != inside) {
                if (selectedBlocked) {
                    applyTemplateBits(selectedTile, 6);
                    if (!locked) {
                        applyTemplateBits(tile, 9);
                    }
                } else {
                    applyTemplateBits(selectedTile, 10);
                    if (!locked) {
                        applyTemplateBits(tile, 5);
                    }
                }
            }
        } else if (tile == 0) {
            if (selectedBlocked) {
                applyTemplateBits(selectedTile, 6);
            } else {
                applyTemplateBits(selectedTile, 10);
            }
        } else {
            if (selectedBlocked) {
                applyTemplateBits(selectedTile, 6);
            } else {
                applyTemplateBits(selectedTile, 10);
            }
            if (!locked) {
                if (inside) {
                    applyTemplateBits(tile, 5);
                } else {
                    applyTemplateBits(tile, 9);
                }
            }
        }
        selectedTile = tile;
        selectedBlocked = inside;
        // Edge runs are recomputed only when sprite 0 enters a new cell.
        if (player.tile != selectedIndex) {
            if (!locked) {
                hasSelection = updateEdges(player.x >> 16, player.y >> 16, true);
            }
            selectedIndex = player.tile;
        }
    }

    public static final boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    /**
     * True when the cell has a nonzero stack height and any of the layer's three edge bits is set;
     * by precedence the mask is 7 << (layer * 3), so layer 1 tests bits 3-5.
     */
    public static final boolean hasEdge(int cell, int layer) {
        if ((cellBits[cell] & 0x1c000) == 0) {
            return false;
        }
        if ((cellFlags[cell] & 7 << 0 + layer * 3) != 0) {
            return true;
        }
        return false;
    }

    private static final boolean isTemplateVisible(int template) {
        return visibleTile[tileTemplates[template][0]];
    }

    /**
     * Blocked means the 0x80000 flag is set and the cell has no layer-0 wall.
     */
    public static final boolean isBlocked(int cell) {
        if ((cellBits[cell] & 0x80000) != 0 && !hasEdge(cell, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Bit 31, set by footprint stamps with mode bit 4 and by every level-0 wall.
     */
    public static final boolean hasTopFlag(int cell) {
        if ((cellFlags[cell] & 0x80000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 30, set by every footprint stamp and every level-0 wall.
     */
    public static final boolean hasHighFlag(int cell) {
        if ((cellFlags[cell] & 0x40000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mode bit 2 clears bits 30 and 31; otherwise bit 30 is set, plus bit 31 when mode bit 4 is
     * set, so mode 5 sets both and mode 2 clears both. Cells outside the map are skipped, which
     * clips footprints at the edge.
     */
    public static final void setCellBits(int x, int y, int width, int height, int mode) {
        int keepMask = -1;
        int setBits = 0x40000000;
        if ((mode & 2) == 2) {
            keepMask = 0x3fffffff;
            setBits = 0;
        } else if ((mode & 4) == 4) {
            setBits |= 0x80000000;
        }
        int bottom = height + y;
        int right = width + x;
        for (; y < bottom; y++) {
            for (int col = x; col < right; col++) {
                if (inBounds(col, y)) {
                    int cell = y * mapWidth + col;
                    cellFlags[cell] = cellFlags[cell] & keepMask | setBits;
                }
            }

        }

    }

    /**
     * Sets the flag read by isBlocked over the rectangle, skipping cells outside the map.
     */
    public static final void setBlockFlag(int x, int y, int width, int height) {
        int bottom = height + y;
        int right = width + x;
        for (; y < bottom; y++) {
            for (int col = x; col < right; col++) {
                if (inBounds(col, y)) {
                    int cell = y * mapWidth + col;
                    cellBits[cell] |= 0x80000;
                }
            }

        }

    }

    public static final void clearBlockFlag(int x, int y, int width, int height) {
        int bottom = height + y;
        int right = width + x;
        for (; y < bottom; y++) {
            for (int col = x; col < right; col++) {
                if (inBounds(col, y)) {
                    int cell = y * mapWidth + col;
                    cellBits[cell] &= ~0x80000;
                }
            }

        }

    }

    /**
     * Sets bit 0x100000, which makes updateSelection return early while sprite 0 stands on such a
     * cell.
     */
    public static final void setFlagRect(int x, int y, int width, int height) {
        int bottom = height + y;
        int right = width + x;
        for (; y < bottom; y++) {
            for (int col = x; col < right; col++) {
                if (inBounds(col, y)) {
                    int cell = y * mapWidth + col;
                    cellBits[cell] |= 0x100000;
                }
            }

        }

    }

    /**
     * Flagged sprites are painted in the first sprite pass, before walls and depth-ordered
     * sprites.
     */
    public static final void markSpriteVisible(int index) {
        spriteVisible[index] = true;
    }

    public static final void hideSprite(int index) {
        spriteVisible[index] = false;
    }

    /**
     * Adds a wall at level: raises the stack height to level + 1 when needed, sets the level's
     * present bit (4) and its id, then recomputes exposed faces. The cell gets value 2 when it is
     * in the last column or the next column has no wall at this level, and value 1 likewise for
     * the next row; the left and upper neighbours lose those bits because this cell now covers
     * them. Placing (3,2) beside a wall at (2,2), with (4,2) empty, sets value 2 on (3,2) and
     * clears it on (2,2).
     */
    private static final void addTemplateTile(int col, int row, int level, int tile) {
        int lastCol = mapWidth - 1;
        int lastRowIndex = mapHeight - 1;
        int shift = level * 3;
        int cell = row * mapWidth + col;
        if (level >= (cellBits[cell] & 0x1c000) >> 14) {
            cellBits[cell] = cellBits[cell] & ~0x1c000 | level + 1 << 14;
        }
        cellFlags[cell] |= 4 << shift;
        setTileLevel(col, row, level, tile);
        // Level-0 walls also set bits 30 and 31, the same bits a footprint stamp uses.
        if (level == 0) {
            cellFlags[cell] |= 0xc0000000;
        }
        if (col == lastCol || !hasEdge(cell + 1, level)) {
            cellFlags[cell] |= 2 << shift;
        }
        if (row == lastRowIndex || !hasEdge(cell + mapWidth, level)) {
            cellFlags[cell] |= 1 << shift;
        }
        if (col > 0 && hasEdge(cell - 1, level)) {
            cellFlags[cell - 1] &= ~(2 << shift);
        }
        int above = cell - mapWidth;
        if (row > 0 && hasEdge(above, level)) {
            cellFlags[above] &= ~(1 << shift);
        }
    }

    private static final void addTileIfPresent(int col, int row, int level, int tile) {
        if (hasEdge(col + row * mapWidth, level)) {
            addTemplateTile(col, row, level, tile);
        }
    }

    /**
     * Writes tile into the 7-bit id field of level at bit 9 + 7 * level, so level 1 uses bits
     * 16-22; when the stack is higher than 3 the id also goes into the fields of levels 0-2.
     */
    public static final void setTileLevel(int col, int row, int level, int tile) {
        boolean tall = (cellBits[row * mapWidth + col] & 0x1c000) >> 14 > 3;
        int cell = col + row * mapWidth;
        int shift = level * 7;
        shift += 9;
        cellFlags[cell] = cellFlags[cell] & ~(127 << shift) | tile << shift;
        if (tall) {
            for (int n = 0; n <= 2; n++) {
                int layerShift = n * 7;
                layerShift += 9;
                cellFlags[cell] = cellFlags[cell] & ~(127 << layerShift) | tile << layerShift;
            }

        }
    }

    /**
     * Replaces only the layer-0 id in bits 9-15.
     */
    private static void setCellIndex(int col, int row, int tile) {
        int cell = col + row * mapWidth;
        cellFlags[cell] = cellFlags[cell] & ~0xfe00 | tile << 9;
    }

    /**
     * Sets the ground id of every cell without a layer-0 wall; the rectangle must lie inside the
     * map, since no bounds check is made.
     */
    public static final void fillCells(int x, int y, int width, int height, int tile) {
        int bottom = height + y;
        int right = width + x;
        for (; y < bottom; y++) {
            int cell = y * mapWidth + x;
            for (int col = x; col < right; col++) {
                if (!hasEdge(cell, 0)) {
                    setCellIndex(col, y, tile);
                }
                cell++;
            }

        }

    }

    // converts a screen position to the map cell under it (stored in cellCol / cellRow)
    private static void computeCell(int px, int py) {
        // Java division rounds toward zero, so the two corrections below turn it into floor
        // division: px -5 gives 0, corrected to -1.
        int col = px / 10;
        int band = py / 5;
        if (py < 0 && py != band * 5) {
            band--;
        }
        if (px < 0 && px != col * 10) {
            col--;
        }
        int screenBand = band;
        int resultCol;
        int resultRow;
        // First estimate from the 10 px column band and the 5 px row band: on a 10 x 10 map with
        // originX 90, point (95, 2) has column band 9 and row band 0, hence cell (0,0).
        if (band < mapHeight) {
            int sum;
            if ((sum = (col - originX / 10) + band) < 0) {
                sum &= ~1;
            }
            resultCol = sum >> 1;
            resultRow = band - resultCol;
        } else {
            int overflow = band - mapHeight;
            overflow++;
            int diff;
            if ((diff = col - overflow) < 0) {
                diff &= ~1;
            }
            int half = diff >> 1;
            resultCol = overflow + half;
            resultRow = mapHeight - 1 - half;
        }
        // The estimate then moves to the neighbour whose diamond holds the point, comparing the
        // offset from the cell's left edge with slanted edges that shift 2 px per pixel of height.
        // Point (91, 1) in cell (0,0) has dx 1, below 10 - 4 = 6, so the result becomes (-1, 0).
        int subY = py - screenBand * 5;
        int dx;
        if ((dx = px - cellX(resultCol, resultRow)) < 10) {
            if (subY <= 4 && dx < 10 - (subY + 1 << 1)) {
                resultCol--;
            } else if (dx < subY - 4 << 1) {
                resultRow++;
            }
        } else if (subY <= 4 && dx >= 10 + (subY + 1 << 1)) {
            resultRow--;
        } else if (dx >= 20 - (subY - 4 << 1)) {
            resultCol++;
        }
        cellCol = resultCol;
        cellRow = resultRow;
    }

    /**
     * Returns the id stored for level; above level 0 a cell without that wall gives -1, while
     * level 0 always returns its ground id.
     */
    private static int templateAt(int col, int row, int level) {
        int cell = col + row * mapWidth;
        if (level > 0 && !hasEdge(cell, level)) {
            return -1;
        }
        return cellFlags[cell] >> 9 + level * 7 & 0x7f;
    }

    /**
     * cellX(2, 0) is originX + 20 and cellX(0, 2) is originX - 20.
     */
    private static final int cellX(int col, int row) {
        return originX - 10 * (row - col);
    }

    /**
     * Projects 16.16 map coordinates to map pixels: the centre of cell (1,1), 0x18000 on both
     * axes, gives x originX + 10 and y 15.
     */
    public static final int screenX(int fixedX, int fixedY) {
        return originX + 10 - ((fixedY - fixedX) * 10 >> 16);
    }

    public static final int screenY(int fixedX, int fixedY) {
        return (fixedY + fixedX) * 5 >> 16;
    }

    /**
     * -1 when the cell holds no sprites; follow nextSpriteIndex until it returns -1.
     */
    public static final int spriteIndexAt(int cell) {
        return cellBits[cell] >> 21;
    }

    public static final int nextSpriteIndex(int index) {
        return sprites[index].extra;
    }

    public static final int getDrawnCount() {
        return drawnCount;
    }

    /**
     * Returns the live buffer, of which only the first getDrawnCount() entries belong to the last
     * paint.
     */
    public static final short[] getDrawOrder() {
        return drawOrder;
    }

    public static final int getViewX() {
        return viewX;
    }

    public static final int getViewY() {
        return viewY;
    }

    /**
     * Once initialized, x is clamped to 0..isoWidth - width and y to minScrollY..maxScreenY -
     * height: isoWidth 200 with a 176 px view allows x 0..24. When the map is narrower than the
     * view the upper bound wins and x goes negative.
     */
    public static final void setViewTarget(int x, int y) {
        int height = clipBottom - clipY;
        int width = clipRight - clipX;
        if (initialized) {
            x = Math.min(Math.max(x, 0), isoWidth - width);
            y = Math.min(Math.max(y, minScrollY), maxScreenY - height);
        }
        viewX = x;
        viewY = y;
    }

    /**
     * Centres the view on sprite 0's projected position plus the pixel offsets.
     */
    public static final void centerOn(int mode, int offsetX, int offsetY) {
        int fixedY = sprites[0].y;
        int fixedX = sprites[0].x;
        setViewCentered(screenX(fixedX, fixedY) + offsetX, screenY(fixedX, fixedY) + offsetY);
    }

    public static final void setViewCentered(int x, int y) {
        setViewTarget(x - (clipRight - clipX >> 1), y - (clipBottom - clipY >> 1));
    }

    /**
     * Draws one frame in five steps: ground, first-pass sprites, blinking rings, walls interleaved
     * with depth-ordered sprites, then template outlines. From the sprite steps on, viewX and
     * viewY are relative to the clip; both are restored at the end.
     */
    public static final void paint(Graphics g) {
        int viewHeight = clipBottom - clipY;
        int viewWidth = clipRight - clipX;
        int savedX = viewX;
        int savedY = viewY;
        g.setClip(clipX, clipY, viewWidth, viewHeight);
        computeVisibleRange(savedX, savedY, viewWidth, viewHeight);
        // Screen position is map position - view + clip.
        int offsetX = savedX - clipX;
        int offsetY = savedY - clipY;
        int rowCell = firstRow * mapWidth;
        int span = firstRow << 1;
        // ground tiles
        for (int row = firstRow; row <= lastRow; row++) {
            short first = spanBounds[span++];
            int sx = cellX(first, row) - offsetX;
            int sy = 5 * (row + first) - offsetY;
            int last = spanBounds[span++] + rowCell;
            for (int cell = first + rowCell; cell <= last; cell++) {
                int flags;
                // Ground shows where the cell has no layer-0 edge bits or carries the 0x20000
                // mark; its image index is the layer-0 id.
                if (((flags = cellFlags[cell]) & 7) == 0 || (cellBits[cell] & 0x20000) != 0) {
                    g.drawImage(GameEngine.images[flags >> 9 & 0x7f], sx, sy, Graphics.TOP | Graphics.LEFT);
                }
                // One column to the right moves the cell 10 px right and 5 px down.
                sx += 10;
                sy += 5;
            }
            rowCell += mapWidth;
        }

        // The second range reaches 20 px further left, 9 px higher and wider by the widest sprite
        // plus margins, so cells whose images reach into view from outside are still visited.
        computeVisibleRange(savedX - 20, savedY - 9, viewWidth + maxSpriteSpan + 40, viewHeight + 61 + 18);
        // From here on drawing subtracts viewX and viewY directly, so they are made relative to
        // the clip origin.
        viewX -= clipX;
        viewY -= clipY;
        drawnCount = 0;
        rowCell = firstRow * mapWidth;
        span = firstRow << 1;
        for (int row = firstRow; row <= lastRow; row++) {
            int col = spanBounds[span++];
            int cell = rowCell + col;
            short last = spanBounds[span++];
            for (; col <= last; col++) {
                int head;
                if ((head = cellBits[cell] >> 21) != -1) {
                    drawSpriteChain(head, g, true);
                }
                cell++;
            }

            rowCell += mapWidth;
        }

        // Sprites 0..439 of type 15 with state[0] 1 get a radius-3 ring around their cell, so the
        // sprite array must hold at least 440 entries.
        for (int n = 0; n < 440; n++) {
            AnimatedSprite sprite;
            if ((sprite = sprites[n]) != null && sprite.type == 15 && sprite.state[0] == 1 && sprite.active != 0) {
                drawRing(g, sprite.x >> 16, sprite.y >> 16, 3);
            }
        }

        // Sprites 416..423 with state[4] set get a radius-2 ring at the 16.16 point kept in
        // state[0] and state[1].
        for (int n = 424; --n >= 416;) {
            AnimatedSprite sprite;
            if ((sprite = sprites[n]).active != 0 && sprite.state[4] != 0) {
                int fixedX = sprite.state[0];
                int fixedY = sprite.state[1];
                drawRing(g, fixedX >> 16, fixedY >> 16, 2);
            }
        }

        // spriteOrder queues cells whose chains are drawn once the scan reaches the first of them;
        // orderPos is the read position and -1 ends the queue.
        orderCount = 0;
        spriteOrder[0] = -1;
        int orderPos = 0;
        rowCell = firstRow * mapWidth;
        span = firstRow << 1;
        for (int row = firstRow; row <= lastRow; row++) {
            int col = spanBounds[span++];
            int cell = rowCell + col;
            short last = spanBounds[span++];
            for (; col <= last; col++) {
                int bits = cellBits[cell];
                boolean covered = false;
                if ((bits & 0x1c000) != 0) {
                    // raised tile stack
                    int flags = cellFlags[cell];
                    // covered means the cell has layer-0 edge bits; a covered, marked cell skips
                    // its stack, which the ground step already replaced with ground.
                    covered = (flags & 7) != 0;
                    if (!covered || (bits & 0x20000) == 0) {
                        // Walls of a hidden group draw only their bottom level; all others draw
                        // every stacked level.
                        boolean hidden = !isTemplateVisible(bits & 0x3f);
                        int levels = 1;
                        if (!hidden) {
                            levels = (bits & 0x1c000) >> 14;
                        }
                        // The 64 flag in the lower field suppresses the stack unless its group is
                        // hidden.
                        if (hidden || (bits & 0x40) == 0) {
                            int sy;
                            int sx;
                            // Stack images are 25 px tall with their top 16 px above the cell's
                            // top; the stack is culled when wholly above or beside the clip.
                            if ((sy = 5 * (row + col) - 16 - viewY) + 25 > clipY && (sx = originX - 10 * (row - col) - viewX) < clipRight && sx + 20 > clipX) {
                                int layerBits = 0;
                                int edgeShift = 0;
                                int idShift = 9;
                                int level = 0;
                                while (true) {
                                    if (level >= levels) {
                                        // A hidden group's wall ends with images[5] drawn 16 px
                                        // lower when its level-0 edge bits are nonzero.
                                        if (layerBits != 0 && hidden) {
                                            g.drawImage(GameEngine.images[5], sx, sy + 16, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                    }
                                    // Per level, value 2 (exposed toward col+1) draws the
                                    // fxSprites face on the right half and value 1 (exposed toward
                                    // row+1) the decorSprites face on the left half, both
                                    // bottom-aligned at sy + 25 with frame = level, capped at the
                                    // last frame.
                                    layerBits = flags >> edgeShift & 7;
                                    int id = flags >> idShift & 0x7f;
                                    if (sy < clipBottom) {
                                        AnimatedSprite effect;
                                        if ((layerBits & 2) != 0 && (effect = GameEngine.fxSprites[id]) != null) {
                                            effect.setFrame(Math.min(effect.getFrameCount() - 1, level));
                                            effect.paint(g, sx + 10, sy + (25 - effect.getHeight()));
                                        }
                                        AnimatedSprite decor;
                                        if ((layerBits & 1) != 0 && (decor = GameEngine.decorSprites[id]) != null) {
                                            decor.setFrame(Math.min(decor.getFrameCount() - 1, level));
                                            decor.paint(g, sx, sy + (25 - decor.getHeight()));
                                        }
                                    }
                                    // Each level sits 21 px higher; once one is above the clip the
                                    // higher ones are too, so the loop stops.
                                    if (levels != 0 && sy <= clipY - 4) {
                                        break;
                                    }
                                    sy -= 21;
                                    edgeShift += 3;
                                    idShift += 7;
                                    level++;
                                }
                            }
                        }
                    }
                }
                if (!covered) {
                    int head;
                    if ((head = bits >> 21) != -1) {
                        // Cells already queued carry 0x40000 and are not searched again.
                        if ((cellBits[cell] & 0x40000) == 0) {
                            // collect overlapping sprites that have to be drawn before this one
                            int depth = 0;
                            pathBuf[0] = (short) cell;
                            int spanX = sprites[head].spanX;
                            int leftCol = col - (sprites[head].spanX - 1);
                            int topRow = row - (sprites[head].spanY - 1);
                            // Looks in the rows below, one footprint further left, for other
                            // multi-cell sprites that must be drawn before this chain; each found
                            // cell is flagged 0x40000 and pushed on pathBuf, and the search
                            // restarts from it when its footprint fits. A sprite shorter than the
                            // row distance h ends the search.
                            if (spanX <= leftCol) {
                                int probe = cell - (spanX - mapWidth);
                                int probeCol = leftCol - spanX;
                                topRow++;
                                int spanIndex = topRow << 1;
                                for (int h = 2; h <= maxSpriteSpanY; h++) {
                                    if (topRow <= lastRow) {
                                        short first = spanBounds[spanIndex++];
                                        int other;
                                        if (probeCol <= spanBounds[spanIndex++] && probeCol >= first && (other = cellBits[probe] >> 21) != -1 && (cellBits[probe] & 0x40000) == 0) {
                                            AnimatedSprite otherSprite;
                                            if ((otherSprite = sprites[other]).spanY < h) {
                                                break;
                                            }
                                            cellBits[probe] |= 0x40000;
                                            depth++;
                                            pathBuf[depth] = (short) probe;
                                            int otherSpan;
                                            if ((otherSpan = otherSprite.spanX) <= probeCol) {
                                                h = 0;
                                                probe -= otherSpan + mapWidth;
                                                topRow--;
                                                probeCol -= otherSpan;
                                                spanIndex -= 2;
                                            }
                                        }
                                        topRow++;
                                        probe += mapWidth;
                                    }
                                }

                            }
                            // The deepest find goes in first and the starting cell last, so the
                            // starting cell is drawn after the cells it found.
                            for (; depth >= 0; depth--) {
                                spriteOrder[orderCount++] = pathBuf[depth];
                            }

                            spriteOrder[orderCount] = -1;
                        }
                        // -1 read through & 0xffff is 65535, above every cell index while the map
                        // has fewer cells, so it ends the do-while. With no finds the queue holds
                        // only this cell, which is drawn at once; otherwise drawing waits until
                        // the scan reaches the first queued cell, and all queued cells with lower
                        // indices follow it.
                        if (cell == (spriteOrder[orderPos] & 0xffff)) {
                            do {
                                int orderedCell = spriteOrder[orderPos] & 0xffff;
                                drawSpriteChain(cellBits[orderedCell] >> 21, g, false);
                                cellBits[orderedCell] &= ~0x40000;
                            } while ((spriteOrder[++orderPos] & 0xffff) < cell);
                        }
                    }
                }
                cell++;
            }

            rowCell += mapWidth;
        }

        // outlines of the visible templates
        int t = templateCount;
        while (--t > 0) {
            short[] rect = tileTemplates[t];
            if (visibleTile[rect[0]]) {
                int k = 5;
                for (int n = 0; n < 4; n++) {
                    screenXs[n] = rect[k++] - viewX;
                    screenYs[n] = rect[k++] - viewY;
                }

                // Culls against the clip using the outline's y range and, depending on whether
                // point 1 lies left or right of point 0, the x values of points 1 and 2.
                if (screenYs[3] > clipY && screenYs[0] < clipBottom && (screenXs[1] <= screenXs[0] || (screenXs[1] > clipX && screenXs[2] < clipRight + 10)) && (screenXs[1] > screenXs[0] || (screenXs[2] > clipX && screenXs[1] < clipRight + 10))) {
                    short style = rect[13];
                    int[] styleInfo;
                    // tileTriggers[style][0] picks the drawing: styles 0 and 1 both fill the bar
                    // in colour styleInfo[1], other values draw nothing.
                    switch ((styleInfo = GameData.tileTriggers[style])[0]) {
                        case 0:
                            drawScreenBar(styleInfo[1], g);
                            break;
                        case 1:
                            drawScreenBar(styleInfo[1], g);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        viewX = savedX;
        viewY = savedY;
    }

    /**
     * Draws the pointer sprite on each in-map cell within radius of (centerX, centerY), blinking:
     * nothing is drawn while frameClock % 400 is below 200. The frame is frame count - |dx| - dy
     * squared, clamped to 0..count-1: with 8 frames the centre shows frame 7 and the cell at dx 1,
     * dy 1 frame 6.
     */
    private static final void drawRing(Graphics g, int centerX, int centerY, int radius) {
        if (GameEngine.frameClock % 400 < 200) {
            return;
        }
        int left = centerX - radius;
        int right = centerX + radius;
        int bottom = centerY + radius;
        int half = 0x8000;
        int radiusSquared = radius * radius;
        for (int y = centerY - radius; y <= bottom; y++) {
            int dy = centerY - y;
            int dySquared = dy * dy;
            for (int x = left; x <= right; x++) {
                int dx;
                if ((dx = centerX - x) * dx + dySquared <= radiusSquared && inBounds(x, y)) {
                    // 0x8000 is half a cell in 16.16, so each mark is drawn at its cell's centre.
                    int sx = screenX(x << 16 | half, y << 16 | half) - viewX;
                    int sy = screenY(x << 16 | half, y << 16 | half) - viewY;
                    int frame;
                    if ((frame = GameEngine.pointer.getFrameCount() - Math.abs(dx) - Math.abs(dySquared)) >= GameEngine.pointer.getFrameCount()) {
                        frame = GameEngine.pointer.getFrameCount() - 1;
                    }
                    if (frame < 0) {
                        frame = 0;
                    }
                    GameEngine.pointer.setFrame(frame);
                    GameEngine.pointer.paint(g, sx, sy);
                }
            }

        }

    }

    /**
     * Side 0 stores a left bound, clamped to 0, into both ends of the row's span, so a row reached
     * only by a left walk gets a one-cell span; side 1 stores a right bound clamped to mapWidth -
     * 1. Rows outside the map are ignored.
     */
    private static final void setSpanEnd(int col, int row, int side) {
        if (row < 0 || row >= mapHeight) {
            return;
        }
        int index = row << 1;
        int value;
        if (side == 0) {
            value = col >= 0 ? col : 0;
            spanBounds[index | 1] = (short) value;
        } else {
            value = col <= mapWidth - 1 ? col : mapWidth - 1;
        }
        spanBounds[index | side] = (short) value;
    }

    /**
     * Fills spanBounds for rows firstRow..lastRow by walking the four edges of the pixel rectangle
     * in cell steps: left along the top edge from the top-right corner, down the left edge, right
     * along the bottom edge, then up the right edge. The first two walks write left bounds and the
     * last two right bounds; the order matters because a left write also resets the row's right
     * end.
     */
    private static final void computeVisibleRange(int x, int y, int width, int height) {
        int bottom = y + height - 1;
        int right = x + width - 1;
        computeCell(right, y);
        firstRow = cellRow;
        int col = cellCol;
        int sx = cellX(col, firstRow);
        if (y - 5 * (firstRow + col) < 4) {
            setSpanEnd(col, firstRow, 0);
            col--;
            sx -= 10;
        }
        int row = firstRow;
        int limit = x - 20;
        // Each step (col - 1, row + 1) moves 20 px left on screen; the walk ends once past x - 20.
        while (sx > limit) {
            setSpanEnd(col, row, 0);
            sx -= 20;
            col--;
            row++;
        }
        computeCell(x, y);
        int leftRow = cellRow;
        int leftCol = cellCol;
        int sy = 5 * (leftRow + leftCol);
        if (x - cellX(leftCol, leftRow) < 10) {
            setSpanEnd(leftCol, leftRow, 0);
            sy += 5;
            leftRow++;
        }
        // Each step (col + 1, row + 1) keeps the screen x and moves 10 px down.
        while (sy <= bottom) {
            setSpanEnd(leftCol, leftRow, 0);
            sy += 10;
            leftCol++;
            leftRow++;
        }
        computeCell(x, bottom);
        lastRow = cellRow;
        int bottomCol = cellCol;
        int bottomX = cellX(bottomCol, lastRow);
        setSpanEnd(bottomCol, lastRow, 0);
        if (x - bottomX < 10) {
            setSpanEnd(bottomCol - 1, lastRow, 0);
        }
        if (bottom - 5 * (lastRow + bottomCol) > 4) {
            setSpanEnd(bottomCol, lastRow, 1);
            bottomX += 10;
            bottomCol++;
        }
        int bottomRow = lastRow;
        // Each step (col + 1, row - 1) moves 20 px right along the bottom edge.
        while (bottomX <= right) {
            setSpanEnd(bottomCol, bottomRow, 1);
            bottomX += 20;
            bottomCol++;
            bottomRow--;
        }
        computeCell(right, bottom);
        int rightRow = cellRow;
        int rightCol = cellCol;
        int rightY = 5 * (rightRow + rightCol);
        if (right - cellX(rightCol, rightRow) >= 10) {
            setSpanEnd(rightCol, rightRow, 1);
            rightRow--;
            rightY -= 5;
        }
        // The right-edge walk continues up to 9 px above the rectangle.
        y -= 9;
        while (rightY > y) {
            setSpanEnd(rightCol, rightRow, 1);
            rightY -= 10;
            rightCol--;
            rightRow--;
        }

        firstRow = Math.max(firstRow, 0);
        lastRow = Math.min(lastRow, mapHeight - 1);
    }

    /**
     * Paints each sprite in the chain from index that belongs to this pass: the first pass
     * (markedOnly) takes sprites flagged by markSpriteVisible, the ordered pass takes the rest and
     * appends them to drawOrder. Positions use the screenX and screenY projection minus the
     * rebased view. When eventParams[type][4] is 1, an active sprite also gets the status overlay
     * statusSprites[state[9]], except for the listed state[6] values.
     */
    private static final void drawSpriteChain(int index, Graphics g, boolean markedOnly) {
        AnimatedSprite sprite;
        do {
            sprite = sprites[index];
            if (markedOnly && spriteVisible[index] || !markedOnly && !spriteVisible[index]) {
                if (!markedOnly) {
                    drawOrder[drawnCount++] = (short) index;
                }
                int fixedX = sprite.x;
                int fixedY = sprite.y;
                int sx = originX + 10 - ((fixedY - fixedX) * 10 >> 16);
                int sy = (fixedY + fixedX) * 5 >> 16;
                sprite.paint(g, sx - viewX, sy - viewY);
                if (GameData.eventParams[sprite.type][4] == 1) {
                    if (sprite.type == 0) {
                        if (sprite.state[6] != 5 && sprite.state[6] != 11 && sprite.state[6] != 2 && sprite.active != 0 && sprite.state[6] != 6) {
                            GameEngine.statusSprites[sprite.state[9]].paint(g, sx - viewX, sy - viewY);
                        }
                    } else if (sprite.state[6] != 2 && sprite.state[6] != 7 && sprite.active != 0) {
                        GameEngine.statusSprites[sprite.state[9]].paint(g, sx - viewX, sy - viewY);
                    }
                }
            }
        } while ((index = sprite.extra) != -1);
    }
}
