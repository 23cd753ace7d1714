/**
 * Simulates one kart per slot and mirrors its motion into the inherited racer fields. Each frame
 * update() gets input bits from the keys, a scripted stop or computeAiInput(), applies thrust,
 * drag, steering and drift, and then moveAlongHeading() walks the kart across track nodes, sliding
 * along walls. setPosition() refreshes the integer race fields and rebuilds the wheel and body
 * matrices. collideWith() finds overlap between two karts with a separating-axis test and pushes
 * both apart through applyBounce(). updateEffects() turns this frame's event bits into skid marks
 * and screen effects for the player, and render()/renderBody() draw the meshes.
 */
public class Kart extends Ship {
	/**
	 * Steering clamp in radians, starting at 2.5°. It is static, so each constructor call
	 * overwrites it for all karts and the last kart built sets the value every kart uses.
	 */
	private static float maxSteer = 0.04363323f;
	/**
	 * Quadratic drag constant: update() subtracts moveSpeed² / dragDivisor each frame.
	 */
	private float dragDivisor;
	private float topSpeed;
	private float thrust;
	private float brakeDecel;		// ブレーキON時の減速量
	/**
	 * Half extents in world units, from the slot's carHalfExtents entries divided by 1024; used
	 * for corners, skid marks and the overlap test.
	 */
	public float halfWidth;
	public float halfLength;
	private float reverseAccel = 0.4f;
	private float verticalSpeed;
	/**
	 * Driving sub-state inside mode 1: 2 drives forward, 1 reverses with negative moveSpeed, 0
	 * (from setMode(0)) makes update() skip the speed step.
	 */
	private int state;
	/**
	 * Signed speed in world units per frame; negative only in reverse, where update() floors it at
	 * -8.
	 */
	float moveSpeed = 0f;
	private float prevSpeed;

	/**
	 * Float position with y as height; position[] holds the same values and the inherited
	 * posX/posY hold integer x and z.
	 */
	float worldX;
	float worldY;
	float worldZ;

	/**
	 * Track height under the kart now and one move earlier; comparing them with worldY separates
	 * grounded, airborne and landing.
	 */
	private float groundY;
	private float prevGroundY;
	
	/**
	 * Signed per-frame body rotation while drifting, kept within ±driftTurnLimit.
	 */
	private float driftTurnRate;
	float driftTurnLimit;
	/**
	 * Direction of motion in radians, kept in [0, 2π); moveAlongHeading() turns it into the step
	 * (cos, -sin) in x/z.
	 */
	float travelHeading;
	/**
	 * Direction the body points; equal to travelHeading except while drifting or airborne.
	 */
	float bodyHeading;
	float bodyPitchAngle;
	private float bodyRollAngle;
	private float pitchAngle;
	private float rollAngle;
	private float alignment;
	boolean facingForward;
	/**
	 * Node index sampled only when segIndex is a multiple of 4; lap counting checks it to see that
	 * node 0 was reached from the last few nodes.
	 */
	private int lastSegment;
	/**
	 * Bit 1 is set at the half-way node and cleared when a lap is counted.
	 */
	private int lapFlags = 0;
	boolean reversed;
	private float prevX;
	private float prevY;
	private float prevZ;
	float[] position;
	private Matrix bodyMatrix;
	private Matrix wheelMatrix;
	int segIndex;

	/**
	 * Top-level mode from setMode(): 1 drives, 4 waits stopped for input, 0 leaves update() doing
	 * nothing after reading input.
	 */
	private int mode;
	public static TrackView trackView;
	private float[] tmpDir = new float[2];
	/**
	 * Bits tested one by one in update(): 4 and 8 steer opposite ways, 2 brakes forward motion or
	 * drives reverse.
	 */
	private int inputFlags;
	private float[] otherPos = new float[2];
	private float[] trackPos = new float[2];
	private float[] nodeCenter = new float[2];
	private float[] stepStart = new float[2];
	private float[] nextPos = new float[2];
	private float[] wallDir = new float[2];
	private float[] pushOut = new float[2];
	private float[][] corners = new float[4][2];
	/**
	 * This frame's and last frame's skid segment ends per side, as x, y, z pairs in shorts, joined
	 * into quads.
	 */
	private short[] leftMark = new short[6];
	private short[] rightMark = new short[6];
	private short[] prevLeftMark = new short[6];
	private short[] prevRightMark = new short[6];
	private float[][] corners3 = new float[4][3];
	private short[] markQuad = new short[12];
	private float[] screenPtA = new float[4];
	private float[] screenPtB = new float[4];
	/**
	 * False breaks the skid strip, so the next segment starts fresh instead of joining an old one.
	 */
	private boolean markActive = false;
	private Matrix markMatrix = Matrix.create();
	/**
	 * Scratch for collideWith(): relative centres, each body's two unit axes, half extents per
	 * axis and projected interval bounds.
	 */
	private float[] relA = new float[2];
	private float[] relB = new float[2];
	private float[][] axes = new float[2][2];
	private float[][] axes2 = new float[2][2];
	private float[] halfA = new float[2];
	private float[] halfB = new float[2];
	private float[][] projected = new float[4][2];
	private float[][] projectedB = new float[4][2];
	private float[] minA = new float[2];
	private float[] maxA = new float[2];
	private float[] minB = new float[2];
	private float[] maxB = new float[2];
	private float[] tmp3a = new float[3];
	private float[] tmp3b = new float[3];
	private float[] tmp2a = new float[2];
	private float[] tmp2b = new float[2];
	/**
	 * Set once at class load from the starting 2.5° value, so it stays 10° after constructors
	 * change maxSteer.
	 */
	private static float maxSteerWide = maxSteer * 4f;
	private float[] segStart = new float[2];
	private float[] segEnd = new float[2];
	private float[] probe = new float[2];
	private float[] prevLinePoint = new float[2];
	private float[] probeStart = new float[2];
	private float[] probeEnd = new float[2];
	private float[] probeAlt = new float[2];
	private float[] tmpVec = new float[2];
	/**
	 * Signed count of frames a steer key is held, positive for bit 4 and negative for bit 8; only
	 * the player's vehicle advances it.
	 */
	private int steerTimer;
	/**
	 * Non-drift steer in radians, within ±maxSteer; it rotates travelHeading through turn() each
	 * frame.
	 */
	private float steerAngle;
	int index;
	/**
	 * Looked up only when ScreenLayout.splitKartMeshes is set; otherwise they stay null.
	 */
	private Object chassisModel;
	private Object wheelModel;

	/**
	 * Reads the slot's size, gear and rating tables and derives the motion constants. Example with
	 * topSpeedRating 200 and accelRating 100: topSpeed 200·40/200 = 40, thrust 100·40/200/10 = 2.
	 */
	public Kart(Tracer tracer, int slot) {
		super(null, slot);
		trackView = RaceScreen.track;
		index = slot;
		inRace = true;
		started = true;
		halfWidth = GameView.carHalfExtents[slot * 2] / 1024f;
		halfLength = GameView.carHalfExtents[slot * 2 + 1] / 1024f;
		position = new float[3];
		gearRatios = GameView.gearRatios[slot];
		topSpeedRating = GameView.topSpeeds[slot];
		accelRating = GameView.accelerations[slot];

		int steerBase = GameView.handlingRatings[0];
		int turnBase = GameView.handlingRatings[1];
		int accelBase = GameView.handlingRatings[2];

		// 最高速度
		topSpeed = (topSpeedRating * 40) / 200;
		// Thrust scales with the acceleration-to-top-speed rating ratio; equal ratings give
		// topSpeed/10.
		thrust = (accelRating* this.topSpeed) / topSpeedRating;
		thrust /= 10;
		// 最高速度で抵抗が加速とつり合う係数
		dragDivisor = this.topSpeed * this.topSpeed / thrust;
		// Braking per frame from handling entry 2, e.g. 10 gives 1.2.
		brakeDecel = accelBase * 1.2f / 10f;
		// 1° per 10 rating points on a 2° base, e.g. turnBase 10 gives 3°.
		maxSteer = 0.017453294f * turnBase / 10f + 0.034906585f;
		// Same rule on a 6° base. Every slot reads the same handlingRatings entries.
		driftTurnLimit = 0.01745329f * steerBase / 10f + 0.10471976f;
		bodyMatrix = Matrix.create();
		wheelMatrix = Matrix.create();
        if (ScreenLayout.splitKartMeshes) {
            chassisModel = trackView.carModels[slot].findMesh(1);
            wheelModel = trackView.carModels[slot].findMesh(2);
        }
	}

	/**
	 * With dragDivisor recomputed below, karts with selectedCar 2 or more keep their top speed but
	 * reach it more slowly, while cars 0 and 1 lose top speed too.
	 */
	public final void applyDrag() {
		if ( RaceScreen.selectedCar >= 2 ){
			// Cars 0 and 1 also scale topSpeed, by 20/23 and 21/23. Cars 2 and up scale only
			// thrust.
			thrust = thrust * 20f / 24f;
		} else {
			thrust = thrust * (RaceScreen.selectedCar + 20) / 23f;
			topSpeed = topSpeed * (RaceScreen.selectedCar + 20) / 23f;
		}
		// Recomputed so the balance still holds and the new topSpeed stays the top speed. Each call
		// compounds the scaling, so this should run once per kart.
		dragDivisor = this.topSpeed * this.topSpeed / thrust;
	}

