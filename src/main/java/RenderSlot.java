import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

// Handle for one renderable item (model, sprite sheet, sprite frame). Pooled:
// acquireRenderSlot()/releaseRenderSlotParts() recycle handles.
public class RenderSlot
{
    /**
     * The layout of m_parts depends on the kind of slot, and the type of m_parts[0] identifies it:
     * a sprite sheet is [texture][uv][image], a model is [node][mesh], a frame is
     * [sprite][source][appearance], and an IndexBuffer layout also reads [4] and [5].
     */
    private Object[] m_parts;
    private int      m_spriteWidth; // sheet width of a sprite sheet, frame index of a frame; passed to QuadCache.release for mesh slots
    private boolean  m_inUse     = false; // set by acquireRenderSlot(), cleared on release
    private static RenderSlot[] pool;
    private static int scanStart;
    private static Appearance[] appearances;
    static
    {
        new Hashtable();
    }

    // Allocate the pool of render slots.
    public static void initRenderSlots(int count)
    {
        pool = new RenderSlot[count];
        for(int i = 0; i < pool.length; i++)
            pool[i] = new RenderSlot();
        // With a count of 0 the pool is empty and acquireRenderSlot always returns null.
        scanStart = 0; // scan cursor for acquireRenderSlot
    }

    // Hand out an unused slot from the pool (two-phase scan: forward first, wrap-around second).
    // Returns null if all slots are in use.
    public static RenderSlot acquireRenderSlot()
    {
        // Forward scan from the saved cursor
        for(int i = scanStart; i < pool.length; i++)
            if(!pool[i].m_inUse)
            {
                pool[i].m_inUse = true;
                // Example: with 4 slots, slots 0 to 2 in use and the cursor at 0, this returns
                // slot 3 and sets the cursor to 4, so the next call goes straight to the
                // wrap-around scan.
                RenderSlot.scanStart = i + 1; // advance cursor past this slot
                return pool[i];
            }
        // Wrap-around scan from index 0 to the saved cursor
        for(int i = 0; i < RenderSlot.scanStart; i++)
            if(!pool[i].m_inUse)
            {
                pool[i].m_inUse = true;
                // The cursor stays on the slot just taken, so the next forward scan starts here
                // and steps past it.
                RenderSlot.scanStart = i; // reset cursor to this slot
                return pool[i];
            }

        // Callers must handle null when every slot is in use.
        return null;
    }

    // Zero out and release the pool.
    public static void destroyRenderSlots()
    {
        for(int i = 0; i < pool.length; i++)
        {
            pool[i].m_parts = null;
            pool[i].m_inUse = false;
        }
        // After this, initRenderSlots must run again before acquireRenderSlot or
        // collectAppearances, since both index pool.
        pool = null;
        scanStart = 0;
    }

    // Release the slot's parts and mark it free.
    public final void releaseRenderSlotParts()
    {
        if(m_parts != null)
        {
            // Only mesh slots hand m_spriteWidth back to QuadCache. Frame slots keep a frame index
            // there but hold a Sprite3D, so they never reach this call.
            if(m_parts[0] instanceof Mesh && m_spriteWidth != -1)
                QuadCache.release(m_spriteWidth);
            for(int i = 0; i < m_parts.length; i++)
                m_parts[i] = null;
            m_parts = null;
        }
        // Cleared even when the slot held no parts.
        m_inUse = false;
    }

    // Init sprite sheet: load the bitmap, scale the fractional UV data to pixel
    // coordinates and wrap the image in a Texture2D.
    public final void initSprite(String bitmapName, float uvData[], int reserved)
    {
        m_parts = new Object[3];               // [texture][uv][image]
        // 100 is Image2D.RGBA.
        m_parts[2] = new Image2D(100, SpriteImage.loadImage(bitmapName + ".png"));
        m_spriteWidth = ((Image2D) m_parts[2]).getWidth();
        int height = ((Image2D) m_parts[2]).getHeight();
        m_parts[1] = new short[uvData.length];
        // uvData holds x,y pairs and its length must be even. Even entries scale by width and odd
        // entries by height, truncated toward zero. Example: 0.25 on a 128-wide sheet gives 32.
        // Each face takes four entries: left, top, right, bottom.
        for(int k = 0; k < uvData.length; k += 2)
        {
            ((short[]) m_parts[1])[k] = (short)(int)(uvData[k] * m_spriteWidth);
            ((short[]) m_parts[1])[k + 1] = (short)(int)(uvData[k + 1] * height);
        }

        Texture2D texture = new Texture2D((Image2D) m_parts[2]);
        // hasTexture tests m_parts[0], so the texture must sit in slot 0 for copyUvs, getSheetWidth
        // and initFrame to treat this as a sprite sheet.
        m_parts[0] = texture;           // [texture][uv][image]
        texture.setBlending(226);       // 226 = Texture2D.FUNC_DECAL
        texture.setWrapping(241, 241);  // 241 = Texture2D.WRAP_REPEAT
    }

