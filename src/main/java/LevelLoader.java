/*
 * Loads a level and its art, then draws the world each frame. loadImages fills the shared sprite
 * cache, and loadTileInfo and loadSpriteData read the tile and sprite tables. loadLevel then reads
 * a stage file into tileMap and spawns actors into five typed pools through addActor. renderWorld
 * draws a gradient backdrop with a scrolling strip layer from terrainTable, then the visible
 * 20-pixel tiles. The loaders must run before renderWorld, because the drawing code reads
 * tileInfo, columnCount and the images they store in GameScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelLoader {
  /**
   * One tile id per byte, row-major, columnCount entries per row; zero or negative ids are empty
   * and are not drawn.
   */
  public static byte[] tileMap;

  /**
   * Level size in pixels, read from the stage file header.
   */
  public static short levelWidth, levelHeight;

  /**
   * Byte length of tileMap, taken from the header rather than from width times height.
   */
  public static short mapDataSize;

  /**
   * Tiles per map row, levelWidth / 20; every index and pixel conversion below divides by it.
   */
  public static short columnCount;

  /**
   * Three bytes per tile id, at (id - 1) * 3: flags, then the row and column of its 20x20 cell in
   * the tile sheet.
   */
  public static byte[] tileInfo;

  // Background palettes per theme: sky start in percent of the screen height, then RGB gradients.
  // The dark variants hold a single full-screen gradient.
  private static int[] theme1Colors = { 0, 102, 204, 204, 255, 255, 153, 80, 153, 204, 51, 153, 204, 153 };

  /**
   * Dark palettes use only indices 1..6; drawBackground never reads index 0 for them.
   */
  private static int[] theme1DarkColors = { 0, 51, 51, 51, 51, 0, 0 };

  private static int[] theme2Colors = { 0, 102, 204, 255, 204, 255, 255, 80, 153, 255, 255, 102, 153, 204 };

  private static int[] theme2DarkColors = { 0, 51, 51, 51, 0, 51, 51 };

  private static int[] theme3Colors = { 0, 51, 153, 204, 102, 255, 204, 80, 204, 204, 153, 153, 204, 153 };

  private static int[] theme3DarkColors = { 0, 51, 51, 51, 51, 51, 0 };

  /**
   * Palette picked by the last drawBackground call; a stage outside 1..17 keeps the previous one.
   */
  private static int[] currentPalette;

  /**
   * One entry per background strip, selecting which stripWidth-wide slice of GameScreen.spareImage
   * to draw; the table length also sets the initial scrollX.
   */
  private static byte[] terrainTable = { 0, 1, 0, 2, 0, 0, 2, 1, 0, 0, 1, 2, 0, 1, 0, 2, 1, 2, 1, 0, 1, 2, 1, 0, 2, 0, 1, 2, 1, 0, 1, 0, 0, 2, 1, 2, 1, 1, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0, 0,
      1, 2, 1, 0, 0, 1, 2, 1, 0, 1, 1, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0, 0, 1, 2, 1, 0 };

  /**
   * Band thickness in pixels passed to fillGradient; any value above zero overrides its automatic
   * band size.
   */
  public static int gradientStep = 3;

  /**
   * Each typeN array has a fixed capacity set in loadLevel, and the matching count is how many
   * leading slots hold an Actor; addActor and findActor only look below the count.
   */
  public static Actor[] type1Actors;

  public static short type1Count = 0;

  public static Actor[] type2Actors;

  public static short type2Count = 0;

  public static Actor[] type3Actors;

  public static short type3Count = 0;

  public static Actor[] type4Actors;

  public static short type4Count = 0;

  public static Actor[] type5Actors;

  public static short type5Count = 0;

  /**
   * Subset of type2Actors with sprite kinds 16..19, rebuilt at the end of loadLevel.
   */
  public static Actor[] turretActors = null;

  public static short turretCount = 0;

  public static Actor bossActor = null;

  /**
   * Spawn point of the kind-12 actor as read from the level file.
   */
  public static int bossX, bossY;

  public static byte scrollSpeed = 2;

  /**
   * Left edge of the strip layer in screen pixels, usually negative so strips start off screen.
   */
  public static short scrollX;

  public static short stripWidth = 80, stripHeight = 40;

  public static short terrainLength = (short) terrainTable.length;

  /**
   * Starts at 0, which is no theme id, so the first loadThemeImages call always loads the tile
   * sheet.
   */
  private static byte loadedTheme;

  private static String loadedBackground = "";

  /**
   * Theme id per stage, indexed by stage - 1, so valid stages are 1..17.
   */
  public static final byte[] levelThemes = { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3 };

  /**
   * Row-major index of the 20-pixel tile holding a pixel: with columnCount 50, (45, 30) gives 2 +
   * 1 * 50 = 52.
   */
  public static short tileIndexAt(int x, int y) {
    return (short) (x / 20 + y / 20 * columnCount);
  }

  /**
   * Left pixel edge of a tile's column: index 52 with 50 columns gives 2 * 20 = 40.
   */
  public static short tileToPixelX(short index) {
    return (short) (index % columnCount * 20);
  }

  /**
   * Top pixel edge of a tile's row: index 52 with 50 columns gives 1 * 20 = 20.
   */
  public static short tileToPixelY(short index) {
    return (short) (index / columnCount * 20);
  }

  /**
   * Returns the first tileInfo byte for an id; id 0 or negative returns 3 without touching the
   * table.
   */
  public static byte getTileFlags(int tileId) {
    if (tileId > 0) return tileInfo[(tileId - 1) * 3];
    return 3;
  }

  /**
   * Vertical base of a slope tile inside its cell: ids 4 and 7 start at the top, 5 and 8 at 20, 6
   * and 9 at 10; every other value gives 0.
   */
  private static byte tileOffsetFor(byte flags) {
    int runY = 0;
    switch (flags) {
      case 4:
      case 7:
        runY = 0;
        break;
      case 5:
      case 8:
        runY = 20;
        break;
      case 6:
      case 9:
        runY = 10;
        break;
    }
    return (byte) runY;
  }

  /**
   * Surface height at a pixel, found by sampling the slope of the tile under it; flat and empty
   * tiles return the tile's top edge.
   */
  public static int groundYAt(int x, int y) {
    int groundY = 0;
    short tileY = tileToPixelY(tileIndexAt(x, y));
    short tileX = tileToPixelX(tileIndexAt(x, y));
    byte tile = tileMap[tileIndexAt(x, y)];
    // Horizontal position within the tile, 0..19, which sets how far up the slope has risen.
    int distance = Math.abs(x - tileX);
    // slope tiles: 4..6 rise to the right, 7..9 rise to the left
    if (tile == 4 || tile == 5 || tile == 6) groundY = distance / 4 * 2;
    else if (tile == 7 || tile == 8 || tile == 9) groundY = (20 - distance) / 4 * 2;
    // The rise is subtracted because screen y grows downward: tile 5 at distance 10 gives tileY +
    // 20 - 4.
    groundY = tileY + tileOffsetFor(tile) - groundY;
    return groundY;
  }

  /**
   * Table layout is a one-byte tile count followed by three bytes per tile, stored in the same
   * order into tileInfo.
   */
  public static void loadTileInfo() throws Exception {
    byte[] buf = ResourceLoader.loadBytes("t0d.dat");
    ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
    DataInputStream stream = new DataInputStream(byteStream);
    byte numTiles = stream.readByte();
    tileInfo = new byte[numTiles * 3];
    for (short tile = 0; tile < numTiles; tile++) {
      tileInfo[tile * 3] = stream.readByte();
      tileInfo[tile * 3 + 1] = stream.readByte();
      tileInfo[tile * 3 + 2] = stream.readByte();
    }
    stream.close();
  }

  /**
   * Reads two tables from one stream. First comes per-sprite, per-frame byte arrays into
   * Actor.frameData. Then comes a short total followed by per-sprite runs of five shorts per entry
   * into Actor.tileData, with the start of each sprite's run kept in Actor.tileOffsets.
   */
  public static void loadSpriteData() throws Exception {
    byte[] spriteData = ResourceLoader.loadBytes("s0d.dat");
    ByteArrayInputStream byteStream = new ByteArrayInputStream(spriteData);
    DataInputStream input = new DataInputStream(byteStream);
    byte spriteCount = input.readByte();
    int numTiles = 0;
    Actor.frameData = new byte[spriteCount][][];
    for (short sprite = 0; sprite < spriteCount; sprite++) {
      byte frameCount = input.readByte();
      Actor.frameData[sprite] = new byte[frameCount][];
      for (short frame = 0; frame < frameCount; frame++) {
        byte length = input.readByte();
        Actor.frameData[sprite][frame] = new byte[length];
        for (short i = 0; i < length; i++) {
          byte val = input.readByte();
          // Negative bytes are not stored, so they stay 0 in the freshly allocated array.
          if (val > -1) Actor.frameData[sprite][frame][i] = val;
        }
      }
    }
    // Header value from which the tileData length is derived by subtracting the sprite count.
    short numSprites2 = input.readShort();
    Actor.tileData = new short[numSprites2 - spriteCount];
    Actor.tileOffsets = new short[spriteCount];
    short offset = 0;
    for (short sprite = 0; sprite < spriteCount; sprite++) {
      Actor.tileOffsets[sprite] = offset;
      // The entry count is read as a short but truncated to a byte.
      byte frameNum = (byte) input.readShort();
      // Offsets advance five shorts per entry: a sprite with 3 entries at offset 0 puts the next
      // sprite at 15.
      offset += frameNum * 5;
      for (int frame = 0; frame < frameNum; frame++) {
        Actor.tileData[numTiles] = input.readShort();
        numTiles++;
        Actor.tileData[numTiles] = input.readShort();
        numTiles++;
        Actor.tileData[numTiles] = input.readShort();
        numTiles++;
        Actor.tileData[numTiles] = input.readShort();
        numTiles++;
        Actor.tileData[numTiles] = input.readShort();
        numTiles++;
      }
    }
    input.close();
  }

  /**
   * For the actor in type1Actors at actorIndex, writes one segment per 20-pixel column of width,
   * each 5 pixels below the last and starting at the actor's startY, and resets
   * GameScreen.bonusCount.
   */
  private static void setupActorFrames(short width, byte actorIndex) {
    Actor actor = type1Actors[actorIndex];
    for (int lane = 0; lane < width / 20; lane++) {
      GameScreen.segmentY[lane] = (short) (actor.startY + lane * 5);
      GameScreen.segmentX[lane] = (short) actor.gravityDir;
    }
    GameScreen.bonusCount = 0;
  }

  /**
   * Returns true once the stage file has been fully parsed. On any exception it sets
   * GameScreen.stage to 1 and returns false. Progress is reported as 70 after the theme images and
   * 30 after parsing.
   */
  public static boolean loadLevel(GameScreen gw, byte stage) {
    // Counter raised once for each kind-24 entry below, so it must start from zero for every
    // level.
    PlayerSprite.startState = 0;
    GameScreen.clearLevel();
    boolean done = false;
    int offset = 0;
    int read = 0;
    if (stage > GameScreen.lastStage) GameScreen.pastLastStage = true;
    else GameScreen.pastLastStage = false;
    try {
      loadThemeImages(stage);
      gw.addProgress(70);
      byte[] buf = ResourceLoader.loadBytes("l" + stage + ".dat");
      ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
      DataInputStream stream = new DataInputStream(byteStream);
      mapDataSize = stream.readShort();
      levelWidth = stream.readShort();
      levelHeight = stream.readShort();
      columnCount = (short) (levelWidth / 20);
      tileMap = new byte[mapDataSize];
      // InputStream.read may return fewer bytes than asked, so it loops until mapDataSize bytes
      // arrive or the stream ends.
      do {
        read = stream.read(tileMap, offset, mapDataSize - offset);
        offset += read;
      } while (read != -1 && offset < mapDataSize);
      // Entry count, then the capacities of pools 1 to 4; a bad capacity byte makes the array
      // allocation throw and loadLevel returns false.
      int actorCount = stream.readByte();
      byte type1Max = stream.readByte();
      byte type2Max = stream.readByte();
      byte type3Max = stream.readByte();
      byte type4Max = stream.readByte();
      type1Count = 0;
      type2Count = 0;
      type3Count = 0;
      type4Count = 0;
      turretCount = 0;
      type4Actors = new Actor[type4Max];
      // Stage 17 reserves eight more type1 slots and type3 always gets three spare ones, room for
      // actors added later through addActor; the check reads GameScreen.stage, not the stage
      // argument.
      type1Actors = new Actor[GameScreen.stage == 17 ? type1Max + 8 : type1Max];
      type2Actors = new Actor[type2Max];
      type3Actors = new Actor[type3Max + 3];
      type5Actors = new Actor[4];
      // each entry: kind, x, y, followed by data depending on the kind
      for (int entry = 0; entry < actorCount; entry++) {
        byte kind = stream.readByte();
        short x = stream.readShort();
        short y = stream.readShort();
        if (kind == 0) {
          GameScreen.activePlayer = GameScreen.slotA;
          GameScreen.inactivePlayer = GameScreen.slotB;
          GameScreen.players[GameScreen.slotA].respawnAt(x, y, true);
          GameScreen.cameraActor.flipped = true;
          // The camera actor is placed on the active player's render position right after the
          // respawn.
          GameScreen.cameraActor.setPosition(GameScreen.players[GameScreen.activePlayer].renderX, GameScreen.players[GameScreen.activePlayer].renderY);
          Actor.setAnimation(GameScreen.cameraActor, (byte) 0, true, (byte) 1);
          GameScreen.players[GameScreen.slotA].baseWidth = Actor.getFrameValue(kind, Actor.frameData[kind][0][0], 2);
          if (kind == 11) GameScreen.players[GameScreen.slotA].baseWidth = Actor.getFrameValue(kind, 1, 2);
          // Centers the strip layer on the level: >> binds looser than -, so with a product of
          // 2000 and a 1000-pixel level, scrollX becomes -(1000 >> 1) = -500.
          scrollX = (short) -(terrainTable.length * 20 - levelWidth >> 1);
        } else if (kind == 1) {
          GameScreen.players[GameScreen.slotB].respawnAt(x, y, true);
          // The second player becomes active only if no kind-0 entry has set activePlayer yet.
          if (GameScreen.activePlayer == -1) {
            GameScreen.activePlayer = GameScreen.slotB;
            GameScreen.inactivePlayer = GameScreen.slotA;
            scrollX = (short) -(terrainTable.length * 20 - levelWidth >> 1);
          }
          else {
            GameScreen.inactivePlayer = GameScreen.slotB;
          }
          GameScreen.players[GameScreen.slotB].baseWidth = Actor.getFrameValue(kind, Actor.frameData[kind][0][0], 2);
        } else if (kind >= 5 && kind <= 12) {
          byte speed = stream.readByte();
          short width = (short) (20 * stream.readByte());
          // Kind 12 is capped at eight 20-pixel columns, so setupActorFrames writes at most eight
          // segments.
          if (kind == 12 && width / 20 > 8) width = 160;
          byte behavior = stream.readByte();
          byte delay = stream.readByte();
          byte flags = stream.readByte();
          short strength = stream.readShort();
          short rangeStart = stream.readShort();
          short rangeEnd = stream.readShort();
          short respawnDelay = stream.readShort();
          // The third argument is the sprite-cache index from loadActorImage and lands in the
          // Actor's startY parameter; it is -1 if the image could not be resolved.
          byte slot = addActor((byte) 1, kind, loadActorImage(kind, stage), x, y, speed, width, behavior, rangeStart, rangeEnd, strength, delay);
          Actor.setAnimation(type1Actors[slot], (byte) 0, true, (byte) -1);
          type1Actors[slot].fullHealth = type1Actors[slot].health;
          type1Actors[slot].flags = flags;
          type1Actors[slot].respawnDelay = respawnDelay;
          type1Actors[slot].baseWidth = Actor.getFrameValue(kind, Actor.frameData[kind][0][0], 2);
          if (kind == 12) {
            bossActor = type1Actors[slot];
            bossX = x;
            bossY = y;
            // The boss is set up after its flags and health so its segments use the actor's final
            // startY and gravityDir.
            setupActorFrames(width, slot);
          }
        } else if (kind >= 13 && kind <= 19 || kind >= 47 && kind <= 49) {
          byte speed = stream.readByte();
          short width = (short) (20 * stream.readByte());
          byte behavior = stream.readByte();
          byte delay = stream.readByte();
          byte flags = stream.readByte();
          short strength = stream.readShort();
          short rangeStart = stream.readShort();
          short rangeEnd = stream.readShort();
          short respawnDelay = stream.readShort();
          byte slot = addActor((byte) 2, kind, loadActorImage(kind, stage), x, y, speed, width, behavior, rangeStart, rangeEnd, strength, delay);
          Actor.setAnimation(type2Actors[slot], (byte) 0, true, (byte) -1);
          type2Actors[slot].fullHealth = type2Actors[slot].health;
          type2Actors[slot].flags = flags;
          type2Actors[slot].respawnDelay = respawnDelay;
          if (kind >= 16 && kind <= 19) {
            // Counted here so turretActors can be sized exactly once all entries are read.
            turretCount++;
          }
        } else if (kind >= 20 && kind <= 24) {
          short respawnDelay = stream.readShort();
          // Kinds 20..24 carry only a respawn delay and always use cache index 4.
          byte slot = addActor((byte) 3, kind, (byte) 4, x, y, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0);
          Actor.setAnimation(type3Actors[slot], (byte) 0, true, (byte) -1);
          type3Actors[slot].respawnDelay = respawnDelay;
          if (kind == 24) {
            PlayerSprite.startState++;
          }
        } else if (kind >= 25 && kind <= 30 || kind == 3 || kind == 4) {
          byte[] points = null;
          byte behavior = stream.readByte();
          byte frameCount = -1;
          if (kind == 25 || kind == 26) frameCount = stream.readByte();
          if (kind == 29) {
            byte pointCount = stream.readByte();
            // Stores x,y byte pairs side by side: point p sits at 2p and 2p+1.
            points = new byte[pointCount << 1];
            for (int point = 0; point < pointCount; point++) {
              points[point << 1] = stream.readByte();
              points[(point << 1) + 1] = stream.readByte();
            }
          }
          byte slot = addActor((byte) 4, kind, loadActorImage(kind, stage), x, y, (byte) 0, (short) 0, behavior, (short) 0, (short) 0, (short) 0, (byte) 0);
          Actor.setAnimation(type4Actors[slot], (byte) 0, true, (byte) -1);
          // frameCount stays -1 for every kind except 25 and 26, and pixelData stays null except
          // for 29.
          type4Actors[slot].frameCount = frameCount;
          type4Actors[slot].pixelData = points;
          if (kind == 30) GameScreen.endGoal = type4Actors[slot];
        }
      }
      // Stage 17 expects a kind-30 entry in its file, because endGoal is dereferenced here.
      if (stage == 17) GameScreen.endGoal.active = false;
      turretActors = new Actor[turretCount];
      int turretIndex = 0;
      int index = 0;
      // Walks the full array length, not type2Count, copying kinds 16..19 in their pool order.
      while (index < type2Actors.length) {
        if (type2Actors[index].spriteType >= 16 && type2Actors[index].spriteType <= 19) {
          turretActors[turretIndex] = type2Actors[index];
          turretIndex++;
        }
        index++;
      }
      stream.close();
      // Set here, so the pool allocation that follows does not change the result unless it throws.
      done = true;
      gw.addProgress(30);
      index = 0;
      // Enemy and player actor pools are refilled with fresh inactive actors on every load, sized
      // by their existing arrays.
      while (index < EnemyAi.actors.length) {
        EnemyAi.actors[index] = new Actor((byte) 35, (byte) 24, 0, 0, (byte) 8, (short) 0, (byte) 1, (short) 1000, (short) 0, (short) 10, (byte) 6);
        EnemyAi.actors[index].active = false;
        index++;
      }
      index = 0;
      while (index < PlayerSprite.spriteSlots) {
        PlayerSprite.actorPool[index] = new Actor((byte) 34, (byte) 3, 10, 10, (byte) 8, (short) 0, (byte) 0, (short) 5, (short) 0, (short) 10, (byte) 8);
        PlayerSprite.actorPool[index].active = false;
        index++;
      }
      index = 0;
      while (index < 4) {
        type5Actors[index] = new Actor((byte) 32, (byte) 6, 0, 0, (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0);
        type5Actors[index].active = false;
        index++;
      }
      // All four type5 slots are filled but inactive, so addActor for type 5 only ever reuses
      // them.
      type5Count = 4;
      // On these stages the second player leads, overriding the choice made while reading entries.
      if (stage == GameScreen.partnerLeadStage1 || stage == GameScreen.partnerLeadStage2) {
        GameScreen.activePlayer = GameScreen.slotB;
        GameScreen.inactivePlayer = GameScreen.slotA;
      }
    } catch (Exception e) {
      GameScreen.stage = 1;
    } finally {
      // Runs on success and failure alike, so every load ends with a collection request and a 300
      // ms pause.
      System.gc();
      try {
        Thread.sleep(300L);
      } catch (Exception ignored) {
      }
    }
    return done;
  }

  /**
   * x, y, width and height act as start and end coordinates, so the filled area is (width - x) by
   * (height - y). Direction 1 blends left to right, and any other value blends top to bottom.
   * Equal start and end colors take a single fillRect.
   */
  public static void fillGradient(Graphics g, int x, int y, int width, int height, int r0, int g0, int b0, int r1, int g1, int b1, int direction, int step) {
    if (r0 == r1 && g0 == g1 && b0 == b1) {
      g.setColor(r0, g0, b0);
      g.fillRect(x, y, width - x, height - y);
    } else {
      int end;
      int startPos;
      if (direction == 1) {
        end = width;
        startPos = x;
      } else {
        end = height;
        startPos = y;
      }
      int span;
      if ((span = end - startPos) > 0) {
        // color steps in 1/8 units per pixel
        int rStep = r1 - r0 << 3;
        int gStep = g1 - g0 << 3;
        int bStep = b1 - b0 << 3;
        rStep = rStep / span;
        gStep = gStep / span;
        bStep = bStep / span;
        int band = 0;
        // A positive step wins; otherwise the band is a third of the steepest per-pixel step, 20 /
        // 3 = 6 in the example, and never below 1.
        if ((band = step > 0 ? step : Math.max(Math.max(Math.abs(rStep), Math.abs(gStep)), Math.abs(bStep)) / 3) <= 0) band = 1;
        for (int pos = 0; pos < span; pos += band) {
          int red = r0 + (pos * rStep >> 3);
          int green = g0 + (pos * gStep >> 3);
          int blue = b0 + (pos * bStep >> 3);
          g.setColor(red, green, blue);
          // The last band may extend past the end coordinate because bands are not trimmed to the
          // span.
          if (direction == 1) g.fillRect(x + pos, y, band, height - y);
          else g.fillRect(x, y + pos, width - x, band);
        }
      }
    }
  }

  /**
   * Picks the palette by stage range and draws it. Dark stages get one full-screen vertical
   * gradient. Other stages get a sky gradient from palette[0] percent of the screen height down to
   * horizon percent, a ground gradient below that, and the strip layer drawn on top.
   */
  private static void drawBackground(Graphics g, int horizon, byte stage) {
    int bandTop = 0;
    int bandBottom = 0, startPos = 0;
    int[] palette = null;
    if (stage >= 1 && stage <= 5) {
      if (stage > 2 && stage < 5) {
        startPos = 1;
        palette = theme1DarkColors;
      }
      else {
        palette = theme1Colors;
      }
      currentPalette = palette;
    } else if (stage >= 6 && stage <= 12) {
      if (stage > 8 && stage < 11) {
        startPos = 1;
        palette = theme2DarkColors;
      }
      else {
        palette = theme2Colors;
      }
      currentPalette = palette;
    } else if (stage >= 13 && stage <= 17) {
      if (stage > 14 && stage <= 17) {
        startPos = 1;
        palette = theme3DarkColors;
      }
      else {
        palette = theme3Colors;
      }
      currentPalette = palette;
    }
    if (startPos == 0) {
      bandTop = (GameScreen.screenHeight * currentPalette[0]) / 100;
      bandBottom = (GameScreen.screenHeight * horizon) / 100;
      fillGradient(g, 0, bandTop, GameScreen.screenWidth, bandBottom, currentPalette[1], currentPalette[2], currentPalette[3], currentPalette[4], currentPalette[5], currentPalette[6], 2, gradientStep);
      bandTop = bandBottom;
      bandBottom = GameScreen.screenHeight;
      fillGradient(g, 0, bandTop, GameScreen.screenWidth, bandBottom, currentPalette[8], currentPalette[9], currentPalette[10], currentPalette[11], currentPalette[12], currentPalette[13], 2, gradientStep);
      // stripHeight is 40, so the strips are drawn 40 pixels above the horizon and end on it.
      bandTop = bandTop - 40;
      drawScrollingLayer(g, bandTop);
    } else {
      fillGradient(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight,
                   currentPalette[1], currentPalette[2], currentPalette[3], currentPalette[4], currentPalette[5], currentPalette[6],
                   2, gradientStep);
    }
  }

  /**
   * Moves scrollX only while the camera moved since the last frame, by scrollSpeed times a quarter
   * of the gap, in the opposite direction to the gap. With target 100, current 60 and speed 2,
   * scrollX drops by 2 * 10 = 20. Gaps under 4 leave it unchanged.
   */
  public static void scrollToward(int target, int current) {
    int newScroll = 0;
    if (GameScreen.camX != GameScreen.lastCamX) {
      if (current < target) newScroll = scrollX - scrollSpeed * ((target - current) / 4);
      else if (current > target) newScroll = scrollX + scrollSpeed * ((current - target) / 4);
      else
        return;
      scrollX = (short) newScroll;
    }
  }

  /**
   * Steps strip by strip from scrollX until the camera's right edge. Strips more than one width
   * left of the screen are skipped. Each visible strip clips to its own rectangle and shifts
   * spareImage left by frame * stripWidth so only that slice shows. Indexes outside terrainTable
   * draw nothing.
   */
  private static void drawScrollingLayer(Graphics g, int top) {
    short stripIndex = 0;
    int stripX = scrollX;
    while (stripX < GameScreen.camRight) {
      if (stripX < -stripWidth) {
        stripX += stripWidth;
        stripIndex++;
      }
      else {
        int frame;
        if (stripIndex < terrainLength && stripIndex >= 0) frame = terrainTable[stripIndex];
        else frame = -1;
        if (frame >= 0) {
          short left = (short) stripX;
          short stripTop = (short) top;
          short clipWidth = stripWidth, clipX = left, clipY = stripTop;
          // A strip hanging off the left edge has its clip shrunk by the overhang so the clip
          // never starts below x = 0.
          if (clipX < 0) {
            clipX = 0;
            clipWidth += left;
          }
          if (clipX < GameScreen.screenWidth) {
            g.setClip(clipX, clipY, clipWidth, stripHeight);
            clipX = (short) (left - frame * stripWidth);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(GameScreen.spareImage, clipX, stripTop, 20);
          }
        }
        stripX += stripWidth;
        stripIndex++;
      }
    }
    // Restores the full-screen clip so later drawing is not cut to the last strip.
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  /**
   * Draws the backdrop and then every tile overlapping the camera. Camera coordinates may be
   * jittered for the frame and are restored at the end.
   */
  public static synchronized void renderWorld(Graphics g, byte level) {
    int heightPercent = 0;
    int horizon = 0;
    // Inverted height of the camera center as a percentage. With levelHeight 400 and a center at
    // 100, this gives 100 - 25 = 75, the remainder 0 does not exceed 100, and horizon = 50 + 75 *
    // 49 / 100 = 86.
    heightPercent = 100 - ((GameScreen.camY + GameScreen.camHalfH) * 100) / levelHeight;
    if (((GameScreen.camY + GameScreen.camHalfH) * 100) % levelHeight > (levelHeight >> 2)) heightPercent--;
    horizon = 50 + (heightPercent * 49) / 100;
    int savedCameraX = GameScreen.camX;
    int savedCameraY = GameScreen.camY;
    // A groundTileY that is a positive multiple of 3 on the active player, the active inactive
    // player or the boss replaces the backdrop with white.
    if (GameScreen.players[GameScreen.activePlayer].groundTileY > 0 && GameScreen.players[GameScreen.activePlayer].groundTileY % 3 == 0 || GameScreen.players[GameScreen.inactivePlayer].active && GameScreen.players[GameScreen.inactivePlayer].groundTileY > 0 && GameScreen.players[GameScreen.inactivePlayer].groundTileY % 3 == 0 || bossActor != null && bossActor.groundTileY > 0 && bossActor.groundTileY % 3 == 0) {
      // white flash with a shaking camera
      g.setColor(16777215);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // Random.nextInt() % 10 ranges from -9 to 9, and the shifted camera is used for the tile
      // pass too, so the tiles shake with the flash.
      GameScreen.camX += GameScreen.random.nextInt() % 10;
      GameScreen.camY += GameScreen.random.nextInt() % 10;
    } else if (GameScreen.players[GameScreen.inactivePlayer].active && (GameScreen.players[GameScreen.inactivePlayer].groundTileX >= 0 && GameScreen.players[GameScreen.inactivePlayer].groundTileX % 3 == 0 || GameScreen.players[GameScreen.inactivePlayer].priority == 8 || GameScreen.players[GameScreen.inactivePlayer].visible)) {
      g.setColor(16711680);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    } else drawBackground(g, horizon, level);
    short startIndex = tileIndexAt(GameScreen.camX, GameScreen.camY);
    int tileX = tileToPixelX(startIndex);
    int tileY = tileToPixelY(startIndex);
    // Rows stop at whichever comes first, the level bottom or the camera bottom, so tileMap is
    // never indexed below the last row.
    int bottom = levelHeight < GameScreen.camBottom ? levelHeight : GameScreen.camBottom;
    int rowStartX = tileX;
    while (tileY < bottom) {
      while (tileX < GameScreen.camRight) {
        short index = tileIndexAt(tileX, tileY);
        byte tileId;
        // Only ids above zero are drawn, and tileInfo gives the row and column of their cell in
        // the tile sheet.
        if ((tileId = tileMap[index]) > 0) {
          int infoIndex = (tileId - 1) * 3;
          byte tileRow = tileInfo[infoIndex + 1];
          byte tileColumn = tileInfo[infoIndex + 2];
          short screenX = (short) (tileX - GameScreen.camX);
          short screenY = (short) (tileY - GameScreen.camY + GameScreen.viewOffsetY);
          short clipWidth = 20, clipX = screenX, clipY = screenY;
          // Only the left edge is clamped; clipping on the other sides is left to the Graphics
          // surface.
          if (clipX < 0) {
            clipX = 0;
            clipWidth += screenX;
          }
          g.setClip(clipX, clipY, clipWidth, 20);
          // Shifts the whole sheet so the chosen 20x20 cell falls inside the clip.
          clipX = (short) (screenX - tileColumn * 20);
          clipY = (short) (screenY - tileRow * 20);
          g.drawImage(GameScreen.tileSheet, clipX, clipY, 20);
        }
        tileX += 20;
      }
      tileX = rowStartX;
      tileY += 20;
    }
    GameScreen.camX = savedCameraX;
    GameScreen.camY = savedCameraY;
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  /**
   * Returns the first actor in the given pool's filled slots whose spriteType matches, whether
   * active or not, or null when there is no match or the type is not 1 to 5.
   */
  public static Actor findActor(byte type, byte spriteType) {
    Actor[] actors = null;
    short count = 0;
    short index = 0;
    if (type == 1) {
      count = type1Count;
      actors = type1Actors;
    } else if (type == 2) {
      count = type2Count;
      actors = type2Actors;
    } else if (type == 3) {
      count = type3Count;
      actors = type3Actors;
    } else if (type == 4) {
      count = type4Count;
      actors = type4Actors;
    } else if (type == 5) {
      count = type5Count;
      actors = type5Actors;
    }
    if (actors != null) while (index < count) {
      if (actors[index].spriteType == spriteType) return actors[index];
      index++;
    }
    return null;
  }

  /**
   * Adds a kind-11 type1 actor with fixed stats and cache index 14, the slot loadActorImage gives
   * kind 11. Nothing happens if the pool has no free slot.
   */
  public static void spawnStartActor(int x, int y, short width) {
    byte slot;
    if ((slot = addActor((byte) 1, (byte) 11, (byte) 14, x, y, (byte) 1, width, (byte) 2, (short) 4, (short) 15, (short) 2, (byte) 1)) != -1) {
      Actor.setAnimation(type1Actors[slot], (byte) 1, true, (byte) -1);
      type1Actors[slot].fullHealth = type1Actors[slot].health;
      type1Actors[slot].flags = 0;
      type1Actors[slot].respawnDelay = 0;
      type1Actors[slot].weight = -1;
      type1Actors[slot].bounce = -1;
      type1Actors[slot].baseWidth = Actor.getFrameValue(11, Actor.frameData[11][0][0], 2);
    }
  }

  /**
   * Returns the slot index used, or -1 if the type is unknown or the pool is full. Reusing a slot
   * leaves the count unchanged, while appending raises it by one. The count is only written back
   * when an actor was placed.
   */
  public static byte addActor(byte actorType, byte spriteType, byte startY, int spawnX, int spawnY, byte speed, short width, byte behavior, short rangeStart, short rangeEnd, short strength, byte delay) {
    short slot = 0;
    int placed = 0;
    Actor[] actors = null;
    short count = 0;
    if (actorType == 1) {
      count = type1Count;
      actors = type1Actors;
    } else if (actorType == 2) {
      count = type2Count;
      actors = type2Actors;
    } else if (actorType == 3) {
      count = type3Count;
      actors = type3Actors;
    } else if (actorType == 4) {
      count = type4Count;
      actors = type4Actors;
    } else if (actorType == 5) {
      count = type5Count;
      actors = type5Actors;
    }
    if (actors != null) {
      // reuse an inactive actor first, then append a new one if there is room
      while (slot < count && placed == 0) {
        if (!actors[slot].active) {
          actors[slot].init(spriteType, startY, spawnX, spawnY, speed, width, behavior, rangeStart, rangeEnd, strength, delay);
          placed = 1;
        }
        if (placed == 0) slot++;
      }
      if (placed == 0 && count < actors.length) {
        slot = count;
        count++;
        actors[slot] = new Actor(spriteType, startY, spawnX, spawnY, speed, width, behavior, rangeStart, rangeEnd, strength, delay);
        placed = 1;
      }
    }
    if (placed != 0) {
      if (actorType == 1) type1Count = count;
      else if (actorType == 2) type2Count = count;
      else if (actorType == 3) type3Count = count;
      else if (actorType == 4) type4Count = count;
      else if (actorType == 5) type5Count = count;
      return (byte) slot;
    }
    return -1;
  }

  /**
   * Maps an actor kind to its slot in GameScreen.sprites, loading the image only if that slot is
   * still empty. Returns -1 for kinds with no image or when loading throws. The theme-dependent
   * choices read levelThemes only on that first load.
   */
  private static byte loadActorImage(byte actorType, byte stage) {
    int index = -1;
    String file = "";
    try {
      if (actorType == 5) {
        if (GameScreen.sprites[8] == null) GameScreen.sprites[8] = ResourceLoader.loadImage("e01.png");
        index = 8;
      } else if (actorType == 6) {
        if (GameScreen.sprites[9] == null) GameScreen.sprites[9] = ResourceLoader.loadImage("e02.png");
        index = 9;
      } else if (actorType == 7) {
        if (GameScreen.sprites[10] == null) GameScreen.sprites[10] = ResourceLoader.loadImage("e03a.png");
        index = 10;
      } else if (actorType == 8) {
        if (GameScreen.sprites[11] == null) GameScreen.sprites[11] = ResourceLoader.loadImage("e03b.png");
        index = 11;
      } else if (actorType == 9) {
        if (GameScreen.sprites[12] == null) GameScreen.sprites[12] = ResourceLoader.loadImage("e03c.png");
        index = 12;
      } else if (actorType == 10) {
        if (GameScreen.sprites[13] == null) GameScreen.sprites[13] = ResourceLoader.loadImage("e04.png");
        index = 13;
      } else if (actorType == 11) {
        if (GameScreen.sprites[14] == null) GameScreen.sprites[14] = ResourceLoader.loadImage("e05.png");
        index = 14;
      } else if (actorType == 12) {
        if (GameScreen.sprites[15] == null) GameScreen.sprites[15] = ResourceLoader.loadImage("e06.png");
        index = 15;
      } else if (actorType >= 13 && actorType <= 15 || actorType >= 47 && actorType <= 49) {
        if (GameScreen.sprites[16] == null) {
          if (levelThemes[stage - 1] == 1) file = "p01a.png";
          if (levelThemes[stage - 1] == 2) file = "p01b.png";
          if (levelThemes[stage - 1] == 3) file = "p01c.png";
          GameScreen.sprites[16] = ResourceLoader.loadImage(file);
        }
        index = 16;
      } else if (actorType == 25 || actorType == 26) {
        if (GameScreen.sprites[20] == null) GameScreen.sprites[20] = ResourceLoader.loadImage("h01.png");
        index = 20;
      } else if (actorType == 27) {
        if (GameScreen.sprites[26] == null) GameScreen.sprites[26] = ResourceLoader.loadImage("h02.png");
        index = 26;
      } else if (actorType >= 16 && actorType <= 18) {
        if (GameScreen.sprites[18] == null) {
          String imageName = levelThemes[stage - 1] == 3 ? "p02b.png" : "p02a.png";
          GameScreen.sprites[18] = ResourceLoader.loadImage(imageName);
        }
        index = 18;
      } else if (actorType == 19) {
        if (GameScreen.sprites[19] == null) GameScreen.sprites[19] = ResourceLoader.loadImage("p04.png");
        index = 19;
      } else if (actorType == 27 || actorType == 28 || actorType == 29) index = 2;
      else if (actorType == 30) {
        if (GameScreen.sprites[23] == null) GameScreen.sprites[23] = ResourceLoader.loadImage("h04.png");
        index = 23;
      } else if (actorType == 3) {
        if (GameScreen.sprites[22] == null) GameScreen.sprites[22] = ResourceLoader.loadImage("h05a.png");
        index = 22;
      } else if (actorType == 4) {
        if (GameScreen.sprites[21] == null) GameScreen.sprites[21] = ResourceLoader.loadImage("h05b.png");
        index = 21;
      } else if (actorType == 1) {
        if (GameScreen.sprites[1] == null) GameScreen.sprites[1] = ResourceLoader.loadImage("a.png");
        index = 1;
      }
    } catch (Exception e) {
      index = -1;
    }
    return (byte) index;
  }

  /**
   * Swaps the tile sheet only when the theme changes, and the background only when its file name
   * differs too. Ids outside 1..3 fall back to the theme-1 files.
   */
  private static void loadThemeImages(byte levelId) throws IOException {
    byte themeId = levelThemes[levelId - 1];
    String tileFile = "t01.png";
    String bgFile = "bg01.png";
    if (themeId == 1) {
      tileFile = "t01.png";
      bgFile = "bg01.png";
    } else if (themeId == 2) {
      tileFile = "t02.png";
      bgFile = "bg02.png";
    } else if (themeId == 3) {
      tileFile = "t03.png";
      bgFile = "bg03.png";
    }
    if (loadedTheme != themeId) {
      GameScreen.tileSheet = ResourceLoader.loadImage(tileFile);
      loadedTheme = themeId;
      if (!loadedBackground.equals(bgFile)) {
        GameScreen.spareImage = ResourceLoader.loadImage(bgFile);
        loadedBackground = bgFile;
      }
    }
  }

  /**
   * Must run before loadLevel, because it creates the 27-slot sprite cache that loadActorImage
   * fills. It loads the fixed images between opening and closing the archive and reports 2
   * progress units for each of the first twelve, 24 in all. Slots 8..23 and 26 stay null for lazy
   * loading.
   */
  public static void loadImages(GameScreen gw) throws IOException {
    GameScreen.sprites = new Image[27];
    ResourceLoader.openArchive();
    GameScreen.sprites[0] = ResourceLoader.loadImage("z.png");
    gw.addProgress(2);
    GameScreen.sprites[1] = ResourceLoader.loadImage("a.png");
    gw.addProgress(2);
    GameScreen.sprites[2] = ResourceLoader.loadImage("h03.png");
    gw.addProgress(2);
    GameScreen.sprites[3] = ResourceLoader.loadImage("f01.png");
    gw.addProgress(2);
    GameScreen.sprites[4] = ResourceLoader.loadImage("s01.png");
    gw.addProgress(2);
    GameScreen.sprites[5] = ResourceLoader.loadImage("s02.png");
    gw.addProgress(2);
    GameScreen.sprites[6] = ResourceLoader.loadImage("s03.png");
    gw.addProgress(2);
    GameScreen.sprites[7] = ResourceLoader.loadImage("s04.png");
    gw.addProgress(2);
    GameScreen.markerImage = ResourceLoader.loadImage("vin.png");
    gw.addProgress(2);
    GameScreen.hudIcon = ResourceLoader.loadImage("s05.png");
    gw.addProgress(2);
    GameScreen.sprites[24] = ResourceLoader.loadImage("f02.png");
    gw.addProgress(2);
    GameScreen.sprites[25] = ResourceLoader.loadImage("s06.png");
    gw.addProgress(2);
    GameScreen.mapImage = ResourceLoader.loadImage("map.png");
    GameScreen.markImage = ResourceLoader.loadImage("dot.png");
    GameScreen.titleBg = ResourceLoader.loadImage("menu.png");
    ResourceLoader.closeArchive();
  }
}