	/**
	 * topSpeed in the ×1024 fixed point that setPosition() uses for speed, e.g. 40 gives 40960.
	 */
	public final int maxSpeedFixed() {
		return (int)( this.topSpeed * 1024f );
	}
	
	/**
	 * prevSpeed is set equal so the next setPosition() sees no speed change and adds no pitch
	 * kick.
	 */
	public final void presetSpeed() {
		moveSpeed = prevSpeed = topSpeed - 1;
	}
	
	/**
	 * Returns at once for karts not in the race. Mode 1 drives and moves; mode 4 waits for input
	 * to choose forward or reverse.
	 */
	public final void update() {
		if ( !inRace ){
			return;
		}
		
		// Timers run only after the intro, from the first lap on and while the race state is 0.
		if ( ! Racer.race.introActive && lap > 0 ){
			if ( Racer.race.state == 0 ){
				++lapTime;
				++totalTime;
			}
		}
		// Cleared each frame so bits set by movement and collisions describe only this frame when
		// updateEffects() reads them.
		events = 0;
		collisionFlags = 0;
		readInput();
		
		switch (mode) {
		case 1:
			float slipSpeed = 0;
			switch (state) {
			case 1:
			case 2:
				// At moveSpeed = topSpeed drag equals thrust. Example: topSpeed 40, thrust 2,
				// dragDivisor 800 gives 1600/800 = 2.
				float resist = moveSpeed * moveSpeed / dragDivisor;
				float oldSpeed = moveSpeed;
				float brake = 0;
				if (state == 2) {
					// Normal driving: on the ground thrust is added whenever bit 2 is clear, bit 1
					// not consulted; in the air only drag acts.
					if (isAboveGround() || !drifting) {
						if (!isAboveGround()) {
							if ((inputFlags & 2) != 0) {
								if (oldSpeed > 0) {
									events |= 0x1000;
								}
								brake += brakeDecel;
							} else {
								moveSpeed += thrust;
							}
						}
						moveSpeed += -resist - brake;
						// Reaching zero stops the kart in mode 4 instead of rolling into reverse;
						// reverse starts only from mode 4.
						if (moveSpeed <= 0) {
							moveSpeed = 0;
							setMode(4);
						}
					} else {
						// Drift: velocity splits into a part along bodyHeading, which gets thrust
						// minus drag, and a sideways slip shrinking 1.5 per frame; their sum gives
						// the new heading and speed. Example: speed 20 at 0.5 rad gives slip 9.59,
						// reduced to 8.09.
						float headingDiff = travelHeading - bodyHeading;

						// Heading gap in whole degrees, brought inside ±180 and clamped to ±60;
						// computeAiInput() steers on it while drifting.
						course = (int) (headingDiff * 57.29578f);
						if (course > 180) {
							course = 360 - course;
						} else if (course < -180) {
							course = 360 + course;
						}
						if (course < -60) {
							course = -60;
						}
						if (course > +60) {
							course = +60;
						}
						float forwardSpeed = moveSpeed * MathUtil.cos(headingDiff) + (thrust - resist);
						slipSpeed = moveSpeed * MathUtil.sin(headingDiff);
						float sideAngle = bodyHeading + MathUtil.HALF_PI;
						float slipDecay = 1.5f;

						// The decay takes the slip's sign and max/min stop at zero, so slip never
						// flips side.
						if (slipSpeed < 0) {
							slipDecay = -slipDecay;
						}
						if (slipSpeed > 0) {
							slipSpeed = MathUtil.max(slipSpeed - slipDecay, 0);
						} else if (slipSpeed < 0) {
							slipSpeed = MathUtil.min(slipSpeed - slipDecay, 0);
						}
						float slipX = slipSpeed * MathUtil.cos(sideAngle);
						float slipY = slipSpeed * MathUtil.sin(sideAngle);
						float forwardX = forwardSpeed * MathUtil.cos(bodyHeading);
						float forwardY = forwardSpeed * MathUtil.sin(bodyHeading);
						float sumX = forwardX + slipX;
						float sumY = forwardY + slipY;
						travelHeading = MathUtil.atan2(sumY, sumX);
						moveSpeed = MathUtil.sqrt(sumX * sumX + sumY * sumY);
					}
				} else if (state == 1) {
					// Reverse: moveSpeed is negative, and bit 2 pushes it further back at 0.4 per
					// frame.
					if ((inputFlags & 2) != 0) {
						moveSpeed -= reverseAccel;
					} else if ((inputFlags & 1) != 0) {
						// Bit 1 eases reverse toward zero by brakeDecel; with no key it coasts
						// back by reverseAccel.
						moveSpeed += brakeDecel;
					} else {
						moveSpeed += reverseAccel;
					}
					if (moveSpeed >= 0) {
						moveSpeed = 0;
						setMode(4);
						break;
					}
					if (moveSpeed <= -8f) {
						moveSpeed = -8f;
					}
				}
				break;
			}
			// In the air steer keys are ignored: the last steer or drift rate shrinks by 1.2 each
			// frame and turns only the body, e.g. 0.05 rad becomes 0.0417, then 0.0347.
			if (isAboveGround()) {
				if (drifting) {
					driftTurnRate /= 1.2f;
					bodyHeading -= driftTurnRate;
				} else {
					steerAngle /= 1.2f;
					bodyHeading -= steerAngle;
				}
				while (bodyHeading < 0) {
					bodyHeading += MathUtil.TWO_PI;
				}
				while (bodyHeading >= MathUtil.TWO_PI) {
					bodyHeading -= MathUtil.TWO_PI;
				}
			} else {
				boolean steerPressed = false;
				if ((inputFlags & 4) != 0) {
					if (drifting) {
						if (driftTurnRate > -driftTurnLimit) {
							// Drift turn rate grows 0.8° per frame up to driftTurnLimit.
							driftTurnRate -= 0.013962634f;
							if (driftTurnRate < -driftTurnLimit) {
								driftTurnRate = -driftTurnLimit;
							}
						}
					} else if (Math.abs(steerTimer) >= 5 && !(moveSpeed < 15f)) {
						drifting = true;
						driftTurnRate = -0.017453292f;
					} else {
						// Steer builds 1° per frame up to maxSteer; reverse passes the negated
						// angle, so the same key turns the heading the other way when backing.
						steerAngle -= 0.017453292f;
						if (steerAngle < -maxSteer) {
							steerAngle = -maxSteer;
						}
						if (state == 2) {
							turn(steerAngle);
						} else {
							turn(-steerAngle);
						}
					}
					steerPressed = true;
				} else if ((inputFlags & 8) != 0) {
					if (drifting) {
						if (driftTurnRate < driftTurnLimit) {
							driftTurnRate += 0.013962634f;
							if (driftTurnRate > driftTurnLimit) {
								driftTurnRate = driftTurnLimit;
							}
						}
					} else if (Math.abs(steerTimer) >= 5 && !(moveSpeed < 15f)) {
						drifting = true;
						driftTurnRate = 0.017453292f;
					} else {
						steerAngle += 0.017453292f;
						if (steerAngle > maxSteer) {
							steerAngle = maxSteer;
						}
						if (state == 2) {
							turn(steerAngle);
						} else {
							turn(-steerAngle);
						}
					}
					steerPressed = true;
				} else if (drifting) {
					if (driftTurnRate > 0) {
						driftTurnRate -= 0.017453292f;
						if (driftTurnRate < 0) {
							driftTurnRate = 0;
						}
					} else if (driftTurnRate < 0) {
						driftTurnRate += 0.017453292f;
						if (driftTurnRate > 0) {
							driftTurnRate = 0;
						}
					}
				} else {
					// No key, no drift: steer recentres 0.5° per frame and keeps turning the
					// heading until zero.
					if (steerAngle > 0) {
						steerAngle -= 0.008726646f;
						if (steerAngle < 0) {
							steerAngle = 0;
						}
					} else if (steerAngle < 0) {
						steerAngle += 0.008726646f;
						if (steerAngle > 0) {
							steerAngle = 0;
						}
					}
					if (steerAngle != 0) {
						if (state == 2) {
							turn(steerAngle);
						} else {
							turn(-steerAngle);
						}
					}
				}
				// ハンドルを元に戻すとき
				if (drifting) {
					float steerEps = 0.08726646f;

					// Drift ends, snapping travelHeading to the body, when headings are within 5°
					// and either speed is below 15 or no key is held, slip is gone and the rate is
					// under the limit.
					if ((moveSpeed < 15f && angleDiff(travelHeading, bodyHeading) <= steerEps) || (!steerPressed && slipSpeed == 0
							&& angleDiff(travelHeading, bodyHeading) <= steerEps && MathUtil.abs(driftTurnRate) < driftTurnLimit)) {
						drifting = false;
						travelHeading = bodyHeading;
					} else {
						// Otherwise the body keeps rotating; once the rate is zero travelHeading
						// is brought toward the body through approachAngle with a 5° step.
						bodyHeading -= driftTurnRate;

						if (driftTurnRate == 0) {
							travelHeading = MathUtil.approachAngle(travelHeading, bodyHeading, steerEps);
						}
						while (bodyHeading < 0) {
							bodyHeading += MathUtil.TWO_PI;
						}
						while (bodyHeading >= MathUtil.TWO_PI) {
							bodyHeading -= MathUtil.TWO_PI;
						}
					}
				} else {
					bodyHeading = travelHeading;
				}
			}
			moveAlongHeading(moveSpeed);
			int curSegment = segIndex;

			// Crossing node 0 counts only after this half-way mark.
			if (curSegment == trackView.nodeCount / 2) {
				lapFlags |= 1;
			}

			// Needs lastSegment among the last four nodes; any four consecutive indices hold a
			// multiple of 4, so with 100 nodes node 96 qualifies once the kart is seen on it.
			if (curSegment == 0 && lastSegment >= trackView.nodeCount - 4 && (lapFlags & 1) == 1) {
				// Splits are kept only for laps 1 to lapCount; after the final lap lapTime keeps
				// running and lap still increases.
				if (lap >= 1 && lap <= Racer.race.lapCount) {
					lapSplits[lap - 1] = lapTime;
				}
				if ( lap < Racer.race.lapCount ) {
					lapTime = 0;
				}
				++lap;
				lapFlags = 0;
			}
			if ((segIndex & 3) == 0) {
				reversed = !facingForward;
				lastSegment = curSegment;
			}
			break;
		case 4:
			// Stopped: a steer key sets full steer at once without turning; setMode(1) sets state
			// 2, so state 1 must be written after it.
			if ((inputFlags & 4) != 0) {
				steerAngle = -maxSteer;
			} else 
			if ((inputFlags & 8) != 0) {
				steerAngle = maxSteer;
			}
			if ((inputFlags & 2) != 0 || moveSpeed < 0) {
				setMode(1);
				state = 1;
			} else if ((inputFlags & 1) != 0 || moveSpeed > 0) {
				setMode(1);
				state = 2;
			}
			// A zero-speed move still runs gravity, landing and setPosition().
			moveAlongHeading(moveSpeed);
		break;
		}
	}
	
