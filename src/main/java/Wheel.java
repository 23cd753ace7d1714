/**
 * Builds one track quad from two neighbouring cross-sections in the RaceScreen.instance track
 * arrays and answers height, alignment, slope-force, collision and crossing queries about it. The
 * constructor packs the four corners into vertices, then derives from them the plane, two edge
 * directions, the travel direction, the heading and two slope angles in degrees. The query methods
 * read those values, and several of them reach this segment and its neighbours through
 * owner.nodes. The per-instance scratch arrays are reused on every call, so the values they hold
 * last only until the next call on the same object.
 */
class Wheel {
	/**
	 * Six consecutive segments share one model (see the constructor); setFrame passes it to
	 * RenderSlot.doNothing.
	 */
	public Object model;

	private int index;
	/**
	 * Starts at -1, so the first setFrame call with any other value is forwarded.
	 */
	private int currentFrame;
	/**
	 * Unit 3D vector from this section's midpoint to the next section's midpoint; the alignment
	 * methods read its x and z.
	 */
	private float[] direction;
	/**
	 * Radians from atan2(-dz, dx) of the midpoint step; heightAt compares it between neighbours
	 * with exact equality.
	 */
	private float heading;
	/**
	 * normal and planeOffset describe the plane normal·p + planeOffset = 0 through corner 9.
	 */
	private float[] normal;
	private float planeOffset;
	/**
	 * Corners as x,y,z triples: offset 0 is the next section's point 0, 3 is its point 1, 6 is
	 * this section's point 1 and 9 is this section's point 0.
	 */
	private short[] vertices;
	/**
	 * x and z of the 3D unit edge from 9 to 0 (wallDirA) and from 6 to 3 (wallDirB), so each is
	 * shorter than 1 on a slope.
	 */
	public final float[] wallDirA;
	public final float[] wallDirB;
	/**
	 * getEdgeStart and getEdgeEnd return these arrays themselves, so writes made through them are
	 * what interpolateEdge reads.
	 */
	private final float[] edgeEnd;
	private final float[] edgeStart;
	private float slopeAngle;
	private float crossSlopeAngle;

	private float[] cornerA;
	private float[] cornerB;
	private float[] cornerC;
	private float[] cornerD;
	private short[] diagStart;
	private short[] diagEnd;
	private float[] projAxis;
	private float[] projDir;
	private float[] scratchA;
	private float[] scratchB;
	private float[][] localCorners;

	private final TrackView owner;

