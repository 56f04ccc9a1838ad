package racer;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Canvas da corrida e dos menus internos do jogo */
public final class RacingCanvas extends FullCanvas implements Runnable
{
    // Constantes
    private static final int STATE_INTRO    = 1;
    private static final int STATE_RACING   = 2;
    private static final int STATE_FINISHED = 3;
    private static final int STATE_REQ_MENU = 4;
    private static final int STATE_REQ_PICTURE = 5;
    private static final int STATE_RANKING  = 6;
    private static final int STATE_REQ_EXIT = 7;
    private static final int STATE_MAIN_MENU= 10;
    private static final int STATE_HELP     = 11;
    private static final int STATE_CREDITS  = 12;
    private static final int STATE_ASK_QUIT = 13;
    private static final int STATE_ASK_EXIT = 14;

    /**
     * The arrays are sized by this, but the loops use i <= 3 and car 3 is the player. Changing it
     * requires changing those as well.
     */
    private static final int MAX_PLAYERS= 4;

    /**
     * viewWidth, viewHeight and viewY are computed from these once, at class initialisation, so
     * later changes here do not reach them.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;

    /** Coordenadas para desenho dos recursos de interface */
    static int hudX = 0;
    static int hudY = 0;
    static int hudHeight = 20;
    /** Coordenadas para desenho da pista */
    static int viewX = 0;
    /**
     * The track view starts right below the HUD. With the defaults it is 128 x 108.
     */
    static int viewY = hudHeight;
    static int viewWidth = screenWidth;
    static int viewHeight = screenHeight - hudHeight;

    int selectedIndex = 0;

    /**
     * Waypoints já alcançados por cada piloto.
     */
    final int[] waypointCounts = new int[MAX_PLAYERS];
    /**
     * Tempo de corrida em que cada piloto alcançou o último waypoint.
     */
    final long[] lastCheckTimes = new long[MAX_PLAYERS];
    /**
     * Voltas iniciadas por cada piloto.
     */
    final int[] lapCounts = new int[MAX_PLAYERS];

    /**
     * Posições atuais de cada piloto na corrida: 1 para o piloto que está em
     * primeiro lugar, 2 para o segundo, etc.
     */
    static final int[] positions = new int[MAX_PLAYERS];

    /**
     * Índices do nodo alvo atual de cada piloto.
     */
    final int[] nodeIndexes = new int[MAX_PLAYERS];

    /** Sprites dos carros; o de índice 3 é o do jogador. */
    static final CarSprite[] cars = new CarSprite[MAX_PLAYERS];

    /** Thread que executa o jogo */
    final Thread gameThread = new Thread(this);
    /** Estado interno do jogo */
    int state = STATE_INTRO;
    /**
     * Set only when pausing from STATE_RACING; togglePause restores it on resume.
     */
    int previousState;
    /** Mapa da pista */
    static TileMap track;

    /** Tempo decorrido desde o início da introdução */
    long elapsedTime;
    /**
     * Grows with each race step and is moved back 1000 ms each second by the run loop.
     */
    long totalTime;

    /** Índice de quadro para o cálculo de FPS */
    int frameCounter;
    /** Índice do quadro anterior ao atual, para exibição */
    int lastFrameCounter;

    /** Indica se o jogo deverá continuar executando */
    static boolean running;

    /** Rotas.
     * Cada waypoint representa o bloco superior esquerdo, em unidades de
     * altura e largura de tiles do mapa</br>
     * <pre>byte waypoints[waypoint][]={
     *  {x1, y1, width1, height1},
     *  {x2, y2, width2, height2}
     * };</pre>
     * Cada nodo é um ponto {x, y} que os carros seguem.
     */
    byte[][] waypoints;
    byte[][] nodes;

    /** Tempo da volta atual */
    long lapTime = 0L;

    // Cada entrada em lapTimes representa o tempo em ms totalizado da
    // respectiva volta.
    long[] lapTimes;

    /** Tempo total de corrida, contado a partir da primeira passagem pela largada */
    static long gameTime;
    /**
     * The time shown on the HUD clock, either gameTime or lapTimeSum.
     */
    long displayTime;
    /**
     * Static because drawSprite, which is static, reads it for the speed bar.
     */
    static long speedValue;
    /**
     * Start corner of the grid in tiles, read by loadLevel.
     */
    byte startX;
    byte startY;
    byte lapTotal;
    // Variáveis temporárias, para uso em loops, repintura, etc...
    int rankCounter;
    int waypointIndex;
    int otherWaypointIndex;
    long deltaX;
    long deltaY;
    long distance;
    long otherDistance;
    /**
     * Top-left corner of the track view in map pixels, set by paintTrack every frame.
     */
    static int cameraX;
    static int cameraY;

    /**
     * Start of the current one-second FPS window.
     */
    long frameStartTime;
    long frameDuration;
    /** Indica se há efeitos sonoros */
    static boolean soundEnabled = false;
    /** Indica se há música durante o jogo */
    static boolean musicEnabled = false;
    static Image trackMaps;
    /** Imagens do HUD, do menu e dos carros */
    static Image spriteSheet;
    static Image lightSheet;
    static Image carSheet;
    /** Buffer reutilizado para montar os textos */
    static final StringBuffer textBuffer = new StringBuffer(30);
    /** Rótulos dos comandos que ficam na barra de comandos do telefone. */
    String leftLabel = null;
    String rightLabel = null;
    /**
     * OK commands show on the right and CANCEL on the left, per addCommand.
     */
    Command menuCommand = new Command(RacerCanvas2.strings[17], Command.OK, 1);
    Command backCommand = new Command(RacerCanvas2.strings[16], Command.CANCEL, 1);
    Command okCommand = new Command(RacerCanvas2.strings[15], Command.OK, 1);

    /* Variáveis para o cronômetro */
    int secondsDigit = 0;
    int tensSecondsDigit = 0;
    int minutesDigit = 0;
    int tenthsDigit = 0;
    int hundredthsDigit = 0;
    int rankDisplay = 0;
    int lapDisplay = 0;
    /** Para evitar de reescrever o placar geral constantemente */
    boolean hudDirty = true;
    /** Escala e deslocamento do mapa reduzido */
    int scale;
    int scaleOffset;
    /** Para indicar o resultado da corrida */
    static Image finishBanner;
    static Image rankingBanner;
    /** Soma dos tempos das voltas completadas pelo jogador */
    long lapTimeSum;
    /** Indica que o último paint terminou */
    boolean frameReady = false;
    /** Opções do menu principal */
    String[] menuItems;
    /** Último comando de botão executado. Vale um dos códigos de ação
     * constantes da classe Canvas.
     */
    int gameAction;
    /**
     * Scratch values for the car collision response.
     */
    int collisionAngle;
    long relativeSpeedX;
    long relativeSpeedY;
    long impactForce;
    /** Momento em que a última mensagem de waypoint foi disparada. */
    long messageTime;
    boolean shortCutFlag = false;
    boolean wrongWayFlag = false;
    boolean finishedFlag = false;
    /**
     * Makes the intro's clearBusy(4) call happen only once.
     */
    boolean countdownDone = false;
    boolean pausedFlag = false;
    /**
     * Used by resetCar, first for the last waypoint reached and then for the next one.
     */
    int tempIndex;

    public RacingCanvas()
    {
        /* Libera memória antes de carregar objetos grandes. */
        System.gc();

        // loadLevel runs before lapTotal is set, and it reads lapTotal from the track file. The
        // value 3 below overwrites it, and lapTimes has exactly three entries, matching the three
        // lap lines on the ranking screen.
        loadLevel();
        System.gc();

        lapTotal = 3;
        lapTimes = new long[lapTotal];
        elapsedTime = 0L;
        gameTime = 0L;

        menuItems = new String[]
        {
            RacerCanvas2.strings[39], RacerCanvas2.strings[5], RacerCanvas2.strings[14], RacerCanvas2.strings[40], RacerCanvas2.strings[9]
        };

        /* Os sprites só serão carregados quando realmente necessário. */
        if (cars[0] == null && carSheet == null)
        {
            // cars is static, so sprites made by an earlier canvas are reused and the sheet is not
            // loaded again for them.
            carSheet = RacerMain.instance.loadImage(3);
        }

        for (int i = 0; i <= 3; i++)
        {
            if (cars[i] == null)
            {
                // Cada carro é desenhado com sua própria cor, usando a linha
                // correspondente da imagem.
                cars[i] = new CarSprite(carSheet);
                // Um quadro para cada direção.
                int frames[] = new int[8];
                for (int j = 0; j < frames.length; j++)
                {
                    // Each car colour uses one row of 8 frames in carSheet, counted from the
                    // bottom: with a 60-pixel-high sheet (4 rows of 15), car 0 uses frames 24..31
                    // and car 3 uses 0..7.
                    frames[j] = j + 8 * (carSheet.getHeight() / 15 - 1 - i);
                }
                cars[i].setFrames(frames);
            }

            // Posicionando os carros:
            cars[i].posY = (startY + i * 2 + 1 << 3) + 4 << 10;
            // Even-indexed cars get a 24-pixel offset and odd ones none, forming two staggered
            // columns. For car 0 with startX = 5: (40 + 24) << 10 = 65536.
            cars[i].posX = (startX << 3) + (1 - i % 2) * 24 << 10;
            // Initial places follow car order, so the player starts 4th until the first ranking
            // pass.
            positions[i] = (i + 1);
            // headingFine is the fine heading, which updateHeadingTo and resetCar also set; the
            // angle is shifted left by 10 bits.
            cars[i].headingFine = 16384L;
            cars[i].velocityX = 0L;
            cars[i].velocityY = 0L;
            cars[i].setSteer(0);
            // A zero-length step places the sprite and its screen coordinates at the start
            // position before the first frame is painted.
            cars[i].updatePhysics(0L);

            // O último carro é o do jogador.
            if (i == 3)
            {
                cars[i].isPlayer = true;
            }

            // Os outros elementos:
            waypointCounts[i] = 0;
            nodeIndexes[i] = 0;
            lapCounts[i] = 0;
        }

        state = STATE_INTRO;
        lapTime = 0L;

        // These images are static. They survive between canvases unless releaseResources or
        // setState cleared them.
        if (spriteSheet == null)
        {
            spriteSheet = RacerMain.instance.loadImage(12);
        }

        if (lightSheet == null)
        {
            lightSheet = RacerMain.instance.loadImage(9);
        }

        // The code passed to onScreenChanged depends on whether music is enabled; with music it is
        // 4, otherwise 1.
        if (musicEnabled)
        {
            RacerMain.instance.onScreenChanged(4);
        }
        else
        {
            RacerMain.instance.onScreenChanged(1);
        }

        System.gc();
        // The game thread starts only after every field used by run() and paint() has been set up.
        gameThread.start();
    }