    // Write the quad corners of a given face into an 8-element short array.
    // Only copies if this slot holds a texture (i.e., initSprite has been called).
    public final void copyUvs(int faceIndex, short out[], int reserved)
    {
        // m_parts must be non-null. When there is no texture, out is left untouched.
        if(hasTexture())
        {
            short src[] = (short[]) m_parts[1];
            // Example: face 2 reads src[8..11]. The output corners go left-top, right-top,
            // right-bottom, left-bottom.
            int base = faceIndex << 2; // four shorts per face: left, top, right, bottom
            short left;
            out[0] = left = src[base++];
            short top;
            out[1] = top = src[base++];
            short right;
            out[2] = right = src[base++];
            out[3] = top;
            out[4] = right;
            short bottom;
            out[5] = bottom = src[base];
            out[6] = left;
            out[7] = bottom;
        }
    }

    // Return spriteSheet width (pixel dimension of the loaded sprite), or -1 if no texture.
    public final int getSheetWidth()
    {
        // Frame slots also set m_spriteWidth, but they hold no Texture2D, so they get -1 here.
        if(hasTexture())
            return m_spriteWidth;
        else
            return -1;
    }

    // Load an .m3g file: [0]=root node, [1]=first mesh found under it.
    public final void loadModel(String name)
    {
        m_parts = new Object[2];
        // A missing model leaves the slot empty, as for a root without a mesh.
        try
        {
            m_parts[0] = Loader.load("/" + name + ".m3g")[0];
        }
        catch(IOException e)
        {
            m_parts[0] = new World();
        }
        // This is null when the loaded root contains no Mesh.
        m_parts[1] = getMeshAt((Node) m_parts[0], 0);
    }

    // Init frame: wrap a parent RenderSlot's image in a Sprite3D, crop to frame rect.
    public final void initFrame(RenderSlot source, RenderStyle style, int frameIndex)
    {
        // source must be a sprite sheet slot. Its uv array supplies the crop, and frameIndex
        // selects the face.
        m_parts = new Object[3]; // [sprite][source][appearance]
        m_spriteWidth = frameIndex;
        m_parts[1] = source;
        m_parts[2] = style.appearance;
        RenderSlot baseSlot = (RenderSlot) m_parts[1];
        Sprite3D sprite = new Sprite3D(true, baseSlot.m_parts[0] instanceof Image2D ? (Image2D) baseSlot.m_parts[0] : baseSlot.hasTexture() ? (Image2D) baseSlot.m_parts[2] : null, (Appearance) m_parts[2]);
        // crop to the frame rect: x, y, width, height
        short[] rect = baseSlot.hasTexture() ? (short[]) baseSlot.m_parts[1] : null;
        // Width and height are right minus left and bottom minus top. Example: a face of
        // 32,0,64,16 gives a crop of (32, 0, 32, 16).
        sprite.setCrop(rect[frameIndex << 2], rect[(frameIndex << 2) + 1], rect[(frameIndex << 2) + 2] - rect[frameIndex << 2], rect[(frameIndex << 2) + 3] - rect[(frameIndex << 2) + 1]);
        m_parts[0] = sprite;
    }

    // Empty; both arguments are ignored.
    public static void doNothing(Object obj, int type) {
    }

