/*
 * Runs the game's front end on one full-screen canvas: the animated intro, then the main menu,
 * track choice, help, best times, picture gallery, single-picture view, credits and exit prompt,
 * and finally the hand-over to the race screen. Settings, best times and unlocked pictures are
 * kept in a record store through loadRecords and saveRecords. Control moves through changeState,
 * which records nextScreen and starts a worker thread on run(). run() plays the intro frame by
 * frame when screen is 1 and then builds the resources of the pending screen before it updates
 * screen. paint and keyPressed branch on the static screen, stage, animValue and selectedItem
 * values that run() and changeState share. Soft-key labels come from the overridden addCommand and
 * removeCommand, which only store label text that drawCommandLabels paints.
 */
package racer;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The same run() serves two jobs: it steps the intro animation, and on each screen change it sets
 * up the screen named in nextScreen on a worker thread.
 */
public final class RacerCanvas2 extends FullCanvas implements Runnable
{
	// Strings im Speicher
	static String[] strings;
	
	// UI Enums
	final int	trackChoiceState	= 3,
				helpState			= 4,
				bestTimesState		= 5,
				galleryState		= 6,
				raceStartState		= 8,
				creditsState		= 9,
				exitState			= 10;
	
	/**
	 * hudHeight is the height of this canvas's soft-key strip at the bottom edge. It is separate
	 * from RacingCanvas.hudHeight. screen holds the current screen id: 0 before the first
	 * changeState, 1 for the intro, 2 for the main menu, 7 for the picture view, and the named
	 * constants above for the rest.
	 */
	static int	hudHeight		= 14,
				screen			= 0;
	
	/**
	 * Set by changeState and cleared at the end of run()'s setup block. While it is true, paint
	 * shows only the loading text and keyPressed ignores keys.
	 */
	boolean		transitioning	= false;
	
	// Logo, Titelbild
	static Image	splashImage,
					titleCar,
					backBuffer,
					tileImage,		// Grafik fuer die Raender des Menuehintergrunds
					logo;
	
	/**
	 * animValue is reused by each screen. It is the fade colour in intro stages 1 and 2, a slide
	 * offset in stages 3 to 8 and a blink counter in stage 7. On the main menu and the gallery it
	 * is the left x of the menu. After drawList it holds the number of visible text lines. stage
	 * runs from -1 to 8 through the intro steps in run().
	 */
	static int		animValue		= 0,
					menuTop,
					stage			= -1,
					selectedItem;

	// Zeitmessung der Animationen
	static long		frameStart,
					elapsed;
	
	/**
	 * Labels of the current menu. The track-choice and best-times screens also use it as the list
	 * of track names indexed by selectedItem.
	 */
	static String[]	menuItems;
	
	/**
	 * keyPressed reads this on the picture view. When true, keys are locked for 1.5 s and leaving
	 * the view returns to the main menu instead of the gallery.
	 */
	static boolean	fromRace		= false;
	
	static Image	girlImage,
					spareImage;
	
	/**
	 * These Command objects only carry a label and a type, because addCommand and removeCommand
	 * below are overridden to store labels.
	 */
	Command		rightCommand,
				leftCommand;
	
	/**
	 * Game action of the last key press. The right soft key and the select key become FIRE, and
	 * the left soft key becomes 0.
	 */
	static int	lastAction;
						
	// Streckenbilder und Pfeile der Menues
	static Image	trackPictures,
					arrowImage;
	
	/**
	 * The worker that runs run(). changeState compares it with the calling thread so that the
	 * intro thread does not start a second worker.
	 */
	Thread		thread;
	
	/**
	 * Keeps the intro loop in run() going. paint draws nothing for the intro until it is set.
	 */
	static boolean		running;
	
	/**
	 * When true, drawBackground repaints backBuffer. Until then, paint during a transition fills
	 * the screen with plain sky blue instead of showing the buffer.
	 */
	boolean		backgroundDirty	= true;

	// Rekordzeiten & welche Autos freigeschaltet sind
	static long[][]		bestTimes		= new long[5][5];
	static boolean[]	unlocked		= new boolean[5];
	
	/**
	 * Help and credits text after wrapText has split it into screen-width lines.
	 */
	static String[] 	creditLines,
						helpLines;
	
	/**
	 * Soft-key texts painted by drawCommandLabels. A null value means that key shows no label.
	 */
	String		leftLabel		= null,
				rightLabel		= null;
				
	/**
	 * Text style index passed to RacerMain.drawText for the item being drawn.
	 */
	int			highlight		= 0;
	
	/**
	 * Drawing context of backBuffer. drawBackground fetches it again whenever TileMap.mapBuffer is
	 * replaced.
	 */
	static Graphics graphics;
	
	// Zuletzt gewaehlte Menueeintraege merken
	static int	savedSelection,
				savedGallerySelection;
	
	// Zeitpunkt, ab dem das Bild angezeigt wird
	long		startTime		= 0;

	final int	yellow			= 0xffff00;
	
	/**
	 * Target screen of a pending transition. run() reads it, and changeState writes it.
	 */
	int			nextScreen;
	
	/**
	 * Lays out RacingCanvas with a 20-pixel HUD at the top and the view filling the rest. Later,
	 * run() checks the invariant viewHeight + hudHeight == screenHeight and full-width view to
	 * decide whether the map buffer must be reallocated. For example, screenHeight 208 gives
	 * viewHeight 188.
	 */
	public RacerCanvas2()
	{
		RacingCanvas.hudX = RacingCanvas.hudY = 0;
		RacingCanvas.hudHeight = 20;
		RacingCanvas.viewX = 0;
		
		RacingCanvas.viewY = RacingCanvas.hudHeight;
		RacingCanvas.viewWidth = RacingCanvas.screenWidth;
		RacingCanvas.viewHeight = RacingCanvas.screenHeight - RacingCanvas.hudHeight;
	}
	
	/**
	 * Serialises the two sound flags, then for each of the 5 tracks its 5 times and its unlock
	 * flag. That is 2 + 5 × (5 × 8 + 1) = 207 bytes. The field order must stay identical to the
	 * reads in loadRecords. IO and store errors are swallowed, so a failed save leaves the old
	 * record in place.
	 */
	public static final void saveRecords()
	{
		RecordStore	store	= null;
		byte[]		record	= null;
		
		ByteArrayOutputStream	outputBytes	= null;
		DataOutputStream		output		= null;
		
		try
		{
			outputBytes = new ByteArrayOutputStream();
			output = new DataOutputStream(outputBytes);
			
			output.writeBoolean(RacingCanvas.soundEnabled);
			output.writeBoolean(RacingCanvas.musicEnabled);
			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < 5; j++)
				{
					output.writeLong(bestTimes[i][j]);
				}
				output.writeBoolean(unlocked[i]);
			}
			
