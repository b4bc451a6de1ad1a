import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/************************
 * AnimatedSprite.java
 *
 * Decodes a series of bytes into an array of 16-bit integers holding the
 * bounding box, frames and drawing instructions of an animation.
 * Decodes images saved in the custom binary image format.
 */
public final class AnimatedSprite {

    /** Links to the metadata for this animation, used to deallocate memory */
    private short[][] frames;
    /** The current index of the animated drawing sequence */
    private int sequence;
    /** The frame of the current animation sequence. */
    private int frameIndex;
    /** Offset of the drawing data of the current frame. */
    private int imageIndex;
    /** The length of time to stay on this frame of the animation. */
    private int frameDelay;
    /** The number of milliseconds elapsed on the current frame of the sequence */
    private int elapsed;
    /** The number of times to repeat this sequence */
    private int repeatCount;
    /** The number of times the sequence has left to repeat */
    private int remainingRepeats;

    /**
     * Set to 1 when a transition is started and cleared when the bouncing
     * sprite comes to rest.
     */
    public int active;

    
    public int type;
    public int extra;
    public int spanX, spanY;
    public int[] state;
    public int tile;
    public int x, y, spare3;
    public int tag, health, thinkDelay, moveMode;
    public int[] destination;

    private static final short[] DEFAULT_FRAME
            = new short[] {0, 0, 0, 0, 1, 7, (short) 0x7fff, 0, 0};

    private static Image[] imageCache = new Image[0];
    private static Vector usageCounts = new Vector();

    public int[] route;
    public int[] patrol;
    private static int[][] palettes;

    public int spare5, spare6;
    public static boolean disabled;

    private static Vector imageKeys = new Vector(), imageParams = new Vector();

    private static int[] crcTable;
    
    private static boolean extendedFormat = "null".equals("null");

    public AnimatedSprite(short[][] frames, boolean loop) {
        this.frames = frames;
        for (int i = frames.length; --i >= 0; ) {
            if (frames[i] != null) addImageUsage(frames[i], 1);
        }
        setSequence(0, loop ? -1 : 1);
    }

    public AnimatedSprite(short[] frames, boolean loop) {
        this(new short[][] {frames}, loop);
    }

    public final int getFrameCount() {
        return frames[sequence][4];
    }