    public Wheel(TrackView owner, int index) {
		this.owner = owner;

		direction = new float[] {0.0F, 0.0F, 0.0F};
		normal = new float[] {0.0F, 0.0F, 0.0F};
		wallDirA = new float[2];
		wallDirB = new float[2];
		edgeEnd = new float[2];
		edgeStart = new float[2];
		cornerA = new float[3];
		cornerB = new float[3];
		cornerC = new float[3];
		cornerD = new float[3];
		diagStart = new short[3];
		diagEnd = new short[3];
		projAxis = new float[2];
		projDir = new float[2];
		scratchA = new float[2];
		scratchB = new float[2];
		localCorners = new float[4][2];

		this.index = index;
		currentFrame = -1;
		// index / 6 is integer division, so segments 12 to 17 all take groupModels[2].
		model = owner.groupModels[this.index / 6];
		vertices = new short[12];
		// Because + binds tighter than <<, this.index + 1 << 1 means 2(index + 1): cross-section k
		// keeps its points at 2k and 2k + 1. For index 3 these lines read entries 8 and 6, and the
		// lines below read 9 and 7.
		vertices[0] = RaceScreen.instance.trackXs[this.index + 1 << 1];
		vertices[1] = RaceScreen.instance.trackHeights[this.index + 1 << 1];
		vertices[2] = RaceScreen.instance.trackZs[this.index + 1 << 1];
		vertices[9] = RaceScreen.instance.trackXs[this.index << 1];
		vertices[10] = RaceScreen.instance.trackHeights[this.index << 1];
		vertices[11] = RaceScreen.instance.trackZs[this.index << 1];

		vertices[3] = RaceScreen.instance.trackXs[1 + (this.index + 1 << 1)];
		vertices[4] = RaceScreen.instance.trackHeights[1 + (this.index + 1 << 1)];
		vertices[5] = RaceScreen.instance.trackZs[1 + (this.index + 1 << 1)];
		vertices[6] = RaceScreen.instance.trackXs[1 + (this.index << 1)];
		vertices[7] = RaceScreen.instance.trackHeights[1 + (this.index << 1)];
		vertices[8] = RaceScreen.instance.trackZs[1 + (this.index << 1)];
		float[] v0 = new float[]{0.0F, 0.0F, 0.0F};
		float[] v1 = new float[]{0.0F, 0.0F, 0.0F};
		float[] v2 = new float[]{0.0F, 0.0F, 0.0F};

		getVertex(9, v0);
		getVertex(0, v1);
		getVertex(6, v2);

		// Edges from corner 9 to corners 0 and 6, normalised before the cross product; normal is
		// not rescaled afterwards. heightAt divides by normal[1], so the length cancels, but a
		// normal[1] of zero gives an infinite or NaN height.
		Vec3Math.subtract(v1, v0);
		Vec3Math.subtract(v2, v0);

		Vec3Math.normalize(v1);
		Vec3Math.normalize(v2);

		Vec3Math.cross(v1, v2, normal);

		planeOffset = -(normal[0] * v0[0] + normal[1] * v0[1] + normal[2] * v0[2]);
		wallDirA[0] = v1[0];
		wallDirA[1] = v1[2];
		getVertex(3, v2);
		getVertex(6, v1);

		Vec3Math.subtract(v2, v1);
		Vec3Math.normalize(v2);
		wallDirB[0] = v2[0];
		wallDirB[1] = v2[2];
		
		// In a + b >> 1 the addition happens first, so the integer sum is halved, rounding toward
		// negative infinity: 5 and 8 give 6, and -3 and 0 give -2.
		float currentMidX = RaceScreen.instance.trackXs[this.index << 1] + RaceScreen.instance.trackXs[(this.index << 1) + 1] >> 1;
		float currentMidZ = RaceScreen.instance.trackZs[this.index << 1] + RaceScreen.instance.trackZs[(this.index << 1) + 1] >> 1;
		float nextMidX = RaceScreen.instance.trackXs[this.index + 1 << 1] + RaceScreen.instance.trackXs[(this.index + 1 << 1) + 1] >> 1;
		float nextMidZ = RaceScreen.instance.trackZs[this.index + 1 << 1] + RaceScreen.instance.trackZs[(this.index + 1 << 1) + 1] >> 1;
		direction[0] = nextMidX - currentMidX;
		// The vertical part uses the point-0 heights, not midpoint heights.
		direction[1] = RaceScreen.instance.trackHeights[this.index + 1 << 1] - RaceScreen.instance.trackHeights[this.index << 1];
		direction[2] = nextMidZ - currentMidZ;

		Vec3Math.normalize(direction);
		// z is negated, so a step of dx 0 and dz -10 gives π/2.
		heading = MathUtil.atan2(-nextMidZ+currentMidZ, nextMidX-currentMidX);
		
		currentMidX = MathUtil.abs(nextMidX-currentMidX);
		currentMidZ = MathUtil.abs(nextMidZ-currentMidZ);
		float heightDiff = RaceScreen.instance.trackHeights[this.index + 1 << 1] - RaceScreen.instance.trackHeights[this.index << 1];
		// sin(heading) equals -dz divided by the horizontal length, so |dz / sin(heading)| is that
		// length; when |dz| is 10 or less the sine may be near zero, and |dx| stands in. Example:
		// dx 30, dz 40 and rise 50 give a run of 50, atan 1 and 45 degrees.
		float slopeRad = MathUtil.atan(heightDiff / MathUtil.abs(currentMidZ > 10.0F ? currentMidZ / MathUtil.sin(heading) : currentMidX));
		// 57.29578 is 180/π, which converts radians to degrees.
		slopeAngle = slopeRad * 57.29578F;
		// Cross slope uses the same rise over run across this section. The rise is point 0's
		// height minus point 1's; the run is |dx / sin(heading)| when |dx| exceeds 10, otherwise
		// |dz|.
		currentMidX = MathUtil.abs(RaceScreen.instance.trackXs[this.index << 1] - RaceScreen.instance.trackXs[(this.index << 1) + 1]);
		currentMidZ = MathUtil.abs(RaceScreen.instance.trackZs[this.index << 1] - RaceScreen.instance.trackZs[(this.index << 1) + 1]);
		nextMidX = RaceScreen.instance.trackHeights[this.index << 1] - RaceScreen.instance.trackHeights[(this.index << 1) + 1];
		slopeRad = MathUtil.atan(nextMidX / MathUtil.abs(currentMidX > 10.0F ? currentMidX / MathUtil.sin(heading) : currentMidZ));
		crossSlopeAngle = slopeRad * 57.29578F;
	}