	/**
	 * Input comes from a scripted stop in race screen state 3, the keys for the player's vehicle
	 * until results show, and computeAiInput() otherwise.
	 */
	public final void readInput() {
		
		// Forward speed is capped at 20 with bit 2, which brakes; reverse at -20 with bit 1, which
		// eases toward zero; both end at a stop.
		if ( this == TrackView.vehicle && ( ( RaceScreen.instance.state == 3 ))){
			if ( moveSpeed > 0 ){
				moveSpeed = Math.min( 20f, moveSpeed );
				inputFlags = 2;
			} else if ( moveSpeed < 0 ){
				moveSpeed = Math.max( -20f, moveSpeed );
				inputFlags = 1;
			} else {
				inputFlags = 0;
			}
		} else if ( this == TrackView.vehicle && !Racer.race.showResult ){
			inputFlags = Game.keyStates;
		} else {
			inputFlags = computeAiInput();
		}
		if (this == TrackView.vehicle) {
			if ((inputFlags & 4) != 0) {
				// Switching key during a drift jumps the count to ±5 first, so it is 6 after this
				// frame and the 5-frame check passes as soon as the drift ends.
				if (steerTimer < 0 && drifting) {
					steerTimer = 5;
				}
				++steerTimer;
			} else if ((inputFlags & 8) != 0) {
				if (steerTimer > 0 && drifting) {
					steerTimer = -5;
				}
				--steerTimer;
			} else {
				steerTimer = 0;
			}
		}
	}
	
	public final void tick() {
	}
	
	/**
	 * Places the kart on its start node with the node's tilt and heading, a spot on the node and
	 * track height, then leaves it in mode 0; lapFlags bit 1 makes the first crossing of node 0
	 * count.
	 */
	public final void resetToStart() {
		segIndex = trackIndex;
		Wheel trackSegment = trackView.nodes[segIndex];


		pitchAngle = trackSegment.forceFor(this);
		bodyPitchAngle = pitchAngle;
		rollAngle = trackSegment.torqueFor(this);
		bodyRollAngle = rollAngle;
		// Clamped, not wrapped, into [0, 2π].
		bodyHeading = MathUtil.clamp( trackSegment.getHeading(), 0f, MathUtil.TWO_PI );
		travelHeading = bodyHeading;
		lastSegment = segIndex;
		lapFlags |= 1;
		reversed = false;
		inputFlags = 0;
		steerTimer = 0;
		// Race screen state 2 gives a rolling start; otherwise the kart stands still.
		if ( RaceScreen.instance.state == 2 ){
			moveSpeed = prevSpeed = topSpeed - 1;
		} else {
			prevSpeed = 0;
			moveSpeed = 0;
		}

		float[] focus = new float[3];
		// These modes use the midpoint of vertices 9 and 6; otherwise even trackIndex uses vertex
		// 9 and odd uses vertex 6.
		if ( RaceScreen.carMode == 0 || RaceScreen.carMode == 1 || Racer.race.state == 4 ){
			float[] a = new float[3];
			trackView.nodes[segIndex].getVertex( 0 + 9, a);
		
			float[] b = new float[3];
			trackView.nodes[segIndex].getVertex( 0 + 6, b);
			focus[0] = (a[0] + b[0]) / 2f;
			focus[2] = (a[2] + b[2]) / 2f;
		} else {
			if ((super.trackIndex & 1) == 0) {
				trackView.nodes[segIndex].getVertex( 0 + 9, focus);
			} else {
				trackView.nodes[segIndex].getVertex( 0 + 6, focus);
			}
		}
		// Moves the spot halfway toward the node centre, e.g. vertex x 10 and centre x 30 give 20.
		focus[0] = (trackView.nodes[segIndex].centerX() - focus[0]) / 2 + focus[0];
		focus[2] = (trackView.nodes[segIndex].centerZ() - focus[2]) / 2 + focus[2];
		// Equal ground and world height makes the first move treat the kart as grounded, not
		// landing.
		groundY = prevGroundY = trackView.nodes[segIndex].heightAt(focus[0], focus[2]);
		setPosition( focus[0], groundY, focus[2], segIndex);
		prevX = worldX;
		prevY = worldY;
		prevZ = worldZ;
		setMode(0);
	}
	
	public final float getTravelHeading() {
		return travelHeading;
	}
	
	private void turn(float delta) {
		// Keeps travelHeading in [0, 2π).
		travelHeading -= delta;
		while (travelHeading < 0) {
			travelHeading += MathUtil.TWO_PI;
		}
		while (travelHeading >= MathUtil.TWO_PI) {
			travelHeading -= MathUtil.TWO_PI;
		}
	}

	/**
	 * Mode 1 always starts forward; mode 4 stops sounds 1 and 2, zeroes speed and ends any drift.
	 */
	public final void setMode(int newmode) {
		switch (newmode) {
			case 0:
				state = 0;
				break;
			case 1:
				state = 2;
				break;
			case 4:
				Game.stopSound(1);
				Game.stopSound(2);
				moveSpeed = 0;
				drifting = false;
				break;
		}
		mode = newmode;
	}
	
	private void moveAlongHeading(float amount) {
		tmpDir[0] = MathUtil.cos(travelHeading);
		tmpDir[1] = -MathUtil.sin(travelHeading);
		moveAlongTrack(tmpDir, amount);
	}
	
