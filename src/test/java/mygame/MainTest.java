/*
 * Starts Main on jME's headless context and lets its physics settle for 2.5 seconds. Each test
 * then calls onAction directly with a mapping name, on the game's thread. It then checks the wheel
 * settings that follow at once and the car's velocity after real time has passed. All game state
 * is read through onGame, which queues a task on the game thread and waits for it.
 */
package mygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bulletphysics.dynamics.vehicle.WheelInfo;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.bullet.control.VehicleControl;
import com.jme3.font.BitmapText;
import com.jme3.math.Matrix3f;
import com.jme3.math.Vector3f;
import com.jme3.system.JmeContext;
import com.jme3.ui.Picture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Main on jME's headless context, driven through Main.onAction with its mapping names on the game's thread. */
public class MainTest {

    private Main app;
    private VehicleControl car;

    @Before
    public void startAndSettle() throws Exception {
        app = new Main();
        // start returns before the game is initialized. The first onGame call waits until the
        // update loop runs.
        app.start(JmeContext.Type.Headless);
        car = onGame(() -> app.getRootNode().getChild("HummerBody").getControl(VehicleControl.class));
        // Physics runs in real time here, so this sleep is what lets the car drop onto its wheels
        // and the brick fall.
        Thread.sleep(2500);
    }

    @After
    public void stop() {
        // Passing true waits for the game thread to end before the next test starts a new Main.
        app.stop(true);
    }

    private <T> T onGame(Callable<T> task) throws Exception {
        return app.enqueue(task).get(30, TimeUnit.SECONDS);
    }

    private void key(String name, boolean pressed) throws Exception {
        onGame(() -> {
            // 0.016 stands for one frame at about 60 frames per second. The lambda returns true
            // only because a Callable must return a value.
            app.onAction(name, pressed, 0.016f);
            return true;
        });
    }

    private Vector3f velocity() throws Exception {
        return onGame(() -> car.getLinearVelocity());
    }

    @Test
    public void gameStartsWithHudFloorCarAndFallingBrick() throws Exception {
        // Six Picture children are expected on the GUI node alongside the HUD text.
        assertEquals(6, onGame(() -> app.getGuiNode().getChildren().stream()
                .filter(child -> child instanceof Picture).count()).intValue());
        BitmapText hud = (BitmapText) onGame(() -> app.getGuiNode().getChildren().stream()
                .filter(child -> child instanceof BitmapText).findFirst().get());
        assertEquals("Battle car", hud.getText());
        RigidBodyControl floor = onGame(() -> app.getRootNode().getChild("TestFloor").getControl(RigidBodyControl.class));
        assertEquals(0f, floor.getMass(), 0f);
        assertNotNull(app.getRootNode().getChild("HummerBody").getControl(com.jme3.input.ChaseCamera.class));
        assertEquals(4, car.getNumWheels());
        // At rest on its wheels: the body (0.4 below its centre) stays clear of the floor at y 0.
        float carY = onGame(() -> car.getPhysicsLocation().y);
        assertTrue("the car rests on its wheels: " + carY, carY > 0.5f && carY < 1f);
        // The 1 m/s tolerance allows for the small rocking left after settling.
        assertEquals(0f, velocity().length(), 1f);
        float brickY = onGame(() -> app.getRootNode().getChild("brick").getWorldTranslation().y);
        assertTrue("the brick fell from y 10: " + brickY, brickY < 9f);
    }

    @Test
    public void arrowKeysDriveReverseAndSteerAndSpaceBrakes() throws Exception {
        WheelInfo front = car.getWheel(0).getWheelInfo();
        // Steering tracks both keys together. Left alone gives +0.4 and both held give 0.
        // Releasing Left then leaves Right's -0.4.
        key("Lefts", true);
        // key waits for its task, so the wheel already holds the new value here.
        assertEquals(0.4f, front.steering, 1e-5f);
        key("Rights", true);
        assertEquals(0f, front.steering, 1e-5f);
        key("Lefts", false);
        assertEquals(-0.4f, front.steering, 1e-5f);
        key("Rights", false);
        assertEquals(0f, front.steering, 1e-5f);

        key("Ups", true);
        assertEquals(1100f, front.engineForce, 0f);
        Thread.sleep(1000);
        // A second of full engine force should build more than 1 m/s along +x.
        assertTrue("Up drives along +x: " + velocity(), velocity().x > 1f);
        key("Ups", false);
        key("Space", true);
        // Space sets a brake of 40, and releasing it returns the brake to 0.
        assertEquals(40f, front.brake, 0f);
        key("Space", false);
        assertEquals(0f, front.brake, 0f);

        key("Downs", true);
        assertEquals(-1200f, front.engineForce, 0f);
        // The longer wait gives the reverse force time to undo the forward motion left from the
        // earlier drive.
        Thread.sleep(2500);
        assertTrue("Down reverses along -x: " + velocity(), velocity().x < -1f);
        key("Downs", false);
        assertEquals(0f, front.engineForce, 0f);
    }

    @Test
    public void enterResetsAndZJumps() throws Exception {
        key("Ups", true);
        Thread.sleep(1000);
        key("Ups", false);
        Vector3f moving = velocity();
        // Both locations are read in one game-thread task, so no physics step falls between them.
        Object[] after = onGame(() -> {
            Vector3f location = car.getPhysicsLocation();
            app.onAction("Reset", true, 0.016f);
            return new Object[] {location, car.getPhysicsLocation(), car.getPhysicsRotationMatrix(),
                    car.getLinearVelocity(), car.getAngularVelocity()};
        });
        assertTrue("the car was moving: " + moving, moving.length() > 1f);
        // Reset keeps the car's position but raises it by 0.5. It also clears its rotation and
        // both velocities.
        assertEquals(((Vector3f) after[0]).add(0, 0.5f, 0), after[1]);
        assertEquals(Matrix3f.IDENTITY, after[2]);
        assertEquals(Vector3f.ZERO, after[3]);
        assertEquals(Vector3f.ZERO, after[4]);

        float upward = onGame(() -> {
            float still = car.getLinearVelocity().y;
            app.onAction("Jump", true, 0.016f);
            return car.getLinearVelocity().y - still;
        });
        // An upward impulse of 5000 on a body of mass 300 changes its vertical speed by 5000 / 300
        // ≈ 16.667 m/s.
        assertEquals(5000f / 300f, upward, 1e-3f);
    }
}
