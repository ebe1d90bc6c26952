/*
 * Plays frame animation over a vertical strip image that GameCanvas loads. The id constructor
 * takes the image and frame size from GameCanvas's tables, and setSequence only queues a sequence.
 * advance loads that sequence's frame ids and durations on its next call and steps through the
 * frames. draw shows the current frame by clipping to one frame height.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    static short[] frameTableA = null;
    static short[] frameTableB = null;
    public boolean active = false;
    private Image image = null;
    public int frameWidth;
    public int frameHeight;
    public int cellWidth;
    public int currentFrame;
    public short x;
    public short y;
    public byte currentSeq;
    public byte sequence;
    public byte spriteId;
    public byte frameTotal;
    public byte frameIndex;
    public byte[] frameDurations;
    public byte[] frameIds;
    public byte frameTick;
    public boolean loop = true;
    public boolean finished = false;

    public Sprite() {
        this.currentSeq = -1;
        this.sequence = 0;
    }

    public Sprite(byte id) {
        if (Bowling.game.spriteTypes[id] <= 0) {
            throw new IllegalArgumentException("Bad sprite parameter!");
        } else {
            this.image = Bowling.game.sprites[id];
            this.cellWidth = Bowling.game.spriteTypes[id];
            this.frameHeight = Bowling.game.frameHeights[id];
            this.frameWidth = Bowling.game.frameWidths[id];
            this.currentFrame = 0;
            this.spriteId = id;
            this.currentSeq = -1;
            this.sequence = 0;
        }
    }

    public void advance() {
        try {
            // A new sequence is loaded only when it differs from the one playing, so setting the
            // same sequence again does not restart it.
            if (this.currentSeq != this.sequence) {
                this.frameIds = Bowling.game.frameIds[this.spriteId][this.sequence];
                this.frameDurations = Bowling.game.frameDurations[this.spriteId][this.sequence];
                this.frameTotal = Bowling.game.sequenceLengths[this.spriteId][this.sequence];
                this.frameIndex = 0;
                this.frameTick = 0;
                this.currentFrame = this.frameIds[this.frameIndex];
                this.currentSeq = this.sequence;
                this.finished = false;
            }

            ++this.frameTick;
            // Each frame stays for its duration in calls: durations {2, 3} show frame 0 for two
            // calls and frame 1 for three. At the end, finished is set and stays set, even while
            // looping, until another sequence is loaded; with loop off, the last frame is held.
            if (this.frameTick >= this.frameDurations[this.frameIndex]) {
                ++this.frameIndex;
                if (this.frameIndex >= this.frameTotal) {
                    this.finished = true;
                    if (this.loop) {
                        this.frameIndex = 0;
                    } else {
                        --this.frameIndex;
                    }
                }

                this.frameTick = 0;
                this.currentFrame = this.frameIds[this.frameIndex];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setSequence(byte sequence) {
        this.sequence = sequence;
    }

    public void draw(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight) {
        // Frame n is shown by drawing the strip n * frameHeight higher and clipping to one frame;
        // setClip replaces any clip the caller had set.
        int drawX = this.x - viewX;
        int drawY = this.y - viewY;
        if (this.image != null) {
            g.setClip(drawX, drawY, this.frameWidth, this.frameHeight);
            // Sprite 0 in sequence 4 is drawn mirrored through DirectUtils; every other
            // case uses plain drawImage.
            if (this.spriteId == 0 && this.currentSeq == 4) {
                DirectUtils.getDirectGraphics(g).drawImage(this.image, drawX, drawY - this.currentFrame * this.frameHeight, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(this.image, drawX, drawY - this.currentFrame * this.frameHeight, 0);
            }
        }

        // On level 9, sprite 17 adds three more copies side by side to its right, one frameWidth
        // apart, for four in all.
        if (Bowling.game.levelIndex == 9 && this.spriteId == 17) {
            for(int copy = 1; copy < 4; ++copy) {
                g.setClip(drawX + copy * this.frameWidth, drawY, this.frameWidth, this.frameHeight);
                g.drawImage(this.image, drawX + copy * this.frameWidth, drawY - this.currentFrame * this.frameHeight, 0);
            }
        }

    }
}
