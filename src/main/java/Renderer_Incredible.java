import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class Renderer_Incredible extends PApplet {

    public static class Con {
        public static ArrayList<Shape> GroundTruthWorld = new ArrayList<>();
        public static int prevmouseX = 0;
        public static int prevmouseY = 0;
    }

    public static class Set {
        public static float FocalLength = 500;
        public static int sizeX = 1800;
        public static int sizeY = 1080;
        public static int StepSize = 30;
    }

    Camera camera = new Camera();

    class Camera {
        PVector pos = new PVector(0, 0, 0);
        float a = 0;
        float b = 0;

        float Sizex = Set.sizeX;
        float Sizey = Set.sizeY;

        public Camera() {
            Sizex = Set.sizeX;
            Sizey = Set.sizeY;
            a = 0; // rotation angle a
            // With the camera at z = -1000, every shape set up in setup() ends up at positive z
            // after subtracting the camera position, so it passes the z > 0 check.
            pos.z = -1000; // Not positive Z to display the camera in a good angle
        }
    }

    class Shape {
        PVector[] Points = new PVector[4];
        int ShapeColor;

        public Shape() {
            for (int i = 0; i < 4; i++) {
                Points[i] = new PVector(0, 0, 0);
            }
        }

        /**
         * The points are copied so that later changes, such as MoveSelf or the subtraction in
         * DrawShape, never touch the caller's vectors.
         */
        public Shape(PVector p1, PVector p2, PVector p3, PVector p4, int shapeColor) {
            Points[0] = p1.copy();
            Points[1] = p2.copy();
            Points[2] = p3.copy();
            Points[3] = p4.copy();
            ShapeColor = shapeColor;
        }

        // Copies the shape into a completely independent copy, without reference to the original
        public Shape copy() {
            return new Shape(Points[0].copy(), Points[1].copy(), Points[2].copy(), Points[3].copy(), ShapeColor);
        }

        public void MoveSelf(PVector Movement) {
            for (int i = 0; i < 4; i++) {
                Points[i].add(Movement);
            }
        }
    }

    public void DrawScreen(Camera cam, ArrayList<Shape> world) {
        // Moves the origin to the screen centre so projected (0, 0) lands mid-window.
        translate(Set.sizeX / 2, Set.sizeY / 2);
        background(200);
        for (Shape shape : world) {
            DrawShape(shape, cam);
        }
    }

    // a forms the XZ-plane, while b forms the YZ plane
    public PVector Transform3D(PVector StartVector, float a, float b) {
        // TODO: Optimize Transformation calculations, dont recalculate, when a and b stay the same

        // Rotate the vector around the y-axis, at given a
        float newX = -sin(a) * StartVector.z + cos(a) * StartVector.x;
        // Rotation about the y axis leaves y unchanged. The next step rotates about the x axis by
        // b.
        float newY = StartVector.y;
        float newZ = cos(a) * StartVector.z + sin(a) * StartVector.x;

        // Then treat a as the new y, and b as z, thus rotating the vector as if a was on the XY-plane and b on the Z-plane
        float FinalX = newX;
        float FinalY = cos(b) * newY + sin(b) * newZ;
        float FinalZ = -sin(b) * newY + cos(b) * newZ;

        return new PVector(FinalX, FinalY, FinalZ);
    }

    public void DrawShape(Shape shape, Camera cam) {

        // First we subtract the camera position to treat the camera as the
        // origin of the world. Then we transform all the points, so that we can draw lines between them,
        // after the conversion
        // Still all points are still in 3D
        for (int i = 0; i < 4; i++) {
            // This mutates the passed shape in place, so callers must hand in a copy (see
            // CopyWorld) or the ground-truth world drifts every frame.
            shape.Points[i].sub(cam.pos);
            shape.Points[i] = Transform3D(shape.Points[i], cam.a, cam.b);
        }

        for (int i = 0; i < 4; i++) {
            // Starting j at i + 1 draws each of the 6 point pairs once.
            for (int j = i + 1; j < 4; j++) {

                // An edge is drawn only when both ends lie in front of the camera; this also
                // avoids dividing by zero or a negative z when projecting.
                if (shape.Points[i].z > 0 && shape.Points[j].z > 0) {
                    stroke(shape.ShapeColor);
                    strokeWeight(5);
                    // Perspective projection: x / (z / FocalLength) equals x * FocalLength / z.
                    // For example, x = 100 at z = 1000 with FocalLength 500 lands 50 px from the
                    // screen centre.
                    point(shape.Points[i].x / (shape.Points[i].z / Set.FocalLength), shape.Points[i].y / (shape.Points[i].z / Set.FocalLength));
                    point(shape.Points[j].x / (shape.Points[j].z / Set.FocalLength), shape.Points[j].y / (shape.Points[j].z / Set.FocalLength));

                    strokeWeight(1);
                    line(shape.Points[i].x / (shape.Points[i].z / Set.FocalLength), shape.Points[i].y / (shape.Points[i].z / Set.FocalLength),
                            shape.Points[j].x / (shape.Points[j].z / Set.FocalLength), shape.Points[j].y / (shape.Points[j].z / Set.FocalLength));
                }
            }
        }
    }

    public ArrayList<Shape> CopyWorld(ArrayList<Shape> world) {
        ArrayList<Shape> newWorld = new ArrayList<>();
        for (Shape oldShape : world) {
            Shape newShape = oldShape.copy();
            newWorld.add(newShape);
        }
        return newWorld;
    }

    public void settings() {
        size(Set.sizeX, Set.sizeY);
    }

    public void setup() {
        Con.GroundTruthWorld.add(new Shape(new PVector(-200, 0, 1),
                new PVector(-200, 0, 1),
                new PVector(200, 0, 1),
                new PVector(100, 0, 1),
                color(255, 0, 0)));

        Con.GroundTruthWorld.add(new Shape(new PVector(40, 40, 40),
                new PVector(100, 50, 30),
                new PVector(-30, 20, 60),
                new PVector(20, 100, 50),
                color(0, 0, 0)));

        Con.GroundTruthWorld.add(new Shape(new PVector(100, 100, 100),
                new PVector(200, 100, 100),
                new PVector(100, 200, 100),
                new PVector(100, 100, 200),
                color(0, 0, 255)));

        Con.GroundTruthWorld.add(new Shape(new PVector(100, 200, 200),
                new PVector(100, 100, 200),
                new PVector(200, 200, 200),
                new PVector(100, 200, 100),
                color(0, 255, 0)));

        Con.GroundTruthWorld.add(new Shape(new PVector(200, 200, 200),
                new PVector(200, 100, 100),
                new PVector(100, 100, 200),
                new PVector(200, 100, 200),
                color(0, 255, 255)));

        Con.GroundTruthWorld.add(new Shape(new PVector(200, 200, 200),
                new PVector(200, 100, 100),
                new PVector(100, 100, 200),
                new PVector(200, 100, 200),
                color(255, 0, 255)));

        Con.GroundTruthWorld.add(new Shape(new PVector(200, 200, 200),
                new PVector(200, 200, 100),
                new PVector(100, 200, 100),
                new PVector(200, 100, 100),
                color(255, 255, 255)));

        // This also draws on a copy, so GroundTruthWorld keeps its original coordinates.
        DrawScreen(camera, CopyWorld(Con.GroundTruthWorld));

        // Set how ofter draw() is called
        frameRate(10);
    }

    public void draw() {

        // Note: If this was not to be a demo but actual use, only copy sections of the world,
        // that are close to the "player"
        // Even further sections, that are greate than a certain distance away, should be set to
        // placeholders, or simply ignored
        DrawScreen(camera, CopyWorld(Con.GroundTruthWorld));

        Con.GroundTruthWorld.get(0).MoveSelf(new PVector(0f, 0f, 0f));

        // Update prevMouse values for next draw cycle
        Con.prevmouseX = mouseX;
        Con.prevmouseY = mouseY;

        pushMatrix();
        textSize(20);
        // Offsets are negative because the origin was moved to the screen centre in DrawScreen.
        text("Controls: WASD for Movement, Shift/Space for down/up, Drag with mouse to look around", (-Set.sizeX / 2) + 20, (-Set.sizeY / 2) + 20);
        popMatrix();
    }

    //--------------Controls---------------
    public void keyPressed() {
        // TODO: Rotate movement direction in order to rotate around all three axis

        switch (key) {
            case 'w':
                // Uses -camera.a to turn the view rotation back into world space. With b = 0,
                // W/S/A/D keep the camera at the same height whatever the pitch.
                camera.pos.add(Transform3D(new PVector(0, 0, Set.StepSize), -camera.a, 0));
                break;
            case 's':
                camera.pos.add(Transform3D(new PVector(0, 0, -Set.StepSize), -camera.a, 0));
                break;
            case ' ':
                // Processing's y axis points down, so moving up lowers y.
                camera.pos.y -= Set.StepSize;
                break;
            case 'd':
                camera.pos.add(Transform3D(new PVector(Set.StepSize, 0, 0), -camera.a, 0));
                break;
            case 'a':
                camera.pos.add(Transform3D(new PVector(-Set.StepSize, 0, 0), -camera.a, 0));
                break;
        }
        // Non-Character keys
        switch (keyCode) {
            case SHIFT:
                camera.pos.y += Set.StepSize;
                break;
        }

    }

    public void mouseDragged() {

        if (mousePressed) {
            // The delta is measured against the mouse position of the last drag event, or the one
            // stored at the end of the last draw(). For example, a 200 px drag turns by 0.1 rad.
            camera.a += parseFloat(mouseX - Con.prevmouseX) / 2000; // 2000 sets sensitivity. The more, the less sensitive
            camera.b -= parseFloat(mouseY - Con.prevmouseY) / 2000; // Minus, to make camera and mouse move in the same direction
            Con.prevmouseX = mouseX;
            Con.prevmouseY = mouseY;
        }
    }

    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[]{"Renderer_Incredible"};
        // PApplet.main needs the sketch class name first, so any extra arguments are appended
        // after it.
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