	/**
	 * Moves up to 16 sub-steps: each tries the remaining distance, resolves wall overlap, then
	 * finishes, crosses into a neighbour node and loops, or deflects off a wall and slides the
	 * rest along it. Vertical motion and landing follow, committed through setPosition().
	 */
	private void moveAlongTrack(float[] direction, float distance) {
		// query is the trackPos field, which computeAiInput() also overwrites.
		float[] query = trackPos;
		prevX = worldX;
		prevY = worldY;
		prevZ = worldZ;
		int slideSign = 0;
		int startSegment = segIndex, curSegment = startSegment;

		query[0] = worldX;
		query[1] = worldZ;
		// 後退時は向きを反転して正の距離で進める
		if (distance < 0) {
			distance = -distance;
			// Negates the caller's array in place; both callers pass the scratch tmpDir.
			VectorMath.negate(direction);
		}
		boolean proceedBkwd = false, proceedFwd = false;
		for (int guard = 0; distance > 0.01f && guard < 16; guard++) {
			VectorMath.copy(query, stepStart);
			nodeCenter[0] = trackView.nodes[curSegment].centerX();
			nodeCenter[1] = trackView.nodes[curSegment].centerZ();
			query[0] += distance * direction[0];
			query[1] += distance * direction[1];
			updateCornersSimple(query, corners);
			VectorMath.copy(query, nextPos);
			// Checks the current node first. Only if that gives no hit does it check the node
			// ahead, or the node behind when moveSpeed is negative.
			int hitFlags = trackView.nodes[segIndex].resolveCollision(this, query, corners, pushOut);
			if (hitFlags == 0) {
				hitFlags = moveSpeed >= 0 ? trackView.nodes[trackView.nextIndex(segIndex)].resolveCollision(this, query, corners, pushOut)
					: trackView.nodes[trackView.prevIndex(segIndex)].resolveCollision(this, query, corners, pushOut);
				if (hitFlags != 0) {
					VectorMath.add(query, pushOut);
				}
			} else {
				VectorMath.add(query, pushOut);
			}	

			// Tests the path from the centre of the node this sub-step is in. Flags 4 and 8 mean the
			// node was left forwards or backwards, and 1 and 2 mean a wall hit on the wallDirA or
			// wallDirB side.
			int flags = trackView.nodes[curSegment].intersectSegment(query, nodeCenter, null);
			// A crossing or wall found here overrides the first result; the second call passes
			// nextPos, which the crossing cases copy into query.
			if (flags != 0) {
				hitFlags = flags;
				trackView.nodes[curSegment].intersectSegment(query, stepStart, nextPos);
			}

			switch (hitFlags) {
				case 0:
					distance = 0;
				break;
				case 8:
					// Ignored if the walk already went the other way in this call, so it cannot
					// swing between two nodes; distance drops by the length covered to the
					// crossing.
					if (!proceedFwd) {
						VectorMath.copy(nextPos, query);
						curSegment = trackView.prevIndex( curSegment );
						distance -= VectorMath.distance(stepStart, query);
						proceedBkwd = true;
					}
				break; 	
				case 4:
					if (!proceedBkwd) {
						VectorMath.copy(nextPos, query);
						curSegment = trackView.nextIndex( curSegment );
						distance -= VectorMath.distance(stepStart, query);
						proceedFwd = true;
					}
				break;
				case 2:
				case 1:
					// +1 for flag 1 (wallDirA), -1 for flag 2 (wallDirB).
					int wallSide = 1;
					if (hitFlags == 2) {
						wallSide = -1;
					}
					if (wallSide == 1) {
						VectorMath.copy( trackView.nodes[curSegment].wallDirA, wallDir );
					} else {
						VectorMath.copy( trackView.nodes[curSegment].wallDirB, wallDir );
					}
					// Above 90° the wall direction is flipped and slideSign is -1, so wallDir
					// points the way the kart slides.
					float wallCos = VectorMath.dot(wallDir, direction);
					float wallAngle = 57.29578f * MathUtil.acos(wallCos);
					slideSign = wallAngle > 90f ? -1 : 1;
					if (slideSign == -1) {
						VectorMath.negate(wallDir);
					}
					float distance2 = distance - VectorMath.distance(stepStart, query);
					// The product picks events bit 1 or 2, which updateEffects() draws on one
					// side's corners.
					int collision = wallSide * slideSign;
					if (collision == 1) {
						events |= 1;
					} else {
						events |= 2;
					}
					distance = distance2;
					if (distance >= 0.8f) {
						collisionFlags |= 2;
					}
					// Up to 70° the heading turns by mapRange of 0–70 onto 0–10 degrees, 70–85 the
					// other way; 85–95 zeroes speed and turns by the degrees from 85 or to 95,
					// e.g. 88° turns 3°. Exactly 90 matches no branch.
					if (wallAngle < 90f) {
						if (wallAngle <= 70f) {
							travelHeading -= (1f * slideSign * wallSide) * MathUtil.mapRange(wallAngle, 0f, 70f, 0f, 10f) * 0.017453292f;
						} else if (wallAngle <= 85f) {
							travelHeading += (1f * slideSign * wallSide) * MathUtil.mapRange(wallAngle, 90f, 70f, 0f, 10f) * 0.017453292f;
						} else {
							travelHeading += 1f * slideSign * wallSide * (wallAngle - 85f) * 0.017453292f;
							moveSpeed = 0;
						}
					} else if (wallAngle > 90f) {
						if (wallAngle >= 110f) {
							travelHeading += 1f * slideSign * wallSide * MathUtil.mapRange(wallAngle, 110f, 180f, -10f, 0f) * 0.017453292f;
						} else if (wallAngle >= 95f) {
							travelHeading -= 1f * slideSign * wallSide * MathUtil.mapRange(wallAngle,110f, 90f, -10f, 0f) * 0.017453292f;
						} else {
							travelHeading -= 1f * slideSign * wallSide * (95f - wallAngle) * 0.017453292f;
							moveSpeed = 0;
						}
					}
					// Example: a 60° hit keeps |cos| = 0.5, so speed 20 becomes 9.8.
					moveSpeed = moveSpeed * MathUtil.abs(wallCos) * 0.98f;
					direction[0] = MathUtil.cos(travelHeading);
					direction[1] = -MathUtil.sin(travelHeading);
					stepStart[0] = query[0];
					stepStart[1] = query[1];
					// Leftover slides toward the wall's end vertex (9 or 6 backward, 0 or 3
					// forward); past it, the kart steps into the neighbour node, deflects against
					// that wall and slides the rest. Distance ends at 0.
					if (distance > 0.01f) {
						if (slideSign == -1) {
							trackView.nodes[curSegment].getVertex2D( wallSide == 1 ? 9 : 6, nextPos);
						} else {
							trackView.nodes[curSegment].getVertex2D( wallSide == 1 ? 0 : 3, nextPos);
						}
						distance2 = VectorMath.distance(query, nextPos);
						if (distance > distance2) {
							distance -= distance2;
							query[0] = nextPos[0];
							query[1] = nextPos[1];
							curSegment = slideSign == -1 ? trackView.prevIndex( curSegment ) : trackView.nextIndex(curSegment);
							if (wallSide == 1) {
								VectorMath.copy( trackView.nodes[curSegment].wallDirA, wallDir );
							} else {
								VectorMath.copy( trackView.nodes[curSegment].wallDirB, wallDir );
							}
							// The angle is taken before the flip, as wallAngle is above.
							float nextWallAngle = 57.29578f * MathUtil.acos(VectorMath.dot( wallDir, direction ));
							if (slideSign == -1) {
								VectorMath.negate(wallDir);
							}
							if (nextWallAngle < 90f) {
								if (nextWallAngle <= 70f) {
									travelHeading -= (1f * slideSign * wallSide) * MathUtil.mapRange(nextWallAngle, 0f, 70f, 0f, 10f) * 0.017453292f;
								} else if (nextWallAngle <= 85f) {
									travelHeading += (1f * slideSign * wallSide) * MathUtil.mapRange(nextWallAngle, 90f, 70f, 0f, 10f) * 0.017453292f;
								} else {
									travelHeading += 1f * slideSign * wallSide * (nextWallAngle - 85f) * 0.017453292f;
									moveSpeed = 0;
								}
							} else if (nextWallAngle > 90f) {
								if (nextWallAngle >= 110f) {
									travelHeading += 1f * slideSign * wallSide * MathUtil.mapRange(nextWallAngle, 110f, 180f, -10f, 0f) * 0.017453292f;
								} else if (nextWallAngle >= 95f) {
									travelHeading -= 1f * slideSign * wallSide * MathUtil.mapRange(nextWallAngle, 110f, 90f, -10f, 0f) * 0.017453292f;
								} else {
									travelHeading -= 1f * slideSign * wallSide * (95f - nextWallAngle) * 0.017453292f;
									moveSpeed = 0;
								}
							}
							VectorMath.scale(wallDir, distance);
							VectorMath.add( query, wallDir );
							distance = 0;
						} else {
							VectorMath.scale( wallDir, distance );
							VectorMath.add( query, wallDir );
							distance = 0;
						}
					}
					if (!drifting) {
						bodyHeading = travelHeading;
					}
					// A kart stopped by a wall drops to mode 4.
					if (MathUtil.abs(moveSpeed) == 0f) {
						setMode(4);
					}
				break;
			}
		}

		prevGroundY = groundY;
		groundY = trackView.nodes[curSegment].heightAt(query[0], query[1]);
		boolean hillUpHill = false;

		// worldY still holds the pre-move height, so prevGroundY == worldY means the move began
		// grounded. Slopes are negated when the index fell (except into node 0) or rose from node
		// 0.
		if (startSegment != curSegment) {
			if (prevGroundY == worldY) {
				float newNodeSlope = trackView.nodes[curSegment].getSlopeAngle();
				float oldNodeSlope = trackView.nodes[startSegment].getSlopeAngle();
				if (startSegment > curSegment && curSegment != 0
						|| startSegment < curSegment && startSegment == 0) {
					oldNodeSlope = -oldNodeSlope;
					newNodeSlope = -newNodeSlope;
				}

				// Leaving a climb for a less steep node gives upward speed moveSpeed·sin(slope),
				// and hillUpHill keeps it through the clamp below, lifting the kart off crests.
				if (oldNodeSlope > 0) {
					if (newNodeSlope < oldNodeSlope) {
						verticalSpeed = moveSpeed * MathUtil.sin(oldNodeSlope * 0.017453292f);	// 上り坂
						hillUpHill = true;
					}
				} else if (oldNodeSlope < 0) {
					verticalSpeed = moveSpeed * MathUtil.sin(oldNodeSlope * 0.017453292f);	// 下り坂
				}
			}
		} else {
			if (prevGroundY == worldY) {
				if (groundY < prevGroundY) {	// 下り坂
					// Within one node a drop sets vertical speed from the slope, negated when
					// travelling more than 90° from the node heading.
					float slopeAngle = trackView.nodes[curSegment].getSlopeAngle();
					if (angleDiff(travelHeading, trackView.nodes[curSegment].getHeading()) > MathUtil.HALF_PI) {
						slopeAngle = -slopeAngle;
					}
					verticalSpeed = moveSpeed * MathUtil.sin(slopeAngle * 0.017453292f);
				}
			}
		}

		// Gravity of 1.5 per frame.
		verticalSpeed -= 1.5f;
		float newY = worldY + verticalSpeed;
		if (newY < groundY) {
			newY = groundY;
			// prevGroundY < worldY means the kart was in the air: this is a landing.
			if (prevGroundY < worldY) {
				// 着地
				if (this == Racer.race.player) {
					trackView.bounceOffset[1] = verticalSpeed / 4;
					GameView.runSoundCommand(3, 4);
					GameView.vibrate(300);
				}
				// Bounce at a third of impact speed, dropped to 0 below 1: -6 gives 2, -2.4 gives
				// 0.8 then 0.
				verticalSpeed = -verticalSpeed / 3f;
				if (verticalSpeed < 1) {
					verticalSpeed = 0;
				}
				// Landing with the headings apart turns into a drift.
				if (bodyHeading != travelHeading) {
					drifting = true;
				}
			} else if (!hillUpHill) {
				verticalSpeed = 0;
			}
			airborne = false;
		} else {
			// airborne is set only 0.5 or more above ground.
			if (newY - groundY >= 0.5) {
				airborne = true;
			}
		}
		// Runs before prevSpeed updates, so the pitch kick sees this move's speed change.
		setPosition( query[0], newY, query[1], curSegment);
		prevSpeed = moveSpeed;
	}
	
