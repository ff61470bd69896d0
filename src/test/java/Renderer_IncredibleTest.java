/*
 * Starts one sketch for the whole class and resets only its camera before each test, then checks
 * walking, turning, the 3D transform and what gets drawn. The helpers wait on the sketch's frame
 * counter, so posted events and edits have been applied before anything is read. Pixel reads pause
 * the draw loop first. Shapes added to the shared world list are taken out again, because every
 * test sees that list.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the sketch in a real window (under xvfb-run where there is no display) and steers it with
// the events Processing hands to it.
public class Renderer_IncredibleTest {

    /**
     * Shared by all tests; the sketch keeps running between them, so any change other than the
     * camera carries over.
     */
    static Renderer_Incredible sketch;

    @BeforeAll
    static void start() {
        sketch = new Renderer_Incredible();
        PApplet.runSketch(new String[]{"Renderer_Incredible"}, sketch);
        frames(2);
    }

    @BeforeEach
    void home() {
        // Camera is an inner class, so it is built through the sketch instance; every test
        // therefore starts from the heading and position the walk checks measure from.
        sketch.camera = sketch.new Camera();
    }

    /**
     * Polls every 10 ms until n more frames have been drawn, and fails once 20 seconds pass
     * without them.
     */
    static void frames(int n) {
        int end = sketch.frameCount + n;
        long deadline = System.currentTimeMillis() + 20000;
        while (sketch.frameCount < end) {
            assertTrue(System.currentTimeMillis() < deadline, "the sketch stopped drawing");
            pause(10);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // The picture of the next frame, read while the sketch is held still
    static int[] picture() {
        // The two frames let earlier events take effect; noLoop plus the 300 ms pause lets any
        // frame in progress finish, so the buffer is not read mid-draw.
        frames(2);
        sketch.noLoop();
        pause(300);
        sketch.loadPixels();
        // Copied so the snapshot stays fixed once drawing resumes.
        int[] pixels = sketch.pixels.clone();
        sketch.loop();
        return pixels;
    }

    static int at(int[] pixels, int x, int y) {
        // Pixels are stored row by row at width Set.sizeX, so (10, 1000) reads index 1000 * sizeX
        // + 10.
        return pixels[y * Renderer_Incredible.Set.sizeX + x];
    }

    static void press(char key, int keyCode) {
        sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, keyCode, false));
        frames(2);
    }

    static void post(int action, int x, int y) {
        // Unlike mouse(), it does not wait for frames, so several events can queue between two
        // frames.
        sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
    }

    static void mouse(int action, int x, int y) {
        post(action, x, y);
        frames(2);
    }

    static void assertPos(float x, float y, float z) {
        assertEquals(x, sketch.camera.pos.x, 0.01);
        assertEquals(y, sketch.camera.pos.y, 0.01);
        assertEquals(z, sketch.camera.pos.z, 0.01);
    }

    @Test
    void startDrawsTheSevenShapesAndTheControlsLine() {
        assertEquals(7, Renderer_Incredible.Con.GroundTruthWorld.size());
        int[] pixels = picture();
        // The lower-left pixel shows the grey 200 background.
        assertEquals(sketch.color(200), at(pixels, 10, 1000));
        // x = -200 at z = 1 - (-1000) lands -200 * 500 / 1001 px from the centre (900, 540)
        assertEquals(sketch.color(255, 0, 0), at(pixels, 800, 540));
        assertEquals(sketch.color(0, 0, 0), at(pixels, 919, 559));
        assertEquals(sketch.color(255, 0, 255), at(pixels, 983, 582));
        assertEquals(sketch.color(255, 255, 255), at(pixels, 983, 623));
        boolean text = false;
        // Any pixel on row 15 that differs from the background counts as the controls text.
        for (int x = 20; x < 400; x++) {
            text |= at(pixels, x, 15) != sketch.color(200);
        }
        assertTrue(text, "no controls line");
        assertEquals(new PVector(-200, 0, 1), Renderer_Incredible.Con.GroundTruthWorld.get(0).Points[0]);
    }

    @Test
    void walkKeysMoveAlongTheHeading() {
        // Each key press moves 30 units; at heading a = 0, w moves along +z and d along +x, and at
        // a = HALF_PI w moves along +x.
        press('w', 87);
        assertPos(0, 0, -970);
        press('s', 83);
        assertPos(0, 0, -1000);
        press('d', 68);
        assertPos(30, 0, -1000);
        press('a', 65);
        assertPos(0, 0, -1000);
        sketch.camera.a = PApplet.HALF_PI;
        press('w', 87);
        assertPos(30, 0, -1000);
    }

    @Test
    void spaceRisesShiftSinksOtherKeysStay() {
        press(' ', 32);
        assertPos(0, -30, -1000);
        press((char) PApplet.CODED, PApplet.SHIFT);
        assertPos(0, 0, -1000);
        press('q', 81);
        assertPos(0, 0, -1000);
    }

    @Test
    void draggingTurnsTheCamera() {
        // A 200 px drag right gives a = 0.1 and a 50 px drag up gives b = 0.025, so both turn
        // 0.0005 rad per pixel.
        mouse(MouseEvent.PRESS, 100, 100);
        mouse(MouseEvent.DRAG, 300, 50);
        mouse(MouseEvent.RELEASE, 300, 50);
        assertEquals(0.1f, sketch.camera.a, 1e-6);
        assertEquals(0.025f, sketch.camera.b, 1e-6);
        // Several drag events between two frames turn by the whole drag, once
        sketch.camera = sketch.new Camera();
        sketch.noLoop();
        pause(300);
        // Queued while drawing is paused; the two drags add up to 200 px, and a = 0.1 shows the
        // total is applied only once.
        post(MouseEvent.PRESS, 300, 50);
        post(MouseEvent.DRAG, 400, 50);
        post(MouseEvent.DRAG, 500, 50);
        post(MouseEvent.RELEASE, 500, 50);
        sketch.loop();
        assertEquals(0.1f, sketch.camera.a, 1e-6);
    }

    @Test
    void transformTurnsByAThenB() {
        // The turn by a carries x onto z, the turn by b carries z onto y, so applying both sends x
        // to y.
        PVector v = sketch.Transform3D(new PVector(1, 0, 0), PApplet.HALF_PI, 0);
        assertEquals(0, v.dist(new PVector(0, 0, 1)), 1e-6);
        v = sketch.Transform3D(new PVector(0, 0, 1), 0, PApplet.HALF_PI);
        assertEquals(0, v.dist(new PVector(0, 1, 0)), 1e-6);
        v = sketch.Transform3D(new PVector(1, 0, 0), PApplet.HALF_PI, PApplet.HALF_PI);
        assertEquals(0, v.dist(new PVector(0, 1, 0)), 1e-6);
    }

    @Test
    void edgesWithAnEndBehindTheCameraAreNotDrawn() {
        // Far to the side, so that only the added shape is in view
        sketch.camera.pos.x = 100000;
        // Seen from x = 100000, z = -1000, the first corner is 500 units ahead and 200 units left,
        // so it lands at 900 - 200 * 500 / 500 = 700. The last two corners are level with or
        // behind the camera, so no edge to them may reach below row 560.
        Renderer_Incredible.Shape shape = sketch.new Shape(new PVector(99800, 0, -500), new PVector(100200, 0, -500),
                new PVector(100000, 200, -1000), new PVector(100000, -200, -1100), sketch.color(255, 128, 0));
        Renderer_Incredible.Con.GroundTruthWorld.add(shape);
        try {
            int[] pixels = picture();
            assertEquals(shape.ShapeColor, at(pixels, 700, 540));
            for (int y = 560; y < Renderer_Incredible.Set.sizeY; y++) {
                for (int x = 0; x < Renderer_Incredible.Set.sizeX; x++) {
                    if (at(pixels, x, y) != sketch.color(200)) {
                        fail("drawn at " + x + ", " + y);
                    }
                }
            }
        } finally {
            // Done in finally so the shared list is back to seven shapes even if an assertion
            // fails.
            Renderer_Incredible.Con.GroundTruthWorld.remove(shape);
        }
    }
}
