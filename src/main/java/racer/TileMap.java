/*
 * Holds the track as tile codes and keeps an off-screen buffer of tiles a little larger than the
 * view that wraps around: world tile x sits in buffer column x % bufferTilesX, and likewise for y.
 * paintTiles draws only the columns and rows that scrolled in since its last call, unless
 * markDirty asked for a full repaint, and then draws the buffer four times so the wrapped parts
 * line up. setTileSheet and allocateBuffer must run before paintTiles. CarSprite draws skid marks
 * straight into the buffer through drawWrapLine, which takes world pixels.
 */
package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    // Low 12 bits: tile sheet index, bits 12-15: surface type
    public static short[][] tileMap;
    public static Image tileSheet;
    public static Image mapBuffer;
    public static Graphics bufferGraphics;
    public static int bufferTilesX;
    public static int bufferTilesY;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Tile range painted by the last call, end exclusive and clamped to the map.
     */
    public static int prevStartTileX;
    public static int prevStartTileY;
    public static int prevEndTileX;
    public static int prevEndTileY;
    public static int sheetTilesPerRow;
    public static int sheetTileRows;
    public static int startTileX;
    public static int startTileY;
    public static int endTileX;
    public static int endTileY;
    public static int pixelX;
    public static int pixelY;
    public static int tileIndex;
    /**
     * Map size in pixels, set by setMapSize.
     */
    int width;
    int height;
    /**
     * Starts true so the first paint fills the whole buffer.
     */
    static boolean needsRedraw = true;
    static int lineX0;
    static int lineY0;
    static int lineX1;
    static int lineY1;

    /**
     * Leaves two spare tiles, three when w or h is not a multiple of 8, so a view at any offset
     * within a tile stays covered: w 176 gives 24 tiles (192 pixels), and w 170 also gives 24.
     */
    public void allocateBuffer(int w, int h) throws NullPointerException, IllegalArgumentException {
        bufferTilesX = w % 8 == 0 ? w / 8 + 2 : w / 8 + 3;
        bufferTilesY = h % 8 == 0 ? h / 8 + 2 : h / 8 + 3;
        bufferWidth = bufferTilesX * 8;
        bufferHeight = bufferTilesY * 8;
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = mapBuffer.getGraphics();
    }

    /**
     * x and y are in tiles; the remembered range becomes the whole map.
     */
    public void setMapSize(int x, int y) {
        width = x * 8;
        height = y * 8;
        prevStartTileX = 0;
        prevStartTileY = 0;
        prevEndTileX = x;
        prevEndTileY = y;
    }

    public static void markDirty() {
        needsRedraw = true;
    }

    // The buffer wraps around; only tile columns and rows that scrolled into view are redrawn
    public void paintTiles(Graphics g) throws NullPointerException {
        startTileX = RacingCanvas.cameraX / 8;
        startTileY = RacingCanvas.cameraY / 8;
        endTileX = startTileX + bufferTilesX;
        endTileY = startTileY + bufferTilesY;
        if (endTileX > tileMap.length) {
            endTileX = tileMap.length;
        }
        if (endTileY > tileMap[0].length) {
            endTileY = tileMap[0].length;
        }
        // After a left scroll the new columns run from the view start to the old start; after a
        // right scroll they run from the old end to the view end.
        if (!needsRedraw) {
            if (startTileX < prevStartTileX) {
                endTileX = prevStartTileX;
            } else if (endTileX > prevEndTileX) {
                startTileX = prevEndTileX;
            }
        } else {
            // Putting the old range one tile off makes both tests below differ, so every column of
            // the view is drawn once.
            prevStartTileX = startTileX + 1;
            prevEndTileX = endTileX + 1;
            needsRedraw = false;
        }
        // With no horizontal scroll startTileX equals prevStartTileX and this pass is skipped; new
        // columns are drawn over all rows of the view.
        if (startTileX != prevStartTileX && endTileX != prevEndTileX) {
            for (int x = startTileX; x < endTileX; x++) {
                pixelX = x % bufferTilesX * 8;
                for (int y = startTileY; y < endTileY; y++) {
                    pixelY = y % bufferTilesY * 8;
                    tileIndex = tileMap[x][y] & 0xFFF;
                    bufferGraphics.setClip(pixelX, pixelY, 8, 8);
                    // Tile index i sits at column i % sheetTilesPerRow and row i /
                    // sheetTilesPerRow of the sheet; with 16 per row, index 35 is read from pixel
                    // (24, 16).
                    bufferGraphics.drawImage(tileSheet, pixelX - tileIndex % sheetTilesPerRow * 8, pixelY - tileIndex / sheetTilesPerRow * 8, 0);
                }
            }
        }
        // The row pass then covers only the columns not drawn above: the rest of the view after a
        // left scroll or before a right one, and none after a full repaint, where both ends become
        // the view end.
        if (startTileX < prevStartTileX) {
            startTileX = endTileX;
            endTileX = RacingCanvas.cameraX / 8 + bufferTilesX;
            if (endTileX > tileMap.length) {
                endTileX = tileMap.length;
            }
        } else if (endTileX > prevEndTileX) {
            endTileX = startTileX;
            startTileX = RacingCanvas.cameraX / 8;
        }
        // New rows come from a vertical scroll in the same way as columns.
        if (startTileY < prevStartTileY) {
            endTileY = prevStartTileY;
        } else if (endTileY > prevEndTileY) {
            startTileY = prevEndTileY;
        }
        if (endTileX > tileMap.length) {
            endTileX = tileMap.length;
        }
        if (endTileY > tileMap[0].length) {
            endTileY = tileMap[0].length;
        }
        if (startTileY != prevStartTileY && endTileY != prevEndTileY) {
            for (int y = startTileY; y < endTileY; y++) {
                pixelY = y % bufferTilesY * 8;
                for (int x = startTileX; x < endTileX; x++) {
                    pixelX = x % bufferTilesX * 8;
                    tileIndex = tileMap[x][y] & 0xFFF;
                    bufferGraphics.setClip(pixelX, pixelY, 8, 8);
                    bufferGraphics.drawImage(tileSheet, pixelX - tileIndex % sheetTilesPerRow * 8, pixelY - tileIndex / sheetTilesPerRow * 8, 0);
                }
            }
        }
        // Remembers this view's tile range for the next call.
        prevStartTileX = RacingCanvas.cameraX / 8;
        prevStartTileY = RacingCanvas.cameraY / 8;
        prevEndTileX = prevStartTileX + bufferTilesX;
        prevEndTileY = prevStartTileY + bufferTilesY;
        if (prevEndTileX > tileMap.length) {
            prevEndTileX = tileMap.length;
        }
        if (prevEndTileY > tileMap[0].length) {
            prevEndTileY = tileMap[0].length;
        }
        // Without a Graphics only the buffer is brought up to date.
        if (g == null) {
            return;
        }
        // pixelX is the world x where buffer column 0 sits: with 24 buffer tiles and the view
        // starting at tile 30, tile 30 is in column 6, so the buffer starts at 240 - 48 = 192 and
        // its copy at 192 + 192 = 384 shows tiles 48 on, which share columns 0 to 5. Copies offset
        // on each axis fill the view.
        pixelX = RacingCanvas.cameraX - RacingCanvas.cameraX % 8 - prevStartTileX % bufferTilesX * 8;
        pixelY = RacingCanvas.cameraY - RacingCanvas.cameraY % 8 - prevStartTileY % bufferTilesY * 8;
        g.drawImage(mapBuffer, pixelX + bufferWidth, pixelY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(mapBuffer, pixelX, pixelY + bufferHeight, Graphics.TOP | Graphics.LEFT);
        g.drawImage(mapBuffer, pixelX + bufferWidth, pixelY + bufferHeight, Graphics.TOP | Graphics.LEFT);
        g.drawImage(mapBuffer, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles are 8 by 8 pixels; any part of the sheet beyond whole tiles is never addressed.
     */
    public void setTileSheet(Image sheet) throws NullPointerException, IllegalArgumentException {
        sheetTilesPerRow = sheet.getWidth() / 8;
        sheetTileRows = sheet.getHeight() / 8;
        tileSheet = sheet;
    }

    // Draws a line into the wrapping buffer, extending it across the wrap edge when needed
    public static void drawWrapLine(int x0, int y0, int x1, int y1) {
        lineX0 = x0 % bufferWidth;
        lineY0 = y0 % bufferHeight;
        lineX1 = x1 % bufferWidth;
        lineY1 = y1 % bufferHeight;
        // When the ends fall in different buffer wraps, the first end is moved by one buffer size
        // on that axis so the line runs across the edge instead of the whole buffer. The line is
        // drawn again shifted back across each edge, so the part beyond it is not cut away.
        int shiftX = 0;
        int shiftY = 0;
        // With bufferWidth 192, x0 190 and x1 194 fall in different wraps and lineX1 2 is below
        // lineX0 190, so shiftX is -192: one line runs from -2 to 2 at the left edge and its copy
        // from 190 to 194 at the right.
        if (x0 / bufferWidth != x1 / bufferWidth) {
            if (lineX1 < lineX0) {
                shiftX = -bufferWidth;
            } else {
                shiftX = bufferWidth;
            }
        }
        if (y0 / bufferHeight != y1 / bufferHeight) {
            if (lineY1 < lineY0) {
                shiftY = -bufferHeight;
            } else {
                shiftY = bufferHeight;
            }
        }
        // With no shift all four calls draw the same line.
        bufferGraphics.drawLine(lineX0 + shiftX, lineY0 + shiftY, lineX1, lineY1);
        bufferGraphics.drawLine(lineX0, lineY0 + shiftY, lineX1 - shiftX, lineY1);
        bufferGraphics.drawLine(lineX0 + shiftX, lineY0, lineX1, lineY1 - shiftY);
        bufferGraphics.drawLine(lineX0, lineY0, lineX1 - shiftX, lineY1 - shiftY);
    }
}