    // Walk all appearances gathered by collectAppearances, switch their textures to
    // replace blending, set texture filtering and disable alpha writes where there is
    // no alpha threshold, then drop the list. The flags are fixed; the arguments are ignored.
    public static void applyTextureSettings(int reserved, int type, int count)
    {
        // appearances must come from collectAppearances, and this method sets it to null at the
        // end, so every call needs a fresh collect first.
        int i = appearances.length;
        while(--i >= 0)
        {
            Appearance appearance = appearances[i];
            int alphaFlags = 2;
            // 522 is 0x20A. Bits 0x200 and 0x2 are set and 0x10 is clear, so every texture gets
            // REPLACE blending, and those with a compositing mode but no alpha threshold get a
            // nearest/nearest filter.
            int textureFlags = 522;
            Texture2D texture;
            if((texture = appearance.getTexture(0)) != null)
            {
                if((textureFlags & 0x200) != 0)
                    texture.setBlending(228); // 228 = Texture2D.FUNC_REPLACE
                CompositingMode compositingMode;
                if((compositingMode = appearance.getCompositingMode()) != null)
                {
                    boolean hasAlphaThreshold;
                    if(!(hasAlphaThreshold = compositingMode.getAlphaThreshold() > 0.0F))
                    {
                        // No alpha test: set level and image filtering
                        int minFilter = 208; // FILTER_BASE_LEVEL
                        int magFilter = 210; // FILTER_NEAREST
                        if((textureFlags & 2) != 0)      // bit 1: nearest level filter
                            minFilter = 210;
                        else if((textureFlags & 4) != 0)  // bit 2: linear level filter
                            minFilter = 209;
                        if((textureFlags & 0x10) != 0)   // bit 4: linear image filter
                            magFilter = 209;
                        texture.setFiltering(minFilter, magFilter);
                    }
                    // alphaFlags is 2, so bit 0 is clear and setAlphaWriteEnable is never reached.
                    if(!hasAlphaThreshold && (alphaFlags & 1) != 0)
                        compositingMode.setAlphaWriteEnable(false);
                }
            }
            appearances[i] = null;
        }
        appearances = null;
    }

    // Gather the distinct appearances of all meshes in the in-use pool slots
    // into appearances, for applyTextureSettings.
    public static void collectAppearances()
    {
        // Each call starts a new list, so appearances from earlier calls are not carried over.
        RenderSlot.appearances = new Appearance[0];
        // Outer loop: iterate every slot in the pool
        int slotIdx = pool.length;
        while(--slotIdx >= 0)
        {
            // In-use slots must have parts. A Sprite3D is a Node too, but it holds no Mesh and so
            // adds nothing.
            if(!pool[slotIdx].m_inUse || !(pool[slotIdx].m_parts[0] instanceof Node))
                continue; // skip. not a node-based slot
            // Count meshes in the node for this slot
            int meshCount = countMeshes((Node)pool[slotIdx].m_parts[0]);
            // Middle loop: iterate every mesh in the node
            while(--meshCount >= 0)
            {
                Mesh mesh;
                // Meshes are fetched by index from the last one back to index 0. Each lookup walks
                // the tree again.
                if((mesh = getMeshAt((Node)pool[slotIdx].m_parts[0], meshCount)) != null)
                {
                    // Inner loop: iterate every submesh in this mesh
                    int si = mesh.getSubmeshCount();
                    while(--si >= 0)
                    {
                        boolean isDuplicate = false;
                        // Innermost loop: search appearances for this one
                        int ai = appearances.length;
                        while(--ai >= 0)
                        {
                            // Appearances are matched by identity, so equal but separate objects
                            // are kept apart.
                            if(mesh.getAppearance(si) == appearances[ai])
                            {
                                isDuplicate = true;
                                break;
                            }
                        }
                        // Not already known — grow the array by one
                        if(!isDuplicate)
                        {
                            // The array grows one element at a time, so its length always equals
                            // the number of distinct appearances found.
                            Appearance copy[] = new Appearance[appearances.length];
                            System.arraycopy(appearances, 0, copy, 0, appearances.length);
                            appearances = new Appearance[copy.length + 1];
                            System.arraycopy(copy, 0, appearances, 0, copy.length);
                            appearances[copy.length] = mesh.getAppearance(si);
                        }
                    }
                }
            }
        }
    }

    // Render a node with an optional transform. No-op if NODE is null.
    public static void renderObject(Object node, Matrix transform)
    {
        if(node != null)
            Renderer.graphics3D.render((Node) node, transform == null ? null : transform.t);
    }