			record = outputBytes.toByteArray();
			// The store is opened without creating it. If it does not exist yet, the
			// RecordStoreException is caught and nothing is written. loadRecords is the method
			// that creates the store.
			store = RecordStore.openRecordStore("Boxenluder", false);
			// Overwrites the record whose ID equals the record count. Record IDs start at 1, so
			// with no deletions this is the newest record, the same one loadRecords reads.
			store.setRecord(store.getNumRecords(), record, 0, record.length);
		}
		catch (IOException e) {}
		catch (RecordStoreException e) {}
		finally
		{
			try{output.close();}
			catch (IOException e) {}
			if (store != null)
			{
				try { store.closeRecordStore(); }
				catch (RecordStoreException e) {}
			}
		}
		
		// Referenzen loeschen fuer GarbageCollection
		record = null;
		outputBytes = null;
		store = null;
	}

	/**
	 * Lazily loads the font, logo and arrow images on every call. Only when backgroundDirty is set
	 * does it repaint the shared map buffer with the menu backdrop: a sky-blue screen area with
	 * tile images down both side edges.
	 */
	public final void drawBackground()
	{
		if (RacerMain.fontImage == null)
		{
			RacerMain.fontImage = RacerMain.instance.loadImage(6);
		}
		if (logo == null)
		{
			logo = RacerMain.instance.loadImage(10);
		}
		if (arrowImage == null)
		{
			arrowImage = RacerMain.instance.loadImage(1);
		}
		
		if (backgroundDirty)
		{
			if (tileImage == null)
			{
				tileImage = RacerMain.instance.loadImage(2);
			}
			
			// TileMap may have allocated a new buffer since the last call. Retargeting here keeps
			// backBuffer and graphics pointing at the current buffer.
			if (backBuffer != TileMap.mapBuffer)
			{
				backBuffer = TileMap.mapBuffer;
				graphics = backBuffer.getGraphics();
			}
			
			// Black covers any part of the buffer outside the screen-sized blue rectangle drawn
			// next.
			graphics.setColor(0);
			graphics.fillRect(
				0,
				0,
				backBuffer.getWidth(),
				backBuffer.getHeight());
			
			graphics.setColor(0x50c0f0);
			graphics.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);

			// Die Seiten vom Backbuffer werden mit Gras Bildern gezeichnet
			for (int i = 0; i <= RacingCanvas.screenHeight / tileImage.getHeight(); i++)
			{
				// The loop runs screenHeight / tileHeight + 1 times, so the last row reaches the
				// bottom edge even when the height is not a multiple. For example, 208 / 16 gives
				// 13, so 14 rows cover 224 px. The right-hand tile is RIGHT-anchored at
				// screenWidth so that its edge touches the screen border.
				graphics.drawImage(
					tileImage,
					0,
					i * tileImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);

				graphics.drawImage(
					tileImage,
					RacingCanvas.screenWidth,
					i * tileImage.getHeight(),
					Graphics.TOP | Graphics.RIGHT);
			}

			// The tile image is dropped after use, so the next repaint of a dirty background loads
			// it again.
			backgroundDirty = false;
			tileImage = null;
		}
	}

	/**
	 * While screen is 1, this loops through the intro stages until stage 8 clears running. Then,
	 * if a transition is pending, it sets up nextScreen. When stage 8 calls changeState(2) from
	 * inside this loop, transitioning becomes true and the loop ends, so the setup block below
	 * runs on this same thread.
	 */
	public final void run()
	{
		// Spaltet den Ladebildschirm in einzelne Parts
		if (screen == 1)
		{
			running = true;
			repaint();
			
			while (running)
			{
				// Each pass measures its own duration and adds it to elapsed at the bottom of the
				// loop. Each stage acts only once elapsed passes its threshold and then resets it,
				// so the loop polls with yields between steps.
				frameStart = System.currentTimeMillis();
				switch (stage)
				{
					case -1: // Strings, Bilder und Rekorde laden
						try
						{
							// Resource 22 is a byte count followed by that many UTF strings. The
							// count is read as a signed byte, so at most 127 strings fit.
							DataInputStream dataInput = new DataInputStream(RacerMain.instance.openResource(22));
							
							strings = new String[dataInput.readByte()];

							for (int i = 0; i < strings.length; i++)
							{
								strings[i] = dataInput.readUTF();
							}
							dataInput.close();
							
							// The backslashes become paragraph breaks in wrapText. The credits
							// therefore start with the MIDlet name, then a "V <version>" line,
							// then the original text.
							strings[38] = RacerMain.instance.getAppProperty("MIDlet-Name")
							+ "\\V " + RacerMain.instance.getAppProperty("MIDlet-Version")
							+ "\\" + strings[38];
							RacerMain.fontImage = RacerMain.instance.loadImage(6);
							splashImage = RacerMain.instance.loadImage(4);
							// Moves straight on to the fade-in. If reading fails with an
							// IOException, stage stays -1 and the next pass of the loop tries
							// again.
							loadRecords();
							
							stage = 1;
							repaint();
						}
						catch (IOException e) {}
						
						break;

					case 0: // Wartet auf Auswahl per Softkey
						elapsed = 0;
						Thread.yield(); // asking gently idle thread to pass control
						break;

					case 1: // Blendet nach Weiss auf
						if (elapsed > 10)
						{
							// Adding 0x070707 raises R, G and B by 7 each. Starting from 0, the
							// value is 0xfcfcfc after 36 steps, and step 37 overflows past
							// 0xffffff and is clamped. The fade to white therefore takes 37 steps
							// of at least 10 ms each.
							animValue += 0x070707;

							if (animValue > 0xffffff)
							{
								animValue = 0xffffff;
								repaint();
								try
								{
									// Once the screen is white, the title images, the track map
									// object, its buffer, the menu background and the wrapped help
									// and credits are all prepared. The source strings are then
									// released.
									titleCar = Image.createImage("/titlecar.png");
									girlImage = Image.createImage("/girl.png");
									// Hauptobjekte
									RacingCanvas.track = new TileMap();
									
									RacingCanvas.track.allocateBuffer(
										RacingCanvas.screenWidth,
										RacingCanvas.screenHeight - ((RacingCanvas.hudHeight >> 3) << 3));

									// jetzt wird auch erst der Tile-Hintergund gezeichnet
									drawBackground();
									
									helpLines = wrapText(strings[37]);
									strings[37] = null;
									
									creditLines = wrapText(strings[38]);
									strings[38] = null;

									// Erscheinen des Logos herauszoegern
									if (elapsed < 1500)
									{
										try
										{
											Thread.sleep(1500 - elapsed);
										}
										catch (InterruptedException e) {}
									}
									RacerMain.instance.clearBusy(0);
									stage++;
								}
								catch (IOException e) {}
							}
							
							repaint();
							Thread.yield(); // asking gently idle thread to pass control
							elapsed = 0;
						}
						break;

					case 2: // Blendet zurueck nach Schwarz
						if (elapsed > 10)
						{
							// Subtracting 0x070707 from 0xffffff never borrows between channels,
							// so 36 steps reach 0x030303 and step 37 goes negative and is clamped
							// to black.
							animValue -= 0x070707;

							if (animValue < 0)
							{
								animValue = 0;
								splashImage = null;
								stage++;

							}
							repaint();
							Thread.yield(); // asking gently idle thread to pass control
							elapsed = 0;
						}
						break;

					case 3: // Hintergrund schiebt sich herein
						if (elapsed > 33)
						{
							// The slide speed is 300 px per second. For example, a 40 ms pass
							// moves 12 px. paint draws the buffer at -screenWidth + animValue, so
							// it slides in from the left and this stage ends once it passes the
							// right edge.
							animValue += 300 * elapsed / 1000;

							if (animValue > RacingCanvas.screenWidth)
							{
								stage++;
								animValue = 0;
							}
							
							repaint();
							Thread.yield(); // asking gently idle thread to pass control
							elapsed = 0;
						}
						break;

					case 4: // Logo faehrt ein
						if (elapsed > 33)
						{
							animValue += 300 * elapsed / 1000;
							// paint puts the logo's left edge at screenWidth - animValue. It stops
							// once that edge passes screenWidth/2 - logoWidth/2, which is the
							// centred position that stage 5 then draws exactly.
							if (animValue > RacingCanvas.screenWidth / 2 + logo.getWidth() / 2)
							{
								stage++;
								animValue = 0;
							}
							
							repaint();
							Thread.yield(); // asking gently idle thread to pass control
							elapsed = 0;
						}
						break;

					case 5: // Titelauto faehrt ein
						if (elapsed > 33)
						{
							animValue += 300 * elapsed / 1000;
							// The car is RIGHT-anchored at x = animValue, so this ends when its
							// right edge passes the centred position screenWidth/2 + carWidth/2.
							if (animValue > RacingCanvas.screenWidth / 2 + titleCar.getWidth() / 2)
							{
								stage++;
								animValue = 0;
							}
							
							repaint();
							Thread.yield(); // asking gently idle thread to pass control
							elapsed = 0;
						}
						break;

					case 6: // Maedchen
						if (elapsed > 33)
						{
							animValue += 300 * elapsed / 1000;
							// The girl's left edge is at screenWidth - animValue. The stage ends
							// below screenWidth/2 - 56, the fixed x used in stages 7 and 8.
							if (animValue > RacingCanvas.screenWidth / 2 + 56)
							{
								stage++;
								animValue = 0;

								repaint();
								serviceRepaints(); // repaint immediately
							}
							
							repaint();
							Thread.yield(); // asking gently idle thread to pass control
							elapsed = 0;
						}
						break;

					case 7: // Wartet auf Taste
						if (elapsed > 750)
						{
							// Counts 750 ms ticks. paint alternates the prompt's highlight on even
							// and odd values to make it blink. keyPressed moves on to stage 8.
							animValue++;
							repaint();
							elapsed = 0;
						}
						break;

					case 8: // Auto und Maedchen fahren hinaus
						if (elapsed > 33)
						{
							animValue += 300 * elapsed / 1000;
							repaint();
							// The car is centred at screenWidth/2 + animValue, so past this bound
							// its left edge is beyond the right screen edge. The intro then ends
							// and the main menu is requested.
							if (animValue > RacingCanvas.screenWidth / 2 + titleCar.getWidth() / 2)
							{
								running = false;
								titleCar = null;
								changeState(2);
							}
							
							Thread.yield(); // asking gently idle thread to pass control
							elapsed = 0;
						}
						break;
				}

				// Time is accumulated even in idle stages, which is why every stage resets elapsed
				// after it acts.
				elapsed += System.currentTimeMillis() - frameStart;
			}
		}
			
		if (transitioning)
		{
			// Forces the loading text onto the screen before the slow setup below starts.
			repaint();
			serviceRepaints();

			// Nach der Bildanzeige den Backbuffer neu anlegen
			if (screen == 7)
			{
				girlImage = null;
				
				System.gc();
				TileMap.mapBuffer = null;
				TileMap.bufferGraphics = null;
				backBuffer = null;
				System.gc();
				// The buffer height is screenHeight minus hudHeight rounded down to a multiple
				// of 8, e.g. footer 20 gives 16.
				RacingCanvas.track.allocateBuffer(
					RacingCanvas.screenWidth,
					RacingCanvas.screenHeight - ((RacingCanvas.hudHeight >> 3) << 3));
				backgroundDirty = true;
				drawBackground();
			}

			switch (nextScreen)
			{
			
				case 2:
				{
					menuItems = new String[]
					{
						strings[4],
						strings[5],
						strings[6],
						strings[7],
						strings[14]
					};

					// Zero tells paint to recompute the centred menu x from the item widths.
					animValue = 0;

					rightCommand = new Command(strings[15], Command.OK, 1);
					addCommand(rightCommand);
					leftCommand = new Command(strings[9], Command.CANCEL, 1);
					addCommand(leftCommand);

					// Reopens the main menu on the entry that was last left. The gallery memory is
					// cleared, so the gallery starts at its first entry next time.
					selectedItem = savedSelection;
					savedGallerySelection = 0;

					// Reallocates when the RacingCanvas view no longer spans the full width and
					// the height below its HUD, or when no buffer exists. Otherwise the existing
					// buffer is reused.
					if ((RacingCanvas.screenWidth != RacingCanvas.viewWidth)
						|| (RacingCanvas.screenHeight != RacingCanvas.viewHeight + RacingCanvas.hudHeight)
						|| TileMap.mapBuffer == null)
					{
						TileMap.mapBuffer = null;
						TileMap.bufferGraphics = null;
						backBuffer = null;
						System.gc();

						RacingCanvas.track.allocateBuffer(
							RacingCanvas.screenWidth,
							RacingCanvas.screenHeight - ((RacingCanvas.hudHeight >> 3) << 3));
						backgroundDirty = true;
					}

					drawBackground();
					break;
				}
				
				case trackChoiceState:
				{
					// The same four track names serve as the list for left and right cycling and
					// as the title of the selected track.
					menuItems =
						new String[]
						{ strings[20], strings[21], strings[23], strings[24]};

					if (trackPictures == null)
					{
						trackPictures = RacerMain.instance.loadImage(7);
					}
					
					if (RacingCanvas.trackMaps == null)
					{
						RacingCanvas.trackMaps = RacerMain.instance.loadImage(15);
					}

					selectedItem = 0;

					rightCommand = new Command(strings[15], Command.OK, 1);
					addCommand(rightCommand);
					leftCommand = new Command(strings[16], Command.CANCEL, 1);
					addCommand(leftCommand);
					break;
				}
					
				case helpState:
				{
					selectedItem = 0;

					leftCommand = new Command(strings[16], Command.CANCEL, 1);
					addCommand(leftCommand);
					break;
				}
					
				case bestTimesState:
				{
					menuItems = new String[]
					{
						strings[20],
						strings[21],
						strings[23],
						strings[24]
					};
	
					selectedItem = 0;
	
					leftCommand = new Command(strings[16], Command.CANCEL, 1);
					addCommand(leftCommand);
					break;
				}
					
				case galleryState:
				{
					// Releases the title-screen girl image before a gallery picture may be loaded.
					girlImage = null;
	
					animValue = 0;
					
					menuItems = new String[]
					{
						strings[26],
						strings[27],
						strings[28],
						strings[29]
					};
	
					rightCommand = new Command(strings[15], Command.OK, 0);
					addCommand(rightCommand);
					leftCommand = new Command(strings[16], Command.CANCEL, 1);
					addCommand(leftCommand);
	
					repaint();
					drawBackground();
					// Reopens the gallery on the picture that was viewed last.
					selectedItem = savedGallerySelection;
					break;
				}
				
				case 7:
				{
					// Frees the map buffer so that the full-screen picture fits in memory. The
					// screen == 7 branch above rebuilds it on the way out.
					TileMap.mapBuffer = null;
					
					// Gallery entries 0 to 3 map to image resources 16 to 19.
					girlImage =
						RacerMain.instance.loadImage(16 + selectedItem);
					
					leftCommand = new Command(strings[16], Command.CANCEL, 1);
					addCommand(leftCommand);
					// Anzeigezeit ab hier messen
					startTime = System.currentTimeMillis();
					break;
				}
				
				case raceStartState:
				{
					// Releases every menu-only image and command before the race screen takes
					// over. The map buffer is resized to the race view only when the layout
					// differs from the full-screen menu layout.
					RacerMain.instance.resetBusy();
	
					tileImage = null;
					girlImage = null;
					trackPictures = null;
					arrowImage = null;
					logo = null;
					leftCommand = null;
					rightCommand = null;
					thread = null;
					spareImage = null;
	
					if (TileMap.tileSheet == null)
					{
						RacingCanvas.track.setTileSheet(RacerMain.instance.loadImage(13));
					}
					
					// Nur damit die Mapgroesse stimmt - dabei ist erst mal egal, was drauf steht
					if ((RacingCanvas.screenWidth != RacingCanvas.viewWidth)
						|| (RacingCanvas.screenHeight != RacingCanvas.viewHeight + RacingCanvas.hudHeight))
					{
						TileMap.mapBuffer = null;
						TileMap.bufferGraphics = null;
						backBuffer = null;
						System.gc();
						RacingCanvas.track.allocateBuffer(RacingCanvas.viewWidth, RacingCanvas.viewHeight);
					}
					
					backgroundDirty = true;
					
					RacerMain.instance.setScreen(3);
					break;
				}
				
				case creditsState:
				{
					selectedItem = 0;
	
					leftCommand = new Command(strings[16], Command.CANCEL, 1);
					addCommand(leftCommand);
					break;
					
				}
				
				case exitState:
				{
					rightCommand = new Command(strings[15], Command.OK, 0);
					addCommand(rightCommand);
					leftCommand = new Command(strings[16], Command.CANCEL, 1);
					addCommand(leftCommand);
					break;
				}
				
			}
			
			// screen changes only after setup, so paint and keyPressed never see the new screen
			// before its data exists.
			screen = nextScreen;
			transitioning = false;
			repaint();
			
		}
	}

	/**
	 * Branches on transitioning, then on screen, and for the intro on stage. Every non-picture
	 * screen draws backBuffer first. The soft-key strip is painted last on every screen except the
	 * picture view.
	 */
	public final void paint(Graphics g)
	{
		if (transitioning)
		{
			/*
			 * Hintergrund einblenden
			 */
			if (!backgroundDirty)
			{
				g.drawImage(backBuffer, 0, 0, 0);
			}
			else
			{
				g.setColor(0x50c0f0);
				g.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
			}

			/*
			 * Anzeige, dass geladen wird
			 */
			RacerMain.drawText(
				g,
				strings[19],
				RacingCanvas.screenWidth / 2,
				RacingCanvas.screenHeight / 2,
				Graphics.VCENTER | Graphics.HCENTER,
				0);
			return;
		}
		
		if (screen == 1)
		{
			// Nicht zeichnen, wenn es noch nicht bereit ist:
			if (!running)
			{
				return;
			}
			
			if (stage <= 0)
			{
				g.setColor(0);
				g.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);

				if (stage == 0)
				{
					RacerMain.drawText(
						g,
						strings[0],
						RacingCanvas.screenWidth / 2,
						RacingCanvas.screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER,
						1);
				}
			}
			else if (stage < 3)
			{
				// During the fades animValue is a grey level from 0 to 0xffffff, used directly as
				// the fill colour behind the splash image.
				g.setColor(animValue);
				g.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);

				g.drawImage(
					splashImage,
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (stage == 3)
			{
				g.setColor(0);
				// Black fills the part not yet covered by the sliding background. At animValue 0
				// the buffer is entirely off to the left, and at screenWidth it is at x 0.
				g.fillRect(animValue, 0, RacingCanvas.screenWidth - animValue, RacingCanvas.screenHeight);

				g.drawImage(
					backBuffer,
					-RacingCanvas.screenWidth + animValue,
					0,
					Graphics.TOP | Graphics.LEFT);
			}
			else if (stage == 4)
			{
				g.drawImage(backBuffer, 0, 0, 0);
				g.drawImage(
					logo,
					RacingCanvas.screenWidth - animValue,
					RacingCanvas.screenHeight / 4 - 2,
					Graphics.VCENTER | Graphics.LEFT);
			}
			
			else if (stage == 5)
			{
				g.drawImage(backBuffer, 0, 0, 0);
				g.drawImage(
					titleCar,
					animValue,
					3 * RacingCanvas.screenHeight / 4,
					Graphics.VCENTER | Graphics.RIGHT);
				g.drawImage(
					logo,
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 4 - 2,
					Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (stage == 6)
			{
				g.drawImage(backBuffer, 0, 0, 0);
				g.drawImage(titleCar,
					RacingCanvas.screenWidth / 2,
					3*RacingCanvas.screenHeight / 4,
					Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(logo,
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 4 - 2,
					Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(girlImage,
					RacingCanvas.screenWidth - animValue,
					3 * RacingCanvas.screenHeight / 4,
					Graphics.VCENTER | Graphics.LEFT);
			}
			
			else if (stage == 7)
			{
				g.drawImage(backBuffer, 0, 0, 0);
				g.drawImage(titleCar,
					RacingCanvas.screenWidth / 2,
					3 * RacingCanvas.screenHeight / 4,
					Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(logo,
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 4 - 2,
					Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(girlImage,
					RacingCanvas.screenWidth / 2 - 56,
					3 * RacingCanvas.screenHeight / 4,
					Graphics.VCENTER | Graphics.LEFT);
					
				if (animValue % 2 == 0)
				{
					highlight = 0;
				}
				else
				{
					highlight = 1;
				}
				
				RacerMain.drawText(g,
					strings[3],
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight - 10,
					Graphics.BOTTOM | Graphics.HCENTER,
					highlight);
			}
			
			else if (stage == 8)
			{
				g.drawImage(backBuffer, 0, 0, 0);
				g.drawImage(titleCar, RacingCanvas.screenWidth / 2 + animValue, 3 * RacingCanvas.screenHeight / 4, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(logo, RacingCanvas.screenWidth / 2,	RacingCanvas.screenHeight / 4 - 2, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(girlImage,
					RacingCanvas.screenWidth / 2 - 56 - animValue, 3 * RacingCanvas.screenHeight / 4, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		else if (screen == 7)
		{
			g.drawImage(girlImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			/*
			 * Hintergrund zeichnen
			 */
			g.drawImage(backBuffer, 0, 0, 0);

			if (screen == 2 || screen == galleryState)
			{
				g.drawImage(logo, RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 4 - 2,
					Graphics.VCENTER | Graphics.HCENTER);
				// Finds the widest staircase row: row i is indented i × 5 px and uses 6 px per
				// character. For example, with a 176 px screen, items of 8, 4 and 10 chars give
				// 48, 29 and 70, so x = 88 - 35 = 53.
				if (animValue == 0)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if ((i * 5 + (menuItems[i].length() * 6)) > animValue)
						{
							animValue = i * 5 + (menuItems[i].length() * 6);
						}
					}

					animValue = RacingCanvas.screenWidth / 2 - animValue / 2;
				}
				// Centres the menu block, 10 px per item, between the logo's bottom edge and the
				// top of the soft-key strip. For example, with height 208, strip 14, logo height
				// 40 and 5 items: (194 + 20 + 50) / 2 - 25 = 107.
				menuTop = ((RacingCanvas.screenHeight - hudHeight)
					+ logo.getHeight() / 2
					+ (RacingCanvas.screenHeight / 4 - 2))
					/ 2
					- menuItems.length * 10 / 2;
				for (int i = 0; i < menuItems.length; i++)
				{
					RacingCanvas.textBuffer.delete(0, RacingCanvas.textBuffer.length());

					if (screen == 2)
					{
						RacingCanvas.textBuffer.append(menuItems[i]);
					}
					else if (screen == galleryState)
					{
						// Locked pictures show the placeholder text strings[30]. keyPressed
						// refuses to open them.
						if (unlocked[i])
						{
							RacingCanvas.textBuffer.append(menuItems[i]);
						}
						else
						{
							RacingCanvas.textBuffer.append(strings[30]);
						}
					}

					if (i == selectedItem)
					{
						highlight = 1;

						// Arrow sprites frame the selected text. One is right-aligned 3 px before
						// the text start, and the other starts 4 px after its end, with the end
						// computed at 6 px per character.
						RacingCanvas.drawSprite(
							g,
							(animValue) + (i * 5) - 3,
							menuTop,
							Graphics.RIGHT | Graphics.TOP,
							(byte) 2);
							RacingCanvas.drawSprite(
							g,
							(animValue)
								+ (i * 5)
								+ RacingCanvas.textBuffer.toString().length() * 6
								+ 4,
							menuTop,
							Graphics.TOP | Graphics.LEFT,
							(byte) 1);
					}
					else
					{
						highlight = 0;
					}

					RacerMain.drawText(
						g,
						RacingCanvas.textBuffer.toString(),
						animValue + (i * 5),
						menuTop,
						Graphics.TOP | Graphics.LEFT,
						highlight);
					menuTop += 10;
				}
			}
			else if (screen == helpState || screen == creditsState)
			{
				// Help is left-aligned at x 20 and credits are centred. selectedItem is the first
				// visible line.
				drawList(
					g,
					(screen == helpState ? helpLines : creditLines),
						selectedItem,
						(screen == helpState ? 20 : RacingCanvas.screenWidth / 2),
						(screen == helpState
							? Graphics.TOP | Graphics.LEFT
							: Graphics.TOP | Graphics.HCENTER));
			}
			else if (screen == trackChoiceState)
			{
				RacingCanvas.drawSprite(
					g,
					RacingCanvas.screenWidth / 2,
					5 * RacingCanvas.screenHeight / 32,
					Graphics.VCENTER | Graphics.HCENTER,
					(byte) 14);
				RacingCanvas.drawSprite(
					g,
					RacingCanvas.screenWidth / 2,
					35 * RacingCanvas.screenHeight / 64,
					Graphics.VCENTER | Graphics.HCENTER,
					(byte) 13);
				RacerMain.drawText(
					g,
					menuItems[selectedItem],
					RacingCanvas.screenWidth / 2,
					25 * RacingCanvas.screenHeight / 64,
					Graphics.BOTTOM | Graphics.HCENTER,
					1);

					RacerMain.drawText(
					g,
					strings[31],
					RacingCanvas.screenWidth / 2,
					23 * RacingCanvas.screenHeight / 32,
					Graphics.TOP | Graphics.RIGHT,
					1);
					RacerMain.drawText(
					g,
					"3",
					RacingCanvas.screenWidth / 2,
					23 * RacingCanvas.screenHeight / 32,
					Graphics.TOP | Graphics.LEFT,
					0);
					RacerMain.drawText(
					g,
					strings[32],
					RacingCanvas.screenWidth / 2,
					23 * RacingCanvas.screenHeight / 32 + 10,
					Graphics.TOP | Graphics.RIGHT,
					1);
					// Shows the rank-0 record of the selected track.
					RacerMain.drawText(
					g,
					RacingCanvas.formatTime(bestTimes[selectedItem][0]),
					RacingCanvas.screenWidth / 2,
					23 * RacingCanvas.screenHeight / 32 + 10,
					Graphics.TOP | Graphics.LEFT,
					2);

					RacingCanvas.drawSprite(
					g,
					RacingCanvas.screenWidth / 2 - 21,
					5 * RacingCanvas.screenHeight / 32,
					Graphics.VCENTER | Graphics.RIGHT,
					(byte) 3);
					RacingCanvas.drawSprite(
					g,
					RacingCanvas.screenWidth / 2 + 21 ,
					5 * RacingCanvas.screenHeight / 32,
					Graphics.VCENTER | Graphics.LEFT,
					(byte) 4);
			}
			else if (screen == bestTimesState)
			{
				RacerMain.drawText(
					g,
					strings[33],
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 2 - 45,
					Graphics.TOP | Graphics.HCENTER,
					0);
					RacerMain.drawText(
					g,
					menuItems[selectedItem],
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 2 - 35,
					Graphics.TOP | Graphics.HCENTER,
					0);
				for (int i = 0; i < 5; i++)
				{
					RacingCanvas.textBuffer.delete(0, RacingCanvas.textBuffer.length());
					// Formats milliseconds as m:ss:cc. For example, 83450 gives 1 min, 83450/1000
					// % 60 = 23 s and 83450/10 % 100 = 45, so "1:23:45". Seconds and hundredths
					// below 10 get a leading zero.
					RacingCanvas.textBuffer.append(bestTimes[selectedItem][i] / 60000);
					RacingCanvas.textBuffer.append(':');
					if (bestTimes[selectedItem][i] / 1000 % 60 < 10)
					{
						RacingCanvas.textBuffer.append('0');
					}
					RacingCanvas.textBuffer.append(bestTimes[selectedItem][i] / 1000 % 60);
					RacingCanvas.textBuffer.append(':');

					if (bestTimes[selectedItem][i] / 10 % 100 < 10)
					{
						RacingCanvas.textBuffer.append('0');
					}

					RacingCanvas.textBuffer.append(bestTimes[selectedItem][i] / 10 % 100);
					RacerMain.drawText(
						g,
						RacingCanvas.textBuffer.toString(),
						RacingCanvas.screenWidth / 2,
						RacingCanvas.screenHeight / 2 - 20 + i * 10,
						Graphics.TOP | Graphics.HCENTER,
						0);
				}
				
				RacingCanvas.drawSprite(g,
					RacingCanvas.screenWidth / 2 - 40,
					RacingCanvas.screenHeight / 2 - 40 + 2,
					Graphics.VCENTER | Graphics.RIGHT,
					(byte) 3);
				RacingCanvas.drawSprite(
					g,
					RacingCanvas.screenWidth / 2 + 40,
					RacingCanvas.screenHeight / 2 - 40 + 2,
					Graphics.VCENTER | Graphics.LEFT,
					(byte) 4);
				
			}
			else if (screen == exitState)
			{
				RacerMain.drawText(
					g,
					strings[46],
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 2 - 10 - 1,
					Graphics.TOP | Graphics.HCENTER,
					0);
				RacerMain.drawText(
					g,
					strings[47],
					RacingCanvas.screenWidth / 2,
					RacingCanvas.screenHeight / 2,
					Graphics.TOP | Graphics.HCENTER,
					0);
			}
			
		}
		
		// The origin is moved to the top of the strip so that drawCommandLabels can work in
		// strip-local coordinates. It is restored afterwards.
		if (screen != 7)
		{
			// Softkey-Beschriftungen am unteren Rand
			g.translate(0, RacingCanvas.screenHeight - hudHeight);
	
			drawCommandLabels(g);
	
			g.translate(0, -(RacingCanvas.screenHeight - hudHeight));
		}
	}

	/**
	 * First turns the key code into lastAction: soft keys and select are mapped by hand, and other
	 * keys go through getGameAction and are then overridden by the key codes configured in
	 * RacerMain. After that it branches on screen.
	 */
	public final void keyPressed(int key)
	{
		if (transitioning)
		{
			return;
		}
		
		// -6: linker Softkey, -7: rechter Softkey, -5: Auswahltaste
		if (key == -6
			|| key == -7
			|| key == -5)
		{
			if (key == -7 || key == -5)
			{
				lastAction = FIRE;
			}
			else
			{
				lastAction = 0;
			}
		}
		
		else
		{
			lastAction = getGameAction(key);
			if (key == RacerMain.leftKey || key == RacerMain.leftKey2)
			{
				lastAction = LEFT;
			}
			else if (key == RacerMain.rightKey || key == RacerMain.rightKey2)
			{
				lastAction = RIGHT;
			}
			else if (key == RacerMain.upKey)
			{
				lastAction = UP;
			}
			else if (key == RacerMain.downKey)
			{
				lastAction = DOWN;
			}
		}
		
		if (screen == 1)
		{
			// On the intro, the soft keys choose music on or off. The choice is saved and the
			// intro advances past stage 0. The stage 7 check below does not fire in the same
			// press, because stage has already moved on.
			if (stage == 0 && (key == -6 || key == -7))
			{
				removeCommand(rightCommand);
				removeCommand(leftCommand);
				
				if (key == -7)
				{
					RacingCanvas.musicEnabled = true;
					RacerMain.instance.onScreenChanged(3);
					RacerMain.instance.onScreenChanged(0);
				}
				else
				{
					RacingCanvas.musicEnabled = false;
				}
				saveRecords();
				
				stage++;
				repaint();
				RacerMain.instance.clearBusy(3);
			}
			
			// Any key during the blinking prompt starts the exit animation. animValue and elapsed
			// restart from 0.
			if (stage == 7)
			{
				stage++;
				elapsed = 0;
				animValue = 0;
			}
		}
		else if (screen == 2
			|| screen == galleryState)
		{
			if (lastAction == FIRE)
			{
				if (screen == 2)
				{
					// Eintrag 4 wird uebersprungen, der fuenfte Menuepunkt fuehrt zu Fall 5
					switch (selectedItem >= 4 ? selectedItem + 1 : selectedItem)
					{
						case 0:
							changeState(trackChoiceState);
							break;
						case 1:
							changeState(helpState);
							break;
						case 2:
							changeState(bestTimesState);
							break;
						case 3:
							fromRace = false;
							changeState(galleryState);
							break;
						case 4:
							if (RacingCanvas.musicEnabled)
							{
								if (RacingCanvas.soundEnabled)
								{
									RacingCanvas.soundEnabled = false;
								}
								else
								{
									RacingCanvas.musicEnabled = false;
									RacerMain.instance.resetBusy();
								}
							}
							else if (RacingCanvas.soundEnabled)
							{
								RacingCanvas.soundEnabled = false;
							}
							saveRecords();
							repaint();
							break;
						case 5:
							changeState(creditsState);
							break;
					}
				}
				else if (screen == galleryState && unlocked[selectedItem])
				{
					changeState(7);
				}
			}
			else
			{
				// The left soft key sets lastAction to 0, so after a screen change here the
				// UP/DOWN handling below changes nothing.
				if (screen == galleryState && key == -6)
				{
					changeState(2);
				}
				else if (screen == 2 && key == -6)
				{
					changeState(exitState);
					
				}
				
				if (lastAction == DOWN)
				{
					// The selection wraps: for example, item 4 of 5 becomes 5 % 5 = 0. UP from 0
					// wraps to the last item.
					selectedItem = ++selectedItem % menuItems.length;
				}
				else if (lastAction == UP)
				{
					if (--selectedItem < 0)
					{
						selectedItem = menuItems.length - 1;
					}
				}
				
				
				repaint();
			}
		}
		
		else if (screen == trackChoiceState
			|| screen == bestTimesState)
		{
			if (key == -6)
			{
				changeState(2);
			}
			else if (lastAction == FIRE)
			{
				if (screen == trackChoiceState)
				{
					changeState(raceStartState);
				}
				else if (screen == bestTimesState)
				{
					changeState(2);
				}
			}
			else
			{
				if (lastAction == RIGHT)
				{
					selectedItem = ++selectedItem % menuItems.length;
				}
				else if (lastAction == LEFT)
				{
					if (--selectedItem < 0)
					{
						selectedItem = menuItems.length - 1;
					}
				}
				
				if (screen == trackChoiceState)
				{
				}
				
				repaint();
			}
		}
		else if (screen == helpState
			|| screen == creditsState)
		{
			if (key == -6 || lastAction == FIRE)
			{
				changeState(2);
			}
			else
			{
				if (lastAction == DOWN)
				{
					if ((screen == helpState
						&& selectedItem < helpLines.length - animValue)
						|| (screen == creditsState
							&& selectedItem < creditLines.length - animValue))
					{
						selectedItem++;
					}
				}
				else if (lastAction == UP)
				{
					if (--selectedItem < 0)
					{
						selectedItem = 0;
					}
				}
				
				repaint();
			}
		}
		else if (screen == 7)
		{
			// After a won race, the picture ignores keys for its first 1.5 s.
			if ( !fromRace || System.currentTimeMillis() - startTime > 1500)
			{
				if (lastAction == FIRE || key == -6)
				{
					if (fromRace)
					{
						changeState(2);
						RacerMain.instance.resetBusy();
					}
					else
					{
						changeState(galleryState);
					}
				}
			}
			
			
		}
			
		else if (screen == exitState)
		{
			
			
			// The left soft key returns to the menu, and FIRE (right soft key or select) quits.
			if (key == -6)
			{
				changeState(2);
			}
			else if (lastAction == FIRE)
			{
				RacerMain.exitApp();
			}
		}
		
	}

	/**
	 * Commands are removed first so their labels disappear. When a screen is already showing, the
	 * switch is deferred: run() sees transitioning, sets up nextScreen and only then updates
	 * screen. Only the first call from screen 0 sets screen directly.
	 */
	final void changeState( int newState)
	{
		if (rightCommand != null)
		{
			removeCommand(rightCommand);
		}
		if (leftCommand != null)
		{
			removeCommand(leftCommand);
		}	
		// Memory is reclaimed before the next screen loads its images.
		System.gc();
		// Remembering the selection lets the main menu and the gallery reopen on the previous
		// entry.
		if (screen != 0)
		{
			transitioning = true; // Ladebildschirm anzeigen
			if (screen == 2)
			{
				savedSelection = selectedItem;
			}
			else if (screen == galleryState)
			{
				savedGallerySelection = selectedItem;
			}
		}
		else
		{
			screen = newState;
		}
		// On the first call from screen 0, transitioning stays false. The started thread therefore
		// runs only the intro part of run(), when newState is 1, and skips the setup switch.
		nextScreen = newState;
		
		// The splash loop calls this from its own thread and picks up nextScreen itself when it
		// reaches the transitioning block, so no second thread is started. Any other worker that
		// is still alive has passed that block and is only ending.
		if (thread == Thread.currentThread())
			return;
		// Each call from the UI thread starts a fresh worker, which runs the setup block and then
		// ends.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Default times for every track are 2:00, 2:20, 2:40, 3:00 and 3:20 for ranks 0 to 4, and
	 * every picture is locked. The defaults are saved at once.
	 */
	void resetRecords()
	{
		for (int i = 0; i < 5; i++)
		{
			for (int j = 0; j < 5; j++)
			{
				bestTimes[i][j] = (2 * 60 * 1000) + (j * 20 * 1000);
			}
			unlocked[i] = false;
		}

		saveRecords();
	}

	/**
	 * Creates the store if it is missing and reads the newest record in saveRecords's layout. A
	 * record that is too short throws EOFException, an IOException, which leads to resetRecords.
	 */
	public final void loadRecords()
	{
		RecordStore store = null;
		byte[] record = null;

		ByteArrayInputStream inputBytes = null;
		DataInputStream input = null;
		
		try
		{
			store = RecordStore.openRecordStore("Boxenluder", true);
			if (store.getNumRecords() == 0)
			{
				// The empty placeholder gives saveRecords a record to overwrite, since saveRecords
				// only calls setRecord and never adds one.
				store.addRecord(null, 0, 0);
				resetRecords();
			}
			else
			{
				record = store.getRecord(store.getNumRecords());

				if (record != null)
				{
					inputBytes = new ByteArrayInputStream(record);
					input = new DataInputStream(inputBytes);

					RacingCanvas.soundEnabled = input.readBoolean();
					RacingCanvas.musicEnabled = input.readBoolean();

					for (int i = 0; i < 5; i++)
					{
						for (int j = 0; j < 5; j++)
						{
							bestTimes[i][j] = input.readLong();
							// Each time is kept within [15 s, default for its rank]. For example,
							// rank 2 read as 200000 becomes 160000.
							if (bestTimes[i][j] > 2 * 60 * 1000 + j * 20 * 1000
								|| bestTimes[i][j] < 15 * 1000)
							{
								bestTimes[i][j] = 2 * 60 * 1000 + j * 20 * 1000;
							}
						}
						unlocked[i] = input.readBoolean();
					}
				}
			}
		}
		catch (IOException e)
		{
			resetRecords();
		}
		catch (RecordStoreException e) {}
		finally
		{
			if (input != null)
				try{input.close();}catch (IOException e){}
			if (store != null)
				try{store.closeRecordStore();}catch (RecordStoreException e) {}
		}
		
		record = null;
		inputBytes = null;
		store = null;
		input = null;
	}

	/**
	 * Instead of registering the command with the display, this keeps only its label: CANCEL goes
	 * to the left soft key and OK to the right. Other types and null are ignored.
	 */
	public final void addCommand(Command command)
	{
		if (command == null)
		{
			return;
		}

		switch (command.getCommandType())
		{
			case Command.CANCEL :
				leftLabel = command.getLabel();
				break;
			case Command.OK :
				rightLabel = command.getLabel();
				break;
		}
	}

	/**
	 * Clears the label for the command's type, whichever command of that type is currently shown.
	 */
	public final void removeCommand(Command command)
	{
		if (command == null)
		{
			return;
		}

		switch (command.getCommandType())
		{
			case Command.CANCEL :
				leftLabel = null;
				break;
			case Command.OK :
				rightLabel = null;
				break;
		}
	}

	/**
	 * Zerlegt den Text an '\' in Absaetze und bricht diese in Zeilen um,
	 * die in die Bildschirmbreite passen.
	 */
	public static final String[] wrapText(String text)
	{
		Vector lines = new Vector();
		Vector paragraphs = new Vector();
		Vector words = new Vector();
		String paragraph = null;
		int nextSeparator = 0;
		int start = 0;

		// Text may use the screen width minus 20 px on each side. Width is estimated at 6 px per
		// character.
		int maxWidth = RacingCanvas.screenWidth - 40;

		while (nextSeparator != -1)
		{
			nextSeparator = text.indexOf('\\', start);

			if (nextSeparator > 0)
			{
				paragraphs.addElement(text.substring(start, nextSeparator));
				start = nextSeparator + 1;
			}
		}
		
		if (start != text.length())
		{
			paragraphs.addElement(text.substring(start, text.length()));
		}

		while (0 < paragraphs.size())
		{
			paragraph = (String) paragraphs.firstElement();
			paragraphs.removeElement(paragraph);

			words.setSize(0);
			nextSeparator = 0;
			start = 0;

			while (nextSeparator != -1)
			{
				nextSeparator = paragraph.indexOf(' ', start);

				if (nextSeparator > 0)
				{
					words.addElement(paragraph.substring(start, nextSeparator));
				}
				else
				{
					words.addElement(paragraph.substring(start));
				}

				start = nextSeparator + 1;
			}

			int i = 0;
			int width = 0;

			RacingCanvas.textBuffer.delete(0, RacingCanvas.textBuffer.length());

			for (; i < words.size(); i++)
			{
				int wordLength = ((String) words.elementAt(i)).length() * 6;
				// A word fits when width plus the word plus its 6 px space stays under maxWidth.
				// For example, with maxWidth 136, two 10-char words use 66 + 66 = 132 px, and a
				// third starts a new line.
				if (width + wordLength + 6 < maxWidth)
				{
					width += wordLength + 6;

					RacingCanvas.textBuffer.append((String) words.elementAt(i));
					RacingCanvas.textBuffer.append(" ");
				}
				else
				{
					// Drops the trailing space before the line is stored.
					if (RacingCanvas.textBuffer.length() > 0)
					{
						RacingCanvas.textBuffer.deleteCharAt(RacingCanvas.textBuffer.length() - 1);
					}

					// The shared RacingCanvas.textBuffer collects the current line, so it must not
					// be in use elsewhere while this runs.
					lines.addElement(RacingCanvas.textBuffer.toString());
					RacingCanvas.textBuffer.delete(0, RacingCanvas.textBuffer.length());
					RacingCanvas.textBuffer.append((String) words.elementAt(i));
					RacingCanvas.textBuffer.append(" ");

					width = wordLength + 6;
				}
			}
			
			RacingCanvas.textBuffer.deleteCharAt(RacingCanvas.textBuffer.length() - 1);

			lines.addElement(RacingCanvas.textBuffer.toString());
		}

		String[] result = new String[lines.size()];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = (String) lines.elementAt(i);
		}

		words = null;
		paragraphs = null;
		text = null;
		paragraph = null;

		return result;
	}

	/**
	 * Zeichnet die sichtbaren Zeilen ab der gewaehlten Zeile und bei Bedarf
	 * einen Scrollbalken.
	 */
	public static final void drawList(Graphics graphics,
		String[] text,
		int selection,
		int x,
		int textAlign)
	{
		int margin = 5;
		int y = 5;

		// Visible lines at 11 px each. For example, (208 - 5 - 14) / 11 = 17. The count is stored
		// in the shared animValue so that keyPressed can limit scrolling.
		animValue = (RacingCanvas.screenHeight - 5 - hudHeight) / 11; // lines to display

		for (int i = 0; i < animValue && i + selection < text.length; i++)
		{
			RacerMain.drawText(
				graphics,
				text[i + selection],
				x,
				y,
				textAlign,
				0);
			y += 11;
		}

		// A scrollbar appears only when the text has more lines than fit on screen.
		if (text.length > animValue)
		{
			graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);

			// The thumb is scaled by visible/total over a 187 px track (for height 208). For
			// example, 17 of 34 lines gives 17 × 187 / 34 - 2 = 91 px. Its top moves by selection
			// × 187 / 34.
			int thumbLength = animValue * (RacingCanvas.screenHeight - 5 - hudHeight - 2) / text.length - 2;

			int top = selection * (RacingCanvas.screenHeight - 5 - hudHeight - 2) / text.length + 5 + 1;

			graphics.setColor(0x000044);

			// A dark outline offset by one pixel sits behind the white frame drawn next, giving a
			// shadow effect.
			graphics.drawRect(
				RacingCanvas.screenWidth - 9 + 1,
				6,
				5,
				RacingCanvas.screenHeight - 5 - hudHeight - 3);

			graphics.setColor(0xffffff);

			graphics.drawRect(RacingCanvas.screenWidth - 9, 5, 5, RacingCanvas.screenHeight - 5 - hudHeight - 3);

			graphics.setColor(0x9e4d04);

			graphics.drawRect(
				RacingCanvas.screenWidth - 9 + 2,
				top + 1,
				3,
				thumbLength);
			graphics.setColor(0xfac017);
			
			graphics.fillRect(
				RacingCanvas.screenWidth - 9 + 1,
				top,
				4,
				thumbLength + 1);
		}
	}

	/**
	 * Draws each present label in strip-local coordinates, with the text 2 px from the side and
	 * bottom. On the intro only the text is drawn. Elsewhere a blue box of (length + 1) × 6 px
	 * with a dark outline sits behind it. For example, a 4-char label gets a 30 px box.
	 */
	void drawCommandLabels(Graphics graphics)
	{
		if (rightLabel != null)
		{
			if (screen != 1)
			{
				// The clip is one pixel wider than the box, so that the right edge of the outline
				// drawn by drawRect is not cut off.
				graphics.setClip(
					RacingCanvas.screenWidth - (rightLabel.length() + 1) * 6,
					0,
					(rightLabel.length() + 1) * 6 + 1,
					hudHeight);
				graphics.setColor(0x50c0f0);
				graphics.fillRect(
					RacingCanvas.screenWidth - (rightLabel.length() + 1) * 6 ,
					0,
					(rightLabel.length() + 1) * 6,
					hudHeight);
				graphics.setColor(0x276077);
				graphics.drawRect(
					RacingCanvas.screenWidth - (rightLabel.length() + 1) * 6,
					0,
					(rightLabel.length() + 1) * 6,
					hudHeight);
			}

			RacerMain.drawText(
				graphics,
				rightLabel,
				RacingCanvas.screenWidth - 2,
				hudHeight - 2,
				Graphics.BOTTOM | Graphics.RIGHT,
				1);
			
		}
		
		if (leftLabel != null)
		{
			if (screen != 1)
			{
				graphics.setClip(0, 0, (leftLabel.length() + 1) * 6 + 1, hudHeight);
				graphics.setColor(0x50c0f0);
				graphics.fillRect(0, 0, (leftLabel.length() + 1) * 6, hudHeight);
				graphics.setColor(0x276077);
				graphics.drawRect(0, 0, (leftLabel.length() + 1) * 6, hudHeight);
			}

			RacerMain.drawText(
				graphics,
				leftLabel,
				2,
				hudHeight - 2,
				Graphics.BOTTOM | Graphics.LEFT,
				1);
		}
	}
}
