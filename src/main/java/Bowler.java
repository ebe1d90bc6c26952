/**
 * Drives one lane obstacle. setPhase picks one of nine kinds (phase 0 to 8) and loads that kind's
 * sprite, draw offset and collision half-size. The state numbers then run the kind's animation
 * through Scene.tick: update decides each next state, and enterState places and shows the sprite.
 * The stage and counter fields are reused by the different routines as a lane slot, an arc speed
 * or a countdown. collide checks the ball against the obstacle; depending on phase and current
 * state it either sends the ball to state 4 or 7 with a sound (most phases also show an effect
 * sprite), or, for phase 3, adds drift.
 */
class Bowler extends Scene {
    public boolean started = false;
    public int stage;
    public byte nextPhase;
    private int posX;
    private int posY;
    private int counter;

    public Bowler() {
    }

    /**
     * setPhase must run before the first tick, because every state handler uses sprite and only
     * these setup methods create it. started records that a setup has run.
     */
    public void setPhase(byte phase) {
        this.phase = phase;
        switch(this.phase) {
            case 0:
                this.setupBridge();
                break;
            case 1:
                this.setupTraps();
                break;
            case 2:
                this.setupRocks();
                break;
            case 3:
                this.setupCarpet();
                break;
            case 4:
                this.setupLava();
                break;
            case 5:
                this.setupFire();
                break;
            case 6:
                this.setupLightning();
                break;
            case 7:
                this.setupBomb();
                break;
            case 8:
                this.setupPanic();
        }

        this.started = true;
    }

    private void setupBridge() {
        super.sprite = new Sprite((byte)11);
        // offsetX and offsetY shift the drawn sprite away from x, y, while halfWidth and
        // halfHeight size the box that inRange tests. The two need not match: for example, the
        // bridge is drawn 20 px left of x but collides 18 px to each side.
        super.offsetX = 20;
        super.offsetY = 4;
        super.halfWidth = 18;
        super.halfHeight = 5;
    }

    private void setupTraps() {
        super.sprite = new Sprite((byte)12);
        // With loop off, the sprite holds its last frame once a sequence ends, and finished stays
        // set until the next sequence is loaded.
        super.sprite.loop = false;
        super.offsetX = 9;
        super.offsetY = 8;
        super.halfWidth = 8;
        super.halfHeight = 5;
    }

    private void setupCarpet() {
        super.sprite = new Sprite((byte)13);
        super.offsetX = 19;
        super.offsetY = 4;
        super.halfWidth = 17;
        super.halfHeight = 4;
    }

    private void setupRocks() {
        super.sprite = new Sprite((byte)14);
        super.offsetX = 13;
        super.offsetY = 13;
        super.halfWidth = 13;
        super.halfHeight = 4;
    }

    private void setupLava() {
        super.sprite = new Sprite((byte)15);
        super.offsetX = 18;
        super.offsetY = 18;
        super.halfWidth = 18;
        super.halfHeight = 18;
        this.counter = 0;
    }

    private void setupFire() {
        super.sprite = new Sprite((byte)16);
        super.offsetX = 6;
        super.offsetY = 5;
        super.halfWidth = 8;
        super.halfHeight = 6;
    }

    private void setupLightning() {
        super.sprite = new Sprite((byte)17);
        super.offsetX = 52;
        super.offsetY = 4;
        super.halfWidth = 50;
        super.halfHeight = 4;
    }

    private void setupPanic() {
        super.sprite = new Sprite((byte)18);
        super.offsetX = 13;
        super.offsetY = 8;
        super.halfWidth = 14;
        super.halfHeight = 8;
    }

    private void setupBomb() {
        super.sprite = new Sprite((byte)1);
        // The bomb starts hidden, with stage 5, which is the same starting value the state 23
        // countdown uses.
        super.sprite.active = false;
        this.stage = 5;
    }

