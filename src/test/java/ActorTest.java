/*
 * Unit tests for Actor's movement, saved state, bounds, events, target seeking, thrown-object
 * landing, stepping and car collision. Private Actor methods are reached by reflection through
 * call. The actor helper gives each actor a 40-slot data array and an animation Sprite whose
 * frameCounts is empty. The map helper fills GameCanvas's map fields.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Actor's rules run without the device: actors are made with the plain constructor and the
 * statics they read (actor list, map, trig table) are laid out by hand.
 */
public class ActorTest {
    /**
     * Runs before every test, because these statics outlive a test: it clears the 8-slot actor
     * list, zeroes the cosine table, difficulty and map size, and puts in a fresh player.
     */
    @Before public void statics() {
        GameCanvas.actors = new Actor[8];
        GameCanvas.actorCount = 0;
        GameCanvas.cosineTable = new int[256];
        GameCanvas.difficulty = 0;
        GameCanvas.mapWidth = GameCanvas.mapHeight = 0;
        Actor.player = new Actor();
    }

    /**
     * Invokes the first declared Actor method that matches both name and argument count; overloads
     * of equal arity are not told apart. Reflection unboxes the boxed Integer arguments for int
     * parameters.
     */
    static Object call(Actor a, String name, Object... args) throws Exception {
        for (Method m : Actor.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(a, args);
            }
        }
        // Reached only when no declared method matches, so a renamed Actor method fails the test
        // with its name.
        throw new NoSuchMethodException(name);
    }

    static Actor actor(int kind) {
        Actor a = new Actor();
        a.kind = kind;
        a.data = new int[40];
        a.animation = new Sprite();
        a.animation.frameCounts = new short[0];
        return a;
    }

    /**
     * Appends in order after actorCount; more than 8 actors in one test overflows the array made
     * in statics.
     */
    static void add(Actor... list) {
        for (Actor a : list) {
            GameCanvas.actors[GameCanvas.actorCount++] = a;
        }
    }

    /** Map of w x h tiles whose property is the byte itself. */
    static byte[] map(int w, int h) {
        // Identity tables: tile byte b gets frame b and property b, so a test writes a tile
        // property straight into the returned bytes.
        GameCanvas.mapWidth = w;
        GameCanvas.mapHeight = h;
        GameCanvas.mapData = new byte[w * h];
        GameCanvas.tileFrames = new short[256];
        GameCanvas.tileProperties = new byte[256];
        for (int i = 0; i < 256; i++) {
            GameCanvas.tileFrames[i] = (short) i;
            GameCanvas.tileProperties[i] = (byte) i;
        }
        return GameCanvas.mapData;
    }

    /**
     * Headings 1, 7, 9 and 15 sit on both sides of the vertical axis; each must move the same 200
     * units for velY 256.
     */
    @Test public void offAxisHeadingsDoubleTheirSmallComponentOnBothSides() throws Exception {
        int[] moved = new int[16];
        for (int dir : new int[] {1, 7, 9, 15}) {
            Actor a = actor(100);
            a.dir = dir;
            a.velY = 256;
            call(a, "applyVelocity");
            moved[dir] = a.posY;
        }
        assertEquals(200, moved[1]);
        assertEquals(moved[1], moved[7]);
        assertEquals(moved[1], moved[9]);
        assertEquals(moved[1], moved[15]);
    }

    @Test public void aRestoredActorGetsItsSavedHeadingBack() {
        Actor a = actor(100);
        a.dir = 5;
        a.trackDirection = 2;
        int[] saved = a.saveState();
        a.dir = 0;
        a.restoreState(saved);
        assertEquals(5, a.dir);
    }

    @Test public void boundsOfAFlaggedActorWithoutAnimationStayAsTheyAre() throws Exception {
        Actor a = new Actor();
        a.flags = 0x400000;
        assertArrayEquals(new int[4], (int[]) call(a, "getBounds"));
    }

    @Test public void aSwitchAtRestRunsItsLinkedCommand() {
        Actor lever = actor(1044);
        // data[2] holds the command the lever runs; the linked actor's groupId of 150 is what that
        // command reaches.
        lever.data[2] = 150;
        Actor linked = actor(17421);
        linked.groupId = 150;
        linked.health = 5;
        add(lever, linked);
        lever.handleEvent(1);
        assertEquals("command 150 sends event 0 to group 150", 0, linked.health);
    }

    @Test public void aShotWithoutParentSeeksTargetsAtHigherDifficulty() throws Exception {
        Actor.player.kind = 18954;
        GameCanvas.difficulty = 1;
        map(4, 4);
        Actor shot = actor(7);
        shot.data[4] = 1;
        add(shot, actor(19211));
        call(shot, "seekTarget", 0, 2 << 12);
        assertEquals("nothing in reach: the shot flies on", 0, shot.flags & 0x80000);
    }

    /** A thrown object moving 8 units left a tick lands on a kind-1050 box below it. */
    @Test public void aSlowShotLandsOnABox() throws Exception {
        map(16, 16);
        Actor shot = actor(28);
        shot.animation = null;
        // 8 << 12 = 32768, so the expected posY below is 32768 + 1000 - 1500 = 32268.
        shot.posX = shot.posY = 8 << 12;
        shot.data[0] = -8;
        shot.data[1] = 1000;
        shot.bounds = new int[] {32000, 33000, 33500, 34500};
        Actor box = actor(1050);
        box.animation = null;
        box.bounds = new int[] {20000, 33000, 45000, 36000};
        add(shot, box);
        call(shot, "updateGrenade");
        assertEquals("bounces up off the box", -330, shot.data[1]);
        assertEquals((8 << 12) + 1000 - 1500, shot.posY);
    }

    @Test public void aStepIsSoughtOnTheSideTheActorFaces() throws Exception {
        byte[] m = map(8, 8);
        // A ledge in columns 3 and 4, rows 2 and 3, the side the actor faces (bit 0 clear).
        m[3 + 3 * 8] = 8;
        m[3 + 2 * 8] = m[4 + 3 * 8] = m[4 + 2 * 8] = 6;
        Actor a = actor(18954);
        a.data[22] = 1;
        a.posX = 3 << 12;
        a.posY = 5 << 12;
        call(a, "updateGroundMotion", 108);
        assertEquals("facing right, steps two columns right", 5 << 12, a.posX);
        // The 256 is added before comparing with 7 << 12 = 28672, so posY must end at 28416.
        assertEquals(7 << 12, a.posY + 256);
    }

    /** A car's probe rects against a small box 30 px to its right, within the distance check. */
    @Test public void aCarIsTestedAgainstTheOtherActorsBox() throws Exception {
        Actor car = actor(100);
        // Positions and sizes are in 1/256 px: 100 << 8 = 25600.
        car.posX = car.posY = 100 << 8;
        car.bodyLength = car.boundsWidth = car.boundsHeight = 40 << 8;
        car.bodyWidth = 10 << 8;
        car.speed = 1;
        car.bounds = new int[] {80 << 8, 80 << 8, 140 << 8, 120 << 8};
        // Builds the car's probe rects from the body sizes and speed set above, before either
        // collidesWith call.
        car.layOutProbeRects();
        Actor box = actor(17);
        box.posX = 130 << 8;
        box.posY = 100 << 8;
        box.bodyLength = box.boundsWidth = box.boundsHeight = 40 << 8;
        // At 130 px (33280) the box gives no hit; moved to 103 px (26368) it must collide.
        assertEquals(false, call(car, "collidesWith", box, false));
        box.posX = 103 << 8;
        assertEquals(true, call(car, "collidesWith", box, false));
    }
}
