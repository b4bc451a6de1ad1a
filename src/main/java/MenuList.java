/*
 * Lays out, animates and paints a scrollable menu of items and turns key events into menu results.
 * Callers fill it through initItems, setMode, setTitle and the set*Item methods; then setPosition
 * or relayout runs layout, which measures the title and every item into itemLayout and sizes the
 * viewport, reserving room for the shared scroll-indicator sprites when needed. Each frame, update
 * advances scrolling, the title and item tickers and the sprite animations, and hands back any
 * pending key result. paint draws the title, border, visible items and indicators from the stored
 * layout. handleKey records one result at a time, and update returns it and frees the slot; fonts
 * and indicator sprites are static and are set through setFonts and setScrollBars.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
    /**
     * Stores the fonts as static defaults. They take effect only when initItems copies them into a
     * menu, and a null argument leaves that menu's current font of that kind unchanged.
     */
    public static void setFonts( Font titleFont, Font bodyFont, Font buttonFont )
    {
        defaultTitleFont = titleFont;
        defaultFont = bodyFont;
        defaultItemFont = buttonFont;
    }

    /**
     * Installs the indicator sprites shared by every menu and measures them. Each sequence is
     * selected in turn so its height can be read, and the tallest plus a 2-pixel margin becomes
     * the band layout reserves above or below the list. The sprites are left on their last
     * sequence; reset moves them back to sequence 0.
     */
    public static void setScrollBars( AnimatedSprite upArrow, AnimatedSprite downArrow )
    {
        upIndicator = upArrow;
        downIndicator = downArrow;

        upMaxHeight = 0;
        for( int i = 0; i < upArrow.getSequenceCount(); i++ )
        {
            upArrow.setSequence( i, REPEAT_FOREVER );
            upMaxHeight = Math.max( upMaxHeight, ( upArrow.getHeight() + 2 ) );
        }

        downMaxHeight = 0;
        for( int i = 0; i < downArrow.getSequenceCount(); i++ )
        {
            downArrow.setSequence( i, REPEAT_FOREVER );
            downMaxHeight = Math.max( downMaxHeight, ( downArrow.getHeight() + 2 ) );
        }
    }

    /**
     * Starts a fresh menu of numOfItems empty slots: per-item arrays are reallocated, the
     * selection is cleared to NONE, scrolling stops, soft keys become undefined and the
     * transparent mode is applied. Choice, alignment and padding arrays are created on demand by
     * the set*Item and setItemAlign methods.
     */
    public final void initItems( int orientation, int numOfItems, int entryAlignFlags )
    {
        this.orientation = orientation;
        selected = NONE;
        scrollOffset = 0;
        scrollMode = SCROLL_NONE;
        // listFlags is the list-wide alignment used by any item without its own entry in
        // entryAlignFlags. alignFlags starts with the same value, but setTitle later replaces it
        // for the title.
        listFlags = entryAlignFlags;
        scrollAccum = 0;
        this.alignFlags = entryAlignFlags;

        itemRefreshed = new boolean[ numOfItems ];
        for( int i = 0; i < numOfItems; i++ )
            itemRefreshed[ i ] = false;

        itemTypes = new int[ numOfItems ];
        for( int i = 0; i < numOfItems; i++ )
            itemTypes[ i ] = MenuList.ITEM_NONE;

        itemLabels = new String[ numOfItems ];
        itemLines = new String[ numOfItems ][];

        itemCommands = new int[ numOfItems ];
        itemStates = new int[ numOfItems ];

        itemImages = new Image[ numOfItems ][];
        itemSprites = new AnimatedSprite[ numOfItems ];

        itemCount = numOfItems;

        // Ticker directions start at 1, so title text first scrolls forward towards its end.
        savedTitleDir = 1;
        hasTitle = false;
        savedItemDir = 1;

        softKeyCommands[ SOFTKEY_LEFT ] = MY_UNDEFINED;
        softKeyCommands[ SOFTKEY_RIGHT ] = MY_UNDEFINED;

        // A null default keeps the font this menu already had, so fonts survive a
        // re-initialisation.
        Font customTitleFont = defaultTitleFont;
        Font customFont = defaultFont;
        Font customItemFont = defaultItemFont;

        if( customTitleFont != null )
        {
            titleFont = customTitleFont;
            titleFontHeight = customTitleFont.getHeight();
        }

        if( customFont != null )
        {
            font = customFont;
            fontHeight = customFont.getHeight();
        }

        if( customItemFont != null )
        {
            itemFont = customItemFont;
            itemFontHeight = customItemFont.getHeight();
        }

        // setMode also sets the padding and border flag that layout reads, so any later mode
        // change has to come before setPosition or relayout to affect the layout.
        setMode( MODE_TRANSPARENT );
        // The screen size and bottom menu bar height are captured here. Later layouts clip the
        // list against these values, and Display.instance must exist at this point.
        screenWidth = Display.instance.getWidth();
        screenHeight = Display.instance.getHeight();
        bottomMargin = Display.menuHeight;
    }

    /**
     * softkey is SOFTKEY_LEFT or SOFTKEY_RIGHT. The command is what handleKey reports and what
     * resetState shows on the display.
     */
    public final void setSoftKey( int command, int softkey )
    {
        softKeyCommands[ softkey ] = command;
    }

    /**
     * Sets the rendering flags for a preset look. Cases leave the flags they don't name as they
     * were: MODE_MID_TRANSPARENT keeps the gradient setting, the info and level modes keep
     * allowIteration, several cases keep initAlpha, and an unknown mode changes only the padding
     * and the stored mode number.
     */
    public final void setMode( int mode )
    {
        switch( mode )
        {
        case MODE_SPLASH:
            opaque = true;
            initAlpha = 0;
            overlayTitle = false;
            initGradient = false;
            textColor = COLOR_WHITE;
            hasBorder = false;
            allowIteration = true;
            break;

        case MODE_MID_TRANSPARENT:
            opaque = false;
            overlayTitle = true;
            textColor = COLOR_WHITE;
            hasBorder = false;
            allowIteration = true;
            break;

        case MODE_TRANSPARENT:
            opaque = false;
            overlayTitle = false;
            initGradient = false;
            textColor = COLOR_WHITE;
            hasBorder = false;
            allowIteration = true;
            break;

        case MODE_CLEAN:
            opaque = true;
            initAlpha = 0;
            overlayTitle = false;
            initGradient = true;
            gradientStart = 0xCCCCFF;
            gradientEnd = 0x9999FF;
            textColor = COLOR_WHITE;
            hasBorder = true;
            allowIteration = false;
            break;

        case MODE_INFO:
        case MODE_LEVEL:
            opaque = false;
            overlayTitle = false;
            initGradient = false;
            textColor = COLOR_WHITE;
            hasBorder = false;
            break;

        case MODE_LEVEL_END:
            opaque = false;
            overlayTitle = false;
            initGradient = false;
            textColor = COLOR_WHITE;
            hasBorder = false;
            break;

        default:
            break;
        }

        // Bordered menus get thinner horizontal padding, because layout already removes BORDER
        // pixels on each side.
        if( hasBorder )
        {
            paddingX = 1;
            paddingY = 1;
        }
        else
        {
            paddingX = 3;
            paddingY = 1;
        }

        this.mode = mode;
    }

    /**
     * Overrides the colours chosen by a mode, so it must be called after setMode, which would
     * otherwise overwrite them. Colours are 0xRRGGBB; paint splits the gradient ends into 8-bit
     * channels.
     */
    public final void setColors( int startColor, int endColor, int color )
    {
        gradientStart = startColor;
        gradientEnd = endColor;
        textColor = color;
    }

    /**
     * A title exists when either text or icon is given. The text is only stored here, and the next
     * layout turns it into titleLines, so a new title needs a layout before it is painted.
     * alignFlags here only places the title, which ALIGN_HCENTER centres.
     */
    public final void setTitle( String title, Image titleIcon, int alignFlags )
    {
        hasTitle = ( ( title != null ) || ( titleIcon != null ) );
        this.title = title;
        this.titleIcon = titleIcon;
        this.alignFlags = alignFlags;
    }

    /**
     * Fills slot index with a new item and its command, first releasing whatever the slot held.
     * The images form an array of frames chosen by paintItemImage, so a horizontal menu's array
     * needs an entry for each frame it can request, up to index 3 for choice items. The label is
     * wrapped into itemLines on the next layout.
     */
    public final void setItem( int index, int type, String label, Image[] itemImages, int command )
    {
        // release the item previously stored in this slot
        if( itemTypes[ index ] != MenuList.ITEM_NONE )
        {
            // If the replaced item was selected, the selection moves to the next selectable slot;
            // if that search wraps to a lower index, it moves to the nearest selectable slot
            // before index instead. The old type is still in place during the search, so a
            // selectable old item with no other selectable slot keeps the selection on index.
            if( selected == index )
            {
                selected = nextSelectable( index );
                if( selected < index )
                    selected = previousSelectable( index );
            }

            // Each optional array may still be null when no item of that kind has been set, hence
            // the checks.
            if( this.itemImages != null )
                this.itemImages[ index ] = null;
            if( choiceImages != null )
                choiceImages[ index ] = null;
            if( itemSprites != null )
                itemSprites[ index ] = null;
            if( choiceSprites != null )
                choiceSprites[ index ] = null;

            itemLabels[ index ] = null;
            itemLines[ index ] = null;
            itemTypes[ index ] = MenuList.ITEM_NONE;

            if( itemChoices != null )
                itemChoices[ index ] = null;
        }

        // itemStates is left as it was, so the new item inherits the enabled or disabled state of
        // the slot.
        itemTypes[ index ] = type;
        itemCommands[ index ] = command;

        this.itemImages[ index ] = itemImages;
        itemLabels[ index ] = label;
    }

    /**
     * setItem clears the slot first, so the sprite must be assigned after it. Sprite sequences
     * serve as frames the same way image arrays do.
     */
    public final void setSpriteItem( int index, int type, String label, AnimatedSprite itemSprite, int command )
    {
        setItem( index, type, label, null, command );
        itemSprites[ index ] = itemSprite;
    }

    /**
     * choiceIndices, choiceCounts and the choice label and image arrays are allocated at full
     * itemCount length the first time any choice item is set. The choice restarts at 0, and its
     * count is the longer of the label and image arrays; for example, 3 labels and 2 images give 3
     * choices, and handleKey cycles modulo this count.
     */
    public final void setChoiceItem( int index, String label, Image[] itemImages,
            String[] choiceLabels, Image[] choiceImages, int command )
    {
        setItem( index, MenuList.ITEM_CHOICE, label, itemImages, command );

        if( this.choiceIndices == null )
        {
            this.choiceIndices = new int[ itemCount ];
            choiceCounts = new int[ itemCount ];
        }
        this.choiceIndices[ index ] = 0;

        choiceCounts[ index ] = ( ( choiceLabels != null ) ? choiceLabels.length : 0 );
        if( itemChoices == null )
            itemChoices = new String[ itemCount ][];
        itemChoices[ index ] = choiceLabels;

        choiceCounts[ index ] = Math.max( choiceCounts[ index ], ( ( choiceImages != null ) ? choiceImages.length : 0 ) );
        if( this.choiceImages == null )
            this.choiceImages = new Image[ itemCount ][];
        this.choiceImages[ index ] = choiceImages;

        // choiceSprites is allocated even without sprites, because layout and paintItem index it
        // for every choice item.
        if( choiceSprites == null )
            choiceSprites = new AnimatedSprite[ itemCount ];
    }

    /**
     * The choice count also covers the sprite's sequences, one per choice, so 2 labels and a
     * 4-sequence sprite give 4 choices. paintItem shows choice n by switching the sprite to
     * sequence n.
     */
    public final void setChoiceSpriteItem( int index, String label, AnimatedSprite itemSprite,
            String[] choiceLabels, AnimatedSprite choiceSprite, int command )
    {
        setChoiceItem( index, label, null, choiceLabels, null, command );
        choiceCounts[ index ] = Math.max( choiceCounts[ index ], ( ( choiceSprite != null ) ? choiceSprite.getSequenceCount() : 0 ) );
        itemSprites[ index ] = itemSprite;
        choiceSprites[ index ] = choiceSprite;
    }

    /**
     * Sets a per-item horizontal alignment and padding, where MY_UNDEFINED means falling back to
     * the list alignment or to PAD. Each array is created only when a real value first arrives,
     * prefilled with MY_UNDEFINED so other items keep the defaults.
     */
    public final void setItemAlign( int index, int alignment, int padding )
    {
        if( entryAlignFlags == null )
        {
            if( alignment != MY_UNDEFINED )
            {
                entryAlignFlags = new int[ itemCount ];
                for( int i = 0; i < itemCount; i++ )
                    entryAlignFlags[ i ] = MY_UNDEFINED;
            }
        }
        if( entryAlignFlags != null )
            entryAlignFlags[ index ] = alignment;

        if( itemPaddings == null )
        {
            if( padding != MY_UNDEFINED )
            {
                itemPaddings = new int[ itemCount ];
                for( int i = 0; i < itemCount; i++ )
                    itemPaddings[ i ] = MY_UNDEFINED;
            }
        }
        if( itemPaddings != null )
            itemPaddings[ index ] = padding;
    }

    /**
     * Measures the width the menu needs when hint is the available width. layout runs in preferred
     * mode with unlimited height, which keeps labels and title text for the later real layout. The
     * blank space is contentWidth minus the widest item; for example, hint 100 and paddingX 3 give
     * contentWidth 94, a 60-pixel widest item leaves 34 blank, and the result is 100 - 34 = 66. A
     * wider title wins, and a border adds its 4 pixels per side back.
     */
    public final int getPreferredWidth( int hint )
    {
        layout( hint, Integer.MAX_VALUE, true );

        int titleWidth = 0;
        if( !overlayTitle )
            titleWidth = Math.max( 0, ( titleTextWidth + titleIconWidth ) );

        int itemsWidth = 0;
        for( int i = 0; i < itemCount; i++ )
            itemsWidth = Math.max( itemsWidth, itemLayout[ ( i * 4 ) + 2 ] );

        int blankWidth = ( contentWidth - itemsWidth );
        int preferredWidth = Math.max( titleWidth, width - blankWidth );

        if( hasBorder )
            preferredWidth += ( BORDER * 2 );

        return preferredWidth;
    }

    /**
     * Measures the height needed for widthHint and maxHeight. The used part of the viewport is cut
     * to whole text lines in vertical menus or whole rows in horizontal ones, and the unused rest
     * of the viewport is taken off height. For example, viewHeight 100, contentHeight 70 and a
     * 13-pixel line give 65 used pixels, 35 blank, and height minus 35.
     */
    public final int getPreferredHeight( int widthHint, int maxHeight )
    {
        layout( widthHint, maxHeight, true );

        int usedViewHeight = Math.min( viewHeight, contentHeight );

        if( orientation == ORIENTATION_VERTICAL )
        {
            // align to full text lines
            int lineHeight = ( fontHeight + 1 );
            usedViewHeight = ( ( usedViewHeight / lineHeight ) * lineHeight );
        }
        else if( orientation == ORIENTATION_HORIZONTAL )
        {
            // align to full rows
            int rowHeight = this.rowHeight;
            usedViewHeight = ( ( usedViewHeight / rowHeight ) * rowHeight );
        }

        int blankHeight = ( viewHeight - usedViewHeight );
        int preferredHeight = height - blankHeight;

        if( hasBorder )
            preferredHeight += ( BORDER * 2 );

        return preferredHeight;
    }

    /**
     * Re-runs a full layout at the current position for a new size, consuming labels and title
     * text just as setPosition does.
     */
    public final void relayout( int cW, int cH )
    {
        layout( cW, cH, false );
    }

    /**
     * Computes every measurement that paint and scrolling rely on, from the outer size cW by cH.
     * For each item, itemLayout holds four ints: x offset within the content area, y offset within
     * the list, width and height. A non-preferred pass also consumes the title and labels into
     * titleLines and itemLines, moves the selection onto a selectable item and scrolls to it; a
     * preferred pass only measures.
     */
    private void layout( int cW, int cH, boolean preferred )
    {
        // set width and height
        if( hasBorder )
        {
            cW -= ( BORDER * 2 );
            cH -= ( BORDER * 2 );
        }
        width = cW;
        height = cH;

        paddingLeft = paddingX;

        // contentWidth is the width left after padding on both sides, and all item widths and wrap
        // widths are capped to it.
        contentWidth = ( cW - ( paddingX << 1 ) );

        // get the title size
        if( hasTitle )
        {
            int titleIconWidth = 0;
            int titleIconHeight = 0;
            if( titleIcon != null )
            {
                // The icon gets PAD pixels on each side. The title bar is as tall as the taller of
                // the icon and the title font, plus PAD above and below.
                titleIconWidth = ( titleIcon.getWidth() + ( PAD << 1 ) );
                titleIconHeight = titleIcon.getHeight();
            }

            this.titleIconWidth = titleIconWidth;

            titleBarHeight = ( Math.max( titleFontHeight, titleIconHeight ) + ( PAD << 1 ) );

            int titleSizeW = titleIconWidth;

            // An overlaid title spans the whole screen rather than the menu width.
            int maxTitleWidth = ( overlayTitle ? screenWidth : width );
            if( title != null )
                titleLines = new String[]
                {
                    title
                };

            int titleTextWidth = 0;
            boolean hasText = false;
            if( titleLines != null )
            {
                for( int i = 0; i < titleLines.length; i++ )
                {
                    String line = titleLines[ i ];
                    titleTextWidth = Math.max( titleTextWidth, titleFont.stringWidth( line ) );
                }
                hasText = true;

                // Outside preferred mode the raw title is cleared once titleLines holds it, so
                // later layouts reuse titleLines until setTitle is called again.
                if( !preferred )
                    title = null;
            }

            if( hasText )
            {
                // The text box is the measured width, capped to the room left beside the icon,
                // plus PAD on each side. Text wider than that scrolls as a ticker in update and
                // paint.
                this.titleTextWidth = ( Math.min( titleTextWidth,
                        maxTitleWidth - titleSizeW - ( PAD << 1 ) ) + ( PAD << 1 ) );
                titleSizeW += this.titleTextWidth;
            }
            else
            {
                this.titleTextWidth = 0;
            }

            titleX = 0;
            // Centring uses the space left beside the icon and text; for example, maxTitleWidth
            // 176 and titleSizeW 100 give titleX 38.
            if( ( alignFlags & ALIGN_HCENTER ) != 0 )
                titleX = ( maxTitleWidth - titleSizeW ) >> 1;
        }
        else
        {
            titleBarHeight = 0;
        }

        // initialize offsets
        int top = ( hasTitle
                        ? ( titleBarHeight + ( overlayTitle ? paddingY : 0 ) )
                        : paddingY );
        // Items start below the title bar. The paddingY gap is added only when there is no title
        // or the title is overlaid.
        listTop = top;

        // The list never extends below the screen area above the bottom menu bar, so the viewport
        // is the smaller of the menu's own bottom and that clip line. The menu's bottom depends on
        // posY, which setPosition stores first.
        int clipBottom = screenHeight - bottomMargin;
        int bottom = ( posY + height );

        // calculate viewport dimensions
        int initViewHeight = Math.min( bottom - listTop - paddingY, clipBottom - listTop );

        // This is the alternative viewport used when scroll indicators show: the up arrow band
        // comes off the top and the down arrow band off the bottom.
        int newViewHeight = Math.min( bottom - paddingY - downMaxHeight, clipBottom ) - listTop - upMaxHeight;

        int maxWidth = 0;
        int maxHeight = 0;
        boolean hasChoices = false;
        // Horizontal menus use one cell size for all items, taken from the widest and tallest
        // padded image or sprite of any item. Sprites are switched through every sequence so that
        // each sequence's size is measured.
        if( orientation == ORIENTATION_HORIZONTAL )
        {
            AnimatedSprite list;
            for( int i = 0; i < itemCount; i++ )
            {
                int itemPadding = PAD;
                if( itemPaddings != null && itemPaddings[ i ] != MY_UNDEFINED )
                    itemPadding = itemPaddings[ i ];

                Image[] images;
                if( ( images = itemImages[ i ] ) != null )
                {
                    for( int j = 0; j < images.length; j++ )
                    {
                        if( images[ j ] != null )
                        {
                            maxWidth = Math.max( maxWidth, images[ j ].getWidth() + ( itemPadding << 1 ) );
                            maxHeight = Math.max( maxHeight, images[ j ].getHeight() + ( PAD << 1 ) );
                        }
                    }
                }
                if( ( list = itemSprites[ i ] ) != null )
                {
                    for( int j = 0; j < list.getSequenceCount(); j++ )
                    {
                        list.setSequence( j, REPEAT_FOREVER );
                        maxWidth = Math.max( maxWidth, list.getWidth() + ( itemPadding << 1 ) );
                        maxHeight = Math.max( maxHeight, list.getHeight() + ( PAD << 1 ) );
                    }
                }

                hasChoices |= ( ( itemTypes[ i ] == ITEM_OPTION ) || ( itemTypes[ i ] == ITEM_CHOICE ) );

                // Choice images only affect the row height here; their widths are measured per
                // item below.
                if( itemTypes[ i ] == ITEM_CHOICE )
                {
                    if( ( images = choiceImages[ i ] ) != null )
                    {
                        for( int j = 0; j < images.length; j++ )
                        {
                            if( images[ j ] != null )
                                maxHeight = Math.max( maxHeight, images[ j ].getHeight() + ( PAD << 1 ) );
                        }
                    }
                    if( ( list = choiceSprites[ i ] ) != null )
                    {
                        for( int j = 0; j < list.getSequenceCount(); j++ )
                        {
                            list.setSequence( j, REPEAT_FOREVER );
                            maxHeight = Math.max( maxHeight, list.getHeight() + ( PAD << 1 ) );
                        }
                    }
                }
            }
        }

        // The layout arrays are rebuilt on every call, so x offsets start at 0 unless centring
        // sets them below.
        itemLayout = new int[ itemCount * 4 ];
        itemIconWidths = new int[ itemCount ];
        itemTextWidths = new int[ itemCount ];
        if( orientation == ORIENTATION_VERTICAL )
            itemLineCounts = new int[ itemCount ];
        if( hasChoices )
        {
            choiceImageWidths = new int[ itemCount ];
            choiceWidths = new int[ itemCount ];
        }

        // A row fits the tallest icon or one line of item font with PAD above and below, whichever
        // is larger.
        if( orientation == ORIENTATION_HORIZONTAL )
            rowHeight = Math.max( maxHeight, ( itemFontHeight + ( PAD << 1 ) ) );
        for( int i = 0; i < itemCount; i++ )
        {
            int itemPadding = PAD;
            if( itemPaddings != null && itemPaddings[ i ] != MY_UNDEFINED )
                itemPadding = itemPaddings[ i ];

            // get natural size of the item image
            int naturalWidth = 0;
            int naturalHeight = 0;
            // Horizontal items reserve the common icon cell even without an icon of their own, so
            // the labels line up in a column.
            if( orientation == ORIENTATION_HORIZONTAL )
            {
                naturalWidth = maxWidth;
                naturalHeight = maxHeight;
            }
            else
            {
                // In vertical menus, frame 0 of the item's image or sprite gives its natural size;
                // when both are set, the sprite wins.
                if( itemImages[ i ] != null )
                {
                    naturalWidth = ( itemImages[ i ][ 0 ].getWidth() + ( itemPadding << 1 ) );
                    naturalHeight = ( itemImages[ i ][ 0 ].getHeight() );
                }
                if( itemSprites[ i ] != null )
                {
                    naturalWidth = ( itemSprites[ i ].getWidth() + ( itemPadding << 1 ) );
                    naturalHeight = ( itemSprites[ i ].getHeight() );
                }
            }

            itemIconWidths[ i ] = naturalWidth;
            int w = 0;
            int h = naturalHeight;

            // Choice items reserve one column for the widest choice image or sprite sequence and
            // another for the widest choice label plus padding. Both widths are stored for
            // paintItem, which draws the columns right-aligned.
            if( itemTypes[ i ] == ITEM_CHOICE )
            {
                int imagesWidth = 0;

                Image[] images;
                if( ( images = choiceImages[ i ] ) != null )
                {
                    for( int j = 0; j < images.length; j++ )
                    {
                        if( images[ j ] != null )
                            imagesWidth = Math.max( imagesWidth, images[ j ].getWidth() + ( itemPadding << 1 ) );
                    }
                }

                AnimatedSprite list;
                if( ( list = choiceSprites[ i ] ) != null )
                {
                    for( int j = 0; j < list.getSequenceCount(); j++ )
                    {
                        list.setSequence( j, REPEAT_FOREVER );
                        imagesWidth = Math.max( imagesWidth, list.getWidth() + ( itemPadding << 1 ) );
                    }
                }

                choiceImageWidths[ i ] = imagesWidth;

                int labelsWidth = 0;
                if( itemChoices[ i ] != null )
                {
                    for( int j = 0; j < itemChoices[ i ].length; j++ )
                    {
                        String label;
                        if( ( label = itemChoices[ i ][ j ] ) != null )
                            labelsWidth = Math.max( labelsWidth, itemFont.stringWidth( label ) );
                    }

                    labelsWidth += ( itemPadding << 1 );
                }

                choiceWidths[ i ] = labelsWidth;

                w += ( imagesWidth + labelsWidth );
            }

            // image indent for the first text lines (vertical)
            int vwidth = 0;
            int lineCount = 0;
            // In vertical menus an icon sits beside the first text lines: vwidth is its indent and
            // lineCount is how many lines it spans, rounded up. For example, a 20-pixel image with
            // a 12-pixel font gives (19 / 13) + 1 = 2 lines.
            if( orientation == ORIENTATION_VERTICAL )
            {
                if( itemImages[ i ] != null )
                {
                    vwidth = ( itemImages[ i ][ 0 ].getWidth() + ( itemPadding << 1 ) );
                    int imageHeight = ( itemImages[ i ][ 0 ].getHeight() );
                    lineCount = ( ( imageHeight - 1 ) / ( fontHeight + 1 ) ) + 1;
                }
                if( itemSprites[ i ] != null )
                {
                    vwidth = ( itemSprites[ i ].getWidth() + ( itemPadding << 1 ) );
                    int imageHeight = ( itemSprites[ i ].getHeight() );
                    lineCount = ( ( imageHeight - 1 ) / ( fontHeight + 1 ) ) + 1;
                }
                itemLineCounts[ i ] = lineCount;
            }

            if( orientation == ORIENTATION_HORIZONTAL )
                w += naturalWidth;

            // Without a new label, the lines wrapped by an earlier layout are reused.
            String[] lines = itemLines[ i ];
            String label;

            if( ( label = itemLabels[ i ] ) != null )
            {
                // Horizontal labels are never wrapped; a label too wide for its box scrolls as a
                // ticker instead.
                if( orientation == ORIENTATION_HORIZONTAL )
                {
                    lines = new String[]
                    {
                        label
                    };
                }
                else
                {
                    // Text wraps within the content width minus padding and any choice columns,
                    // and the first lineCount lines are narrowed further by the icon indent.
                    int wrapWidth = contentWidth - ( itemPadding << 1 ) - w;

                    // wrapText is static and reads its font from WRAP_FONT, which it clears
                    // afterwards, so the font must be set just before each call.
                    WRAP_FONT = ( orientation == ORIENTATION_HORIZONTAL ) ? itemFont : font;
                    lines = wrapText( label, wrapWidth, vwidth, lineCount );
                }
            }

            // The text box is as wide as the widest line, with indented lines counting the icon,
            // capped to the room left; padding is then added on both sides.
            if( lines != null )
            {
                int wrapWidth = 0;

                for( int j = 0; j < lines.length; j++ )
                {
                    String line = lines[ j ];
                    int lwidth;
                    if( orientation == ORIENTATION_HORIZONTAL )
                        lwidth = itemFont.stringWidth( line );
                    else
                        lwidth = font.stringWidth( line );

                    if( j < lineCount )
                        lwidth += vwidth;
                    wrapWidth = Math.max( wrapWidth, lwidth );
                }

                wrapWidth = Math.min( wrapWidth, contentWidth - w - ( itemPadding << 1 ) );
                itemTextWidths[ i ] = ( wrapWidth + ( itemPadding << 1 ) );
                w += itemTextWidths[ i ];

                // Vertical items take one font height plus a 1-pixel gap per line; horizontal
                // items take one padded line of item font.
                int itemHeight = ( ( orientation == ORIENTATION_HORIZONTAL )
                                           ? ( itemFontHeight + ( PAD << 1 ) )
                                           : ( ( fontHeight * lines.length ) + ( 1 * lines.length ) ) );

                h = Math.max( h, itemHeight );

                // Once wrapped, the label is dropped so that later real layouts keep the same
                // lines.
                if( !preferred )
                    itemLabels[ i ] = null;

                itemLines[ i ] = lines;
            }
            else if( ( itemImages[ i ] == null ) && ( itemSprites[ i ] == null ) )
            {
                // An item with neither text nor image takes no height.
                h = 0;
            }

            // Vertical items without text are exactly as wide as their icon.
            if( ( orientation == ORIENTATION_VERTICAL ) && ( lines == null ) )
                w += naturalWidth;

            if( !preferred )
            {
                // In the real layout, choice and option items span the whole content width, which
                // puts their right-aligned choice column at the content edge.
                if( ( itemTypes[ i ] == MenuList.ITEM_CHOICE )
                        || ( itemTypes[ i ] == ITEM_OPTION ) )
                {
                    w = contentWidth;
                }
            }

            // Every visible horizontal item gets exactly one row, so rows stay evenly spaced for
            // scrolling by rowHeight.
            if( orientation == ORIENTATION_HORIZONTAL )
                if( h > 0 )
                    h = this.rowHeight;

            itemLayout[ ( i * 4 ) + 2 ] = w;
            itemLayout[ ( i * 4 ) + 3 ] = h;
        }

        // An item's own alignment, when set, overrides the list alignment. A centred item gets
        // half the spare content width as its x offset; for example, contentWidth 170 and width
        // 110 give 30.
        for( int i = 0; i < itemCount; i++ )
        {
            boolean temp;
            if( ( ( temp = ( ( entryAlignFlags != null ) && ( entryAlignFlags[ i ] != MY_UNDEFINED ) ) ) && ( ( entryAlignFlags[ i ] & ALIGN_HCENTER ) != 0 ) )
                    || ( !temp && ( ( listFlags & ALIGN_HCENTER ) != 0 ) ) )
                itemLayout[ ( i * 4 ) + 0 ] = ( ( contentWidth - itemLayout[ ( i * 4 ) + 2 ] ) >> 1 );
        }

        // determine viewport size, making room for the scroll indicators if needed
        boolean withIndicators = false;
        // The loop runs at most two passes. The first uses the plain viewport; a second pass uses
        // the viewport with room for the indicators if the content doesn't fit, or, in a real
        // layout with allowIteration, if the reduced viewport still holds three rows or lines.
        // After the second pass the flag is cleared and the loop ends.
        do
        {
            if( withIndicators )
            {
                // Arrows are centred horizontally on the menu, and each is centred in its reserved
                // band above or below the viewport.
                listTop = top + upMaxHeight;
                viewHeight = newViewHeight;
                arrowX = ( width >> 1 );
                upArrowY = listTop - upMaxHeight + ( upMaxHeight >> 1 );
                downArrowY = listTop + viewHeight + ( downMaxHeight >> 1 );
            }
            else
            {
                viewHeight = initViewHeight;
            }

            // Vertical lists inset the viewport by 2 pixels at top and bottom. A real layout then
            // trims it to whole lines and centres the leftover: viewHeight 100 with 13-pixel lines
            // leaves 9, so listTop moves down 4 and viewHeight becomes 91.
            if( orientation == ORIENTATION_VERTICAL )
            {
                listTop += 2;
                viewHeight -= 4;
                // align the viewport to the top of a full row of text
                if( !preferred )
                {
                    int lineHeight = ( fontHeight + 1 );
                    listTop += ( ( viewHeight % lineHeight ) >> 1 );

                    viewHeight = ( ( viewHeight / lineHeight ) * lineHeight );
                }
            }

            // Items are stacked in order. In vertical lists each next y is rounded up to a whole
            // line, so y 20 with 13-pixel lines becomes 26.
            int y = 0;
            for( int i = 0; i < itemCount; i++ )
            {
                itemLayout[ ( i * 4 ) + 1 ] = y;
                y += itemLayout[ ( i * 4 ) + 3 ];
                if( orientation == ORIENTATION_VERTICAL )
                {
                    if( y != 0 )
                        y = ( ( ( ( y - 1 ) / ( fontHeight + 1 ) ) + 1 ) * ( fontHeight + 1 ) );
                }
            }

            // contentHeight is the bottom of the last item; with no items it keeps its previous
            // value.
            if( itemCount > 0 )
                contentHeight = ( itemLayout[ ( ( itemCount - 1 ) * 4 ) + 1 ] + itemLayout[ ( ( itemCount - 1 ) * 4 ) + 3 ] );

            if( withIndicators )
            {
                withIndicators = false;
            }
            else if( contentHeight > viewHeight )
            {
                withIndicators = true;
            }
            else if( !preferred && allowIteration )
            {
                // use the indicator layout if at least three rows still fit
                if( ( orientation == ORIENTATION_HORIZONTAL ) && ( ( newViewHeight / rowHeight ) >= 3 ) )
                    withIndicators = true;
                else if( ( orientation == ORIENTATION_VERTICAL ) && ( ( newViewHeight / ( fontHeight + 1 ) ) >= 3 ) )
                    withIndicators = true;
            }
        }
        while( withIndicators );

        if( preferred )
            return;

        // pageItems is the number of whole rows the viewport shows; scrollToItem uses it to centre
        // the selection.
        if( orientation == ORIENTATION_HORIZONTAL )
            pageItems = viewHeight / rowHeight;

        // The selection is normalised by a forward search followed by a backward search from its
        // result. A selectable item comes back to itself (with 0, 1 and 2 selectable: 0 to 1 to
        // 0). Otherwise the selection can land on the last selectable item (with 0 not selectable
        // and 1 and 2 selectable: 0 to 1 to 2).
        if( selected == NONE )
            selected = 0;

        selected = nextSelectable( selected );
        if( selected != NONE )
            selected = previousSelectable( selected );

        // Scrolling restarts from the top, and scrollToItem then moves the viewport to the
        // selection.
        scrollOffset = 0;
        if( selected != NONE )
            scrollToItem( selected );
    }

    /**
     * The position must be stored before layout, because the viewport bottom is computed from
     * posY.
     */
    public final void setPosition( int x, int y, int width, int height )
    {
        posX = x;
        posY = y;
        layout( width, height, false );
    }

    /**
     * Returns to a neutral state: soft keys and the highlight fade restart, scrolling stops, the
     * title ticker timing restarts, and both indicators go back to sequence 0.
     */
    public final void reset()
    {
        resetState();

        scrollMode = SCROLL_NONE;
        savedTitleAcc = 0;

        upIndicator.setSequence( 0, REPEAT_FOREVER );
        downIndicator.setSequence( 0, REPEAT_FOREVER );
    }

    /**
     * Advances the menu by ticks time units and returns the result recorded by handleKey, or null.
     * The returned array is always the same keyResult instance: it holds the result kind and then
     * the command or key, and it is overwritten by the next result.
     */
    public final int[] update( int ticks )
    {
        // Scrolling moves one text line per 300 ticks, and the ticks not yet turned into pixels
        // stay in scrollAccum. For example, 13-pixel lines and 50 ticks give 650 / 300 = 2 pixels;
        // 600 / 13 = 46 ticks are consumed and 4 remain.
        if( ( scrollMode != SCROLL_NONE ) && ( contentHeight > viewHeight ) )
        {
            scrollAccum += ticks;
            int scroll = ( ( scrollAccum * ( fontHeight + 1 ) ) / 300 );
            scrollAccum -= ( ( scroll * 300 ) / ( fontHeight + 1 ) );

            if( scrollMode == SCROLL_UP_REVERSE )
                scrollOffset -= scroll;
            else if( scrollMode == SCROLL_DOWN_REVERSE )
                scrollOffset += scroll;

            // This is the release handshake with handleKey. If the key was already released
            // (PENDING_COMMIT), scrolling stops after this step, so a short press still scrolls
            // once; otherwise PENDING_RELEASE tells the later release to stop it at once.
            if( scrollPending == PENDING_COMMIT )
                scrollMode = SCROLL_NONE;
            else
                scrollPending = PENDING_RELEASE;

            // consume up to viewport height
            scrollOffset = Math.max( scrollOffset, 0 );
            // Inside this branch contentHeight exceeds viewHeight, so the clamp range from 0 to
            // contentHeight - viewHeight is valid.
            scrollOffset = Math.min( scrollOffset, contentHeight - viewHeight );
        }

        // advance scroll of menu title
        if( hasTitle )
        {
            String[] lines = null;
            if( titleLines != null )
                lines = titleLines;

            if( lines != null )
            {
                // updateTitleScroll works on the titleScroll* fields, so the title's saved ticker
                // state is loaded into them and stored back afterwards. The selected item's ticker
                // uses the same fields in the same way below.
                titleScrollAcc = savedTitleAcc;
                titleScrollPos = savedTitlePos;
                titleScrollDir = savedTitleDir;

                // The visible width is the title text box minus its padding.
                updateTitleScroll( ticks, titleFont.stringWidth( lines[ 0 ] ), titleTextWidth - ( PAD << 1 ) );

                savedTitlePos = titleScrollPos;
                savedTitleDir = titleScrollDir;
                savedTitleAcc = titleScrollAcc;
            }
        }

        // advance item animations and the ticker of the selected item
        for( int i = 0; i < itemCount; i++ )
        {
            if( itemSprites[ i ] != null )
                itemSprites[ i ].advance( ticks );

            if( ( choiceSprites != null ) && ( choiceSprites[ i ] != null ) )
                choiceSprites[ i ].advance( ticks );

            // Only the selected item's first line ticks, and its position restarts whenever
            // scrollToItem selects an item.
            if( ( i == selected ) && ( itemLines[ i ] != null ) )
            {
                titleScrollAcc = savedItemAcc;

                String[] lines;
                if( ( lines = itemLines[ i ] ) != null )
                {
                    titleScrollPos = savedItemPos;
                    titleScrollDir = savedItemDir;
                    int lineWidth = itemFont.stringWidth( lines[ 0 ] );
                    int padding = PAD;
                    if( itemPaddings != null && itemPaddings[ i ] != MY_UNDEFINED )
                        padding = itemPaddings[ i ];

                    updateTitleScroll( ticks, lineWidth, itemTextWidths[ i ] - ( padding << 1 ) );
                    savedItemPos = titleScrollPos;
                    savedItemDir = titleScrollDir;
                }

                savedItemAcc = titleScrollAcc;
            }
        }

        // shade rises to SHADE_ROLL after a selection change and drives the fade-in of the
        // highlight frame in paintItem.
        shade = Math.min( shade + ticks, SHADE_ROLL );

        // animate scroll indicators
        upIndicator.advance( ticks );
        downIndicator.advance( ticks );

        // Vertical lists show indicator sequence 2 in the direction being scrolled and sequence 0
        // otherwise. Horizontal lists play the one-shot sequence 1 started by handleKey and return
        // to 0 when it finishes.
        if( orientation == ORIENTATION_VERTICAL )
        {
            int animIndex = ( ( scrollMode == SCROLL_UP_REVERSE ) ? 2 : 0 );
            if( animIndex != upIndicator.getSequence() )
                upIndicator.setSequence( animIndex, REPEAT_FOREVER );

            animIndex = ( ( scrollMode == SCROLL_DOWN_REVERSE ) ? 2 : 0 );
            if( animIndex != downIndicator.getSequence() )
                downIndicator.setSequence( animIndex, REPEAT_FOREVER );
        }
        else
        {
            if( upIndicator.isFinished() )
                upIndicator.setSequence( 0, REPEAT_FOREVER );
            if( downIndicator.isFinished() )
                downIndicator.setSequence( 0, REPEAT_FOREVER );
        }

        // A result is delivered once; clearing keyReady lets handleKey accept the next event.
        if( keyReady )
        {
            keyReady = false;
            return keyResult;
        }

        return null;
    }

    /**
     * Paints at the position given to setPosition.
     */
    public final void paint( Graphics g )
    {
        paint( g, posX, posY );
    }

    /**
     * Draws the menu with its top-left corner at ox, oy and restores the caller's clip before
     * returning. The order is title background, body fill, border, title icon and text, items
     * clipped to the viewport, and then indicators, which are drawn with the caller's clip so they
     * may lie outside the viewport.
     */
    public final void paint( Graphics g, int ox, int oy )
    {
        if( hasBorder )
        {
            ox += BORDER;
            oy += BORDER;
        }

        // save current clip region
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipWidth = g.getClipWidth();
        int saveClipHeight = g.getClipHeight();

        // The title rectangle is the menu's top band, or the screen's top band when the title is
        // overlaid.
        int titleX = 0;
        int titleY = 0;
        int titleW = 0;
        int titleH = 0;
        int clipX = ox;
        int clipY = oy;
        int clipW = width;
        int clipH = height;

        if( hasTitle )
        {
            if( overlayTitle )
            {
                titleX = 0;
                titleY = 0;
                titleW = screenWidth;
            }
            else
            {
                titleX = ox;
                titleY = oy;
                titleW = width;
            }
            titleH = titleBarHeight;
        }

        // paint title gradient
        if( hasTitle && initGradient )
        {
            // The gradient is drawn in 2-pixel bands, each coloured by linear interpolation over
            // titleH - 1. For example, red going from 204 to 153 in a 20-pixel bar gives 204 + (10
            // * -51) / 19 = 178 at row 10. The last band is shortened so nothing is drawn past the
            // bar.
            g.setClip( titleX, titleY, titleW, titleH );

            int startingRGB = gradientStart;
            int endingRGB = gradientEnd;
            int pixelStepSize = 2;

            if( startingRGB != endingRGB )
            {
                int startRed = ( ( startingRGB >> 16 ) & 0xFF );
                int startGreen = ( ( startingRGB >> 8 ) & 0xFF );
                int startBlue = ( startingRGB & 0xFF );

                int dRed = ( ( ( endingRGB >> 16 ) & 0xFF ) - startRed );
                int dGreen = ( ( ( endingRGB >> 8 ) & 0xFF ) - startGreen );
                int dBlue = ( ( endingRGB & 0xFF ) - startBlue );

                for( int i = 0; i < titleH; i += pixelStepSize )
                {
                    if( ( i + pixelStepSize ) > titleH )
                        pixelStepSize = ( titleH - i );

                    g.setColor( ( startRed + ( ( i * dRed ) / ( titleH - 1 ) ) ),
                                ( startGreen + ( ( i * dGreen ) / ( titleH - 1 ) ) ),
                                ( startBlue + ( ( i * dBlue ) / ( titleH - 1 ) ) ) );
                    g.fillRect( titleX, ( titleY + i ), titleW, pixelStepSize );
                }
            }
            else
            {
                g.setColor( startingRGB );
                g.fillRect( titleX, titleY, titleW, titleH );
            }

            // The body area starts below the painted title bar.
            clipY += titleH;
            clipH -= titleH;
        }

        // fill background
        if( opaque )
        {
            g.setClip( clipX, clipY, clipW, clipH );
            g.setColor( 0x000000 );
            g.fillRect( clipX, clipY, clipW, clipH );
        }

        // The frame surrounds the area BORDER pixels outward and grows back over the title when
        // the title gradient is drawn inside the menu. Three blue rectangles at insets 0, 1 and 3
        // sandwich a black one at inset 2.
        if( hasBorder )
        {
            if( !overlayTitle && initGradient )
            {
                clipY -= titleH;
                clipH += titleH;
            }

            int tx = ( clipX - BORDER );
            int ty = ( clipY - BORDER );
            int tw = ( clipW + ( BORDER * 2 ) );
            int th = ( clipH + ( BORDER * 2 ) );

            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            g.setClip( tx, ty, tw, th );

            g.setColor( 0xFF );
            //Draw Outer Border
            g.drawRect( tx, ty, tw - 1, th - 1 );

            //Draw Middle Border
            g.drawRect( tx + 1, ty + 1, tw - 3, th - 3 );

            //Draw Inner Border
            g.drawRect( tx + 3, ty + 3, tw - 7, th - 7 );

            g.setColor( 0x0 );
            //Draw Inner Border Before Last
            g.drawRect( tx + 2, ty + 2, tw - 5, th - 5 );

            g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
        }

        int top = oy;

        if( hasTitle )
        {
            // this.titleX is the alignment offset computed by layout, added to the band's left
            // edge.
            int offsetX = ( titleX + this.titleX );

            paintItemImage( g, ITEM_TITLE_IMAGE, offsetX, titleY, titleIconWidth, titleH );
            paintItemText( g, ITEM_TITLE_IMAGE, offsetX + titleIconWidth, titleY, titleTextWidth, titleH );

            top += titleBarHeight;
        }

        // Items are clipped to the part of the menu below the title bar.
        g.setClip( ox, top, width, height - titleBarHeight );

        // With ALIGN_VCENTER, content shorter than the viewport moves down by half the spare
        // height.
        if( ( ( listFlags & ALIGN_VCENTER ) != 0 ) && ( contentHeight < viewHeight ) )
            oy += ( ( viewHeight - contentHeight ) >> 1 );

        // paint all visible items
        if( orientation == ORIENTATION_HORIZONTAL )
        {
            // Horizontal rows are painted only when they lie completely inside the viewport,
            // matching scrolling by whole rows.
            for( int i = 0; i < itemCount; i++ )
            {
                int x = ( ox + paddingLeft + itemLayout[ ( i * 4 ) + 0 ] );
                int y = ( itemLayout[ ( i * 4 ) + 1 ] - scrollOffset );
                int w = ( itemLayout[ ( i * 4 ) + 2 ] );
                int h = ( itemLayout[ ( i * 4 ) + 3 ] );

                // only fully visible rows are painted
                if( ( y >= 0 ) && ( ( y + h ) <= viewHeight ) )
                {
                    y += ( oy + listTop );

                    // apply scissoring
                    g.setClip( ( ox + paddingLeft ), ( oy + listTop ), contentWidth, viewHeight );

                    // paint the item contents
                    paintItem( g, i, x, y, w, h, ox );
                }
            }
        }
        else if( orientation == ORIENTATION_VERTICAL )
        {
            // Vertical items are painted when any part overlaps the viewport; paintItemText then
            // skips the lines outside the clip.
            for( int i = 0; i < itemCount; i++ )
            {
                int x = ( paddingLeft + itemLayout[ ( i * 4 ) + 0 ] );
                int y = ( listTop + itemLayout[ ( i * 4 ) + 1 ] - scrollOffset );
                int w = ( itemLayout[ ( i * 4 ) + 2 ] );
                int h = ( itemLayout[ ( i * 4 ) + 3 ] );

                if( ( ( y + h ) >= listTop ) && ( y < listTop + viewHeight ) )
                {
                    g.setClip( ( ox + paddingLeft ), ( oy + listTop ), contentWidth, viewHeight );

                    paintItem( g, i, ox + x, oy + y, w, h, ox );
                }
            }
        }

        // paint scroll indicators
        boolean upVisible = ( scrollOffset > 0 );
        // An indicator shows when content lies beyond that edge, or while its one-shot sequence 1
        // plays after a key press.
        boolean downVisible = ( scrollOffset + viewHeight < contentHeight );

        upVisible |= ( upIndicator.getSequence() == 1 );
        downVisible |= ( downIndicator.getSequence() == 1 );

        if( upVisible )
        {
            int upX = ( ox + arrowX );
            int upY = ( oy + upArrowY );
            int centerX = ( upX - ( upIndicator.getWidth() >> 1 ) );
            int centerY = ( upY - ( upIndicator.getHeight() >> 1 ) );

            g.setClip( saveClipX, saveClipY, saveClipWidth, saveClipHeight );
            upIndicator.paint( g, ( centerX + upIndicator.getOffsetX() ),
                               ( centerY + upIndicator.getOffsetY() ) );
        }

        if( downVisible )
        {
            int downX = ( ox + arrowX );
            int downY = ( oy + downArrowY );
            int centerX = ( downX - ( downIndicator.getWidth() >> 1 ) );
            int centerY = ( downY - ( downIndicator.getHeight() >> 1 ) );

            g.setClip( saveClipX, saveClipY, saveClipWidth, saveClipHeight );
            downIndicator.paint( g, ( centerX + downIndicator.getOffsetX() ),
                                 ( centerY + downIndicator.getOffsetY() ) );
        }

        g.setClip( saveClipX, saveClipY, saveClipWidth, saveClipHeight );
    }

    /**
     * Records the result of a key event for update to return. type distinguishes a key press, a
     * release and a command, and pressed keys are translated by Display.translateKey. Every event
     * is ignored while an earlier result still waits in keyResult.
     */
    public final void handleKey( int key, int type )
    {
        int retEvent = MY_UNDEFINED;

        if( !keyReady )
        {
            switch( type )
            {
            case KEYCODE_DOWN:
            {
                int value = Display.translateKey( key );

                // cycle the choice of the selected item with left/right
                if( ( orientation == ORIENTATION_HORIZONTAL ) && ( selected != NONE )
                        && ( ( itemTypes[ selected ] == ITEM_OPTION )
                                || ( itemTypes[ selected ] == ITEM_CHOICE ) )
                        && ( itemStates[ selected ] != ITEMSTATE_DISABLED ) )
                {
                    // Left and right cycle the choice of an enabled option or choice item in a
                    // horizontal menu, wrapping both ways; with 3 choices, left from 0 gives (-1 +
                    // 3) % 3 = 2. A command result is produced only when the index actually
                    // changed.
                    int prevIndex = choiceIndices[ selected ];

                    if( value == KEY_DPAD_LEFT )
                    {
                        choiceIndices[ selected ]--;
                    }
                    else if( value == KEY_DPAD_RIGHT )
                    {
                        choiceIndices[ selected ]++;
                    }

                    // loop circular
                    choiceIndices[ selected ] =
                            ( choiceIndices[ selected ] + choiceCounts[ selected ] ) % choiceCounts[ selected ];

                    if( choiceIndices[ selected ] != prevIndex )
                        retEvent = RETURN_COMMAND;
                }

                // Select confirms buttons and advances choices in horizontal menus. In vertical
                // menus it acts as the left soft key and reports that soft key's command.
                if( value == KEY_SELECT_CENTER )
                {
                    if( orientation == ORIENTATION_HORIZONTAL )
                    {
                        if( ( selected != NONE ) && itemStates[ selected ] != ITEMSTATE_DISABLED )
                        {
                            if( itemTypes[ selected ] == ITEM_BUTTON )
                                retEvent = RETURN_COMMAND;
                            else if( ( itemTypes[ selected ] == ITEM_CHOICE )
                                    || ( itemTypes[ selected ] == ITEM_OPTION ) )
                            {
                                choiceIndices[ selected ] = ( choiceIndices[ selected ] + 1 ) % choiceCounts[ selected ];
                                retEvent = RETURN_COMMAND;
                            }
                        }
                    }
                    else
                    {
                        retEvent = RETURN_SOFTKEY;
                        key = softKeyCommands[ SOFTKEY_LEFT ];
                    }
                }
                else if( value == KEY_UP )
                {
                    // In a horizontal menu the selection moves to the previous selectable item,
                    // wrapping past the first. The up arrow plays its one-shot sequence if rows
                    // remain above, and the soft keys and highlight restart.
                    if( orientation == ORIENTATION_HORIZONTAL )
                    {
                        int previous = previousSelectable( selected );
                        if( previous != NONE )
                        {
                            scrollToItem( previous );

                            boolean temp = scrollOffset > 0;
                            if( temp )
                                upIndicator.setSequence( 1, 1 );

                            resetState();
                        }
                    }
                    else if( orientation == ORIENTATION_VERTICAL )
                    {
                        // In a vertical menu this starts continuous scrolling, which update
                        // applies until the key is released.
                        scrollMode = SCROLL_UP_REVERSE;
                        scrollPending = PENDING_NONE;
                    }
                }
                else if( value == KEY_DOWN )
                {
                    if( orientation == ORIENTATION_HORIZONTAL )
                    {
                        int next = nextSelectable( selected );
                        if( next != NONE )
                        {
                            scrollToItem( next );

                            boolean temp = scrollOffset + viewHeight < contentHeight;
                            if( temp )
                                downIndicator.setSequence( 1, 1 );

                            resetState();
                        }
                    }
                    else if( orientation == ORIENTATION_VERTICAL )
                    {
                        scrollMode = SCROLL_DOWN_REVERSE;
                        scrollPending = PENDING_NONE;
                    }
                }
                break;
            }

            // This is the other half of the release handshake in update. A release after scrolling
            // was applied stops it now; a release before any update marks PENDING_COMMIT, so
            // update scrolls once and then stops.
            case KEYCODE_RELEASED:
                if( scrollPending == PENDING_RELEASE )
                    scrollMode = SCROLL_NONE;
                else
                    scrollPending = PENDING_COMMIT;
                break;

            // In horizontal menus the right soft key is reported as a soft key. The left soft key
            // acts on an enabled selected item, advancing its choice first and then reporting the
            // item's command. Vertical menus report every command as a soft key.
            case KEYCODE_COMMAND:
                if( orientation == ORIENTATION_HORIZONTAL )
                {
                    if( key == softKeyCommands[ SOFTKEY_RIGHT ] )
                        retEvent = RETURN_SOFTKEY;

                    if( ( selected != NONE ) && ( itemStates[ selected ] != ITEMSTATE_DISABLED )
                            && ( key == softKeyCommands[ SOFTKEY_LEFT ] ) )
                    {
                        if( ( itemTypes[ selected ] == ITEM_OPTION )
                                || ( itemTypes[ selected ] == ITEM_CHOICE ) )
                        {
                            choiceIndices[ selected ] = ( choiceIndices[ selected ] + 1 ) % choiceCounts[ selected ];
                        }
                        retEvent = RETURN_COMMAND;
                    }
                }
                else
                {
                    retEvent = RETURN_SOFTKEY;
                }
                break;

            default:
                break;
            }
        }

        // keyResult[1] holds the selected item's command for RETURN_COMMAND, and the key or soft
        // key command otherwise.
        if( retEvent != MY_UNDEFINED )
        {
            keyReady = true;
            keyResult[ 0 ] = retEvent;
            if( retEvent == RETURN_COMMAND )
                keyResult[ 1 ] = itemCommands[ selected ];
            else
                keyResult[ 1 ] = key;
        }
    }

    /**
     * Selects the first selectable item at or after index, wrapping around, and scrolls so the
     * item sits near the middle of the viewport, counting in rows. For example, with 20-pixel
     * rows, 4 rows per page, the item in row 6, the view top at row 2 and 10 rows of content:
     * max(2, 4) = 4, min(4, 5) = 4, and the clamps leave 4. scrollOffset becomes 80 and rows 4 to
     * 7 show.
     */
    public final void scrollToItem( int index )
    {
        selected = nextSelectable( index - 1 );

        if( selected == NONE )
            return;

        // The new item's ticker restarts at position 0 with direction 0. It first counts down to
        // -TITLE_SCROLL_PAD, which paint shows as the text resting at its start.
        savedItemAcc = 0;
        savedItemPos = 0;
        savedItemDir = 0;

        if( contentHeight > viewHeight )
        {
            // center viewport on item if necessary
            int minPos = ( scrollOffset / rowHeight );
            int maxPos = ( contentHeight / rowHeight );
            int itemPos = ( itemLayout[ ( index * 4 ) + 1 ] / rowHeight );

            int offset1 = Math.max( minPos, ( itemPos - ( pageItems >> 1 ) ) );
            offset1 = Math.min( offset1, ( itemPos - ( ( pageItems - 1 ) >> 1 ) ) );
            offset1 = Math.max( offset1, 0 );
            offset1 = Math.min( offset1, ( maxPos - pageItems ) );

            scrollOffset = ( offset1 * rowHeight );
        }
        else
        {
            scrollOffset = 0;
        }

        savedItemDir = 0;
        savedItemPos = 0;
    }

    public final int getSelected()
    {
        return selected;
    }

    public final void markItemRefreshed( int index, boolean destroyImage )
    {
        itemRefreshed[ index ] = true;
    }

    /**
     * value is stored as given and later indexes the item's choice images, labels and sprite
     * sequences, so it must lie between 0 and the choice count minus 1.
     */
    public final void setChoiceIndex( int index, int value )
    {
        choiceIndices[ index ] = value;
    }

    public final int getChoiceIndex( int index )
    {
        return choiceIndices[ index ];
    }

    /**
     * Wraps text to width pixels in font with no icon indent, returning one string per line and at
     * least one line.
     */
    public static String[] wrapText( String text, Font font, int width )
    {
        WRAP_FONT = font;

        return wrapText( text, width, 0, 0 );
    }

    /**
     * Moves a ticker one pixel per TITLE_SCROLL_DELAY ticks, back and forth over the part of the
     * text that overflows threshold. The range extends TITLE_SCROLL_PAD pixels past both ends, and
     * because paint clamps the shift to between 0 and the overflow, those extra pixels become
     * pauses. For example, a 150-pixel text in a 100-pixel box moves between -25 and 75, while the
     * drawn shift stays between 0 and 50.
     */
    private void updateTitleScroll( int ticks, int scroll, int threshold )
    {
        scroll -= threshold;

        // Text that fits is parked at position 0.
        if( scroll <= 0 )
        {
            titleScrollPos = 0;
            return;
        }

        scroll += TITLE_SCROLL_PAD;

        // titleScrollAcc counts down. Each time it goes negative, one pixel is stepped and
        // TITLE_SCROLL_DELAY is added back, so a long frame can step several pixels.
        titleScrollAcc -= ticks;
        while( titleScrollAcc < 0 )
        {
            // advance position one pixel
            if( titleScrollDir == 1 )
                titleScrollPos++;
            else
                titleScrollPos--;

            if( titleScrollPos > scroll )
            {
                titleScrollPos = scroll;
                titleScrollDir = 0;
            }
            else if( titleScrollPos < ( -TITLE_SCROLL_PAD ) )
            {
                titleScrollPos = ( -TITLE_SCROLL_PAD );
                titleScrollDir = 1;
            }

            titleScrollAcc += TITLE_SCROLL_DELAY;
        }
    }

    /**
     * Draws one item in the box at x, y sized w by h; ox is the menu's left edge, used for the
     * highlight frame.
     */
    private void paintItem( Graphics g, int index, int x, int y, int w, int h, int ox )
    {
        int textWidth = itemTextWidths[ index ];
        // Horizontal text starts after the icon cell. Vertical text starts at the item's edge,
        // because paintItemText indents only the lines beside the icon.
        int offset = itemIconWidths[ index ];

        if( ( orientation == ORIENTATION_VERTICAL ) && ( textWidth > 0 ) )
            offset = 0;

        // highlight the selected item with a fading frame
        if( ( index == selected ) && ( orientation == ORIENTATION_HORIZONTAL ) )
        {
            // The selected horizontal item gets a frame across the content width whose colour
            // fades in from black with shade. For example, shade 125 gives level 127 and a red
            // component of (127 * 255) >> 8 = 126.
            int level = ( shade * 255 / SHADE_ROLL );
            g.setColor( ( level * 0xFF ) >> 8, ( level * 0xD9 ) >> 8, ( level * 0x68 ) >> 8 );

            g.drawRect( ox + paddingLeft, y, ( contentWidth - 1 ), ( h - 1 ) );
        }

        // paint button image
        paintItemImage( g, index, x, y, itemIconWidths[ index ], h );

        // paint item text
        paintItemText( g, index, ( x + offset ), y, textWidth, h );

        // paint choice decorations
        if( itemTypes[ index ] == ITEM_CHOICE )
        {
            // The choice block is right-aligned inside the item: the image column comes first,
            // then the label column, with widths measured by layout.
            int padding = PAD;
            if( itemPaddings != null && itemPaddings[ index ] != MY_UNDEFINED )
                padding = itemPaddings[ index ];
            int labelsWidth = choiceWidths[ index ];
            int imagesWidth = choiceImageWidths[ index ];
            x = ( x + w - labelsWidth - imagesWidth );

            // paint choice image
            Image image;
            int choiceIndex = choiceIndices[ index ];
            if( ( choiceImages[ index ] != null )
                    && ( ( image = choiceImages[ index ][ choiceIndex ] ) != null ) )
            {
                g.drawImage( image, x + ( imagesWidth >> 1 ), y + ( h >> 1 ), CENTER );
            }

            // paint choice list
            if( choiceSprites[ index ] != null )
            {
                AnimatedSprite list = choiceSprites[ index ];
                // The sprite shows the current choice by playing the sequence with the same
                // number.
                if( choiceIndex != list.getSequence() )
                    list.setSequence( choiceIndex, REPEAT_FOREVER );
                list.paint( g,
                            ( x + list.getOffsetX() + ( ( imagesWidth - list.getWidth() ) >> 1 ) ),
                            ( y + list.getOffsetY() + ( ( h - list.getHeight() ) >> 1 ) ) );
            }

            // paint choice text
            String label;
            if( ( itemChoices[ index ] != null )
                    && ( ( label = itemChoices[ index ][ choiceIndex ] ) != null ) )
            {
                int textX = ( x + imagesWidth + padding );
                int textY = ( y + ( ( h - itemFontHeight ) >> 1 ) );

                g.setFont( itemFont );
                g.drawString( label, textX, textY, TOP_LEFT );
            }
        }
    }

    /**
     * Draws the icon of item index, or the title icon for ITEM_TITLE_IMAGE, centred horizontally
     * in a box w wide. Image arrays and sprite sequences are both indexed by frame.
     */
    private void paintItemImage( Graphics g, int index, int x, int y, int w, int h )
    {
        boolean isTitle = ( index == ITEM_TITLE_IMAGE );

        // determine which frame to use from state and current selection
        int frame;
        // Horizontal item frames are 0 for normal, 1 for selected and 2 for not enabled. An option
        // or choice item at choice 0 uses frame 3 instead of any of these. Vertical items and the
        // title use frame 0.
        if( !isTitle && ( orientation != ORIENTATION_VERTICAL ) )
        {
            if( itemStates[ index ] == ITEMSTATE_ENABLED )
                frame = ( selected == index ) ? 1 : 0;
            else
                frame = 2;

            // a choice item at its first option uses its own frame
            if( ( ( itemTypes[ index ] == ITEM_CHOICE ) || ( itemTypes[ index ] == ITEM_OPTION ) )
                        && ( choiceIndices[ index ] == 0 ) )
                frame = 3;
        }
        else
        {
            frame = 0;
        }

        Image image = null;
        if( isTitle )
            image = titleIcon;
        else if( itemImages[ index ] != null )
            image = itemImages[ index ][ frame ];

        if( image != null )
        {
            int imageX = x + ( ( w - image.getWidth() ) >> 1 );
            int imageY = y;

            // Vertical icons are top-aligned unless the item has more lines than the icon spans,
            // in which case the icon is centred in the band of those lines. For example, 2 lines
            // of 13 pixels give t = 25, and a 20-pixel image moves down 2 pixels.
            if( !isTitle && ( orientation != ORIENTATION_HORIZONTAL ) )
            {
                // center the image on the lines it indents
                if( ( itemLines[ index ] != null ) && ( itemLines[ index ].length > itemLineCounts[ index ] ) )
                {
                    int t = ( itemLineCounts[ index ] * ( fontHeight + 1 ) ) - 1;
                    if( image.getHeight() > t )
                        t++;
                    imageY += ( ( t - image.getHeight() ) >> 1 );
                }
            }
            else
            {
                // Horizontal and title icons are centred vertically in the box.
                imageY += ( ( h - image.getHeight() ) >> 1 );
            }

            g.drawImage( image, imageX, imageY, TOP_LEFT );
        }

        AnimatedSprite list = isTitle ? null : itemSprites[ index ];
        if( list != null )
        {
            if( frame != list.getSequence() )
                list.setSequence( frame, REPEAT_FOREVER );

            int listX = x + ( ( w - list.getWidth() ) >> 1 );
            int listY = y;

            if( !isTitle && ( orientation != ORIENTATION_HORIZONTAL ) )
            {
                if( ( itemLines[ index ] != null ) && ( itemLines[ index ].length > itemLineCounts[ index ] ) )
                {
                    int t = ( itemLineCounts[ index ] * ( fontHeight + 1 ) ) - 1;
                    if( list.getHeight() > t )
                        t++;
                    listY += ( ( t - list.getHeight() ) >> 1 );
                }
            }
            else
            {
                listY += ( ( h - list.getHeight() ) >> 1 );
            }

            list.paint( g, ( listX + list.getOffsetX() ), ( listY + list.getOffsetY() ) );
        }
    }

    /**
     * Draws the text of item index, or the title for ITEM_TITLE_IMAGE, in the title, item or body
     * font depending on context. Vertical item text is drawn line by line within the clip.
     * Everything else draws only its first line, clipped and shifted by the ticker when it is too
     * wide.
     */
    private void paintItemText( Graphics g, int index, int x, int y, int w, int h )
    {
        // get the item text
        String[] lines;
        int pad = PAD;
        if( index == ITEM_TITLE_IMAGE )
            lines = titleLines;
        else
        {
            if( itemPaddings != null && itemPaddings[ index ] != MY_UNDEFINED )
                pad = itemPaddings[ index ];

            lines = itemLines[ index ];
        }

        if( lines != null )
        {
            int textX = x + pad;

            Font fontUsed;
            int fontHeight;
            if( index == ITEM_TITLE_IMAGE )
            {
                fontHeight = titleFontHeight;
                fontUsed = titleFont;

                g.setFont( fontUsed );
            }
            else if( orientation == ORIENTATION_HORIZONTAL )
            {
                fontHeight = itemFontHeight;
                fontUsed = itemFont;

                g.setFont( fontUsed );
            }
            else
            {
                fontHeight = this.fontHeight;
                fontUsed = font;

                g.setFont( fontUsed );
            }

            // set correct color
            if( index == selected )
            {
                // The colour priority is selected, then title, then enabled, then disabled; a
                // state that is none of these keeps the current colour.
                g.setColor( COLOR_WHITE );
            }
            else if( index == ITEM_TITLE_IMAGE )
            {
                g.setColor( COLOR_YELLOW );
            }
            else if( itemStates[ index ] == ITEMSTATE_ENABLED )
            {
                g.setColor( textColor );
            }
            else if( itemStates[ index ] == ITEMSTATE_DISABLED )
            {
                g.setColor( COLOR_GRAYED );
            }

            // Only lines overlapping the clip are drawn. For example, an item at y 10 with
            // 13-pixel lines and a clip starting at 50 and 60 pixels tall starts at line (50 - 10)
            // / 13 = 3 and draws up to (61 - 1) / 13 + 1 = 5 lines, cut to the item's line count.
            if( ( index != ITEM_TITLE_IMAGE ) && ( orientation == ORIENTATION_VERTICAL ) )
            {
                // paint only the lines inside the clip region
                int inc = ( fontHeight + 1 );
                int viewTop = y;
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();

                int firstLine = 0;
                if( viewTop < clipY )
                    firstLine = ( clipY - viewTop ) / inc;

                int remaining = clipY + clipHeight - ( viewTop + firstLine * inc );
                int visibleLines = ( remaining == 0 ) ? 0 : ( ( remaining - 1 ) / inc ) + 1;

                int endLine = Math.min( firstLine + visibleLines, itemLines[ index ].length );

                int lineDiff = 0;
                int imageWidth = 0;
                if( orientation == ORIENTATION_VERTICAL )
                {
                    imageWidth = itemIconWidths[ index ];
                    lineDiff = itemLineCounts[ index ];
                }

                for( int i = firstLine; i < endLine; i++ )
                {
                    String line = itemLines[ index ][ i ];

                    int x2 = textX;
                    int y2 = viewTop + ( inc * i );

                    // Lines beside the icon are pushed right by its width. The other lines may be
                    // centred, with pad subtracted because textX already includes it.
                    if( i < lineDiff )
                    {
                        x2 += imageWidth;
                    }
                    else
                    {
                        boolean hasOwnAlign = ( entryAlignFlags != null ) && ( entryAlignFlags[ index ] != MY_UNDEFINED );
                        if( ( hasOwnAlign && ( ( entryAlignFlags[ index ] & ALIGN_HCENTER ) != 0 ) )
                                || ( !hasOwnAlign && ( ( listFlags & ALIGN_HCENTER ) != 0 ) ) )
                        {
                            x2 += ( ( w - fontUsed.stringWidth( line ) ) >> 1 ) - pad;
                        }
                    }

                    g.drawString( line, x2, y2, TOP_LEFT );
                }
            }
            else
            {
                // A single line is centred vertically in its box.
                int textY = y + ( ( h - fontHeight ) >> 1 );

                int lineWidth = fontUsed.stringWidth( lines[ 0 ] );
                boolean fits = ( lineWidth <= w - ( pad << 1 ) );

                // get clipping region
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();

                // An overflowing line is clipped to the intersection of the current clip and the
                // text box, which is empty when they don't meet. It is then shifted left by the
                // ticker position, clamped to the overflow, but only for the title or the selected
                // item; a negative position leaves it unshifted.
                if( !fits )
                {
                    // apply scissoring rectangle
                    int endX = clipX + clipWidth;
                    int endY = clipY + clipHeight;

                    int startX = Math.max( clipX, textX );
                    int startY = Math.max( clipY, y );

                    endX = Math.max( startX, Math.min( endX, textX + ( w - ( pad << 1 ) ) ) );
                    endY = Math.max( startY, Math.min( endY, y + h ) );

                    g.setClip( startX, startY, endX - startX, endY - startY );

                    // scroll menu title
                    if( index == ITEM_TITLE_IMAGE )
                    {
                        if( savedTitlePos >= 0 )
                            textX -= Math.min( ( lineWidth - ( titleTextWidth - ( pad << 1 ) ) ), savedTitlePos );
                    }
                    // scroll selected item
                    else if( index == selected )
                    {
                        if( savedItemPos >= 0 )
                            textX -= Math.min( ( lineWidth - ( itemTextWidths[ index ] - ( pad << 1 ) ) ), savedItemPos );
                    }
                }

                // paint the label
                g.drawString( lines[ 0 ], textX, textY, TOP_LEFT );

                // restore clipping region
                g.setClip( clipX, clipY, clipWidth, clipHeight );
            }
        }
    }

    /**
     * Restarts the state tied to the current selection: the soft keys are rebuilt, the highlight
     * fade starts again, the item ticker's timer restarts, and vertical lists scroll back to the
     * top.
     */
    private void resetState()
    {
        Display.resetSoftKeys();
        shade = 0;

        // Without a selection the item counts as enabled. The left soft key is hidden only while
        // the selected item is disabled, and the right one shows whenever it is defined.
        int state = ITEMSTATE_ENABLED;
        if( ( itemStates != null ) && ( selected < itemStates.length ) && ( selected != NONE ) )
            state = itemStates[ selected ];

        // show the left softkey command unless the item is disabled
        if( ( softKeyCommands[ SOFTKEY_LEFT ] != MY_UNDEFINED ) && ( state != ITEMSTATE_DISABLED ) )
            Display.setSoftKey( softKeyCommands[ SOFTKEY_LEFT ], SOFTKEY_BY_PRIORITY );

        // show the right softkey command always
        if( softKeyCommands[ SOFTKEY_RIGHT ] != MY_UNDEFINED )
            Display.setSoftKey( softKeyCommands[ SOFTKEY_RIGHT ], SOFTKEY_BY_PRIORITY );

        if( orientation == ORIENTATION_VERTICAL )
            scrollOffset = 0;

        savedItemAcc = 0;
    }

    /**
     * Returns the first selectable index after index, wrapping from the last item to 0 and
     * checking each slot once, so index itself is checked last. It returns NONE when nothing is
     * selectable or there are no items, and passing NONE starts the search at 0.
     */
    private int nextSelectable( int index )
    {
        if( itemCount == 0 )
            return NONE;

        for( int i = itemCount; i > 0; i-- )
        {
            index = ( ( index + 1 ) % itemCount );
            if( isSelectable( index ) )
                return index;
        }

        return NONE;
    }

    /**
     * Mirrors nextSelectable going backwards. NONE is treated as 0, so the search starts at the
     * last item; with 5 items it checks 4, 3, 2, 1, 0.
     */
    private int previousSelectable( int index )
    {
        if( itemCount == 0 )
            return NONE;

        if( index == NONE )
            index = 0;

        for( int i = itemCount; i > 0; i-- )
        {
            index = ( index + itemCount - 1 ) % itemCount;
            if( isSelectable( index ) )
                return index;
        }

        return NONE;
    }

    /**
     * Buttons, choice lists, options, choices and settings can be selected; empty slots and any
     * other type cannot.
     */
    private boolean isSelectable( int index )
    {
        if( ( itemTypes[ index ] == MenuList.ITEM_BUTTON )
                || ( itemTypes[ index ] == MenuList.ITEM_CHOICE_LIST )
                || ( itemTypes[ index ] == MenuList.ITEM_OPTION )
                || ( itemTypes[ index ] == MenuList.ITEM_CHOICE )
                || ( itemTypes[ index ] == MenuList.ITEM_SETTINGS ) )
            return true;

        return false;
    }

    /**
     * Greedy word wrap by pixel width using WRAP_FONT. The text is split into paragraphs at each
     * backslash followed by 'n', and each paragraph is split into lines by adding characters until
     * the width is exceeded. A line then breaks at the last space, or else after the nearest '.'
     * or '/' searching back from the overflow, or else just before the character that overflowed.
     * The first indentLines lines are indent pixels narrower, and empty text gives one empty line.
     */
    private static String[] wrapText( String text, int width, int indent, int indentLines )
    {
        char[] delimiters = new char[]
        {
            '.', '/'
        };

        int textLength, lineStart, lineEnd;

        textLength = text.length();
        lineStart = lineEnd = 0;

        Vector lines = new Vector();

        int lineCount = 0;
        if( text.length() == 0 )
            lines.addElement( text );
        while( lineEnd < textLength )
        {
            // paragraphs are separated by a literal backslash followed by 'n'
            lineEnd = text.indexOf( "\\n", lineStart );
            if( lineEnd == -1 )
                lineEnd = textLength;

            boolean truncated = false;
            while( !truncated )
            {
                int endIndex = lineStart;

                int lineWidth = 0;
                int breakIndex = MY_UNDEFINED;
                int maxWidth = width;

                // check if the first lines of this item have an indent due to an
                // image
                if( lineCount < indentLines )
                    maxWidth -= indent;

                // retrieve the breaking point on the current line
                while( ( lineWidth <= maxWidth ) && ( endIndex < lineEnd ) )
                {
                    char ch = text.charAt( endIndex );

                    lineWidth += WRAP_FONT.charWidth( ch );

                    endIndex++;

                    // The break position is recorded just after each space. Breaking there drops
                    // the space from both lines.
                    if( ch == ' ' )
                        breakIndex = endIndex;
                }

                // check if a line break is needed
                if( ( endIndex == lineEnd ) && ( lineWidth <= maxWidth ) )
                {
                    truncated = true;
                }
                else if( breakIndex != MY_UNDEFINED )
                {
                    // break at the last whitespace
                    endIndex = ( breakIndex - 1 );
                }
                else
                {
                    // otherwise, search for a suitable non-whitespace break
                    // character to break on
                    boolean found = false;

                    endIndex--;
                    for( int index = endIndex; ( index > lineStart ) && ( !found ); index-- )
                    {
                        char ch = text.charAt( index );

                        // check against the breaking characters
                        int i = delimiters.length;
                        while( ( --i >= 0 ) && ( !found ) )
                        {
                            if( ch == delimiters[ i ] )
                            {
                                endIndex = index + 1;
                                found = true;
                            }
                        }
                    }
                }

                lines.addElement( text.substring( lineStart, endIndex ) );

                lineCount++;

                // skip the line separator or the whitespace before processing
                // the next line
                if( truncated && ( endIndex < textLength ) )
                    endIndex += 2;
                else if( breakIndex != MY_UNDEFINED )
                    endIndex++;

                // The next line starts past the skipped separator: two characters after a
                // paragraph's last line, or one space after a break at a space.
                lineStart = endIndex;
            }
        }

        String[] truncatedLines = new String[ lines.size() ];
        for( int i = 0; i < truncatedLines.length; i++ )
            truncatedLines[ i ] = (String) lines.elementAt( i );

        WRAP_FONT = null;

        return truncatedLines;
    }

    /**
     * Plays a spark effect over the last item visible in the viewport, driven by tick. A tick of 0
     * or less clears that area to black and seeds a grid of 16 by 50 pixel cells; later calls draw
     * each cell's spark image and let its value rise or fall with the elapsed time. Ticks 51 to 84
     * draw nothing, and the grid and last tick are static, so they are shared by all menus.
     */
    public final void paintEffect( Graphics g, int x, int y, int tick )
    {
        if( ( tick > 50 ) && ( tick < 85 ) )
            return;

        int areaX = 0;
        int areaY = 0;
        int areaW = 0;
        int areaH = 0;

        if( ( ( listFlags & ALIGN_VCENTER ) != 0 ) && ( contentHeight < viewHeight ) )
            y += ( ( viewHeight - contentHeight ) >> 1 );

        // the effect covers the last visible item
        for( int i = 0; i < itemCount; i++ )
        {
            int itemX = ( paddingLeft + itemLayout[ ( i * 4 ) + 0 ] );
            int itemY = ( listTop + itemLayout[ ( i * 4 ) + 1 ] - scrollOffset );
            int itemW = ( itemLayout[ ( i * 4 ) + 2 ] );
            int itemH = ( itemLayout[ ( i * 4 ) + 3 ] );

            if( ( ( itemY + itemH ) >= listTop ) && ( itemY < listTop + viewHeight ) )
            {
                // The loop keeps overwriting the area, so the last overlapping item wins.
                areaX = itemX;
                areaY = y + itemY;
                areaW = itemW;
                areaH = itemH;
            }
        }

        if( tick <= 0 )
        {
            g.setColor( 0 );
            g.fillRect( areaX, areaY, areaW, areaH );

            // spark cells are 16 x 50 pixels
            int cols = ( areaW / 16 ) + 1;
            // Each dimension gets one cell more than fits whole; a 100 by 20 area gives 7 columns
            // and 1 row.
            int rows = ( areaH / 50 ) + 1;
            sparkGrid = new byte[ cols ][ rows ];

            GameEngine.setSeed( System.currentTimeMillis() );
            for( int i = 0; i < cols; i++ )
            {
                for( int j = 0; j < rows; j++ )
                {
                    // Each cell starts at 10 plus nextRandom() % 20.
                    sparkGrid[ i ][ j ] = (byte) ( 10 + ( GameEngine.nextRandom() % 20 ) );
                }
            }

            lastEffectTime = 0;
            return;
        }

        int xt = sparkGrid.length;
        int yt = sparkGrid[ 0 ].length;
        int time = ( tick - lastEffectTime );
        lastEffectTime = tick;

        int xsample = areaX;
        int ysample = areaY;
        for( int i = 0; i < xt; i++ )
        {
            for( int j = 0; j < yt; j++ )
            {
                byte value = sparkGrid[ i ][ j ];
                byte index;
                // Values above 20 map to a spark image index of (value - 20) * 5 / 30, so 38 gives
                // 3 and the maximum 50 gives 5. Index 0 clears the cell to black and index 5 draws
                // nothing, so sparkImages needs images 0 to 4.
                if( value > 20 )
                    index = (byte) ( ( ( value - 20 ) * 5 ) / 30 );
                else
                    index = 0;

                if( index == 0 )
                {
                    g.setColor( 0 );
                    g.fillRect( xsample, ysample, sparkImages[ 0 ].getWidth(), sparkImages[ 0 ].getHeight() );
                }
                else if( index != 5 )
                {
                    g.drawImage( sparkImages[ index ], xsample, ysample, TOP_LEFT );
                }

                // A cell changes with a chance of 110 in 128. After tick 85 it falls by three
                // times the elapsed time, at least 3, while GameEngine.coins is under 300; before
                // that it rises by the elapsed time.
                if( ( GameEngine.nextRandom() & 0x7F ) < 110 )
                {
                    if( tick > 85 )
                    {
                        if( GameEngine.coins < 300 )
                            sparkGrid[ i ][ j ] -= ( Math.max( time, 1 ) * 3 );
                    }
                    else
                    {
                        sparkGrid[ i ][ j ] += time;
                    }
                }
                // Values are capped at 50. When GameEngine.coins is 0, they drop to 0 if negative
                // or once tick passes 98.
                if( sparkGrid[ i ][ j ] > 50 )
                    sparkGrid[ i ][ j ] = 50;
                else if( ( sparkGrid[ i ][ j ] < 0 || tick > 98 ) && GameEngine.coins == 0 )
                    sparkGrid[ i ][ j ] = 0;

                ysample += 50;
            }

            ysample = areaY;
            xsample += 16;
        }
    }