	public final void getVertex(int verIndex, float[] matout) {
		matout[0] = vertices[verIndex];
		matout[1] = vertices[verIndex + 1];
		matout[2] = vertices[verIndex + 2];
	}

	public final void getVertex2D(int verIndex, float[] matout) {
		matout[0] = vertices[verIndex];
		matout[1] = vertices[verIndex + 2];
	}

	private void copyVertex(int verIndex, short[] matout) {
		matout[0] = vertices[verIndex];
		matout[1] = vertices[verIndex + 1];
		matout[2] = vertices[verIndex + 2];
	}

	public final void setFrame(int tIndex) {
		if (currentFrame != tIndex) {
			RenderSlot.doNothing(model, tIndex);
			currentFrame = tIndex;
		}
	}

	public final float heightAt(float x, float z) {
		int i = owner.prevIndex(index);
		int j = owner.nextIndex(index);

		Wheel n;
		Wheel n1;
		// The plane formula is used only when both neighbours' headings exactly equal this one; n
		// and n1 are only comparison temporaries.
		if ((n = owner.nodes[i]).heading != (n1 = owner.nodes[index]).heading
				|| (n = owner.nodes[j]).heading != (n1 = owner.nodes[index]).heading) {
			// Heading changes around this segment: blend the corner heights by distance to the edges.
			TrackView.screenPoint[0] = x;
			// TrackView.screenPoint is a shared static buffer, overwritten here with the query
			// point at y 0.
			TrackView.screenPoint[1] = 0.0F;
			TrackView.screenPoint[2] = z;
			getVertex(9, cornerA);
			getVertex(0, cornerB);
			getVertex(6, cornerC);
			getVertex(3, cornerD);

			float wLeft = Vec3Math.distanceToLineXZ(cornerB, cornerD, TrackView.screenPoint, true);
			float wRight = Vec3Math.distanceToLineXZ(cornerA, cornerC, TrackView.screenPoint, true);
			float hFront = Vec3Math.distanceToLineXZ(cornerB, cornerA, TrackView.screenPoint, true);
			float hBack = Vec3Math.distanceToLineXZ(cornerD, cornerC, TrackView.screenPoint, true);

			// leftH moves along this section from corner 9's height toward corner 6's by hFront /
			// (hFront + hBack), and rightH does the same along the next section from corner 0 to
			// corner 3. The result then moves from leftH toward rightH by wRight / (wLeft +
			// wRight). Example: hFront 1 and hBack 3 put leftH a quarter of the way from corner 9
			// to corner 6.
			float leftH = (cornerC[1] - cornerA[1]) * hFront / (hFront + hBack) + cornerA[1];
			float rightH = (cornerD[1] - cornerB[1]) * hFront / (hFront + hBack) + cornerB[1];
			return (rightH - leftH) * wRight / (wLeft + wRight) + leftH;
		}
			return -(normal[0] * x + normal[2] * z + planeOffset) / normal[1];
	}

