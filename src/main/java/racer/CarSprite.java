/*
 * Simulates and draws one car on the tile track. updatePhysics advances velocity, position and
 * heading in fixed point with 10 fractional bits, reads the surface of the tile under the car from
 * TileMap.tileMap, and stops the car at blocking tiles and 16 pixels from the track edges.
 * Steering comes from setSteer, or for a computer car from updateHeadingTo, which turns towards a
 * tile through angleTo. draw lays skid marks into TileMap's buffer and then blits the current
 * frame with a DirectGraphics manipulation. setFrames must run before updatePhysics or draw,
 * because frames starts out null and setFrame indexes it.
 */
package racer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarSprite {
    // 64-step sine/cosine tables, scaled by 1024
    static final short[] sinTable = {0, 100, 199, 297, 391, 482, 568, 649, 724, 791, 851, 903, 946, 979, 1004, 1019, 1024, 1019, 1004, 979, 946, 903, 851, 791, 724, 649, 568, 482, 391, 297, 199, 100, 0, -100, -199, -297, -391, -482, -568, -649, -724, -791, -851, -903, -946, -979, -1004, -1019, -1024, -1019, -1004, -979, -946, -903, -851, -791, -724, -649, -568, -482, -391, -297, -199, -100};
    static final short[] cosTable = {1024, 1019, 1004, 979, 946, 903, 851, 791, 724, 649, 568, 482, 391, 297, 199, 100, 0, -100, -199, -297, -391, -482, -568, -649, -724, -791, -851, -903, -946, -979, -1004, -1019, -1024, -1019, -1004, -979, -946, -903, -851, -791, -724, -649, -568, -482, -391, -297, -199, -100, 0, 100, 199, 297, 391, 482, 568, 649, 724, 791, 851, 903, 946, 979, 1004, 1019};
    /**
     * Entries are 100 units apart and are interpolated by squareRoot.
     */
    static final short[] squareRootTable = {0, 320, 452, 554, 640, 715, 783, 846, 905, 960, 1011, 1061, 1108, 1153, 1197, 1239, 1280, 1319, 1357, 1394, 1431, 1466, 1500};
    /**
     * Heading as an index 0..63 into the sine and cosine tables; 0 moves along +x and 16 moves up
     * the screen, because velocityY uses the negated sine.
     */
    int headingIndex = 0;
    /**
     * Sign and size scale the turn rate in updatePhysics; 0 lets the heading snap back to a
     * multiple of 8 steps.
     */
    int steerInput;
    int steerTime;
    /**
     * Heading in 1024ths of a step; headingIndex is its top part, and updatePhysics wraps it into
     * 0..65535, which is 64 steps.
     */
    long headingFine;
    /**
     * Velocity per axis, capped at ±108000 at each update; position moves by velocity * elapsed /
     * 1000 per update.
     */
    long velocityX;
    long velocityY;
    /**
     * Position in 1024ths of a pixel: pixel = pos >> 10 and tile = pixel / 8, kept at least 16
     * pixels inside the track.
     */
    long posX;
    long posY;
    // Per surface type: {throttle, rolling resistance}
    static final long[][] surfaceParams = {{300, 60}, {120, 50}, {200, 50}, {60, 23}, {100, 30}, {100, 100}, {220, 56}};
    /**
     * Skid mark colour per surface type, indexed like surfaceParams.
     */
    static final int[] surfaceColors = {2236962, 7362354, 5257248, 8178943, 16764711, 16711680, 6710886};
    /**
     * Multiplies throttle with 1024 as 1.0, so 512 would halve acceleration.
     */
    long throttleScale = 1024;
    long throttle = 0;
    long rollingResistance = 0;
    long dragForce;
    /**
     * Steps from the current heading to the target found in updateHeadingTo, 0..63.
     */
    int relativeAngle = 0;
    int surfaceType;
    public boolean isPlayer = false;
    /**
     * True once prevCorners hold the last skid mark points, so the next draw can join a line to
     * them; cleared when the car stops steering.
     */
    boolean trailValid = false;
    int[] prevCorners = new int[4];
    int[] cornerPoints = new int[4];
    /**
     * gameTime of the last reset; together with justReset it drives the slowed time and the
     * blinking for 1200 units after it.
     */
    long resetTime = 0L;
    boolean justReset = false;
    DirectGraphics directGraphics;
    Image carImage;
    /**
     * Frame sequence; each entry picks a cell of a framesPerRow by frameRows sheet, and its value
     * mod framesPerRow also picks the manipulation in draw.
     */
    int[] frames = null;
    boolean usingDefaultFrames = true;
    int frameIndex = 0;
    int framesPerRow = 0;
    int frameRows = 0;
    int pad = 0;
    /**
     * Collision box as offsets from screenX and screenY, chosen again by heading in updatePhysics.
     */
    int boxLeft = 2;
    int boxTop = 2;
    int boxRight = 12;
    int boxBottom = 13;
    /**
     * Pixel position of the sprite's top-left corner, which is the car centre minus 7.
     */
    int screenX;
    int screenY;
    int clipTop;
    int clipHeight;

    /**
     * Sets up an 8 by 4 frame sheet; the DirectGraphics taken from the image is replaced by one
     * for the target Graphics on each draw.
     */
    public CarSprite(Image image) {
        this.framesPerRow = 8;
        this.frameRows = 4;
        this.carImage = image;
        this.directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
    }

    /**
     * Advances the car by elapsed time units. Velocity gains throttle along the heading and loses
     * drag along its own direction, then each axis moves in two halves, each checked against the
     * track edges and blocking tiles; finally the heading, collision box, frame and surface
     * parameters are set for the next call.
     */
    final void updatePhysics(long elapsed) {
        // During the 1200 ms after resetTime a car that was just put back runs with three quarters
        // of the elapsed time.
        if (justReset && RacingCanvas.gameTime - resetTime < 1200L) {
            elapsed = elapsed * 3L / 4L;
        }
        // The cap is applied before the squares in the drag term are taken.
        if (velocityX > 108000L) {
            velocityX = 108000L;
        } else if (velocityX < -108000L) {
            velocityX = -108000L;
        }
        if (velocityY > 108000L) {
            velocityY = 108000L;
        } else if (velocityY < -108000L) {
            velocityY = -108000L;
        }
        this.steerTime = (int) (this.steerTime + elapsed);
        // Drag grows with squared speed: with rollingResistance 60, velocityX 10240 and velocityY
        // 0, it is 60 * 102400 >> 10 = 6000.
        this.dragForce = this.rollingResistance * ((this.velocityX * this.velocityX >> 10) + (this.velocityY * this.velocityY >> 10)) >> 10;
        // Throttle scaled by throttleScale and the heading cosine, minus the drag shared out by
        // velocityX / (|vx| + |vy|); the +1 keeps the divisor positive at rest. In the example the
        // drag share is 6000 * 10240 / 10241 >> 10 = 5, against 300 * 1024 >> 10 = 300 of throttle
        // at heading 0 on surface 0.
        this.velocityX += (((this.throttle * this.throttleScale >> 10) * cosTable[this.headingIndex] >> 10) - (this.dragForce * this.velocityX / (Math.abs(this.velocityX) + Math.abs(this.velocityY) + 1L) >> 10)) * elapsed;
        // The sine is negated because screen y grows downward, so heading 16 moves the car up.
        this.velocityY += (((this.throttle * this.throttleScale >> 10) * -sinTable[this.headingIndex] >> 10) - (this.dragForce * this.velocityY / (Math.abs(this.velocityX) + Math.abs(this.velocityY) + 1L) >> 10)) * elapsed;
        // Movement is applied in two half steps per axis; tile surface type 5 blocks the car
        this.posX += this.velocityX * elapsed / 2000L;
        // The car is kept 16 pixels (16 << 10 = 16384) from each side and stops on that axis; a
        // hit by the player calls RacerMain.updateTimer.
        if (this.posX >= (RacingCanvas.track.width - 16 << 10)) {
            this.posX = (RacingCanvas.track.width - 16 << 10);
            this.velocityX = 0;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        if (this.posX <= 16384) {
            this.posX = 16384;
            this.velocityX = 0;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        // On a blocking tile the car is pushed one pixel out along this axis. (posX >> 12) is
        // pixel / 4, so an even value means the left half of the 8 pixel tile and pushes left, and
        // an odd value pushes right; pixel 42 gives 10, even, so the car moves to pixel 41.
        if ((TileMap.tileMap[((int) this.posX >> 10) / 8][((int) this.posY >> 10) / 8] >> 12 & 0xF) == 5) {
            if ((this.posX >> 12) % 2L == 0L) {
                this.posX -= 1024;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            } else {
                this.posX += 1024;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            }
            this.velocityX = 0L;
        }
        // Second half step with the same checks, so each move covers at most half the distance
        // before it is tested.
        this.posX += this.velocityX * elapsed / 2000L;
        if (this.posX >= (RacingCanvas.track.width - 16 << 10)) {
            this.posX = (RacingCanvas.track.width - 16 << 10);
            this.velocityX = 0;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        if (this.posX <= 16384L) {
            this.posX = 16384L;
            this.velocityX = 0L;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        if ((TileMap.tileMap[((int) this.posX >> 10) / 8][((int) this.posY >> 10) / 8] >> 12 & 0xF) == 5) {
            if ((this.posX >> 12) % 2L == 0L) {
                this.posX -= 1024L;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            } else {
                this.posX += 1024L;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            }
            this.velocityX = 0L;
        }
        // The y axis follows the same pattern after x is settled, so its tile test uses the new
        // posX.
        this.posY += this.velocityY * elapsed / 2000L;
        if (this.posY >= (RacingCanvas.track.height - 16 << 10)) {
            this.posY = (RacingCanvas.track.height - 16 << 10);
            this.velocityY = 0L;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        if (this.posY <= 16384L) {
            this.posY = 16384L;
            this.velocityY = 0L;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        if ((TileMap.tileMap[((int) this.posX >> 10) / 8][((int) this.posY >> 10) / 8] >> 12 & 0xF) == 5) {
            if ((this.posY >> 12) % 2L == 0L) {
                this.posY -= 1024L;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            } else {
                this.posY += 1024L;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            }
            this.velocityY = 0L;
        }
        this.posY += this.velocityY * elapsed / 2000L;
        if (this.posY >= (RacingCanvas.track.height - 16 << 10)) {
            this.posY = (RacingCanvas.track.height - 16 << 10);
            this.velocityY = 0L;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        if (this.posY <= 16384L) {
            this.posY = 16384L;
            this.velocityY = 0L;
            if (this.isPlayer) {
                RacerMain.updateTimer();
            }
        }
        if ((TileMap.tileMap[((int) this.posX >> 10) / 8][((int) this.posY >> 10) / 8] >> 12 & 0xF) == 5) {
            if ((this.posY >> 12) % 2L == 0L) {
                this.posY -= 1024L;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            } else {
                this.posY += 1024L;
                if (this.isPlayer) {
                    RacerMain.updateTimer();
                }
            }
            this.velocityY = 0L;
        }
        // The sprite's top-left is 7 pixels up and left of the position.
        this.screenX = (int) this.posX >> 10;
        this.screenX -= 7;
        this.screenY = (int) this.posY >> 10;
        this.screenY -= 7;
        if (this.steerInput != 0) {
            // steerTime counts time since the steering last changed and is capped at 1500 while
            // turning, so turn rate stops growing.
            if (this.steerTime >= 1500) {
                this.steerTime = 1500;
            }
            if (this.isPlayer) {
                // The player turns faster as steering is held: at steerTime 0 the rate is 4500 *
                // steer / 3800 per unit of elapsed time.
                this.headingFine += (this.steerTime / 2 + 4500) * this.steerInput * elapsed / 3800;
            } else {
                // Computer cars turn at (steerTime / 500 + 1) * steer per unit, growing from 1x at
                // the start to 4x at the 1500 cap.
                this.headingFine += (this.steerTime / 500 + 1) * this.steerInput * elapsed;
            }
        } else {
            // Snap the heading towards the nearest multiple of 8 steps
            while (this.steerTime >= 100) {
                this.steerTime -= 100;
                // Each 100 units of steerTime move half a step: index 10 gives (10 + 4) % 8 = 6
                // and moves down towards 8, index 13 gives 1 and moves up towards 16, and a
                // multiple of 8 gives 4 and stays. The leftover stays below 100.
                if (((this.headingFine >> 10) + 4L) % 8L > 4L) {
                    this.headingFine -= 512L;
                } else if (((this.headingFine >> 10) + 4L) % 8L < 4L) {
                    this.headingFine += 512L;
                }
            }
            // After steering ends, the next skid mark starts without a line to the old points.
            this.trailValid = false;
        }
        // Wraps into 0..63 steps; 65536 is 64 << 10.
        while (this.headingFine >> 10 >= 64L) {
            this.headingFine -= 65536L;
        }
        while (this.headingFine >> 10 < 0L) {
            this.headingFine += 65536L;
        }
        this.headingIndex = (int) (this.headingFine >> 10);
        // (headingIndex + 4) % 32 / 8 sorts headings into four boxes, with opposite headings
        // sharing one; index 62 gives 66 % 32 / 8 = 0.
        switch ((this.headingIndex + 4) % 32 / 8) {
            case 0:
                this.boxLeft = 0;
                this.boxTop = 4;
                this.boxRight = 13;
                this.boxBottom = 12;
                break;
            case 1:
                this.boxLeft = 2;
                this.boxTop = 2;
                this.boxRight = 12;
                this.boxBottom = 13;
                break;
            case 2:
                this.boxLeft = 3;
                this.boxTop = 1;
                this.boxRight = 12;
                this.boxBottom = 14;
                break;
            case 3:
                this.boxLeft = 2;
                this.boxTop = 2;
                this.boxRight = 12;
                this.boxBottom = 13;
                break;
        }
        // One of 8 frames, each covering 8 heading steps centred on a multiple of 8: indexes 60 to
        // 63 and 0 to 3 give frame 0.
        setFrame((this.headingIndex + 4 >> 3) % 8);
        // The surface under the car sets throttle and resistance for the next update; draw reuses
        // surfaceType as scratch, and this line sets it again.
        this.surfaceType = TileMap.tileMap[((int) this.posX >> 10) / 8][((int) this.posY >> 10) / 8] >> 12 & 0xF;
        this.throttle = surfaceParams[this.surfaceType][0];
        this.rollingResistance = surfaceParams[this.surfaceType][1];
    }

    /**
     * Only a change of steer has effect. A player switching to 20 or -20 gets an immediate turn of
     * 2048, two whole steps, before the gradual turn in updatePhysics.
     */
    public final void setSteer(int steer) {
        if (this.steerInput != steer) {
            if (this.isPlayer) {
                switch (steer) {
                    case -20:
                        this.headingFine -= 2048L;
                        break;
                    case 20:
                        this.headingFine += 2048L;
                        break;
                }
            }
            // Changing steer restarts the steerTime counter that drives turn rate and heading
            // snapping.
            this.steerTime = 0;
            this.steerInput = steer;
        }
    }

    /**
     * Steers towards tile (x, y); (x << 13) + 4096 is that tile's centre pixel x * 8 + 4 in
     * 1024ths. A target 1..31 steps counterclockwise steers 20, 32..63 steers -20, and 0 goes
     * straight: target angle 8 with heading 60 gives (8 - 60 + 64) % 64 = 12, so the steer is 20.
     */
    public final void updateHeadingTo(long x, long y) {
        this.relativeAngle = angleTo((x << 13) + 4096, (y << 13) + 4096);
        this.relativeAngle -= this.headingIndex;
        this.relativeAngle = (this.relativeAngle + 64) % 64;
        if (this.relativeAngle < 32 && this.relativeAngle > 0) {
            setSteer(20);
        } else if (this.relativeAngle >= 32) {
            setSteer(-20);
        } else {
            setSteer(0);
        }
    }

    /**
     * Returns the direction from the car to a point given in 1024ths of a pixel, as one of the
     * multiples of 4 steps. slope is rise over run with y flipped, times 1024; a point up and
     * right at 45 degrees gives 1024, which lies between 684 and 1532 and yields 8. Points to the
     * left add 32, a point straight above or at the same spot gives 16, and one straight below
     * gives 48.
     */
    public final int angleTo(long targetX, long targetY) {
        int angle = 0;
        if (targetX != this.posX) {
            long slope = (this.posY - targetY << 10) / (targetX - this.posX);
            if (slope < -5147L) {
                angle = 48;
            } else if (slope < -1532L) {
                angle = 52;
            } else if (slope < -684L) {
                angle = 56;
            } else if (slope < -203L) {
                angle = 60;
            } else if (slope > 5147L) {
                angle = 16;
            } else if (slope > 1532L) {
                angle = 12;
            } else if (slope > 684L) {
                angle = 8;
            } else if (slope > 203L) {
                angle = 4;
            }
            if (targetX < this.posX) {
                angle = (angle + 32) % 64;
            }
        } else if (targetY > this.posY) {
            angle = 48;
        } else {
            angle = 16;
        }
        return angle;
    }

    /**
     * Approximates the square root of a non-negative value, since a negative one gives a negative
     * table index. Below 2100 << 10 it interpolates squareRootTable linearly: 460800 has d 450 and
     * segment 4, giving 640 + 75 * 51200 / 100 >> 10 = 677, near the true 678.8. Larger values use
     * straight-line formulas.
     */
    public static final long squareRoot(long value) {
        long d = value >> 10;
        if (d < 2100) {
            int segment = (int) d / 100;
            return squareRootTable[segment] + ((squareRootTable[segment + 1] - squareRootTable[segment]) * ((int) value - (segment * 100 << 10)) / 100 >> 10);
        }
        if (d < 10000) {
            return 1500L + ((value >> 10) * 220L >> 10);
        }
        return 3200 + ((value >> 10) * 30L >> 10);
    }

    /**
     * Overlap test of the two collision boxes with strict comparisons, so boxes that only share an
     * edge do not collide; a right edge at x 20 against a left edge at 20 gives false.
     */
    public boolean collidesWith(CarSprite spr) throws NullPointerException {
        return spr.screenX + spr.boxLeft < this.screenX + this.boxRight && this.screenX + this.boxLeft < spr.screenX + spr.boxRight && spr.screenY + spr.boxTop < this.screenY + this.boxBottom && this.screenY + this.boxTop < spr.screenY + spr.boxBottom;
    }

    /**
     * Draws skid marks and then the car, using the screenX, screenY and frameIndex left by the
     * last updatePhysics; surfaceType serves as a loop counter and temporary here.
     */
    public final void draw(Graphics g) throws NullPointerException {
        // Skid marks are drawn into the tile buffer while turning fast
        if (this.steerTime > 600) {
            // steerTime only stays above 600 while a steer is held, because with no steer
            // updatePhysics drains it below 100. A fresh trail clears both point sets and only
            // records points on its first draw.
            if (!this.trailValid) {
                for (this.surfaceType = 0; this.surfaceType < 4; this.surfaceType++) {
                    this.prevCorners[this.surfaceType] = 0;
                    this.cornerPoints[this.surfaceType] = 0;
                }
            }
            this.surfaceType = (this.headingIndex + 4) % 64;
            // Two points 1024 / 128 = 8 pixels behind the car centre, 4 steps either side of
            // straight back, in world pixels.
            this.cornerPoints[0] = ((int) (this.posX >> 10)) - (cosTable[this.surfaceType] / 128);
            this.cornerPoints[1] = ((int) (this.posY >> 10)) + (sinTable[this.surfaceType] / 128);
            this.surfaceType = this.headingIndex - 4 < 0 ? this.headingIndex + 60 : this.headingIndex - 4;
            this.cornerPoints[2] = ((int) (this.posX >> 10)) - (cosTable[this.surfaceType] / 128);
            this.cornerPoints[3] = ((int) (this.posY >> 10)) + (sinTable[this.surfaceType] / 128);
            // Lines join the last draw's points to these only when the first new point lies inside
            // the camera view; they go into TileMap's buffer and last until those tiles are
            // painted again.
            if (this.trailValid && this.cornerPoints[0] < RacingCanvas.cameraX + RacingCanvas.viewWidth && this.cornerPoints[1] < RacingCanvas.cameraY + RacingCanvas.viewHeight && this.cornerPoints[0] > RacingCanvas.cameraX && this.cornerPoints[1] > RacingCanvas.cameraY) {
                TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                this.surfaceType = TileMap.tileMap[this.prevCorners[0] / 8][this.prevCorners[1] / 8] >> 12 & 0xF;
                // The colour comes from the surface under the old point; on a blocking tile the
                // colour set before is kept.
                if (this.surfaceType != 5) {
                    TileMap.bufferGraphics.setColor(surfaceColors[this.surfaceType]);
                }
                TileMap.drawWrapLine(this.prevCorners[0], this.prevCorners[1], this.cornerPoints[0], this.cornerPoints[1]);
                this.surfaceType = TileMap.tileMap[this.prevCorners[2] / 8][this.prevCorners[3] / 8] >> 12 & 0xF;
                if (this.surfaceType != 5) {
                    TileMap.bufferGraphics.setColor(surfaceColors[this.surfaceType]);
                }
                TileMap.drawWrapLine(this.prevCorners[2], this.prevCorners[3], this.cornerPoints[2], this.cornerPoints[3]);
            }
            // These become the start points for the next draw.
            for (this.surfaceType = 0; this.surfaceType < 4; this.surfaceType++) {
                this.prevCorners[this.surfaceType] = this.cornerPoints[this.surfaceType];
            }
            this.trailValid = true;
        }
        // Blink just after a reset
        if (this.justReset && RacingCanvas.gameTime - this.resetTime < 1200L && (RacingCanvas.gameTime - this.resetTime) / 200L % 2L == 1L) {
            return;
        }
        // justReset is cleared here in draw, and only after the window has passed.
        if (RacingCanvas.gameTime - this.resetTime > 1200L) {
            this.justReset = false;
        }
        int rotation = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;
        // Cells are 14 wide and 15 high; the column comes from frame % 2 and the row from frame /
        // framesPerRow, as negative offsets so the chosen cell lands on the draw point.
        int offsetX = -(this.frames[this.frameIndex] % 2) * 14;
        int offsetY = -(this.frames[this.frameIndex] / this.framesPerRow * 15);
        int drawX = this.screenX + offsetX;
        int drawY = this.screenY + offsetY;
        // The frame value mod framesPerRow picks a manipulation and moves the draw point and
        // anchor so the turned cell lands on screenX, screenY; values 1 and 2 have no case and
        // draw unturned.
        switch (this.frames[this.frameIndex] % this.framesPerRow) {
            case 0:
                rotation = 270;
                anchor = Graphics.TOP | Graphics.RIGHT;
                drawX = this.screenX + 15 - offsetY;
                drawY = this.screenY + offsetX;
                break;
            case 3:
                rotation = 8192;
                anchor = Graphics.TOP | Graphics.RIGHT;
                drawX = this.screenX + 14 - offsetX;
                break;
            case 4:
                rotation = 90;
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                drawX = this.screenX + offsetY;
                drawY = this.screenY + 14 - offsetX - 1;
                break;
            case 5:
                rotation = 8462;
                anchor = Graphics.TOP | Graphics.LEFT;
                drawX = this.screenX + offsetY;
                drawY = this.screenY + offsetX;
                break;
            case 6:
                rotation = 180;
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
                drawX = this.screenX + 14 - offsetX - 1;
                drawY = this.screenY + 15 - offsetY;
                break;
            case 7:
                rotation = 270;
                anchor = Graphics.TOP | Graphics.RIGHT;
                drawX = this.screenX + 15 - offsetY - 1;
                drawY = this.screenY + offsetX;
                break;
        }
        // A DirectGraphics for the target Graphics, since the car must be drawn there and not into
        // its own image.
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        // Manipulations containing the bits of 90 (0x5A) or 270 (0x10E) turn the 14 by 15 cell a
        // quarter, so the clip is 15 wide and 14 high for them. The clip's top and bottom are cut
        // to the camera view.
        if ((rotation & 0x5A) != 0x5A && (rotation & 0x10E) != 0x10E) {
            this.clipTop = this.screenY < RacingCanvas.cameraY ? RacingCanvas.cameraY : this.screenY;
            this.clipHeight = 15 - (this.clipTop - this.screenY);
            if (this.clipTop + this.clipHeight > RacingCanvas.cameraY + RacingCanvas.viewHeight) {
                this.clipHeight = RacingCanvas.cameraY + RacingCanvas.viewHeight - this.clipTop;
            }
            g.setClip(this.screenX, this.clipTop, 14, this.clipHeight);
        } else {
            this.clipTop = this.screenY < RacingCanvas.cameraY ? RacingCanvas.cameraY : this.screenY;
            this.clipHeight = 14 - (this.clipTop - this.screenY);
            if (this.clipTop + this.clipHeight > RacingCanvas.cameraY + RacingCanvas.viewHeight) {
                this.clipHeight = RacingCanvas.cameraY + RacingCanvas.viewHeight - this.clipTop;
            }
            g.setClip(this.screenX, this.clipTop, 15, this.clipHeight);
        }
        this.directGraphics.drawImage(this.carImage, drawX, drawY, anchor, rotation);
    }

    /**
     * Selects a position in frames; a value outside 0..frames.length - 1 throws
     * IndexOutOfBoundsException.
     */
    public void setFrame(int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < this.frames.length) {
            this.frameIndex = sequenceIndex;
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * A null sequence builds the default 0..31 (framesPerRow * frameRows), so each position shows
     * its own cell; either way the frame position restarts at 0.
     */
    public void setFrames(int[] sequence) throws ArrayIndexOutOfBoundsException {
        if (sequence != null) {
            this.frames = sequence;
            this.usingDefaultFrames = false;
        } else {
            this.usingDefaultFrames = true;
            this.frames = new int[this.framesPerRow * this.frameRows];
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i] = i;
            }
        }
        this.frameIndex = 0;
    }
}
