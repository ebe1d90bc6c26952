/*
 * Drives the Bowling MIDlet's menus and screens through Phone: each test starts the emulator,
 * presses keys, and reads the game's fields by reflection to check the state number, menu cursor,
 * pages and saved settings. The state values the tests expect are 0 for the logo, 6 for the sound
 * question, 1 for the title, 2 for the main menu, 3 for About, 4 for High Scores, 5 for Select
 * Level, 7 and 8 for the confirm screens, and 114 inside a level. Each test keeps its Phone in one
 * field, and the @After method stops that game's loop so the next test's emulator starts clean.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** One test a job of the menus and screens, each driving the MIDlet with its keys. */
public class JobsTest {
    private Phone phone;

    /**
     * Runs after every test; phone is null only where a test has already let the MIDlet end, so
     * there is no game loop left to stop.
     */
    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Reads a byte-array field of the game by its dotted path; a field of another type fails here
     * with a ClassCastException.
     */
    private byte[] bytes(String name) throws Exception {
        return (byte[]) phone.get(name);
    }

    /**
     * Gives the text of the highlighted item in two lookups: menuCursor picks a slot of menuItems,
     * and that slot's byte indexes menuLabels. So when the cursor is on the third item, the label
     * shown is "Sound is On" or "Sound is Off".
     */
    private String menuItem() throws Exception {
        String[] labels = (String[]) phone.get("menuLabels");
        return labels[bytes("menuItems")[phone.num("menuCursor")]];
    }

    @Test
    public void startUpShowsTheLogoThenAsksForSound() throws Exception {
        phone = Phone.start();
        assertEquals(0, phone.num("state"));
        // After one second the logo must still be up, since it stays for two.
        Thread.sleep(1000);
        assertEquals("the logo stays 2 s", 0, phone.num("state"));
        phone.await("state", 6, 3);
        phone.press(Phone.NO);
        assertEquals(1, phone.num("state"));
        assertEquals(0, bytes("settingsData")[0]);
        // The first game's loop must end before the second start; Phone.started then waits for a
        // MIDlet other than the last one it returned.
        phone.stop();

        phone = Phone.start();
        phone.press(Phone.FIVE);
        assertEquals("a key skips the logo", 6, phone.num("state"));
        phone.press(Phone.YES);
        assertEquals(1, phone.num("state"));
        assertEquals(1, bytes("settingsData")[0]);
    }

    @Test
    public void titleThenMenuCyclesItsItems() throws Exception {
        phone = Phone.start();
        // The first YES skips the logo, as any key does, and the second answers yes to sound.
        phone.press(Phone.YES);
        phone.press(Phone.YES);
        assertEquals("title screen", 1, phone.num("state"));
        phone.press(Phone.YES);
        assertEquals("main menu", 2, phone.num("state"));
        // Six entries for five items: the last DOWN wraps from Exit back to New Game.
        String[] items = {"New Game", "High Scores", "Sound is On", "About", "Exit", "New Game"};
        for (String item : items) {
            assertEquals(item, menuItem());
            phone.press(Phone.DOWN);
        }
        // The loop's last DOWN left the cursor on High Scores, so two UPs go to New Game and then
        // wrap round to Exit.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals("Exit", menuItem());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIVE);
        assertEquals("Select Level", 5, phone.num("state"));
        // NO returns to the main menu with the cursor still on New Game, so YES opens Select Level
        // again.
        phone.press(Phone.NO);
        phone.press(Phone.YES);
        assertEquals("the right soft key picks too", 5, phone.num("state"));
    }