	public final float centerX() {
		owner.nodes[index].copyVertex(0, diagStart);
		owner.nodes[index].copyVertex(6, diagEnd);

		// Midpoint of the diagonal from corner 0 to corner 6; the short difference is divided as
		// an int, truncating toward zero, so 0 and 7 give 3.
		return diagStart[0] + (diagEnd[0] - diagStart[0]) / 2;
	}

	public final float centerZ() {
		owner.nodes[index].copyVertex(0, diagStart);
		owner.nodes[index].copyVertex(6, diagEnd);

		return diagStart[2] + (diagEnd[2] - diagStart[2]) / 2;
	}

	public final float getHeading() {
		return heading;
	}

	/**
	 * Angle in radians, 0 to π, between the segment's horizontal direction and the kart's facing
	 * (sin h, -cos h), h being the compass form π/2 - heading of the kart's heading. direction is
	 * unit length in 3D, so its x,z part keeps the dot product inside acos's range.
	 */
	public final float alignmentTo(Kart kart)	{
		projAxis[0] = owner.nodes[index].direction[0];
		projAxis[1] = owner.nodes[index].direction[2];
		float kartHeading = MathUtil.HALF_PI - kart.getTravelHeading();
		projDir[0] = MathUtil.sin(kartHeading);
		projDir[1] = -MathUtil.cos(kartHeading);

		return MathUtil.acos(VectorMath.dot(projAxis, projDir));
	}

	/**
	 * Like alignmentTo, but measured against direction's x,z part turned a quarter turn to (-z,
	 * x), across the segment.
	 */
	private float perpAlignment(Kart kart)	{
		projAxis[0] = -owner.nodes[index].direction[2];
		projAxis[1] = owner.nodes[index].direction[0];
		float kartHeading = MathUtil.HALF_PI - kart.getTravelHeading();
		projDir[0] = MathUtil.sin(kartHeading);
		projDir[1] = -MathUtil.cos(kartHeading);

		return MathUtil.acos(VectorMath.dot(projAxis, projDir));
	}

	public final float getSlopeAngle() {
		return slopeAngle;
	}

