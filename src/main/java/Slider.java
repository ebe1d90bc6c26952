/**
 * Represents a body sprite near the bottom of the screen. In state 1, held keys with keyAction 4
 * (left) or 8 (right) walk it 2 px per tick and set offset, its distance from the centre x of 64.
 * The later states play animation 4 through body, and states 3 and 5 move on when their animation
 * finishes.
 */
class Slider extends Scene {
    public int offset;
    public int timer3 = 0;
    public Slider() {
        super();
        this.state = 0;
        this.nextState = 0;
        super.offsetX = 21;
        super.offsetY = 19;
    }

    public void setupSprite() {
        super.body = new AnimatedSprite((char)0, (char)0);
        super.body.setAnim((char)0, (char)0);
    }

    public void update() {
        switch(this.state) {
            case 1:
                // The walking animation is set only while body.type is 0, which the key-release
                // branch restores, so holding the key does not restart the walk on every tick.
                byte currentAnim = super.body.type;
                if (GameCanvas.keyHeld && (GameCanvas.keyAction == 4 || GameCanvas.keyAction == 8)) {
                    if (currentAnim == 0) {
                        if (GameCanvas.keyAction == 4) {
                            super.body.setAnim((char)0, (char)2);
                        } else {
                            super.body.setAnim((char)0, (char)1);
                        }
                    }

                    if (GameCanvas.keyAction == 4) {
                        --super.x;
                        --super.x;
                        // x stays within 22 to 107, so offset ranges from -42 to 43.
                        if (super.x < 22) {
                            super.x = 22;
                        }
                    } else {
                        ++super.x;
                        ++super.x;
                        if (super.x > 107) {
                            super.x = 107;
                        }
                    }

                    this.offset = super.x - 64;
                }

                if (!GameCanvas.keyHeld) {
                    super.body.setAnim((char)0, (char)0);
                }
                break;
            case 3:
                if (super.body.finished) {
                    this.scheduleState((byte)4);
                }
                break;
            case 4:
                // Restarts animation 4 each time a type-4 animation finishes.
                if (super.body.type == 4 && super.body.finished) {
                    super.body.setAnim((char)0, (char)4);
                }
                break;
            case 5:
                if (super.body.finished) {
                    this.scheduleState((byte)6);
                }
        }

    }

    public void enterState(byte newState) {
        switch(newState) {
            case 0:
                super.body.visible = false;
                break;
            case 1:
                super.x = 64;
                super.y = 110;
                this.offset = super.x - 64;
                super.body.setAnim((char)0, (char)0);
                break;
            case 2:
                super.body.setAnim((char)0, (char)0);
                break;
            case 3:
                // Sets the sequence field directly rather than through setAnim, and turns looping
                // off so the sequence plays once before state 4.
                super.body.sequence = (char)3;
                super.body.looping = false;
                break;
            case 4:
                super.body.setAnim((char)0, (char)4);
                super.body.looping = true;
                break;
            case 5:
                super.body.setAnim((char)0, (char)4);
                break;
            case 6:
                super.body.setAnim((char)0, (char)4);
        }

    }
}
