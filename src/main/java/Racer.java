/**
 * Holds a racer's track position, heading and collision radius. All racers share the static race
 * screen, which must be set before advance, nextIndex or collideWith run. advance puts a racer
 * near the camera into a draw row of that screen. collideWith tests racers on the same or
 * neighbouring segments and splits the push by weight through onHit, which subclasses can override
 * along with update and onMoved.
 */
public class Racer {
    public static RaceScreen race;
    public int weight = 0;
    public boolean active = true;
    public int posX;
    public int posY;
    public int elevation;
    public int angle;
    public int radius;
    public int lateralOffset;
    public int distanceToNext;
    public int trackIndex;
    public int drawOrder;
    public Tracer shape;

    public Racer(Tracer tracer) {
        if (tracer != null) {
            shape = new Tracer(tracer);
            // A frame 40 wide gives (40 * 36 << 10) / 179 = 8237, and two thirds of that is 5491.
            radius = (tracer.getFrameWidth() * 36 << 10) / 179;
            radius *= 2;
            radius /= 3;
        }
        reset();
    }

    public void reset() {
        active = true;
        if (shape == null)
            return;
        shape.reset(0, 1);
    }

    public void update() {

    }

    public void advance() {
        // True within ten segments ahead of cameraSegment, or across the wrap: with trackLength
        // 101 and cameraSegment 95, indices 0 to 4 pass the first test.
        if (trackIndex + (race.trackLength - 1 - race.cameraSegment) < 10 || (trackIndex < race.cameraSegment + 10 && trackIndex >= race.cameraSegment)) {
            int dx = posX;
            int dy = 0 - posY;
            if (this == race.player)
                drawOrder = 36864;
            else {
                drawOrder = dx * RaceScreen.sin(race.cameraAngle) + dy * RaceScreen.cos(race.cameraAngle) >> 10;
                if (drawOrder < 1024)
                    drawOrder = 1024;
            }

            int rowIndex = trackIndex - race.cameraSegment;
            if (rowIndex < 0)
                rowIndex += race.trackLength - 1;
            if (--rowIndex < 0)
                rowIndex = 0;
            race.addToRow(this, rowIndex);
            onMoved();
        }
    }

    public void onMoved() {
    }

    public static int nextIndex(int index) {
        if (++index < race.trackLength - 1)
            return index;
        return 0;
    }

    public boolean collideWith(Racer other) {
        int indexDiff = Math.abs(trackIndex - other.trackIndex);
        // Segments that differ by more than one are skipped, except across the wrap: with
        // trackLength 101, differences of 99 and 100 are still tested.
        if (indexDiff > 1 && indexDiff < Racer.race.trackLength - 2)
            return false;

        int currentX = posX + (radius * RaceScreen.sin(angle) >> 10);
        int currentY = posY - (radius * RaceScreen.cos(angle) >> 10);
        int otherX = other.posX + (other.radius * RaceScreen.sin(other.angle) >> 10);
        int otherY = other.posY - (other.radius * RaceScreen.cos(other.angle) >> 10);

        int hitAngle = RaceScreen.atan2Fixed(currentX, currentY, otherX, otherY);
        int dist;
        if ((hitAngle >= 45 && hitAngle < 135) || (hitAngle >= 225 && hitAngle < 315))
            dist = (otherX - currentX << 10) / RaceScreen.sin(hitAngle);
        else
            dist = (currentY - otherY << 10) / RaceScreen.cos(hitAngle);

        int overlap = dist - ((radius >> 1) + (other.radius >> 1));
        if (overlap <= 0) {
            int hitX = currentX + (dist / 2 * RaceScreen.sin(hitAngle) >> 10);
            int hitY = currentY - (dist / 2 * RaceScreen.cos(hitAngle) >> 10);
            int impX = overlap * RaceScreen.sin(hitAngle) >> 10;
            int impY = -overlap * RaceScreen.cos(hitAngle) >> 10;
            // Each side moves by the other's share of the total weight, so weights 1 and 3 give
            // this racer three quarters of the push. Two zero weights divide by zero.
            int weightX = impX * other.weight / (weight + other.weight);
            int weightY = impY * other.weight / (weight + other.weight);
            onHit(hitX, hitY, weightX, weightY);
            other.onHit(hitX, hitY, -(impX - weightX), -(impY - weightY));
            return true;
        }
        return false;
    }

    public void onHit(int ix, int iy, int bx, int by) {
        shape.reset(1, 1);
        active = false;
    }
}