/***************************************************************************
 * Member Variable Declaration
 **************************************************************************/
    private static final int ITEM_NONE = -1;

    /**
     * Index passed to paintItemImage and paintItemText to mean the title bar instead of an item.
     */
    private static final int ITEM_TITLE_IMAGE = -2; // title bar data

    private static final int ITEM_BUTTON = 0;

    private static final int ITEM_CHOICE_LIST = 3;

    private static final int ITEM_OPTION = 4;

    private static final int ITEM_CHOICE = 5;

    private static final int ITEM_SETTINGS = 7;

    private static final int ORIENTATION_HORIZONTAL = 0;

    private static final int ORIENTATION_VERTICAL = 1;

    private static final int RETURN_SOFTKEY = 0;

    private static final int RETURN_COMMAND = 1;

    private static final int MODE_SPLASH = 1;

    private static final int MODE_MID_TRANSPARENT = 2;

    private static final int MODE_TRANSPARENT = 3;

    private static final int MODE_CLEAN = 4;

    private static final int MODE_INFO = 5;

    private static final int MODE_LEVEL = 8;

    private static final int MODE_LEVEL_END = 9;

    private static final int ITEMSTATE_ENABLED = 0;

    private static final int ITEMSTATE_DISABLED = 1;

    private static final int SOFTKEY_LEFT = 0;

    private static final int SOFTKEY_RIGHT = 1;

    private static final int MY_UNDEFINED = -1;

    private static final int REPEAT_FOREVER = -1;

    private static final int NONE = -1;

    private static final int SOFTKEY_BY_PRIORITY = 0;

    /**
     * Default padding in pixels around icons and text.
     */
    private static final int PAD = 2;

    /**
     * Ticks per pixel of ticker movement.
     */
    private static final int TITLE_SCROLL_DELAY = 40;

    /**
     * Extra ticker travel at each end, which paint turns into a pause.
     */
    private static final int TITLE_SCROLL_PAD = 25;

    private static final int KEYCODE_DOWN = 0;

    private static final int KEYCODE_RELEASED = 1;

    private static final int KEYCODE_COMMAND = 3;

    private static final int KEY_UP = 50;

    private static final int KEY_DPAD_LEFT = 52;

    private static final int KEY_SELECT_CENTER = 53;

    private static final int KEY_DPAD_RIGHT = 54;

    private static final int KEY_DOWN = 56;

    private static final int SCROLL_NONE = 0;

    private static final int SCROLL_DOWN_REVERSE = 1;

    private static final int SCROLL_UP_REVERSE = 2;

    /**
     * Ticks taken by the highlight fade-in.
     */
    private static final int SHADE_ROLL = 250;

    private static final int COLOR_WHITE = 0xFFFFFF;

    private static final int COLOR_YELLOW = 0xFFFF00;

    private static final int COLOR_GRAYED = 0x7F7F7F;

    private static final int TOP_LEFT = Graphics.LEFT | Graphics.TOP;

    private static final int CENTER = Graphics.HCENTER | Graphics.VCENTER;

    private static final int ALIGN_HCENTER = Graphics.HCENTER;

    private static final int ALIGN_VCENTER = Graphics.VCENTER;

    private static final int PENDING_NONE = 0;

    private static final int PENDING_RELEASE = 1;

    private static final int PENDING_COMMIT = 2;

    private static final int BORDER = 4;

    /**
     * Ticks since the last selection change, capped at SHADE_ROLL; it sets the highlight
     * brightness.
     */
    private int shade;

    private static AnimatedSprite upIndicator;

    private static AnimatedSprite downIndicator;

    private static int upMaxHeight;

    private static int downMaxHeight;

    /**
     * Static, so the scroll state is shared by every menu instance.
     */
    public static int scrollMode;

    /**
     * Pixels the content is scrolled up, kept between 0 and contentHeight - viewHeight while
     * scrolling.
     */
    private int scrollOffset;

    /**
     * Ticks not yet turned into scroll pixels.
     */
    private int scrollAccum;

    private int contentHeight;

    private int arrowX;

    private int upArrowY;

    private int downArrowY;

    /**
     * PENDING_* state of the handshake between a key release and update.
     */
    private int scrollPending;

    /**
     * Scratch ticker state used by updateTitleScroll; the title and the selected item each keep
     * their own copy in the saved* fields.
     */
    private int titleScrollPos;

    private int titleScrollDir;

    private int titleScrollAcc;

    private boolean[] itemRefreshed;

    public static Image[] sparkImages;

    private static Font defaultTitleFont;

    public static Font defaultFont;

    private static Font defaultItemFont;

    private Font titleFont;

    private int titleFontHeight;

    private Font font;

    private int fontHeight;

    private Font itemFont;

    private int itemFontHeight;

    /**
     * Font used by the static wrapText; it is set right before each wrap and cleared by the wrap.
     */
    private static Font WRAP_FONT;

    public int mode;

    private boolean opaque;

    private boolean hasBorder;

    private boolean overlayTitle;

    private boolean initGradient;

    private int initAlpha;

    private int gradientStart;

    private int gradientEnd;

    private int textColor;

    private boolean allowIteration;

    private int paddingX;

    private int paddingY;

    private int screenWidth;

    private int screenHeight;

    private int bottomMargin;

    private int orientation;

    private int posX;

    private int posY;

    private int width;

    private int height;

    private int itemCount;

    /**
     * True while keyResult holds a result that update has not yet returned.
     */
    private boolean keyReady;

    private final int[] keyResult = new int[ 2 ];

    private final int[] softKeyCommands = new int[ 2 ];

    private boolean hasTitle;

    private int alignFlags;

    /**
     * Title ticker position kept between updates; paint reads it to shift an overflowing title.
     */
    private int savedTitlePos;

    private int savedTitleDir;

    private int savedTitleAcc;

    private String title;

    private String[] titleLines;

    private Image titleIcon;

    private int titleX;

    private int titleBarHeight;

    private int titleTextWidth;

    private int titleIconWidth;

    private int paddingLeft;

    /**
     * Top of the item viewport, relative to the menu's top edge.
     */
    private int listTop;

    /**
     * Menu width minus the horizontal padding on both sides.
     */
    private int contentWidth;

    /**
     * Height of the item viewport in pixels.
     */
    private int viewHeight;

    private int listFlags;

    private int[] itemTypes;

    /**
     * Four ints per item: x offset in the content area, y offset in the list, width and height.
     */
    private int[] itemLayout;

    /**
     * Per vertical item, the number of text lines indented by its icon.
     */
    private int[] itemLineCounts;

    private int[] itemTextWidths;

    private int[] itemIconWidths;

    private Image[][] itemImages;

    private AnimatedSprite[] itemSprites;

    private String[] itemLabels;

    /**
     * Wrapped text per item, filled by layout from itemLabels.
     */
    private String[][] itemLines;

    /**
     * Per-item alignment, where MY_UNDEFINED means using listFlags.
     */
    private int[] entryAlignFlags;

    private int[] itemPaddings;

    public int selected;

    private int[] itemStates;

    private int[] itemCommands;

    /**
     * Whole rows visible in a horizontal viewport.
     */
    private int pageItems;

    /**
     * Height of one horizontal row in pixels.
     */
    private int rowHeight;

    /**
     * Ticker position of the selected item kept between updates; paint reads it to shift an
     * overflowing label.
     */
    private int savedItemPos;

    private int savedItemDir;

    private int savedItemAcc;

    private int[] choiceWidths;

    private int[] choiceImageWidths;

    private int[] choiceIndices;

    /**
     * Number of choices per choice item; handleKey wraps indices modulo it.
     */
    private int[] choiceCounts;

    private String[][] itemChoices;

    private Image[][] choiceImages;

    private AnimatedSprite[] choiceSprites;

    private static int lastEffectTime;

    /**
     * Per-cell spark values, capped at 50 by paintEffect.
     */
    private static byte[][] sparkGrid;

}
