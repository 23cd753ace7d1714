/*
 * Draws either a sprite animation frame or, in PARTICLES_3D mode, three short two-colour streaks.
 * The copy constructor makes a sprite tracer that shares its source's frame data while taking its
 * own position and flags. The five-argument constructor builds a particle tracer with random
 * offsets around a screen point. reset rewinds the animation to a row, and draw renders the
 * current state. Nothing in this class advances frameStep or sets finished to true.
 */
import javax.microedition.lcdui.Graphics;

public class Tracer {
    public static final int PARTICLES_3D = 1;
    
    /**
     * Per particle, the x and y offset of its streak.
     */
    public byte[][] offsets;
    /**
     * Per particle, the pixel where its streak starts.
     */
    public short points[][];
    public int mode;

    private int scale = 1;
    public SpriteImage[] frames;
    public byte[][] sequences;
    public int row;
    public int frameStep;
    public int loopCount = 1;
    public boolean finished;
    boolean active = true;
    public boolean flipped;
    public int posX;
    public int posY;
    private byte[][] origins;

    /**
     * Reports the width of the first frame only.
     */
    public final int getFrameWidth() { return frames[0].width; }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Clears finished so a completed animation can play again from step 0 of the given row.
     */
    public final void reset(int row, int loopCount) {
        this.frameStep = 0;
        this.row = row;
        this.loopCount = loopCount;
        this.finished = false;
    }

    public final void draw(Graphics graphics) {
        if(!active) return;

        if(mode == PARTICLES_3D) {
            for(int index = 0; index < points.length; index++) {
                // A zero offset would draw a single pixel, so that particle is skipped.
                if(offsets[index][0] == 0 && offsets[index][1] == 0) continue;

                graphics.setColor(0x7a6c61);
                // The streak runs from the point back by its offset. A second line one pixel
                // lower, in the darker colour, doubles it.
                graphics.drawLine(points[index][0], points[index][1], points[index][0] - offsets[index][0], points[index][1] - offsets[index][1]);
                graphics.setColor(0x4e453e);
                graphics.drawLine(points[index][0], points[index][1]+1, points[index][0] - offsets[index][0], points[index][1] - offsets[index][1]);
            }
            return;
        }

        // sequences maps each animation step of a row to an index into frames.
        frames[sequences[row][frameStep]].drawSprite(graphics, posX, posY);
    }

    /**
     * Shares the frames, sequences and origins arrays with the source instead of copying them.
     * row, frameStep and loopCount keep their field defaults.
     */
    public Tracer(Tracer tracer) {
        this.mode = tracer.mode;
        this.scale = tracer.scale;
        this.frames = tracer.frames;
        this.sequences = tracer.sequences;
        this.flipped = tracer.flipped;
        this.posX = tracer.posX;
        this.posY = tracer.posY;
        this.active = tracer.active;
        this.origins = tracer.origins;
    }

    /**
     * Offsets are drawn before points, so each point can be set from its offset.
     */
    public Tracer(int screenX, int screenY, int dirY, int spreadMode, int yOffset) {
        this.mode = PARTICLES_3D;
        this.points = new short[3][2];
        this.offsets = new byte[3][2];
        for(int index = 0; index < 3; index ++) {
            // spreadMode 0 starts the x offset at -3, 1 starts it at +3, and 2 uses randomRange. Any
            // other value leaves it at 0.
            if(spreadMode == 0) {
                offsets[index][0] = (byte) (-3 - Game.randomInt(6));
            } else if(spreadMode == 1) {
                offsets[index][0] = (byte) (3 + Game.randomInt(6));
            } else if(spreadMode == 2) {
                offsets[index][0] = (byte) Game.randomRange(9);
            }
            offsets[index][1] = (byte) -(Game.randomInt(6));
            // Because draw subtracts the offset again, every streak's far x end lands exactly on
            // screenX. Its far y end is screenY plus the random jitter term.
            this.points[index][0] = (short) (screenX + offsets[index][0]);
            this.points[index][1] = (short) (screenY + offsets[index][1] + (Game.randomRange(3) - 1 - Game.randomInt(yOffset)));
        }
    }
}
