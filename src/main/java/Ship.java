/**
 * Drives one racer along a track of segments with an integer, fixed-point arcade model. The
 * constructor turns per-ship ratings from GameView into acceleration, resistance, braking and
 * steering constants. Each update runs updatePhysics, whose input comes from Game.keyStates for
 * the player or from chooseSteering otherwise, then advances trackIndex, lap and lap splits,
 * blends heading and ground height along the segment, calls constrainToBounds and applies gravity.
 * speed, slip, course, drifting, steerVelocity and extraDrag carry between frames, events and
 * collisionFlags collect bits within one frame, and onHit folds an external impulse into that same
 * state.
 */
public class Ship extends Racer {
    public int[] gearRatios;
    private int massFactor;
    private int accel;
    private int scaleBase;
    private int brakeForce;
    private int reverseForce;
    private int steerOffset;
    private int steerLimit;
    private int steerMax;
    public int speed;
    private int verticalSpeed;
    private int slip;
    public int course;
    private int steerCount;
    private int extraDrag;
    public boolean drifting;
    private int steerVelocity;
    public int collisionFlags;
    public boolean airborne;
    public int lap;
    public int rank;
    public int[] lapSplits;
    public int lapTime;
    public int totalTime;
    public int nextSegment;
    public int prevHeading;
    public int heading;
    public int groundHeight;
    private int prevGroundHeight;
    private int surfaceWidth;
    public int prevSlope;
    public int slope;
    private int prevZ;
    public int events;
    public boolean inRace;
    public boolean started;
    /**
     * Indexed by steerCount + 2, so steerCount must stay within -2..2; it maps each steering step
     * to a course value.
     */
    private static byte[] steerTable = {-15, -5, 0, 5, 15};
    int accelRating;
    int topSpeedRating;
    private int spriteFrameCount = 0;
    public int lastMode;
    public int prevOffset;
    public int pivotX;
    public int pivotY;

    public Ship(Tracer tracer, int shipIndex) {
        super(tracer);
        lap = 0;
        weight = 1;
        gearRatios = GameView.gearRatios[shipIndex];
        topSpeedRating = GameView.topSpeeds[shipIndex];
        accelRating = GameView.accelerations[shipIndex];
        // The handling ratings come from the first three table entries, not from shipIndex, so
        // every ship shares the same braking and steering constants.
        int tA = GameView.handlingRatings[0];
        int tB = GameView.handlingRatings[1];
        int tC = GameView.handlingRatings[2];
        // Derived tuning with topSpeedRating 200 and accelRating 100 gives scaleBase 12288, accel 614
        // and massFactor 240. Resistance, speed*speed/massFactor>>10, then equals accel at speed
        // 12288, so scaleBase acts as the top speed.
        scaleBase = (topSpeedRating * 12288) / 200;
        accel = ((accelRating * scaleBase) / topSpeedRating) / 10;
        // scaleBase*scaleBase stays within int range only while scaleBase is below 46341, which
        // means topSpeedRating up to 754.
        massFactor = ((scaleBase * scaleBase) / accel) >> 10;
        // With tB 5, brakeForce is 256 and reverseForce -128; with tA 5, steerLimit is 8 and
        // steerMax 52; steerOffset is tC + 10.
        brakeForce = ((tB * 512) / 10);
        reverseForce = -(brakeForce >> 1);
        steerOffset = (((tC * 10) / 10) + 10);
        steerLimit = (((tA * 8) / 10) + 4);
        steerMax = (((tA * 15) / 10) + 45);
        // Without a tracer, radius and spriteFrameCount keep their defaults.
        if (tracer == null) {
            return;
        }
        // A frame 50 pixels wide gives radius (50*36<<10)/179/2 = 5148.
        radius = (((tracer.getFrameWidth() * 36) << 10) / 179) / 2;
        spriteFrameCount = tracer.frames.length;
    }