    // Find a Mesh by user ID within this slot, fix up its appearances, return it.
    // For IDs >= 100: scan all submeshes, replace 1-pixel-wide images, put
    // appearances 11, 31 and 42 on layer 1 without depth writes.
    // For IDs < 100: replace a small image of the first appearance and enable
    // perspective correction for appearance 100.
    // Returns null if no such node exists.
    public final Object findMesh(int meshId)
    {
        Mesh mesh;
        // Only for model slots. The node found must be a Mesh, otherwise the cast throws.
        if((mesh = (Mesh)((Node) m_parts[0]).find(meshId)) == null)
            return null;
        if(meshId >= 100)
        {
            int i = mesh.getSubmeshCount();
            while(--i >= 0)
            {
                Appearance appearance;
                int userId = (appearance = mesh.getAppearance(i)).getUserID();
                // A 1-pixel-wide texture is replaced by "/<userID>.png", for example "/31.png". A
                // userID of 0 means no replacement. If the file is missing, the old image stays.
                if((appearance.getTexture(0).getImage().getWidth()) == 1 && userId != 0)
                {
                    try
                    {
                        Image srcImage = Image.createImage("/" + userId + ".png");
                        appearance.getTexture(0).setImage(new Image2D(100, srcImage));
                    }
                    catch(IOException e) { }
                }
                CompositingMode compositingMode = appearance.getCompositingMode();
                // Submeshes with these IDs need a compositing mode. Layer 1 draws after layer 0,
                // and turning depth writes off keeps them from hiding what lies behind.
                if(userId == 11 || userId == 31 || userId == 42)
                {
                    appearance.setLayer(1);
                    compositingMode.setDepthWriteEnable(false);
                }
            }
        }
        else
        {
            Appearance appearance;
            if((appearance = mesh.getAppearance(0)).getTexture(0).getImage().getWidth() < 4)
            {
                int userId;
                if((userId = appearance.getUserID()) != 0)
                {
                    try
                    {
                        Image srcImage = Image.createImage("/" + userId + ".png");
                        appearance.getTexture(0).setImage(new Image2D(100, srcImage));
                    }
                    catch(IOException e) { }
                }
                // Reached only when the first texture is narrower than 4 pixels.
                if(userId == 100)
                    appearance.getPolygonMode().setPerspectiveCorrectionEnable(true);
            }
        }
        return mesh;
    }

    // Render this slot's geometry at TRANSFORM. Branches: vertex buffer + index buffer +
    // appearance, Sprite3D, or node.
    public final void render(Matrix transform, NodePool nodePool)
    {
        // A released slot renders nothing.
        if(m_parts == null)
            return;
        if(m_parts[0] instanceof IndexBuffer)
        {
            Renderer.graphics3D.render((VertexBuffer) m_parts[4], (IndexBuffer) m_parts[0], (Appearance) m_parts[5], transform == null ? null : transform.t);
            return;
        }
        // Sprite3D is tested before the Node branch because Sprite3D is itself a Node.
        if(m_parts[0] instanceof Sprite3D)
            Renderer.graphics3D.render((Sprite3D) m_parts[0], transform == null ? null : transform.t);
        else
            Renderer.graphics3D.render((Node) m_parts[0], transform == null ? null : transform.t);
    }

    // Depth-first search for the index-th Mesh under NODE.
    private static Mesh getMeshAt(Node node, int index)
    {
        if(node == null)
            return null;
        if(node instanceof Mesh)
        {
            if(index == 0)
                return (Mesh) node;
            // A Mesh uses up one index. It has no children, so for index > 0 the search continues
            // in the siblings.
            index--;
        }
        if(node instanceof World || node instanceof Group)
        {
            Group group;
            for(int i = 0; i < (group = (Group) node).getChildCount(); i++)
            {
                Node child;
                Mesh foundMesh;
                if((foundMesh = getMeshAt(child = group.getChild(i), index)) != null)
                    return foundMesh;
                // skip every mesh inside the searched child
                index -= countMeshes(child);
            }
        }
        return null;
    }

    // Count all Mesh nodes in NODE recursively.
    private static int countMeshes(Node node)
    {
        // A null node counts 0.
        if(node instanceof Mesh)
            return 1;
        int count = 0;
        if(node instanceof World || node instanceof Group)
        {
            Group group;
            for(int i = 0; i < (group = (Group) node).getChildCount(); i++)
                count += countMeshes(group.getChild(i));
        }
        return count;
    }

    // Returns true if parts[0] is a Texture2D, i.e. this slot is a sprite sheet.
    private boolean hasTexture()
    {
        // m_parts must be non-null.
        if(m_parts[0] instanceof Texture2D)
            return true;
        else
            return false;
    }

    // Return the Texture2D from parts[0], or null if this slot has no texture.
    public final Texture2D getTexture()
    {
        if(hasTexture())
            return (Texture2D) m_parts[0];
        else
            return null;
    }
}