	/**
	 * Tests edge 9–0 first (returns 1), then edge 3–6 (returns 2), against the kart box with 10
	 * added to each half-extent; 0 means neither edge hits. The push argument receives the
	 * push-out vector and may be overwritten even when 0 is returned. corners holds four corners in
	 * the same space as pos.
	 */
	public final int resolveCollision(Kart kart, float[] pos, float[][] corners, float[] push) {
		// The kart's box axes: (-cosH, -sinH) is checked against halfWidth and (sinH, -cosH)
		// against halfLength.
		float cosH = MathUtil.cos(MathUtil.HALF_PI - kart.bodyHeading);
		float sinH = MathUtil.sin(MathUtil.HALF_PI - kart.bodyHeading);
		float halfWidth = kart.halfWidth;
		float halfLength = kart.halfLength;
		halfWidth += 10.0F;
		halfLength += 10.0F;
		getVertex2D(9, scratchA);
		getVertex2D(0, scratchB);

		// Corners 9 and 0, taken relative to pos, are projected on both axes; the edge hits only
		// when both intervals overlap the box.
		VectorMath.subtract(scratchA, pos);
		VectorMath.subtract(scratchB, pos);
		float minProj;
		float maxProj = minProj = scratchA[0] * -cosH + scratchA[1] * -sinH;
		float proj;
		if ((proj = scratchB[0] * -cosH + scratchB[1] * -sinH) < minProj)
			minProj = proj;
		else
			maxProj = proj;
		if(minProj <= halfWidth && maxProj >= -halfWidth) {
			float overlapFront;
			// With halfWidth 20 and the interval [15, 30], the upper branch gives 5; otherwise
			// -halfWidth - maxProj gives a negative amount.
			if(maxProj > halfWidth)
				overlapFront = halfWidth - minProj;
			else
				overlapFront = -halfWidth - maxProj;
			float minSide, maxSide = minSide = scratchA[0] * sinH + scratchA[1] * -cosH;
			if((proj = scratchB[0] * sinH + scratchB[1] * -cosH) < minSide)
				minSide = proj;
			else
				maxSide = proj;
			if(minSide <= halfLength && maxSide >= -halfLength) {
				float overlapSide;
				if(maxSide > halfLength)
					overlapSide = halfLength - minSide;
				else
					overlapSide = -halfLength - maxSide;
				// push becomes the edge vector from 9 to 0, and scratchA goes back to world space
				// so the kart corners can be taken relative to the edge start.
				VectorMath.difference(push, scratchB, scratchA);
				VectorMath.add(scratchA, pos);
				int i = 4;
				while(--i >= 0)
					VectorMath.difference(localCorners[i], corners[i], scratchA);
				// Turning push a quarter turn to (-y, x) gives the edge normal. The smallest
				// corner dot with it marks the deepest corner, and it is negative when that corner
				// lies behind the edge line.
				float temp = push[0];
				push[0] = -push[1];
				push[1] = temp;
				float minCorner = VectorMath.dot(localCorners[0], push);
				i = 4;
				while(--i > 0)
					minCorner = MathUtil.min(VectorMath.dot(localCorners[i], push), minCorner);
				if(minCorner < 0.0F) {
					// Dividing by the squared length makes push times collision move the deepest
					// corner exactly onto the edge line. For example, minCorner -6 with squared
					// length 4 gives 1.5.
					float collision = minCorner / -VectorMath.lengthSquared(push);
					// The axis with the smaller overlap decides. The edge-normal push stays while
					// |collision| is below that overlap; otherwise push is set to the overlap
					// along that box axis.
					if(Math.abs(overlapFront) < Math.abs(overlapSide)) {
						if(Math.abs(collision) < Math.abs(overlapFront))
							VectorMath.scale(push, collision);
						else {
							push[0] = overlapFront * cosH;
							push[1] = overlapFront * sinH;
						}
					}else {
						if(Math.abs(collision) < Math.abs(overlapSide))
							VectorMath.scale(push, collision);
						else {
							push[0] = -overlapSide * sinH;
							push[1] = overlapSide * cosH;
						}
					}
					return(1);
				}
			}
		}
		// The same test for edge 3–6, reached only when edge 9–0 did not return 1.
		getVertex2D(3, scratchA);
		getVertex2D(6, scratchB);
		VectorMath.subtract(scratchA, pos);
		VectorMath.subtract(scratchB, pos);
		float minProj2;
		float maxProj2 = minProj2 = scratchA[0] * -cosH + scratchA[1] * -sinH;
		float proj2;
		if ((proj2 = scratchB[0] * -cosH + scratchB[1] * -sinH) < minProj2)
			minProj2 = proj2;
		else
			maxProj2 = proj2;
		if(minProj2 <= halfWidth && maxProj2 >= -halfWidth) {
			float overlapFront;
			if(maxProj2 > halfWidth)
				overlapFront = halfWidth - minProj2;
			else
				overlapFront = -halfWidth - maxProj2;
			float minSide, maxSide = minSide = scratchA[0] * sinH + scratchA[1] * -cosH;
			if((proj2 = scratchB[0] * sinH + scratchB[1] * -cosH) < minSide)
				minSide = proj2;
			else
				maxSide = proj2;
			if(minSide <= halfLength && maxSide >= -halfLength) {
				float overlapSide;
				if(maxSide > halfLength)
					overlapSide = halfLength - minSide;
				else
					overlapSide = -halfLength - maxSide;
				VectorMath.difference(push, scratchB, scratchA);
				VectorMath.add(scratchA, pos);
				int i = 4;
				while(--i >= 0)
					VectorMath.difference(localCorners[i], corners[i], scratchA);
				float temp = push[0];
				push[0] = -push[1];
				push[1] = temp;
				float minCorner = VectorMath.dot(localCorners[0], push);
				i = 4;
				while(--i > 0)
					minCorner = MathUtil.min(VectorMath.dot(localCorners[i], push), minCorner);
				if(minCorner < 0.0F) {
					float collision = minCorner / -VectorMath.lengthSquared(push);
					if(Math.abs(overlapFront) < Math.abs(overlapSide)) {
						if(Math.abs(collision) < Math.abs(overlapFront))
							VectorMath.scale(push, collision);
						else {
							push[0] = overlapFront * cosH;
							push[1] = overlapFront * sinH;
						}
					}else {
						if(Math.abs(collision) < Math.abs(overlapSide))
							VectorMath.scale(push, collision);
						else {
							push[0] = -overlapSide * sinH;
							push[1] = overlapSide * cosH;
						}
					}
					return(2);
				}
			}
		}
		return 0;
	}