    public final void reset() {
        super.reset();
        // With no laps the previous lapSplits array is kept.
        if (Racer.race.lapCount > 0) {
            lapSplits = new int[Racer.race.lapCount];
        }
        collisionFlags = 0;
        events = 0;
        totalTime = 0;
        lapTime = 0;
        // lap becomes 1 on the first pass through segment 0, which is when update starts the
        // timers.
        lap = 0;
        rank = 1;
        speed = 0;
        verticalSpeed = 0;
        slip = 0;
        course = 0;
        steerCount = 0;
        extraDrag = 0;
        drifting = false;
        steerVelocity = 0;
        inRace = true;
        started = true;
    }

    public int chooseSteering() {
        int mode = 0;
        int difficulty;
        // The player gets top difficulty, used when it is auto-driven. For others, selectedCar 1,
        // rank 3 against player rank 1, and 8 segments behind gives 1 + 2 + 2 = 5, clamped to 2.
        if (this == Racer.race.player) {
            difficulty = 2;
        } else {
            difficulty = RaceScreen.selectedCar + (rank - Racer.race.player.rank) - rankGap(this, Racer.race.player) / 4;
            if (difficulty < 0) {
                difficulty = 0;
            }
            if (difficulty >= 3) {
                difficulty = 2;
            }
        }
        // Difficulty 0, 1 and 2 give lookAhead 2, 4, 6, turnAngleLimit 24, 19, 14 and
        // vulnerableAngle 0, 7, 15.
        int lookAhead = 2 + ((difficulty * 8) >> 2);
        int turnAngleLimit = 24 - ((difficulty * 20) >> 2);
        int safeWidthBase = 2 + difficulty;
        int vulnerableAngle = (difficulty * 30) >> 2;
        short minSurface = ((short[])null)[trackIndex];
        int scanIdx = trackIndex;
        int scanHeading = RaceScreen.atan2Fixed(((int[])null)[0], ((int[])null)[1], ((int[])null)[0], ((int[])null)[1]);
        boolean scanning = true;
        // Narrowest surface among the upcoming segments that keep roughly the same heading
        for (int i = 0; i < lookAhead; i++) {
            scanIdx = Racer.nextIndex(scanIdx);
            if (scanning && Math.abs(wrapAngle(RaceScreen.atan2Fixed(((int[])null)[0], ((int[])null)[1], ((int[])null)[0], ((int[])null)[1]), scanHeading)) <= 4) {
                short neighborSurface;
                if ((neighborSurface = ((short[])null)[scanIdx]) < minSurface) {
                    minSurface = neighborSurface;
                }
            } else {
                // Once one segment turns by more than 4 from scanHeading, scanning stays off, so
                // later segments no longer narrow minSurface.
                scanning = false;
            }
        }
        // Widths are shifted by 10 into the scale of lateralOffset; minSurface 10 at difficulty 1
        // gives adjacentSafeWidth 1280 and maxSafeWidth -1280.
        int adjacentSafeWidth = ((minSurface << 10) >> 1) * difficulty >> 2;
        int maxSafeWidth = -(minSurface << 10 >> 2) + adjacentSafeWidth;
        int angleToNext = wrapAngle(RaceScreen.atan2Fixed(posX, posY, ((int[])null)[0], ((int[])null)[1]), angle);
        int relativeHeading = wrapAngle(RaceScreen.atan2Fixed(((int[])null)[0], ((int[])null)[1], ((int[])null)[0], ((int[])null)[1]), scanHeading);
        // Result bits 4 and 8 steer in opposite directions as read by updatePhysics and 2 is the
        // brake, so 6 and 10 steer while braking; a drifting ship steers back once course passes
        // 15 either way.
        if (drifting) {
            if (course > 15) {
                mode = 4;
            } else if (course < -15) {
                mode = 8;
            }
        } else if (lateralOffset > (minSurface << 10 >> 1) - ((radius << 1) / 3)) {
            mode = 4;
        } else if (lateralOffset < -(minSurface << 10 >> 1) + ((radius << 1) / 3)) {
            mode = 8;
        } else if (angleToNext > turnAngleLimit) {
            int widthDelta = lateralOffset - prevOffset;
            if (relativeHeading < 10 && widthDelta > -2048) {
                if (lateralOffset < (minSurface << 10 >> 1) - ((radius << 2) / 3)) {
                    mode = 8;
                }
            } else {
                mode = 8;
                if ((angleToNext > vulnerableAngle || lateralOffset < -maxSafeWidth) && (lastMode & 8) != 0 && widthDelta <= -(safeWidthBase << 10)) {
                    mode = 10;
                }
            }
        } else if (angleToNext < -turnAngleLimit) {
            int widthDelta = lateralOffset - prevOffset;
            if (relativeHeading > -10 && widthDelta < 2048) {
                if (lateralOffset > -(minSurface << 10 >> 1) + ((radius << 2) / 3)) {
                    mode = 4;
                }
            } else {
                mode = 4;
                if ((angleToNext < -vulnerableAngle || lateralOffset > maxSafeWidth) && (lastMode & 4) != 0 && widthDelta >= safeWidthBase << 10) {
                    mode = 6;
                }
            }
        }
        // lastMode and prevOffset are the previous-frame values read by the next call.
        lastMode = mode;
        prevOffset = lateralOffset;
        return mode;
    }

