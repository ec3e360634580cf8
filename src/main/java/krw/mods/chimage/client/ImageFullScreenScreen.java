/*
 * Shows one image, fetched by its UUID from ClientImageReceiver, drawn over the screen it was
 * opened from and scaled down to fit with a 50-pixel margin. Each render call lays out the image
 * and stores its rectangle in the lastImage fields; m_6375_ later reads those fields to close the
 * screen when a left click lands outside it. The render method and the click handler each compute
 * the same row of 20-pixel buttons at the top right (background toggle, copy, save and an optional
 * remix), so the two layouts must be changed together. Holding the left button over the image
 * draws a magnifier whose zoom the scroll wheel sets. A dot spinner covers the image while
 * ClientImageReceiver reports it is waiting for the next frame.
 */
package krw.mods.chimage.client;

import java.util.UUID;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.util.ResourceHelper;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

public class ImageFullScreenScreen extends Screen {
    
    /**
     * imageId is the key passed to ClientImageReceiver, TextureDimensions, ImageSaver and
     * ImageUploader; being public and final, it can be read from outside but never rebound.
     */
    public final UUID imageId;
    /**
     * previousScreen is drawn beneath the overlay on every frame and is handed to m_91152_ by
     * m_7379_; it may be null, in which case render skips drawing it and the remix button passes
     * this screen instead.
     */
    private final Screen previousScreen;
    /**
     * zoomScale is the magnifier's magnification, moved in 0.5 steps by m_6050_ and kept within
     * 1.0 to 10.0; the glass shows glassSize / zoomScale texels per side, so the starting 2.5
     * shows 150 / 2.5 = 60 texels.
     */
    private double zoomScale = 2.5;
    
    // Glass settings
    private final int glassSize = 150;

    
    // Track release state so the click that opened the screen doesn't immediately show the magnifier
    private boolean mouseReleasedSinceOpen = false;

    
    /**
     * Both fields are fixed here; nothing is loaded until the first render asks
     * ClientImageReceiver for the texture.
     */
    public ImageFullScreenScreen(UUID imageId, Screen previousScreen) {
        super(TextHelper.literal("Image Full Screen"));
        this.imageId = imageId;
        this.previousScreen = previousScreen;
    }
    
