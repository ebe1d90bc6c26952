/*
 * Checks the rules that gameplay rests on by calling the game's own classes directly: scoring on a
 * ScoreBoard, level unlock goals and score storage, pins hit by the ball and by each other, the
 * ball's roll, and obstacle collisions. Objects come from the MIDlet's class loader through
 * Phone.make and are moved by calling their tick method directly, not through the game loop. One
 * MIDlet, started once at the main menu for the whole class, provides the game for the methods
 * that need it, such as hitPin and checkLevelUnlock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, run on the game's own classes in the MIDlet started at its
 * main menu, where no throw is under way.
 */
public class RulesTest {
    /**
     * Shared by all the tests, so a change one test makes to unlockData or a level score stays in
     * the game for the tests after it.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    private static Object board() throws Exception {
        // A new board needs init and then reset before any throw is recorded.
        Object board = phone.make("ScoreBoard");
        Phone.call(board, "init");
        Phone.call(board, "reset");
        return board;
    }

    /** Throws as the game records them: a frame's second ball counts the pins of both. */
    private static int[] roll(Object board, int... frames) throws Exception {
        for (int i = 0; i < frames.length; i += 3) {
            Phone.call(board, "recordThrow", frames[i], true, frames[i + 1]);
            if (frames[i + 2] >= 0) {
                Phone.call(board, "recordThrow", frames[i], false, frames[i + 1] + frames[i + 2]);
            }
        }
        return (int[]) Phone.field(board, "frameScores");
    }

    private static Object ball() throws Exception {
        // initSprites must run before the ball is launched or ticked.
        Object ball = phone.make("BallMotion");
        Phone.call(ball, "initSprites");
        return ball;
    }