    /**
     * Folds a difference into -180..180 with a single correction, e.g. 350 against 10 gives 340
     * and then -20, so inputs must lie within one turn of each other.
     */
    private static int wrapAngle(int rawAngle, int referenceAngle) {
        int diff = rawAngle - referenceAngle;
        if (diff >= 180) {
            diff -= 360;
        } else if (diff <= -180) {
            diff += 360;
        }
        return diff;
    }

    /**
     * Positive when a is ahead. Each lap of difference counts as trackLength - 1 segments: a on
     * lap 3 at index 5 and b on lap 2 at index 40, with trackLength 50, give 54 - 40 = 14.
     */
    public static int rankGap(Ship a, Ship b) {
        if (a.lap == b.lap) {
            return a.trackIndex - b.trackIndex;
        }
        int trackIndexA;
        int trackIndexB;
        if (b.lap > a.lap) {
            trackIndexA = a.trackIndex;
            trackIndexB = b.trackIndex + (b.lap - a.lap) * (Racer.race.trackLength - 1);
        } else {
            trackIndexA = a.trackIndex + (a.lap - b.lap) * (Racer.race.trackLength - 1);
            trackIndexB = b.trackIndex;
        }
        return trackIndexA - trackIndexB;
    }

    public void constrainToBounds() {
        // extraDrag carries scrape drag into the next updatePhysics call, so it lasts one frame.
        extraDrag = 0;
        int proj = ((((int[])null)[0] * RaceScreen.sin(angle)) - (((int[])null)[1] * RaceScreen.cos(angle)) - ((((int[])null)[0] * RaceScreen.sin(angle)) - (((int[])null)[1] * RaceScreen.cos(angle))));
        int trackProj = projectOnHeading(((int[])null)[0], ((int[])null)[1], angle);
        int leftOffset = -((((int[])null)[0] - posX) * RaceScreen.cos(angle) - (posY - ((int[])null)[1]) * RaceScreen.sin(angle)) >> 10;
        int rightOffset = -((((int[])null)[0] - posX) * RaceScreen.cos(angle) - (posY - ((int[])null)[1]) * RaceScreen.sin(angle)) >> 10;
        // lateralOffset is blended between the offsets at both segment ends by the covered
        // fraction (proj - trackProj) / proj; surfaceWidth is blended the same way below.
        lateralOffset = rightOffset + (leftOffset - rightOffset) * (proj - trackProj) / proj;
        surfaceWidth = ((short[])null)[trackIndex] << 10;
        int halfSurface;
        if (surfaceWidth == (((short[])null)[nextSegment] << 10)) {
            halfSurface = surfaceWidth >> 1;
        } else {
            surfaceWidth = ((surfaceWidth - (((short[])null)[nextSegment] << 10)) * trackProj) / proj + (((short[])null)[nextSegment] << 10);
            halfSurface = surfaceWidth >> 1;
        }
        int leftLimit = -halfSurface;
        int rightLimit = halfSurface;
        // The edges use half the radius, and the limits equal the half-width, so each outer test
        // and its inner test select the same case.
        int leftEdge = lateralOffset - (radius >> 1);
        int rightEdge = lateralOffset + (radius >> 1);
        if (leftEdge < -halfSurface) {
            if (leftEdge < leftLimit) {
                // The push puts the edge exactly on the limit: halfSurface 5120, radius 2048 and
                // lateralOffset -5000 give leftEdge -6024 and a push of 904 along the angle's
                // cosine and sine.
                int pushAmount = -(lateralOffset + (-leftLimit - (radius >> 1)));
                posX += pushAmount * RaceScreen.cos(angle) >> 10;
                posY += pushAmount * RaceScreen.sin(angle) >> 10;
                // Overlap times speed over scaleBase picks the hit strength: 904 overlap at speed
                // equal to scaleBase gives 904, below 1024, so a soft hit with flag 1.
                if ((((leftLimit - leftEdge) * speed) / scaleBase) >= 1024) {
                    collisionFlags |= 2;
                } else {
                    collisionFlags |= 1;
                }
            }
            if (speed != 0 && !airborne) {
                events |= 1;
                drifting = false;
                // Scraping on the ground ends a drift and adds drag proportional to speed, 768 at
                // speed equal to scaleBase; the right side adds 512 at that speed.
                extraDrag += (speed * 768) / scaleBase;
            }
        }
        if (rightEdge > halfSurface) {
            if (rightEdge > rightLimit) {
                int pushAmount = -(lateralOffset - (rightLimit - (radius >> 1)));
                posX += pushAmount * RaceScreen.cos(angle) >> 10;
                posY += pushAmount * RaceScreen.sin(angle) >> 10;
                if ((((rightEdge - rightLimit) * speed) / scaleBase) >= 1024) {
                    collisionFlags |= 2;
                } else {
                    collisionFlags |= 1;
                }
            }
            if (speed != 0 && !airborne) {
                events |= 2;
                drifting = false;
                extraDrag += (speed * 512) / scaleBase;
            }
        }
    }