    @Test
    public void selectLevelDarkensAndRefusesALockedLevel() throws Exception {
        phone = Phone.atMenu();
        phone.press(Phone.FIVE);
        assertEquals(0, phone.num("selectedLevel"));
        // LEFT on level 0 does not wrap round; the selection stays at 0.
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("selectedLevel"));
        phone.press(Phone.RIGHT);
        // The pause lets a frame be painted before the pixel is read.
        Thread.sleep(200);
        assertEquals("Classique is drawn as it is", 0xD6AA6E, Phone.pixel(60, 60));
        phone.press(Phone.RIGHT);
        Thread.sleep(200);
        assertEquals(2, phone.num("selectedLevel"));
        int darkened = Phone.pixel(60, 60);
        // The green byte must fall below 0x80; the same pixel on the unlocked Classique read 0xAA.
        assertTrue("Pont is locked and darkened", (darkened & 0xFF00) < 0x8000);
        assertEquals("and crossed out", 0xFF0000, Phone.pixel(41, 54));
        phone.press(Phone.FIVE);
        assertEquals("a locked level does not start", 5, phone.num("state"));
        // Ten DOWN presses from level 2 end on 10, so the selection stops at the last level and
        // does not pass it.
        for (int i = 0; i < 10; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals("the last level is Eclairs", 10, phone.num("selectedLevel"));
        phone.press(Phone.NO);
        assertEquals("Back", 2, phone.num("state"));
    }

    @Test
    public void tutorialGuidesOneThrowThenGoesBack() throws Exception {
        phone = Phone.atMenu();
        // play(0) returns once the Tutorial is in state 101, with the bowler at its start
        // position.
        phone.play(0);
        assertTrue("help box", phone.num("helpShown") == 1);
        phone.bowl(0, 0, 12);
        phone.await("state", 106, 20);
        assertTrue("Good luck! screen", phone.num("playingTutorial") == 1);
        // The test waits until frameCounter reaches 48 or more before pressing FIVE on the result
        // screen.
        phone.awaitCount("frameCounter", 48, 8);
        phone.press(Phone.FIVE);
        phone.await("state", 5, 2);
    }

    @Test
    public void pauseMenuResumesConfirmsAndSwitchesSound() throws Exception {
        phone = Phone.atMenu();
        phone.play(1);
        // YES opens the pause menu and a second YES, on Resume, closes it.
        phone.press(Phone.YES);
        assertEquals(1, phone.num("paused"));
        phone.press(Phone.YES);
        assertEquals("Resume", 0, phone.num("paused"));

        // NO also opens the pause menu; two DOWNs move from Resume to the sound item, whose YES
        // turns sound off.
        phone.press(Phone.NO);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.YES);
        assertEquals("Sound is On turns it off", 0, bytes("settingsData")[0]);
        // UP goes back to Main Menu, whose YES leads to the confirm screen in state 8 rather than
        // leaving the level.
        phone.press(Phone.UP);
        phone.press(Phone.YES);
        assertEquals("Main Menu asks first", 8, phone.num("state"));
        // Answering no returns to the level in state 114 with the pause menu open again.
        phone.press(Phone.NO);
        assertEquals(114, phone.num("state"));
        phone.await("paused", 1, 1);
        // From Main Menu, one UP reaches Resume and the next wraps round to Exit, the menu's last
        // item.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.YES);
        assertEquals("Exit asks first", 7, phone.num("state"));
        phone.press(Phone.NO);
        assertEquals(114, phone.num("state"));
        phone.await("paused", 1, 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.YES);