    // Arc position for the current counter, in fixed point with 12 fractional bits.
    private void computeArc() {
        // Horizontal position grows linearly with count. The upper arc (stage 3 to 5) moves (stage
        // - 2) * 3 px per step and the lower arc (stage 0 to 2) moves (stage + 1) * 3 px, so both
        // give 3, 6 or 9. For example, stage 4 at count 5 gives x = 12 + 2 * 3 * 5 = 42.
        int count = this.counter;
        int accel;
        int velocity;
        if (this.stage > 2) {
            this.posX = 12 + (this.stage - 2) * 3 * count;
            this.posY = 36;
            velocity = -8192;
            accel = GameCanvas.fixedDiv(4096, 8192);
        } else {
            this.posX = 12 + (this.stage + 1) * 3 * count;
            this.posY = 53;
            velocity = GameCanvas.fixedDiv(20480, -16384);
            accel = GameCanvas.fixedDiv(4096, 16384);
        }

        // count << 12 puts the step count into the same fixed-point form as velocity and accel, so
        // the vertical offset is velocity * t plus accel * t squared. In the upper arc the
        // starting velocity of -8192 is negative, so y first decreases.
        int time = count << 12;
        int timeSquared = GameCanvas.fixedMul(time, time);
        // Adding 2048 (half a unit) before clearing the low 12 bits rounds to the nearest whole
        // pixel, and the shift then drops the fraction. At count 0 only the rounding term is
        // nonzero, so offset is 0 and y starts at 36 or 53.
        int offset = GameCanvas.fixedMul(velocity, time) + GameCanvas.fixedMul(accel, timeSquared) + 2048 & ~0xfff;
        this.posY += offset >> 12;
    }

    /**
     * Runs once per tick after any pending state change; each case either waits on the sprite or
     * the counter, or schedules the next state straight away.
     */
    public void update() {
        switch(super.state) {
            // States 1, 2 and 3 play sequences 2, 1 and 0 in a loop, and each switches to the next
            // when its sequence finishes.
            case 1:
                if (super.sprite.finished) {
                    this.scheduleState((byte)2);
                }
                break;
            case 2:
                if (super.sprite.finished) {
                    this.scheduleState((byte)3);
                }
                break;
            case 3:
                if (super.sprite.finished) {
                    this.scheduleState((byte)1);
                }
                break;
            case 4:
                // randomBelow(3) + 1 picks one of states 1 to 3 as the place to start that cycle.
                this.scheduleState((byte)(GameCanvas.randomBelow(3) + 1));
                break;
            case 5:
                // nextPhase is passed here as a state number, not as a phase.
                this.scheduleState(this.nextPhase);
                break;
            case 10:
                // Slides right 2 px per tick starting from x 13. Once past 114 it hides, returns
                // to 13 and sets timer to 10, which pauses the whole tick (animation included) for
                // ten ticks before it slides again.
                super.sprite.active = true;
                super.x += 2;
                if (super.x > 114) {
                    super.sprite.active = false;
                    super.x = 13;
                    super.timer = 10;
                }
                break;
            case 12:
                // Starts an arc: counter 0 restarts computeArc from x 12, and timer 2 delays the
                // switch into state 14 by two ticks.
                this.scheduleState((byte)14);
                this.counter = 0;
                super.timer = 2;
                break;
            case 14:
                // The sprite shows only from the third arc step (counter 2) onward. After ten
                // steps (counter 0 to 9), state 15 plays the landing sequence.
                this.computeArc();
                super.x = (short)this.posX;
                super.y = (short)this.posY;
                if (this.counter > 1) {
                    super.sprite.active = true;
                }

                if (++this.counter >= 10) {
                    this.scheduleState((byte)15);
                }
                break;
            case 15:
                // A stage below 3 means the lower arc, so control goes back through state 12,
                // which picks a new lower stage; otherwise it goes through state 16 for a new
                // upper stage. Each loop therefore keeps to its own arc.
                if (super.sprite.finished) {
                    super.sprite.active = false;
                    if (this.stage < 3) {
                        this.scheduleState((byte)12);
                    } else {
                        this.scheduleState((byte)16);
                    }
                }
                break;
            case 16:
                this.scheduleState((byte)14);
                this.counter = 0;
                super.timer = 2;
                break;
            case 17:
            case 25:
                // Runs a 32-step cycle. At counter 0 to 7 the sprite moves up 2 px and at 8 to 15
                // down, gaining 5 px of x per step. At 16 to 23 it moves down and at 24 to 31 up,
                // losing 5 px of x per step. Over one cycle it makes a hump 80 px to the right and
                // a dip back, ending where it started.
                ++this.counter;
                if (this.counter >= 32) {
                    this.counter = 0;
                }

                if (this.counter < 16) {
                    if (this.counter < 8) {
                        super.y -= 2;
                    } else {
                        super.y += 2;
                    }

                    super.x += 5;
                } else {
                    if (this.counter < 24) {
                        super.y += 2;
                    } else {
                        super.y -= 2;
                    }

                    super.x -= 5;
                }
                break;
            case 18:
                // This is a postfix test, so the old value is compared: after counter is reset to
                // 0, the state lasts 26 updates, while state 20's prefix test gives 25.
                if (this.counter++ > 24) {
                    this.scheduleState((byte)19);
                }
                break;
            case 19:
                if (this.counter++ > 24) {
                    this.scheduleState((byte)20);
                }
                break;
            case 20:
                if (++this.counter > 24) {
                    this.scheduleState((byte)18);
                }
                break;
            case 21:
                // State 21 lasts 20 updates (its old value must pass 18) and state 22 lasts 19
                // (its new value must pass 18); collide only counts state 21.
                if (this.counter++ > 18) {
                    this.scheduleState((byte)22);
                }
                break;
            case 22:
                if (++this.counter > 18) {
                    this.scheduleState((byte)21);
                }
                break;
            case 23:
                // Counts down 24 updates per stage starting from stage 5, so state 24 comes after
                // 5 * 24 = 120 updates.
                --this.counter;
                if (this.counter <= 0) {
                    --this.stage;
                    this.counter = 24;
                    if (this.stage == 0) {
                        this.scheduleState((byte)24);
                    }
                }
                break;
            case 24:
                // State 24 holds only until the next tick, which returns to state 0; collide in
                // phase 7 acts only during that window.
                this.scheduleState((byte)0);
        }

    }

