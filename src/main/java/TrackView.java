/*
 * Builds and draws the 3D race view for one track. The expected order is: construct, then
 * loadTrack (which loads the track model and the particle pool), then buildTrack (which reads
 * meshes from that model), then reset (which picks the player as the followed vehicle), then
 * setState. After that, updateLogic, updateParticles and render run each tick, and dispose runs at
 * the end. buildTrack makes one Wheel node per track segment and runs 50 smoothing passes that
 * move a point across each node's edge. The camera follows the vehicle in intro, chase or in-car
 * modes, and render draws only the track groups near the vehicle, the racers, live particles and
 * the rear mirror. The static vehicle, camera and instance fields are shared between these methods
 * and are cleared by dispose.
 */
import javax.microedition.lcdui.Graphics;

public class TrackView
implements Drawable
{

    /**
     * Shared rig created anew by each constructor; setCameraMode, updateCamera, updateFollow and
     * render all steer it, and dispose sets it to null.
     */
    public static CameraRig camera;
    public TrackView()
    {
        // camPos and targetPos are scratch arrays reused by updateCamera, the in-car branch of
        // updateFollow and drawRearView, so they hold only the last computed pose.
        camPos = new float[3];
        targetPos = new float[3];
        prevCamPos = new float[3];
        introCamPos = new float[] {
            0.0F, 0.0F, 0.0F
        };
        // updateParticles, render and triggerEffect all loop over exactly 15 slots, so the array
        // length must stay 15; the slots are filled by initParticles from loadTrack.
        particles = new ShipConfig[15];
        // -1 matches no real state, so the first setState call is never skipped by its equality
        // check.
        raceState = -1;
        viewMatrix = Matrix.create();
        // Static handle to the most recently built view, cleared again in dispose.
        instance = this;
        RenderQueue.init(5 + ScreenLayout.extraMeshQuads);
        camera = new CameraRig();
        bottomBanner = new SpriteImage(RaceScreen.playerCar == 2 ? 65605 : 65604);
        mirrorCam = new CameraRig();
        // The mirror rig uses a narrow field of view, and its 80 by 30 offscreen image matches the
        // fill and viewport sizes used in drawRearView.
        mirrorCam.setFov(15F);
        mirrorFrame = new SpriteImage(65606);
        mirrorImage = new SpriteImage(80, 30);
        mirrorGraphics = mirrorImage.image.getGraphics();
        cullFlags = 16;
        cullFlags = 5;
    }

    public final void loadTrack(int levelIndex)
    {
        // Sized to one slot per brand; ensureCarModel fills slots lazily, so a car's model loads
        // only when a kart of that brand is created.
        carModels = new RenderSlot[GameView.brandNames.length];
        Game.collectGarbage();
        trackModel = RenderSlot.acquireRenderSlot();
        // The model name is "t", then the level index, then "_2"; level 3 loads "t3_2". buildTrack
        // later looks meshes up in this slot, so it must run after this.
        trackModel.loadModel((new StringBuffer()).append("t").append(levelIndex).append("_2").toString());
        Game.loadingStep();
        skidMarkStyle = new RenderStyle();
        skidMarkStyle.setCullFlags(cullFlags);
        skidMarkStyle.setMode(2);
        skidMarkStyle.setAlphaCutoff(20);
        // Bit 2 takes priority over bit 8, and with neither bit set the default sheet is used;
        // each sheet is split into three frames, indexed by the values in a particle's frame
        // sequence such as frameOrder.
        if((GameView.levelFlags[levelIndex] & 2) != 0)
        {
            effectFrames = (new SpriteImage(65608)).split(3);
        } else
        if((GameView.levelFlags[levelIndex] & 8) != 0)
        {
            effectFrames = (new SpriteImage(65609)).split(3);
        } else
        {
            effectFrames = (new SpriteImage(65607)).split(3);
        }
        // The pool is built here, so triggerEffect and updateParticles need loadTrack to have run
        // first.
        initParticles();
        Game.collectGarbage();
    }

    public static void spawnVehicle(int node)
    {
        // Uses the static vehicle that reset assigns, so it only works after reset has run.
        vehicle.placeOnTrack(node, 0);
        vehicle.resetToStart();
    }

    public final void reset()
    {
        // Every racer returns to its start first; only then is the player made the followed
        // vehicle.
        for(int i = 0; i < RaceScreen.instance.racers.length; i++)
        {
            RaceScreen.instance.racers[i].resetToStart();
        }

        // Setting raceState to -1 again makes the next setState act even if it repeats the
        // previous state.
        vehicle = RaceScreen.instance.player;
        raceState = -1;
    }

    public final void setState(int newState)
    {
        // Setting the current state again does nothing; reset puts raceState to -1 so the next
        // call always acts.
        if(newState == raceState)
            return;
        switch(newState)
        {
        default:
            break;

        case 0:
        case 2:
            // Coming from state 4, only the player switches to mode 1, and the camera updates in
            // whatever mode it already had. Coming from any state except 2, the camera goes to
            // chase mode, every racer switches to mode 1 and the camera snaps without smoothing.
            // Going from 2 to 0 only records the state.
            if(raceState == 4)
            {
                vehicle.setMode(1);
                updateFollow();
            } else
            if(raceState != 2)
            {
                setCameraMode(1);
                for(int j = 0; j < RaceScreen.instance.racers.length; j++)
                {
                    RaceScreen.instance.racers[j].setMode(1);
                }

                updateCamera(false);
            }
            break;

        case 1:
            // The countdown restarts at 0 and the camera enters intro mode. updateLogic then runs
            // updateFollow once, and the unsmoothed updateCamera call after it is the last to set
            // the camera's target and position.
            RaceScreen.instance.countdownActive = true;
            RaceScreen.instance.countdown = 0;
            setCameraMode(0);
            vehicle.setMode(0);
            updateLogic();
            updateCamera(false);
            break;
        }
        raceState = newState;
    }

    private void setCameraMode(int mode)
    {
        // The rig is aimed at the vehicle before any mode switch, so each mode starts from the
        // same target.
        float af[] = new float[3];
        computeCameraTarget(af);
        camera.setTarget(af[0], af[1], af[2]);
        switch(mode)
        {
        case 0:
            camera.setNear(5F);
            break;

        case 1:
            // Chase mode copies the vehicle's facing and travel heading so the first smoothed
            // update starts aligned instead of swinging from an old heading. Its near plane is 1,
            // while every other mode uses 5.
            facingForward = vehicle.facingForward;
            followHeading = vehicle.travelHeading;
            camera.setNear(1F);
            break;

        case 2:
        case 3:
            camera.setNear(5F);
            break;
        }
        cameraMode = mode;
    }

    /**
     * Wraps at nodes.length, so nodes must be built first; nextIndex(nodes.length - 1) is 0.
     */
    final int nextIndex(int i)
    {
        i++;
        if(i == nodes.length)
            i = 0;
        return i;
    }

    /**
     * Mirror of nextIndex; prevIndex(0) is nodes.length - 1.
     */
    final int prevIndex(int i)
    {
        if(i == 0)
            i = nodes.length - 1;
        else
            i--;
        return i;
    }

    private int prevPrevIndex(int i)
    {
        // Steps back two with wrap on each step, so 1 gives nodes.length - 1 and 0 gives
        // nodes.length - 2.
        return prevIndex(prevIndex(i));
    }

    public final void buildTrack()
    {
        RenderSlot.collectAppearances();
        RenderSlot.applyTextureSettings(522, 2, 0);
        int i = RaceScreen.instance.trackLength;
        // One node fewer than the track length; j below holds the same count and bounds every loop
        // in this method.
        nodeCount = i - 1;
        nodes = new Wheel[nodeCount];
        // With flag bit 0x10 clear (single pass) the race starts 6 nodes in and finishes 6 nodes
        // before the end; lap tracks use 0 for both.
        if((GameView.levelFlags[RaceScreen.levelIndex] & 0x10) == 0)
        {
            startNode = 6;
            finishNode = nodeCount - 6;
        } else
        {
            startNode = 0;
            finishNode = 0;
        }
        int j = i - 1;
        // There is one model mesh per group of 6 nodes, rounded up: 30 nodes give 5 groups and 31
        // give 6. Mesh ids are 100 + group and 200 + group.
        int groupCount = j / 6;
        if(j % 6 != 0)
            groupCount++;
        groupModels = new Object[groupCount];
        extraGroupModels = new Object[groupCount];
        for(int group = 0; group < groupCount; group++)
        {
            groupModels[group] = trackModel.findMesh(100 + group);
            extraGroupModels[group] = trackModel.findMesh(0xc8 + group);
        }

        // Each node gets its own index, and the wrap helpers above rely on every slot being filled
        // before the smoothing passes run.
        for(int n = 0; n < j; n++)
            nodes[n] = new Wheel(this, n);

        Game.loadingStep();
        float maxHalfWidth = 0.0F;
        // maxHalfWidth is the largest even-indexed carHalfExtents entry over 1024. Each edge is
        // pulled in by that distance from both ends, and maxHalfWidth / edgeLength is that margin
        // as a fraction of the edge length.
        for(int k1 = 0; k1 < GameView.carHalfExtents.length - 1; k1 += 2)
            maxHalfWidth = Math.max(maxHalfWidth, GameView.carHalfExtents[k1] / 1024F);

        float outerEnds[][] = new float[j][2];
        float innerEnds[][] = new float[j][2];
        float edge[] = new float[2];
        float pulledOuter[] = new float[2];
        float pulledInner[] = new float[2];
        // Vertices 0 and 3 are used as the outer and inner ends of each node's edge. Both pulled
        // points are computed before either end is overwritten, so each lerp reads the original
        // ends. For an edge 20 long with maxHalfWidth 2, the fraction is 0.1 and the ends land at
        // 10% and 90% of the old edge.
        for(int n = 0; n < j; n++)
        {
            Wheel wheel = nodes[n];
            wheel.getVertex2D(0, outerEnds[n]);
            wheel.getVertex2D(3, innerEnds[n]);
            VectorMath.difference(edge, outerEnds[n], innerEnds[n]);
            float edgeLength = VectorMath.length(edge);
            VectorMath.lerpTo(innerEnds[n], outerEnds[n], maxHalfWidth / edgeLength, pulledInner);
            VectorMath.lerpTo(outerEnds[n], innerEnds[n], maxHalfWidth / edgeLength, pulledOuter);
            VectorMath.copy(pulledOuter, outerEnds[n]);
            VectorMath.copy(pulledInner, innerEnds[n]);
            // The edge start receives outer plus inner passed through halve; that value is copied
            // to the edge end, which is the point the smoothing passes then move.
            VectorMath.copy(outerEnds[n], Wheel.getEdgeStart(wheel));
            VectorMath.add(Wheel.getEdgeStart(wheel), innerEnds[n]);
            VectorMath.halve(Wheel.getEdgeStart(wheel), 2.0F);
            VectorMath.copy(Wheel.getEdgeStart(wheel), Wheel.getEdgeEnd(wheel));
        }

        Game.loadingStep();
        float outwardPoint[] = new float[2];
        float inwardPoint[] = new float[2];
        float prevSeg[] = new float[2];
        float nextSeg[] = new float[2];
        float inSeg[] = new float[2];
        float outSeg[] = new float[2];
        float inSegOutward[] = new float[2];
        float outSegOutward[] = new float[2];
        float inSegInward[] = new float[2];
        float outSegInward[] = new float[2];

        // Smooth the racing line: move each node's point to the candidate with the smallest bend angle
        for(int pass = 50; --pass >= 0;)
        {
            // Nodes are updated in place and in order, so a node moved earlier in a pass already
            // changes the angles its later neighbours see in that same pass. Every index wraps, so
            // the first and last nodes are smoothed like the others.
            for(int n = 0; n < j; n++)
            {
                int prev = prevIndex(n);
                int next = nextIndex(n);
                int prevPrev = prevIndex(prev);
                int nextNext = nextIndex(next);
                float edgeSpanX = outerEnds[n][0] - innerEnds[n][0];
                float edgePos;
                // edgePos is where the current point sits along its edge, 0 at the inner end and 1
                // at the outer. It falls back to the y axis when the edge has no x extent, which
                // avoids dividing by zero.
                if(edgeSpanX != 0.0F)
                    edgePos = (Wheel.getEdgeEnd(nodes[n])[0] - innerEnds[n][0]) / (outerEnds[n][0] - innerEnds[n][0]);
                else
                    edgePos = (Wheel.getEdgeEnd(nodes[n])[1] - innerEnds[n][1]) / (outerEnds[n][1] - innerEnds[n][1]);
                // Each candidate shifts a tenth of the distance to the nearer end, clamped to
                // 0..1. For edgePos = 0.3 the candidates are 0.33 and 0.27.
                float edgeMargin = MathUtil.min(1.0F - edgePos, edgePos);
                float outwardPos = MathUtil.min(1.0F, edgePos + edgeMargin / 10F);
                float inwardPos = MathUtil.max(0.0F, edgePos - edgeMargin / 10F);
                VectorMath.lerpTo(innerEnds[n], outerEnds[n], outwardPos, outwardPoint);
                VectorMath.lerpTo(innerEnds[n], outerEnds[n], inwardPos, inwardPoint);
                VectorMath.difference(prevSeg, Wheel.getEdgeEnd(nodes[prev]), Wheel.getEdgeEnd(nodes[prevPrev]));
                VectorMath.difference(nextSeg, Wheel.getEdgeEnd(nodes[nextNext]), Wheel.getEdgeEnd(nodes[next]));
                VectorMath.difference(inSeg, Wheel.getEdgeEnd(nodes[n]), Wheel.getEdgeEnd(nodes[prev]));
                VectorMath.difference(outSeg, Wheel.getEdgeEnd(nodes[next]), Wheel.getEdgeEnd(nodes[n]));
                VectorMath.difference(inSegOutward, outwardPoint, Wheel.getEdgeEnd(nodes[prev]));
                VectorMath.difference(outSegOutward, Wheel.getEdgeEnd(nodes[next]), outwardPoint);
                VectorMath.difference(inSegInward, inwardPoint, Wheel.getEdgeEnd(nodes[prev]));
                VectorMath.difference(outSegInward, Wheel.getEdgeEnd(nodes[next]), inwardPoint);
                float prevSegLength = VectorMath.length(prevSeg);
                float nextSegLength = VectorMath.length(nextSeg);
                float inLength = VectorMath.length(inSeg);
                float outLength = VectorMath.length(outSeg);
                float inOutwardLength = VectorMath.length(inSegOutward);
                float outOutwardLength = VectorMath.length(outSegOutward);
                float inInwardLength = VectorMath.length(inSegInward);
                float outInwardLength = VectorMath.length(outSegInward);
                // Each cost is an angle from acos of a normalised dot product: the largest of the
                // bend at this node, the bend at the next node scaled by 0.8, and the bend at the
                // previous node scaled by 0.8. A straight run costs 0 and a right-angle bend at
                // the node costs about 1.57.
                float prevTurn = MathUtil.acos(VectorMath.dot(prevSeg, inSeg) / (prevSegLength * inLength)) * 0.8F;
                float stayCost = MathUtil.max(MathUtil.acos(VectorMath.dot(inSeg, outSeg) / (inLength * outLength)), MathUtil.max(MathUtil.acos(VectorMath.dot(outSeg, nextSeg) / (outLength * nextSegLength)) * 0.8F, prevTurn));
                float prevTurnOutward = MathUtil.acos(VectorMath.dot(prevSeg, inSegOutward) / (prevSegLength * inOutwardLength)) * 0.8F;
                float outwardCost = MathUtil.max(MathUtil.acos(VectorMath.dot(inSegOutward, outSegOutward) / (inOutwardLength * outOutwardLength)), MathUtil.max(MathUtil.acos(VectorMath.dot(outSegOutward, nextSeg) / (outOutwardLength * nextSegLength)) * 0.8F, prevTurnOutward));
                float prevTurnInward = MathUtil.acos(VectorMath.dot(prevSeg, inSegInward) / (prevSegLength * inInwardLength)) * 0.8F;
                float inwardCost = MathUtil.max(MathUtil.acos(VectorMath.dot(inSegInward, outSegInward) / (inInwardLength * outInwardLength)), MathUtil.max(MathUtil.acos(VectorMath.dot(outSegInward, nextSeg) / (outInwardLength * nextSegLength)) * 0.8F, prevTurnInward));
                // Both comparisons are strict, so on a tie, or when staying is cheapest, the point
                // stays where it is.
                if(inwardCost < stayCost && inwardCost < outwardCost)
                    VectorMath.copy(inwardPoint, Wheel.getEdgeEnd(nodes[n]));
                else
                if(outwardCost < stayCost && outwardCost < inwardCost)
                    VectorMath.copy(outwardPoint, Wheel.getEdgeEnd(nodes[n]));
            }

        }

        Game.loadingStep();
    }

    private static void computeCameraTarget(float af[])
    {
        af[0] = vehicle.position[0];
        // The camera aims targetLift units above the vehicle's position rather than at its base.
        af[1] = vehicle.position[1] + targetLift;
        af[2] = vehicle.position[2];
    }

    private void updateCamera(boolean smooth)
    {
        if(smooth)
        {
            // The follow heading closes the wrapped gap by a factor of 1/1.4 per call, so a 1.4
            // rad lag shrinks by 1 rad. Without smooth it snaps to the heading.
            float lag = MathUtil.wrapAngle(vehicle.bodyHeading - followHeading);
            float step = lag / 1.4F;
            followHeading = MathUtil.approachAngle(followHeading, vehicle.bodyHeading, step);
        } else
        {
            followHeading = vehicle.bodyHeading;
        }
        // The offset points opposite followHeading, with x from cos and z from negative sin. At
        // heading 0 it is (-1, 0, 0) times distance, so the camera sits 60 units back along -x and
        // cameraHeight (35) up.
        float af[] = camPos;
        af[0] = MathUtil.cos(followHeading + MathUtil.PI);
        af[1] = 0.0F;
        af[2] = -MathUtil.sin(followHeading + MathUtil.PI);
        Vec3Math.scale(af, distance);
        Vec3Math.add(af, vehicle.position);
        af[1] += cameraHeight;
        computeCameraTarget(targetPos);
        // bounceOffset shakes the target and position in x and y only; z is left unchanged.
        camera.setTarget(targetPos[0] + bounceOffset[0], targetPos[1] + bounceOffset[1], targetPos[2]);
        if(smooth)
        {
            camera.getPosition(prevCamPos);
            // When smoothing, the camera covers half the remaining gap each call, so a 10-unit gap
            // becomes 5, then 2.5.
            af[0] = prevCamPos[0] + (af[0] - prevCamPos[0]) / 2.0F;
            af[1] = prevCamPos[1] + (af[1] - prevCamPos[1]) / 2.0F;
            af[2] = prevCamPos[2] + (af[2] - prevCamPos[2]) / 2.0F;
        }
        camera.setPosition(af[0] + bounceOffset[0], af[1] + bounceOffset[1], af[2], 0);
        bounceOffset[0] = 0.0F;
        // x and z are cleared after one use, and y flips sign and shrinks by a third each call. A
        // start of -3 gives 2, then -1.33, which the check below zeroes; a positive start such as
        // 3 becomes -2 and is zeroed at once.
        bounceOffset[1] = (-bounceOffset[1] * 2.0F) / 3F;
        bounceOffset[2] = 0.0F;
        if(bounceOffset[1] < 0.1F)
            bounceOffset[1] = 0.0F;
    }

    // Converts an angle to the 0..360 range used for the track view, offset by 450 degrees
    public static int normalizeDegrees(int i)
    {
        // 450 - i is brought into 0..360 by steps of 361. For example, 90 gives 360, 100 gives
        // 350, 0 gives 89 and 500 gives 311.
        int k = 450 - i;
        while(k < 0)
            k += 361;
        while(k > 360)
            k -= 361;
        return k;
    }

    private void updateFollow()
    {
        int shot = 0;
        // The current node, the facing and the race's camera segment (one node behind the vehicle)
        // refresh on every call, whatever the camera mode.
        currentIndex = vehicle.trackIndex;
        facingForward = vehicle.facingForward;
        Racer.race.cameraSegment = prevIndex(currentIndex);
        int countdown = RaceScreen.instance.countdown;
        switch(cameraMode)
        {
        default:
            return;

        case 0:
            // Java division truncates toward zero, so countdown -59..-45 gives shot -3, -44..-30
            // gives -2, -29..-15 gives -1 and -14..14 gives 0. A shot is placed only when
            // countdown is a multiple of 15.
            shot = countdown / 15;
            if(countdown % 15 == 0)
            {
                float introDistance = 60F;
                introAngle = vehicle.travelHeading;
                float lift = 10F;
                switch(shot)
                {
                default:
                    break;

                // Shot -3 looks from behind the vehicle at 2.5 times the chase distance and height
                // (150 out, 87.5 up). Shot -2 sits 45 degrees off the rear, 60 out and 25 up.
                // Shots -1 and 0 look from the front and from 45 degrees off the front.
                case -3:
                    introAngle = vehicle.travelHeading + MathUtil.PI;
                    lift = cameraHeight * 2.5F;
                    introDistance = distance * 2.5F;
                    break;

                case -2:
                    introAngle = vehicle.travelHeading + MathUtil.PI + 0.7853982F;
                    lift = 25F;
                    break;

                case -1:
                    facingForward = false;
                    introAngle = vehicle.travelHeading;
                    lift = 20F;
                    break;

                case 0:
                    facingForward = false;
                    introAngle = vehicle.travelHeading + 0.7853982F;
                    lift = 25F;
                    break;
                }
                // The shot position is the vehicle position plus cos(angle) times distance in x,
                // the lift in y, and minus sin(angle) times distance in z. This is the same axis
                // convention updateCamera uses.
                Vec3Math.copy(vehicle.position, introCamPos);
                introCamPos[0] += MathUtil.cos(introAngle) * introDistance;
                introCamPos[1] += lift;
                introCamPos[2] -= MathUtil.sin(introAngle) * introDistance;
                camera.setTarget(vehicle.position[0], vehicle.position[1], vehicle.position[2]);
                camera.setPosition(introCamPos[0], introCamPos[1], introCamPos[2], 0);
            } else
            if(shot == -1 || shot == -2)
                facingForward = false;
            // The intro angle is turned around by pi, converted to degrees and normalised; an
            // introAngle of 0 gives 180 degrees, which becomes 270.
            Racer.race.cameraAngle = normalizeDegrees((int)((introAngle + MathUtil.PI) * 57.29578F));
            // Shots after the first drift 3% toward the vehicle and rise 1 unit per tick. They
            // return early, so the vehicle's angle after the switch is not applied.
            if(shot > -3)
            {
                camera.getPosition(introCamPos);
                Vec3Math.lerp(introCamPos, vehicle.position, 0.03F);
                camera.setPosition(introCamPos[0], introCamPos[1] + 1.0F, introCamPos[2], 0);
                return;
            }
            // At shot -3 and below, the intro falls through to the smoothed chase follow, and it
            // still returns before the vehicle angle at the end is applied.
            updateCamera(true);
            return;

        case 1:
            updateCamera(true);
            break;

        case 2:
        case 3:
            followHeading = vehicle.bodyHeading;
            float reach;
            // The in-car reach is halfLength minus 10 in mode 2 and minus 5 in mode 3, and the eye
            // height is 20 in mode 2 and 15 in mode 3. With halfLength 20 in mode 2, the camera
            // sits 8 units ahead along bodyHeading and the target 16 ahead.
            if(cameraMode == 2)
                reach = vehicle.halfLength - 10F;
            else
                reach = vehicle.halfLength - 5F;
            float forwardX = (reach - 2.0F) * MathUtil.cos(vehicle.bodyHeading);
            float forwardZ = (reach - 2.0F) * -MathUtil.sin(vehicle.bodyHeading);
            // driftTurnLimit is in radians, as Kart stores it.
            float lookRise = reach * MathUtil.cos(vehicle.driftTurnLimit);
            float eyeHeight = cameraMode != 2 ? 15F : 20F;
            camPos[0] = vehicle.worldX + forwardX;
            camPos[1] = vehicle.worldY + eyeHeight;
            camPos[2] = vehicle.worldZ + forwardZ;
            // The target sits twice the forward offset ahead of the vehicle, raised by lookRise
            // above the camera height.
            targetPos[0] = vehicle.worldX + forwardX + forwardX;
            targetPos[1] = vehicle.worldY + eyeHeight + lookRise;
            targetPos[2] = vehicle.worldZ + forwardZ + forwardZ;
            // Unlike updateCamera, the bounce is added only to the target here, not to the
            // position, and it then decays by the same rule.
            camera.setTarget(targetPos[0] + bounceOffset[0], targetPos[1] + bounceOffset[1], targetPos[2]);
            camera.setPosition(camPos[0], camPos[1], camPos[2], 0);
            bounceOffset[0] = 0.0F;
            bounceOffset[1] = (-bounceOffset[1] * 2.0F) / 3F;
            bounceOffset[2] = 0.0F;
            if(bounceOffset[1] < 0.1F)
                bounceOffset[1] = 0.0F;
            break;
        }
        // In modes 1 to 3 the race's camera angle follows the vehicle's own angle.
        Racer.race.cameraAngle = vehicle.angle;
    }

    /**
     * getStartIndex and getEndIndex call each other only in opposite branches, so they never loop.
     * Going forward, the window starts two nodes behind and ends viewNodeCount later; going back,
     * it ends three ahead and starts viewNodeCount earlier. With viewNodeCount 8 and current node
     * 10, that gives 8..16 forward and 5..13 backward. Results may fall outside 0..nodeCount-1,
     * and render wraps them.
     */
    private int getStartIndex()
    {
        if(facingForward)
            return prevPrevIndex(currentIndex);
        else
            return getEndIndex() - ScreenLayout.viewNodeCount;
    }

    private int getEndIndex()
    {
        if(facingForward)
            return getStartIndex() + ScreenLayout.viewNodeCount;
        else
            return currentIndex + 3;
    }

    public final void updateLogic()
    {
        // The key cycles the in-car and chase modes 1, 2, 3, then 1 again, but only when startNode
        // is 0, which buildTrack sets for lap tracks. The intro mode 0 is never entered this way.
        if(Game.isKeyPressed(0x4000) && startNode == 0)
            if(cameraMode == 1)
                setCameraMode(2);
            else
            if(cameraMode == 2)
                setCameraMode(3);
            else
            if(cameraMode == 3)
                setCameraMode(1);
        updateFollow();
        Racer racer = vehicle;
        // While the vehicle is reversed, any turn marker is cleared and no turn check is made.
        if(vehicle.reversed)
        {
            RaceScreen.markerIndex = -1;
            return;
        }
        if(RaceScreen.markerIndex != -1)
        {
            // A turn marker stays for markerTicks ticks, then clears. While it shows, no new turn
            // is checked.
            if(--RaceScreen.markerTicks < 0)
                RaceScreen.markerIndex = -1;
        }
        else if(racer.trackIndex % 4 == 0 && RaceScreen.lastTurnCheckSegment != racer.trackIndex)
        {
            RaceScreen.lastTurnCheckSegment = racer.trackIndex;
            int i = racer.trackIndex;
            int j = (i + 3) % nodes.length;
            int k = (i + 5) % nodes.length;
            float f = 57.29578F * (nodes[k].getHeading() - nodes[j].getHeading());
            if(f > 180F)
                f -= 360F;
            if(f < -180F)
                f += 360F;
            if(f > 20F)
            {
                RaceScreen.markerIndex = 0;
                RaceScreen.markerTicks = 30;
            } else
            if(f < -20F)
            {
                RaceScreen.markerIndex = 1;
                RaceScreen.markerTicks = 30;
            }
        }
    }

    final boolean isVisible(int node, int range, boolean mirror)
    {
        // With mirror XOR facingForward, the window runs from current-1 to current+range when going
        // forward and from current-range to current+1 when going back. It wraps at the ends: with
        // nodeCount 30, current 28 and range 5, nodes 0..3 also count.
        mirror ^= facingForward;
        if(mirror)
        {
            if(node <= currentIndex + range && node >= currentIndex - 1)
                return true;
            if(currentIndex >= nodeCount - range)
            {
                if(node >= currentIndex)
                    return true;
                if(node <= range - (nodeCount - currentIndex))
                    return true;
            }
        } else
        {
            if(node <= currentIndex + 1 && node >= currentIndex - range)
                return true;
            // Backward case of the wrap: with nodeCount 30, current node 2 and range 5, nodes
            // 27..29 also count, as well as 0..3.
            if(currentIndex < range)
            {
                if(node <= currentIndex)
                    return true;
                if(node >= nodeCount - (range - currentIndex))
                    return true;
            }
        }
        return false;
    }

    public final Kart createKart(int car, boolean isPlayer)
    {
        // Makes sure the brand's model is loaded once before building the Kart, which gets a null
        // first argument.
        ensureCarModel(car);
        return new Kart(null, car);
    }

    public static void updateGear()
    {
        RaceScreen.instance.updateGear();
    }

    public final void updateParticles()
    {
        RaceScreen.instance.updateEffects();
        // Each live slot moves one frame-sequence step per call, because count is reset to 0 and
        // is at or below 0 on every call. With the five-entry frameOrder, a particle shows steps
        // 0..4 and is freed on its fifth update, holding the last step. Position advances by
        // velocity only on ticks the particle survives.
        for(int i = 0; i < 15; i++)
            if(!particles[i].free)
            {
                // free marks an unused slot. triggerEffect claims only those slots, and
                // render draws only slots where it is false.
                ShipConfig me = particles[i];
                if(me.count-- <= 0)
                {
                    if(++me.frameStep >= me.frameSequence.length)
                    {
                        me.frameStep = me.frameSequence.length - 1;
                        me.free = true;
                        continue;
                    }
                    me.count = 0;
                }
                me.posX += me.velX;
                me.posY += me.velY;
                me.posZ += me.velZ;
            }

    }

    public final boolean isChaseView()
    {
        // Modes 0 and 1 count as chase view; render draws particles only in these modes.
        if(cameraMode < 2)
            return true;
        else
            return false;
    }

    public final void render(Graphics g)
    {
        int i;
        // The whole screen is clipped for the background, while the 3D viewport starts below the
        // header.
        g.setClip(0, 0, 240, 320);
        RenderQueue.setViewport(camera, 0, ScreenLayout.headerHeight, ScreenLayout.screenWidth, ScreenLayout.contentHeight);
        try
        {
            // Exceptions from painting the background are swallowed so the 3D pass still runs.
            RaceScreen.instance.paintBackground(g);
        }
        catch(Exception ex) { }
        try
        {
            RenderQueue.beginFrame(g, camera);
            // Depth is cleared before the track root is drawn, so nothing from a previous frame
            // hides this one.
            RenderQueue.clearDepth(1);
            RenderQueue.renderRoot();
            int startIndex = getStartIndex();
            int endIndex = getEndIndex();
            System.currentTimeMillis();
            if (trackModel != null)
            {
                // The viewNodeCount nodes in the window get frame 5, then the farNodeCount nodes at
                // the far end get frame 0. When facingForward that far end starts at startIndex;
                // otherwise it counts back from two before endIndex.
                if(ScreenLayout.farNodeCount < ScreenLayout.viewNodeCount)
                {
                    for(int n = startIndex, m = 0; m < ScreenLayout.viewNodeCount; m++,n++)
                    {
                        int tile = n;
                        if(tile >= nodeCount)
                            tile -= nodeCount;
                        if(tile < 0)
                            tile += nodeCount;
                        nodes[tile].setFrame(5);
                    }

                    if(facingForward)
                    {
                        int m = startIndex;
                        for(int n = 0; n < ScreenLayout.farNodeCount; n++,m++)
                        {
                            int tile = m;
                            if(tile >= nodeCount)
                                tile -= nodeCount;
                            if(tile < 0)
                                tile += nodeCount;
                            nodes[tile].setFrame(0);
                        }

                    } else
                    {
                        int m = prevPrevIndex(endIndex);
                        for(int n = 0; n < ScreenLayout.farNodeCount; n++,m--)
                        {
                            int tile = m;
                            if(tile >= nodeCount)
                                tile -= nodeCount;
                            if(tile < 0)
                                tile += nodeCount;
                            nodes[tile].setFrame(0);
                        }

                    }
                }
                int lastGroup = -1;
                if(facingForward)
                {
                    // Going forward, the walk runs down from the end index, rounded down to a
                    // multiple of 6, to startIndex - 5, and draws each group once, when the group
                    // number changes. Past the lap end, the rounding first adds the padded group
                    // span. With 30 nodes and endIndex 33 it starts at 30, which wraps to node 0,
                    // group 0.
                    int m = startIndex - 6 + 1;
                    int n;
                    if (endIndex >= nodes.length) {
                        n = (endIndex + ((nodes.length - 1) / 6 + 1) * 6 - nodes.length) / 6 * 6;
                    } else {
                        n = (endIndex / 6) * 6;
                    }
                    for(int tile = n; tile > m; tile--)
                    {
                        int n1 = tile;
                        if (n1 < 0) {
                            n1 += nodeCount;
                        } else if (n1 >= nodeCount) {
                            n1 -= nodeCount;
                        }
                        int group;
                        if ((group = n1 / 6) != lastGroup) {
                            lastGroup = group;
                            // On level 1, reaching group 19 also draws groups 8 and 9.
                            if (RaceScreen.levelIndex == 1 && group == 19) {
                                RenderSlot.renderObject(groupModels[8], null);
                                RenderSlot.renderObject(groupModels[9], null);
                            }
                            RenderSlot.renderObject(nodes[n1].model, null);
                            // Extra group meshes are drawn only when carMode is 0, both here and
                            // in the mirror.
                            if (RaceScreen.carMode == 0) {
                                RenderSlot.renderObject(extraGroupModels[group], null);
                            }
                        }

                    }

                } else
                {
                    // Going backward, nodes run up from startIndex to just before endIndex,
                    // wrapped into range, and again each group is drawn once when its number
                    // changes.
                    for(int n = startIndex,m = startIndex; m < endIndex; m++,n++)
                    {
                        int tile = n;
                        if (tile < 0) {
                            tile += nodeCount;
                        } else if (tile >= nodeCount) {
                            tile -= nodeCount;
                        }
                        int group;
                        if ((group = tile / 6) != lastGroup) {
                            lastGroup = group;
                            if (RaceScreen.levelIndex == 1 && group == 19) {
                                RenderSlot.renderObject(groupModels[8], null);
                                RenderSlot.renderObject(groupModels[9], null);
                            }
                            RenderSlot.renderObject(nodes[tile].model, null);
                            if (RaceScreen.carMode == 0) {
                                RenderSlot.renderObject(extraGroupModels[group], null);
                            }
                        }
                    }
                }
            }
            System.currentTimeMillis();
            // Queued items are flushed node by node, from one before the window start to the
            // window end inclusive, after the track and before the racers.
            for(int o = startIndex - 1; o <= endIndex; o++)
            {
                if(o >= nodeCount)
                    i = o - nodeCount;
                else
                    i = o;
                if(i < 0)
                    i += nodeCount;
                RenderQueue.flush(i);
            }

            System.currentTimeMillis();
            for(int p = 0; p < RaceScreen.instance.racers.length; p++)
            {
                RaceScreen.instance.racers[p].render();
            }

            System.currentTimeMillis();
            System.currentTimeMillis();
        }
        catch(Exception ex1) { }
        finally
        {
            // endFrame always runs, even when the 3D pass throws, so every beginFrame is closed.
            RenderQueue.endFrame();
        }
        // Overlays after this point are clipped to the content area below the header.
        g.setClip(0, ScreenLayout.headerHeight, ScreenLayout.screenWidth, ScreenLayout.contentHeight);
        if(isChaseView())
        {
            for(int j = 0; j < 15; j++)
            {
                ShipConfig me = particles[j];
                if(!me.free)
                {
                    // Each live particle's world position, with w set to 1, is projected through
                    // the main camera. The frame drawn is the sheet entry named by the particle's
                    // current sequence step.
                    screenPoint[0] = me.posX;
                    screenPoint[1] = me.posY;
                    screenPoint[2] = me.posZ;
                    screenPoint[3] = 1.0F;
                    camera.worldToScreen(screenPoint);
                    effectFrames[me.frameSequence[me.frameStep]].draw(g, (int)screenPoint[0], (int)screenPoint[1], 3);
                }
            }

        }
        if(vehicle.reversed)
            BitmapFont.drawTextById(4, g, 125, 120, 80, 180, 17);
        RaceScreen.paintBackdrop(g);
        // Mode 2 adds the bottom banner and two compass dots to the mirror. Mode 3 shows only the
        // mirror. Mode 0 refreshes the race's camera angle after drawing.
        if(cameraMode == 2)
        {
            drawRearView(g);
            // The frame is centred on x 120, half the 240-pixel width used for the clip above.
            mirrorFrame.drawSprite(g, 120 - mirrorFrame.width / 2, 30);
            bottomBanner.drawSprite(g, 0, 300 - bottomBanner.height);
            drawCompassDot(g, 150);
            drawCompassDot(g, 210);
        } else
        if(cameraMode == 3)
        {
            drawRearView(g);
            mirrorFrame.drawSprite(g, 120 - mirrorFrame.width / 2, 30);
        } else
        if(cameraMode == 0)
            Racer.race.cameraAngle = vehicle.angle;
    }

    private static void drawCompassDot(Graphics g, int i)
    {
        // The base angle in degrees is shifted by the gap between travel and body heading,
        // converted from radians. The sin and cos results are multiplied by 45, shifted right 10
        // bits (dividing by 1024) and offset from 71 and 329.
        i += (int)((vehicle.travelHeading - vehicle.bodyHeading) * 57.29578F);
        int dotX = 71 - (RaceScreen.sin(i) * 45 >> 10);
        int dotY = 329 + (RaceScreen.cos(i) * 45 >> 10);
        g.setColor(0x704B5B);
        g.fillRect(dotX, dotY, 2, 2);
    }

    private void drawRearView(Graphics g)
    {
        float forwardZ;
        // During the countdown no rear view is drawn, and the offscreen image keeps its last contents.
        if(RaceScreen.instance.countdownActive)
            return;
        // Offsets use halfLength minus 2 along bodyHeading, subtracted rather than added, so the
        // mirror camera faces backward.
        float forwardX = (vehicle.halfLength - 2.0F) * MathUtil.cos(vehicle.bodyHeading);
        forwardZ = (vehicle.halfLength - 2.0F) * -MathUtil.sin(vehicle.bodyHeading);
        float lookDrop = vehicle.halfLength * MathUtil.cos(vehicle.driftTurnLimit);
        float eyeHeight = 15F;
        // This mirrors the in-car offsets of updateFollow: the camera sits behind the vehicle and
        // looks further back and downward by lookDrop.
        camPos[0] = vehicle.worldX - forwardX;
        camPos[1] = vehicle.worldY + eyeHeight;
        camPos[2] = vehicle.worldZ - forwardZ;
        targetPos[0] = vehicle.worldX - forwardX - forwardX;
        targetPos[1] = vehicle.worldY + eyeHeight - lookDrop;
        targetPos[2] = vehicle.worldZ - forwardZ - forwardZ;
        mirrorCam.setTarget(targetPos[0], targetPos[1], targetPos[2]);
        mirrorCam.setPosition(camPos[0], camPos[1], camPos[2], 0);
        // The offscreen image is cleared to the level's rear-view colour on each draw, so no old
        // mirror frame shows through.
        mirrorGraphics.setColor(GameView.rearViewColors[RaceScreen.backgroundIndex]);
        mirrorGraphics.fillRect(0, 0, 80, 30);
        RenderQueue.setViewport(mirrorCam, 0, 0, 80, 30);
        try
        {
            RenderQueue.beginFrame(mirrorGraphics, mirrorCam);
            RenderQueue.clearDepth(1);
            // Only the player's group, from trackIndex / 6, and one neighbour group are drawn.
            // With 6 groups and group 0 facing forward, the neighbour is group 5.
            int i = vehicle.trackIndex / 6;
            int k = groupModels.length;
            RenderSlot.renderObject(groupModels[i], null);
            if (RaceScreen.carMode == 0) {
                RenderSlot.renderObject(extraGroupModels[i], null);
            }
            int j;
            // Besides the player's own group, this draws the previous group when facingForward,
            // otherwise the next one, with wrap.
            if(facingForward)
                j = (i + (k - 1)) % k;
            else
                j = (i + 1) % k;
            RenderSlot.renderObject(groupModels[j], null);
            if (RaceScreen.carMode == 0) {
                RenderSlot.renderObject(extraGroupModels[j], null);
            }
            // Racers start at index 1, so racers[0], the player, is not drawn in the mirror.
            for(int l = 1; l < RaceScreen.instance.racers.length; l++)
            {
                RaceScreen.instance.racers[l].renderBody();
            }

        }
        catch(Exception exception) { }
        finally
        {
            RenderQueue.endFrame();
        }
        mirrorImage.draw(g, 80, 40, 2, 20);
    }

    public final Object ensureCarModel(int car)
    {
        // Loads each brand's model at most once and returns null in both cases. carModels must
        // already exist, so loadTrack has to run first.
        if(carModels[car] != null)
        {
            return null;
        }

        carModels[car] = RenderSlot.acquireRenderSlot();
        carModels[car].loadModel(GameView.brandNames[car]);
        return null;
    }

    public final void dispose()
    {
        // Model slots for cars and the track are released before their references are dropped.
        // Static state, including Kart.trackView, is cleared, so further use needs a new TrackView
        // that is loaded and built again.
        for(int i = 0; i < carModels.length; i++)
            if(carModels[i] != null)
            {
                carModels[i].releaseRenderSlotParts();
                carModels[i] = null;
            }

        carModels = null;
        flagSprite = null;
        skidMarkStyle = null;
        for(int j = 0; j < effectFrames.length; j++)
            effectFrames[j] = null;

        effectFrames = null;
        for(int k = 0; k < 15; k++)
            particles[k] = null;

        particles = null;
        extraGroupModels = null;
        groupModels = null;
        if(trackModel != null)
        {
            trackModel.releaseRenderSlotParts();
            trackModel = null;
        }
        renderer = null;
        nodes = null;
        vehicle = null;
        camera = null;
        mirrorCam = null;
        mirrorImage = null;
        mirrorGraphics = null;
        bottomBanner = null;
        mirrorFrame = null;
        instance = null;
        Kart.trackView = null;
        RenderQueue.release();
    }

    private void initParticles()
    {
        // Every slot holds a ShipConfig tied to this view, so later loops can read each slot
        // without null checks.
        for(int i = 0; i < 15; i++)
            particles[i] = new ShipConfig(this);

    }

    public final void triggerEffect(float x, float y, float z, float vx, float vy, float vz, 
            byte frameSequence[])
    {
        // The first free slot is claimed. When all 15 are live, the effect is dropped with no
        // error. The frame sequence array is stored as given, not copied.
        for(int i = 0; i < 15; i++)
            if(particles[i].free)
            {
                ShipConfig me = particles[i];
                me.posX = x;
                me.posY = y;
                me.posZ = z;
                me.velX = vx;
                me.velY = vy;
                me.velZ = vz;
                me.frameSequence = frameSequence;
                me.frameStep = 0;
                me.count = 0;
                me.free = false;
                return;
            }

    }

    /**
     * 0 is the countdown intro, 1 is the chase view, and 2 and 3 are in-car views that also draw
     * the rear mirror.
     */
    private int cameraMode;
    private float camPos[];
    private float targetPos[];
    private float prevCamPos[];
    private int raceState;
    Wheel nodes[];
    int nodeCount;
    private int currentIndex;
    /**
     * Set from the vehicle each update; it picks the direction of the drawn window, the mirror's
     * neighbour group and the visibility test in isVisible.
     */
    private boolean facingForward;
    static Kart vehicle;
    private float followHeading;
    private float introAngle;
    RenderStyle skidMarkStyle;
    private RenderSlot flagSprite;
    /**
     * The entries 0 to 2 index the three frames that loadTrack splits from the effect sheet.
     */
    public static final byte frameOrder[] = {
        0, 0, 1, 2, 1
    };
    private SpriteImage effectFrames[];
    public RenderSlot carModels[];
    /**
     * Static four-element scratch array (x, y, z, w) that render reuses for every particle
     * projection.
     */
    static float screenPoint[] = new float[4];
    private Matrix renderer;
    private Matrix viewMatrix;
    Object groupModels[];
    private Object extraGroupModels[];
    /**
     * 6 and nodeCount - 6 on single-pass tracks, and 0 on lap tracks, where a 0 start also enables
     * camera mode cycling.
     */
    int startNode;
    int finishNode;
    private RenderSlot trackModel;
    private static int count = 0;
    private static SpriteImage bottomBanner;
    private static SpriteImage mirrorFrame;
    private static SpriteImage mirrorImage;
    private static Graphics mirrorGraphics;
    private static CameraRig mirrorCam;
    public static TrackView instance;
    private ShipConfig particles[];
    private int cullFlags;
    private float introCamPos[];
    /**
     * Added to the camera's aim and then decayed a little on each camera update; because it is
     * public, other code can set a shake here.
     */
    public float bounceOffset[] = {
        0.0F, 0.0F, 0.0F
    };
    /**
     * The chase camera's distance behind the vehicle, height above it and target lift; intro shot
     * -3 uses 2.5 times the first two.
     */
    private static float distance = 60F;
    private static float cameraHeight = 35F;
    private static float targetLift = 27F;

};
