public class Kart extends Ship {
	/**
	 * Static, so all karts share it. Each constructor overwrites it, and the last kart built sets
	 * the steering limit for every kart.
	 */
	private static float maxSteer = 0.04363323f;
	private float stiffness;
	private float radius2;
	private float damping;
	private float grip;		// ブレーキON時の減速量
	public float halfWidth;
	public float halfLength;
	private float accel2 = 0.4f;
	private float mass;
	private int state;
	float speed2 = 0f;
	private float prevSpeed;

	float posX2;
	float posY2;
	float posZ;

	private float groundY;
	private float prevGroundY;
	
	private float steerVelocity2;
	float steerLimit2;
	float targetHeading;
	float heading2;
	float bodyYaw;
	private float bodyPitch;
	private float yaw;
	private float pitch;
	private float alignment;
	boolean facingForward;
	private int lastSegment;
	private int lapFlags = 0;
	boolean reversed;
	private float prevX;
	private float prevY;
	private float prevZ2;
	float[] position;
	private Matrix bodyMatrix;
	private Matrix wheelMatrix;
	int segIndex;

	private int mode;
	public static TrackView game;
	private float[] tmpDir = new float[2];
	private int inputFlags;
	private float[] otherPos = new float[2];
	private float[] trackPos = new float[2];
	private float[] prevPos = new float[2];
	private float[] segPoint = new float[2];
	private float[] nextPos = new float[2];
	private float[] normal = new float[2];
	private float[] tmpPos = new float[2];
	private float[][] corners = new float[4][2];
	private short[] cornerIdx = new short[6];
	private short[] cornerIdxB = new short[6];
	private short[] shadowA = new short[6];
	private short[] shadowB = new short[6];
	private float[][] corners3 = new float[4][3];
	private short[] quadIdx = new short[12];
	private float[] rectA = new float[4];
	private float[] rectB = new float[4];
	private boolean shadowActive = false;
	private Matrix shadowMatrix = Matrix.create();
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
	 * Initialised once at class load from the starting maxSteer (0.04363323 × 4 ≈ 0.1745 rad,
	 * 10°). The constructor's later changes to maxSteer never reach it.
	 */
	private static float maxSteerWide = maxSteer * 4f;
	private float[] segStart = new float[2];
	private float[] segEnd = new float[2];
	private float[] probe = new float[2];
	private float[] probeDir = new float[2];
	private float[] probeStart = new float[2];
	private float[] probeEnd = new float[2];
	private float[] probeAlt = new float[2];
	private float[] tmpVec = new float[2];
	private int steerTimer;
	private float steerAngle;
	int index;
	private Object chassisModel;
	private Object wheelModel;

	public Kart(Tracer tracer, int slot) {
		super(null, slot);
		game = RaceScreen.track;
		index = slot;
		inRace = true;
		started = true;
		// Half-extents are stored ×1024.
		halfWidth = (float)GameView.carHalfExtents[slot * 2] / 1024f;
		halfLength = (float)GameView.carHalfExtents[slot * 2 + 1] / 1024f;
		position = new float[3];
		gearRatios = GameView.gearRatios[slot];
		topSpeedRating = GameView.topSpeeds[slot];
		accelRating = GameView.accelerations[slot];

		int steerBase = GameView.handlingRatings[0];
		int turnBase = GameView.handlingRatings[1];
		int accelBase = GameView.handlingRatings[2];

		// 最高速度
		radius2 = (topSpeedRating * 40) / 200;
		damping = (accelRating* this.radius2) / topSpeedRating;
		damping /= 10;
		// 最高速度で抵抗が加速とつり合う係数
		stiffness = this.radius2 * this.radius2 / damping;
		grip = (float)accelBase * 1.2f / 10f;
		// One tenth of a degree per turnBase unit on top of 2°. Example: turnBase 30 gives 5°.
		maxSteer = 0.017453294f * turnBase / 10f + 0.034906585f;
		// Same rule on a 6° base. Every slot reads the same handlingRatings entries.
		steerLimit2 = 0.01745329f * steerBase / 10f + 0.10471976f;
		bodyMatrix = Matrix.create();
		wheelMatrix = Matrix.create();
        if (ScreenLayout.splitKartMeshes) {
            chassisModel = game.sprites[slot].findMesh(1);
            wheelModel = game.sprites[slot].findMesh(2);
        }
	}

	public final void applyDrag() {
		if ( RaceScreen.selectedCar >= 2 ){
			// Cars 0 and 1 also scale radius2, by 20/23 and 21/23. Cars 2 and up scale only
			// damping.
			damping = damping * 20f / 24f;
		} else {
			damping = damping * (RaceScreen.selectedCar + 20) / 23f;
			radius2 = radius2 * (RaceScreen.selectedCar + 20) / 23f;
		}
		// Recomputed so the balance still holds and the new radius2 stays the top speed. Each call
		// compounds the scaling, so this should run once per kart.
		stiffness = this.radius2 * this.radius2 / damping;
	}

	public final int maxSpeedFixed() {
		// Top speed ×1024; for example 20 becomes 20480.
		return (int)( this.radius2 * 1024f );
	}
	
	public final void presetSpeed() {
		// Starts one unit under top speed.
		speed2 = prevSpeed = radius2 - 1;
	}
	