    /**
     * Switches on super.state, which tick has already set to newState before calling this method.
     */
    public void enterState(byte newState) {
        switch(super.state) {
            case 0:
                super.sprite.active = false;
                break;
            case 1:
                super.sprite.setSequence((byte)2);
                break;
            case 2:
                super.sprite.setSequence((byte)1);
                break;
            case 3:
                super.sprite.setSequence((byte)0);
                break;
            case 4:
                // The stage picks x: 45 for stage 0 and 82 for any other value.
                if (this.stage == 0) {
                    super.x = 45;
                } else {
                    super.x = 82;
                }

                super.y = 72;
                break;
            case 6:
                // A random stage picks x: 52 for 0, 64 for 1 and 76 otherwise.
                this.stage = GameCanvas.randomBelow(3);
                if (this.stage == 0) {
                    super.x = 52;
                } else if (this.stage == 1) {
                    super.x = 64;
                } else {
                    super.x = 76;
                }

                super.y = 72;
                super.sprite.setSequence((byte)0);
                break;
            case 8:
                this.stage = GameCanvas.randomBelow(3);
                if (this.stage == 0) {
                    super.x = 46;
                } else if (this.stage == 1) {
                    super.x = 63;
                } else {
                    super.x = 79;
                }

                super.y = 71;
                super.sprite.setSequence((byte)0);
                super.sprite.active = true;
                break;
            case 10:
                super.x = 13;
                super.y = 75;
                super.sprite.setSequence((byte)0);
                super.sprite.active = true;
                break;
            case 11:
            case 13:
            default:
                break;
            case 12:
                super.sprite.active = false;
                this.stage = GameCanvas.randomBelow(3);
                // Stage 0 to 2 selects the lower arc in computeArc.
                break;
            case 14:
                super.sprite.loop = true;
                super.sprite.setSequence((byte)0);
                break;
            case 15:
                // Drops one pixel as the non-looping landing sequence starts.
                ++super.y;
                super.sprite.loop = false;
                super.sprite.setSequence((byte)1);
                break;
            case 16:
                this.stage = GameCanvas.randomBelow(3);
                // Shifts the stage to 3 to 5 so computeArc uses the upper arc.
                this.stage += 3;
                break;
            case 17:
                this.counter = 0;
                super.x = 36;
                super.y = 23;
                break;
            case 18:
            case 19:
                // stage is not redrawn here, so the slot follows whatever value stage already
                // holds.
                if (this.stage == 0) {
                    super.x = 42;
                } else if (this.stage == 1) {
                    super.x = 63;
                } else {
                    super.x = 84;
                }

                super.y = 62;
                this.counter = 0;
                super.sprite.setSequence((byte)0);
                super.sprite.active = true;
                break;
            case 20:
                super.sprite.active = false;
                this.counter = 0;
                break;
            case 21:
                super.x = 64;
                super.y = 75;
                super.sprite.setSequence((byte)0);
                super.sprite.active = true;
                this.counter = 0;
                break;
            case 22:
                super.sprite.active = false;
                this.counter = 0;
                break;
            case 23:
                // Starts the countdown that state 23 runs.
                this.stage = 5;
                this.counter = 24;
                break;
            case 25:
                this.counter = 0;
                super.x = 28;
                super.y = 60;
        }

    }