    private static void tick(Object scene, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.call(scene, "tick");
        }
    }

    private static int num(Object o, String name) throws Exception {
        return ((Number) Phone.field(o, name)).intValue();
    }

    @Test
    public void scoringOpenFramesSparesStrikesAndMarks() throws Exception {
        Object board = board();
        // Traced totals: frame 1 is 3 + 4 = 7, frame 2 is 7 + 2 + 0 = 12, and frame 3 is a spare
        // of 6 and 4, so it stays -1 until its bonus ball.
        int[] s = roll(board, 1, 3, 4, 2, 0, 5, 3, 6, 4);
        assertEquals(7, s[0]);
        assertEquals(12, s[1]);
        assertEquals("a spare waits for the next ball", -1, s[2]);
        roll(board, 4, 10, -1);
        // The strike in frame 4 settles frame 3 at 12 + 10 + 10 = 32.
        assertEquals("spare and a strike", 32, s[2]);
        assertEquals("a strike waits for two balls", -1, s[3]);
        roll(board, 5, 10, -1);
        assertEquals(-1, s[3]);
        roll(board, 6, 10, -1);
        // The strikes in frames 5 and 6 settle frame 4 at 32 + 30 = 62.
        assertEquals("three strikes in a row", 62, s[3]);
        roll(board, 7, 7, 2);
        // Frame 5 is 62 + 10 + 10 + 7 = 89, frame 6 is 89 + 10 + 7 + 2 = 108, and frame 7 is 108 +
        // 9 = 117.
        assertEquals("two strikes, then 7", 89, s[4]);
        assertEquals("strike, then 7 and 2", 108, s[5]);
        assertEquals(117, s[6]);
        // A ball of 0 shows as '-', a spare as '/', and a strike leaves the second mark blank.
        assertArrayEquals(new char[] {'3', '-', '6', 'X'}, Arrays.copyOf((char[]) Phone.field(board, "firstMarks"), 4));
        assertArrayEquals(new char[] {'4', '5', '/', ' '}, Arrays.copyOf((char[]) Phone.field(board, "secondMarks"), 4));
    }

    @Test
    public void scoringTheTenthFrameBonusBalls() throws Exception {
        Object board = board();
        for (int f = 1; f <= 9; f++) {
            roll(board, f, 10, -1);
        }
        // Bonus balls are recorded as frames 11 and 12, after the tenth.
        int[] s = roll(board, 10, 10, -1, 11, 10, -1);
        assertFalse("the tenth strike waits for two bonus balls", (Boolean) Phone.field(board, "scoreReady"));
        roll(board, 12, 10, -1);
        assertEquals("a perfect game", 300, s[9]);
        assertTrue((Boolean) Phone.field(board, "scoreReady"));

        board = board();
        for (int f = 1; f <= 9; f++) {
            roll(board, f, 0, 0);
        }
        s = roll(board, 10, 6, 4);
        assertEquals(-1, s[9]);
        roll(board, 11, 5, -1);
        assertEquals("a tenth-frame spare takes one bonus ball", 15, s[9]);

        board = board();
        for (int f = 1; f <= 9; f++) {
            roll(board, f, 0, 0);
        }
        s = roll(board, 10, 10, -1, 11, 3, 7);
        assertEquals("a strike, then a spare of the bonus balls", 20, s[9]);
        assertEquals('/', ((char[]) Phone.field(board, "secondMarks"))[10]);

        // The bonus frame 11 is set and the frames shown, and the tenth frame's sprite is moved to
        // y 37, so the marks fall at a known row: 37 + 1 + 12 + 3 = 53.
        Phone.call(board, "setFrame", 11, false);
        Phone.call(board, "showFrames");
        Object tenth = ((Object[]) Phone.field(board, "frameSprites"))[9];
        Phone.set(tenth, "y", (short) 37);
        Image screen = Image.createImage(128, 128);
        Phone.call(board, "paint", screen.getGraphics(), 0, 0, 128, 128);
        int[] markX = {1, 10, 18}, marks = new int[3];
        for (int i = 0; i < 3; i++) {
            // Reads one pixel per mark, at x offsets 1, 10 and 18 plus 2 from the tenth sprite's
            // x.
            screen.getRGB(marks, i, 1, num(tenth, "x") + markX[i] + 2, 37 + 1 + 12 + 3, 1, 1);
        }
        assertEquals("the bonus balls' marks are drawn like the strike's", marks[0], marks[1]);
        assertEquals("the third ball's mark", marks[0], marks[2]);
    }

    @Test
    public void unlockFollowsTheGoalButNotPastTheLastLevel() throws Exception {
        byte[] unlocked = (byte[]) phone.get("unlockData");
        // Level 0's goal is 120: 119 leaves level 1 locked and 120 unlocks it. The array is live,
        // so each call shows in it at once.
        phone.call("checkLevelUnlock", 0, 119);
        assertEquals(0, unlocked[1]);
        phone.call("checkLevelUnlock", 0, 120);
        assertEquals(1, unlocked[1]);
        // Level 8's goal is 140, and reaching it unlocks level 9.
        phone.call("checkLevelUnlock", 8, 139);
        assertEquals(0, unlocked[9]);
        phone.call("checkLevelUnlock", 8, 140);
        assertEquals(1, unlocked[9]);
        // Level 9 is the last, so its score must unlock nothing and must not fail for lack of an
        // eleventh byte.
        phone.call("checkLevelUnlock", 9, 300);
        phone.call("setLevelScore", 3, 300);
        assertEquals("a score over 255 keeps its high byte", 300, phone.call("getLevelScore", 3));
    }

    /** A standing pin, as the game sets it up for a throw. */
    private static Object pin(int number) throws Exception {
        Object pin = phone.make("Pin");
        // The pin is scheduled into state 4 and ticked once, so its state becomes 4 before it is
        // hit.
        Phone.call(pin, "init", (byte) number);
        Phone.call(pin, "scheduleState", (byte) 4);
        tick(pin, 1);
        return pin;
    }

    private static boolean hit(Object ball, Object pin, int lateral) throws Exception {
        // Positions use 12-bit fixed point, so << 12 multiplies by 4096; the ball sits 10 units
        // before the pin in depth, and lateral units to its side.
        Phone.set(ball, "lateral", num(pin, "lateral") - (lateral << 12));
        Phone.set(ball, "depth", num(pin, "depth") - (10 << 12));
        Phone.set(ball, "drift", 0);
        Phone.set(ball, "step", 8 << 12);
        Phone.set(ball, "spin", 99);
        return (Boolean) phone.call("hitPin", ball, pin, (short) 5, (short) -2);
    }

    @Test
    public void theBallKnocksPinsDownAndPinsKnockTheirNeighbours() throws Exception {
        Object ball = ball();
        Object head = pin(1);
        assertTrue("straight on", hit(ball, head, 0));
        assertEquals(2, num(head, "nextState"));
        assertEquals(0, num(head, "flag"));
        // A head-on hit gives the pin speed 60 and leaves it in state 2.
        assertEquals(50 + 2 * 5, num(head, "speed"));
        assertEquals("the hit takes the spin off", 0, num(ball, "spin"));

        Object side = pin(2);
        assertTrue("on its side", hit(ball, side, 20));
        // At 20 units to the side, the pin takes flag 3 with 4 pending and a lower speed of 36.
        assertEquals(3, num(side, "flag"));
        assertEquals(4, num(side, "pending"));
        assertEquals(30 + 3 * 2, num(side, "speed"));

        Object missed = pin(3);
        // At 70 units the ball misses, and the pin stays in state 4.
        assertFalse(hit(ball, missed, 70));
        assertEquals(4, num(missed, "nextState"));

        Phone.set(head, "speed", 200);
        Object left = pin(2), right = pin(3);
        // A pin at speed 200 knocks both neighbours into state 2; the left one takes flag 2, 3
        // pending and speed 179, and the right one takes flag 1.
        phone.call("knockPin", head, left, true, (short) 5, (short) -2);
        phone.call("knockPin", head, right, false, (short) 5, (short) -2);
        assertEquals(2, num(left, "nextState"));
        assertEquals(2, num(left, "flag"));
        assertEquals(3, num(left, "pending"));
        assertEquals(200 - 40 + 4 + 15, num(left, "speed"));
        assertEquals(2, num(right, "nextState"));
        assertEquals(1, num(right, "flag"));

        Object fallen = pin(4);
        Phone.call(fallen, "scheduleState", (byte) 6);
        tick(fallen, 1);
        phone.call("knockPin", head, fallen, true, (short) 5, (short) 0);
        assertEquals("a fallen pin stays", 6, num(fallen, "nextState"));
        Phone.set(side, "speed", 200);
        Object behind = pin(5);
        // The side pin carries flag 3, and with it the pin behind on the left is not knocked.
        phone.call("knockPin", side, behind, true, (short) 5, (short) 0);
        assertEquals("a pin falling to one side spares the other", 4, num(behind, "nextState"));
        Phone.set(head, "speed", -1);
        phone.call("knockPin", head, behind, true, (short) 5, (short) 0);
        assertEquals("a slow pin knocks nothing", 4, num(behind, "nextState"));
    }

    @Test
    public void theBallRollsToTheEndOrIntoTheGutter() throws Exception {
        Object ball = ball();
        // A straight launch must pass state 3, among the pins, and end in state 5 within 200 ticks
        // without ever entering state 6, the gutter.
        Phone.call(ball, "launch", 0, (short) 0, (short) 0, (short) 12);
        Phone.call(ball, "scheduleState", (byte) 2);
        boolean pastThePins = false;
        for (int i = 0; i < 200 && num(ball, "state") != 5; i++) {
            tick(ball, 1);
            assertTrue(num(ball, "state") != 6);
            pastThePins |= num(ball, "state") == 3;
        }
        assertTrue("depth 700 starts the pins", pastThePins);
        assertEquals("the roll ends", 5, num(ball, "state"));

        Phone.call(ball, "launch", 0, (short) 10, (short) 0, (short) 7);
        Phone.call(ball, "scheduleState", (byte) 2);
        for (int i = 0; i < 200 && num(ball, "state") != 6; i++) {
            tick(ball, 1);
        }
        assertEquals("the gutter", 6, num(ball, "state"));
        // 372736 is 91 << 12: in the gutter the lateral position is held at that value.
        assertEquals(372736, num(ball, "lateral"));
        tick(ball, 100);
        assertEquals("the roll ends in the gutter too", 5, num(ball, "state"));
    }

    private static boolean collide(int phase, int state, int ballX, int ballY, Object ball) throws Exception {
        // A Bowler object serves as the obstacle, its phase choosing the kind; it is placed at 64,
        // 72 in the given state. The ball's nextState is reset to 2 on every call, so a hit in one
        // check does not carry into the next.
        Object obstacle = phone.make("Bowler");
        Phone.call(obstacle, "setPhase", (byte) phase);
        Phone.set(obstacle, "x", (short) 64);
        Phone.set(obstacle, "y", (short) 72);
        Phone.set(obstacle, "state", (byte) state);
        Phone.set(ball, "ballX", ballX);
        Phone.set(ball, "ballY", ballY);
        Phone.set(ball, "nextState", (byte) 2);
        return (Boolean) Phone.call(obstacle, "collide", ball);
    }

    @Test
    public void anObstacleHitsTheBallOnlyWhereAndWhenItActs() throws Exception {
        Object ball = ball();
        // A rock in state 10 at the ball's point stops it with nextState 4; 13 to the right is
        // past its edge.
        assertTrue("a rock", collide(2, 10, 64, 72, ball));
        assertEquals(4, num(ball, "nextState"));
        assertFalse("a rock's edge is outside", collide(2, 10, 64 + 13, 72, ball));
        assertEquals(2, num(ball, "nextState"));
        // The bridge, phase 0, lets the ball through its centre gap at x 64, but the water at x 30
        // hits it.
        assertFalse("the bridge's gap lets the ball through", collide(0, 6, 64, 72, ball));
        assertTrue("the bridge's water", collide(0, 6, 30, 72, ball));
        // Lava, phase 4, hits only in state 15 and not in state 14.
        assertFalse("lava out of its arc", collide(4, 14, 64, 72, ball));
        assertTrue("lava in its arc", collide(4, 15, 64, 72, ball));
        Phone.set(ball, "drift", 0);
        // The carpet, phase 3, reports a hit but only raises drift from 0 to 1024, so the ball
        // keeps rolling with nextState 2.
        assertTrue("the carpet", collide(3, 8, 64, 72, ball));
        assertEquals("speeds the ball up", 1024, num(ball, "drift"));
        assertEquals(2, num(ball, "nextState"));
        // The bomb, phase 7, does nothing in state 23; in state 24 it hits a ball even at 0, 0,
        // far from itself, and sets nextState 7.
        assertFalse("the bomb counts down", collide(7, 23, 0, 0, ball));
        assertTrue("the bomb blows up anywhere", collide(7, 24, 0, 0, ball));
        assertEquals(7, num(ball, "nextState"));
    }
}
