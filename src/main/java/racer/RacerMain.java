/*
 * Runs the game as a MIDlet: startApp, pauseApp and destroyApp drive the lifecycle, and setScreen
 * replaces the single shared canvas with a RacerCanvas2 in a given state or with a RacingCanvas.
 * Its static fields hold state that other classes read, such as the key codes, the current canvas
 * and the display. Resources are fetched by numeric id through openResource and loadImage, and
 * drawText renders strings from fontImage, which must be set before it is called.
 */
package racer;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class RacerMain extends MIDlet {
 static int leftKey = 0;
 static int rightKey = 0;
 static int upKey = 0;
 static int downKey = 0;
 static int leftKey2 = 0;
 static int rightKey2 = 0;
 public static RacerMain instance;
 public static Canvas canvas = null;
 public static Display display = null;
 static int currentState = -1;
 boolean busy = false;
 static long lastSoundTime = 0L;
 public static Image fontImage;
 static int textX;
 static int textY;
 static char currentChar;
 static int glyphIndex;
 static int glyphRow;

 /**
  * The first call records the instance and shows screen 0. A later call, after a pause, shows the
  * existing canvas again: a RacingCanvas in state 10 or above clears busy and sets currentState to
  * 1, and any other case calls onResume.
  */
 protected void startApp() {
  display = Display.getDisplay(this);
  if (instance == null) {
   instance = this;
   setScreen(0);
  } else {
   display.setCurrent(canvas);
   if (canvas instanceof RacingCanvas && ((RacingCanvas) canvas).state >= 10) {
    resetBusy();
    onScreenChanged(1);
    currentState = 1;
   } else {
    onResume();
   }
  }
 }

 /**
  * A RacingCanvas toggles its own pause; any other canvas goes through the onPause hook.
  */
 protected void pauseApp() {
  if (canvas instanceof RacingCanvas) {
   ((RacingCanvas) canvas).togglePause();
   if (((RacingCanvas) canvas).state >= 10) {
    resetBusy();
   }
  } else {
   onPause();
  }
 }

 /**
  * Both canvas classes are flagged as not running, whichever one is showing.
  */
 protected void destroyApp(boolean unconditional) {
  RacingCanvas.running = false;
  RacerCanvas2.running = false;
 }

 /**
  * Screens 0, 1 and 2 build a new RacerCanvas2 in states 1, 2 and 7, and screen 3 builds a
  * RacingCanvas. Any other value keeps the old canvas, which is shown again. System.gc runs first
  * to give memory back before the new canvas allocates.
  */
 public final void setScreen(int screen) {
  System.gc();
  switch (screen) {
   case 0:
    canvas = new RacerCanvas2();
    ((RacerCanvas2) canvas).changeState(1);
    break;
   case 1:
    canvas = new RacerCanvas2();
    ((RacerCanvas2) canvas).changeState(2);
    break;
   case 2:
    canvas = new RacerCanvas2();
    ((RacerCanvas2) canvas).changeState(7);
    break;
   case 3:
    // A new race must paint the whole tile buffer, not only scrolled strips; the first frame is
    // painted at once, before the canvas is shown.
    TileMap.markDirty();
    canvas = new RacingCanvas();
    canvas.repaint();
    canvas.serviceRepaints();
    break;
  }
  display.setCurrent(canvas);
 }

 /**
  * Clearing instance makes a later startApp act as a first start.
  */
 public static void exitApp() {
  instance.destroyApp(true);
  instance.notifyDestroyed();
  instance = null;
 }
 public void resetBusy() {
  busy = false;
 }
 public void clearBusy(int state) {
  busy = false;
 }
 public void onScreenChanged(int screen) {}
 public void onPause() {}
 public void onResume() {}

 /**
  * Only records the time, when sound is on and more than 250 ms have passed since the last record,
  * so CarSprite's repeated edge and wall hits register at most once per 250 ms.
  */
 public static void updateTimer() {
  if (RacingCanvas.soundEnabled && System.currentTimeMillis() - lastSoundTime > 250L) {
   lastSoundTime = System.currentTimeMillis();
  }
 }

 /**
  * Maps ids 1 to 23 to resource paths; any other id leaves the path empty.
  */
 InputStream openResource(int id) {
  String path = "";
  switch (id) {
   case 1: path = "/arrow.png"; break;
   case 2: path = "/backtile.png"; break;
   case 3: path = "/car.png"; break;
   case 4: path = "/fdglogo.png"; break;
   case 5: path = "/finish.png"; break;
   case 6: path = "/bmpfont.png"; break;
   case 7: path = "/gh.png"; break;
   case 8: path = "/girl.png"; break;
   case 9: path = "/light.png"; break;
   case 10: path = "/racerlogo.png"; break;
   case 11: path = "/ranking.png"; break;
   case 12: path = "/tacho.png"; break;
   case 13: path = "/tilesetNew.png"; break;
   case 14: path = "/titlecar.png"; break;
   case 15: path = "/tracks.png"; break;
   case 16: path = "/g0.png"; break;
   case 17: path = "/g1.png"; break;
   case 18: path = "/g2.png"; break;
   case 19: path = "/g3.png"; break;
   case 20: path = "/g4.png"; break;
   case 21: path = "/larry.png"; break;
   case 22: path = "/lang.dat"; break;
   case 23: path = "/tracks.map"; break;
  }
  return getClass().getResourceAsStream(path);
 }

 Image loadImage(int id) {
  InputStream stream = openResource(id);
  // The buffer scales with screen height: a 256 pixel tall screen gives 10000 * 256 / 128 = 20000
  // bytes, anything up to 128 gives 7500; a resource larger than this is cut short. A read may
  // return fewer bytes than are left, so reads go on until the end or a full buffer.
  byte[] data = new byte[RacingCanvas.screenHeight > 128 ? 10000 * RacingCanvas.screenHeight / 128 : 7500];
  int len = 0;
  try {
   int read;
   while (len < data.length && (read = stream.read(data, len, data.length - len)) > 0) {
    len += read;
   }
   stream.close();
  } catch (IOException e) {
   e.printStackTrace();
  }
  // Only the first len bytes are decoded, so after a failed read the bytes read before it still
  // form the image.
  return DirectUtils.createImage(data, 0, len);
 }

 // Draws text with the 6x10 bitmap font; rows 0-2 hold upper case, lower case and digits/symbols
 public static void drawText(Graphics g, String text, int x, int y, int anchor, int font) {
  textY = y;
  textX = x;
  // Anchor bits follow Graphics: BOTTOM (0x20) lifts the text by its 10 pixel height, VCENTER (2)
  // by 5, HCENTER (1) shifts it left by half its width and RIGHT (8) by all of it; "AB" centred at
  // x 50 starts at 50 - 2 * 6 / 2 = 44.
  if ((anchor & 0x20) != 0) {
   textY -= 10;
  } else if ((anchor & 2) != 0) {
   textY -= 5;
  }
  if ((anchor & 1) != 0) {
   textX -= text.length() * 6 / 2;
  } else if ((anchor & 8) != 0) {
   textX -= text.length() * 6;
  }
  for (int i = 0; i < text.length(); i++) {
   currentChar = text.charAt(i);
   // Letters and digits give their column directly, so 'c' is row 1, column 2; other characters
   // use the table below, mostly in row 2.
   if (currentChar <= 'z' && currentChar >= 'a') {
    glyphRow = 1;
    glyphIndex = currentChar - 97;
   } else if (currentChar <= '9' && currentChar >= '0') {
    glyphRow = 2;
    glyphIndex = currentChar - 48;
   } else if (currentChar <= 'Z' && currentChar >= 'A') {
    glyphRow = 0;
    glyphIndex = currentChar - 65;
   } else {
    glyphRow = 2;
    switch (currentChar) {
     case '!': glyphIndex = 10; break;
     case '\'': glyphIndex = 15; break;
     case ',': glyphIndex = 12; break;
     case '.': glyphIndex = 13; break;
     case ':': glyphIndex = 14; break;
     case '?': glyphIndex = 11; break;
     case '-': glyphIndex = 25; break;
     case '/': glyphIndex = 17; break;
     case '"': glyphIndex = 16; break;
     case '#': glyphIndex = 26; glyphRow = 0; break;
     case '*': glyphIndex = 26; glyphRow = 1; break;
     case '@': glyphIndex = 26; glyphRow = 2; break;
     case '\u00c4': glyphIndex = 18; break;
     case '\u00d6': glyphIndex = 19; break;
     case '\u00dc': glyphIndex = 20; break;
     case '\u00e4': glyphIndex = 21; break;
     case '\u00f6': glyphIndex = 22; break;
     case '\u00fc': glyphIndex = 23; break;
     case '\u00df': glyphIndex = 24; break;
     case '\u00a9': glyphIndex = 27; glyphRow = 2; break;
     // Characters outside the table are not drawn but still take a 6 pixel advance.
     default: glyphIndex = -1; break;
    }
    if (font == 2) {
     glyphRow += 3;
    }
   }
   if (glyphIndex >= 0) {
    if (glyphRow > 2) {
     glyphRow -= 3;
    }
    // Clipping to one 6 by 10 cell and offsetting the whole font image shows only that glyph at
    // textX, textY.
    g.setClip(textX, textY, 6, 10);
    g.drawImage(fontImage, textX - glyphIndex * 6, textY - glyphRow * 10, 0);
   }
   textX += 6;
  }
 }
}