    /*********************
     * Decodes an animation resource into an array of 16-bit values.
     * The header holds flags and the length of the decoded array, an optional
     * number of frame sequences and the bounding box of the animation.
     * Each frame sequence then either holds its frames and drawing operations
     * or refers back to an earlier sequence. Images used by the drawing
     * operations are loaded into the shared image cache.
     *
     * @param anim Index of the resource containing the animated sprite, or -1 for an empty default
     * @return A short array containing the parsed drawing operations for the animation
     */
    public static short[]   decodeFrame(int anim)
    {
        if(anim == -1) {
            if(disabled) return null;
            return DEFAULT_FRAME;
        }

        byte[] animData = Display.getResourceBytes(anim);

        //parse anim data
        int bufferIndex = 0, contentIndex = 0;

        boolean palLookup = (((animData[bufferIndex] << 8) | (animData[bufferIndex + 1] & 0xFF)) & 0x4000) == 0x4000;
        boolean components = (((animData[bufferIndex] << 8) | (animData[bufferIndex + 1] & 0xFF)) & 0x8000) == 0x8000;

        short[] content = new short [(short) (
                (((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF))
                & ~0xC000)
        )];

        content[4] = 1;

        //read the number of frame sequences, if present
        if (palLookup) content[4] = animData[bufferIndex++];

        if (components) {
            content[0] = (short) animData[bufferIndex++];
            content[1] = (short) animData[bufferIndex++];
            content[2] = (short) (animData[bufferIndex++] & 0xFF);
            content[3] = (short) (animData[bufferIndex++] & 0xFF);
        } else
        {
            content[0] = (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
            content[1] = (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
            content[2] = (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
            content[3] = (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
        }

        //get instructions for each frame sequence
        short lookup = (short) (5 + ((short) content[4] << 1));
        for (int j = 0; j < content[4]; j++) {
            short start = lookup;
            contentIndex = 5 + (j << 1);
            int frames = -1;
            int duration = 0x7fff;

            if(palLookup) {
                
                frames = animData[bufferIndex++];
                duration = (animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF);
            }
            //regular frame data
            if(frames == -1)
            {
                short sequenceLength = (short) (animData[bufferIndex++] & 0xFF);
                short frameCount = (short) (animData[bufferIndex++] & 0xFF);
                content[lookup++] = frameCount;

                //process frame count and content information
                while (--frameCount >= 0) {
                    content[lookup++] = (short) (animData[bufferIndex++] & 0xFF);

                    //parse rendering and drawing sequences within this frame
                    if (components)
                    {
                        content[lookup++] = (short) animData[bufferIndex++];
                        content[lookup++] = (short) animData[bufferIndex++];
                        content[lookup++] = (short) (animData[bufferIndex++] & 0xFF);
                        content[lookup++] = (short) (animData[bufferIndex++] & 0xFF);
                    }
                    else {
                        content[lookup++] =
                                (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
                        content[lookup++] =
                                (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
                        content[lookup++] =
                                (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
                        content[lookup++] =
                                (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
                    }
                }
                //add all rendering instructions
                content[lookup++] = sequenceLength;
                while (--sequenceLength >= 0) {
                    content[lookup] = (short) (animData[bufferIndex] & 0x7);
                    //image scale factor and flip flags
                    int scale = (((animData[bufferIndex] >> 3) & 0x7) + 1);
                    int flip = (animData[bufferIndex++] >> 6) & 0x3;
                    
                    
                    ++lookup;

                    //handle an image drawing instruction
                    if (content[lookup - 1] == 0)
                    {
                        int key = (animData[bufferIndex++] << 24) | ((animData[bufferIndex++] & 0xFF) << 16)
                                | ((animData[bufferIndex++] & 0xFF) << 8) | (animData[bufferIndex++] & 0xFF);
                        short style = 0;
                        if (extendedFormat)
                            style = (short) (animData[bufferIndex++] & 0xFF);

                        //get the drawing position
                        if(components)
                        {
                            content[lookup++] = (short) animData[bufferIndex++];
                            content[lookup++] = (short) animData[bufferIndex++];
                       }
                       else {
                            content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                    | (animData[bufferIndex++] & 0xFF));
                            content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                    | (animData[bufferIndex++] & 0xFF));
                       }
                        int finalKey = style;
                        if(extendedFormat && finalKey != 253) {
                            finalKey |= (flip << 13);
                        } else flip = 0;
                        finalKey |= ((scale - 1) << 11);


                        int index = 0;
                        if( (index = findImageSlot(key, finalKey)) == -1) {

                            if((index = findImageSlot(-1, 0)) != -1) {
                                imageKeys.setElementAt(new Integer(key), index);
                                imageParams.setElementAt(new Integer(finalKey), index);
                            }
                            else {
                                 index = imageCache.length;

                                Image[] swap = new Image[index + 1];
                                System.arraycopy(imageCache, 0, swap, 0, index);
                                imageCache = swap;

                                imageKeys.addElement(new Integer(key));
                                imageParams.addElement(new Integer(finalKey));
                                usageCounts.addElement(new Integer(0));
                            }

                            if(finalKey == 253)
                                imageCache[index] = Display.getImage(key);
                            else {
                                imageCache[index] = buildImage(key, finalKey, flip, scale);
                            }
                            if(extendedFormat || finalKey == 253)
                                imageParams.setElementAt(new Integer(finalKey), index);
                        }

                        content[lookup++] = (short) index;

                    }
                    //get the colour and the coordinates
                    else {
                        content[lookup++] = (short) animData[bufferIndex++];
                        content[lookup++] = (short) ((animData[bufferIndex++] << 8) | (animData[bufferIndex++] & 0xFF));
                        if(components)
                        {
                            content[lookup++] = (short) animData[bufferIndex++];
                            content[lookup++] = (short) animData[bufferIndex++];
                            //the instruction code sits five entries back
                            if(content[lookup - 5] == 5)
                            {
                                content[lookup++] = (short) animData[bufferIndex++];
                                content[lookup++] = (short) animData[bufferIndex++];
                                content[lookup++] = (short) animData[bufferIndex++];
                                content[lookup++] = (short) animData[bufferIndex++];
                            }
                            else if(content[lookup - 5] == 3)
                            {
                                content[lookup++] = (short) animData[bufferIndex++];
                                content[lookup++] = (short) animData[bufferIndex++];
                            }
                            else
                            {
                                content[lookup++] = (short) (animData[bufferIndex++] & 0xFF);
                                content[lookup++] = (short) (animData[bufferIndex++] & 0xFF);
                            }
                        }
                        else
                        {
                            content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                    | (animData[bufferIndex++] & 0xFF));
                            content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                    | (animData[bufferIndex++] & 0xFF));
                            content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                    | (animData[bufferIndex++] & 0xFF));
                            content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                    | (animData[bufferIndex++] & 0xFF));
                            //instruction 5 has two more parameters; its code sits seven entries back
                            if(content[lookup - 7] == 5)
                            {
                                content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                        | (animData[bufferIndex++] & 0xFF));
                                content[lookup++] = (short) ((animData[bufferIndex++] << 8)
                                        | (animData[bufferIndex++] & 0xFF));
                            }
                        }
                    }
                }
            }
            //use previous frame sequence
            else start = (short) (0x8000 | content[5 + (frames << 1)]);
            content[contentIndex] = start;
            content[contentIndex + 1] = (short) duration;
        }
        return content;
    }

    /***********************
     * Allows getting the decoded frame sequence data for
     * the specified animation resource indices.
     * @param resources the animation resource indices to decode
     * @return the decoded data of each resource
     */
    public static short[][] decodeFrames(int[] resources) {
        short[][] parsed = new short[resources.length][];
        for (int i = 0; i < resources.length; i++) {
            parsed[i] = AnimatedSprite.decodeFrame(resources[i]);
        }
        return parsed;
    }


    /*******************
     * Returns the current animation sequence
     * @return the decoded data of the current sequence
     */
    public final short[] getCurrentFrame()
    {
        return frames[sequence];
    }
    
    public final int getImageIndex() { return imageIndex; }

    /******************
     * Advances the animation by the given time.
     * @param frameTime integer number of milliseconds to advance
     */
    public final void advance(int frameTime) {
        elapsed += frameTime;

        //bouncing sprite: track the flight time and bounce when it lands
        if(this.type == 8)
        {
            if(this.sequence == 4 || sequence == 1)
            {
                this.state[7] += 8 * (frameTime);
            }
            else this.state[7] += 4 * (frameTime);


            if(state[7] > state[4]) {
                state[3] = 0;

                //bounce again with less speed until the sprite comes to rest
                while (state[7] > state[4]) {
                    if(state[4] <= 0 || sequence == 1) {
                        active = 0;
                        break;
                    }
                    state[2] = (6 * state[2]) >> 3;
                    state[0] = (6 * state[0]) >> 3;
                    state[1] = (6 * state[1]) >> 3;

                    state[7] -= state[4];
                    state[4] = (-state[2] - squareRoot(
                            state[2] * state[2] - (-10 * state[3] << 1)))
                            * -100;
                }
            }

        }

        while (elapsed >= frameDelay) {
            elapsed = 0;

            //get data for current frame
            int frameCount = frames[sequence][4];
            if(++frameIndex >= frameCount)
            {
                //decrement a loop counter, if it exists
                if(remainingRepeats > 0) --remainingRepeats;
                if(remainingRepeats == 0) frameIndex = frameCount - 1;
                else frameIndex = 0;
            }
            
            int position = 5 + (frameIndex << 1);

            short[] currentFrame;
            imageIndex = ((currentFrame = frames[sequence])[position++] & 0xFFFF) & 0x7FFF;
            frameDelay = currentFrame[position];
        }
    }

    /*******************
     * This draws the frame of the animation at the specified x and y values.
     * Processes each draw call defined in the animation data:</p>
     *<p> * For each draw operation in frame
     * {
     *      If this is an image drawing operation
     *      {
     *           Get the image from the image cache
     *           Get drawing point coordinates
     *           Draw image to screen
     *      }
     *      Else
     *      {
     *           Set color
     *           Execute line or rectangle drawing operation with given coordinates,
     *           or skip the parameters of any other operation
     *      }
     *}</p>
     *@param g the graphics object to render to
     *@param x the X coordinate of the sprite drawing point
     *@param y the Y coordinate of the sprite drawing point
     */
    public final void paint(Graphics g, int x, int y) {
        if(this.type == 7)
        {
            Graphics graphics = g;
            AnimatedSprite anim = this;
            final int startX = -SpriteMap.getViewX(),
                    startY = -SpriteMap.getViewY();
            final int
                    endX = anim.state[3],
                    endY = anim.state[4],
                    beamX = anim.state[1],
                    beamY = anim.state[2];
            int distance = GameEngine.approxDistance(endX - beamX, endY - beamY);
            int deltaX = endX - beamX, deltaY = endY
                    - beamY, rangeX = startX + beamX, rangeY = startY + beamY;
            int value = anim.state[0];
            graphics.setColor(0x00FFFFFF);
            int total = anim.state[5];

            int local = distance * value / total;

            int pointX = rangeX + deltaX * local / distance;
            int pointY = rangeY + deltaY * local / distance;

            int head = (distance >> 3);

            int pointX2 = rangeX + deltaX * (local + head) / distance;
            int pointY2 = rangeY + deltaY * (local + head) / distance;

            graphics.setColor(0x00FFFFFF);
            graphics.drawLine(pointX, pointY, pointX2, pointY2);
            return;
        }

        short[] array = frames[sequence];

        //blend the area and draw relative to the view position
        if(this.type == 10) {
            final int remaining = Math.max(0, this.extra);
            final int drawX = GameEngine.sprites[this.state[4]].getHeight()
                    + this.state[6];

            GameEngine.blend(this.state[5],
                    drawX, this.state[5]
                            + (this.state[7] - this.state[5])/2,
                    drawX + (this.state[8] - drawX)/2, this.state[7],
                    this.state[8],
                    256 - ( (remaining << 8)/this.state[3]));

            final int drawCol = -SpriteMap.getViewX();
            final int drawRow = -SpriteMap.getViewY();

            GameEngine.blend(this.state[5], this.state[6], this.state[5]
                    + (this.state[7] - this.state[5])/2, this.state[6]
                    + (this.state[8] - this.state[6])/2 - 25,
                    this.state[7], this.state[8],
                    256 - ( (remaining << 8)/this.state[3]));

            x = drawCol + GameEngine.interpX;
            y = drawRow + GameEngine.interpY;
        }
        
        else switch(this.type)
        {
            case 8:
                //raise the sprite by its current height
                int velX = this.state[3] + this.state[2] * this.state[7]/1000
                        + this.state[7] * this.state[7]/-200000;
                   if(velX < 0) velX = 0;
                                y = y - ((velX * 25) >> 7);

                break;
            default:x = x - array[0];
        y = y - array[1];
        }


        for
                (
                //align pointer to the operation count of the current frame
                int
                        drawEvent = imageIndex + ((int) array[imageIndex] * 5)
                                //go to next field
                                + 1,
                        //read number of operations of current frame/sequence
                        operations = array[drawEvent];
                //while we've still got drawing operations to process...
                operations-- > 0;) {

            //get the instruction number
            int instruction = array[++drawEvent];

            //handle a drawing operation
            if (instruction == 0)
            {
              //get coordinates for image drawing
                int startX = x + array[++drawEvent],
                        startY = y + array[++drawEvent];

                //capture the image index
                int index = array[++drawEvent];
                //remove the scale and flip bits to get the cached image
                Image img = imageCache[index & 0x7FF];
                try
                {
                    g.drawImage(img, startX,startY,
                            Graphics.TOP | Graphics.LEFT);
                }
                catch(Exception e) {}

            }
            else {

            int pixel = array[++drawEvent];
            int drawColour = pixel << 16;

            pixel = array[++drawEvent];

            drawColour |= (pixel &  0xFFFF);

            g.setColor(drawColour);

            //handle a line drawing operation
            if(instruction == 3)
            {
                g.drawLine((x + array[++drawEvent]),
                        (y + array[++drawEvent]),
                        (x + array[++drawEvent]),
                        (y + array[++drawEvent]));
            }
              //handle a rectangle operation
            else if (instruction == 2)
            {
                g.drawRect((x + array[++drawEvent]),
                        (y + array[++drawEvent]), array[++drawEvent],
                        array[++drawEvent]);
            //parse fill rectangle instruction
            }
            else if(instruction == 1)
            {
                g.fillRect((x + array[++drawEvent]),
                        (y + array[++drawEvent]), array[++drawEvent],
                            array[++drawEvent]);
                    }
            //skip the parameters of an operation that is not drawn here
            else drawEvent += (instruction == 5) ? 6 : 4;
            }
        }
    }

    /**
     * This sets the current drawing sequence to the specified animation index
     * @param sequence the new rendering sequence to use
     * @param repeats number of times to repeat the sequence, negative to loop endlessly
     */
    public final void setSequence(int sequence, int repeats) {
        this.sequence = sequence;
        this.repeatCount = repeats;
        this.remainingRepeats = repeatCount;
        setFrame(0);
    }
    
    /**
     * Returns the current frame sequence index
     * @return The current sequence being rendered
     */
    public final int getSequence()
    {
        return this.sequence;
    }
    
    public final int getSequenceCount()
    {
        return this.frames.length;
    }

    /**
     * Sets the current frame of the animation sequence, jumping to the specified index
     * @param frame index of the frame to jump to
     */
    public final void setFrame(int frame) {

        //get an array of animation data
        short[] animation = frames[sequence];

        //set the frame to advance
        this.frameIndex = frame;

        //mask off the flag marking reused sequences
        int maxImage = 0x7FFF;
        
        //move to the image index
        int indexAnim = 5 + (this.frameIndex << 1);
        imageIndex = maxImage & animation[indexAnim++];
        
        frameDelay = animation[indexAnim];
        remainingRepeats = this.repeatCount;
        elapsed = 0;
    }

    /**
     * Returns the current frame of the current animation sequence index.
     * @return The index of the frame displayed in the current sequence.
     */
    public final int getFrame()
    {
        return this.frameIndex;
    }

    /**
     * Indicates if the current animation has reached the end of its animation.
     * @return  True if the animation has been playing for the specified number of repeat loops.
     */
    public final boolean isFinished() {
        if(remainingRepeats == 0) return  true;
        return false;
    }
    
    /**
     * Returns the horizontal offset of this animation sequence, which paint subtracts from x
     * @return The X offset of the sprite bounding box.
     */
    public final int getOffsetX()
    {
        return frames[sequence][0];
    }

    /**
     * Returns the vertical offset of this animation sequence, which paint subtracts from y
     * @return The Y offset of the sprite bounding box.
     */
    public final int getOffsetY()
    {
        return frames[sequence][1];
    }

    /**
     * Returns the width of this animation sequence
     * @return The width of the sprite bounding box.
     */
    public final int getWidth()
    {
        return frames[sequence][2];
    }

    /**
     * Returns the height of this animation sequence
     * @return The height of the sprite bounding box.
     */
    public final int getHeight()
    {
        return frames[sequence][3];
    }

    /**
     * Dereferences the animation data and prepares internal objects for garbage collection.
     */
    public final void dispose()
    {
        if(frames != null) {
            for(int i = frames.length; --i >= 0; )
                if(frames[i] != null) addImageUsage(frames[i], -1);

            for (int i = usageCounts.size(); --i >= 0; ) {
                int usage = (Integer) usageCounts.elementAt(i);

                if(usage <= 0 && imageCache[i] != null) {
                    usageCounts.setElementAt(new Integer(0), i);
                    imageCache[i] = null;
                    imageKeys.setElementAt(new Integer(-1), i);
                }
            }

            frames = null;
            
        }

        route = null;
        patrol = null;
    }
    
    /**
     * Returns the frame count stored in the current animation data.
     */
    public final int getFrameLimit()
    {
        return frames[this.sequence][4];
    }

    public static void initPalettes() {
        if(!extendedFormat) {
            return;
        }

        int index = 0;

        //read the palette count and the resource index of each palette
        byte[] data = Display.getResourceBytes(65549);
        palettes = new int[(data[index++] & 0xFF) << 24
                | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8
                | data[index++] & 0xFF][];

        int i;
        for (int l = 0; l < palettes.length; l++) {
            byte[] palette = Display.getResourceBytes((data[index++] & 0xFF) << 24
                    | (data[index++] & 0xFF) << 16
                    | (data[index++] & 0xFF) << 8
                    | data[index++] & 0xFF);
            palettes[l] = new int[i = palette.length / 3];
            while(--i >= 0) {
                palettes[l][i] = (palette[i * 3] & 0xFF) << 24
                        | (palette[i * 3 + 1] & 0xFF) << 16
                        | (palette[i * 3 + 2] & 0xFF) << 8 | 0xFF;
            }
        }
    }

    public static Image loadImage(int resources, int width, int bank) {
        if (resources == -1) return null;

        byte[] data = Display.getResourceBytes(resources);

        int scale = (data[0] >> 3 & 7) + 1;
        int image = data[1] << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF;

        if(extendedFormat) {
            return buildImage(image, data[5] & 0xFF, 0, scale);
        }
        try {
            return Image.createImage("/" + image);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Image buildImage(int key, int style, int flip, int scale) {
        if (style == 253) {
            return Display.getImage(key);
        }

        byte[] image = Display.getResourceBytes(key);
        int w = image[0] << 8 | image[1] & 0xFF;
        int h = image[2] << 8 | image[3] & 0xFF;


        byte[] imageData;

        if((style & 0x7FF) < 254) {
            imageData = encodePng(palettes[style & 0x7FF], image, w, h, -1, 12, flip, scale);
        } else imageData = encodePng(null, image, w, h, style & 0x7FF, 4, flip, scale);

        return Image.createImage(imageData, 0, imageData.length);
    }

    //increment or decrement the usage counters by the specified value
    private static final void addImageUsage(short[] animation, int usageDelta) {
        for(int i = animation[4], x; --i >= 0;)
        {
            if((x = animation[5 + (i << 1)]) < 0) continue;

            //move pointer to command area
            int j = 1 + x + animation[x] * 5;
            for (int k = animation[j++]; --k >= 0;) {
                
                //process draw image instruction
                if(animation[j] == 0) {
                    j += 3;
                    int index = animation[j++] & 0x7FF;
                    Integer count = (Integer) usageCounts.elementAt(index);
                    usageCounts.setElementAt(new Integer(count + usageDelta), index);
                } else j += (animation[j] == 5) ? 9 : 7;

            }
        }
    }

    private static int findImageSlot(int key, int style) {
        int index = imageKeys.size();

        while (--index >= 0) {
            if(((Integer) imageKeys.elementAt(index)).intValue() == key
                    && (key == -1 || style == ((Integer) imageParams.elementAt(index)).intValue())) break;
        }
        return index;
    }

    public static byte[] encodePng(int[] palette, byte[] image, int w, int h, int numColours, int pixelStart, int flip, int scale) {
        int primaryFlip = (flip & 1) > 0 ? 1 : 0;
        int secondaryFlip = (flip & 2) > 0 ? 1 : 0;
        int noRecoloring = numColours == -1 && pixelStart != 0 ? 1 : 0;
        int bytesPerPixel = 4;
        int scanlineBytes = 4;
        int paletteSize = 0;

        //indexed images use one byte per pixel and need PLTE and tRNS chunks
        if(numColours == -1) {
            bytesPerPixel = scanlineBytes = 1;
            paletteSize = 4 + 4 + 4 + 1 + 4 + 4 + 4 + (palette.length * 3);
        }

        //source pixels are stored as RGB without alpha
        if(numColours == 254) scanlineBytes = 3;

        int x = w * scale, y = h * scale;
        final int MAX_SIZE = 65531;
        //maximum scanline size
        final int terminalSize = MAX_SIZE;
        //find size of end scanline
        final int endScanline = terminalSize - terminalSize
                % (x * bytesPerPixel
                + 1);

        //find message length
        final int message = x * y * bytesPerPixel + y;
        //divide into separate scanlines
        final int stored = ((message - 1) / endScanline) + 1;
        //find total bytes
        final int idat = message + 6 + (stored * 5);

        //build animation data image
        byte[] imageData = new byte[paletteSize + 37 + 4 + 4 + idat + 4 + 8];

        //create PNG header
        //first eight bytes of PNG file are magic number
        int index = 0;
        imageData[index++] = (byte) 0x89;
        imageData[index++] = 'P';
        imageData[index++] = 'N';
        imageData[index++] = 'G';
        imageData[index++] = 13;
        imageData[index++] = 10;
        imageData[index++] = 26;
        imageData[index++] = 10;

        //create IHDR chunk
        int ihdr = index;
        imageData[index++] = 0;
        imageData[index++] = 0;
        imageData[index++] = 0;
        imageData[index++] = 13;
        imageData[index++] = 'I';
        imageData[index++] = 'H';
        imageData[index++] = 'D';
        imageData[index++] = 'R';
        //write width
        imageData[index++] = 0;
        imageData[index++] = 0;
        imageData[index++] = (byte) (x >> 8);
        imageData[index++] = (byte) x;
        //write height
        imageData[index++] = 0;
        imageData[index++] = 0;
        imageData[index++] = (byte) (y >> 8);
        imageData[index++] = (byte) y;
        imageData[index++] = 8;
        imageData[index++] = (byte) (numColours == -1 ? 3 : 6);
        imageData[index++] = 0;
        imageData[index++] = 0;
        imageData[index++] = 0;
        //write CRC
        int crc = crc32(imageData, ihdr + 4, 13 + 4);
        imageData[index++] = (byte) (crc >> 24);
        imageData[index++] = (byte) (crc >> 16);
        imageData[index++] = (byte) (crc >> 8);
        imageData[index++] = (byte) crc;

        //create palette chunk
        if(numColours == -1)
        {
            int size;
            //the upper two length bytes stay zero
            index += 2;
            imageData[index++] = (byte) ((size = palette.length * 3) >> 8);
            imageData[index++] = (byte) size;
            imageData[index++] = 'P';
            imageData[index++] = 'L';
            imageData[index++] = 'T';
            imageData[index++] = 'E';

            //write palette values
            for(int i = 0; i < palette.length; i++)
            {
                imageData[index++] = (byte) (palette[i] >> 24);
                imageData[index++] = (byte) (palette[i] >> 16);
                imageData[index++] = (byte) (palette[i] >> 8);
            }

            crc = crc32(imageData, index - size - 4, size + 4);
            imageData[index++] = (byte) (crc >> 24);
            imageData[index++] = (byte) (crc >>> 16);
            imageData[index++] = (byte) (crc >>> 8);
            imageData[index++] = (byte) (crc);

            //create tRNS chunk
            index += 3;
            imageData[index++] = 1;
            imageData[index++] = 't';
            imageData[index++] = 'R';
            imageData[index++] = 'N';
            imageData[index++] = 'S';
            imageData[index++] = 0;
            crc = crc32(imageData, (index - 5), 1 + 4);
            imageData[index++] = (byte) (crc >> 24);
            imageData[index++] = (byte) (crc >>> 16);
            imageData[index++] = (byte) (crc >>> 8);
            imageData[index++] = (byte) crc;
        }

        //add IDAT chunk
        imageData[index++] = (byte) (idat >> 24);
        imageData[index++] = (byte) (idat >> 16);
        imageData[index++] = (byte) (idat >> 8);
        imageData[index++] = (byte) (idat);
        int idatStart = index;
        //write header
        imageData[index++] = 'I';
        imageData[index++] = 'D';
        imageData[index++] = 'A';
        imageData[index++] = 'T';
        //Zlib header
        imageData[index++] = 0x78;      //compression method & flags
        imageData[index++] = (byte) 0x01;      //additional flags/checking

        int checksum = 1;
        //create uncompressed deflate blocks
        int pos = index;
        int scanlineLen = endScanline;
        int row = 0;
        boolean RGB = scale == 1 && flip == 0 && noRecoloring != 0;

        //bytes of one output row
        int imageWidth = x * bytesPerPixel;
        for (int j = 0; j < stored; j++) {
            //while still unwritten scanlines

            //if at the end scanline
            if (j == stored - 1) {
                //signal end of deflate
                imageData[pos] = (byte) 0x01;
                scanlineLen = message % endScanline;
            }
            pos++;
            //write bytes remaining
            imageData[pos++] = (byte) scanlineLen;
            imageData[pos++] = (byte) (scanlineLen >> 8);
            //write flip (one's complement)
            int complement = (scanlineLen ^ 0xFFFF);
            imageData[pos++] = (byte) complement;
            imageData[pos++] = (byte) (complement >> 8);

            //while still scanlines of current import block to process
            int scanline = 0;
            for (;
                    //and we're at the end of the current deflate block
                    row < y && scanline < scanlineLen;
                        //increase number of characters written in this scanline
                        scanline += imageWidth, row++) {
                //increase chunk pointer - currently on filter byte
                scanline++;
                //0 indicates no filter on each scanline
                imageData[pos++] = 0;
                int drawRow = secondaryFlip != 0 ? y - row - 1 : row;
                if (scale != 1) drawRow /= scale;
                int drawRowIndex = drawRow * w;


                for (int col = 0; col < x; col++)
                {
                    int drawCol = primaryFlip != 0 ? x - col - 1 : col;
                    if (scale != 1) drawCol /= scale;
                    //get current colour
                    int drawCurrent = pixelStart + (drawRowIndex + drawCol)
                            * scanlineBytes;
                    //get palette entry for this colour or red channel of RGB value
                    imageData[pos++] = image[drawCurrent];
                    if (numColours != -1) {
                        //write green for RGB value
                        imageData[pos++] = image[++drawCurrent];
                        //write blue for RGB value
                        imageData[pos++] = image[++drawCurrent];
                        pos++;
                        //write transparency or 1 (output fully opaque PNG from RGBA source data)
                        if (numColours == 255) imageData[pos - 1] = image[++drawCurrent];
                        else imageData[pos - 1] = (byte) 0xFF;
                    }
                }
            }
            //if copying straight from animation data array, don't use this much processing
            if (!RGB) {
                int a = checksum & 0xFFFF, b = checksum >>> 16;
                for (int i = pos - scanlineLen, end = i + scanlineLen; i < end; i++) {
                    a = (a + (imageData[i] & 0xFF)) % 65521;
                    b = (b + a) % 65521;
                }
                checksum = (b << 16) + a;
            }
        }

        //copy the stored checksums or write the computed ones
        if (RGB) {
            imageData[pos++] = image[4];
            imageData[pos++] = image[5];
            imageData[pos++] = image[6];
            imageData[pos++] = image[7];
            imageData[pos++] = image[8];
            imageData[pos++] = image[9];
            imageData[pos++] = image[10];
            imageData[pos] = image[11];
        } else {
            imageData[pos++] = (byte) (checksum >> 24);
            imageData[pos++] = (byte) (checksum >>> 16);
            imageData[pos++] = (byte) (checksum >>> 8);
            imageData[pos++] = (byte) checksum;
            crc = crc32(imageData, idatStart, pos - idatStart);
            imageData[pos++] = (byte) (crc >> 24);
            imageData[pos++] = (byte) (crc >>> 16);
            imageData[pos++] = (byte) (crc >>> 8);
            imageData[pos] = (byte) crc;
        }
        //create IEND chunk
        pos += 5;
        imageData[pos++] = 'I';
        imageData[pos++] = 'E';
        imageData[pos++] = 'N';
        imageData[pos++] = 'D';
        imageData[pos++] = (byte) 0xAE;
        imageData[pos++] = 'B';
        imageData[pos++] = (byte) 0x60;
        imageData[pos] = (byte) 0x82;

        //return new PNG
        return imageData;
    }

    private static int crc32(byte[] bytes, int start, int length) {
        int pos;
        int i;
        int check;
        

        //compute CRC table only if it's not already set up
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                for (check = n, i = 0; i < 8; i++) {
                    if ((check & 1) != 0) check = 0xEDB88320 ^ (check >>> 1);
                    else check >>>= 1;
                    crcTable[n] = check;
                }
            }
        }

        //compute and return CRC values
        for (check = 0xFFFFFFFF, i = start,
            pos = start + length; i < pos; i++) {
            check = crcTable[((check ^ bytes[i])
                    & 0xFF)] ^ (check >>> 8);
        }
        return check ^ 0xFFFFFFFF;
    }

    public final void startTransition(int areaValue, int offsetX, int offsetY,
                                      int duration, int baseX, int baseY) {
        this.active = 1;
        this.elapsed = 500 + (GameEngine.nextRandom() & 0x1FF);
        state[7] = 0;
        state[6] = baseY;
        state[0] = areaValue;
        state[1] = offsetX;
        state[3] = offsetY;
        state[2] = duration;
        state[5] = baseX;
        state[4] = (-state[2] - squareRoot(
                            state[2] * state[2] - (-10 * state[3] << 1)))
                            * 1000 / -10;
    }

    public static final int squareRoot(int iRes) {
        int answer = 0;
        while (iRes >= (answer << 1 | 1)) {
            iRes -= (answer << 1 | 1);
            answer++;
        }
        return answer;
    }

}
