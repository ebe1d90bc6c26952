/*
 * Plays whole levels through the running MIDlet: one full ten-frame game, the start and movement
 * of each level's first obstacle on levels 2 to 10, and the end of a game above and below the
 * unlock goal. bowlToTheEnd keeps throwing whenever the level waits at the start position until
 * the result screen, state 106, appears. To save time, the end-of-game test records nine frames
 * straight onto the scoreboard and sets throwCount before bowling the rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The jobs of a level: a whole game, the obstacles, and the end of a game. */
public class LevelPlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Running totals per frame; RulesTest shows that a frame still waiting for its bonus balls
     * holds -1.
     */
    private int[] frameScores() throws Exception {
        return (int[]) phone.get("scoreboard.frameScores");
    }

    /** Throws until the game reaches its result screen. */
    private void bowlToTheEnd() throws Exception {
        // The 400-second limit allows for every throw running at game speed; the assertion inside
        // the loop fails once it has passed.
        long end = System.currentTimeMillis() + 400000;
        while (phone.num("state") != 106) {
            // Throws only when the level is in state 114 with the bowler at its start position, as
            // play leaves it, and not while a ball rolls or the scoreboard shows.
            if (phone.num("state") == 114 && phone.num("bowler.state") == 1) {
                phone.bowl(0, 0, 12);
            }
            assertTrue("the game ends", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void aLevelPlaysItsTenFrames() throws Exception {
        phone = Phone.atMenu();
        // FIVE opens Select Level, RIGHT moves from the Tutorial to Classique, and FIVE starts it;
        // the screen in state 103 is then passed with FIVE.
        phone.press(Phone.FIVE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIVE);
        phone.await("state", 103, 3);
        phone.press(Phone.FIVE);
        phone.await("state", 114, 3);
        phone.await("bowler.state", 1, 3);
        // The arrow moves on the 6 and 4 keys, and a plain x comparison shows the direction.
        int x = phone.num("arrow.x");
        phone.press(Phone.SIX);
        assertTrue("6 moves right", phone.num("arrow.x") > x);
        x = phone.num("arrow.x");
        phone.press(Phone.FOUR);
        assertTrue("4 moves left", phone.num("arrow.x") < x);

        phone.bowl(0, 0, 12);
        phone.await("state", 116, 3);
        assertEquals("the ball rolls", 2, phone.num("ball.state"));
        // After the throw the game passes to state 112 and shows the scoreboard before the next
        // throw.
        phone.await("state", 112, 15);
        phone.await("showScoreboard", 1, 3);
        bowlToTheEnd();
        int[] scores = frameScores();
        for (int f = 1; f < 10; f++) {
            // Frames 0 to 8 must hold settled, non-negative totals that never fall; the tenth only
            // has to be at least the ninth.
            assertTrue(Arrays.toString(scores), scores[f] >= scores[f - 1] && scores[f - 1] >= 0);
        }
        // throwCount grows with each throw, and a game has at least ten.
        assertTrue(phone.num("throwCount") >= 10);
    }

    /** From a level, the pause menu's Main Menu, Yes, and back from Select Level to the main menu. */
    private void backToMenu() throws Exception {
        phone.press(Phone.YES);
        phone.press(Phone.DOWN);
        phone.press(Phone.YES);
        phone.press(Phone.YES);
        phone.press(Phone.NO);
    }

    /**
     * Joins the obstacle's position, state, stage and counter into one string, so a change in any
     * of them counts as movement.
     */
    private static String where(Object obstacle) throws Exception {
        String at = "";
        for (String name : new String[] {"x", "y", "state", "stage", "counter"}) {
            at += Phone.field(obstacle, name) + " ";
        }
        return at;
    }

    @Test
    public void eachObstacleIsSetUpMovesAndActs() throws Exception {
        phone = Phone.atMenu();
        // Every level is unlocked by filling the live unlockData array, so play can pick levels 2
        // to 10.
        Arrays.fill((byte[]) phone.get("unlockData"), (byte) 1);
        // The row for a level is setUp[level - 2]: level 6, for example, must start its obstacle
        // in state 12, 14, 15 or 16.
        int[][] setUp = {{6}, {4, 1, 2, 3}, {8}, {10}, {12, 14, 15, 16}, {25}, {23}, {18, 19, 20}, {21, 22}};
        for (int level = 2; level <= 10; level++) {
            phone.play(level);
            Object obstacle = ((Object[]) phone.get("obstacles"))[0];
            int state = (Byte) Phone.field(obstacle, "state");
            assertTrue("level " + level + " in " + state, Arrays.stream(setUp[level - 2]).anyMatch(s -> s == state));
            String before = where(obstacle);
            Thread.sleep(1300);
            String after = where(obstacle);
            // Levels 2 and 4 are left out of the movement check, as their obstacle may keep the
            // same fields for 1.3 s.
            if (level != 2 && level != 4) {
                assertNotEquals("level " + level + " moves", before, after);
            }
            if (level == 8) {
                // Level 8 is never bowled; the ball must still reach state 116 within 12 s, and
                // the bomb sets it to state 7.
                phone.await("state", 116, 12);
                assertEquals("the bomb blows the ball up", 7, phone.num("ball.state"));
                phone.await("state", 114, 15);
                assertEquals("no pin down", '-', ((char[]) phone.get("scoreboard.firstMarks"))[0]);
            }
            backToMenu();
            if (level == 8) {
                // After level 8, the Tutorial must still draw its white help box.
                phone.play(0);
                Thread.sleep(300);
                assertEquals("the Tutorial's help box after Bombes", 0xFFFFFF, Phone.pixel(4, 50));
                backToMenu();
            }
        }
    }

    @Test
    public void aGameOverTheGoalUnlocksAndOneUnderItDoesNot() throws Exception {
        phone = Phone.atMenu();
        phone.play(1);
        Object board = phone.get("scoreboard");
        for (int f = 1; f < 10; f++) {
            // Frames 1 to 9 are recorded as strikes straight onto the scoreboard, without bowling
            // them.
            Phone.call(board, "recordThrow", f, true, 10);
        }
        phone.set("throwCount", 10);
        bowlToTheEnd();
        int best = frameScores()[9];
        // Nine strikes give at least 240 even with gutter balls after them: frames 1 to 7 score 30
        // each, for 210, frame 8 adds 20 plus the tenth frame's first ball, and frame 9 adds 10
        // plus its first two balls.
        assertTrue(best >= 240);
        // The score passed level 0's goal, so level index 1, Pont, becomes unlocked.
        assertEquals("Pont unlocked", 1, ((byte[]) phone.get("unlockData"))[1]);
        assertEquals(best, phone.call("getLevelScore", 0));
        long end = System.currentTimeMillis() + 8000;
        boolean victory = false;
        while (phone.num("state") != 5 && System.currentTimeMillis() < end) {
            // The splash field is set at some point during the victory animation, so it is checked
            // on every poll until Select Level appears.
            victory |= phone.get("splash") != null;
            Thread.sleep(10);
        }
        assertTrue("the victory animation", victory);
        assertEquals("then Select Level", 5, phone.num("state"));

        phone.press(Phone.NO);
        phone.play(1);
        board = phone.get("scoreboard");
        for (int f = 1; f < 10; f++) {
            // Every ball of frames 1 to 9 scores 0, so the total is the tenth frame alone, at most
            // 30 and under the goal.
            Phone.call(board, "recordThrow", f, true, 0);
            Phone.call(board, "recordThrow", f, false, 0);
        }
        phone.set("throwCount", 10);
        bowlToTheEnd();
        assertTrue(frameScores()[9] < 120);
        Thread.sleep(1000);
        assertNull("Too Bad !", phone.get("splash"));
        assertEquals(106, phone.num("state"));
        // A lower score leaves the stored best unchanged.
        assertEquals("the best score is kept", best, phone.call("getLevelScore", 0));
        phone.awaitCount("frameCounter", 48, 8);
        phone.press(Phone.FIVE);
        phone.await("state", 5, 2);
        assertNotNull(phone.get("titleImages"));
    }
}
