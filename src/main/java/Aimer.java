/*
 * Runs the throw setup as a chain of states, visited in the order 1, 2, 6, 3, 4. At each step a
 * keyAction of 1 freezes the value that is sweeping, and the state then moves on: spin in state 2,
 * aim in state 6, power in state 3. The shared step field holds the sweep direction, and
 * tickCounter paces the sweep. body shows the spin or power frame, and drawAim draws the aim line
 * only while state 6 is active. setupBall must run before the first tick, because Scene.tick
 * advances body whenever sprite is null, as it is here.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;

class Aimer extends Scene {
    private int tickCounter = 0;
    public short step;
    public short aim;
    public short spin;
    public short power;
    public int lineX;

    public Aimer() {
        super();
        this.state = 0;
        this.nextState = 0;
        this.offsetX = 38;
        this.offsetY = 18;
    }

    public void setupBall() {
        this.body = new AnimatedSprite((char)1, (char)0);
        this.body.setAnim((char)1, (char)0);
    }

    /**
     * The line runs from a top point at 64 + 3 * aim (34 to 94 across aim's range of -10 to 10) at
     * y 40, down to lineX at y 111. The clip is reset to the full 128 by 128 area first, so that a
     * clip left by an earlier sprite cannot cut the line.
     */
    public void drawAim(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight) {
        if (this.state == 6) {
            g.setClip(0, 0, 128, 128);
            if (GameCanvas.selectedLevel >= 5 && GameCanvas.selectedLevel <= 7) {
                // A value of -1 sets every colour bit, giving white on levels 5 to 7; every other
                // level draws in black (0).
                g.setColor(-1);
            } else {
                g.setColor(0);
            }

            g.drawLine(64 + 3 * this.aim, 40, this.lineX, 111);
        }

    }

    public void update() {
        switch(this.state) {
            case 1:
                if (GameCanvas.keyAction == 1) {
                    // scheduleState zeroes timer, so the timer = 5 assignment must come after it;
                    // the new state then begins on the fifth tick. Clearing keyAction stops the
                    // same press from also being read by the next state.
                    this.scheduleState((byte)2);
                    super.timer = 5;
                    GameCanvas.keyAction = 0;
                    GameCanvas.playSound(13, 1);
                    DeviceControl.stopVibra();
                }
                break;
            case 2:
                if (GameCanvas.keyAction == 1) {
                    this.scheduleState((byte)6);
                    super.timer = 5;
                    GameCanvas.keyAction = 0;
                    GameCanvas.playSound(13, 1);
                    DeviceControl.stopVibra();
                } else {
                    // Spin moves one unit every second tick and bounces between -3 and 3, and
                    // frames 6 to 12 (9 + spin) show it.
                    ++this.tickCounter;
                    if (this.tickCounter >= 2) {
                        this.spin += this.step;
                        this.tickCounter = 0;
                    }

                    if (this.spin >= 3) {
                        this.spin = 3;
                        this.step = -1;
                    }

                    if (this.spin <= -3) {
                        this.spin = -3;
                        this.step = 1;
                    }

                    this.body.setAnim((char)1, (char)(9 + this.spin));
                }
                break;
            case 3:
                if (GameCanvas.keyAction == 1) {
                    this.scheduleState((byte)4);
                    // A press at exactly full power, 12, plays a different sound from any lower
                    // power.
                    if (this.power == 12) {
                        GameCanvas.playSound(16, 1);
                    } else {
                        GameCanvas.playSound(18, 1);
                    }

                    DeviceControl.stopVibra();
                    super.timer = 5;
                    GameCanvas.keyAction = 0;
                } else {
                    // interval works out to 13 - power, capped at 3: power 12 gives 1, power 11
                    // gives 2, and power 7 to 10 gives 3, so the sweep runs fastest near the top.
                    int interval = 12 - this.power + 1;
                    if (interval > 4) {
                        interval = 4;
                    }

                    if (interval > 3) {
                        interval = 3;
                    }

                    ++this.tickCounter;
                    if (this.tickCounter >= interval) {
                        this.power += this.step;
                        this.tickCounter = 0;
                    }

                    if (this.power >= 12) {
                        this.power = 12;
                        this.step = -1;
                    }

                    if (this.power <= 7) {
                        this.power = 7;
                        this.step = 1;
                    }

                    // Power values 7 to 12 map to frames 0 to 5.
                    this.body.setAnim((char)1, (char)(0 + this.power - 7));
                }
                break;
            case 6:
                if (GameCanvas.keyAction == 1) {
                    this.scheduleState((byte)3);
                    super.timer = 5;
                    GameCanvas.keyAction = 0;
                    GameCanvas.playSound(13, 1);
                    DeviceControl.stopVibra();
                } else {
                    // Aim moves one unit on every tick and bounces between -10 and 10. step keeps
                    // whatever direction spin left it in, because entering state 6 does not reset
                    // it.
                    this.aim += this.step;
                    if (this.aim > 10) {
                        this.aim = 10;
                        this.step = -1;
                    }

                    if (this.aim < -10) {
                        this.aim = -10;
                        this.step = 1;
                    }
                }
        }

    }

    /**
     * States 2 and 3 place the sprite at 72, 91 and restart their sweep upward, from spin 0 or
     * power 7. States 0 and 1 reset aim to 0, and state 0 also hides the sprite.
     */
    public void enterState(byte newState) {
        switch(newState) {
            case 0:
                this.body.visible = false;
                this.tickCounter = 0;
                this.step = 1;
                this.aim = 0;
                break;
            case 1:
                GameCanvas.helpShown = true;
                this.tickCounter = 0;
                this.step = 1;
                this.aim = 0;
                break;
            case 2:
                GameCanvas.helpShown = true;
                this.body.visible = true;
                this.tickCounter = 0;
                this.step = 1;
                this.spin = 0;
                this.body.setAnim((char)1, (char)9);
                super.x = 72;
                super.y = 91;
                break;
            case 3:
                GameCanvas.helpShown = true;
                this.body.visible = true;
                this.tickCounter = 0;
                this.step = 1;
                this.power = 7;
                this.body.setAnim((char)1, (char)0);
                super.x = 72;
                super.y = 91;
                break;
            case 4:
            case 5:
            default:
                break;
            case 6:
                GameCanvas.helpShown = true;
        }

    }
}