    public boolean inRange(BallMotion ball) {
        // The box is open, with strict comparisons on every side: with x 64 and halfWidth 18,
        // ballX must lie strictly between 46 and 82.
        return ball.ballX > super.x - super.halfWidth && ball.ballX < super.x + super.halfWidth && ball.ballY > super.y - super.halfHeight && ball.ballY < super.y + super.halfHeight;
    }

    public boolean collide(BallMotion ball) {
        boolean hit = false;
        boolean inside = this.inRange(ball);
        switch(this.phase) {
            case 0:
                // The bridge counts as a hit when the ball is in the y band 68 to 76 but outside
                // the bridge box, that is, past its edges.
                if (ball.ballY <= 76 && ball.ballY >= 68 && !inside) {
                    ball.scheduleState((byte)4);
                    GameCanvas.playSound(5, 1);
                    hit = true;
                }
                break;
            case 1:
                // Traps catch the ball anywhere inside the box, except while the obstacle is in
                // state 1.
                if (inside && super.state != 1) {
                    ball.scheduleState((byte)4);
                    GameCanvas.playSound(5, 1);
                    hit = true;
                }
                break;
            case 2:
                if (inside) {
                    ball.scheduleState((byte)4);
                    // The effect sprite is set to sequence 1 and placed 12 px up and to the left
                    // of the ball.
                    ball.rightSprite.setSequence((byte)1);
                    ball.rightSprite.x = (short)(ball.ballX - 12);
                    ball.rightSprite.y = (short)(ball.ballY - 12);
                    ball.rightSprite.active = true;
                    GameCanvas.playSound(6, 1);
                    hit = true;
                }
                break;
            case 3:
                if (inside) {
                    // The carpet does not stop the ball. It adds 1024 to drift on every call while
                    // the ball is inside, so the push builds up with the time spent on it.
                    ball.drift += 1024;
                    hit = true;
                }
                break;
            case 4:
                // Lava acts only during the landing (state 15) and the hopping loop (state 17).
                if ((super.state == 15 || super.state == 17) && inside) {
                    ball.scheduleState((byte)4);
                    ball.rightSprite.setSequence((byte)1);
                    ball.rightSprite.x = (short)(ball.ballX - 12);
                    ball.rightSprite.y = (short)(ball.ballY - 12);
                    ball.rightSprite.active = true;
                    GameCanvas.playSound(6, 1);
                    return true;
                }
                break;
            case 5:
                if ((super.state == 18 || super.state == 19) && inside) {
                    ball.scheduleState((byte)4);
                    ball.rightSprite.setSequence((byte)1);
                    ball.rightSprite.x = (short)(ball.ballX - 12);
                    ball.rightSprite.y = (short)(ball.ballY - 12);
                    ball.rightSprite.active = true;
                    GameCanvas.playSound(9, 1);
                    return true;
                }
                break;
            case 6:
                if (super.state == 21 && inside) {
                    ball.scheduleState((byte)4);
                    ball.rightSprite.setSequence((byte)1);
                    ball.rightSprite.x = (short)(ball.ballX - 12);
                    ball.rightSprite.y = (short)(ball.ballY - 12);
                    ball.rightSprite.active = true;
                    GameCanvas.playSound(10, 1);
                    hit = true;
                }
                break;
            case 7:
                // The bomb ignores position: in state 24 any ball goes to state 7.
                if (super.state == 24) {
                    ball.scheduleState((byte)7);
                    GameCanvas.playSound(8, 1);
                    hit = true;
                }
                break;
            case 8:
                if (super.state == 25 && inside) {
                    ball.scheduleState((byte)4);
                    ball.rightSprite.setSequence((byte)1);
                    ball.rightSprite.x = (short)(ball.ballX - 12);
                    ball.rightSprite.y = (short)(ball.ballY - 12);
                    ball.rightSprite.active = true;
                    GameCanvas.playSound(7, 1);
                    hit = true;
                }
        }

        // Returns true only when this call acted on the ball.
        return hit;
    }
}