	/**
	 * Smallest gap between headings in [0, 2π), in [0, π]; 0.1 and 6.2 give 2π - 6.1 ≈ 0.18.
	 */
	private static float angleDiff(float a, float b) {
		float f = Math.abs(a - b);
		if (f > MathUtil.PI) {
			f = MathUtil.TWO_PI - f;
		}
		return f;
	}

	/**
	 * Stores float and integer coordinates (posY gets z), ×1024 speed and degree heading,
	 * estimates lateralOffset from the integer track tables, then rebuilds both matrices.
	 */
	private void setPosition(float xPos, float yPos, float zPos, int segment) {
		segIndex = segment;
		worldX = position[0] = xPos;
		worldY = position[1] = yPos;
		worldZ = position[2] = zPos;
		posX = (int) xPos;
		posY = (int) zPos;
		trackIndex = segment;
		nextSegment = trackView.nextIndex( trackIndex );
	
		speed = (int) (moveSpeed * 1024f);
		angle = TrackView.normalizeDegrees( (int)(travelHeading * 57.29578f) );
		int sinVal = RaceScreen.sin(angle);
		int cosVal = RaceScreen.cos(angle);
		// + binds tighter than >>, so this is (a + b) >> 1, the midpoint of the node's two edge
		// points.
		int curMidX = Racer.race.trackXs[trackIndex * 2] + Racer.race.trackXs[trackIndex * 2 + 1] >> 1;
		int curMidZ = Racer.race.trackZs[trackIndex * 2] + Racer.race.trackZs[trackIndex * 2 + 1] >> 1;
		int nextMidX = Racer.race.trackXs[nextSegment * 2] + Racer.race.trackXs[nextSegment * 2 + 1] >> 1;
		int nextMidZ = Racer.race.trackZs[nextSegment * 2] + Racer.race.trackZs[nextSegment * 2 + 1] >> 1;
		int nextProj = nextMidX * sinVal - nextMidZ * cosVal;
		int curProj = curMidX * sinVal - curMidZ * cosVal;
		int projSpan = nextProj - curProj;
		distanceToNext = projectOnHeading( nextMidX, nextMidZ, angle );
		int nextLateral = -((nextMidX - posX) * cosVal - (posY - nextMidZ) * sinVal) >> 10;
		int curLateral = -((curMidX - posX) * cosVal - (posY - curMidZ) * sinVal) >> 10;
		// Blends the two nodes' side offsets by progress along the span; a zero span keeps the old
		// value.
		if (projSpan != 0) {
			lateralOffset = curLateral + (nextLateral - curLateral) * (projSpan - distanceToNext) / projSpan;
		}
		
		if ( inRace ){
			Matrix.setIdentity(wheelMatrix);
			Matrix.translate(wheelMatrix, position[0], groundY + 2f, position[2]);
			Matrix.rotate(wheelMatrix, bodyHeading * 57.29578f, 0, 1, 0);
			
			Wheel trackSegment = trackView.nodes[segIndex];
			float targetPitch = -trackSegment.forceFor(this);
			float targetRoll = -trackSegment.torqueFor(this);
			alignment = trackSegment.alignmentTo(this);
			// 4.712389 is 3π/2, so forward means alignment outside (π/2, 3π/2).
			facingForward = alignment < MathUtil.HALF_PI || alignment > 4.712389f;
			float speedChange = moveSpeed - prevSpeed;
			// Gaining over 2 in a frame raises target pitch by 12, losing over 1.5 lowers it by 8;
			// pitch and roll approach targets by 2 per frame.
			if ( speedChange > 2){
				targetPitch += 2f * 6f;
			}
			if ( speedChange < -1.5f ){
				targetPitch -= 1.0f * 8f;
			}
			pitchAngle = MathUtil.approach(pitchAngle, targetPitch, 1.0f * 2f);
			rollAngle = MathUtil.approach(rollAngle, targetRoll, 1.0f * 2f);
			Matrix.rotate(wheelMatrix, rollAngle, 1, 0, 0);
			Matrix.rotate(wheelMatrix, pitchAngle, 0, 0, 1);
			// Grounded, the body copies the wheel frame lifted by height above ground; airborne,
			// it is rebuilt with pitch falling 1.8 per frame and roll held.
			if ( ! isAboveGround() ){
				Matrix.copyTransform(bodyMatrix, wheelMatrix);
				Matrix.translateY(bodyMatrix, 0f, position[1] - groundY, 0f);
				bodyPitchAngle = pitchAngle;
				bodyRollAngle = rollAngle;
			} else {
				// 空中では車体を傾けていく
				bodyPitchAngle -= 1.8;
				Matrix.setIdentity(bodyMatrix);
				Matrix.translate(bodyMatrix, position[0], position[1] + 2f, position[2]);
				Matrix.rotate(bodyMatrix, bodyHeading * 57.29578f, 0, 1, 0);
				Matrix.rotate(bodyMatrix, bodyRollAngle, 1, 0, 0);
				Matrix.rotate(bodyMatrix, bodyPitchAngle, 0, 0, 1);
			}
		}
	}
	
	/**
	 * Draws the chassis of karts other than the player's vehicle when in view range.
	 */
	public final void renderBody() {
		if (!inRace || !started) {
			return;
		}
		
        if (trackView.isVisible( segIndex, ScreenLayout.kartViewRange, true ) && this != TrackView.vehicle ){
            RenderSlot.renderObject(chassisModel, bodyMatrix);
        }
	}
	
	/**
	 * The player's vehicle is drawn only in chase view; without split meshes the whole car model
	 * uses bodyMatrix.
	 */
	public final void render() {
		if (!inRace || !started) {
			return;
		}
		
		if (trackView.isVisible( segIndex, ScreenLayout.kartViewRange, false) && (this != TrackView.vehicle || trackView.isChaseView())) {
			if (ScreenLayout.splitKartMeshes) {
				RenderSlot.renderObject(wheelModel, wheelMatrix);
				RenderSlot.renderObject(chassisModel, bodyMatrix);
			} else {
				TrackView.instance.carModels[index].render(bodyMatrix, null);
			}
		}
	}
	
	/**
	 * Equal heights count as grounded.
	 */
	private boolean isAboveGround() {
		if (groundY < worldY) {
			return true;
		}
		return false;
	}
	
