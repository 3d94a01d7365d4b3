/*
 * Tracks a launched object in both screen and world coordinates and derives a viewport from its
 * height. setLaunch converts a screen point to world space through toProjected, setPitchAndYaw
 * clamps the angles, and setPower then splits the launch power into three velocity parts using
 * those stored angles, so the angles must be set first. resetView fills the static peakHeight that
 * computeCamera divides by, so it must run before computeCamera; the constructor does this.
 */
package unnamed;

public final class Camera
{
    public Viewport origin;
    public Viewport extent;
    public Viewport position;

    public boolean running;
    public boolean landed;
    public int bounces;

    private Point[] scratchPoints;

    public int baseHeight;
    private int minHeight;
    private int heightRatio;
    private int offset;

	/**
	 * Static, so every Camera shares it and any resetView call overwrites it for all of them.
	 */
	private static int peakHeight;

    public int power;
    /**
     * The pitch-cosine share of power, kept so setPower can split it by yaw into velocityX and
     * velocityY.
     */
    private int horizontalPower;
    public int velocityZ;
    public int velocityX;
    public int velocityY;

	public int yaw;
	public int pitch;

	public int time;

	public int duration;

    public int step;
    public int travelled;

    public Point            screenPos;
    public Point            landingScreen;
    public Point            launchScreen;
    public Point            screenDelta;
    public Point            endPoint;

    public Vec3            worldPos;
    public Vec3            landingWorld;
    public Vec3            launchWorld;
    public Vec3            worldDelta;
    public Vec3            endWorld;

    public Camera()
    {
        screenPos = new Point();
        landingScreen = new Point();
        launchScreen = new Point();
        screenDelta = new Point();
        endPoint = new Point();

        worldPos = new Vec3();
        landingWorld = new Vec3();
        launchWorld = new Vec3();
        worldDelta = new Vec3();
        endWorld = new Vec3();

        origin = new Viewport();
        extent = new Viewport();
        position = new Viewport();
        scratchPoints = new Point[3];

		for(int i = 0; i < 3; i++)
		{
			scratchPoints[i] = new Point();
		}

        Camera camera = this;
		camera.landed = false;

        camera.time = 0;
        camera.travelled = 0;
        camera.duration = 0;

        camera.bounces = 0;

        camera.screenPos.reset();
        camera.worldPos.reset();

        camera.landingScreen.reset();

        camera.landingWorld.reset();
        camera.launchScreen.reset();
        camera.launchWorld.reset();
        camera.screenDelta.reset();
        camera.worldDelta.reset();
        camera.endPoint.reset();
        camera.endWorld.reset();

        camera.running = false;
        camera.setLaunch(0, 0);
        camera.setPower(0);
        camera.setPitchAndYaw(0, 0);

        // baseHeight and minHeight are set before resetView because resetView sizes extent from
        // baseHeight.
        camera.baseHeight = 4;
        camera.minHeight = 1;
        camera.resetView();
        camera.step = 8192;

        camera.origin.reset(4);
    }
	public final void setLaunch(int pX, int pY)
	{
	    launchScreen.x = pX;
	    launchScreen.y = pY;
	    // launchWorld is replaced by a new Vec3, so any reference held to the previous launchWorld
	    // object stops tracking it.
	    launchWorld = toProjected(launchScreen);
	}

	/**
	 * Splits power into components. velocityZ uses the pitch sine, and the pitch-cosine part is split
	 * by yaw into velocityX and velocityY.
	 */
	public final void setPower(int launchPower)
	{
	    // Reads the stored pitch and yaw, so a new angle takes effect only if setPitchAndYaw ran
	    // before this call.
	    int pitchAngle = MathUtil.toFixed(pitch);
	    int yawAngle = MathUtil.toFixed(yaw);
	    power = launchPower;
	    horizontalPower = power * MathUtil.cos(pitchAngle);
        velocityZ = power * MathUtil.sin(pitchAngle);
        velocityX = MathUtil.multiply(horizontalPower, MathUtil.cos(yawAngle));
        velocityY = MathUtil.multiply(horizontalPower, MathUtil.sin(yawAngle));
	}

    // pitch is clamped to 0..70 degrees
    public final void setPitchAndYaw(int newPitch, int newYaw)
	{
		if(newPitch < 0)
		{
			newPitch = 0;
		}
		else if(newPitch > 70)
		{
			newPitch = 70;
		}
		// Yaw above 360 is reduced once, so 400 becomes 40 but 725 becomes 365; negative yaw
		// passes through unchanged.
		if(newYaw > 360)
		{
			newYaw -= 360;
		}
		pitch = newPitch;
		yaw = newYaw;
	}

    public static Vec3 toProjected(Point orig){
        Vec3 result = new Vec3();
        // World x is the sum of both screen coordinates, world y is the negated, scaled screen y,
        // and z starts at 0.
        result.x = orig.x + orig.y;
        result.y = -MathUtil.toInt(orig.y * 5793);
        result.z = 0;
        return result;
    }

    public static Point toPoint(Vec3 orig){
        Point result = new Point();
        // The reverse direction: screen x adds the scaled world y, and screen y is z minus that
        // scaled value, so a higher z moves the point up the screen.
        int scaled = MathUtil.toInt(orig.y * 2896);
        result.x = orig.x + scaled;
        result.y = -(scaled - orig.z);
        return result;
    }



	public final void resetView()
	{
	    extent.reset(baseHeight);
	    // The peak uses the steepest pitch setPitchAndYaw allows, 70, with a launch factor of 40,
	    // giving the largest height that computeCamera scales against.
	    int angle = MathUtil.toFixed(70);
		int riseSpeed = 40 * MathUtil.sin(angle);
		peakHeight = MathUtil.toInt(MathUtil.multiply(MathUtil.multiply(riseSpeed, riseSpeed), MathUtil.multiply(1024, 819)));
	    heightRatio = 0;
	    offset = 0;
	}

    /**
     * Height is baseHeight minus an offset that grows with worldPos.z, clamped to
     * minHeight..baseHeight. With the constructor values, that is 1..4.
     */
    public final void computeCamera(Viewport viewport)
	{
	    heightRatio = MathUtil.divide(MathUtil.toFixed(worldPos.z),
			MathUtil.toFixed(peakHeight));
	    offset = MathUtil.toInt(baseHeight * heightRatio);
	    viewport.height = baseHeight - offset;
	    if(viewport.height < minHeight)
		{
			viewport.height = minHeight;
		}
	    else if(viewport.height > baseHeight)
	    {
            viewport.height = baseHeight;
	    }
	    // The viewport follows the screen position, with y shifted by the current altitude
	    // worldPos.z.
	    viewport.x = screenPos.x;
	    viewport.y = screenPos.y + worldPos.z;
	}

}