	public final void update() {
		if ( !inRace ){
			return;
		}
		
		// Time runs only after the intro, from lap 1 on, and while the track state is 0.
		if ( ! Racer.track.introActive && lap > 0 ){
			if ( Racer.track.state == 0 ){
				++lapTime;
				++totalTime;
			}
		}
		// Cleared every frame before input and movement set them again.
		events = 0;
		collisionFlags = 0;
		readInput();
		
		switch (mode) {
		case 1:
			float dragForce = 0;
			switch (state) {
			case 1:
			case 2:
				float resist = speed2 * speed2 / stiffness;
				float oldSpeed = speed2;
				float brake = 0;
				if (state == 2) {
					// In the air there is no thrust or braking, only drag. A drift that is on the
					// ground takes the else branch.
					if (isAboveGround() || !drifting) {
						if (!isAboveGround()) {
							if ((inputFlags & 2) != 0) {
								if (oldSpeed > 0) {
									events |= 0x1000;
								}
								brake += grip;
							} else {
								speed2 += damping;
							}
						}
						speed2 += -resist - brake;
						if (speed2 <= 0) {
							speed2 = 0;
							setMode(4);
						}
					} else {
						float headingDiff = targetHeading - heading2;

						// The slip angle in degrees, clamped to ±60.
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
						// Splits velocity into a part along the body heading, which gets thrust
						// minus drag, and a sideways part.
						float accel = speed2 * MathUtil.cos(headingDiff) + (damping - resist);
						dragForce = speed2 * MathUtil.sin(headingDiff);
						float drag2 = heading2 + 1.5707964f;
						float drag3 = 1.5f;

						if (dragForce < 0) {
							drag3 = -drag3;
						}
						// The sideways slip shrinks by 1.5 per frame toward zero and never changes
						// sign.
						if (dragForce > 0) {
							dragForce = MathUtil.max(dragForce - drag3, 0);
						} else if (dragForce < 0) {
							dragForce = MathUtil.min(dragForce - drag3, 0);
						}
						float drag4 = dragForce * MathUtil.cos(drag2);
						float drag5 = dragForce * MathUtil.sin(drag2);
						float drag6 = accel * MathUtil.cos(heading2);
						float drag7 = accel * MathUtil.sin(heading2);
						float drag8 = drag6 + drag4;
						float drag9 = drag7 + drag5;
						// The new travel direction and speed come from the sum of both parts.
						targetHeading = MathUtil.atan2(drag9, drag8);
						speed2 = MathUtil.sqrt(drag8 * drag8 + drag9 * drag9);
					}
				} else if (state == 1) {
					// Reverse: speed2 is negative, and bit 2 pushes it further back at 0.4 per
					// frame.
					if ((inputFlags & 2) != 0) {
						speed2 -= accel2;
					} else if ((inputFlags & 1) != 0) {
						speed2 += grip;
					} else {
						speed2 += accel2;
					}
					// Reaching zero stops the kart. The break leaves only the state switch, and
					// steering below still runs.
					if (speed2 >= 0) {
						speed2 = 0;
						setMode(4);
						break;
					}
					// Reverse speed is limited to 8.
					if (speed2 <= -8f) {
						speed2 = -8f;
					}
				}
				break;
			}
			if (isAboveGround()) {
				if (drifting) {
					// In the air, steering input is ignored and the turn rate decays by 1/1.2 per
					// frame.
					steerVelocity2 /= 1.2f;
					heading2 -= steerVelocity2;
				} else {
					steerAngle /= 1.2f;
					heading2 -= steerAngle;
				}
				while (heading2 < 0) {
					heading2 += 6.2831855f;
				}
				while (heading2 >= 6.2831855f) {
					heading2 -= 6.2831855f;
				}
			} else {
				boolean accelerating = false;
				if ((inputFlags & 4) != 0) {
					if (drifting) {
						if (steerVelocity2 > -steerLimit2) {
							// Drift turn rate grows 0.8° per frame up to steerLimit2.
							steerVelocity2 -= 0.013962634f;
							if (steerVelocity2 < -steerLimit2) {
								steerVelocity2 = -steerLimit2;
							}
						}
					} else if (Math.abs(steerTimer) >= 5 && !(speed2 < 15f)) {
						drifting = true;
						steerVelocity2 = -0.017453292f;
					} else {
						steerAngle -= 0.017453292f;
						if (steerAngle < -maxSteer) {
							steerAngle = -maxSteer;
						}
						if (state == 2) {
							turn(steerAngle);
						} else {
							// Steering is mirrored while reversing.
							turn(-steerAngle);
						}
					}
					accelerating = true;
				} else if ((inputFlags & 8) != 0) {
					if (drifting) {
						if (steerVelocity2 < steerLimit2) {
							steerVelocity2 += 0.013962634f;
							if (steerVelocity2 > steerLimit2) {
								steerVelocity2 = steerLimit2;
							}
						}
					} else if (Math.abs(steerTimer) >= 5 && !(speed2 < 15f)) {
						drifting = true;
						steerVelocity2 = 0.017453292f;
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
					accelerating = true;
				} else if (drifting) {
					if (steerVelocity2 > 0) {
						steerVelocity2 -= 0.017453292f;
						if (steerVelocity2 < 0) {
							steerVelocity2 = 0;
						}
					} else if (steerVelocity2 < 0) {
						steerVelocity2 += 0.017453292f;
						if (steerVelocity2 > 0) {
							steerVelocity2 = 0;
						}
					}
				} else {
					if (steerAngle > 0) {
						// With no input the wheel angle returns 0.5° per frame and keeps turning
						// until it reaches zero.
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

					// Leaves the drift within 5° of the travel direction when slow, or when idle
					// with no slip and a turn rate under the limit.
					if ((speed2 < 15f && angleDiff(targetHeading, heading2) <= steerEps) || (!accelerating && dragForce == 0
							&& angleDiff(targetHeading, heading2) <= steerEps && MathUtil.abs(steerVelocity2) < steerLimit2)) {
						drifting = false;
						targetHeading = heading2;
					} else {
						heading2 -= steerVelocity2;

						if (steerVelocity2 == 0) {
							// With no turn rate left, the travel direction is pulled at most 5°
							// toward the body heading.
							targetHeading = MathUtil.approachAngle(targetHeading, heading2, steerEps);
						}
						while (heading2 < 0) {
							heading2 += 6.2831855f;
						}
						while (heading2 >= 6.2831855f) {
							heading2 -= 6.2831855f;
						}
					}
				} else {
					// Outside a drift the body always points along travel.
					heading2 = targetHeading;
				}
			}
			applyImpulse(speed2);
			int segStart = segIndex;

			if (segStart == game.nodeCount / 2) {
				lapFlags |= 1;
			}

			// A lap counts only when the kart reaches node 0 from one of the last four nodes after
			// passing the halfway node. Driving backwards over the line therefore adds no lap.
			if (segStart == 0 && lastSegment >= game.nodeCount - 4 && (lapFlags & 1) == 1) {
				if (lap >= 1 && lap <= Racer.track.positionLimit) {
					lapSplits[lap - 1] = lapTime;
				}
				if ( lap < Racer.track.positionLimit ) {
					lapTime = 0;
				}
				++lap;
				lapFlags = 0;
			}
			// lastSegment is sampled only on segment indices divisible by 4. The lap test above
			// runs first, so it sees the earlier sample.
			if ((segIndex & 3) == 0) {
				reversed = !facingForward;
				lastSegment = segStart;
			}
			break;
		case 4:
			if ((inputFlags & 4) != 0) {
				steerAngle = -maxSteer;
			} else 
			if ((inputFlags & 8) != 0) {
				steerAngle = maxSteer;
			}
			if ((inputFlags & 2) != 0 || speed2 < 0) {
				// setMode(1) forces state 2, so the reverse state must be assigned after it.
				setMode(1);
				state = 1;
			} else if ((inputFlags & 1) != 0 || speed2 > 0) {
				setMode(1);
				state = 2;
			}
			applyImpulse(speed2);
		break;
		}
	}
	
	public final void readInput() {
		
		// Race screen state 3 brakes the player automatically: speed is capped at ±20 and the
		// opposing input is applied.
		if ( this == TrackView.vehicle && ( ( RaceScreen.instance.state == 3 ))){
			if ( speed2 > 0 ){
				speed2 = Math.min( 20f, speed2 );
				inputFlags = 2;
			} else if ( speed2 < 0 ){
				speed2 = Math.max( -20f, speed2 );
				inputFlags = 1;
			} else {
				inputFlags = 0;
			}
		} else if ( this == TrackView.vehicle && !Racer.track.showResult ){
			inputFlags = Game.keyStates;
		} else {
			inputFlags = computeAiInput();
		}
		if (this == TrackView.vehicle) {
			if ((inputFlags & 4) != 0) {
				// Reversing direction mid-drift jumps the counter past the threshold of 5, so the
				// drift continues without a new wait.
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
	
	public final void resetToStart() {
		segIndex = trackIndex;
		Wheel trackSegment = game.nodes[segIndex];


		yaw = trackSegment.forceFor(this);
		bodyYaw = yaw;
		pitch = trackSegment.torqueFor(this);
		bodyPitch = pitch;
		heading2 = MathUtil.clamp( trackSegment.getHeading(), 0f, 6.2831855f );
		targetHeading = heading2;
		lastSegment = segIndex;
		lapFlags |= 1;
		reversed = false;
		inputFlags = 0;
		steerTimer = 0;
		if ( RaceScreen.instance.state == 2 ){
			speed2 = prevSpeed = radius2 - 1;
		} else {
			prevSpeed = 0;
			speed2 = 0;
		}

		float[] focus = new float[3];
		if ( RaceScreen.carMode == 0 || RaceScreen.carMode == 1 || Racer.track.state == 4 ){
			float[] a = new float[3];
			game.nodes[segIndex].getVertex( 0 + 9, a);
		
			float[] b = new float[3];
			game.nodes[segIndex].getVertex( 0 + 6, b);
			focus[0] = (a[0] + b[0]) / 2f;
			focus[2] = (a[2] + b[2]) / 2f;
		} else {
			// Even grid slots start at vertex 9 and odd ones at vertex 6. The position is then
			// moved halfway toward the node centre.
			if ((super.trackIndex & 1) == 0) {
				game.nodes[segIndex].getVertex( 0 + 9, focus);
			} else {
				game.nodes[segIndex].getVertex( 0 + 6, focus);
			}
		}
		focus[0] = (game.nodes[segIndex].centerX() - focus[0]) / 2 + focus[0];
		focus[2] = (game.nodes[segIndex].centerZ() - focus[2]) / 2 + focus[2];
		groundY = prevGroundY = game.nodes[segIndex].heightAt(focus[0], focus[2]);
		setPosition( focus[0], groundY, focus[2], segIndex);
		prevX = posX2;
		prevY = posY2;
		prevZ2 = posZ;
		// Mode 0 has no case in update, so the kart stays put until another mode is set.
		setMode(0);
	}
	
	public final float getTargetHeading() {
		return targetHeading;
	}
	
	private void turn(float delta) {
		// Keeps targetHeading in [0, 2π).
		targetHeading -= delta;
		while (targetHeading < 0) {
			targetHeading += 6.2831855f;
		}
		while (targetHeading >= 6.2831855f) {
			targetHeading -= 6.2831855f;
		}
	}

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
				speed2 = 0;
				// Stopping also ends any drift.
				drifting = false;
				break;
		}
		mode = newmode;
	}
	
	private void applyImpulse(float amount) {
		float angle = targetHeading;
		float speed = amount;
		tmpDir[0] = MathUtil.cos(angle);
		// Heading 0 points along +X, and positive angles turn toward -Z.
		tmpDir[1] = -MathUtil.sin(angle);
		moveAlongTrack(tmpDir, speed);
	}
	
	private void moveAlongTrack(float[] dir, float dist) {
		float[] query = trackPos;
		float distance = dist;
		float[] direction = dir;
		prevX = posX2;
		prevY = posY2;
		prevZ2 = posZ;
		int reached = 0;
		int startSegment = segIndex, lastSegment = startSegment;

		query[0] = posX2;
		query[1] = posZ;
		// 後退時は向きを反転して正の距離で進める
		if (distance < 0) {
			distance = -distance;
			// Negates the caller's array in place. Callers must refill it before each call.
			VectorMath.negate(direction);
		}
		boolean proceedBkwd = false, proceedFwd = false;
		// Consumes the move in up to 16 sub-steps, each ending at a node boundary or a wall. The
		// guard ends the loop even when no case reduces the distance.
		for (int guard = 0; distance > 0.01f && guard < 16; guard++) {
			VectorMath.copy(query, segPoint);
			prevPos[0] = game.nodes[lastSegment].centerX();
			prevPos[1] = game.nodes[lastSegment].centerZ();
			query[0] += distance * direction[0];
			query[1] += distance * direction[1];
			updateCornersSimple(query, corners);
			VectorMath.copy(query, nextPos);
			// Checks the current node first. Only if that gives no hit does it check the node
			// ahead, or the node behind when speed2 is negative.
			int isCollided = game.nodes[segIndex].resolveCollision(this, query, corners, tmpPos);
			if (isCollided == 0) {
				isCollided = speed2 >= 0 ? game.nodes[game.nextIndex(segIndex)].resolveCollision(this, query, corners, tmpPos)
					: game.nodes[game.prevIndex(segIndex)].resolveCollision(this, query, corners, tmpPos);
				if (isCollided != 0) {
					VectorMath.add(query, tmpPos);
				}
			} else {
				VectorMath.add(query, tmpPos);
			}	

			// Tests the path from the previous node's centre. Flags 4 and 8 mean the node was left
			// forwards or backwards, and 1 and 2 mean a wall hit on the endA or endB side.
			int flags = game.nodes[lastSegment].intersectSegment(query, prevPos, null);
			if (flags != 0) {
				isCollided = flags;
				game.nodes[lastSegment].intersectSegment(query, segPoint, nextPos);
			}

			switch (isCollided) {
				case 0:
					distance = 0;
				break;
				case 8:
					// Once the move has stepped one way it won't step back the other way, which
					// stops it from swapping between two nodes.
					if (!proceedFwd) {
						VectorMath.copy(nextPos, query);
						lastSegment = game.prevIndex( lastSegment );
						distance -= VectorMath.distance(segPoint, query);
						proceedBkwd = true;
					}
				break; 	
				case 4:
					if (!proceedBkwd) {
						VectorMath.copy(nextPos, query);
						lastSegment = game.nextIndex( lastSegment );
						distance -= VectorMath.distance(segPoint, query);
						proceedFwd = true;
					}
				break;
				case 2:
				case 1:
					int result2 = 1;
					if (isCollided == 2) {
						result2 = -1;
					}
					if (result2 == 1) {
						VectorMath.copy( game.nodes[lastSegment].endA, normal );
					} else {
						VectorMath.copy( game.nodes[lastSegment].endB, normal );
					}
					// The remaining distance is later moved along this vector, so the kart slides
					// along the wall. The dot is the cosine between travel and wall.
					float edgeAngle = VectorMath.dot(normal, direction);
					float normalAngle = 57.29578f * MathUtil.acos(edgeAngle);
					reached = normalAngle > 90f ? -1 : 1;
					if (reached == -1) {
						VectorMath.negate(normal);
					}
					float distance2 = distance - VectorMath.distance(segPoint, query);
					int collision = result2 * reached;
					if (collision == 1) {
						events |= 1;
					} else {
						events |= 2;
					}
					distance = distance2;
					// A hit that leaves 0.8 or more units unspent is flagged as a hard collision.
					if (distance >= 0.8f) {
						collisionFlags |= 2;
					}
					// Near 90° the hit is almost head-on. Between 85° and 95° the speed is zeroed;
					// outside that band the heading turns by up to 10° toward the wall line.
					if (normalAngle < 90f) {
						if (normalAngle <= 70f) {
							targetHeading -= (1f * reached * result2) * MathUtil.mapRange(normalAngle, 0f, 70f, 0f, 10f) * 0.017453292f;
						} else if (normalAngle <= 85f) {
							targetHeading += (1f * reached * result2) * MathUtil.mapRange(normalAngle, 90f, 70f, 0f, 10f) * 0.017453292f;
						} else {
							targetHeading += 1f * reached * result2 * (normalAngle - 85f) * 0.017453292f;
							speed2 = 0;
						}
					} else if (normalAngle > 90f) {
						if (normalAngle >= 110f) {
							targetHeading += 1f * reached * result2 * MathUtil.mapRange(normalAngle, 110f, 180f, -10f, 0f) * 0.017453292f;
						} else if (normalAngle >= 95f) {
							targetHeading -= 1f * reached * result2 * MathUtil.mapRange(normalAngle,110f, 90f, -10f, 0f) * 0.017453292f;
						} else {
							targetHeading -= 1f * reached * result2 * (95f - normalAngle) * 0.017453292f;
							speed2 = 0;
						}
					}
					// Keeps only the part of the speed along the wall, less 2%. Example: a 60° hit
					// keeps 0.5 × 0.98 = 0.49 of the speed.
					speed2 = speed2 * MathUtil.abs(edgeAngle) * 0.98f;
					direction[0] = MathUtil.cos(targetHeading);
					direction[1] = -MathUtil.sin(targetHeading);
					segPoint[0] = query[0];
					segPoint[1] = query[1];
					if (distance > 0.01f) {
						if (reached == -1) {
							game.nodes[lastSegment].getVertex2D( result2 == 1 ? 9 : 6, nextPos);
						} else {
							game.nodes[lastSegment].getVertex2D( result2 == 1 ? 0 : 3, nextPos);
						}
						distance2 = VectorMath.distance(query, nextPos);
						// The slide passes this node's end vertex. It carries into the
						// neighbouring node's wall and repeats the deflection there.
						if (distance > distance2) {
							distance -= distance2;
							query[0] = nextPos[0];
							query[1] = nextPos[1];
							lastSegment = reached == -1 ? game.prevIndex( lastSegment ) : game.nextIndex(lastSegment);
							if (result2 == 1) {
								VectorMath.copy( game.nodes[lastSegment].endA, normal );
							} else {
								VectorMath.copy( game.nodes[lastSegment].endB, normal );
							}
							// The angle is taken before the flip, as normalAngle is above.
							float angle5 = 57.29578f * MathUtil.acos(VectorMath.dot( normal, direction ));
							if (reached == -1) {
								VectorMath.negate(normal);
							}
							if (angle5 < 90f) {
								if (angle5 <= 70f) {
									targetHeading -= (1f * reached * result2) * MathUtil.mapRange(angle5, 0f, 70f, 0f, 10f) * 0.017453292f;
								} else if (angle5 <= 85f) {
									targetHeading += (1f * reached * result2) * MathUtil.mapRange(angle5, 90f, 70f, 0f, 10f) * 0.017453292f;
								} else {
									targetHeading += 1f * reached * result2 * (angle5 - 85f) * 0.017453292f;
									speed2 = 0;
								}
							} else if (angle5 > 90f) {
								if (angle5 >= 110f) {
									targetHeading += 1f * reached * result2 * MathUtil.mapRange(angle5, 110f, 180f, -10f, 0f) * 0.017453292f;
								} else if (angle5 >= 95f) {
									targetHeading -= 1f * reached * result2 * MathUtil.mapRange(angle5, 110f, 90f, -10f, 0f) * 0.017453292f;
								} else {
									targetHeading -= 1f * reached * result2 * (95f - angle5) * 0.017453292f;
									speed2 = 0;
								}
							}
							VectorMath.scale(normal, distance);
							VectorMath.add( query, normal );
							distance = 0;
						} else {
							VectorMath.scale( normal, distance );
							VectorMath.add( query, normal );
							distance = 0;
						}
					}
					if (!drifting) {
						heading2 = targetHeading;
					}
					if (MathUtil.abs(speed2) == 0f) {
						setMode(4);
					}
				break;
			}
		}

		prevGroundY = groundY;
		groundY = game.nodes[lastSegment].heightAt(query[0], query[1]);
		boolean hillUpHill = false;

		if (startSegment != lastSegment) {
			// Exact float compare. It holds when the kart was grounded, because newY is set to
			// groundY on contact.
			if (prevGroundY == posY2) {
				float startAngle = game.nodes[lastSegment].getPrimaryAngle();
				float endAngle = game.nodes[startSegment].getPrimaryAngle();
				// Moving backwards (also across the wrap from node 0 to the last node) reverses
				// the slope sign.
				if (startSegment > lastSegment && lastSegment != 0
						|| startSegment < lastSegment && startSegment == 0) {
					endAngle = -endAngle;
					startAngle = -startAngle;
				}

				if (endAngle > 0) {
					if (startAngle < endAngle) {
						mass = speed2 * MathUtil.sin(endAngle * 0.017453292f);	// 上り坂
						hillUpHill = true;
					}
				} else if (endAngle < 0) {
					mass = speed2 * MathUtil.sin(endAngle * 0.017453292f);	// 下り坂
				}
			}
		} else {
			if (prevGroundY == posY2) {
				if (groundY < prevGroundY) {	// 下り坂
					float edgeAngle = game.nodes[lastSegment].getPrimaryAngle();
					if (angleDiff(targetHeading, game.nodes[lastSegment].getHeading()) > 1.5707964f) {
						edgeAngle = -edgeAngle;
					}
					mass = speed2 * MathUtil.sin(edgeAngle * 0.017453292f);
				}
			}
		}

		// mass acts as vertical velocity here, with gravity of 1.5 per frame.
		mass -= 1.5f;
		float newY = posY2 + mass;
		if (newY < groundY) {
			newY = groundY;
			if (prevGroundY < posY2) {
				// 着地
				if (this == Racer.track.player) {
					game.bounceOffset[1] = mass / 4;
					GameView.runCommand(3, 4);
					GameView.vibrate(300);
				}
				// Landing bounces back a third of the fall speed. Bounces under 1 are dropped so
				// the kart settles.
				mass = -mass / 3f;
				if (mass < 1) {
					mass = 0;
				}
				if (heading2 != targetHeading) {
					drifting = true;
				}
			} else if (!hillUpHill) {
				mass = 0;
			}
			airborne = false;
		} else {
			if (newY - groundY >= 0.5) {
				airborne = true;
			}
		}
		setPosition( query[0], newY, query[1], lastSegment);
		prevSpeed = speed2;
	}
	
	private static float angleDiff(float a, float b) {
		// Shortest unsigned gap for angles in [0, 2π). Example: 0.1 and 6.2 give about 0.183.
		float f = Math.abs(a - b);
		if (f > 3.1415927f) {
			f = 6.2831855f - f;
		}
		return f;
	}

	private void setPosition(float xPos, float yPos, float zPos, int segment) {
		segIndex = segment;
		posX2 = position[0] = xPos;
		posY2 = position[1] = yPos;
		posZ = position[2] = zPos;
		posX = (int) xPos;
		posY = (int) zPos;
		trackIndex = segment;
		nextSegment = game.nextIndex( trackIndex );
	
		speed = (int) (speed2 * 1024f);
		angle = TrackView.normalizeDegrees( (int)(targetHeading * 57.29578f) );
		int sinVal = RaceScreen.sin(angle);
		int cosVal = RaceScreen.cos(angle);
		// + binds before >>, so this is the midpoint of the two edge points.
		int next1 = Racer.track.trackXs[trackIndex * 2] + Racer.track.trackXs[trackIndex * 2 + 1] >> 1;
		int next2 = Racer.track.trackZs[trackIndex * 2] + Racer.track.trackZs[trackIndex * 2 + 1] >> 1;
		int next3 = Racer.track.trackXs[nextSegment * 2] + Racer.track.trackXs[nextSegment * 2 + 1] >> 1;
		int next4 = Racer.track.trackZs[nextSegment * 2] + Racer.track.trackZs[nextSegment * 2 + 1] >> 1;
		int next5 = next3 * sinVal - next4 * cosVal;
		int next6 = next1 * sinVal - next2 * cosVal;
		int next7 = next5 - next6;
		distanceToNext = projectOnHeading( next3, next4, angle );
		int tmpResult = distanceToNext;
		int ax = -((next3 - posX) * cosVal - (posY - next4) * sinVal) >> 10;
		int ay = -((next1 - posX) * cosVal - (posY - next2) * sinVal) >> 10;
		// Skips the interpolation when both node centres project alike, avoiding a divide by zero.
		if (next7 != 0) {
			lateralOffset = ay + (ax - ay) * (next7 - tmpResult) / next7;
		}
		
		if ( inRace ){
			Kart car = this;
			Matrix.setIdentity(car.wheelMatrix);
			Matrix.translate(car.wheelMatrix, car.position[0], car.groundY + 2f, car.position[2]);
			Matrix.rotate(car.wheelMatrix, car.heading2 * 57.29578f, 0, 1, 0);
			
			Wheel trackSegment = game.nodes[car.segIndex];
			float yaw = -trackSegment.forceFor(car);
			float pitch = -trackSegment.torqueFor(car);
			car.alignment = trackSegment.alignmentTo(car);
			car.facingForward = car.alignment < 1.5707964f || car.alignment > 4.712389f;
			float speedChange = car.speed2 - car.prevSpeed;
			// Hard acceleration or braking adds a 12° or -8° tilt. The shown tilt then eases
			// toward the target by 2° per frame.
			if ( speedChange > 2){
				yaw += 2f * 6f;
			}
			if ( speedChange < -1.5f ){
				yaw -= 1.0f * 8f;
			}
			car.yaw = MathUtil.approach(car.yaw, yaw, 1.0f * 2f);
			car.pitch = MathUtil.approach(car.pitch, pitch, 1.0f * 2f);
			Matrix.rotate(car.wheelMatrix, car.pitch, 1, 0, 0);
			Matrix.rotate(car.wheelMatrix, car.yaw, 0, 0, 1);
			if ( ! car.isAboveGround() ){
				Matrix.copyTransform(car.bodyMatrix, car.wheelMatrix);
				Matrix.translateY(car.bodyMatrix, 0f, car.position[1] - car.groundY, 0f);
				car.bodyYaw = car.yaw;
				car.bodyPitch = car.pitch;
			} else {
				// 空中では車体を傾けていく
				car.bodyYaw -= 1.8;
				Matrix.setIdentity(car.bodyMatrix);
				Matrix.translate(car.bodyMatrix, car.position[0], car.position[1] + 2f, car.position[2]);
				Matrix.rotate(car.bodyMatrix, car.heading2 * 57.29578f, 0, 1, 0);
				Matrix.rotate(car.bodyMatrix, car.bodyPitch, 1, 0, 0);
				Matrix.rotate(car.bodyMatrix, car.bodyYaw, 0, 0, 1);
			}
		}
	}
	
	public final void renderBody() {
		if (!inRace || !started) {
			return;
		}
		
        // The body pass skips the player's own kart.
        if (game.isVisible( segIndex, ScreenLayout.kartViewRange, true ) && this != TrackView.vehicle ){
            RenderSlot.renderObject(chassisModel, bodyMatrix);
        }
	}
	
	public final void render() {
		if (!inRace || !started) {
			return;
		}
		
		// The player's own kart is drawn only in chase view.
		if (game.isVisible( segIndex, ScreenLayout.kartViewRange, false) && (this != TrackView.vehicle || game.isChaseView())) {
			if (ScreenLayout.splitKartMeshes) {
				RenderSlot.renderObject(wheelModel, wheelMatrix);
				RenderSlot.renderObject(chassisModel, bodyMatrix);
			} else {
				TrackView.instance.sprites[index].render(bodyMatrix, null);
			}
		}
	}
	
	private boolean isAboveGround() {
		if (groundY < posY2) {
			return true;
		}
		return false;
	}
	
	public final void updateEffects() {
		// Effects are produced only for the player's kart.
		if (this != Racer.track.player) {
			return;
		}
		
		float driftX = (posX2 - prevX) * 4f / 5f;
		float driftZ = (posZ - prevZ2) * 4f / 5f;

		// Corners 0 and 3 are the rear ones. An offset of 6 pulls them in along the length.
		updateCorners( position, corners3, 6 );
		if (driftX != 0f || driftZ != 0f) {
			game.triggerEffect( corners3[0][0], corners3[0][1] + 5f, corners3[0][2], RandomBits.randomSign(2) + driftX, RandomBits.randomBit(0, 1), RandomBits.randomSign(2) + driftZ, TrackView.frameOrder);
			game.triggerEffect( corners3[3][0], corners3[3][1] + 5f, corners3[3][2], RandomBits.randomSign(2) + driftX, RandomBits.randomBit(0, 1), RandomBits.randomSign(2) + driftZ, TrackView.frameOrder);
		}
		if (!((drifting || (events & 0x800) != 0 || (events & 0x1000) != 0) && game.isChaseView())) {
			shadowActive = false;
		} else {
			if (!isAboveGround()) {
				float markWidth = 2f;
				float markX = -MathUtil.sin(targetHeading) * markWidth;
				float markZ = -MathUtil.cos(targetHeading) * markWidth;
				Wheel trackSegment = game.nodes[segIndex];
				float yaw = -trackSegment.forceFor(this) * 0.017453292f;
				float pitch = -trackSegment.torqueFor(this) * 0.017453292f;
				float yawOffset = (halfLength - 6f) * MathUtil.sin(yaw);
				float pitchOffset = (halfWidth - 1f) * MathUtil.sin(pitch);
				float leftY = (corners3[0][1]) - yawOffset + pitchOffset + 1f;
				float rightY = corners3[3][1] - yawOffset - pitchOffset + 1f;
				// Mark vertices are cast to short, so coordinates must stay within -32768..32767.
				cornerIdx[0] = (short) (corners3[0][0] + markX);
				cornerIdx[1] = (short) leftY;
				cornerIdx[2] = (short) (corners3[0][2] + markZ);
				cornerIdx[3] = (short) (corners3[0][0] - markX);
				cornerIdx[4] = (short) leftY;
				cornerIdx[5] = (short) (corners3[0][2] - markZ);
				cornerIdxB[0] = (short) (corners3[3][0] + markX);
				cornerIdxB[1] = (short) rightY;
				cornerIdxB[2] = (short) (corners3[3][2] + markZ);
				cornerIdxB[3] = (short) (corners3[3][0] - markX);
				cornerIdxB[4] = (short) rightY;
				cornerIdxB[5] = (short) (corners3[3][2] - markZ);
				// Each frame's mark joins the previous one into a quad. The first frame only
				// stores its ends.
				if (shadowActive) {
					quadIdx[0] = shadowA[0];
					quadIdx[1] = shadowA[1];
					quadIdx[2] = shadowA[2];
					quadIdx[3] = cornerIdx[0];
					quadIdx[4] = cornerIdx[1];
					quadIdx[5] = cornerIdx[2];
					quadIdx[6] = cornerIdx[3];
					quadIdx[7] = cornerIdx[4];
					quadIdx[8] = cornerIdx[5];
					quadIdx[9] = shadowA[3];
					quadIdx[10] = shadowA[4];
					quadIdx[11] = shadowA[5];
					RenderQueue.enqueue( null, 0,quadIdx, shadowMatrix, game.misc, segIndex);
					quadIdx[0] = shadowB[0];
					quadIdx[1] = shadowB[1];
					quadIdx[2] = shadowB[2];
					quadIdx[3] = cornerIdxB[0];
					quadIdx[4] = cornerIdxB[1];
					quadIdx[5] = cornerIdxB[2];
					quadIdx[6] = cornerIdxB[3];
					quadIdx[7] = cornerIdxB[4];
					quadIdx[8] = cornerIdxB[5];
					quadIdx[9] = shadowB[3];
					quadIdx[10] = shadowB[4];
					quadIdx[11] = shadowB[5];
					RenderQueue.enqueue( null, 0,quadIdx, shadowMatrix, game.misc, segIndex);
				} else {
					shadowActive = true;
				}
				System.arraycopy(cornerIdx, 0, shadowA, 0, 6);
				System.arraycopy(cornerIdxB, 0, shadowB, 0, 6);
			} else {
				shadowActive = false;
			}
		}	
		if ((((events & 0x80) != 0 || (events & 0x40) != 0) && game.isChaseView())) {
			rectA[0] = pivotX;
			rectA[1] = posY2;
			rectA[2] = pivotY;
			rectA[3] = 1f;
			TrackView.camera.worldToScreen(rectA);
			Tracer effect = new Tracer((int) rectA[0], (int) rectA[1], 3, 2, 12);
			effect.flipped = true;
			Racer.track.addEffect(effect);
		}	
		updateCorners(position, corners3, 0);
		if ((events & 1) != 0 && game.isChaseView()) {
			rectA[0] = corners3[0][0];
			rectA[1] = corners3[0][1];
			rectA[2] = corners3[0][2];
			rectA[3] = 1f;
			rectB[0] = corners3[1][0];
			rectB[1] = corners3[1][1];
			rectB[2] = corners3[1][2];
			rectB[3] = 1f;
			TrackView.camera.worldToScreen(rectA);
			TrackView.camera.worldToScreen(rectB);
			Tracer effect = new Tracer((int) rectA[0], (int) rectA[1], 3, 0, (int)(rectA[1] - rectB[1]));
			effect.flipped = true;
			Racer.track.addEffect(effect);
		}
		if ((events & 2) != 0 && game.isChaseView()) {
			rectA[0] = corners3[3][0];
			rectA[1] = corners3[3][1];
			rectA[2] = corners3[3][2];
			rectA[3] = 1f;
			rectB[0] = corners3[2][0];
			rectB[1] = corners3[2][1];
			rectB[2] = corners3[2][2];
			rectB[3] = 1f;
			TrackView.camera.worldToScreen(rectA);
			TrackView.camera.worldToScreen(rectB);
			Tracer effect = new Tracer((int) rectA[0], (int) rectA[1], 3, 1, (int)(rectA[1] - rectB[1]));
			effect.flipped = true;
			Racer.track.addEffect(effect);
		}
		// Fires on the frame the kart lands, meaning it is grounded now but was above ground
		// before the move.
		if (groundY >= posY2 && prevY > prevGroundY && game.isChaseView()) {
			rectA[0] = corners3[0][0];
			rectA[1] = corners3[0][1] + 2f;
			rectA[2] = corners3[0][2];
			rectA[3] = 1f;
			rectB[0] = corners3[3][0];
			rectB[1] = corners3[3][1] + 2f;
			rectB[2] = corners3[3][2];
			rectB[3] = 1f;
			TrackView.camera.worldToScreen(rectA);
			TrackView.camera.worldToScreen(rectB);
			Tracer effect = new Tracer((int) ((rectB[0] + rectA[0]) / 2f), (int) rectA[1], 3, 2, 1);
			effect.flipped = true;
			Racer.track.addEffect(effect);
			effect = new Tracer((int) (rectA[0]), (int) rectA[1], 3, 0, 1);
			effect.flipped = true;
			Racer.track.addEffect(effect);
			effect = new Tracer((int) (rectB[0]), (int) rectB[1], 3, 1, 1);
			effect.flipped = true;
			Racer.track.addEffect(effect);
		}
	}

	public final boolean collideWith(Racer other) {
		if ( ! inRace || ! started  ){
			return false;
		}
		
		int segDiff = Math.abs(this.trackIndex - other.trackIndex);
		// Only karts on the same or adjacent nodes are tested. A difference of nodeCount - 1 is
		// adjacency across the wrap.
		if (segDiff > 1 && segDiff < game.nodeCount - 1) {
			return false;
		}
		// other must be a Kart, or the cast throws.
		Kart car1 = (Kart)other;
		float sin1 = MathUtil.sin(this.heading2);
		float cos1 = MathUtil.cos(this.heading2);
		float sin2 = MathUtil.sin(car1.heading2);
		float cos2 = MathUtil.cos(car1.heading2);
		relA[0] = car1.posX2 - this.posX2;
		relA[1] = car1.posZ - this.posZ;
		relB[0] = this.posX2 - car1.posX2;
		relB[1] = this.posZ - car1.posZ;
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
		halfB[0] = car1.halfWidth;
		halfB[1] = car1.halfLength;
		// 分離軸による重なり判定
		car1.updateCornersSimple( relA, projectedB );
		int axis = 2;
		while (--axis >= 0) {
			float maxProj, minProj;
			maxProj = minProj = VectorMath.dot( projectedB[0], axes[axis] );
			int corner = 4;
			// Counts 3, 2, 1; corner 0 already seeded min and max.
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
		// Overlap depth along each axis of both karts. The shallowest of the four is used, and
		// half of it becomes the push.
		float tmpX = maxA[0] > halfWidth ? halfWidth - minA[0] : -halfWidth - maxA[0];
		float tmpZ = maxA[1] > halfLength ? halfLength - minA[1] : -halfLength - maxA[1];
		float tmpX2 = maxB[0] > car1.halfWidth ? car1.halfWidth - minB[0] : -car1.halfWidth - maxB[0];
		float tmpZ2 = maxB[1] > car1.halfLength ? car1.halfLength - minB[1] : -car1.halfLength - maxB[1];
		float centerX = (this.posX2 + car1.posX2) / 2f;
		float centerZ = (this.posZ + car1.posZ) / 2f;

		 float absX = Math.abs(tmpX), absZ = Math.abs(tmpZ);
		 float absX2 = Math.abs(tmpX2), absZ2 = Math.abs(tmpZ2);
		 float pushDirX, pushDirZ;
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
		float force = MathUtil.sqrt(pushDirX * pushDirX + pushDirZ * pushDirZ);
		// The other kart gets 0.6 of the push and this one 0.96.
		car1.applyBounce(centerX, centerZ, pushDirX, pushDirZ, force * 0.6f);
		this.applyBounce(centerX, centerZ, -pushDirX, -pushDirZ, force * 0.96f);

		return true;
	}

	private void applyBounce(float centerX, float centerZ, float dx, float dz, float speedPush) {

		pivotX = (int) centerX;
		pivotY = (int) centerZ;

		// Zero push counts as a hard hit and returns before the divide below.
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

		float bx = speed2 * MathUtil.cos(targetHeading) + dx;
		float bz = -speed2 * MathUtil.sin(targetHeading) + dz;
		speed2 = MathUtil.sqrt(bx * bx + bz * bz);

		// The merged velocity never exceeds top speed.
		speed2 = Math.min(speed2, radius2);
		// moveAlongTrack moves by speedPush along this direction. Its wall checks can also add to
		// events.
		tmpDir[0] = dx / speedPush;
		tmpDir[1] = dz / speedPush;

		moveAlongTrack(tmpDir, speedPush);
	}
	
	private void updateCorners(float[] worldPos, float[][] out, int offset) {
		float coeffZ = MathUtil.sin(heading2);
		float coeffX = MathUtil.cos(heading2);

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

	private void updateCornersSimple(float[] worldPos, float[][] out) {
		float sinV = MathUtil.sin(heading2);
		float cosV = MathUtil.cos(heading2);
	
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

	public final int computeAiInput() {
		int aiMode = 0;
		int rank;
		
		if (this == Racer.track.player) {
			rank = 2;
		} else {
			// Lane rank follows this kart's place relative to the player, clamped to 0..2. The
			// player itself uses 2.
			rank = RaceScreen.selectedCar + (super.rank - ((Ship) (Racer.track.player)).rank) - rankGap(this, Racer.track.player) / 4;
			if (rank < 0) {
				rank = 0;
			}
			if (rank >= 3) {
				rank = 2;
			}
		}
		
		if (!drifting) {
			trackPos[0] = posX2;
			trackPos[1] = posZ;
			float dirX = MathUtil.cos(targetHeading);
			float dirZ = -MathUtil.sin(targetHeading);
			float remaining = 100f;
			int seg = segIndex;
			// Projects the kart onto the racing line between the previous and the current node,
			// then walks 100 units ahead along it.
			game.nodes[game.prevIndex( seg )].interpolateEdge( probeDir, rank);
			game.nodes[seg].interpolateEdge( probe, rank);
			VectorMath.subtract( probe, probeDir );
			VectorMath.difference( probeStart, trackPos, probeDir );
			float step = 0f;
			float projection = VectorMath.dot( probeStart, probe );
			step = VectorMath.lengthSquared( probe );
			VectorMath.scale( probe, projection / step );
			VectorMath.add( probe, probeDir );
			step = 0f;
			Wheel node;
			// 100先の目標点を探す
			do {
				VectorMath.copy( probe, probeDir );
				remaining -= step;
				node = game.nodes[seg];
				node.interpolateEdge( probe, rank);
				step = VectorMath.distance( probeDir, probe );
				seg = game.nextIndex( seg );
			} while (remaining > step);
			
			node.getVertex2D( 0, segStart);
			node.getVertex2D( 3, segEnd);
			// Interpolates the exact point where the 100 units run out inside the last step.
			VectorMath.lerp( probe, probeDir, 1f - remaining / step );
			
			float toX =	probe[0] - posX2;
			float toZ = probe[1] - posZ;
			float dist =	MathUtil.sqrt( toX * toX + toZ * toZ );
			// Rescales the aim so it lies exactly 100 units from the kart.
			float scale = 100f / dist;

			nextPos[0] = posX2 + toX * scale;
			nextPos[1] = posZ + toZ * scale;
			
			boolean aiCollision1 = false;
			boolean aiCollision2 = false;

			// The path check starts at the rear of the kart.
			trackPos[0] -= dirX * halfLength;
			trackPos[1] -= dirZ * halfLength;
			Kart car;
			float segDist;
			boolean side;
			for (int idx = Racer.track.racers.length; --idx >= 0;) {
				car = Racer.track.racers[idx];				
				if (car == this) {
					continue;
				}
				float reach = halfWidth + car.halfWidth;
				float reachSq = reach * reach;
				otherPos[0] = car.posX2;
				otherPos[1] = car.posZ;
				
				segDist = VectorMath.distanceSqToSegment( trackPos, nextPos, otherPos );
				side = segDist < 0;
				if ( side && car == TrackView.vehicle ){
					aiCollision2 = true;
				}
				// A negative result is treated as off the path. The value is compared with the
				// squared sum of the half-widths.
				if ( ! (segDist >= 0 && segDist < reachSq) ){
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
					toX = probeEnd[0] - posX2;
					toZ = probeEnd[1] - posZ;
				} else {
	 				toX = probeAlt[0] - posX2;
					toZ = probeAlt[1] - posZ;
				}
				dist =  MathUtil.sqrt( toX * toX + toZ * toZ );
				aiCollision1 = true;
				break;
			}
			
			float perpX = -toZ;
			float perpZ = toX;
			float forward = toX * dirX + toZ * dirZ;
			float lateral = perpX * dirX + perpZ * dirZ;
			
			float angle = 0f;
			angle = MathUtil.acos(forward / dist);
			if (angle < 0) {
				aiMode = lateral > 0 ? 4 : 8;
				aiMode |= 2;
			} else if (angle > maxSteerWide) {
				aiMode = lateral > 0 ? 4 : 8;
			} else if (!aiCollision1 && aiCollision2 && rank >= 1 && Vec3Math.distanceSquared(position, TrackView.vehicle.position) < 10000f) {
				otherPos[0] = TrackView.vehicle.posX2 - segStart[0];
				otherPos[1] = TrackView.vehicle.posZ - segStart[1];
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
				toX = segStart[0] + ratio * (segEnd[0] - segStart[0]) - posX2;
				toZ = segStart[1] + ratio * (segEnd[1] - segStart[1]) - posZ;
				perpX = -toZ;
				perpZ = toX;
				dist = MathUtil.sqrt(toX * toX + toZ * toZ);
				forward = toX * dirX + toZ * dirZ;
				lateral = perpX * dirX + perpZ * dirZ;
				angle = MathUtil.acos(forward / dist);
				if (angle < 0 || angle > maxSteerWide) {
					aiMode = lateral > 0 ? 4 : 8;
				}
			}
			
			// 左右の旋回半径
			float radiusLeft = speed2 / (2.0F * MathUtil.sin(Math.max(-steerAngle + 0.017453292f, maxSteer) / 2.0F));
			float radiusRight = speed2 / (2.0F * MathUtil.sin(Math.max(steerAngle + 0.017453292f, maxSteer) / 2.0F));
			int iterLimit = (int) (speed2 / 4f);
			float leftX, leftZ, rightX, rightZ;
			leftX = radiusLeft * dirZ;
			leftZ = -radiusLeft * dirX;
			rightX = -radiusRight * dirZ;
			rightZ = radiusRight * dirX;
			float leftSq = radiusLeft * radiusLeft;
			float rightSq = radiusRight * radiusRight;
			// Walks back from about speed/4 nodes ahead. If any racing-line point lies inside the
			// turning circle on its side, the kart can't make the turn and brakes (bit 2).
			int iterIndex = seg + iterLimit;				
			if (iterIndex >= game.nodes.length) {
				iterIndex = iterIndex - game.nodes.length;
			}
			int count = iterLimit;
			Wheel segment;
			while (--count >= 0) {
				segment = game.nodes[iterIndex];
				segment.interpolateEdge( probe, rank);
				toX = probe[0] - posX2;
				toZ = probe[1] - posZ;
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
				if (distSq < limit) {
					aiMode |= 2;
					break;
				}
				iterIndex = game.prevIndex( iterIndex );
			}

			// Bit 1 starts forward motion from a standstill in mode 4.
			if (speed2 < 0.01f) {
				aiMode |= 1;
			}
		} else {
			// While drifting, the AI counter-steers once the slip angle passes 15°.
			if (super.course > 15) {
				aiMode = 4;
			} else if (super.course < -15) {
				aiMode = 8;
			}
		}

		lastMode = aiMode;
		prevOffset = lateralOffset;
		return aiMode;
	}

	public final void onMoved() {
		updateEffects();
	}

	public final void placeOnTrack(int track, int lat) {
		trackIndex = track;
		// Lateral offset is stored ×1024.
		lateralOffset = lat << 10;
		elevation = Racer.track.trackHeights[trackIndex * 2];
		int cur = trackIndex, prev = cur - 1;
		if (prev < 0) {
			prev = Racer.track.trackLength - 2;
		}
		angle = RaceScreen.instance.segmentAngle(prev, trackIndex);
		int lx = (Racer.track.trackXs[trackIndex * 2] + Racer.track.trackXs[trackIndex * 2 + 1]) / 2;
		int lz = (Racer.track.trackZs[trackIndex * 2] + Racer.track.trackZs[trackIndex * 2 + 1]) / 2;
		posX = lx + lat * RaceScreen.cos(angle);
		posY = lz + lat * RaceScreen.sin(angle);
		groundHeight = elevation;
		int next = Racer.nextIndex( trackIndex );
		heading = RaceScreen.instance.segmentAngle(trackIndex, next);
		prevHeading = angle;
		// Shifts prevHeading by 360 so its gap to heading falls inside ±180.
		if (heading - prevHeading >= 180) {
			prevHeading += 180;
			prevHeading += 180;
		} else if (heading - prevHeading <= -180) {
			prevHeading -= 180;
			prevHeading -= 180;
		}
		angle = prevHeading;
		short h1 = Racer.track.trackHeights[track * 2];
		short h2 = Racer.track.trackHeights[next * 2];
		// Level segments get a slope of 90.
		slope = h1 == h2 ? 90 : RaceScreen.atan2Fixed( 0, h2, 32, h1 );
		short h3 = Racer.track.trackHeights[prev * 2];
		short h4 = Racer.track.trackHeights[track * 2];
		prevSlope = h3 == h4 ? 90 : RaceScreen.atan2Fixed( 0, h4, 32, h3 );
	}
}
