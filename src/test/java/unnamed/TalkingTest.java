package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Walking into a person runs their script: a dialog box, the person turns to the player. */
@RunWith(MidletRunner.class)
public class TalkingTest {
    @Test
    public void talksToTheOldMan() {
        MapSteps.toTown();
        // A name with the placeholder in it goes into the text as it is.
        BeginMidlet.playerName = "\u58a8#\u8a00";
        // Up to (7,4), then left to (5,4), next to the old man at (4,4).
        MapSteps.walkTo(Canvas.UP, 7, 4);
        MapSteps.walkTo(Canvas.LEFT, 5, 4);

        // The old man (NPC 1) stands at (4,4): walking into him starts his touch script.
        MapSteps.bump(Canvas.LEFT);
        MapSteps.waitFor("the old man's dialog", new StartSteps.Condition() {
            public boolean holds() {
                return MapSteps.talking();
            }
        });
        Sprite oldMan = MapScene.findBgObject(1);
        assertNotNull(oldMan);
        assertEquals("he turns right, to the player", 3, oldMan.getDirection());
        assertNotNull("his look icon", oldMan.sprite);
        assertNotNull("his script waits for the dialog", BeginMidlet.dialogScript);
        // Phase is 0 while talking and 1 while the player walks, as the later check shows.
        assertEquals("the map takes no keys while talking", 0, MapScene.phase);
        assertTrue(text().startsWith("\u58a8#\u8a00\uff0c"));

        MapSteps.closeDialogs();
        assertFalse(MapSteps.talking());
        assertNull("the look icon is closed", oldMan.sprite);
        assertTrue("the player walks again", MapScene.phase == 1);
        // Bumping turned the player without moving it: still at x 5.
        assertEquals(5, MapScene.routeLeader.getTileX());
    }

    /** The dialog's text, its lines joined. */
    private static String text() {
        // Read by reflection from a static field, so renaming DialogBox.pages breaks this helper.
        String[] pages = (String[]) SaveSteps.getStatic(DialogBox.class, "pages");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < pages.length; i++) {
            text.append(pages[i]);
        }
        return text.toString();
    }

    @Test
    public void moreThanTenColouredSpansFit() {
        // Boots the emulator without starting the MIDlet; only the dialog box is used.
        Emulator.boot();
        DialogBox box = new DialogBox();
        box.setLayout(0, 0, 60);
        StringBuffer text = new StringBuffer();
        // Eleven spans, one more than ten; the tags are dropped and each x keeps its trailing
        // space.
        for (int i = 0; i < 11; i++) {
            text.append("<red>x</red> ");
        }
        box.setText(text.toString());
        assertEquals("x x x x x x x x x x x ", text());
    }
}
