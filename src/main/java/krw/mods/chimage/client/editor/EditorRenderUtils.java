/*
 * Drawing helpers for the image editor GUI: textured button backgrounds, tiled backgrounds, icons,
 * filled circles and ellipses, brush-cursor previews, an arrow, and a stroke rasterizer for AWT
 * images. The "negative" methods share one pattern. They enable blending with source factor
 * one-minus-destination-color and destination factor zero, collect white quads from beginQuads
 * through addNegativeQuad, and submit them with draw. They then restore the default blend function
 * and disable blending. Brush previews map image pixels to screen pixels as lastImageX/Y plus the
 * coordinate times scaleW/scaleH, and merge each row's run of inside pixels into one rectangle.
 * drawManualBrushLine keeps a stamp shape cached in static fields across calls.
 */
package krw.mods.chimage.client.editor;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Graphics2D;

import krw.mods.chimage.client.TextureHelper;
import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class EditorRenderUtils {
    /**
     * Sampled by renderButton as a 256x256 sheet.
     */
    public static final ResourceLocation WIDGETS_TEXTURE = ResourceHelper.create("chimage", "textures/gui/widgets.png");
    /**
     * Sampled by renderTiledBackground as a 12x12 texture.
     */
    public static final ResourceLocation DIRT_BACKGROUND_TEXTURE = ResourceHelper.create("chimage", "textures/gui/options_background.png");

    /**
     * Lets renderNegativeArrow finish each vertex that it builds in a chained call.
     */
    public static void endVertex(com.mojang.blaze3d.vertex.VertexConsumer consumer) {
        consumer.m_5752_();
    }

    /**
     * Writes one position-color vertex transformed by matrix, with color channels in 0-255, and
     * finishes it in the same chain.
     */
    public static void addVertex(BufferBuilder builder, Matrix4f matrix, float x, float y, float z, int r, int g, int b, int a) {
        builder.m_252986_(matrix, x, y, z).m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Takes the builder from the shared Tesselator instance and begins it in QUADS mode, so every
     * four vertices added form one quad; pair it with draw.
     */
    public static BufferBuilder beginQuads(VertexFormat format) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, format);
        return builder;
    }

    /**
     * Same as beginQuads, but in DEBUG_LINE_STRIP mode.
     */
    public static BufferBuilder beginLines(VertexFormat format) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.DEBUG_LINE_STRIP, format);
        return builder;
    }

    /**
     * Goes through the shared Tesselator instance, which is the one beginQuads and beginLines take
     * their builder from, so it acts on whichever builder was begun there last.
     */
    public static void draw(BufferBuilder builder) {
        Tesselator.m_85913_().m_85914_();
    }

    /**
     * Renders a standard Minecraft button background.
     */
    public static void renderButton(GuiGraphics guiGraphics, int x, int y, int width, int height, boolean hovered, boolean active) {
        // Picks the sheet row: 46 when inactive, 66 when normal, 86 when hovered; hover has no
        // effect on an inactive button.
        int v = !active ? 46 : (hovered ? 86 : 66);
        // The left half samples from u 0 and the right half from u = 200 - width/2, so the
        // sprite's right border closes the button. For width 150 the halves sample u 0..75 and u
        // 125..200. Both halves use width/2, so an odd width draws one pixel fewer.
        TextureHelper.blitWithBlend(guiGraphics, WIDGETS_TEXTURE, x, y, width / 2, height, 0, v, width / 2, height, 256, 256);
        TextureHelper.blitWithBlend(guiGraphics, WIDGETS_TEXTURE, x + width / 2, y, width / 2, height, 200 - width / 2, v, width / 2, height, 256, 256);
    }

    /**
     * Renders a standard Minecraft background texture tiled across the region.
     */
    public static void renderTiledBackground(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Each tile samples the whole 12x12 texture from 0,0. Edge tiles are clipped to tw/th and
        // show the texture's top-left part; for example, w=30 gives tiles at 0, 12 and 24 with
        // widths 12, 12 and 6.
        int tileSize = 12;
        for (int ty = 0; ty < h; ty += tileSize) {
            for (int tx = 0; tx < w; tx += tileSize) {
                int tw = Math.min(tileSize, w - tx);
                int th = Math.min(tileSize, h - ty);
                TextureHelper.blitWithBlend(guiGraphics, DIRT_BACKGROUND_TEXTURE, x + tx, y + ty, tw, th, 0, 0, tw, th, tileSize, tileSize);
            }
        }
        RenderSystem.disableBlend();
    }

    /**
     * Renders a standard 16x16 Minecraft icon.
     */
    public static void renderIcon(GuiGraphics guiGraphics, ResourceLocation icon, int x, int y) {
        renderIcon(guiGraphics, icon, x, y, 16, 16, false);
    }

    /**
     * Renders a custom width, height icon using Alpha blending.
     */
    public static void renderIcon(GuiGraphics guiGraphics, ResourceLocation icon, int x, int y, int width, int height, boolean disabled) {
        // A disabled icon is drawn at 40% brightness through the shader color, which is reset to
        // white afterwards so later draws are not tinted.
        float tint = disabled ? 0.4F : 1.0F;
        RenderSystem.setShaderColor(tint, tint, tint, 1.0F);
        // The texture size is passed as width x height, the same as the region, so the whole
        // texture maps once onto the icon.
        TextureHelper.blitWithBlend(guiGraphics, icon, x, y, width, height, 0, 0, width, height, width, height);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Renders a solid circular filled area (could be rectagular if radius is small).
     */
    public static void fillCircle(GuiGraphics guiGraphics, int cX, int cY, int r, int color) {
        // For r of 0 or 1 a single square of side 2r+1 is filled (1x1 or 3x3) without the disc
        // test.
        if (r <= 1) {
            guiGraphics.m_280509_(cX - r, cY - r, cX + r + 1, cY + r + 1, color);
        } else {
            // Every offset in the (2r+1)-square is kept when it lies within distance r; for r=2,
            // 13 of 25 pixels pass (e.g. (1,1) passes, (2,1) gives 5 > 4 and fails). Each kept
            // pixel is drawn as its own 1x1 fill.
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    if (x * x + y * y <= r * r) {
                        guiGraphics.m_280509_(cX + x, cY + y, cX + x + 1, cY + y + 1, color);
                    }
                }
            }
        }
    }

    /**
     * Adds four opaque white vertices clockwise from bottom-left. Under the inverting blend, white
     * source gives 1 minus destination color, and the alpha factors ONE/ZERO leave alpha at 255.
     */
    public static void addNegativeQuad(BufferBuilder builder, Matrix4f matrix, float minX, float minY, float maxX, float maxY) {
        addVertex(builder, matrix, minX, maxY, 0.0F, 255, 255, 255, 255);
        addVertex(builder, matrix, maxX, maxY, 0.0F, 255, 255, 255, 255);
        addVertex(builder, matrix, maxX, minY, 0.0F, 255, 255, 255, 255);
        addVertex(builder, matrix, minX, minY, 0.0F, 255, 255, 255, 255);
    }

    /**
     * Renders a solid circular filled area using Negative Color Inversion across the custom vertex buffer rect.
     */
    public static void fillNegativeCircle(GuiGraphics guiGraphics, int cX, int cY, int r) {
        RenderSystem.enableBlend();
        // Result color = source × (1 - destination) + destination × 0, which for white source is
        // the inverse of what was on screen. Overlapping quads would invert a pixel twice and
        // restore it.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bufferbuilder = beginQuads(DefaultVertexFormat.f_85815_);
        // Every vertex is transformed by this matrix taken from guiGraphics.
        Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();
        
        // Same shape rule as fillCircle, but all cells go into one batch and one draw. The 1x1
        // cells never overlap, so each pixel is inverted exactly once.
        if (r <= 1) {
            addNegativeQuad(bufferbuilder, matrix, cX - r, cY - r, cX + r + 1, cY + r + 1);
        } else {
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    if (x * x + y * y <= r * r) {
                        addNegativeQuad(bufferbuilder, matrix, cX + x, cY + y, cX + x + 1, cY + y + 1);
                    }
                }
            }
        }
        draw(bufferbuilder);
        // Restores the normal blend so later GUI drawing is not inverted.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Renders an arrow in negative inverted color with its tip at (x, y), pointing along the given angle in radians.
     */
    public static void renderNegativeArrow(GuiGraphics guiGraphics, float x, float y, float angle) {
        RenderSystem.enableBlend();
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = beginQuads(DefaultVertexFormat.f_85815_);
        Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();

        // Arrow geometry: back point 20 px behind the tip, notch point 12 px (length - tailDepth)
        // behind it, and left/right corners 12 px either side of the back point. At angle 0 this
        // gives tip (x,y), notch (x-12,y), left (x-20,y+12) and right (x-20,y-12), a concave dart.
        float length = 20.0f;
        float width = 12.0f;
        float tailDepth = 8.0f;

        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        float tipX = x;
        float tipY = y;
        float backX = x - length * cos;
        float backY = y - length * sin;
        float tailX = x - (length - tailDepth) * cos;
        float tailY = y - (length - tailDepth) * sin;

        float leftX = backX - width * sin;
        float leftY = backY + width * cos;
        float rightX = backX + width * sin;
        float rightY = backY - width * cos;

        endVertex(builder.m_252986_(matrix, tipX, tipY, 0.0f).m_6122_(255, 255, 255, 255));
        endVertex(builder.m_252986_(matrix, leftX, leftY, 0.0f).m_6122_(255, 255, 255, 255));
        endVertex(builder.m_252986_(matrix, tailX, tailY, 0.0f).m_6122_(255, 255, 255, 255));
        endVertex(builder.m_252986_(matrix, rightX, rightY, 0.0f).m_6122_(255, 255, 255, 255));

        // The same outline is submitted again in the opposite winding, so one of the two faces the
        // viewer. Culling, enabled above, drops the other: under inverting blend, a pixel covered
        // by both passes would be inverted twice and return to its original color.
        endVertex(builder.m_252986_(matrix, tipX, tipY, 0.0f).m_6122_(255, 255, 255, 255));
        endVertex(builder.m_252986_(matrix, rightX, rightY, 0.0f).m_6122_(255, 255, 255, 255));
        endVertex(builder.m_252986_(matrix, tailX, tailY, 0.0f).m_6122_(255, 255, 255, 255));
        endVertex(builder.m_252986_(matrix, leftX, leftY, 0.0f).m_6122_(255, 255, 255, 255));

        draw(builder);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Renders a solid circular filled area using Negative Color Inversion across the custom vertex buffer rect, support independent X and Y radius.
     */
    public static void fillNegativeEllipse(GuiGraphics guiGraphics, int cX, int cY, int rX, int rY) {
        // Returns before touching render state when either radius is below 1. This differs from
        // fillNegativeCircle, where r=0 still inverts one pixel.
        if (rX < 1 || rY < 1) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bufferbuilder = beginQuads(DefaultVertexFormat.f_85815_);
        Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();

        for (int y = -rY; y <= rY; y++) {
            for (int x = -rX; x <= rX; x++) {
                // Offsets are normalised by each radius and kept inside the unit circle. For rX=4,
                // rY=2: (4,0) gives 1.0 and is kept, (2,1) gives 0.5 and is kept, (4,1) gives 1.25
                // and is dropped.
                double nx = (double) x / rX;
                double ny = (double) y / rY;
                if (nx * nx + ny * ny <= 1.0) {
                    addNegativeQuad(bufferbuilder, matrix, cX + x, cY + y, cX + x + 1, cY + y + 1);
                }
            }
        }
        draw(bufferbuilder);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Renders the brush preview across scaled coordinates by grouping contiguous horizontal pixels
     * into a single rectangle.
     */
    public static void fillBrushPreview(GuiGraphics guiGraphics, int baseImgX, int baseImgY, int brushSize, double scaleW, double scaleH, int lastImageX, int lastImageY, int color) {
        // When the brush is one pixel, or either scale is at most 1, the preview is computed in
        // screen pixels directly. The scaled box is at least 1x1; for example, baseImgX 10, scaleW
        // 3, lastImageX 100, brushSize 1 gives drawX 130 and drawW 3.
        if (brushSize <= 1 || scaleW <= 1.0 || scaleH <= 1.0) {
            int drawX = lastImageX + (int) (baseImgX * scaleW);
            int drawY = lastImageY + (int) (baseImgY * scaleH);
            int endX = lastImageX + (int) ((baseImgX + brushSize) * scaleW);
            int endY = lastImageY + (int) ((baseImgY + brushSize) * scaleH);
            int drawW = Math.max(1, endX - drawX);
            int drawH = Math.max(1, endY - drawY);

            if (brushSize <= 1) {
                guiGraphics.m_280509_(drawX, drawY, drawX + drawW, drawY + drawH, color);
            } else {
                // For a larger brush, an ellipse fitted to the scaled box is tested at each screen
                // pixel center, with center and radii in screen pixels.
                float exactCenterX = lastImageX + (float)((baseImgX + brushSize / 2.0f) * scaleW);
                float exactCenterY = lastImageY + (float)((baseImgY + brushSize / 2.0f) * scaleH);
                float radiusX = (float)(brushSize * scaleW) / 2.0f;
                float radiusY = (float)(brushSize * scaleH) / 2.0f;

                for (int py = drawY; py <= endY; py++) {
                    int firstPx = -1;
                    // px runs one past endX; that extra column is never inside, so a run that
                    // reaches the row's end is still flushed. The scaled branch uses px ==
                    // brushSize the same way.
                    for (int px = drawX; px <= endX + 1; px++) {
                        boolean inside = false;
                        if (px <= endX) {
                            float dx = px + 0.5f - exactCenterX;
                            float dy = py + 0.5f - exactCenterY;
                            inside = (dx * dx) / (radiusX * radiusX) + (dy * dy) / (radiusY * radiusY) <= 1.0f;
                        }
                        if (inside) {
                            if (firstPx == -1) firstPx = px;
                        } else {
                            if (firstPx != -1) {
                                guiGraphics.m_280509_(firstPx, py, px, py + 1, color);
                                firstPx = -1;
                            }
                        }
                    }
                }
            }
            return;
        }

        // In the scaled branch the disc is computed in image pixels: diameter brushSize, centered
        // in the brushSize square. For brushSize 4, row 0 keeps px 1..2 (dx -0.5 and dy -1.5 give
        // 2.5 ≤ 4, while px 0 gives 4.5), and row 1 keeps all four.
        float radius = brushSize / 2.0f;
        float center = radius;

        // Scan row by row and group consecutive pixels into rectangles.
        for (int py = 0; py < brushSize; py++) {
            int firstPx = -1;
            for (int px = 0; px <= brushSize; px++) {
                boolean inside = false;
                if (px < brushSize) {
                    float dx = px + 0.5f - center;
                    float dy = py + 0.5f - center;
                    inside = (dx * dx + dy * dy) <= radius * radius;
                }

                if (inside) {
                    if (firstPx == -1) {
                        firstPx = px;
                    }
                } else {
                    if (firstPx != -1) {
                        // Draw accumulated rect from baseImgX + firstPx to baseImgX + px horizontally.
                        int imgX = baseImgX + firstPx;
                        int imgY = baseImgY + py;
                        int endImgX = baseImgX + px;

                        int drawX = lastImageX + (int)(imgX * scaleW);
                        int drawY = lastImageY + (int)(imgY * scaleH);
                        // Width comes from the scaled end position minus the scaled start, not
                        // from run length times scale. Adjacent runs and rows therefore meet
                        // without truncation gaps, and the width is at least 1.
                        int drawW = Math.max(1, (lastImageX + (int)(endImgX * scaleW)) - drawX);
                        int drawH = Math.max(1, (lastImageY + (int)((imgY + 1) * scaleH)) - drawY);
                        guiGraphics.m_280509_(drawX, drawY, drawX + drawW, drawY + drawH, color);
                        firstPx = -1;
                    }
                }
            }
        }
    }

    /**
     * Renders the brush preview in negative inverted color across scaled coordinates.
     */
    public static void fillNegativeBrushPreview(GuiGraphics guiGraphics, int baseImgX, int baseImgY, int brushSize, double scaleW, double scaleH, int lastImageX, int lastImageY) {
        // Mirrors fillBrushPreview's two branches and their run merging, but emits inverting quads
        // into one batch. Runs within a row are disjoint, so no pixel in a row is inverted twice.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bufferbuilder = beginQuads(DefaultVertexFormat.f_85815_);
        Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();

        if (brushSize <= 1 || scaleW <= 1.0 || scaleH <= 1.0) {
            int drawX = lastImageX + (int) (baseImgX * scaleW);
            int drawY = lastImageY + (int) (baseImgY * scaleH);
            int endX = lastImageX + (int) ((baseImgX + brushSize) * scaleW);
            int endY = lastImageY + (int) ((baseImgY + brushSize) * scaleH);
            int drawW = Math.max(1, endX - drawX);
            int drawH = Math.max(1, endY - drawY);

            if (brushSize <= 1) {
                addNegativeQuad(bufferbuilder, matrix, drawX, drawY, drawX + drawW, drawY + drawH);
            } else {
                float exactCenterX = lastImageX + (float)((baseImgX + brushSize / 2.0f) * scaleW);
                float exactCenterY = lastImageY + (float)((baseImgY + brushSize / 2.0f) * scaleH);
                float radiusX = (float)(brushSize * scaleW) / 2.0f;
                float radiusY = (float)(brushSize * scaleH) / 2.0f;

                for (int py = drawY; py <= endY; py++) {
                    int firstPx = -1;
                    for (int px = drawX; px <= endX + 1; px++) {
                        boolean inside = false;
                        if (px <= endX) {
                            float dx = px + 0.5f - exactCenterX;
                            float dy = py + 0.5f - exactCenterY;
                            inside = (dx * dx) / (radiusX * radiusX) + (dy * dy) / (radiusY * radiusY) <= 1.0f;
                        }
                        if (inside) {
                            if (firstPx == -1) firstPx = px;
                        } else {
                            if (firstPx != -1) {
                                addNegativeQuad(bufferbuilder, matrix, firstPx, py, px, py + 1);
                                firstPx = -1;
                            }
                        }
                    }
                }
            }
        } else {
            float radius = brushSize / 2.0f;
            float center = radius;

            for (int py = 0; py < brushSize; py++) {
                int firstPx = -1;
                for (int px = 0; px <= brushSize; px++) {
                    boolean inside = false;
                    if (px < brushSize) {
                        float dx = px + 0.5f - center;
                        float dy = py + 0.5f - center;
                        inside = (dx * dx + dy * dy) <= radius * radius;
                    }

                    if (inside) {
                        if (firstPx == -1) firstPx = px;
                    } else {
                        if (firstPx != -1) {
                            int imgX = baseImgX + firstPx;
                            int imgY = baseImgY + py;
                            int endImgX = baseImgX + px;

                            int drawX = lastImageX + (int)(imgX * scaleW);
                            int drawY = lastImageY + (int)(imgY * scaleH);
                            int drawW = Math.max(1, (lastImageX + (int)(endImgX * scaleW)) - drawX);
                            int drawH = Math.max(1, (lastImageY + (int)((imgY + 1) * scaleH)) - drawY);

                            addNegativeQuad(bufferbuilder, matrix, drawX, drawY, drawX + drawW, drawY + drawH);
                            firstPx = -1;
                        }
                    }
                }
            }
        }

        draw(bufferbuilder);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Pixel-disc shape for the last penSize; it is rebuilt only when penSize changes and is shared
     * by all calls whatever Graphics2D they draw to.
     */
    private static java.awt.geom.GeneralPath cachedStamp = null;
    private static int cachedStampSize = -1;

    public static void drawManualBrushLine(Graphics2D g, int x0, int y0, int x1, int y1, int penSize) {
        // Bresenham line that plots both endpoints. For (0,0)→(3,1): dx=3, dy=-1, err=2, plotting
        // (0,0), (1,0), (2,1), (3,1).
        if (penSize <= 1) {
            int dx = Math.abs(x1 - x0);
            int dy = -Math.abs(y1 - y0);
            int sx = x0 < x1 ? 1 : -1;
            int sy = y0 < y1 ? 1 : -1;
            int err = dx + dy;
            while (true) {
                g.fillRect(x0, y0, 1, 1);
                if (x0 == x1 && y0 == y1) break;
                int e2 = 2 * err;
                if (e2 >= dy) { err += dy; x0 += sx; }
                if (e2 <= dx) { err += dx; y0 += sy; }
            }
        } else {
            if (cachedStampSize != penSize || cachedStamp == null) {
                cachedStamp = new java.awt.geom.GeneralPath();
                float radius = penSize / 2.0f;
                float center = radius;
                for (int py = 0; py < penSize; py++) {
                    for (int px = 0; px < penSize; px++) {
                        float fdx = px + 0.5f - center;
                        float fdy = py + 0.5f - center;
                        if (fdx * fdx + fdy * fdy <= radius * radius) {
                            // Uses the same disc test as the scaled preview, so the stroke matches
                            // the cursor. Cells are offset by -penSize/2 with integer division to
                            // center on the point; for penSize 4 the offsets run -2..1.
                            cachedStamp.append(new java.awt.Rectangle(px - penSize / 2, py - penSize / 2, 1, 1), false);
                        }
                    }
                }
                cachedStampSize = penSize;
            }

            int dx = Math.abs(x1 - x0);
            int dy = -Math.abs(y1 - y0);
            int sx = x0 < x1 ? 1 : -1;
            int sy = y0 < y1 ? 1 : -1;
            int err = dx + dy;
            while (true) {
                // Translating to each line point and back leaves g's transform unchanged after
                // every stamp.
                g.translate(x0, y0);
                g.fill(cachedStamp);
                g.translate(-x0, -y0);

                if (x0 == x1 && y0 == y1) break;
                int e2 = 2 * err;
                if (e2 >= dy) { err += dy; x0 += sx; }
                if (e2 <= dx) { err += dx; y0 += sy; }
            }
        }
    }
}