    /**
     * Runs one frame for this ship, and does nothing once inRace is cleared.
     */
    public void update() {
        if (!inRace) {
            return;
        }
        events = 0;
        collisionFlags = 0;
        // Timers run only after the intro, from lap 1 on, and while race state is 0.
        if (!Racer.race.introActive && lap > 0 && Racer.race.state == 0) {
            lapTime++;
            totalTime++;
        }
        updatePhysics();
        nextSegment = Racer.nextIndex(trackIndex);
        distanceToNext = projectOnHeading(((int[])null)[0], ((int[])null)[1], heading);
        // Advance through every segment already passed
        while (distanceToNext <= 0) {
            trackIndex = nextSegment;
            if (trackIndex == 0) {
                // Crossing segment 0 stores lapTime as the split of the lap just finished; after
                // the final lap lapTime is not reset and lap goes past lapCount.
                if (lap >= 1 && lap <= Racer.race.lapCount) {
                    lapSplits[lap - 1] = lapTime;
                }
                if (lap < Racer.race.lapCount) {
                    lapTime = 0;
                }
                lap++;
            }
            nextSegment = Racer.nextIndex(trackIndex);
            prevHeading = heading;
            heading = RaceScreen.atan2Fixed(((int[])null)[0], ((int[])null)[1], ((int[])null)[0], ((int[])null)[1]);
            // prevHeading is shifted by a full turn so that heading - prevHeading, the segment's
            // turn, lies within -180..180.
            if ((heading - prevHeading) >= 180) {
                prevHeading += 360;
            } else if ((heading - prevHeading) <= -180) {
                prevHeading -= 360;
            }
            angle = prevHeading;
            prevSlope = slope;
            slope = ((short[])null)[trackIndex] == ((short[])null)[nextSegment] ? 90 : RaceScreen.atan2Fixed(0, ((short[])null)[nextSegment], 32, ((short[])null)[trackIndex]);
            // Reaching a steeper slope while on the ground launches the ship with half its speed
            // scaled by the cosine of the previous slope.
            if (elevation <= groundHeight && slope > prevSlope) {
                verticalSpeed = (speed * RaceScreen.cos(prevSlope)) >> 10 >> 1;
            }
            distanceToNext = projectOnHeading(((int[])null)[0], ((int[])null)[1], heading);
        }
        int lateral = (((int[])null)[0] - posX) * RaceScreen.cos(heading) - (posY - ((int[])null)[1]) * RaceScreen.sin(heading) >> 10;
        int turn = heading - prevHeading;
        int turnCos = RaceScreen.cos(turn);
        if (turnCos == 0) {
            turnCos = 1;
        }
        // Nominal segment length is 32768, corrected on a curve by lateral times
        // sin(turn)/cos(turn); a cosine of 0 is replaced by 1 to avoid dividing by zero.
        int segmentLength = 32768 + lateral * RaceScreen.sin(turn) / turnCos;
        // The clamp keeps (segmentLength - distanceToNext) / segmentLength from going negative;
        // with 32768, 8192 remaining and turn 20, angle becomes prevHeading + 15.
        if (distanceToNext > segmentLength) {
            distanceToNext = segmentLength;
        }
        // angle and groundHeight blend from the segment start to its end as the remaining
        // distanceToNext shrinks.
        angle = prevHeading + turn * (segmentLength - distanceToNext) / segmentLength;
        prevGroundHeight = groundHeight;
        int groundHere = ((short[])null)[trackIndex] << 10;
        int groundNext = ((short[])null)[nextSegment] << 10;
        groundHeight = groundHere == groundNext ? groundHere : groundHere + ((groundNext - groundHere) * (segmentLength - distanceToNext) / segmentLength);
        constrainToBounds();
        prevZ = elevation;
        // A ship that rested on the ground last frame gets a strong 8192 pull so it stays on a
        // descending surface; otherwise gravity adds 512 per frame.
        if (verticalSpeed == 0 && prevZ == prevGroundHeight) {
            verticalSpeed -= 8192;
        } else {
            verticalSpeed -= 512;
        }
        elevation += verticalSpeed;
        if (elevation <= groundHeight) {
            elevation = groundHeight;
            if (verticalSpeed <= 0) {
                verticalSpeed = 0;
            }
            boolean wasAirborne = airborne;
            airborne = false;
            // Only the player's landing plays the sound command and vibrates.
            if (this == Racer.race.player && wasAirborne && !airborne) {
                GameView.runSoundCommand(3, 4);
                GameView.vibrate(300);
            }
            return;
        }
        // Above the surface the ship is airborne, and the player is also put into the drifting
        // state.
        airborne = true;
        if (this == Racer.race.player) {
            drifting = true;
        }
    }