	/**
	 * Player only; every effect comes from bits this frame's movement set in events.
	 */
	public final void updateEffects() {
		if (this != Racer.race.player) {
			return;
		}
		
		// Four fifths of this frame's horizontal displacement, added to the dust velocity.
		float driftX = (worldX - prevX) * 4f / 5f;
		float driftZ = (worldZ - prevZ) * 4f / 5f;

		// Offset 6 pulls the corners 6 inward, so corners 0 and 3 sit just ahead of the rear.
		updateCorners( position, corners3, 6 );
		if (driftX != 0f || driftZ != 0f) {
			trackView.triggerEffect( corners3[0][0], corners3[0][1] + 5f, corners3[0][2], RandomBits.randomSign(2) + driftX, RandomBits.randomBit(0, 1), RandomBits.randomSign(2) + driftZ, TrackView.frameOrder);
			trackView.triggerEffect( corners3[3][0], corners3[3][1] + 5f, corners3[3][2], RandomBits.randomSign(2) + driftX, RandomBits.randomBit(0, 1), RandomBits.randomSign(2) + driftZ, TrackView.frameOrder);
		}
		// Skid marks need chase view and a drift or events 0x800 or 0x1000 (0x1000 is set when
		// braking forward); otherwise the strip breaks.
		if (!((drifting || (events & 0x800) != 0 || (events & 0x1000) != 0) && trackView.isChaseView())) {
			markActive = false;
		} else {
			if (!isAboveGround()) {
				// Each side gets a 4-unit segment across the travel direction, lowered for node
				// pitch and shifted oppositely per side for roll.
				float markWidth = 2f;
				float markX = -MathUtil.sin(travelHeading) * markWidth;
				float markZ = -MathUtil.cos(travelHeading) * markWidth;
				Wheel trackSegment = trackView.nodes[segIndex];
				float pitchRad = -trackSegment.forceFor(this) * 0.017453292f;
				float rollRad = -trackSegment.torqueFor(this) * 0.017453292f;
				float pitchRise = (halfLength - 6f) * MathUtil.sin(pitchRad);
				float rollRise = (halfWidth - 1f) * MathUtil.sin(rollRad);
				float leftY = (corners3[0][1]) - pitchRise + rollRise + 1f;
				float rightY = corners3[3][1] - pitchRise - rollRise + 1f;
				leftMark[0] = (short) (corners3[0][0] + markX);
				leftMark[1] = (short) leftY;
				leftMark[2] = (short) (corners3[0][2] + markZ);
				leftMark[3] = (short) (corners3[0][0] - markX);
				leftMark[4] = (short) leftY;
				leftMark[5] = (short) (corners3[0][2] - markZ);
				rightMark[0] = (short) (corners3[3][0] + markX);
				rightMark[1] = (short) rightY;
				rightMark[2] = (short) (corners3[3][2] + markZ);
				rightMark[3] = (short) (corners3[3][0] - markX);
				rightMark[4] = (short) rightY;
				rightMark[5] = (short) (corners3[3][2] - markZ);
				// The quad joins last frame's segment to this one; the first frame of a strip only
				// stores it.
				if (markActive) {
					markQuad[0] = prevLeftMark[0];
					markQuad[1] = prevLeftMark[1];
					markQuad[2] = prevLeftMark[2];
					markQuad[3] = leftMark[0];
					markQuad[4] = leftMark[1];
					markQuad[5] = leftMark[2];
					markQuad[6] = leftMark[3];
					markQuad[7] = leftMark[4];
					markQuad[8] = leftMark[5];
					markQuad[9] = prevLeftMark[3];
					markQuad[10] = prevLeftMark[4];
					markQuad[11] = prevLeftMark[5];
					RenderQueue.enqueue( null, 0,markQuad, markMatrix, trackView.skidMarkStyle, segIndex);
					markQuad[0] = prevRightMark[0];
					markQuad[1] = prevRightMark[1];
					markQuad[2] = prevRightMark[2];
					markQuad[3] = rightMark[0];
					markQuad[4] = rightMark[1];
					markQuad[5] = rightMark[2];
					markQuad[6] = rightMark[3];
					markQuad[7] = rightMark[4];
					markQuad[8] = rightMark[5];
					markQuad[9] = prevRightMark[3];
					markQuad[10] = prevRightMark[4];
					markQuad[11] = prevRightMark[5];
					RenderQueue.enqueue( null, 0,markQuad, markMatrix, trackView.skidMarkStyle, segIndex);
				} else {
					markActive = true;
				}
				System.arraycopy(leftMark, 0, prevLeftMark, 0, 6);
				System.arraycopy(rightMark, 0, prevRightMark, 0, 6);
			} else {
				markActive = false;
			}
		}	
		// Bits set in applyBounce(): effect at the contact pivot projected to the screen.
		if ((((events & 0x80) != 0 || (events & 0x40) != 0) && trackView.isChaseView())) {
			screenPtA[0] = pivotX;
			screenPtA[1] = worldY;
			screenPtA[2] = pivotY;
			screenPtA[3] = 1f;
			TrackView.camera.worldToScreen(screenPtA);
			Tracer effect = new Tracer((int) screenPtA[0], (int) screenPtA[1], 3, 2, 12);
			effect.flipped = true;
			Racer.race.addEffect(effect);
		}	
		// Full-length corners for wall and landing effects.
		updateCorners(position, corners3, 0);
		// Effect at corner 0 sized by the screen height from corner 1; bit 2 uses corners 3 and 2.
		if ((events & 1) != 0 && trackView.isChaseView()) {
			screenPtA[0] = corners3[0][0];
			screenPtA[1] = corners3[0][1];
			screenPtA[2] = corners3[0][2];
			screenPtA[3] = 1f;
			screenPtB[0] = corners3[1][0];
			screenPtB[1] = corners3[1][1];
			screenPtB[2] = corners3[1][2];
			screenPtB[3] = 1f;
			TrackView.camera.worldToScreen(screenPtA);
			TrackView.camera.worldToScreen(screenPtB);
			Tracer effect = new Tracer((int) screenPtA[0], (int) screenPtA[1], 3, 0, (int)(screenPtA[1] - screenPtB[1]));
			effect.flipped = true;
			Racer.race.addEffect(effect);
		}
		if ((events & 2) != 0 && trackView.isChaseView()) {
			screenPtA[0] = corners3[3][0];
			screenPtA[1] = corners3[3][1];
			screenPtA[2] = corners3[3][2];
			screenPtA[3] = 1f;
			screenPtB[0] = corners3[2][0];
			screenPtB[1] = corners3[2][1];
			screenPtB[2] = corners3[2][2];
			screenPtB[3] = 1f;
			TrackView.camera.worldToScreen(screenPtA);
			TrackView.camera.worldToScreen(screenPtB);
			Tracer effect = new Tracer((int) screenPtA[0], (int) screenPtA[1], 3, 1, (int)(screenPtA[1] - screenPtB[1]));
			effect.flipped = true;
			Racer.race.addEffect(effect);
		}
		// Grounded now but above ground before the move: three effects along the rear.
		if (groundY >= worldY && prevY > prevGroundY && trackView.isChaseView()) {
			screenPtA[0] = corners3[0][0];
			screenPtA[1] = corners3[0][1] + 2f;
			screenPtA[2] = corners3[0][2];
			screenPtA[3] = 1f;
			screenPtB[0] = corners3[3][0];
			screenPtB[1] = corners3[3][1] + 2f;
			screenPtB[2] = corners3[3][2];
			screenPtB[3] = 1f;
			TrackView.camera.worldToScreen(screenPtA);
			TrackView.camera.worldToScreen(screenPtB);
			Tracer effect = new Tracer((int) ((screenPtB[0] + screenPtA[0]) / 2f), (int) screenPtA[1], 3, 2, 1);
			effect.flipped = true;
			Racer.race.addEffect(effect);
			effect = new Tracer((int) (screenPtA[0]), (int) screenPtA[1], 3, 0, 1);
			effect.flipped = true;
			Racer.race.addEffect(effect);
			effect = new Tracer((int) (screenPtB[0]), (int) screenPtB[1], 3, 1, 1);
			effect.flipped = true;
			Racer.race.addEffect(effect);
		}
	}

