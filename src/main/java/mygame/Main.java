/*
 * A car game built on jMonkeyEngine and its Bullet physics: a vehicle drives over a loaded scene
 * and is steered by keyboard mappings or by on-screen touch buttons. simpleInitApp must run first,
 * because it builds carControl, which onAction, onTouch and simpleUpdate all use. It registers the
 * input mappings, draws the HUD pictures, loads the scene, builds the static floor and the
 * four-wheeled vehicle, and drops a test box. Both input handlers share steeringValue and
 * accelerationValue: a press adds a delta and the matching release subtracts it, and the new total
 * is passed to the vehicle each time. simpleUpdate then limits the camera height relative to the
 * car on every frame.
 */
package mygame;

import com.jme3.app.SimpleApplication;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.bullet.control.VehicleControl;
import com.jme3.bullet.util.CollisionShapeFactory;
import com.jme3.font.BitmapText;
import com.jme3.input.ChaseCamera;
import com.jme3.input.KeyInput;
import com.jme3.input.TouchInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.TouchListener;
import com.jme3.input.controls.TouchTrigger;
import com.jme3.input.event.TouchEvent;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Matrix3f;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.scene.CameraNode;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.ui.Picture;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers itself as the listener for both the key actions (onAction) and the touch events
 * (onTouch).
 */
public class Main extends SimpleApplication implements ActionListener,TouchListener  {
    
    /**
     * Used only by onTouch, to log arrow presses, slides and releases.
     */
    private static final Logger logger = Logger.getLogger(Main.class.getName());

    private BulletAppState bulletAppState;
    private Spatial scene;
    private VehicleControl carControl;
    /**
     * Running sum of steering deltas. Holding only Left gives 0.4; holding Left and Right together
     * gives 0.0, so the wheels point straight.
     */
    private float steeringValue = 0.0f;
    /**
     * Running sum of engine force. Up adds 1100 and Down subtracts 1200, so holding both gives
     * -100, a slight pull backward.
     */
    private float accelerationValue = 0.0f;
    /**
     * Touch-only flags for which arrow is held, so DOWN adds the steering once and UP removes it
     * once.
     */
    private boolean steerLeft = false, steerRight = false;
    private CameraNode camNode;
    private ChaseCamera chaseCam;
    /**
     * Touch-only flags for the B (forward) and A (backward) buttons; they keep a repeated DOWN
     * from adding the force twice.
     */
    private boolean isBButtonPressed = false;
    private boolean isAButtonPressed = false;
    /**
     * Each HUD picture uses this size, and so does each hit rectangle in onTouch, so changing it
     * moves the images and the touch areas together.
     */
    private float buttonWidth = 80.0f, buttonHeight = 60.0f;
    private BitmapText hudText;
    
    public static void main(String[] args){
        Main app = new Main();
        app.start();
    }