    /**
     * Lê os dados da pista selecionada: tiles, mapa, waypoints, nodos,
     * posição de largada e número de voltas.
     */
    public final void loadLevel()
    {
        InputStream in = RacerMain.instance.openResource(23);
        DataInputStream din = new DataInputStream(in);

        // Declared outside both try blocks because the second block translates map cells through
        // this list.
        short tileCodes[] = null;

        try
        {
            int size = din.readInt();
            int offset = 0;

            // Pula as entradas das outras pistas
            int off = 2 * RacerCanvas2.selectedItem;
            offset += off;
            din.skip(off);

            // The short is the track's data position counted from the start of the table. For
            // selectedItem 1: 2 bytes are skipped and 2 read, so a value of 20 skips 16 more.
            int pixelsOffset = din.readShort() - (off + 2);
            din.skip(pixelsOffset);

            // offset counts the bytes consumed after the size int, so that skip(size - offset)
            // lands at the end of the first block.
            offset += pixelsOffset + 2;

            // This count is both the number of distinct tiles and the length of the tile-code
            // list. Tile-map cells are later remapped to positions in this list.
            tileCodes = new short[din.readUnsignedByte()];
            offset += 1;

            // 18 x 10 cells of 8 pixels make 144 x 80, the size of the tile sheet created below.
            // Tile k of tileCodes ends up at column k % 18, row k / 18, so at most 180 distinct
            // tiles fit.
            TileMap.tileMap = new short[18][10];
            track.setMapSize(18, 10);
            int column = 0, row = 0;
            for (int i = 0; i < tileCodes.length; i++)
            {
                tileCodes[i] = (short) din.readUnsignedByte();
                // The codes fill the 18-column grid row by row. Note that the array is indexed
                // [x][y].
                TileMap.tileMap[column][row] = tileCodes[i];
                column++;
                if (column >= 18)
                {
                    column = 0;
                    row++;
                }
                offset++;
            }
            // size counts the bytes of the first block after its own int, so this lands on the
            // colour table whatever the offset table held.
            din.skip(size - offset);

            cameraX = 0;
            cameraY = 0;
            TileMap.markDirty();
            // Desenha os tiles usados pela pista no buffer do mapa
            track.paintTiles(null);

            // The old tile sheet is released before creating a new image, so both do not sit in
            // memory at once.
            TileMap.tileSheet = null;

            System.gc();

            Image tileSheet = Image.createImage(144, 80);
            // Copies the rendered map buffer into its own image, which then becomes the tile sheet
            // for the real track.
            tileSheet.getGraphics().drawImage(TileMap.mapBuffer, 0, 0, 0);
            track.setTileSheet(tileSheet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            System.gc();
            // One colour byte per raw tile code. Raw codes index it directly, before they are
            // remapped.
            short colorCount = din.readShort();
            byte color[] = new byte[colorCount];
            for (int i = 0; i < colorCount; i++)
            {
                color[i] = din.readByte();
            }

            din.skipBytes(RacerCanvas2.selectedItem * 4);
            // Second per-track offset table, 4 bytes per entry. The int read here counts from the
            // start of the table, so the entries already read ((selectedItem + 1) * 4) are
            // subtracted.
            din.skipBytes(din.readInt() - (RacerCanvas2.selectedItem + 1) * 4);

            // Signed bytes, so map sides above 127 tiles cannot be stored.
            byte mapWidth = din.readByte();
            byte mapHeight = din.readByte();

            // The map size is set before the array is allocated and filled. The 18x10 size used
            // for the tile sheet is replaced here.
            track.setMapSize(mapWidth, mapHeight);
            TileMap.tileMap = new short[mapWidth][mapHeight];

            // The minimap is 40 pixels square. The scale is 40 * 128 / largest side, in units of
            // 1/128 of a pixel per tile. For a width of 64: 5120 / 64 = 80, and 64 * 80 >> 7 = 40.
            // Centring (scaleOffset) happens only when the height is the larger side.
            if (mapWidth > mapHeight)
            {
                scale = 5120 / mapWidth;
            }
            else
            {
                scale = 5120 / mapHeight;
                // For width 40 and height 64: scale 80, 40 * 80 >> 7 = 25, offset (40 - 25) / 2 =
                // 7. When the width is larger, scaleOffset keeps its previous value.
                scaleOffset = (40 - (mapWidth * scale >> 7)) / 2;
            }

            // The colour of each tile index is looked up through its original code in the colour
            // table; this assumes every code is smaller than colorCount.
            byte tileColors[] = new byte[tileCodes.length];
            for (short t = 0; t < tileCodes.length; t++)
            {
                tileColors[t] = color[tileCodes[t]];
            }

            // Cada célula do mapa guarda o índice do tile e, nos bits
            // superiores, o valor da tabela de cores desse tile.
            for (int y = 0; y < mapHeight; y++)
            {
                for (int x = 0; x < mapWidth; x++)
                {
                    // The file is row by row (y outer, x inner), while the array is indexed
                    // [x][y].
                    short tile = (short) din.readUnsignedByte();
                    // Translates the raw code into its position in tileCodes, ending the search by
                    // jumping k to the end. If the code is missing, tile keeps the raw code.
                    for (short k = 0; k < tileCodes.length; k++)
                    {
                        if (tileCodes[k] == tile)
                        {
                            tile = k;
                            k = (short) tileCodes.length;
                        }
                    }
                    // The tile index takes the low 12 bits and the colour the upper bits. For
                    // example, tile 3 with colour 2 gives 3 + 8192 = 8195.
                    TileMap.tileMap[x][y] = (short) (tile + (tileColors[tile] << 12));
                }
            }

            color = null;
            System.gc();

            // Each waypoint is {x, y, width, height} in tiles. Waypoint 0 is the finish line, and
            // the order in the file is the order of the lap.
            byte wpCount = din.readByte();
            waypoints = new byte[wpCount][4];

            for (int i = 0; i < wpCount; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    waypoints[i][j] = din.readByte();
                }
            }

            // Nodes are {x, y} in tiles. Cars steer toward them in order, wrapping to node 0 after
            // the last.
            byte nodeCount = din.readByte();
            nodes = new byte[nodeCount][2];

            for (int i = 0; i < nodeCount; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    nodes[i][j] = din.readByte();
                }
            }

            // Start corner in tiles, used by the constructor to place the grid. The lapTotal read
            // here is replaced by 3 in the constructor.
            startX = din.readByte();
            startY = din.readByte();
            lapTotal = din.readByte();
            // The stream is closed only when every read succeeds.
            din.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Desenha a pista e os carros, centralizando a câmera no carro do jogador.
     */
    public final void paintTrack(Graphics g)
    {
        // The camera centres on the player car, in pixels, and is clamped so it never shows beyond
        // the map edges. width and height are the map size in pixels.
        cameraX = (int) (cars[3].posX >> 10) - viewWidth / 2;
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        if (cameraX + viewWidth >= track.width)
        {
            // The -1 keeps cameraX + viewWidth below track.width, matching the >= test. On a map
            // narrower than the view this value is negative and overrides the clamp to 0.
            cameraX = track.width - viewWidth - 1;
        }

        cameraY = (int) (cars[3].posY >> 10) - viewHeight / 2;
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        if (cameraY + viewHeight >= track.height)
        {
            cameraY = track.height - viewHeight - 1;
        }

        g.translate(-cameraX, -cameraY);

        track.paintTiles(g);

        /* Renderizando os carros */
        for (int i = cars.length - 1; i >= 0; i--)
        {
            /* Verificando se a janela de visão do jogador coincide com o
             * retângulo de desenho do carro.
             */
            if (cars[i].screenX < cameraX + viewWidth &&
                cars[i].screenY < cameraY + viewHeight &&
                cars[i].screenX + 14 > cameraX &&
                cars[i].screenY + 15 > cameraY)
            {
                // The clip is reset before each car because draw can change it.
                g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                cars[i].draw(g);
            }
        }
        // Must undo the translate above exactly, since paint translates again by viewX, viewY
        // around this call.
        g.translate(cameraX, cameraY);
    }

    /**
     * Desenha os elementos do jogo, como pista, carros, HUD, paineis e menus.
     */
    public final void paint(Graphics g)
    {
        /* Desenha o HUD, a pista e os carros */
        if (state < STATE_MAIN_MENU)
        {
            g.setClip(hudX, hudY, viewWidth, hudHeight);
            if (state < STATE_MAIN_MENU)
            {
                g.translate(hudX, hudY);
                paintHud(g);
                g.translate(-hudX, -hudY);
            }

            /*
             * Como cada painel tem sua própria área de pintura, deverá ser
             * configurado tanto a translação quanto o clip.
             */
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            // After this translation, (0,0) is the top-left corner of the track view. Everything
            // drawn up to the translate back below uses view coordinates.
            g.translate(viewX, viewY);

            paintTrack(g);

            if (state == STATE_RACING)
            {
                /* Mapa reduzido com a posição de cada carro */
                drawSprite(g, 2, viewHeight - 2,
                        Graphics.BOTTOM | Graphics.LEFT, (byte) 13);

                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xA510FF);
                // Minimap dots: screen coordinate times scale >> 10 places each car in the
                // 40-pixel minimap. It is anchored at the bottom left at y = viewHeight - 42,
                // hence the -41. The colour of each dot matches its car index.
                g.fillRect(scaleOffset + 1 + (cars[0].screenX * scale >> 10),
                        viewHeight - 41 + (cars[0].screenY * scale >> 10), 3, 3);
                g.setColor(0xFFAD10);
                g.fillRect(scaleOffset + 1 + (cars[1].screenX * scale >> 10),
                        viewHeight - 41 + (cars[1].screenY * scale >> 10), 3, 3);
                g.setColor(0x63FF10);
                g.fillRect(scaleOffset + 1 + (cars[2].screenX * scale >> 10),
                        viewHeight - 41 + (cars[2].screenY * scale >> 10), 3, 3);
                g.setColor(0xFF0000);
                g.fillRect(scaleOffset + 1 + (cars[3].screenX * scale >> 10),
                        viewHeight - 41 + (cars[3].screenY * scale >> 10), 3, 3);

                // Speed is the magnitude of the velocity, reduced to pixels for the bar.
                // drawSprite limits the bar to 35 pixels.
                speedValue = CarSprite.squareRoot(cars[3].velocityX * cars[3].velocityX
                        + cars[3].velocityY * cars[3].velocityY) / 3800L;

                /* Velocímetro */
                drawSprite(g, viewWidth - 41, viewHeight - 26,
                        Graphics.TOP | Graphics.LEFT, (byte) 5);
                // Drawn at the same origin as the speedometer frame; case 15 adds the 2-pixel
                // inset.
                drawSprite(g, viewWidth - 41, viewHeight - 26,
                        Graphics.TOP | Graphics.LEFT, (byte) 15);

                // Messages last 3 s from messageTime. The short-cut message takes priority over
                // the wrong-way message, and the idle-time warning appears only after 10 s without
                // a new waypoint.
                if (shortCutFlag && (lapTime - messageTime < 3000L))
                {
                    RacerMain.drawText(g, RacerCanvas2.strings[42],
                        viewWidth / 2, viewHeight / 2 - 20, Graphics.HCENTER |
                            Graphics.VCENTER, 0);
                }
                else if (wrongWayFlag && (lapTime - messageTime < 3000L))
                {
                    RacerMain.drawText(g, RacerCanvas2.strings[43],
                        viewWidth / 2, viewHeight / 2 - 20, Graphics.HCENTER |
                            Graphics.VCENTER, 0);
                }
                else if (gameTime - lastCheckTimes[3] > 10000L)
                {
                    RacerMain.drawText(g, RacerCanvas2.strings[49],
                        viewWidth / 2, viewHeight / 2 - 20, Graphics.HCENTER |
                            Graphics.VCENTER, 0);
                    RacerMain.drawText(g, RacerCanvas2.strings[50],
                        viewWidth / 2, viewHeight / 2 - 30, Graphics.HCENTER |
                            Graphics.VCENTER, 0);
                }
            }
            else if (state == STATE_INTRO)
            {
                g.setColor(0xFFFFFF);

                /* Semáforos da largada */
                if (elapsedTime < 2000L)
                {
                    // The lights fall at viewHeight / 4000 pixels per ms. At 2000 ms they reach
                    // viewHeight / 2 - 14, the position held from 2 to 5 s. With viewHeight 108,
                    // at 1000 ms y = 27 - 14 = 13.
                    drawSprite(g, 5, (int) (elapsedTime * viewHeight / 4000L) - 14,
                            Graphics.TOP | Graphics.LEFT, (byte) 9);
                    drawSprite(g, viewWidth - 20,
                            (int) (elapsedTime * viewHeight / 4000L) - 14,
                            Graphics.TOP | Graphics.LEFT, (byte) 9);
                }
                else if (elapsedTime < 5000L)
                {
                    drawSprite(g, 5, viewHeight / 2 - 14,
                            Graphics.TOP | Graphics.LEFT, (byte) 9);
                    drawSprite(g, viewWidth - 20, viewHeight / 2 - 14,
                            Graphics.TOP | Graphics.LEFT, (byte) 9);

                    // One lamp per second, from 2 s to 5 s. drawSprite places lamps 10, 11 and 12
                    // at y + 3, + 14 and + 25 inside the light frame.
                    if (elapsedTime < 3000L)
                    {
                        drawSprite(g, 5, viewHeight / 2 - 14,
                                Graphics.TOP | Graphics.LEFT, (byte) 10);
                        drawSprite(g, viewWidth - 20, viewHeight / 2 - 14,
                                Graphics.TOP | Graphics.LEFT, (byte) 10);
                    }
                    else if (elapsedTime < 4000L)
                    {
                        drawSprite(g, 5, viewHeight / 2 - 14,
                                Graphics.TOP | Graphics.LEFT, (byte) 11);
                        drawSprite(g, viewWidth - 20, viewHeight / 2 - 14,
                                Graphics.TOP | Graphics.LEFT, (byte) 11);
                    }
                    else if (elapsedTime < 5000L)
                    {
                        drawSprite(g, 5, viewHeight / 2 - 14,
                                Graphics.TOP | Graphics.LEFT, (byte) 12);
                        drawSprite(g, viewWidth - 20, viewHeight / 2 - 14,
                                Graphics.TOP | Graphics.LEFT, (byte) 12);
                    }
                }

                /* Seta sobre o carro do jogador */
                drawSprite(g, (int) (cars[3].posX >> 10) - cameraX,
                        (int) (cars[3].posY >> 10) - cameraY - 15 + (int) (elapsedTime / 100L % 5L),
                        Graphics.HCENTER | Graphics.VCENTER, (byte) 17);
            }
            else if (state == STATE_FINISHED)
            {
                g.setClip(0, 0, viewWidth, viewHeight);
                // The banner crosses the view from left to right in 5 s, right-anchored,
                // oscillating vertically by the sine table.
                g.drawImage(finishBanner,
                        (int) (lapTime * (viewWidth + finishBanner.getWidth() + 5) / 5000L),
                        viewHeight / 2 + CarSprite.sinTable[(int) (lapTime / 20L) % 64] / 40,
                        Graphics.VCENTER | Graphics.RIGHT);
            }

            if (rightLabel != null)
            {
                drawSprite(g, viewWidth - 2, viewHeight - 2,
                        Graphics.BOTTOM | Graphics.RIGHT, (byte) 18);
            }

            g.translate(-viewX, -viewY);

            /* Tela de final de corrida */
            if (state == STATE_RANKING)
            {
                // The view translation is already undone, so the ranking uses screen coordinates.
                // With the defaults, viewHeight / 2 + hudHeight / 2 = 54 + 10 = 64, the screen
                // centre.
                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(0xFFFFFF);
                g.drawLine(viewWidth / 2 - 40, viewHeight / 2 + hudHeight / 2 + 40 + 4,
                        viewWidth / 2 + 38, viewHeight / 2 + hudHeight / 2 + 40 + 4);
                g.setColor(0x000000);
                g.drawLine(viewWidth / 2 - 39, viewHeight / 2 + hudHeight / 2 + 40 + 5,
                        viewWidth / 2 + 39, viewHeight / 2 + hudHeight / 2 + 40 + 5);

                drawSprite(g, viewWidth / 2, viewHeight / 2 + hudHeight / 2 - 7,
                        Graphics.BOTTOM | Graphics.HCENTER, (byte) 16);

                RacerMain.drawText(g, RacerCanvas2.strings[34],
                        viewWidth / 2, viewHeight / 2 + hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 1);
                // Exactly three lap lines are drawn from lapTimes[0..2], independent of lapTotal.
                RacerMain.drawText(g, RacerCanvas2.strings[35] + "1  " + formatTime(lapTimes[0]),
                        viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 10 + 4, Graphics.HCENTER | Graphics.VCENTER, 2);
                RacerMain.drawText(g, RacerCanvas2.strings[35] + "2  " + formatTime(lapTimes[1]),
                        viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 20 + 6, Graphics.HCENTER | Graphics.VCENTER, 2);
                RacerMain.drawText(g, RacerCanvas2.strings[35] + "3  " + formatTime(lapTimes[2]),
                        viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 30 + 8, Graphics.HCENTER | Graphics.VCENTER, 2);

                RacerMain.drawText(g, RacerCanvas2.strings[36] + " " + formatTime(lapTimeSum),
                        viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 50 + 2, Graphics.HCENTER | Graphics.VCENTER, 2);

                // The message appears when this race's total equals the best time recorded for the
                // track, which updateRanking has already inserted by the time of the ranking
                // screen.
                if (lapTimeSum == RacerCanvas2.bestTimes[RacerCanvas2.selectedItem][0])
                {
                    RacerMain.drawText(g, RacerCanvas2.strings[48],
                        viewWidth / 2, viewHeight / 2 + hudHeight / 2 - 10 - 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }
        else // Menus internos
        {
            g.setColor(0x50C0F0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (state == STATE_MAIN_MENU)
            {
                // Vertically centres the menu with 10 pixels per item. The highlight assumes 6
                // pixels per character.
                int y = screenHeight / 2 - menuItems.length * 10 / 2;
                for (int i = 0; i < menuItems.length; i++)
                {
                    final int fontHeight = 10;
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(menuItems[i]);
                    boolean selected = false;
                    if (i == selectedIndex)
                    {
                        selected = true;
                        g.setColor(0x4429EE);
                        // An 8-character item gives a 48-pixel highlight, from x 40 to 88 on a
                        // 128-pixel screen.
                        g.setClip(screenWidth / 2 -
                            textBuffer.toString().length() * 6 / 2, y - 1,
                            textBuffer.toString().length() *
                            6, fontHeight + 1);
                        g.fillRect(screenWidth / 2 -
                            textBuffer.toString().length() * 6 / 2, y - 1,
                            textBuffer.toString().length() *
                            6, fontHeight + 1);
                    }

                    RacerMain.drawText(g, textBuffer.toString(),
                        screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, selected ? 1 : 0);

                    y += 10;
                }
            }
            else if (state == STATE_HELP)
            {
                RacerCanvas2.drawList(g, RacerCanvas2.helpLines, selectedIndex, 20, 20);
            }
            else if (state == STATE_CREDITS)
            {
                RacerCanvas2.drawList(g, RacerCanvas2.creditLines, selectedIndex, screenWidth / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
            else if (state == STATE_ASK_QUIT)
            {
                RacerMain.drawText(g, RacerCanvas2.strings[44], screenWidth / 2,
                    screenHeight / 2 - 10 - 1, Graphics.TOP | Graphics.HCENTER, 0);
                RacerMain.drawText(g, RacerCanvas2.strings[45], screenWidth / 2,
                    screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0);
            }
            else if (state == STATE_ASK_EXIT)
            {
                RacerMain.drawText(g, RacerCanvas2.strings[46], screenWidth / 2,
                    screenHeight / 2 - 10 - 1, Graphics.TOP | Graphics.HCENTER, 0);
                RacerMain.drawText(g, RacerCanvas2.strings[47], screenWidth / 2,
                    screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0);
            }

            // The text above leaves the clip on its last glyph.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x276077);
            g.drawLine(0, screenHeight - RacerCanvas2.hudHeight,
                screenWidth, screenHeight - RacerCanvas2.hudHeight);

            /* Popula a barra de comandos */
            if (leftLabel != null)
            {
                RacerMain.drawText(g, leftLabel, 2,
                    screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 1);
            }

            if (rightLabel != null)
            {
                RacerMain.drawText(g, rightLabel, screenWidth - 2,
                    screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 1);
            }
        }

        // Set last, so the run loop resumes only after the whole frame, HUD and view, has been
        // drawn.
        frameReady = true;
    }

    public final void keyPressed(int keyCode)
    {
        // Keys -6, -7 and -5 are the phone's soft keys and centre key, handled apart from
        // getGameAction. -5 and -7 count as FIRE, and -6 has no game action.
        if (keyCode != -6 && keyCode != -7 && keyCode != -5)
        {
            gameAction = getGameAction(keyCode);
            /*
             * Neste jogo, são necessárias duas teclas para as direções
             * ESQUERDA e DIREITA. Para alinhar estas teclas com os valores de
             * ação de jogo, os valores de tecla poderão ser alterados.
             */
            if (keyCode == RacerMain.leftKey || keyCode == RacerMain.leftKey2)
            {
                gameAction = Canvas.LEFT;
            }
            else if (keyCode == RacerMain.rightKey || keyCode == RacerMain.rightKey2)
            {
                gameAction = Canvas.RIGHT;
            }
            else if (keyCode == RacerMain.upKey)
            {
                gameAction = Canvas.UP;
            }
            else if (keyCode == RacerMain.downKey)
            {
                gameAction = Canvas.DOWN;
            }
        }
        else
        {
            gameAction = 0;
            if (keyCode == -5 || keyCode == -7)
            {
                gameAction = Canvas.FIRE;
            }
        }

        /* Tratando ações dependendo do estado do jogo */
        if (state == STATE_RACING)
        {
            /* Tecla * recoloca o carro do jogador na pista */
            if (keyCode == Canvas.KEY_STAR)
            {
                resetCar(3);
                TileMap.markDirty();
            }
            // The right soft key pauses; FIRE alone does nothing while racing.
            if (keyCode == -7)
            {
                this.togglePause();
            }
            /* Verificando a ação do jogador no teclado */
            switch (gameAction)
            {
                // Positive steer is left and negative is right; keyReleased sets it back to 0.
                case Canvas.LEFT:
                    cars[3].setSteer(20);
                    break;
                case Canvas.RIGHT:
                    cars[3].setSteer(-20);
                    break;
                default:
                    break;
            }
        }
        else if (state == STATE_RANKING)
        {
            // Any key stops the loop. Only FIRE or the right soft key leaves, going to
            // STATE_REQ_PICTURE if the player won and to STATE_REQ_MENU otherwise.
            if (keyCode == -7 || gameAction == Canvas.FIRE)
            {
                if (positions[3] == 1)
                {
                    setState(STATE_REQ_PICTURE);
                }
                else
                {
                    setState(STATE_REQ_MENU);
                }
            }
            running = false;
        }
        else if (state == STATE_MAIN_MENU)
        {
            /* Seleção de item do menu; o índice 1 é pulado. */
            if (gameAction == Canvas.FIRE)
            {
                // The menu has 5 items but the cases go from 0 to 5, with case 1 never reached.
                // Item 1 is handled by case 2, and so on.
                switch (selectedIndex >= 1 ? selectedIndex + 1 : selectedIndex)
                {
                    case 0:
                        this.togglePause();
                        break;
                    // This unreachable branch only turns effects off, and turns music off when
                    // there are no effects.
                    case 1:
                        if (musicEnabled)
                        {
                            if (soundEnabled)
                            {
                                soundEnabled = false;
                            }
                            else
                            {
                                musicEnabled = false;
                            }
                        }
                        else
                        {
                            if (soundEnabled)
                            {
                                soundEnabled = false;
                            }
                        }
                        RacerCanvas2.saveRecords();
                        repaint();
                        break;
                    case 2:
                        setState(STATE_HELP);
                        break;
                    case 3:
                        setState(STATE_CREDITS);
                        break;
                    case 4:
                        setState(STATE_ASK_QUIT);
                        break;
                    case 5:
                        setState(STATE_ASK_EXIT);
                        break;
                    default:
                        break;
                }
            }
            else if (gameAction == Canvas.UP)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = menuItems.length - 1;
                }
            }
            else if (gameAction == Canvas.DOWN)
            {
                // UP and DOWN wrap around at both ends of the menu.
                selectedIndex = (selectedIndex + 1) % menuItems.length;
            }
            repaint();
        }
        else if (state == STATE_HELP || state == STATE_CREDITS)
        {
            /*
             * Como a tela possui scroll, o índice da primeira linha desenhada
             * avança até o limite da lista.
             */
            if (keyCode == -6 ||
                    gameAction == Canvas.FIRE)
            {
                setState(STATE_MAIN_MENU);
            }
            else if (gameAction == Canvas.DOWN)
            {
                // Scrolling stops when the first visible line is animValue lines from the end of
                // the list.
                if ((state == STATE_HELP &&
                        selectedIndex < RacerCanvas2.helpLines.length -
                        RacerCanvas2.animValue) ||
                        (state == STATE_CREDITS &&
                        selectedIndex < RacerCanvas2.creditLines.length -
                        RacerCanvas2.animValue))
                {
                    selectedIndex++;
                }
            }
            else if (gameAction == Canvas.UP)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = 0;
                }
            }
            repaint();
        }
        else if (state == STATE_ASK_QUIT)
        {
            // Back returns to the menu; FIRE confirms.
            if (keyCode == -6)
            {
                setState(STATE_MAIN_MENU);
            }
            else if (gameAction == Canvas.FIRE)
            {
                setState(STATE_REQ_MENU);
            }
        }
        else if (state == STATE_ASK_EXIT)
        {
            if (keyCode == -6)
            {
                setState(STATE_MAIN_MENU);
            }
            else if (gameAction == Canvas.FIRE)
            {
                setState(STATE_REQ_EXIT);
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        // Any key release straightens the steering, even for keys that are not direction keys.
        cars[3].setSteer(0);
    }

    public void hideNotify()
    {
        // Leaving the screen pauses the race. In the intro and in the menu, togglePause would have
        // no effect or would resume the game.
        if (state != STATE_INTRO && state != STATE_MAIN_MENU)
        {
            togglePause();
        }
    }

    public void showNotify()
    {
        TileMap.markDirty();
        repaint();
    }

    public final void run()
    {
        long iterationTime;

        // The first step uses 1 ms so the first frame has positions computed.
        long gameDelta = 1L;
        frameStartTime = System.currentTimeMillis();

        /* Realizando uma primeira atualização de posições */
        iterationTime = frameStartTime;
        updateGame(0L);
        repaint();
        TileMap.markDirty();
        /* Thread principal do jogo */
        running = true;

        while (running)
        {
            // Race states are below STATE_MAIN_MENU. Only these advance the simulation.
            if (state < STATE_MAIN_MENU)
            {
                /* Atualização de fps */
                if (System.currentTimeMillis() - frameStartTime > 1000L)
                {
                    // totalTime is moved back by one second per second, alongside the FPS counter.
                    totalTime -= 1000L;
                    lastFrameCounter = frameCounter;
                    frameCounter = 0;
                    frameStartTime = System.currentTimeMillis();
                }

                /* Ajuste do passo */
                if (gameDelta < 75L)
                {
                    updateGame(gameDelta);
                }
                else
                {
                    // Dividimos o tempo em 2 iterações menores
                    updateGame(gameDelta / 2L);
                    updateGame(gameDelta / 2L);
                }

                repaint();
                serviceRepaints();
                // Waits until paint() actually finishes the frame, because serviceRepaints may
                // return before it does on some devices.
                while (!this.frameReady)
                {
                    Thread.yield();
                }
                // paint sets frameReady in every state, including menu paints that nothing waits
                // for. After a menu, the first race frame can therefore pass the wait loop at
                // once.
                frameReady = false;

                /* Se necessário, o jogo "dorme" para que cada quadro dure
                 * pelo menos 40 ms.
                 */
                frameDuration = System.currentTimeMillis() - iterationTime;
                // At least 40 ms per frame caps the race at 25 frames per second.
                if (frameDuration < 40L)
                {
                    try
                    {
                        Thread.sleep(40L - frameDuration);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }

                /* Preparando a próxima iteração */
                long currentTime = System.currentTimeMillis();
                // The +1 guarantees a positive step even when the clock has not advanced.
                gameDelta = (currentTime - iterationTime) + 1L;
                // Limita o passo máximo
                if (gameDelta > 150L)
                {
                    gameDelta = 150L;
                }
                iterationTime = currentTime;
                // Skips the 250 ms menu sleep, so race frames are paced only by the 40 ms rule
                // above.
                continue;
            }
            // In menu states the game does not simulate. It only sleeps 250 ms per iteration, and
            // paints come from the key events.
            try
            {
                Thread.sleep(250L);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Avança a simulação do jogo: colocações, waypoints, nodos, física e
     * colisões dos carros.
     * @param delta o tempo em ms decorrido desde a última execução
     */
    public final void updateGame(long delta)
    {
        if (state != STATE_RACING && state != STATE_FINISHED)
        {
            if (state == STATE_INTRO)
            {
                elapsedTime += delta;
                // Once, after 1.8 s of intro, RacerMain is notified with code 4. The race starts
                // at 5 s.
                if (!countdownDone && elapsedTime > 1800L)
                {
                    countdownDone = true;
                    RacerMain.instance.clearBusy(4);
                }
                if (elapsedTime > 5000L)
                {
                    setState(STATE_RACING);
                }
            }
            else if (state == STATE_RANKING)
            {
                hudDirty = true;
            }
        }
        else
        {
            // The finished state keeps advancing time and physics so the cars keep moving behind
            // the banner.
            elapsedTime += delta;
            totalTime += delta;
            lapTime += delta;
            // gameTime starts only when the player first crosses the start line, that is, on the
            // first lap counted.
            if (lapCounts[3] > 0)
            {
                // gameTime stays at 0 until the player's first crossing. Until then every gameTime
                // - lastCheckTimes difference is 0, so neither the 2.5 s player check nor the 10 s
                // opponent reset can fire.
                gameTime += delta;
            }

            /* Calcula a colocação de cada carro: mais voltas, waypoint mais
             * adiante ou, no mesmo waypoint, menor distância até ele.
             */
            if (state == STATE_RACING)
            {
                for (int i = 0; i <= 3; i++)
                {
                    rankCounter = 1;
                    waypointIndex = waypointCounts[i] % waypoints.length;
                    // Waypoints are in tiles: << 13 = tiles * 8 pixels * 1024 in fixed point. The
                    // square is shifted >> 10 to avoid overflowing before the square root.
                    deltaX = ((waypoints[waypointIndex][0] + waypoints[waypointIndex][2] / 2) << 13) - cars[i].posX;
                    deltaY = ((waypoints[waypointIndex][1] + waypoints[waypointIndex][3] / 2) << 13) - cars[i].posY;
                    distance = CarSprite.squareRoot((deltaX * deltaX >> 10) + (deltaY * deltaY >> 10));
                    for (int j = 0; j <= 3; j++)
                    {
                        if (j != i)
                        {
                            if (lapCounts[i] == lapCounts[j])
                            {
                                otherWaypointIndex = waypointCounts[j] % waypoints.length;

                                if (waypointIndex == otherWaypointIndex)
                                {
                                    deltaX = ((waypoints[otherWaypointIndex][0] + waypoints[otherWaypointIndex][2] / 2) << 13) - cars[j].posX;
                                    deltaY = ((waypoints[otherWaypointIndex][1] + waypoints[otherWaypointIndex][3] / 2) << 13) - cars[j].posY;
                                    otherDistance = CarSprite.squareRoot((deltaX * deltaX >> 10) + (deltaY * deltaY >> 10));

                                    // Equal distances add nothing to either rank, so two cars can
                                    // share a position number.
                                    if (distance > otherDistance)
                                    {
                                        rankCounter++;
                                    }
                                }
                                else if (waypointIndex < otherWaypointIndex && waypointIndex != 0)
                                {
                                    rankCounter++;
                                }
                                else if (waypointIndex > otherWaypointIndex && otherWaypointIndex == 0)
                                {
                                    rankCounter++;
                                }
                            }
                            else if (lapCounts[i] < lapCounts[j])
                            {
                                rankCounter++;
                            }
                        }
                    }

                    positions[i] = rankCounter;
                }
            }

            /* Checagem da chegada de cada carro ao próximo waypoint */
            for (int i = 0; i <= 3; i++)
            {
                // The target is the next waypoint in order, wrapping to 0 after the last.
                int wp = waypointCounts[i] % waypoints.length;
                // A car reaches a waypoint when its 20x20 rectangle around the centre overlaps the
                // waypoint area, with waypoints in tiles converted to pixels (<< 3).
                if ((int) (cars[i].posX >> 10) + 10 > (waypoints[wp][0] << 3) &&
                    (int) (cars[i].posX >> 10) - 10 < ((waypoints[wp][0] + waypoints[wp][2]) << 3) &&
                    (int) (cars[i].posY >> 10) + 10 > (waypoints[wp][1] << 3) &&
                    (int) (cars[i].posY >> 10) - 10 < ((waypoints[wp][1] + waypoints[wp][3]) << 3))
                {
                    /* O waypoint 0 é a linha de chegada */
                    if (waypointCounts[i] % waypoints.length == 0)
                    {
                        // Crossing the line starts a new lap. The time of the finished lap goes in
                        // lapTimes[laps - 2], because the first crossing only starts the first
                        // lap.
                        lapCounts[i]++;

                        if (i == 3)
                        {
                            shortCutFlag = false;
                            wrongWayFlag = false;
                            if (lapCounts[i] > 1)
                            {
                                // The second crossing stores the first lap in lapTimes[0], and the
                                // fourth crossing stores the third lap in lapTimes[2].
                                lapTimes[lapCounts[i] - 2] = lapTime;
                            }
                            lapTime = 0L;

                            // lapTimeSum is the sum of the completed laps. Laps not yet run count
                            // as 0.
                            lapTimeSum = 0L;
                            for (int l = 0; l < lapTotal; l++)
                            {
                                lapTimeSum += lapTimes[l];
                            }
                            // The race ends when the player starts lap lapTotal + 1. The state
                            // check stops the transition from firing again during STATE_FINISHED.
                            if (lapCounts[3] > lapTotal && state == STATE_RACING)
                            {
                                setState(STATE_FINISHED);
                            }
                        }
                    }

                    // waypointCounts counts every waypoint ever reached, never reset within the
                    // race. Modulo the waypoint count, it gives the current target.
                    waypointCounts[i]++;
                    // Recorded in gameTime, the base for the 2.5 s and 10 s checks.
                    lastCheckTimes[i] = gameTime;

                    /* Ajusta a velocidade dos adversários conforme a posição
                     * em relação ao jogador.
                     */
                    if (i < 3)
                    {
                        // Catch-up: an opponent ahead of the player slows down, more so for higher
                        // indexes; one more than a place behind speeds up. 1024 is the neutral
                        // value.
                        if (positions[i] < positions[3])
                        {
                            // Ahead of the player, car 0 runs at 970 and car 2 at 910.
                            cars[i].throttleScale = 970l - (i * 30l);
                        }
                        else if (positions[i] > positions[3] + 1)
                        {
                            // More than one place behind, car 0 runs at 1050 and car 2 at 1110.
                            cars[i].throttleScale = 1050l + (i * 30l);
                        }
                        else
                        {
                            cars[i].throttleScale = 1024L;
                        }
                    }
                }
            }

            /* Se o jogador ficou mais de 2,5 s sem alcançar o próximo
             * waypoint, verifica se ele está sobre um waypoint mais adiante.
             */
            if (gameTime - lastCheckTimes[3] > 2500L)
            {
                // It checks waypoints beyond the next one, up to length - 3 ahead. A waypoint more
                // than half the lap ahead means the car runs the wrong way, so wrongWayFlag is set;
                // otherwise it has cut the course and is put back on the previous waypoint.
                for (int i = waypointCounts[3] + 1; i <= (waypointCounts[3] +
                        waypoints.length - 3); i++)
                {
                    int wp = i % waypoints.length;
                    if ((int) (cars[3].posX >> 10) + 10 > (waypoints[wp][0] << 3) &&
                        (int) (cars[3].posX >> 10) - 10 < ((waypoints[wp][0] + waypoints[wp][2]) << 3) &&
                        (int) (cars[3].posY >> 10) + 10 > (waypoints[wp][1] << 3) &&
                        (int) (cars[3].posY >> 10) - 10 < ((waypoints[wp][1] + waypoints[wp][3]) << 3))
                    {
                        // messageTime is measured in lapTime, which restarts at 0 on each
                        // crossing, so the 3 s message window is relative to the current lap.
                        messageTime = lapTime;
                        if (i - waypointCounts[3] > waypoints.length / 2)
                        {
                            wrongWayFlag = true;
                        }
                        else
                        {
                            resetCar(3);
                            TileMap.markDirty();
                            shortCutFlag = true;
                        }
                    }
                }
            }

            for (int i = 0; i <= 3; i++)
            {
                /* Reposiciona o adversário que ficou mais de 10 segundos sem
                 * alcançar um waypoint.
                 */
                if (i != 3 && gameTime - lastCheckTimes[i] > 10000L)
                {
                    resetCar(i);
                }

                /* Avança para o próximo nodo quando o atual é atingido. Isto é
                 * importante para a atualização da direção dos carros.
                 */
                if ((int) (cars[i].posX >> 10) >
                        ((nodes[nodeIndexes[i]][0] - 3) << 3) &&
                        (int) (cars[i].posX >> 10) <
                        ((nodes[nodeIndexes[i]][0] + 3) << 3) &&
                        (int) (cars[i].posY >> 10) >
                        ((nodes[nodeIndexes[i]][1] - 3) << 3) &&
                        (int) (cars[i].posY >> 10) <
                        ((nodes[nodeIndexes[i]][1] + 3) << 3))
                {
                    nodeIndexes[i] = (nodeIndexes[i] + 1) % nodes.length;
                }

                // Only opponents are steered automatically. After the finish the player's car is
                // also driven along the nodes, and nodeIndexes[3] is reset to 0 in setState.
                if (i < 3 || state == STATE_FINISHED)
                {
                    cars[i].updateHeadingTo(nodes[nodeIndexes[i]][0],
                            nodes[nodeIndexes[i]][1]);
                }

                cars[i].updatePhysics(delta);

                /* Colisões entre os carros. */
                for (int j = i + 1; j <= 3; j++)
                {
                    if (cars[i].collidesWith(cars[j]))
                    {
                        // The test repeats the collidesWith of the enclosing if; the effect is the
                        // same.
                        if (cars[i].collidesWith(cars[j]))
                        {
                            if (i == 3 || j == 3)
                            {
                                RacerMain.updateTimer();
                            }

                            collisionAngle = cars[i].angleTo(cars[j].posX,
                                    cars[j].posY);

                            relativeSpeedX = Math.abs((cars[i].velocityX - cars[j].velocityX));
                            relativeSpeedY = Math.abs((cars[i].velocityY - cars[j].velocityY));

                            impactForce = CarSprite.squareRoot(relativeSpeedX * relativeSpeedX +
                                            relativeSpeedY * relativeSpeedY);
                            // A minimum impact force makes sure stationary cars that touch are
                            // still pushed apart.
                            if (impactForce < 100000L)
                            {
                                impactForce = 100000L;
                            }
                            // The push is along the angle between the cars, proportional to delta
                            // and the impact force: (delta * table * force >> 14) / 7. The two
                            // cars receive equal and opposite pushes.
                            cars[i].velocityX -= ((delta * CarSprite.cosTable[collisionAngle]
                                * impactForce) >> 14) / 7L;
                            cars[i].velocityY += ((delta * CarSprite.sinTable[collisionAngle]
                                * impactForce) >> 14) / 7L;
                            cars[j].velocityX += ((delta * CarSprite.cosTable[collisionAngle]
                                * impactForce) >> 14) / 7L;
                            cars[j].velocityY -= ((delta * CarSprite.sinTable[collisionAngle]
                                * impactForce) >> 14) / 7L;
                        }
                    }
                }
            }
            // lapTime was reset to 0 at the crossing that set STATE_FINISHED. The finish banner
            // therefore gets exactly 5 s, the same span its x formula in paint sweeps across.
            if (state == STATE_FINISHED && lapTime > 5000L)
            {
                setState(STATE_RANKING);
            }
        }
    }

    /**
     * Recoloca o carro no centro do último waypoint alcançado, apontado para o
     * nodo seguinte ao mais próximo.
     */
    void resetCar(int i)
    {
        // justReset is set at the end of this method. While it stays set, further reset requests
        // for that car are ignored, including the * key.
        if (cars[i].justReset)
        {
            return;
        }

        // The last waypoint reached is waypointCounts - 1. Adding length avoids a negative index
        // when waypointCounts is 0.
        tempIndex = (waypointCounts[i] - 1 + waypoints.length) % waypoints.length;
        // Shifts bind looser than +, so this is (x + w/2) << 13, the waypoint centre in fixed
        // point. For waypoint {10, 4, 4, 2}: 12 << 13 = 98304, that is 96 pixels.
        cars[i].posX = waypoints[tempIndex][0] + waypoints[tempIndex][2] / 2 << 13;
        cars[i].posY = waypoints[tempIndex][1] + waypoints[tempIndex][3] / 2 << 13;
        // From here on tempIndex holds the next waypoint to reach, not the one the car was placed
        // on.
        tempIndex = waypointCounts[i] % waypoints.length;

        long bestDistance = 0L;
        long nodeDistance = 1L;
        int nearest = 0;

        // Manhattan distance in tiles. The loop stops early when a node exactly on the car is
        // found. A distance of 0 is never kept as best, because bestDistance == 0 means "none
        // yet".
        for (int j = 0; j < nodes.length && nodeDistance != 0L; j++)
        {
            nodeDistance = Math.abs(nodes[j][0] - (cars[i].posX >> 13))
                + Math.abs(nodes[j][1] - (cars[i].posY >> 13));

            if (bestDistance == 0L || nodeDistance < bestDistance)
            {
                bestDistance = nodeDistance;
                nearest = j;
            }
        }
        // The car aims at the node after the nearest, wrapping around. With 12 nodes and nearest
        // 11, the target is node 0.
        nearest++;
        int next = nearest % nodes.length;
        // angleTo gives an index for the sin and cos tables. The << 10 turns it into the fine
        // heading, the same scale as the 16384 set in the constructor.
        cars[i].headingFine = cars[i].angleTo(nodes[next][0] << 13,
                nodes[next][1] << 13) << 10;

        // When the next waypoint is number 5, the car is moved 24 pixels (24576 = 24 << 10) to the
        // right.
        if (tempIndex == 5)
        {
            cars[i].posX += 24576L;
        }
        cars[i].velocityX = 0L;
        cars[i].velocityY = 0L;
        // Restarting the car's check time also restarts the 2.5 s and 10 s timeouts that would
        // otherwise reset it again at once.
        lastCheckTimes[i] = gameTime;
        cars[i].resetTime = gameTime;
        cars[i].trailValid = false;
        cars[i].justReset = true;
    }

    /** Pausa ou retoma o jogo, mudando o estado do jogo e os comandos.
     */
    void togglePause()
    {
        // Pausing only happens while racing; from other race states it only marks the HUD for
        // repainting. Resuming returns to the saved state and swaps the OK command for the menu
        // command.
        if (state != STATE_MAIN_MENU)
        {
            if (state == STATE_RACING)
            {
                RacerMain.instance.onPause();
                previousState = state;
                setState(STATE_MAIN_MENU);
            }
            hudDirty = true;
        }
        else
        {
            if (previousState == STATE_RACING)
            {
                RacerMain.instance.onResume();
            }
            removeCommand(okCommand);
            addCommand(menuCommand);
            // The saved state is restored by plain assignment rather than setState, so the
            // STATE_RACING entry actions (clearBusy(1), dropping lightSheet, resetting labels) do
            // not run again on resume.
            state = previousState;
        }
    }

    /**
     * Commands are not added to the platform command bar: their labels are stored and drawn by
     * paint itself. CANCEL goes on the left and OK on the right.
     */
    public void addCommand(Command cmd)
    {
        // Other command types are ignored and show no label.
        switch (cmd.getCommandType())
        {
            case Command.CANCEL:
                leftLabel = cmd.getLabel();
                break;
            case Command.OK:
                rightLabel = cmd.getLabel();
                break;
            default:
                break;
        }
    }

    public void removeCommand(Command cmd)
    {
        switch (cmd.getCommandType())
        {
            case Command.CANCEL:
                leftLabel = null;
                break;
            case Command.OK:
                rightLabel = null;
                break;
            default:
                break;
        }
    }

    /**
     * Altera o estado do jogo.
     * <br/>Este método também troca os comandos da barra inferior para os
     * do estado escolhido.
     * @param state O novo estado.
     */
    public final void setState(int state)
    {
        // Every state change clears all three labels first, so each state sets only its own.
        removeCommand(okCommand);
        removeCommand(backCommand);
        removeCommand(menuCommand);

        System.gc();

        switch (state)
        {
            case STATE_RACING:
                addCommand(menuCommand);
                RacerMain.instance.clearBusy(1);
                // The lights are drawn only in the intro, so their image is released when the race
                // starts.
                lightSheet = null;
                break;

            case STATE_FINISHED:
                // Winning a track sets its entry in unlocked; positions here come from the tick
                // that set this state.
                if (positions[3] == 1)
                {
                    RacerCanvas2.unlocked[RacerCanvas2.selectedItem] = true;
                }
                removeCommand(menuCommand);
                nodeIndexes[3] = 0;
                RacerMain.instance.resetBusy();
                RacerMain.instance.clearBusy(2);
                try
                {
                    // The minimap is drawn only while racing, so its image is dropped before the
                    // finish banner is loaded.
                    trackMaps = null;
                    // The finish banner is loaded only when the race ends, to keep it out of
                    // memory during the race. If loading fails, the banner stays null.
                    finishBanner = Image.createImage("/finish.png");
                    break;
                }
                catch (IOException e1)
                {
                    break;
                }

            case STATE_REQ_MENU:
                try
                {
                    // Exceptions are swallowed so the switch to screen 1 happens even if releasing
                    // fails.
                    releaseResources();
                    RacerMain.instance.resetBusy();
                }
                catch (Exception ex)
                {
                    /* Ignorar */
                }
                RacerMain.instance.setScreen(1);
                break;

            // Besides the common resources, this also frees the back buffer and the map buffers
            // before switching to screen 2.
            case STATE_REQ_PICTURE:
                releaseResources();
                RacerCanvas2.backBuffer = null;
                TileMap.mapBuffer = null;
                TileMap.bufferGraphics = null;
                RacerCanvas2.fromRace = true;
                RacerMain.instance.setScreen(2);
                break;

            // The ranking is updated and saved before the thread is stopped; this case assigns the
            // state itself before repaint, and the code after the switch assigns it again.
            case STATE_RANKING:
                updateRanking();
                RacerCanvas2.saveRecords();

                /* Finalizando a thread principal */
                running = false;
                // The finish banner is needed only in STATE_FINISHED.
                finishBanner = null;
                try
                {
                    rankingBanner = Image.createImage("/ranking.png");
                }
                catch (IOException e2)
                {
                    /* Ignorar */
                }
                this.state = state;
                repaint();
                break;

            // The code after the switch still runs if exitApp returns.
            case STATE_REQ_EXIT:
                RacerMain.exitApp();
                break;

            case STATE_MAIN_MENU:
                // Menu, help and credits all open at the first item or the top line.
                selectedIndex = 0;
                addCommand(okCommand);
                break;

            case STATE_HELP:
                selectedIndex = 0;
                addCommand(backCommand);
                break;

            case STATE_CREDITS:
                selectedIndex = 0;
                addCommand(backCommand);
                break;

            // Both questions need both labels: back on the left, OK on the right.
            case STATE_ASK_QUIT:
                addCommand(backCommand);
                addCommand(okCommand);
                break;

            case STATE_ASK_EXIT:
                addCommand(backCommand);
                addCommand(okCommand);
                break;

            default:
                break;
        }

        // REQ states are stored too, even though the screen has already been switched.
        this.state = state;
        repaint();
    }

    /**
     * Stops the loop and releases the images and track data, all static or shared. After this, the
     * canvas cannot paint the race again without loadLevel.
     */
    void releaseResources()
    {
        /* Finalizando a thread principal */
        running = false;
        // cars and positions are kept, since the constructor reuses existing sprites.
        TileMap.tileSheet = null;
        spriteSheet = null;
        lightSheet = null;
        carSheet = null;
        finishBanner = null;
        rankingBanner = null;
        trackMaps = null;
        waypoints = null;
        nodes = null;
        TileMap.tileMap = null;

        System.gc();
    }

    /**
     * Atualiza a tabela de recordes da pista atual, inserindo o tempo da
     * corrida na posição correta.
     */
    void updateRanking()
    {
        int newRank = -1;

        /* Procurando a melhor posição que o tempo alcança na tabela */
        for (int i = RacerCanvas2.bestTimes[0].length - 1; i >= 0; i--)
        {
            if (lapTimeSum < RacerCanvas2.bestTimes[RacerCanvas2.selectedItem][i])
            {
                // For a table {50000, 60000, 70000} and a sum of 55000, newRank ends as 1.
                newRank = i;
            }
        }

        /* Houve colocação no ranking? */
        if (newRank == -1)
        {
            return;
        }

        /* Desloca os tempos seguintes uma posição para baixo. */
        long storeTime = lapTimeSum;
        long tempTime;
        // The last entry falls off. The example above becomes {50000, 55000, 60000}.
        for (int i = newRank; i < RacerCanvas2.bestTimes[0].length; i++)
        {
            tempTime = RacerCanvas2.bestTimes[RacerCanvas2.selectedItem][i];
            RacerCanvas2.bestTimes[RacerCanvas2.selectedItem][i] = storeTime;
            storeTime = tempTime;
        }
    }

    /**
     * Pinta na tela um recorte de uma das imagens de interface, dadas as
     * posições x, y, a âncora e o índice do recorte.
     *
     * @param g        O Graphics de desenho.
     * @param x        Posição horizontal.
     * @param y        Posição vertical.
     * @param anchor   Âncora, com as constantes de Graphics.
     * @param tile     Índice do recorte.
     */
    public static final void drawSprite(Graphics g, int x, int y,
            int anchor, byte tile)
    {
        /* Posição do recorte na imagem e seu tamanho */
        int sourceX = 0;
        int sourceY = 0;
        int tileWidth = 0;
        int tileHeight = 0;
        Image image = null;

        // Each tile index maps to a fixed rectangle (x, y, width, height) in one of the images.
        // Indexes not listed leave the image null and the size 0.
        switch (tile)
        {
            case 1:
                tileHeight = 8;
                tileWidth = 5;
                sourceX = 5;
                sourceY = 30;
                image = RacerCanvas2.arrowImage;
                break;

            case 2:
                tileHeight = 8;
                tileWidth = 5;
                sourceX = 0;
                sourceY = 30;
                image = RacerCanvas2.arrowImage;
                break;

            case 3:
                tileHeight = 15;
                tileWidth = 19;
                sourceX = 0;
                sourceY = 0;
                image = RacerCanvas2.arrowImage;
                break;

            case 4:
                tileHeight = 15;
                tileWidth = 19;
                sourceX = 0;
                sourceY = 15;
                image = RacerCanvas2.arrowImage;
                break;

            case 5:
                tileHeight = 14;
                tileWidth = 39;
                sourceX = 0;
                sourceY = 0;
                image = spriteSheet;
                break;

            case 6:
                tileHeight = 6;
                tileWidth = 26;
                sourceX = 0;
                sourceY = 14;
                image = spriteSheet;
                break;

            case 7:
                tileHeight = 6;
                tileWidth = 11;
                sourceX = 0;
                sourceY = 20;
                image = spriteSheet;
                break;

            case 8:
                tileHeight = 6;
                tileWidth = 16;
                sourceX = 11;
                sourceY = 20;
                image = spriteSheet;
                break;

            case 9:
                tileWidth = 15;
                tileHeight = 38;
                sourceX = 0;
                sourceY = 0;
                image = lightSheet;
                // Recorta a parte acima da tela
                if (y < 0)
                {
                    tileHeight += y;
                    sourceY -= y;
                    y = 0;
                    if (tileHeight <= 0)
                    {
                        return;
                    }
                }
                break;

            case 10:
                tileWidth = 8;
                tileHeight = 8;
                sourceX = 15;
                sourceY = 0;
                image = lightSheet;
                x += 4;
                y += 3;
                break;

            case 11:
                tileWidth = 8;
                tileHeight = 8;
                sourceX = 15;
                sourceY = 8;
                image = lightSheet;
                x += 4;
                y += 14;
                break;

            case 12:
                tileWidth = 8;
                tileHeight = 8;
                sourceX = 15;
                sourceY = 16;
                image = lightSheet;
                x += 4;
                y += 25;
                break;

            case 13:
                tileWidth = 40;
                tileHeight = 40;
                // trackMaps holds one 40-pixel minimap per track, side by side.
                sourceX = 40 * RacerCanvas2.selectedItem;
                sourceY = 0;
                image = trackMaps;
                break;

            case 14:
                tileWidth = 32;
                tileHeight = 32;
                sourceX = 32 * RacerCanvas2.selectedItem;
                sourceY = 0;
                image = RacerCanvas2.trackPictures;
                break;

            case 15:
                // Barra de velocidade
                tileHeight = 10;
                tileWidth = (int) speedValue;
                if (tileWidth > 35)
                {
                    tileWidth = 35;
                }
                sourceX = 2;
                sourceY = 26;
                y += 2;
                x += 2;
                image = spriteSheet;
                break;

            case 16:
                tileWidth = 51;
                tileHeight = 51;
                // In last place (4) only 20 pixels of the banner are used, raised by 12.
                if (positions[3] == 4)
                {
                    tileHeight = 20;
                    y -= 12;
                }
                sourceX = 0;
                // One 51-pixel row per place: 2nd place reads from y 51. 4th place reads from 153
                // but only 20 rows.
                sourceY = (positions[3] - 1) * 51;
                image = rankingBanner;
                break;

            case 17:
                tileHeight = 7;
                tileWidth = 11;
                sourceX = 27;
                sourceY = 14;
                image = spriteSheet;
                break;

            case 18:
                tileHeight = 5;
                tileWidth = 10;
                sourceX = 28;
                sourceY = 21;
                image = spriteSheet;
                break;

            case 19:
                tileWidth = 108;
                tileHeight = 34;
                sourceX = 0;
                sourceY = 100;
                image = RacerCanvas2.spareImage;
                break;

            case 20:
                tileWidth = 38;
                tileHeight = 56;
                sourceX = 0;
                sourceY = 44;
                image = RacerCanvas2.spareImage;
                break;

            case 21:
                tileWidth = 29;
                tileHeight = 79;
                sourceX = 79;
                sourceY = 21;
                image = RacerCanvas2.spareImage;
                break;

            case 22:
                tileWidth = 36;
                tileHeight = 61;
                sourceX = 44;
                sourceY = 39;
                image = RacerCanvas2.spareImage;
                break;

            case 23:
                tileWidth = 44;
                tileHeight = 44;
                sourceX = 0;
                sourceY = 0;
                image = RacerCanvas2.spareImage;
                break;

            default:
                break;
        }

        // Applies the anchor by hand, because drawImage is called with anchor 0 over the whole
        // image, and the clip alone cuts out the frame.
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= tileHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= tileHeight / 2;
        }

        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= tileWidth / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= tileWidth;
        }

        // setClip replaces the caller's clip rather than narrowing it. Callers that need a clip
        // afterwards set it again, as paintTrack does for every car.
        g.setClip(x, y, tileWidth, tileHeight);
        // In MIDP anchor 0 is taken as TOP | LEFT. The whole image is offset so the chosen
        // rectangle lands at (x, y), and the clip hides the rest.
        g.drawImage(image, x - sourceX, y - sourceY, 0);
    }

    /**
     * Formata o tempo em milisegundos em uma string.
     * @param millis Tempo em milisegundos.
     * @return String com a formatação adequada.
     */
    static String formatTime(long millis)
    {
        /* Limpando o último tempo calculado */
        textBuffer.delete(0, textBuffer.length());

        // Minutes are not wrapped, so 10 minutes or more gives more digits. For 83456 ms the
        // result is 1'23"45.
        textBuffer.append(millis / 60000l);
        textBuffer.append('\'');
        textBuffer.append((millis / 10000l) % 6);
        textBuffer.append((millis / 1000l) % 10);
        textBuffer.append('"');
        textBuffer.append((millis / 100l) % 10);
        textBuffer.append((millis / 10l) % 10);

        return textBuffer.toString();
    }

    /**
     * Desenha os elementos de interface.
     * @param g Objeto para o desenho.
     */
    void paintHud(Graphics g)
    {
        /* Mostra a soma das voltas completadas por 2,5 s após cada volta;
         * fora disso, durante a corrida, mostra o tempo total.
         */
        displayTime = lapTimeSum;

        // Shows the sum of laps for 2.5 s after each line crossing. Otherwise it shows the running
        // total; before the first full lap it always shows the total.
        if ((lapCounts[3] <= 1 ||
                gameTime - displayTime > 2500L)
                && state == STATE_RACING)
        {
            displayTime = gameTime;
        }

        /* Área superior da tela */
        if (hudDirty || state != STATE_RACING)
        {
            g.setClip(0, 0, viewWidth, hudHeight);
            g.setColor(0x50C0F0);
            g.fillRect(0, 0, viewWidth, hudHeight);

            g.setColor(0x276077);
            // The divider goes at the HUD edge that faces the track view.
            if (hudY < viewY)
            {
                g.drawLine(0, hudHeight - 1, viewWidth, hudHeight - 1);
            }
            else
            {
                g.drawLine(0, 0, viewWidth, 0);
            }

            /* Indicador da volta atual */
            drawSprite(g, 3, 1, Graphics.LEFT | Graphics.TOP, (byte) 7);

            textBuffer.delete(0, textBuffer.length());
            // After the finish lapCounts[3] exceeds lapTotal, so the lap shows as 3/3 instead of
            // 4/3.
            if (lapCounts[3] <= lapTotal)
            {
                textBuffer.append(lapCounts[3]);
            }
            else
            {
                textBuffer.append(lapTotal);
            }
            textBuffer.append('/');
            textBuffer.append(lapTotal);
            RacerMain.drawText(g, textBuffer.toString(), 3, 8,
                        Graphics.LEFT | Graphics.TOP, 0);

            /* Indicador do tempo */
            drawSprite(g, viewWidth / 2 - 18 - 3, 1, Graphics.LEFT | Graphics.TOP, (byte) 8);

            RacerMain.drawText(g, formatTime(displayTime),
                    viewWidth / 2 - 18 - 3, 8,
                        Graphics.LEFT | Graphics.TOP, 2);

            /* Indicador da posição do piloto */
            drawSprite(g, viewWidth - 30, 1, Graphics.LEFT | Graphics.TOP, (byte) 6);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(positions[3]);
            textBuffer.append('/');
            textBuffer.append(MAX_PLAYERS);
            RacerMain.drawText(g, textBuffer.toString(),
                    viewWidth - 30, 8,
                        Graphics.LEFT | Graphics.TOP, 0);

            hudDirty = false;
        }

        g.setColor(0x50C0F0);
        // Only the first digit cell is erased, so the lap number is assumed to be one digit.
        if (lapDisplay != lapCounts[3])
        {
            lapDisplay = lapCounts[3];
            g.setClip(3, 8, 6, 10);
            g.fillRect(3, 8, 6, 10);
            textBuffer.delete(0, textBuffer.length());
            if (lapCounts[3] <= lapTotal)
            {
                textBuffer.append(lapCounts[3]);
            }
            else
            {
                textBuffer.append(lapTotal);
            }

            RacerMain.drawText(g, textBuffer.toString(),
                    3, 8,
                        Graphics.LEFT | Graphics.TOP, 0);
        }

        if (rankDisplay != positions[3])
        {
            rankDisplay = positions[3];
            g.setClip(viewWidth - 30, 8, 6, 10);
            g.fillRect(viewWidth - 30, 8, 6, 10);

            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(positions[3]);
            RacerMain.drawText(g, textBuffer.toString(),
                    viewWidth - 30, 8,
                        Graphics.LEFT | Graphics.TOP, 0);
        }

        /* Cronômetro: só os dígitos que mudaram são apagados e redesenhados;
         * os demais ficam como espaço.
         */
        textBuffer.delete(0, textBuffer.length());
        // Each digit occupies a 6-pixel cell, with the separators at fixed positions. Changed
        // digits are erased and redrawn, and the unchanged ones are written as spaces, so they
        // stay on screen.
        if (minutesDigit != (displayTime / 60000l) % 10)
        {
            minutesDigit = (int) (displayTime / 60000l) % 10;

            g.setClip(viewWidth / 2 - 18 - 3, 8, 6, 10);
            g.fillRect(viewWidth / 2 - 18 - 3, 8, 6, 10);
            textBuffer.append(minutesDigit);
        }
        else
        {
            textBuffer.append(' ');
        }
        textBuffer.append(' ');
        if (tensSecondsDigit != (displayTime / 10000l) % 6)
        {
            tensSecondsDigit = (int) (displayTime / 10000l) % 6;

            g.setClip(viewWidth / 2 - 18 - 3 + 12, 8, 6, 10);
            g.fillRect(viewWidth / 2 - 18 - 3 + 12, 8, 6, 10);
            textBuffer.append(tensSecondsDigit);
        }
        else
        {
            textBuffer.append(' ');
        }
        if (secondsDigit != (displayTime / 1000l) % 10)
        {
            secondsDigit = (int) (displayTime / 1000l) % 10;

            g.setClip(viewWidth / 2 - 18 - 3 + 18, 8, 6, 10);
            g.fillRect(viewWidth / 2 - 18 - 3 + 18, 8, 6, 10);
            textBuffer.append(secondsDigit);
        }
        else
        {
            textBuffer.append(' ');
        }
        textBuffer.append(' ');
        if (tenthsDigit != (displayTime / 100l) % 10)
        {
            tenthsDigit = (int) (displayTime / 100l) % 10;

            g.setClip(viewWidth / 2 - 18 - 3 + 30, 8, 6, 10);
            g.fillRect(viewWidth / 2 - 18 - 3 + 30, 8, 6, 10);
            textBuffer.append(tenthsDigit);
        }
        else
        {
            textBuffer.append(' ');
        }
        if (hundredthsDigit != (displayTime / 10l) % 10)
        {
            hundredthsDigit = (int) (displayTime / 10l) % 10;

            g.setClip(viewWidth / 2 - 18 - 3 + 36, 8, 6, 10);
            g.fillRect(viewWidth / 2 - 18 - 3 + 36, 8, 6, 10);
            textBuffer.append(hundredthsDigit);
        }
        else
        {
            textBuffer.append(' ');
        }

        RacerMain.drawText(g, textBuffer.toString(),
                 viewWidth / 2 - 18 - 3, 8,
                        Graphics.LEFT | Graphics.TOP, 2);
    }
}