    /**
     * Called both on Escape and on a left click outside the image; it passes previousScreen to
     * m_91152_ on the Minecraft instance instead of calling the superclass.
     */
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(previousScreen);
    }
    
    /**
     * A positive delta raises zoom by 0.5 up to 10.0 and a negative one lowers it by 0.5 down to
     * 1.0, so 2.5 becomes 3.0 after one notch up; a zero delta changes nothing. It returns true
     * for every event, wherever the cursor is.
     */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta > 0) {
            zoomScale = Math.min(10.0, zoomScale + 0.5);
        } else if (delta < 0) {
            zoomScale = Math.max(1.0, zoomScale - 0.5);
        }
        return true;
    }
    
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is acted on; every button still returns true below, so no click
        // falls through to the superclass.
        if (button == 0) { // Left Click
            // Check Background Toggle Button
            int bgBtnWidth = 20;
            int bgBtnHeight = 20;
            // Buttons are laid out right to left from a 10-pixel right margin with 5-pixel gaps;
            // on a 400-wide screen the background button spans 370-390, copy 345-365, save 320-340
            // and remix 295-315. These numbers must match the layout in m_88315_ or clicks will
            // miss the drawn icons.
            int bgBtnX = this.f_96543_ - bgBtnWidth - 10;
            int bgBtnY = 10;
            
            // Check Copy Button
            int copyBtnWidth = 20;
            int copyBtnHeight = 20;
            int copyBtnX = bgBtnX - copyBtnWidth - 5;
            int copyBtnY = 10;

            // Check Save Button
            int saveBtnWidth = 20;
            int saveBtnHeight = 20;
            int saveBtnX = copyBtnX - saveBtnWidth - 5;
            int saveBtnY = 10;

            // Check Remix Button
            int remixBtnWidth = 20;
            int remixBtnHeight = 20;
            int remixBtnX = saveBtnX - remixBtnWidth - 5;
            int remixBtnY = 10;

            // Edges are inclusive, so a 20-wide button accepts 21 columns and a shared edge would
            // go to whichever check comes first; the 5-pixel gaps keep neighbours apart.
            if (mouseX >= bgBtnX && mouseX <= bgBtnX + bgBtnWidth && mouseY >= bgBtnY && mouseY <= bgBtnY + bgBtnHeight) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                // Only this screen's flag flips; ClientConfig.fullscreenDrawBackground is read
                // once at construction and is not written here.
                tempDrawBackground = !tempDrawBackground;
                return true;
            }
            
            if (mouseX >= copyBtnX && mouseX <= copyBtnX + copyBtnWidth && mouseY >= copyBtnY && mouseY <= copyBtnY + copyBtnHeight) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                ImageSaver.copyToClipboard(imageId);
                return true;
            }

            if (mouseX >= saveBtnX && mouseX <= saveBtnX + saveBtnWidth && mouseY >= saveBtnY && mouseY <= saveBtnY + saveBtnHeight) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                ImageSaver.saveImage(imageId);
                return true;
            }

            // When the remix button is hidden its area is not tested, so a click there reaches the
            // outside-image check instead.
            if (ClientConfig.showRemixButton) {
                if (mouseX >= remixBtnX && mouseX <= remixBtnX + remixBtnWidth && mouseY >= remixBtnY && mouseY <= remixBtnY + remixBtnHeight) {
                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    // With no previous screen, the remix flow is given this screen to return to.
                    ImageUploader.remixImage(imageId, previousScreen != null ? previousScreen : this);
                    return true;
                }
            }

            // Close on click anywhere outside the image
                if (lastImageW > 0 && lastImageH > 0) {
                    // lastImageW and lastImageH stay 0 until a render gets past the loading and
                    // dimension checks, so clicks while loading never close the screen; after
                    // that, the rectangle from the latest such render is used.
                    boolean onImage = mouseX >= lastImageX && mouseX <= lastImageX + lastImageW && 
                                      mouseY >= lastImageY && mouseY <= lastImageY + lastImageH;
                    if (!onImage) {
                        this.m_7379_();
                        return true;
                    }
                }
        }

        // Returning true for every button marks the event as handled even when nothing reacted to
        // it.
        return true;
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape goes to m_7379_ directly so it lands on previousScreen; all other keys go to the
        // superclass.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    /**
     * Fills a box with one-pixel borders and leaves its four corner pixels unpainted. The body
     * covers the inner columns, and two one-pixel strips cover the side columns without their top
     * and bottom pixels. The borders then paint the top row with borderStart, the bottom row with
     * borderEnd and both side columns with borderStart. Colours are ARGB ints, so bgColor has
     * alpha 0xF0.
     */
    private void drawTooltipBackground(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        int bgColor = 0xF0100010;
        int borderStart = 0x505000FF;
        int borderEnd = 0x5028007F;

        // Body
        guiGraphics.m_280509_(x + 1, y, x + width - 1, y + height, bgColor);
        // Left
        guiGraphics.m_280509_(x, y + 1, x + 1, y + height - 1, bgColor);
        // Right
        guiGraphics.m_280509_(x + width - 1, y + 1, x + width, y + height - 1, bgColor);

        // Borders
        // Top
        guiGraphics.m_280509_(x + 1, y, x + width - 1, y + 1, borderStart);
        // Bottom
        guiGraphics.m_280509_(x + 1, y + height - 1, x + width - 1, y + height, borderEnd);
        // Left
        guiGraphics.m_280509_(x, y + 1, x + 1, y + height - 1, borderStart);
        // Right
        guiGraphics.m_280509_(x + width - 1, y + 1, x + width, y + height - 1, borderStart);
    }
    
    /**
     * Starts from ClientConfig.fullscreenDrawBackground when the screen is created and is then
     * flipped only by the background button; it decides both the frame behind the image and which
     * icon the button shows.
     */
    private boolean tempDrawBackground = ClientConfig.fullscreenDrawBackground;
    
    
    // Tooltip stuff
    private long bgBtnHoverStartTime = 0;
    /**
     * Each pair records when the cursor entered a button: the time is set on the first hovered
     * frame and reset to 0 when the cursor leaves, so the 500 ms tooltip delay restarts on every
     * new hover.
     */
    private boolean wasBgBtnHovered = false;
    private long copyBtnHoverStartTime = 0;
    private boolean wasCopyBtnHovered = false;
    private long saveBtnHoverStartTime = 0;
    private boolean wasSaveBtnHovered = false;
    private long remixBtnHoverStartTime = 0;
    private boolean wasRemixBtnHovered = false;

    // Track last rendered image dimensions for click detection
    private int lastImageX = 0;
    /**
     * Written in screen pixels on each render that reaches layout; the click handler reads them to
     * tell clicks on the image from clicks outside it.
     */
    private int lastImageY = 0;
    private int lastImageW = 0;
    private int lastImageH = 0;

    /**
     * Draw order matters: first the previous screen, then a pose pushed and moved 300 units
     * forward, then the image, spinner, magnifier, buttons and tooltips, and last the superclass
     * render before the pose is popped. Each early return pops the pose too, keeping pushes and
     * pops paired.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Render previous screen as background
        if (previousScreen != null) {
            // The previous screen gets a cursor at -100,-100 so none of its widgets appear hovered
            // under the overlay.
            previousScreen.m_88315_(guiGraphics, -100, -100, partialTicks);
        }

        // Raise Z-level so the overlay draws on top
        guiGraphics.m_280168_().m_85836_();
        // Moving 300 along z places everything drawn until the pop in front of what previousScreen
        // drew.
        guiGraphics.m_280168_().m_85837_(0.0, 0.0, 300.0);

        this.m_280273_(guiGraphics);

        
        // A null location means the texture is not ready; the loading text is drawn each frame
        // until it is.
        ResourceLocation loc = ClientImageReceiver.getTexture(imageId, true);
        if (loc == null) {
             // Still loading
            guiGraphics.m_280137_(this.f_96547_, "Loading image...", this.f_96543_ / 2, this.f_96544_ / 2, 0xFFFFFF);
            super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
            // The pop must stay on every exit path, since the push above happened before these
            // checks.
            guiGraphics.m_280168_().m_85849_();
            return;
        }
        
        // Index 0 is read as the texture width and index 1 as its height; without them the image
        // cannot be laid out, so an error message is shown instead.
        int[] dims = TextureDimensions.get(imageId);
        if (dims == null) {
            guiGraphics.m_280137_(this.f_96547_, "Error loading image dimensions.", this.f_96543_ / 2, this.f_96544_ / 2, 0xFF0000);
            super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
            guiGraphics.m_280168_().m_85849_();
            return;
        }
        
        int texWidth = dims[0];
        int texHeight = dims[1];
        
        // Fit the image inside the screen with padding
        int padding = 50;
        // Width is fitted first and height second, keeping the aspect ratio, and textures smaller
        // than the area are never enlarged. Take an 800x600 texture on a 480x270 screen: maxW is
        // 380 and maxH is 170. Fitting width gives scale 0.475 and 380x285; fitting height then
        // gives scale 170/285 and 226x170 after truncation.
        int maxW = this.f_96543_ - padding * 2;
        int maxH = this.f_96544_ - padding * 2;
        
        double scale = 1.0;
        int drawW = texWidth;
        int drawH = texHeight;
        
        if (drawW > maxW) {
            scale = (double) maxW / drawW;
            drawW = maxW;
            drawH = (int) (drawH * scale);
        }
        if (drawH > maxH) {
            scale = (double) maxH / drawH;
            drawH = maxH;
            drawW = (int) (drawW * scale);
        }
        
        // Centring that example gives x = (480 - 226) / 2 = 127 and y = (270 - 170) / 2 = 50.
        int x = (this.f_96543_ - drawW) / 2;
        int y = (this.f_96544_ - drawH) / 2;
        
        // Store dimensions for click detection
        lastImageX = x;
        lastImageY = y;
        lastImageW = drawW;
        lastImageH = drawH;
        
        // Draw tooltip background behind the image
        if (tempDrawBackground) {
            // The frame extends 4 pixels beyond the image on each side, so it adds 8 to both width
            // and height.
            drawTooltipBackground(guiGraphics, x - 4, y - 4, drawW + 8, drawH + 8);
        }
        
        // Draw the image with blending
        TextureHelper.blitWithBlend(guiGraphics, loc, x, y, drawW, drawH, 0.0F, 0.0F, drawW, drawH, drawW, drawH);

        // Buffering Overlay
        if (ClientImageReceiver.isWaitingForNextFrame(imageId)) {
            // Buffering indicator: 8 dots circling a center
            // Darker backdrop
            guiGraphics.m_280509_(x, y, x + drawW, y + drawH, 0x88000000);

            // The clock drives the spinner, so the animation advances with wall time, not with
            // ticks or partialTicks.
            long time = System.currentTimeMillis();
            // One dot lights every 100 ms over an 800 ms cycle; at a time ending in 1234 ms, 1234
            // % 800 = 434 gives dot 4.
            int currentDot = (int) ((time % 800) / 100); // 0-7
            
            // Layout calcs
            int offset = Math.min(drawW, drawH) / 5;
            // Dot spacing is a fifth of the image's shorter side, clamped to 5..9 pixels. Each dot
            // is a square whose half-size is 40% of that spacing and at least 1, so spacing 9
            // gives 6-pixel squares.
            if (offset < 5) offset = 5;
            if (offset > 9) offset = 9;
            int boxHalf = Math.max(1, (int)(offset * 0.4)); 

            // Only show the "Buffering" text once buffering has happened at least once and there is room for it
            boolean isInitialBuffer = !ClientImageReceiver.hasHitBufferAtLeastOnce(imageId);
            // The text needs buffering to have happened before and the image to be at least 40
            // pixels tall; the first wait shows dots alone.
            boolean canDrawText = !isInitialBuffer && drawH >= 40;
            
            int centerX = x + drawW / 2;
            int centerY = y + drawH / 2;
            
            // The ring moves up 6 pixels to leave room for the text line below it.
            if (canDrawText) centerY -= 6;

            // Dot positions around the center, clockwise from top-left
            int[][] gridOffsets = {
                {-offset, -offset}, {0, -offset}, {offset, -offset},
                {offset,  0},                   {offset,  offset},
                {0,  offset},   {-offset, offset},
                {-offset, 0}
            };

            for (int i = 0; i < 8; i++) {
                // diff counts how many steps dot i trails the lit dot, wrapping round the eight
                // positions; adding 8 keeps the remainder non-negative.
                int diff = (currentDot - i + 8) % 8;
                
                // Trail Logic
                float dotAlpha = 0.15f;
                if (diff == 0) dotAlpha = 1.0f;
                else if (diff == 1) dotAlpha = 0.7f;
                else if (diff == 2) dotAlpha = 0.4f;
                
                // Alpha goes into the top byte with white RGB; 0.7 gives (int) 178.5 = 178, so the
                // first trailing dot is 0xB2FFFFFF.
                int dotA = (int)(dotAlpha * 255);
                int dotColor = (dotA << 24) | 0xFFFFFF;
                
                int dx = gridOffsets[i][0];
                int dy = gridOffsets[i][1];
                
                guiGraphics.m_280509_(
                    centerX + dx - boxHalf, 
                    centerY + dy - boxHalf, 
                    centerX + dx + boxHalf, 
                    centerY + dy + boxHalf, 
                    dotColor
                );
            }
            
            if (canDrawText) {
                String bufText = "Buffering";
                // The text gains one dot every 300 ms, cycling through zero to three dots every
                // 1200 ms.
                int textDots = (int)((time % 1200) / 300);
                for (int i = 0; i < textDots; i++) bufText += ".";
                int textW = this.f_96547_.m_92895_(bufText);
                // The text is centred on the image and placed 6 pixels below the lowest row of
                // dots.
                guiGraphics.m_280488_(this.f_96547_, bufText, x + (drawW - textW) / 2, centerY + offset + 6, 0xFFFFFFFF);
            }
        }

        // Magnifying glass
        if (!mouseReleasedSinceOpen) {
            // The button state is polled from GLFW each frame. The flag flips once the left button
            // is seen released and never resets, so a press held from the previous screen does not
            // open the magnifier.
            if (GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_RELEASE) {
                mouseReleasedSinceOpen = true;
            }
        }
        
        // The magnifier appears only while the left button is held and the cursor is inside the
        // drawn image rectangle.
        if (mouseReleasedSinceOpen && GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS) {
        if (mouseX >= x && mouseX <= x + drawW && mouseY >= y && mouseY <= y + drawH) {
            // The cursor's fraction across the drawn image maps to the same fraction of the full
            // texture, so the fit scale does not matter here.
            double relX = (double)(mouseX - x) / drawW;
            double relY = (double)(mouseY - y) / drawH;
            
            double texPixelX = relX * texWidth;
            double texPixelY = relY * texHeight;
            
            // Calculate view rect coordinates in texture space
            double viewTexWidth = glassSize / zoomScale;
            double viewTexHeight = glassSize / zoomScale;
            double uOffset = texPixelX - viewTexWidth / 2;
            double vOffset = texPixelY - viewTexHeight / 2;
            
            // Screen coordinates for the "hole" (glass)
            int glassX = mouseX - glassSize / 2;
            int glassY = mouseY - glassSize / 2;
            
            // Clamp strictly to screen
            glassX = Math.max(0, Math.min(this.f_96543_ - glassSize, glassX));
            glassY = Math.max(0, Math.min(this.f_96544_ - glassSize, glassY));
            
            // Draw container (Glass Frame) - Opaque Tooltip Style
            drawTooltipBackground(guiGraphics, glassX - 2, glassY - 2, glassSize + 4, glassSize + 4);

            // Draw the zoomed image; where the view rect leaves the texture,
            // shift the quad and shrink both its size and the sampled region
            int drawX = glassX;
            int drawY = glassY;
            int drawGlassW = glassSize;
            int drawGlassH = glassSize;
            
            double drawTexW = viewTexWidth;
            double drawTexH = viewTexHeight;

            // The part of the view left of the texture is cut from the quad's left side in
            // proportion. For uOffset -30 out of 60, half the glass (75 pixels) is dropped, the
            // quad starts 75 pixels to the right, and 30 texels are sampled from u = 0, leaving
            // that part of the frame empty.
            if (uOffset < 0) {
                double cutRatio = (-uOffset) / viewTexWidth;
                int cutPixels = (int)(glassSize * cutRatio);
                drawX += cutPixels;
                drawGlassW -= cutPixels;
                drawTexW += uOffset; // reduce sample width
                uOffset = 0;
            }
            // Overflow past the right edge trims only the width, so the quad stays anchored at its
            // left and the cut side stays empty.
            if (uOffset + drawTexW > texWidth) {
                double overflow = (uOffset + drawTexW) - texWidth;
                double cutRatio = overflow / viewTexWidth;
                int cutPixels = (int)(glassSize * cutRatio);
                drawGlassW -= cutPixels;
                drawTexW -= overflow;
            }
            
            // The vertical axis repeats the same trimming with vOffset, moving the quad down for a
            // cut at the top.
            if (vOffset < 0) {
                double cutRatio = (-vOffset) / viewTexHeight;
                int cutPixels = (int)(glassSize * cutRatio);
                drawY += cutPixels;
                drawGlassH -= cutPixels;
                drawTexH += vOffset;
                vOffset = 0;
            }
            if (vOffset + drawTexH > texHeight) {
                double overflow = (vOffset + drawTexH) - texHeight;
                double cutRatio = overflow / viewTexHeight;
                int cutPixels = (int)(glassSize * cutRatio);
                drawGlassH -= cutPixels;
                drawTexH -= overflow;
            }

            // A trimmed size can reach zero or less when the view lies entirely off the texture,
            // so drawing is skipped then.
            if (drawGlassW > 0 && drawGlassH > 0) {
                 // The sample rectangle is truncated to whole texels, while the offsets keep their
                 // fraction as floats.
                 TextureHelper.blitWithBlend(guiGraphics, loc, 
                    drawX, drawY, drawGlassW, drawGlassH, 
                    (float)uOffset, (float)vOffset, (int)drawTexW, (int)drawTexH, 
                    texWidth, texHeight
                 );
            }
            
            // Draw Zoom Info
            String zoomText = String.format("Zoom: %.1fx", zoomScale);
            // The label's dark band sits in the 14 pixels directly above the glass and is as wide
            // as the text plus 4.
            int textWidth = this.f_96547_.m_92895_(zoomText);
            guiGraphics.m_280509_(glassX, glassY - 14, glassX + textWidth + 4, glassY, 0xAA000000);
            guiGraphics.m_280488_(this.f_96547_, zoomText, glassX + 2, glassY - 12, 0xFFFFFF);
        }
        }

        // Draw Buttons (Top-Right)
        int bgBtnWidth = 20;
        int bgBtnHeight = 20;
        int bgBtnX = this.f_96543_ - bgBtnWidth - 10;
        int bgBtnY = 10;
        
        // Hover tests use the same rectangles and inclusive edges as m_6375_.
        boolean bgBtnHovered = mouseX >= bgBtnX && mouseX <= bgBtnX + bgBtnWidth &&
                             mouseY >= bgBtnY && mouseY <= bgBtnY + bgBtnHeight;
        
        int copyBtnWidth = 20;
        int copyBtnHeight = 20;
        int copyBtnX = bgBtnX - copyBtnWidth - 5;
        int copyBtnY = 10;
        boolean copyBtnHovered = mouseX >= copyBtnX && mouseX <= copyBtnX + copyBtnWidth &&
                                 mouseY >= copyBtnY && mouseY <= copyBtnY + copyBtnHeight;

        int saveBtnWidth = 20;
        int saveBtnHeight = 20;
        int saveBtnX = copyBtnX - saveBtnWidth - 5;
        int saveBtnY = 10;
        boolean saveBtnHovered = mouseX >= saveBtnX && mouseX <= saveBtnX + saveBtnWidth &&
                                 mouseY >= saveBtnY && mouseY <= saveBtnY + saveBtnHeight;

        // Track hover for tooltip delay
        // Background
        if (bgBtnHovered) {
            // The start time is taken only on the first hovered frame, so later frames measure
            // elapsed hover time.
            if (!wasBgBtnHovered) {
                wasBgBtnHovered = true;
                bgBtnHoverStartTime = System.currentTimeMillis();
            }
        } else {
            wasBgBtnHovered = false;
            bgBtnHoverStartTime = 0;
        }
        
        // Copy
        if (copyBtnHovered) {
            if (!wasCopyBtnHovered) {
                wasCopyBtnHovered = true;
                copyBtnHoverStartTime = System.currentTimeMillis();
            }
        } else {
            wasCopyBtnHovered = false;
            copyBtnHoverStartTime = 0;
        }

        // Save
        if (saveBtnHovered) {
            if (!wasSaveBtnHovered) {
                wasSaveBtnHovered = true;
                saveBtnHoverStartTime = System.currentTimeMillis();
            }
        } else {
            wasSaveBtnHovered = false;
            saveBtnHoverStartTime = 0;
        }

        // Remix
        int remixBtnWidth = 20;
        int remixBtnHeight = 20;
        int remixBtnX = saveBtnX - remixBtnWidth - 5;
        int remixBtnY = 10;
        // The remix hover also requires showRemixButton, so a hidden button never gets a hover
        // look or a tooltip.
        boolean remixBtnHovered = ClientConfig.showRemixButton && mouseX >= remixBtnX && mouseX <= remixBtnX + remixBtnWidth &&
                                  mouseY >= remixBtnY && mouseY <= remixBtnY + remixBtnHeight;

        if (remixBtnHovered) {
            if (!wasRemixBtnHovered) {
                wasRemixBtnHovered = true;
                remixBtnHoverStartTime = System.currentTimeMillis();
            }
        } else {
            wasRemixBtnHovered = false;
            remixBtnHoverStartTime = 0;
        }
        
        // Textures
        ResourceLocation WIDGETS_TEXTURE = ResourceHelper.create("chimage", "textures/gui/widgets.png");
        
        // Widget Base - V coordinate (0-256 range): Normal = 66, Hover = 86
        int bgV = bgBtnHovered ? 86 : 66;
        // V 86 selects the hover row in widgets.png and 66 the normal one, both within a 256x256
        // texture.
        int copyV = copyBtnHovered ? 86 : 66;
        int saveV = saveBtnHovered ? 86 : 66;
        int remixV = remixBtnHovered ? 86 : 66;
        
        // Textures Location
        ResourceLocation BG_ICON = ResourceHelper.create("chimage", tempDrawBackground ? "textures/gui/bg_on.png" : "textures/gui/bg_off.png");
        // The background icon follows tempDrawBackground, so it switches on the frame after a
        // click.
        ResourceLocation COPY_ICON = ResourceHelper.create("chimage", "textures/gui/copy.png");
        ResourceLocation SAVE_ICON = ResourceHelper.create("chimage", "textures/gui/save.png");
        ResourceLocation REMIX_ICON = EditorIcons.REMIX_ICON;

        // Render Background Button Base (Left Half)
        guiGraphics.m_280163_(WIDGETS_TEXTURE, bgBtnX, bgBtnY, 0, bgV, bgBtnWidth / 2, bgBtnHeight, 256, 256);
        // Render Background Button Base (Right Half)
        guiGraphics.m_280163_(WIDGETS_TEXTURE, bgBtnX + bgBtnWidth / 2, bgBtnY, 200 - bgBtnWidth / 2, bgV, bgBtnWidth / 2, bgBtnHeight, 256, 256);
        // Each base is drawn as two 10-pixel halves: the left from u 0 and the right from u 200 -
        // 10 = 190, joining the two ends of a 200-wide strip into a 20-pixel button. The 16-pixel
        // icon sits 2 pixels in from each side.
        TextureHelper.blitWithBlend(guiGraphics, BG_ICON, bgBtnX + 2, bgBtnY + 2, 0, 0, 16, 16, 16, 16);
        
        // Render Copy Button Base (Left Half)
        guiGraphics.m_280163_(WIDGETS_TEXTURE, copyBtnX, copyBtnY, 0, copyV, copyBtnWidth / 2, copyBtnHeight, 256, 256);
        // Render Copy Button Base (Right Half)
        guiGraphics.m_280163_(WIDGETS_TEXTURE, copyBtnX + copyBtnWidth / 2, copyBtnY, 200 - copyBtnWidth / 2, copyV, copyBtnWidth / 2, copyBtnHeight, 256, 256);
        TextureHelper.blitWithBlend(guiGraphics, COPY_ICON, copyBtnX + 2, copyBtnY + 2, 0, 0, 16, 16, 16, 16);

        // Render Save Button Base (Left Half)
        guiGraphics.m_280163_(WIDGETS_TEXTURE, saveBtnX, saveBtnY, 0, saveV, saveBtnWidth / 2, saveBtnHeight, 256, 256);
        // Render Save Button Base (Right Half)
        guiGraphics.m_280163_(WIDGETS_TEXTURE, saveBtnX + saveBtnWidth / 2, saveBtnY, 200 - saveBtnWidth / 2, saveV, saveBtnWidth / 2, saveBtnHeight, 256, 256);
        TextureHelper.blitWithBlend(guiGraphics, SAVE_ICON, saveBtnX + 2, saveBtnY + 2, 0, 0, 16, 16, 16, 16);

        // Render Remix Button Base (Left Half)
        if (ClientConfig.showRemixButton) {
            guiGraphics.m_280163_(WIDGETS_TEXTURE, remixBtnX, remixBtnY, 0, remixV, remixBtnWidth / 2, remixBtnHeight, 256, 256);
            // Render Remix Button Base (Right Half)
            guiGraphics.m_280163_(WIDGETS_TEXTURE, remixBtnX + remixBtnWidth / 2, remixBtnY, 200 - remixBtnWidth / 2, remixV, remixBtnWidth / 2, remixBtnHeight, 256, 256);
            // The remix icon is 14 pixels with a 3-pixel inset, so it is still centred in the
            // 20-pixel base.
            TextureHelper.blitWithBlend(guiGraphics, REMIX_ICON, remixBtnX + 3, remixBtnY + 3, 0, 0, 14, 14, 14, 14);
        }

        // Render Tooltip for Background Button
        if (bgBtnHovered) {
            // A tooltip appears only after more than 500 ms of continuous hover; tooltips are
            // drawn after all buttons so they cover them.
            if (System.currentTimeMillis() - bgBtnHoverStartTime > 500) {
                guiGraphics.m_280557_(this.f_96547_, TextHelper.literal("Temporary background toggle"), mouseX, mouseY);
            }
        }
        
        // Render Tooltip for Copy Button
        if (copyBtnHovered) {
            if (System.currentTimeMillis() - copyBtnHoverStartTime > 500) {
                guiGraphics.m_280557_(this.f_96547_, TextHelper.literal("Copy image to clipboard"), mouseX, mouseY);
            }
        }

        // Render Tooltip for Save Button
        if (saveBtnHovered) {
            if (System.currentTimeMillis() - saveBtnHoverStartTime > 500) {
                guiGraphics.m_280557_(this.f_96547_, TextHelper.literal("Save image to disk"), mouseX, mouseY);
            }
        }
        
        if (remixBtnHovered) {
            if (System.currentTimeMillis() - remixBtnHoverStartTime > 500) {
                guiGraphics.m_280557_(this.f_96547_, TextHelper.literal("Remix image in editor"), mouseX, mouseY);
            }
        }

        // The superclass render runs last, still inside the raised pose, and the final pop undoes
        // the push made at the start.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        guiGraphics.m_280168_().m_85849_();
    }
}