    @Override
    public void simpleInitApp() {
        this.setDisplayStatView(false);
        this.setDisplayFps(false);
        settings.setTitle("Battle Car");
        
        inputManager.addMapping("Lefts", new KeyTrigger(KeyInput.KEY_LEFT));
        inputManager.addMapping("Rights", new KeyTrigger(KeyInput.KEY_RIGHT));
        inputManager.addMapping("Ups", new KeyTrigger(KeyInput.KEY_UP));
        inputManager.addMapping("Downs", new KeyTrigger(KeyInput.KEY_DOWN));
        inputManager.addMapping("Space", new KeyTrigger(KeyInput.KEY_SPACE));
        inputManager.addMapping("Reset", new KeyTrigger(KeyInput.KEY_RETURN));
        inputManager.addMapping("Jump", new KeyTrigger(KeyInput.KEY_Z));
        // TouchInput.ALL sends every touch event to onTouch; the key mapping names above must
        // match the strings compared in onAction.
        inputManager.addMapping("Touch", new TouchTrigger(TouchInput.ALL));
        inputManager.addListener(this, "Lefts");
        inputManager.addListener(this, "Rights");
        inputManager.addListener(this, "Ups");
        inputManager.addListener(this, "Downs");
        inputManager.addListener(this, "Space");
        inputManager.addListener(this, "Reset");
        inputManager.addListener(this, "Jump");
        inputManager.addListener(this, "Touch");
        
        // Left arrow
        Picture leftArrowHUD = new Picture("Left Arrow HUD");
        // The last argument asks for the image's alpha channel to be used.
        leftArrowHUD.setImage(assetManager, "Textures/gamepadHUDButtons/leftArrow.png", true);
        leftArrowHUD.setWidth(buttonWidth);
        leftArrowHUD.setHeight(buttonHeight);
        // GUI coordinates start at the bottom-left corner, so this arrow covers x 0..80 and y
        // 0..60, the same rectangle onTouch tests for the left arrow.
        leftArrowHUD.setPosition(0, 0);
        guiNode.attachChild(leftArrowHUD);
        
        // Right arrow
        Picture rightArrowHUD = new Picture("Right Arrow HUD");
        rightArrowHUD.setImage(assetManager, "Textures/gamepadHUDButtons/rightArrow.png", true);
        rightArrowHUD.setWidth(buttonWidth);
        rightArrowHUD.setHeight(buttonHeight);
        // Placed one button width to the right, covering x 80..160.
        rightArrowHUD.setPosition(buttonWidth, 0);
        guiNode.attachChild(rightArrowHUD);
        
        //B button
        Picture BButtonHUD = new Picture("B Button HUD");
        BButtonHUD.setImage(assetManager, "Textures/gamepadHUDButtons/BButton.png", true);
        BButtonHUD.setWidth(buttonWidth);
        BButtonHUD.setHeight(buttonHeight);
        // Flush with the right edge: on an 800-pixel-wide screen it spans x 720..800.
        BButtonHUD.setPosition(settings.getWidth()-buttonWidth, 0);
        guiNode.attachChild(BButtonHUD);
        
        //A button
        Picture AButtonHUD = new Picture("A Button HUD");
        AButtonHUD.setImage(assetManager, "Textures/gamepadHUDButtons/AButton.png", true);
        AButtonHUD.setWidth(buttonWidth);
        AButtonHUD.setHeight(buttonHeight);
        // Directly left of B: x 640..720 on an 800-pixel-wide screen.
        AButtonHUD.setPosition(settings.getWidth()-2*buttonWidth, 0);
        guiNode.attachChild(AButtonHUD);        
        
        //D button
        Picture DButtonHUD = new Picture("D Button HUD");
        DButtonHUD.setImage(assetManager, "Textures/gamepadHUDButtons/DButton.png", true);
        DButtonHUD.setWidth(buttonWidth);
        DButtonHUD.setHeight(buttonHeight);
        // D and C form a second row above B and A, at y 60..120.
        DButtonHUD.setPosition(settings.getWidth()-buttonWidth, buttonHeight);
        guiNode.attachChild(DButtonHUD);
        
        //C button
        Picture CButtonHUD = new Picture("C Button HUD");
        CButtonHUD.setImage(assetManager, "Textures/gamepadHUDButtons/CButton.png", true);
        CButtonHUD.setWidth(buttonWidth);
        CButtonHUD.setHeight(buttonHeight);
        CButtonHUD.setPosition(settings.getWidth()-2*buttonWidth, buttonHeight);
        guiNode.attachChild(CButtonHUD);        
        
        // Hud Text
        hudText = new BitmapText(guiFont, false);
        hudText.setSize(guiFont.getCharSet().getRenderedSize());
        hudText.setColor(ColorRGBA.Blue);
        hudText.setText("Battle car");
        // Setting y to the line height keeps the whole line of text just above the bottom edge,
        // starting 300 pixels from the left.
        hudText.setLocalTranslation(300, hudText.getLineHeight(), 0);
        guiNode.attachChild(hudText);

        // Touch input is also reported as simulated mouse input.
        inputManager.setSimulateMouse(true);
        bulletAppState = new BulletAppState();
        // In PARALLEL mode the physics step runs on its own thread, alongside the render loop.
        bulletAppState.setThreadingType(BulletAppState.ThreadingType.PARALLEL);
        stateManager.attach(bulletAppState);

        // The scene must contain the nodes found by name below: HummerBody with a child Model,
        // TestFloor and the four wheel nodes.
        scene = assetManager.loadModel("Scenes/gameScene.j3o");
        rootNode.attachChild(scene);
        viewPort.setBackgroundColor(ColorRGBA.Blue);
        
        // Chase Camera
        this.chaseCam = new ChaseCamera(cam, rootNode.getChild("HummerBody"), inputManager);
        this.chaseCam.setMinDistance(9.0f);
        this.chaseCam.setDefaultDistance(10.0f);
        this.chaseCam.setMaxDistance(15.0f);
        this.chaseCam.setLookAtOffset(new Vector3f(0, 2, 0));
        this.chaseCam.setSmoothMotion(true);
        this.chaseCam.setTrailingEnabled(true);
        this.chaseCam.setTrailingSensitivity(6.0f);
        
        //physics floor
        CollisionShape floorShape = CollisionShapeFactory.createMeshShape(rootNode.getChild("TestFloor"));
        RigidBodyControl floorRigidBodyControl = new RigidBodyControl(floorShape, 0);
        rootNode.getChild("TestFloor").addControl(floorRigidBodyControl);
        bulletAppState.getPhysicsSpace().add(rootNode.getChild("TestFloor"));
        
        float wheelAxisHeight = 0.0f; // set the wheel axies height : define wheels positions
        float wheelRadius = 0.52f;
        
        // car body mesh
        CollisionShape hummerBodyHull = CollisionShapeFactory.createDynamicMeshShape(((Node) rootNode.getChild("HummerBody")).getChild("Model"));
        // Mass 300 here; setMass below sets the same value again.
        carControl = new VehicleControl(hummerBodyHull, 300.0f);
        rootNode.getChild("HummerBody").addControl(carControl);
        
        //Camera
        Vector3f camLoc = cam.getLocation();
        // Shifts the camera down by the car's height and 15 units along x and z. For example, a
        // camera at (0, 0, 10) with the car at y = 2 moves to (15, -2, 25).
        camLoc.y -= carControl.getPhysicsLocation().y;
        camLoc.x += 15.0f;
        camLoc.z += 15.0f;
        cam.setLocation(camLoc);

        bulletAppState.getPhysicsSpace().add(rootNode.getChild("HummerBody"));
        
        // Suspension rays point straight down, and the wheels spin about the -x axis.
        Vector3f wheelDirection = new Vector3f(0.0f, -1.0f, 0.0f);
        Vector3f wheelAxle = new Vector3f(-1.0f, 0.0f, 0.0f);

        // wheel1
        Spatial wheelNode = rootNode.getChild("HummerWheelFrontRight");
        // The order of the addWheel calls fixes the wheel indices used below: 0 front right, 1
        // front left, 2 rear right, 3 rear left. Right wheels shift 0.1 toward -x and left
        // wheels toward +x. Only the two front wheels steer. Every wheel has a rest length of 0.12
        // and a radius of 0.52.
        carControl.addWheel(wheelNode, wheelNode.getLocalTranslation().add(new Vector3f(-0.1f, wheelAxisHeight, 0.0f)),
                wheelDirection, wheelAxle, 0.12f, wheelRadius, true);
        
        // wheel2
        wheelNode = rootNode.getChild("HummerWheelFrontLeft");
        carControl.addWheel(wheelNode, wheelNode.getLocalTranslation().add(new Vector3f(0.1f, wheelAxisHeight, 0.0f)),
                wheelDirection, wheelAxle, 0.12f, wheelRadius, true);
        
        // wheel3
        wheelNode = rootNode.getChild("HummerWheelNorthRight");
        carControl.addWheel(wheelNode, wheelNode.getLocalTranslation().add(new Vector3f(-0.1f, wheelAxisHeight, 0.0f)),
                wheelDirection, wheelAxle, 0.12f, wheelRadius, false);
        
        //wheel4
        wheelNode = rootNode.getChild("HummerWheelNorthLeft");
        carControl.addWheel(wheelNode, wheelNode.getLocalTranslation().add(new Vector3f(0.1f, wheelAxisHeight, 0.0f)),
                wheelDirection, wheelAxle, 0.12f,wheelRadius, false);

        // Columns (0,0,-1), (0,1,0), (1,0,0) make a 90 degree turn about the y axis: local x maps
        // to world -z and local z to world x. Reset in onAction restores the identity rotation
        // instead.
        Matrix3f carControlRot = new Matrix3f();
        carControlRot.setColumn(0, new Vector3f(0, 0, -1));
        carControlRot.setColumn(1, new Vector3f(0, 1, 0));
        carControlRot.setColumn(2, new Vector3f(1, 0, 0));
        carControl.setPhysicsRotation(carControlRot);

        // settings for the body of the car
        carControl.setMass(300.00f);

        // Applies only to this body and is much stronger than the usual -9.81, which keeps the car
        // pressed to the ground.
        Vector3f gravity = new Vector3f(0f, -35f, 0f);
        carControl.setGravity(gravity);

        // All four wheels, indices 0 to 3, get identical suspension limits, stiffness, compression
        // and damping.
        carControl.setMaxSuspensionForce(0, 90000f);
        carControl.setMaxSuspensionForce(1, 90000f);
        carControl.setMaxSuspensionForce(2, 90000f);
        carControl.setMaxSuspensionForce(3, 90000f);
        carControl.setSuspensionStiffness(0, 68.5f);
        carControl.setSuspensionStiffness(1, 68.5f);
        carControl.setSuspensionStiffness(2, 68.5f);
        carControl.setSuspensionStiffness(3, 68.5f);
        carControl.setSuspensionCompression(0, 7.5F);
        carControl.setSuspensionCompression(1, 7.5F);
        carControl.setSuspensionCompression(2, 7.5F);
        carControl.setSuspensionCompression(3, 7.5F);
        carControl.setSuspensionDamping(0, 70.1f);
        carControl.setSuspensionDamping(1, 70.1f);
        carControl.setSuspensionDamping(2, 70.1f);
        carControl.setSuspensionDamping(3, 70.1f);
        carControl.setAngularFactor(1.11f);
        // A roll influence of 1.0 on every wheel.
        carControl.setRollInfluence(0, 1.0f);
        carControl.setRollInfluence(1, 1.0f);
        carControl.setRollInfluence(2, 1.0f);
        carControl.setRollInfluence(3, 1.0f);

        // Friction of the car body itself; grip at each wheel is set separately through the
        // friction slip calls.
        carControl.setFriction(1.27f);
        // The front wheels (0, 1) get slightly more grip than the rear wheels (2, 3).
        carControl.setFrictionSlip(0, 1.26f);
        carControl.setFrictionSlip(1, 1.26f);
        carControl.setFrictionSlip(2, 1.24f);
        carControl.setFrictionSlip(3, 1.24f);
        
        
        
        /**
         * Here is a test of making box and laying it on scene
         */
        Box brick = new Box(Vector3f.ZERO, 5.48f, 5.24f, 5.12f);
        brick.scaleTextureCoordinates(new Vector2f(1f, .5f));
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Geometry brickGeometry = new Geometry("brick", brick);
        brickGeometry.setMaterial(mat);
        // Starting 10 units up, the box falls onto the scene once physics runs.
        brickGeometry.setLocalTranslation(new Vector3f(0, 10, 0));
        // With mass only, the control builds its collision shape from the geometry when it is
        // attached.
        brickGeometry.addControl(new RigidBodyControl(1.5f));
        brickGeometry.getControl(RigidBodyControl.class).setFriction(0.6f);
        rootNode.attachChild(brickGeometry);
        bulletAppState.getPhysicsSpace().add(brickGeometry);
    } // simple initApp