	/**
	 * Karts more than one node apart are skipped, with wrap-around: with 100 nodes, 0 and 99 are
	 * still tested. A gap on any of the four axes means no contact.
	 */
	public final boolean collideWith(Racer other) {
		if ( ! inRace || ! started  ){
			return false;
		}
		
		int segDiff = Math.abs(this.trackIndex - other.trackIndex);
		if (segDiff > 1 && segDiff < trackView.nodeCount - 1) {
			return false;
		}
		// other must be a Kart; the cast throws otherwise.
		Kart otherKart = (Kart)other;
		float sin1 = MathUtil.sin(this.bodyHeading);
		float cos1 = MathUtil.cos(this.bodyHeading);
		float sin2 = MathUtil.sin(otherKart.bodyHeading);
		float cos2 = MathUtil.cos(otherKart.bodyHeading);
		relA[0] = otherKart.worldX - this.worldX;
		relA[1] = otherKart.worldZ - this.worldZ;
		relB[0] = this.worldX - otherKart.worldX;
		relB[1] = this.worldZ - otherKart.worldZ;
		// Axis 0 is the width direction paired with halfWidth, axis 1 the length direction paired
		// with halfLength.
		axes[0][0] = -sin1;
		axes[0][1] = -cos1;
		axes[1][0] = cos1;
		axes[1][1] = -sin1;
		axes2[0][0] = -sin2;
		axes2[0][1] = -cos2;
		axes2[1][0] = cos2;
		axes2[1][1] = -sin2;
		halfA[0] = this.halfWidth;
		halfA[1] = this.halfLength;
		halfB[0] = otherKart.halfWidth;
		halfB[1] = otherKart.halfLength;
		// 分離軸による重なり判定
		otherKart.updateCornersSimple( relA, projectedB );
		int axis = 2;
		while (--axis >= 0) {
			float maxProj, minProj;
			maxProj = minProj = VectorMath.dot( projectedB[0], axes[axis] );
			int corner = 4;
			// Starts from corner 0 and counts 3, 2, 1, so all four corners are projected.
			while (--corner > 0) {
				float proj = VectorMath.dot( projectedB[corner], axes[axis] );
				minProj = MathUtil.min(proj, minProj);
				maxProj = MathUtil.max(proj, maxProj);
			}
			if (minProj > halfA[axis] || maxProj < -halfA[axis]) {
				return false;
			} else {
				minA[axis] = minProj;
				maxA[axis] = maxProj;
			}
		}
		updateCornersSimple( relB, projected );
		int axis2 = 2;
		while (--axis2 >= 0) {
			float maxProj, minProj;
			maxProj = minProj = VectorMath.dot( projected[0], axes2[axis2] );
			int corner = 4;
			while (--corner > 0) {
				float proj = VectorMath.dot( projected[corner], axes2[axis2] );
				minProj = MathUtil.min(proj, minProj);
				maxProj = MathUtil.max(proj, maxProj);
			}
			if (minProj > halfB[axis2] || maxProj < -halfB[axis2]) {
				return false;
			} else {
				minB[axis2] = minProj;
				maxB[axis2] = maxProj;
			}
		}
		updateCornersSimple( null, projected );
		// Signed depth on each axis; halfWidth 3 and interval [1, 4] give 3 - 1 = 2.
		float tmpX = maxA[0] > halfWidth ? halfWidth - minA[0] : -halfWidth - maxA[0];
		float tmpZ = maxA[1] > halfLength ? halfLength - minA[1] : -halfLength - maxA[1];
		float tmpX2 = maxB[0] > otherKart.halfWidth ? otherKart.halfWidth - minB[0] : -otherKart.halfWidth - maxB[0];
		float tmpZ2 = maxB[1] > otherKart.halfLength ? otherKart.halfLength - minB[1] : -otherKart.halfLength - maxB[1];
		float centerX = (this.worldX + otherKart.worldX) / 2f;
		float centerZ = (this.worldZ + otherKart.worldZ) / 2f;

		 float absX = Math.abs(tmpX), absZ = Math.abs(tmpZ);
		 float absX2 = Math.abs(tmpX2), absZ2 = Math.abs(tmpZ2);
		 float pushDirX, pushDirZ;
		 // The shallowest of the four depths picks the axis; the push is half that depth along it.
		 if (absX < absZ) {
		 if (absX2 < absZ2) {
		 if (absX < absX2) {
		 pushDirX = 0.5f * -sin1 * tmpX;
		 pushDirZ = 0.5f * -cos1 * tmpX;
		 } else {
		 pushDirX = 0.5f * -sin2 * -tmpX2;
		 pushDirZ = 0.5f * -cos2 * -tmpX2;
		 }
		 } else {
		 if (absX < absZ2) {
		 pushDirX = 0.5f * -sin1 * tmpX;
		 pushDirZ = 0.5f * -cos1 * tmpX;
		 } else {
		 pushDirX = 0.5f * cos2 * -tmpZ2;
		 pushDirZ = 0.5f * -sin2 * -tmpZ2;
		 }
		 }
		 } else if (absZ2 < absX2) {
		 if (absZ < absZ2) {
		 pushDirX = 0.5f * cos1 * tmpZ;
		 pushDirZ = 0.5f * -sin1 * tmpZ;
		 } else {
		 pushDirX = 0.5f * cos2 * -tmpZ2;
		 pushDirZ = 0.5f * -sin2 * -tmpZ2;
		 }
		 } else {
		 if (absZ < absX2) {
		 pushDirX = 0.5f * cos1 * tmpZ;
		 pushDirZ = 0.5f * -sin1 * tmpZ;
		 } else {
		 pushDirX = 0.5f * -sin2 * -tmpX2;
		 pushDirZ = 0.5f * -cos2 * -tmpX2;
		 }
		 }
		// The 0.6 and 0.96 shares mainly set the strong/weak threshold in applyBounce(), whose
		// movement divides them back out.
		float force = MathUtil.sqrt(pushDirX * pushDirX + pushDirZ * pushDirZ);
		otherKart.applyBounce(centerX, centerZ, pushDirX, pushDirZ, force * 0.6f);
		this.applyBounce(centerX, centerZ, -pushDirX, -pushDirZ, force * 0.96f);

		return true;
	}

	/**
	 * Records the contact pivot, flags strong (push 3 or more) or light contact, adds the push to
	 * the velocity for a new speed capped at topSpeed, and moves through walls; travelHeading is
	 * unchanged.
	 */
	private void applyBounce(float centerX, float centerZ, float dx, float dz, float speedPush) {

		pivotX = (int) centerX;
		pivotY = (int) centerZ;

		// A zero push only flags, which also avoids dividing by zero below.
		if (speedPush == 0f) {
			events |= 0x80;
			collisionFlags |= 2;
			return;
		}

		if (speedPush >= 3f) {
			events |= 0x80;
			collisionFlags |= 2;
		} else {
			events |= 0x40;
			collisionFlags |= 1;
		}

		float bx = moveSpeed * MathUtil.cos(travelHeading) + dx;
		float bz = -moveSpeed * MathUtil.sin(travelHeading) + dz;
		moveSpeed = MathUtil.sqrt(bx * bx + bz * bz);

		moveSpeed = Math.min(moveSpeed, topSpeed);
		// dx/speedPush over distance speedPush gives exactly (dx, dz) for the first sub-step;
		// height and gravity run again in that move.
		tmpDir[0] = dx / speedPush;
		tmpDir[1] = dz / speedPush;

		moveAlongTrack(tmpDir, speedPush);
	}
	
	/**
	 * Corners 0 and 3 lie behind the centre, 1 and 2 ahead; 0 and 1 on one side. offset shortens
	 * the length half. With null worldPos the offsets add to what out already holds.
	 */
	private void updateCorners(float[] worldPos, float[][] out, int offset) {
		float coeffZ = MathUtil.sin(bodyHeading);
		float coeffX = MathUtil.cos(bodyHeading);

		tmp3a[0] = -coeffZ * halfWidth;
		tmp3a[1] = 0;
		tmp3a[2] = -coeffX * halfWidth;
		tmp3b[0] = coeffX * (halfLength - offset);
		tmp3b[1] = 0;
		tmp3b[2] = -coeffZ * (halfLength - offset);
		if (worldPos != null) {
			int idx = 4;
			while (--idx >= 0) {
				Vec3Math.copy( worldPos, out[idx]);
			}
		}
		Vec3Math.add( out[0], tmp3a );
		Vec3Math.subtract( out[0], tmp3b );
		Vec3Math.add( out[1], tmp3a );
		Vec3Math.add( out[1], tmp3b );
		Vec3Math.subtract( out[2], tmp3a );
		Vec3Math.add( out[2], tmp3b );
		Vec3Math.subtract( out[3], tmp3a );
		Vec3Math.subtract( out[3], tmp3b );
	}

	/**
	 * 2D x/z version without offset; same corner order and null behaviour.
	 */
	private void updateCornersSimple(float[] worldPos, float[][] out) {
		float sinV = MathUtil.sin(bodyHeading);
		float cosV = MathUtil.cos(bodyHeading);
	
		tmp2a[0] = -sinV * halfWidth;
		tmp2a[1] = -cosV * halfWidth;
		tmp2b[0] = cosV * halfLength;
		tmp2b[1] = -sinV * halfLength;
		if (worldPos != null) {
			int idx = 4;
			while (--idx >= 0) {
				VectorMath.copy( worldPos, out[idx]);
			}
		}

		VectorMath.add( out[0], tmp2a );
		VectorMath.subtract( out[0], tmp2b );
		VectorMath.add( out[1], tmp2a );
		VectorMath.add( out[1], tmp2b );
		VectorMath.subtract( out[2], tmp2a );
		VectorMath.add( out[2], tmp2b );
		VectorMath.subtract( out[3], tmp2a );
		VectorMath.subtract( out[3], tmp2b );
	}

