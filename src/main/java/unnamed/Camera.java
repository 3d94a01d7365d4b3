package unnamed;

public final class Camera
{
    public Viewport origin;
    public Viewport extent;

    public boolean isActive;
    public boolean isPaused;
    public int mode;

    private Point[] scratchPoints;

    public int baseHeight;
    private int minHeight;
    private int lastShift;
    private int offset;

	private static int randomPhase;

    public int scale;
    private int cachedScale;
    public int deltaX;
    public int deltaY;
    public int deltaZ;

	public int yaw;
	public int pitch;

	public int roll;

	public int zoom;

    public int fov;
    public int distance;

    public Point            position;
    public Point            velocity;
    public Point            cursor;
    public Point            startPoint;
    public Point            endPoint;

    public Vec3            rotationA;
    public Vec3            rotationB;
    public Vec3            projectedCursor;
    public Vec3            rotationC;
    public Vec3            rotationD;

    public Camera()
    {
        position = new Point();
        velocity = new Point();
        cursor = new Point();
        startPoint = new Point();
        endPoint = new Point();

        rotationA = new Vec3();
        rotationB = new Vec3();
        projectedCursor = new Vec3();
        rotationC = new Vec3();
        rotationD = new Vec3();

        origin = new Viewport();
        extent = new Viewport();
        scratchPoints = new Point[3];

		for(int i = 0; i < 3; i++)
		{
			scratchPoints[i] = new Point();
		}

        Camera camera = this;
		camera.isPaused = false;

        camera.roll = 0;
        camera.distance = 0;
        camera.zoom = 0;

        camera.mode = 0;

        camera.position.reset();
        camera.rotationA.reset();

        camera.velocity.reset();

        camera.rotationB.reset();
        camera.cursor.reset();
        camera.projectedCursor.reset();
        camera.startPoint.reset();
        camera.rotationC.reset();
        camera.endPoint.reset();
        camera.rotationD.reset();

        camera.isActive = false;
        camera.setCursor(0, 0);
        camera.updateScale(0);
        // Pitch is kept within 0 to 70 degrees. Yaw is reduced by 360 only once, so a yaw above
        // 720 stays above 360.
        camera.setPitchAndYaw(0, 0);

        Camera camera2 = camera;

        camera.baseHeight = 4;
        camera2.minHeight = 1;
        camera.resetView();
        camera.fov = 8192;

        camera.origin.setDepth(4);
    }
	public final void setCursor(int pX, int pY)
	{
	    cursor.pointX = pX;
	    cursor.pointY = pY;
	    projectedCursor = toProjected(cursor);
	}

	/**
	 * Splits scale into components. deltaX uses the pitch sine, and the pitch-cosine part is split
	 * by yaw into deltaY and deltaZ.
	 */
	public final void updateScale(int angle)
	{
	    int i = MathUtil.degreesToIndex(pitch);
	    int j = MathUtil.degreesToIndex(yaw);
	    scale = angle;
	    cachedScale = scale * MathUtil.cos(i);
        deltaX = scale * MathUtil.sin(i);
        deltaY = MathUtil.multiply(cachedScale, MathUtil.cos(j));
        deltaZ = MathUtil.multiply(cachedScale, MathUtil.sin(j));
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
		if(newYaw > 360)
		{
			newYaw -= 360;
		}
		pitch = newPitch;
		yaw = newYaw;
	}

    /**
     * A fixed-point shear between the screen Point and the Vec3 form. toPoint uses the same kind
     * of fixed-point factor.
     */
    public static Vec3 toProjected(Point orig){
        Vec3 result = new Vec3();
        result.x = orig.pointX + orig.pointY;
        result.y = -MathUtil.fixedToInt(orig.pointY * 5793);
        result.z = 0;
        return result;
    }

    public static Point toPoint(Vec3 orig){
        Point result = new Point();
        int scaled = MathUtil.fixedToInt(orig.y * 2896);
        result.pointX = orig.x + scaled;
        result.pointY = -(scaled - orig.z);
        return result;
    }



	public final void resetView()
	{
	    extent.setDepth(baseHeight);
	    int angle = MathUtil.degreesToIndex(70);
		int s_val = 40 * MathUtil.sin(angle);
		randomPhase = MathUtil.fixedToInt(MathUtil.multiply(MathUtil.multiply(s_val, s_val), MathUtil.multiply(1024, 819)));
	    lastShift = 0;
	    offset = 0;
	}

    /**
     * Height is baseHeight minus an offset that grows with rotationA.z, clamped to
     * minHeight..baseHeight. With the constructor values, that is 1..4.
     */
    public final void computeCamera(Viewport viewport)
	{
	    lastShift = MathUtil.divide(MathUtil.degreesToIndex(rotationA.z),
			MathUtil.degreesToIndex(randomPhase));
	    offset = MathUtil.fixedToInt(baseHeight * lastShift);
	    viewport.height = baseHeight - offset;
	    if(viewport.height < minHeight)
		{
			viewport.height = minHeight;
		}
	    else if(viewport.height > baseHeight)
	    {
            viewport.height = baseHeight;
	    }
	    viewport.x = position.pointX;
	    viewport.y = position.pointY + rotationA.z;
	}

}