    @Override
    public void simpleUpdate(float tpf){
        // Keeps the base class's per-frame update running before the camera check.
        super.simpleUpdate(tpf);

        //if the distance between the bottom floor and the car in Y axis is less than the height of the camera
        if (carControl.getPhysicsLocation().y + 1 < cam.getLocation().y) {
            Vector3f camLoc = cam.getLocation();
            camLoc.y = carControl.getPhysicsLocation().y + 1.0f;
            cam.setLocation(camLoc);
        }
    }   

    @Override
    public void simpleRender(RenderManager rm){
    }

    /**
     * Keyboard handler: each key applies a delta on press and the opposite delta on release, so
     * the totals return to their earlier values once the key is let go.
     */
    @Override
    public void onAction(String name, boolean isPressed, float tpf) {

        if (name.equals("Lefts")) {
            if (isPressed) {
                steeringValue += .4f;
            } else {
                steeringValue += -.4f;
            }
            // The vehicle receives the total, not the delta; pressing Left then Right gives 0.4,
            // then 0.0.
            carControl.steer(steeringValue);
            
        } else if (name.equals("Rights")) {
            if (isPressed) {
                steeringValue += -.4f;
            } else {
                steeringValue += .4f;
            }
            carControl.steer(steeringValue);
            
        } else if (name.equals("Ups")) {
            if (isPressed) {
                accelerationValue += 1100;
            } else {
                accelerationValue -= 1100;
            }
            carControl.accelerate(accelerationValue);
        } else if (name.equals("Downs")) {
            if (isPressed) {
                accelerationValue -= 1200;
            } else {
                accelerationValue += 1200;
            }
            carControl.accelerate(accelerationValue);
        } else if (name.equals("Space")) {
            if (isPressed) {
                carControl.brake(40f);
            } else {
                carControl.brake(0f);
            }
        } else if (name.equals("Reset")) {
            // Acts only on press. It lifts the car 0.5 units, zeroes its rotation and both
            // velocities, and resets the suspension.
            if (isPressed) {
                carControl.setPhysicsLocation(carControl.getPhysicsLocation().add(new Vector3f(0, 0.5f, 0)));
                carControl.setPhysicsRotation(new Matrix3f());
                carControl.setLinearVelocity(Vector3f.ZERO);
                carControl.setAngularVelocity(Vector3f.ZERO);
                carControl.resetSuspension();
            }
        } else if (name.equals("Jump")) {
            if (isPressed) {
                // An upward impulse of 5000 applied at the centre of mass. With the mass of 300,
                // that is a velocity change of about 16.7 units per second.
                carControl.applyImpulse(new Vector3f(0, 5000, 0), Vector3f.ZERO);
                System.out.println("jump");
            }
        }
    }