        // showNotify is what the platform calls when the canvas comes back on screen; a running
        // level must pause itself then.
        phone.call("showNotify");
        phone.await("paused", 1, 1);
    }

    @Test
    public void continueGoesBackToTheGame() throws Exception {
        phone = Phone.atMenu();
        phone.play(1);
        phone.call("showNotify");
        phone.await("paused", 1, 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.YES);
        // Main Menu is picked and confirmed, so the level is left for Select Level.
        phone.press(Phone.YES);
        assertEquals("Select Level", 5, phone.num("state"));
        phone.press(Phone.NO);
        // Once a game has been left, the main menu has a Continue item right below New Game.
        phone.press(Phone.DOWN);
        assertEquals("Continue", menuItem());
        phone.press(Phone.FIVE);
        assertEquals(114, phone.num("state"));
        phone.bowl(0, 0, 12);
        // A throw after Continue reaches state 116, the ball rolling, so the game took up where it
        // stopped.
        phone.await("state", 116, 3);
    }

    @Test
    public void highScoresShowsTwoPages() throws Exception {
        phone = Phone.atMenu();
        // From New Game, one DOWN is High Scores.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIVE);
        assertEquals(4, phone.num("state"));
        assertEquals(0, phone.num("highScorePage"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("highScorePage"));
        // A second RIGHT stays on page 1, the last page, and UP goes back to page 0.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("highScorePage"));
        phone.press(Phone.UP);
        assertEquals(0, phone.num("highScorePage"));
        phone.press(Phone.YES);
        assertEquals("Back", 2, phone.num("state"));
    }

    @Test
    public void soundItemSwitchesTheSetting() throws Exception {
        // atMenu answered yes to sound, so the first FIVE on the sound item turns it off.
        phone = Phone.atMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIVE);
        assertEquals(0, bytes("settingsData")[0]);
        assertEquals("Sound is Off", menuItem());
        phone.press(Phone.FIVE);
        assertEquals(1, bytes("settingsData")[0]);
        assertEquals("Sound is On", menuItem());
    }

    @Test
    public void aboutTurnsFourPagesThenReturns() throws Exception {
        phone = Phone.atMenu();
        // Two UPs from New Game go to Exit and then to About.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIVE);
        assertEquals(3, phone.num("state"));
        phone.press(Phone.YES);
        assertEquals(1, phone.num("creditsPage"));
        phone.press(Phone.NO);
        assertEquals("Prev.", 0, phone.num("creditsPage"));
        // Waiting for creditsPage to reach 1 within seven seconds checks that the pages also turn
        // by themselves.
        phone.await("creditsPage", 1, 7);
        phone.press(Phone.YES);
        phone.press(Phone.YES);
        assertEquals(3, phone.num("creditsPage"));
        // After page 3, the last, About goes back to the main menu on its own.
        phone.await("state", 2, 7);
    }

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        phone = Phone.atMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIVE);
        assertEquals(7, phone.num("state"));
        phone.press(Phone.NO);
        assertEquals(2, phone.num("state"));
        // Answering no must not leave resumeAfterShow set.
        assertEquals("no pause left pending", 0, phone.num("resumeAfterShow"));
        phone.press(Phone.FIVE);
        phone.press(Phone.YES);
        Object midlet = phone.midlet;
        // The MIDlet is about to end, so phone is cleared and the @After method does not stop a
        // loop that is gone.
        phone = null;
        // Polls for up to two seconds, 100 times 20 ms, until MIDletBridge reports a MIDlet other
        // than this one.
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertNotEquals("the MIDlet ended", midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void recordsStayFromOneStartToTheNext() throws Exception {
        phone = Phone.start();
        // YES skips the logo, NO sets sound off, and YES passes the title to the main menu.
        phone.press(Phone.YES);
        phone.press(Phone.NO);
        phone.press(Phone.YES);
        phone.play(1);
        // Level 1, Classique, keeps its score at index 0, as getLevelScore(0) reads back below.
        phone.call("setLevelScore", 0, 97);
        phone.press(Phone.YES);
        // In the pause menu, UP from Resume wraps to Exit; two YES presses confirm it, and the
        // MIDlet saves and ends.
        phone.press(Phone.UP);
        phone.press(Phone.YES);
        phone.press(Phone.YES);
        // restart runs the MIDlet again in the same emulator, whose record stores keep the saved
        // data.
        phone = Phone.restart();
        assertEquals("sound off", 0, bytes("settingsData")[0]);
        assertEquals("Classique visited", 1, bytes("visitedData")[0]);
        assertEquals(97, phone.call("getLevelScore", 0));
        // Only the first level's unlock byte is set, since 97 is under the goal.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, bytes("unlockData"));
        assertFalse(phone.midlet == null);
    }
}
