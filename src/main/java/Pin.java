/**
 * Models one pin numbered 1 to 10, whose state picks its position and animation. The fixed tables
 * give its rack spot on screen (state 1), its world coordinates (state 4) and its landing spot
 * (state 6). States 2 to 5 turn the world lateral and depth values into screen x, y through
 * GameCanvas's shared statics. Once state 2's pending sequence finishes, the pin moves to state 3
 * with sequence 5 or 6.
 */
class Pin extends Scene {
    public byte number;
    public int lateral;
    public int depth;
    public int screenX;
    public int screenY;
    private int timer2 = 0;
    public byte flag;
    public int speed;
    public byte pending;
    /**
     * All three tables have 10 rows indexed by number - 1, so number must be in 1..10.
     */
    public static short[][] spawnPositions = new short[][]{{64, 15}, {57, 13}, {71, 13}, {50, 11}, {64, 11}, {78, 11}, {43, 10}, {57, 10}, {71, 10}, {85, 10}};
    /**
     * The world table's rows form a rack of 1, 2, 3 and 4 pins: depth grows by 245760 per row, and
     * neighbouring pins in a row are 163840 apart in lateral.
     */
    public static int[][] worldPositions = new int[][]{{0, 3358720}, {-81920, 3604480}, {81920, 3604480}, {-163840, 3850240}, {0, 3850240}, {163840, 3850240}, {-245760, 4096000}, {-81920, 4096000}, {81920, 4096000}, {245760, 4096000}};
    public static short[][] landPositions = new short[][]{{63, 17}, {60, 14}, {66, 14}, {57, 11}, {63, 11}, {69, 11}, {54, 8}, {60, 8}, {66, 8}, {72, 8}};

    public Pin() {
        super();
        this.state = 0;
        this.nextState = 0;
        super.offsetX = 8;
        super.offsetY = 7;
    }

    public void init(byte number) {
        super.sprite = new Sprite((byte)0);
        super.halfWidth = 6;
        super.halfHeight = 6;
        this.number = number;
    }

    /**
     * Makes a round trip through GameCanvas statics: it loads the pin's four values, lets
     * computeScreenPos work on them, then copies all four back, so any change made to lateral and
     * depth is kept. Because the statics are shared, each call must finish before another pin's
     * call starts.
     */
    public void syncWithGame() {
        GameCanvas.lateral = this.lateral;
        GameCanvas.depth = this.depth;
        GameCanvas.projectedX = this.screenX;
        GameCanvas.projectedY = this.screenY;
        GameCanvas.computeScreenPos();
        this.lateral = GameCanvas.lateral;
        this.depth = GameCanvas.depth;
        this.screenX = GameCanvas.projectedX;
        this.screenY = GameCanvas.projectedY;
        super.x = (short)this.screenX;
        super.y = (short)this.screenY;
    }

    public void update() {
        switch(this.state) {
            case 2:
                if (super.sprite.finished) {
                    this.scheduleState((byte)3);
                    // A finished sequence 3 is followed by sequence 5; any other is followed by
                    // sequence 6.
                    if (super.sprite.currentSeq == 3) {
                        super.sprite.setSequence((byte)5);
                    } else {
                        super.sprite.setSequence((byte)6);
                    }
                }
        }

    }

    public void enterState(byte newState) {
        switch(newState) {
            case 0:
                super.sprite.active = false;
                break;
            case 1:
                super.x = spawnPositions[this.number - 1][0];
                super.y = spawnPositions[this.number - 1][1];
                super.sprite.setSequence((byte)1);
                break;
            case 2:
                // pending must already hold the wanted sequence before state 2 is scheduled.
                super.sprite.setSequence(this.pending);
                this.syncWithGame();
                break;
            case 3:
                this.syncWithGame();
                break;
            case 4:
                super.sprite.setSequence((byte)2);
                this.speed = 0;
                this.lateral = worldPositions[this.number - 1][0];
                this.depth = worldPositions[this.number - 1][1];
                this.syncWithGame();
                break;
            case 5:
                this.syncWithGame();
                break;
            case 6:
                super.sprite.setSequence((byte)0);
                super.x = landPositions[this.number - 1][0];
                super.y = landPositions[this.number - 1][1];
        }

    }
}