    /**
     * Touch coordinates match the HUD's bottom-left origin. The hit tests use strict inequalities,
     * so a touch exactly on a border (x = 0 or x = 80) hits no button.
     */
    @Override
    public void onTouch(String name, TouchEvent event, float tpf) {
        float x = event.getX();
        float y = event.getY();
        switch(event.getType()){
            // Sliding a held finger from one arrow to the other swaps the flags. The shift is 0.8
            // because the old arrow's 0.4 is removed and the new arrow's 0.4 is added: going from
            // left to right takes 0.4 to -0.4.
            case MOVE:
                if(x>0&&x<buttonWidth&&y>0&&y<buttonHeight){
                    if(steerLeft==false&&steerRight){
                        logger.log(Level.WARNING, "left button is pressed"); 
                        steerRight = false;
                        steerLeft = true;
                        
                        steeringValue += .8f;
                        carControl.steer(steeringValue);                         
                    }
                }
                
                if(x>buttonWidth&&x<2*buttonWidth&&y>0&&y<buttonHeight){
                    if(steerRight==false&&steerLeft){
                        logger.log(Level.WARNING, "right button is pressed");
                        steerLeft = false;
                        steerRight = true;
                        steeringValue += -.8f;
                        carControl.steer(steeringValue);                        
                    }
                }                
            break;
            
            case DOWN:
                //left button
                if(x>0&&x<buttonWidth&&y>0&&y<buttonHeight){
                    if(steerLeft==false){
                        steerLeft = true;
                        steeringValue += .4f;
                        carControl.steer(steeringValue);
                    }

                }
                //right button
                if(x>buttonWidth&&x<2*buttonWidth&&y>0&&y<buttonHeight){
                    if(steerRight==false){
                        steerRight = true;
                        steeringValue += -.4f;
                        carControl.steer(steeringValue);
                    }
                }
                
                //B button
                if(x>settings.getWidth()-buttonWidth&&x<settings.getWidth()&&y>0&&y<buttonHeight&&!isBButtonPressed){
                    isBButtonPressed = true;
                    accelerationValue += 1100;
                    carControl.accelerate(accelerationValue);   
                    hudText.setText("forward");
                }    
                
                //A button
                if(x>settings.getWidth()-2*buttonWidth&&x<settings.getWidth()-buttonWidth&&y>0&&y<buttonHeight&&!isAButtonPressed){
                    isAButtonPressed = true;
                    accelerationValue -= 1100;
                    carControl.accelerate(accelerationValue);            
                    hudText.setText("backward");
                }   
                
                break;
                
                 // A release does not hit-test the arrows: any UP clears whichever arrow is held
                 // and reverses its 0.4.
                 case UP:
                    if(steerLeft==true){
                        logger.log(Level.INFO, "left button is UP"); 
                        steerLeft = false;
                        steeringValue += -.4f;
                        carControl.steer(steeringValue); 
                    }
                       
                    if(steerRight==true){
                        logger.log(Level.INFO, "right button is UP"); 
                        steerRight = false;
                        steeringValue += .4f;
                        carControl.steer(steeringValue); 
                    }
                    
                    // Releasing B or A only counts in the right half of the screen: on an
                    // 800-pixel-wide screen, x must be over 400.
                    if(isBButtonPressed&&(x>settings.getWidth()/2)){
                        isBButtonPressed = false;
                        accelerationValue -= 1100;
                        carControl.accelerate(accelerationValue);   
                        // Overwrites the HUD label with spaces, which blanks it.
                        hudText.setText("          ");
                    }
                    
                    if(isAButtonPressed&&(x>settings.getWidth()/2)){
                        //hold and release the A button
                        isAButtonPressed = false;
                        accelerationValue += 1100;
                        carControl.accelerate(accelerationValue);   
                        hudText.setText("          ");
                    }
                    break;
            }
                // Runs for every touch event type, including types the switch does not handle, and
                // marks the event as consumed.
                event.setConsumed();
    }
}