	/**
	 * Chooses a lane, aims at a point 100 ahead along it, detours around a kart in the path,
	 * steers beyond 10° of error, brakes when an upcoming lane point lies inside the turning
	 * circle, and presses bit 1 when nearly stopped.
	 */
	public final int computeAiInput() {
		int aiInput = 0;
		int lane;
		
		if (this == Racer.race.player) {
			lane = 2;
		} else {
			// Example: selectedCar 1, rank 3 against the player's 1, rankGap 4 gives 1 + 2 - 1 =
			// 2; clamped to 0–2.
			lane = RaceScreen.selectedCar + (super.rank - Racer.race.player.rank) - rankGap(this, Racer.race.player) / 4;
			if (lane < 0) {
				lane = 0;
			}
			if (lane >= 3) {
				lane = 2;
			}
		}
		
		if (!drifting) {
			trackPos[0] = worldX;
			trackPos[1] = worldZ;
			float dirX = MathUtil.cos(travelHeading);
			float dirZ = -MathUtil.sin(travelHeading);
			float remaining = 100f;
			int seg = segIndex;
			// Projects the kart onto the lane line from the previous node as the walk's start.
			trackView.nodes[trackView.prevIndex( seg )].interpolateEdge( prevLinePoint, lane);
			trackView.nodes[seg].interpolateEdge( probe, lane);
			VectorMath.subtract( probe, prevLinePoint );
			VectorMath.difference( probeStart, trackPos, prevLinePoint );
			float step = 0f;
			float projection = VectorMath.dot( probeStart, probe );
			step = VectorMath.lengthSquared( probe );
			VectorMath.scale( probe, projection / step );
			VectorMath.add( probe, prevLinePoint );
			step = 0f;
			Wheel node;
			// 100先の目標点を探す
			do {
				VectorMath.copy( probe, prevLinePoint );
				remaining -= step;
				node = trackView.nodes[seg];
				node.interpolateEdge( probe, lane);
				step = VectorMath.distance( prevLinePoint, probe );
				seg = trackView.nextIndex( seg );
			} while (remaining > step);
			
			// segStart and segEnd are vertices 0 and 3 of the node where the 100-unit walk ended.
			node.getVertex2D( 0, segStart);
			node.getVertex2D( 3, segEnd);
			VectorMath.lerp( probe, prevLinePoint, 1f - remaining / step );
			
			float toX =	probe[0] - worldX;
			float toZ = probe[1] - worldZ;
			float dist =	MathUtil.sqrt( toX * toX + toZ * toZ );
			// Rescales so nextPos lies exactly 100 from the kart toward the target.
			float scale = 100f / dist;

			nextPos[0] = worldX + toX * scale;
			nextPos[1] = worldZ + toZ * scale;
			
			boolean avoiding = false;
			boolean playerOffSpan = false;

			// The path check starts halfLength behind the centre.
			trackPos[0] -= dirX * halfLength;
			trackPos[1] -= dirZ * halfLength;
			Kart car;
			float segDistSq;
			boolean offSpan;
			for (int idx = Racer.race.racers.length; --idx >= 0;) {
				car = Racer.race.racers[idx];				
				if (car == this) {
					continue;
				}
				float reach = halfWidth + car.halfWidth;
				float reachSq = reach * reach;
				otherPos[0] = car.worldX;
				otherPos[1] = car.worldZ;
				
				segDistSq = VectorMath.distanceSqToSegment( trackPos, nextPos, otherPos );
				// A negative result is treated as off the segment's span.
				offSpan = segDistSq < 0;
				if ( offSpan && car == TrackView.vehicle ){
					playerOffSpan = true;
				}
				if ( ! (segDistSq >= 0 && segDistSq < reachSq) ){
					continue;
				}
				
				// 進路上の車を避ける目標点を選ぶ
				VectorMath.copy( probe, probeEnd );
				VectorMath.add( probeEnd, segStart );
				VectorMath.halve( probeEnd, 2f );
				VectorMath.copy( probe, probeAlt );
				VectorMath.add( probeAlt, segEnd );
				VectorMath.halve( probeAlt, 2f );
				float distEnd = VectorMath.distanceSqToSegment( trackPos, probeEnd, otherPos );
				float distAlt = VectorMath.distanceSqToSegment( trackPos, probeAlt, otherPos );
				if ( distEnd < 0 ) {
					distEnd = reachSq;
				}
				if ( distAlt < 0 ) {
					distAlt = reachSq;
				}
				
				if (distEnd > distAlt) {
					toX = probeEnd[0] - worldX;
					toZ = probeEnd[1] - worldZ;
				} else {
	 				toX = probeAlt[0] - worldX;
					toZ = probeAlt[1] - worldZ;
				}
				dist =  MathUtil.sqrt( toX * toX + toZ * toZ );
				avoiding = true;
				break;
			}
			
			// lateral's sign picks bit 4 or 8.
			float perpX = -toZ;
			float perpZ = toX;
			float forward = toX * dirX + toZ * dirZ;
			float lateral = perpX * dirX + perpZ * dirZ;
			
			float aimAngle = MathUtil.acos(forward / dist);
			if (aimAngle < 0) {
				aiInput = lateral > 0 ? 4 : 8;
				aiInput |= 2;
			} else if (aimAngle > maxSteerWide) {
				aiInput = lateral > 0 ? 4 : 8;
			} else if (!avoiding && playerOffSpan && lane >= 1 && Vec3Math.distanceSquared(position, TrackView.vehicle.position) < 10000f) {
				otherPos[0] = TrackView.vehicle.worldX - segStart[0];
				otherPos[1] = TrackView.vehicle.worldZ - segStart[1];
				VectorMath.difference( tmpVec, segEnd, segStart );
				float along = VectorMath.dot( otherPos, tmpVec );
				float lengthSq = VectorMath.lengthSquared( tmpVec );
				float ratio = along / lengthSq;
				if ( ratio < 0 ){ 
					ratio = 0;
				} else {
					if ( ratio > 1 ){
						ratio = 1;
					}
				}
				toX = segStart[0] + ratio * (segEnd[0] - segStart[0]) - worldX;
				toZ = segStart[1] + ratio * (segEnd[1] - segStart[1]) - worldZ;
				perpX = -toZ;
				perpZ = toX;
				dist = MathUtil.sqrt(toX * toX + toZ * toZ);
				forward = toX * dirX + toZ * dirZ;
				lateral = perpX * dirX + perpZ * dirZ;
				aimAngle = MathUtil.acos(forward / dist);
				if (aimAngle < 0 || aimAngle > maxSteerWide) {
					aiInput = lateral > 0 ? 4 : 8;
				}
			}
			
			// 左右の旋回半径
			float radiusLeft = moveSpeed / (2.0F * MathUtil.sin(Math.max(-steerAngle + 0.017453292f, maxSteer) / 2.0F));
			float radiusRight = moveSpeed / (2.0F * MathUtil.sin(Math.max(steerAngle + 0.017453292f, maxSteer) / 2.0F));
			// Chord formula r = v / (2 sin(θ/2)); speed 20 at 3° gives about 382. The check spans
			// speed/4 nodes, e.g. 5 at speed 20.
			int iterLimit = (int) (moveSpeed / 4f);
			float leftX, leftZ, rightX, rightZ;
			leftX = radiusLeft * dirZ;
			leftZ = -radiusLeft * dirX;
			rightX = -radiusRight * dirZ;
			rightZ = radiusRight * dirX;
			float leftSq = radiusLeft * radiusLeft;
			float rightSq = radiusRight * radiusRight;
			// Starts past the walk's end node and steps back; one subtraction wraps the index.
			int iterIndex = seg + iterLimit;				
			if (iterIndex >= trackView.nodes.length) {
				iterIndex = iterIndex - trackView.nodes.length;
			}
			int count = iterLimit;
			Wheel segment;
			while (--count >= 0) {
				segment = trackView.nodes[iterIndex];
				segment.interpolateEdge( probe, lane);
				toX = probe[0] - worldX;
				toZ = probe[1] - worldZ;
				boolean isLeft = -toZ * dirX + toX * dirZ > 0;
				float circleX, circleZ, limit;
				if (isLeft) {
					circleX = leftX;
					circleZ = leftZ;
					limit = leftSq;
				} else {
					circleX = rightX;
					circleZ = rightZ;
					limit = rightSq;
				}
				
				toX = toX - circleX;
				toZ = toZ - circleZ;
				float distSq = toX * toX + toZ * toZ;
				// A lane point inside its side's circle cannot be reached at this turn, so bit 2
				// brakes.
				if (distSq < limit) {
					aiInput |= 2;
					break;
				}
				iterIndex = trackView.prevIndex( iterIndex );
			}

			if (moveSpeed < 0.01f) {
				aiInput |= 1;
			}
		} else {
			// While drifting, a course past +15 presses bit 4 and past -15 bit 8.
			if (super.course > 15) {
				aiInput = 4;
			} else if (super.course < -15) {
				aiInput = 8;
			}
		}

		lastMode = aiInput;
		prevOffset = lateralOffset;
		return aiInput;
	}

	public final void onMoved() {
		updateEffects();
	}

	/**
	 * Places by the integer track tables: node midpoint shifted by lat along the incoming angle,
	 * height from trackHeights, heading to the next node and slopes to neighbours.
	 */
	public final void placeOnTrack(int segment, int lat) {
		trackIndex = segment;
		lateralOffset = lat << 10;
		elevation = Racer.race.trackHeights[trackIndex * 2];
		int prev = trackIndex - 1;
		// Node 0's previous index wraps to trackLength - 2.
		if (prev < 0) {
			prev = Racer.race.trackLength - 2;
		}
		angle = RaceScreen.instance.segmentAngle(prev, trackIndex);
		int lx = (Racer.race.trackXs[trackIndex * 2] + Racer.race.trackXs[trackIndex * 2 + 1]) / 2;
		int lz = (Racer.race.trackZs[trackIndex * 2] + Racer.race.trackZs[trackIndex * 2 + 1]) / 2;
		posX = lx + lat * RaceScreen.cos(angle);
		posY = lz + lat * RaceScreen.sin(angle);
		groundHeight = elevation;
		int next = Racer.nextIndex( trackIndex );
		heading = RaceScreen.instance.segmentAngle(trackIndex, next);
		prevHeading = angle;
		// Shifts prevHeading a full turn to within 180 of heading: heading 350, prevHeading 10
		// gives 370.
		if (heading - prevHeading >= 180) {
			prevHeading += 180;
			prevHeading += 180;
		} else if (heading - prevHeading <= -180) {
			prevHeading -= 180;
			prevHeading -= 180;
		}
		angle = prevHeading;
		short h1 = Racer.race.trackHeights[segment * 2];
		short h2 = Racer.race.trackHeights[next * 2];
		// 90 on a flat stretch, else atan2Fixed of the height change.
		slope = h1 == h2 ? 90 : RaceScreen.atan2Fixed( 0, h2, 32, h1 );
		short h3 = Racer.race.trackHeights[prev * 2];
		short h4 = Racer.race.trackHeights[segment * 2];
		prevSlope = h3 == h4 ? 90 : RaceScreen.atan2Fixed( 0, h4, 32, h3 );
	}
}