    /**
     * Distance to the target along the given heading, positive while the target lies ahead; the
     * shift by 10 removes the fixed-point scale of sin and cos.
     */
    public final int projectOnHeading(int targetX, int targetY, int heading) {
        return ((targetX - posX) * RaceScreen.sin(heading)) + ((posY - targetY) * RaceScreen.cos(heading)) >> 10;
    }

    public final void onHit(int localPivotX, int localPivotY, int velocityX, int velocityY) {
        pivotX = localPivotX;
        pivotY = localPivotY;
        // A zero impulse only records a hard hit and leaves motion unchanged.
        if (velocityX == 0 && velocityY == 0) {
            events |= 128;
            collisionFlags |= 2;
            return;
        }
        // Impulses with |x| + |y| of 1024 or more count as hard hits, event 128 and flag 2;
        // smaller ones as soft, event 64 and flag 1.
        if (Math.abs(velocityX) + Math.abs(velocityY) >= 1024) {
            events |= 128;
            collisionFlags |= 2;
        } else {
            events |= 64;
            collisionFlags |= 1;
        }
        posX += velocityX;
        posY += velocityY;
        // The motion along angle + slip becomes a vector, the impulse is added, and the result is
        // turned back into a wrapped slip and a speed.
        int worldVelX = (speed * RaceScreen.sin(angle + slip)) >> 10;
        int worldVelY = ((-speed) * RaceScreen.cos(angle + slip)) >> 10;
        int combinedVelX = worldVelX + velocityX;
        int combinedVelY = worldVelY + velocityY;
        slip = RaceScreen.atan2Fixed(0, 0, combinedVelX, combinedVelY) - angle;
        if (slip >= 180) {
            slip -= 360;
        } else if (slip <= -180) {
            slip += 360;
        }
        speed = RaceScreen.fixedSqrt((combinedVelX * combinedVelX + combinedVelY * combinedVelY) >> 10);
        // A changed direction starts a drift; steerVelocity gets 4 toward the new slip only if it
        // was zero.
        if (course != slip) {
            drifting = true;
            if (steerVelocity == 0) {
                if (slip > course) {
                    steerVelocity = 4;
                } else if (slip < course) {
                    steerVelocity = -4;
                }
            }
        }
    }