	public final int intersectSegment(float[] p1,float[] p2, float[] out) {
		owner.nodes[index].getVertex2D(0, scratchA);
		owner.nodes[index].getVertex2D(3, scratchB);
		// The moving segment is passed as p2 to p1, so out lies on it. A result of 4 means it
		// crosses edge 0–3 and 8 means edge 9–6, tested in that order; out is written only on a
		// hit.
		if(VectorMath.segmentIntersect(p2, p1, scratchA, scratchB, out))
			return 4;
		owner.nodes[index].getVertex2D(9, scratchA);
		owner.nodes[index].getVertex2D(6, scratchB);
		return !VectorMath.segmentIntersect(p2, p1, scratchA, scratchB, out) ? 0 : 8;
	}

	/**
	 * The factor 1 - 2a/π is 1 when facing along, 0 at right angles and -1 when facing back. With
	 * a in 0 to π, the second branch is reached only at exactly π, where it also gives -1.
	 * Example: slopeAngle 10 at a = π/3 contributes -10/3.
	 */
	public final float forceFor(Kart kart) {
		float force = 0.0F;
		float slope = slopeAngle;
		float alignment = alignmentTo(kart);

		if(alignment < MathUtil.PI)
			force -= slope * (1.0F - ((2.0F * alignment) / MathUtil.PI));
		else
		if(alignment < MathUtil.TWO_PI)
			force -= slope * (((2.0F * alignment) - MathUtil.TWO_PI) / MathUtil.PI - 1.0F);
		slope = crossSlopeAngle;
		alignment = perpAlignment(kart);
		if(alignment < MathUtil.PI)
			force -= slope * (1.0F - ((2.0F * alignment) / MathUtil.PI));
		else
		if(alignment < MathUtil.TWO_PI)
			force -= slope * (((2.0F * alignment) - MathUtil.TWO_PI) / MathUtil.PI - 1.0F);
		return force;
	}

	/**
	 * Uses forceFor's weighting with the pairs swapped: slopeAngle goes with perpAlignment and
	 * crossSlopeAngle with alignmentTo.
	 */
	public final float torqueFor(Kart kart) {
		float torque = 0.0F;
		float slope = slopeAngle;
		float alignment = perpAlignment(kart);

		if(alignment < MathUtil.PI)
			torque -= slope * (1.0F - ((2.0F * alignment) / MathUtil.PI));
		else
		if(alignment < MathUtil.TWO_PI)
			torque -= slope * (((2.0F * alignment) - MathUtil.TWO_PI) / MathUtil.PI - 1.0F);

		slope = crossSlopeAngle;

		alignment = alignmentTo(kart);
		if(alignment < MathUtil.PI)
			torque -= slope * (1.0F - (2.0F * alignment) / MathUtil.PI);
		else
		if(alignment < MathUtil.TWO_PI)
			torque -= slope * (((2.0F * alignment) - MathUtil.TWO_PI) / MathUtil.PI - 1.0F);
		return torque;
	}

	public final void interpolateEdge(float[] edge, int pMul)
	{
		// pMul 0, 1 and 2 give edgeStart, the midpoint and edgeEnd; larger values go past edgeEnd.
		float p = (float)pMul / 2;
		edge[0] = edgeStart[0] + ((edgeEnd[0]-edgeStart[0])*p);
		edge[1] = edgeStart[1] + ((edgeEnd[1]-edgeStart[1])*p);
	}

	static float[] getEdgeStart(Wheel n)
	{
		return(n.edgeStart);
	}

	static float[] getEdgeEnd(Wheel n)
	{
		return(n.edgeEnd);
	}
}