    public void updatePhysics() {
        // accel is recomputed on every call, so changes made by applyDrag or the steering branches
        // below last only until the next call.
        accel = ((accelRating * scaleBase) / topSpeedRating) / 10;
        int inputBits;
        if (this == Racer.race.player && !Racer.race.showResult) {
            inputBits = Game.keyStates;
        } else {
            inputBits = chooseSteering();
            // In RaceScreen state 3 the player is auto-driven with the brake bit only.
            if (RaceScreen.instance.state == 3 && this == Racer.race.player) {
                inputBits = 2;
            }
        }
        if (this == Racer.race.player) {
            if ((inputBits & 2) != 0) {
                if (shape.frameStep == (spriteFrameCount >> 1)) {
                    ((Tracer)null).setActive(true);
                } else {
                    ((Tracer)null).setActive(false);
                }
            } else {
                ((Tracer)null).setActive(false);
            }
        }
        if (!Racer.race.introActive && !airborne) {
            // Bits 4, 1024 and 256 steer one way, 8, 2048 and 512 the other. While drifting,
            // steerVelocity is raised to at least steerLimit and accel becomes reverseForce,
            // halved when bit 4 is set; otherwise only the 1024 or 256 bits at speed 4096 or more
            // start a drift, else steerCount steps toward -2.
            if ((inputBits & 4) != 0 || (inputBits & 1024) != 0 || (inputBits & 256) != 0) {
                if (speed > 0) {
                    if (drifting) {
                        if (steerVelocity > -steerLimit) {
                            steerVelocity = -steerLimit;
                        }
                        if ((inputBits & 4) == 0) {
                            accel = reverseForce;
                        } else {
                            accel = reverseForce >> 1;
                        }
                    } else if (speed >= 4096 && (inputBits & 4) == 0) {
                        steerVelocity = -steerLimit;
                        drifting = true;
                    } else if (steerCount > -2) {
                        steerCount--;
                    }
                }
            } else if ((inputBits & 8) != 0 || (inputBits & 2048) != 0 || (inputBits & 512) != 0) {
                if (speed > 0) {
                    if (drifting) {
                        if (steerVelocity < steerLimit) {
                            steerVelocity = steerLimit;
                        }
                        if ((inputBits & 8) == 0) {
                            accel = reverseForce;
                        } else {
                            accel = reverseForce >> 1;
                        }
                    } else if (speed >= 4096 && (inputBits & 8) == 0) {
                        steerVelocity = steerLimit;
                        drifting = true;
                    } else if (steerCount < 2) {
                        steerCount++;
                    }
                }
            } else if (drifting) {
                if (steerVelocity > 2) {
                    steerVelocity -= 2;
                    if (steerVelocity < 2) {
                        steerVelocity = 2;
                    }
                } else if (steerVelocity < -2) {
                    steerVelocity += 2;
                    if (steerVelocity > -2) {
                        steerVelocity = -2;
                    }
                }
                accel = (speed * speed / massFactor >> 10) - ((reverseForce >> 2) * RaceScreen.sin(Math.abs(course)) >> 10);
            } else if (!drifting) {
                if (steerCount > 0) {
                    steerCount--;
                } else if (steerCount < 0) {
                    steerCount++;
                }
            }
            if (!drifting) {
                // Steering is sharper at low speed: steerOffset 15 and steerCount 2 give slip
                // (55*2*7)/24 = 32 at speed 0 and (15*14)/24 = 8 at speed scaleBase.
                slip = (((steerOffset + ((40 * (scaleBase - speed)) / scaleBase)) * steerCount * 7) / 24);
                course = steerTable[(steerTable.length >> 1) + steerCount];
            }
        }
        int resistance = speed * speed / massFactor >> 10;
        int oldSpeed = speed;
        if (!airborne) {
            // Braking, or the intro, adds brakeForce to extraDrag instead of accelerating; accel
            // is scaled by the cosine of slip, so sliding sideways gains less.
            if (Racer.race.introActive || (inputBits & 2) != 0) {
                if (oldSpeed > 0) {
                    events |= 4096;
                }
                extraDrag += brakeForce;
            } else {
                speed += (accel * RaceScreen.cos(Math.abs(slip))) >> 10;
            }
        }
        if (!airborne) {
            // extraDrag here also holds the scrape drag set by the previous frame's
            // constrainToBounds.
            speed += -resistance - extraDrag;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (oldSpeed == 0 && speed > 0) {
            events |= 2048;
        }
        if (speed > 0) {
            // Motion follows angle plus slip, minus the segment's turn.
            int moveAngle = (angle - (heading - prevHeading)) + slip;
            posY += -(speed * RaceScreen.cos(moveAngle)) >> 10;
            posX += (speed * RaceScreen.sin(moveAngle)) >> 10;
        }
        if (drifting && !airborne) {
            // A drift continues only at speed 4096 or more while course or slip exceed 15 or
            // steerVelocity is at the limit; otherwise it ends and slip snaps to course.
            if ((Math.abs(course) > 15 || Math.abs(slip) > 15 || Math.abs(steerVelocity) >= steerLimit) && speed >= 4096) {
                if (speed < 4096) {
                    if (course >= 15) {
                        steerVelocity = -2;
                    } else if (course <= -15) {
                        steerVelocity = 2;
                    }
                }
                course += steerVelocity;
                if (course > steerMax) {
                    course = steerMax;
                } else if (course < -steerMax) {
                    course = -steerMax;
                }
                // slip chases course by courseDelta: with scaleBase 12288 and speed 8192 the base
                // is 2, plus 4*|course - slip|/100, e.g. 2 more for a gap of 50.
                int courseDelta = 4 - (4 * (speed - 4096) / (scaleBase - 4096));
                if (courseDelta == 0) {
                    courseDelta = 1;
                }
                courseDelta += (4 * Math.abs(course - slip)) / 100;
                if (course > slip) {
                    slip += courseDelta;
                    return;
                } else if (course < slip) {
                    slip -= courseDelta;
                    return;
                } else {
                    return;
                }
            }
            drifting = false;
            slip = course;
        }
    }

    /**
     * Scales accel by selectedCar: 20/23 for 0, 21/23 for 1 and 20/24 from 2 on, so accel 614 at
     * selectedCar 0 becomes 533.
     */
    public void applyDrag() {
        if (RaceScreen.selectedCar >= 2) {
            accel = (accel * 20) / 24;
        } else {
            accel = (accel * (20 + RaceScreen.selectedCar)) / 23;
        }
    }
}
