import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
    public static Random random = new Random(System.currentTimeMillis());
    public static boolean initialized = false;
    boolean tickPending = false;
    public static boolean swapText = false;
    // ===== CONTROL ESTADO DEL JUEGO =====
    // screen: pantalla actual
    // 0 = juego, 1 = intro, 2 = menú, 3 = fin de nivel,
    // 4 y 8 = carga, 5 = récords, 6 = texto, 7 = introducir nombre,
    // 9 = fin de partida, 10 = inicio de nivel, 11 = cierre de nivel,
    // 12 = selección de personaje, 13 = galería

    private static long frameStart = 0L;

    private static byte sleepMillis = 10;
    // === CHEAT CODE SYSTEM ===
    public static int[] cheatKeysA = {50, 54, 50, 54, 50, 55, 54, 51, 56};
    public static int[] cheatKeysB = {55, 50, 55, 56, 52, 57, 50, 54, 52};
    public static int cheatIndex = 0;
    public static byte cheatState = 0; // 0=none, 1=A, 2=B
    public static boolean cheatToggle = false;
    public static boolean cheatActive = false;
    // ===== MENÚS =====
    public final byte[] mainMenuItems = {3, 1, 7, 6, 4, 13};
    public final byte[] mainMenuWithGallery = {3, 1, 7, 6, 4, 13, 5};
    public byte[] menuMain;
    public final byte[] pauseMenuItems = {2, 3, 1, 7, 6, 4, 13};
    public final byte[] pauseMenuWithGallery = {2, 3, 1, 7, 6, 4, 13, 5};
    public byte[] pauseMenu;
    public final byte[] settingsMenu = {14, 15};
    public final byte[] confirmMenu = {33};
    public byte[] activeMenu; // menú activo
    public byte[] previousMenu; // menú anterior
    public byte savedMenuIndex;
    public byte prevMenuMode = 0, menuMode = 0;
    private static int colorFlightBar = 2462700;
    private static int colorHudRed = 16711680;
    private static int colorHudGreen = 65280;
    private static int colorChargeBar = 2462700;
    private static int colorBlue = 26367;
    private static int colorGrey = 13158;
    private static int colorWhite = 16777215;
    private static int colorSky = 10079487;
    private static int colorBlack = 0;
    private static int colorText = 16777215;
    private static int colorDark = 0;
    private static int colorPanel = 26316;
    private static int colorFrame = 11231755;
    private static int colorLight = 16777215;
    private static int colorShade = 13158;
    private static short lineLimit;
    private static short menuTop = 0;
    public static short screenOffsetX = 40, screenOffsetY = 18;
    public static byte lineSpacing = 5, charSpacing = 5;
    public static int screenMargin = 3;
    public static int titleTop = 89;
    public static int textGap = 5;
    public static byte textPad = 3;
    public static short fadeStep = 2;
    public static short fadeStart = 0;
    public static short fadeEnd = 5;
    public static byte fadeSpeed = 50, fadeTarget = 50;
    public static short frameMillis = 1500;
    public static byte menuHeight = 5, menuRows = 11;
    public static short menuWidth = 80;
    public static short menuX = 0;
    public static byte defaultFont;
    public static byte fontHeightB, fontWidthB;
    public static byte fontSize;
    public static short[] fontTableA, fontTableB;
    public static boolean bitmapFont;
    public static int[] logoColors;
    public static byte branchStage = 6;
    public static byte rejoinStage = 11;
    public static boolean lookUpDown = true;
    public static byte partnerStage = 2, partnerLeadStage1 = 5, partnerLeadStage2 = 14, finalStage = 17;
    public static boolean lookSideways = true;
    public static byte lookTilesX = 6, lookTilesY = 2, healthBarBottom = 2, healthBarTop = 3, spriteShiftY = 0;
    public static short gaugeHeight = (short) (screenOffsetX * 10);
    public static short gaugeMax = (short) (screenOffsetX * 40);
    public static byte cutsceneCount = 0;
    public static boolean cursorVisible = true;
    public static byte blinkCounter = 0;
    public static int defaultVolume;
    private static boolean soundPaused; // sound was on when a call paused the game
    public static String[] trackNames = {
            "Eon3_-_Music_Theme", "Eon3_-_Music_Jungle_Scene",
            "Eon3_-_Music_Mountain_Scene", "Eon3_-_Music_Desert_Scene",
            "Eon3_-_Music_Jungle_Level_Start",
            "Eon3_-_Music_Jungle_Level_End",
            "Eon3_-_Music_Mountain_Level_Start",
            "Eon3_-_Music_Mountain_Level_End",
            "Eon3_-_Music_Desert_Level_Start", "Eon3_-_Music_Desert_Level_End",
            "Eon3_-_SFX_Bonus_Blueyen", "Eon3_-_SFX_Bonus_Carrot",
            "Eon3_-_SFX_Bonus_Chilli", "Eon3_-_SFX_Bonus_Feather",
            "Eon3_-_SFX_Bonus_Life", "Eon3_-_SFX_Door_Crush",
            "Eon3_-_SFX_Door_Ice", "Eon3_-_SFX_Door_Stone",
            "Eon3_-_SFX_Enemy_Hit_Beattle", "Eon3_-_SFX_Enemy_Hit_Boss",
            "Eon3_-_SFX_Enemy_Hit_Boss_Die",
            "Eon3_-_SFX_Enemy_Hit_Caterpiller", "Eon3_-_SFX_Enemy_Hit_Plant",
            "Eon3_-_SFX_Enemy_Hit_Rocky", "Eon3_-_SFX_Enemy_Hit_Volcano",
            "Eon3_-_SFX_Player_Die", "Eon3_-_SFX_Player_Hit_Amy",
            "Eon3_-_SFX_Player_Hit_Eon", "Eon3_-_SFX_Player_Roll_Amy",
            "Eon3_-_SFX_Player_Shoot_Eon", "Eon3_-_SFX_Switch",
            "Eon3_-_SFX_Switch_Gravity_Off", "Eon3_-_SFX_Switch_Gravity_On",
            "Eon3_-_SFX_Switch_Platform", "Eon3_-_SFX_Switch_Save_Point"};
    public static byte[] trackFlags;
    public static byte[] soundTracks, soundPriority;
    public static boolean flying, pastLastStage;
    public static byte trackedPlayerType;
    public static int previousStartX, previousStartY;
    public static final byte[] stageCounts = {22, 21, 21, 21, 20, 20, 20, 20,
            20, 20, 17, 17, 17, 17, 17, 7, 7, 7, 16, 16, 16, 16, 16, 16, 16, 19,
            15, 15, 5, 5, 6, 6, 6, 6, 6};
    public static final byte[] stageKinds = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    SoundFx sound;
    byte blinkPhase = 0;
    private static short topBarH = 0;
    private static short bottomBarH = 0;
    private static short titleDrawY = 0;
    private static int mapTop = fadeEnd + screenOffsetY;
    public static byte nameCursor = 0;
    public static byte[] nameChars = {1, 0, 0, 0, 0};
    public static byte[] nameCase = {1, 0, 0, 0, 0};
    public byte menuCursor = 0;
    public static boolean confirmYes = false;
    public static byte cutsceneStep = 0, cutsceneHold = 30, cutsceneSpeed = 15;
    public static int irisStepLeft = 0, irisStepTop = 0, irisStepRight = 0, irisStepBottom = 0;
    public static int clipX0 = 0, clipX1 = 0, clipY0 = 0, clipY1 = 0;
    public static byte subState;
    public static int fadeTop, fadeBottom, fadePoint;
    public static int fadeLimit = 70;
    public static int fadeIndex = 0;
    public static byte keyedChar = 0;
    public static short savedHealth = 0;
    public static byte messageTimer = 0;
    public static String messageText;
    public volatile byte introStep = 0; // etapa intro
    boolean drawn = false;
    public byte screen = 0;
    public byte returnScreen = 0; // pantalla al volver del menú
    private boolean stageEndShown;
    private boolean restartPending;
    public static int viewWidth, viewHeight, camX, camY, camRight, camBottom,
            prevCamX, prevCamY, prevCamRight, prevCamBottom,
            camLeadX, camLeadX2, camHalfH, viewOffsetY;
    public static byte scrollPhase = 0;
    public static int shotX, shotY;
    public static boolean wasPressed = false;
    public static byte shotDir = 0;
    static int triggerKind;
    static byte triggerSpeed;
    static byte triggerStatus;
    public static int lastCamX, lastCamY;
    public static byte stage = 1, lastStage = 0;
    public static int screenWidth, screenHeight;
    private static Font font = Font.getFont(32, 1, 0);
    private static int lineHeight = font.getHeight() + 2;
    private static int textCursor;
    private static int textEnd;
    // === JUGADOR Y ACTORES ===
    public static PlayerSprite[] players = new PlayerSprite[2];
    public static short activePlayer;
    public static short inactivePlayer;
    public static short slotA = 0, slotB = 1;
    public static boolean partnerUnlocked = false;
    public static Actor cameraActor;
    public static Actor triggerActor;
    public static Actor bonusActor;
    public static Actor endGoal;
    public static boolean blinkState;
    private boolean textInput = false;
    String textValue;
    private static boolean pendingPause = false;
    Level canvasRef;
    Image[] fontImages;
    public short fontCount = 1;
    public static int barPhase = 0;
    private static int progress;
    private static int progressX, progressY, progressW, progressH;
    public static short waveOffset = 0;
    public static short[] segmentY;
    public static short[] segmentX;
    public static short bonusCount;
    public static LoadingTask loader;
    public boolean levelLoaded = false, cutsceneLoaded = false;
    public static long tickStart = 0L, paintStart = 0L;
    public static boolean hintsOn = true;
    public static final char[] charsUpper = {'_', 'A', 'B', 'C', 'D', 'E', 'F',
            'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public static final char[] charsLower = {'_', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
            't', 'u', 'v', 'w', 'x', 'y', 'z',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public static boolean lowerCase = false;
    public static String version = "1.0.3";
    private static String[] langStrings;
    public static Image tileSheet, spareImage, sprites[], introImage,
            arrowImage, logoImage, markerImage, hudIcon, mapImage, markImage,
            titleBg, cutsceneFrame, cutsceneImage;
    public static short scores[];
    public static String names[];
    private static RecordStore recordStore;
    private static byte scoreCount;
    private static String recordName;
    public static int charW, charH, charCols;
    public static byte cutsceneIndex = 0;

    public GameScreen(Game game, Level canvas) {
        this.canvasRef = canvas;
        viewOffsetY = 0;
        viewWidth = screenWidth = Level.width;
        screenHeight = Level.height;
        viewHeight = screenHeight - viewOffsetY;
        camX = 0;
        camY = viewOffsetY;
        camRight = camX + viewWidth;
        camBottom = camY + viewHeight;
        camLeadX = (viewWidth >> 1) + (viewWidth >> 3);
        camLeadX2 = viewWidth >> 2;
        camHalfH = viewHeight >> 1;
        lineLimit = (short) (viewWidth - 10);
        try {
            String layoutFiles[] = {"/i.pk2", "/d.pk2", "/s.pk2"};
            ResourceLoader.openPacks(layoutFiles, (byte) 3);
        } catch (Exception ex) {
        }
        trackFlags = new byte[trackNames.length];
        soundTracks = new byte[trackNames.length];
        soundPriority = new byte[trackNames.length];
        for (byte i = 0; i < soundTracks.length; i++) {
            soundTracks[i] = i;
        }
        this.sound = new SoundFx(trackNames);
        try {
            loadConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fontImages = new Image[fontCount];
        fontImages[0] = ResourceLoader.loadImage("abca.png");
        setFontMetrics(defaultFont, fontHeightB, fontWidthB, fontSize);
        lineHeight = fontHeightB + 2 * fontTableB[2];
        initialized = true;
        introStep = 1;
        returnScreen = 0;
        setProgressBounds(0, screenHeight - fontTableB[2], screenWidth, fontTableB[2]);
        while (ResourceLoader.exists("c" + (cutsceneCount + 1) + ".png")) {
            cutsceneCount++;
        }
        if (cutsceneCount > 0) {
            this.menuMain = mainMenuWithGallery;
            this.pauseMenu = pauseMenuWithGallery;
        } else {
            this.menuMain = mainMenuItems;
            this.pauseMenu = pauseMenuItems;
        }
        if (screenHeight <= 150) {
            fadeLimit = 40;
        }
        tick();
    }

    private void resetLevel() {
        stage = 1;
        players[slotA].resetState();
        players[slotB].resetState();
        PlayerSprite.branch = -1;
        scrollPhase = 0;
        scrollCamera(players[activePlayer].x, players[activePlayer].y);
        cutsceneStep = 0;
        lastCamX = camX;
        lastCamY = camY;
        followCamera(players[activePlayer].x, players[activePlayer].y, (byte) 12);
        try {
            saveGame(stage);
        } catch (Exception e) {
        }
    }

    private void layoutPlayers() {
        screen = 12;
        camX = 0;
        camY = 0;
        for (int i = 0; i <= slotB; i++) {
            players[i].x = (screenWidth >> 2) + i * (screenWidth >> 1)
                    - (Actor.getFrameValue(players[i].spriteType, 0, 2) >> 1);
            players[i].y = screenHeight - (screenHeight >> 2)
                    - Actor.getFrameValue(players[i].spriteType, 0, 3);
        }
    }

    private void enterStageEnd() {
        lastStage = stage;
        if (stage != branchStage) {
            PlayerSprite.score += 36;
        }
        stageEndShown = true;
        restartPending = false;
        screen = 3;
    }

    private static void restartLevel() {
        stage = 1;
        players[activePlayer].resetState();
        players[inactivePlayer].resetState();
        try {
            saveGame(stage);
        } catch (Exception e) {
        }
    }

    private void advanceStage() {
        if (stage < 17) {
            if (PlayerSprite.branch == -1 && stage == 6) {
                PlayerSprite.branch = (byte) (Math.abs(random.nextInt()) % 2);
            }
            if (PlayerSprite.branch == -1) {
                stage++;
            } else if (stage < rejoinStage) {
                if (PlayerSprite.branch == 0) {
                    if (stage == branchStage + 2) {
                        stage = rejoinStage;
                    } else {
                        stage++;
                    }
                } else if (PlayerSprite.branch == 1) {
                    if (stage == branchStage + 4) {
                        stage = rejoinStage;
                    } else if (stage == branchStage) {
                        stage += 3;
                    } else {
                        stage++;
                    }
                }
            } else {
                stage++;
            }
            try {
                saveGame(stage);
            } catch (Exception e) {
            }
            return;
        }
        screen = 9;
    }

    private void initPlayerState() {
        if (!LevelLoader.loadLevel(this, stage)) {
            PlayerSprite.lives = 0;
            stage = 1;
            LevelLoader.loadLevel(this, stage);
        }
        partnerUnlocked = stage > partnerStage;
        scrollCamera(players[activePlayer].x, players[activePlayer].y);
        followCamera(players[activePlayer].x, players[activePlayer].y, (byte) 12);
        lastCamX = camX;
        lastCamY = camY;
        players[activePlayer].nextAction = 10;
        players[activePlayer].groundTileX = -1;
        players[inactivePlayer].groundTileX = -1;
        players[activePlayer].groundTileY = -1;
        players[inactivePlayer].groundTileY = -1;
        players[inactivePlayer].nextAction = 10;
        players[activePlayer].dashCooldown = 0;
        players[inactivePlayer].dashCooldown = 0;
        restartPending = true;
        pendingPause = false;
    }

    private void setMenuMode(byte level) {
        SoundFx.stop(1);
        SoundFx.play(LevelLoader.levelThemes[level - 1] == 1 ? 1
                : LevelLoader.levelThemes[level - 1] == 2 ? 2 : 3);
        subState = 0;
        fadeTop = 0;
        fadeBottom = screenHeight;
        screen = 10;
    }

    private void pauseGame(boolean playMusic) {
        textInput = false;
        if (playMusic) {
            SoundFx.play(0);
        }
        if (screen != 3 && menuMode != 3) {
            if (screen == 12) {
                return;
            }
            this.returnScreen = screen;
            this.screen = 2;
            this.menuCursor = 0;
            this.menuMode = 1;
        }
    }

    public final synchronized void keyInput(int key) {
        tickPending = false;
        if (screen == 4 || screen == 9) {
            return;
        }
        if (key < 0 && key != -6 && key != -7 && key != -5) {
            key = canvasRef.getGameAction(key);
        }
        if (screen == 0) {
            players[activePlayer].idleFrames = 0;
            if (scrollPhase != 0 && (key == 48 || key == 53 || key == 8 || key == -5)) {
                wasPressed = true;
            }
            if (scrollPhase != 0 && shotDir == 0) {
                return;
            }
            switch (key) {
                case -7:
                case -6:
                    pauseGame(true);
                    break;
                case -5:
                case 8:
                case 53:
                    if (!textInput) {
                        players[activePlayer].pendingFlag = false;
                        for (short done = 0; done < LevelLoader.type4Count; done++) {
                            Actor trigger = LevelLoader.type4Actors[done];
                            if (trigger.active && trigger.flipped
                                    && touches(players[activePlayer], trigger)
                                    && trigger.spriteType == 25) {
                                players[activePlayer].pendingFlag = true;
                                triggerAction(trigger);
                            }
                        }
                        if (!players[activePlayer].pendingFlag) {
                            if (players[activePlayer].shotLevel == 0) {
                                players[activePlayer].tryShoot();
                            } else {
                                players[activePlayer].charging = true;
                            }
                        }
                    }
                    if (activePlayer == 1 && !players[activePlayer].pendingFlag) {
                        players[activePlayer].nextAction = 4;
                        return;
                    }
                    players[activePlayer].nextAction = 10;
                    return;
                case 1:
                case 50:
                    players[activePlayer].nextAction = 2;
                    return;
                case 2:
                case 52:
                    players[activePlayer].nextAction = 1;
                    return;
                case 5:
                case 54:
                    players[activePlayer].nextAction = 0;
                    return;
                case 6:
                case 56:
                    if (textInput) {
                        if (textCursor != textEnd && textEnd != textValue.length()) {
                            textCursor = textEnd;
                            return;
                        }
                        textInput = false;
                        return;
                    }
                    players[activePlayer].nextAction = 3;
                    return;
                case 35:
                    if (lookUpDown) {
                        shotDir = 2;
                        shotX = players[activePlayer].x;
                        shotY = players[activePlayer].y + 20 * lookTilesY;
                        scrollPhase = 1;
                        return;
                    }
                    break;
                case 42:
                    if (lookUpDown) {
                        shotDir = 1;
                        shotX = players[activePlayer].x;
                        shotY = players[activePlayer].y - 20 * lookTilesY;
                        scrollPhase = 1;
                        return;
                    }
                    break;
                case 48:
                    if (textInput) {
                        return;
                    }
                    checkStartAction();
                    if (activePlayer == slotA) {
                        if (!players[activePlayer].onPlatform
                                && players[slotB].active && partnerUnlocked) {
                            activePlayer = slotB;
                            inactivePlayer = slotA;
                            players[activePlayer].idleFrames = 0;
                            if (players[activePlayer].priority == 0) {
                                players[activePlayer].setState((byte) 0);
                            }
                        }
                    } else if (players[slotA].active) {
                        activePlayer = slotA;
                        inactivePlayer = slotB;
                        players[activePlayer].idleFrames = 0;
                        if (players[activePlayer].priority == 0) {
                            players[activePlayer].setState((byte) 0);
                        }
                    }
                    scrollPhase = -1;
                    shotX = players[activePlayer].x;
                    shotY = players[activePlayer].y;
                    wasPressed = false;
                    prevCamX = camX;
                    prevCamRight = camRight;
                    prevCamY = camY;
                    prevCamBottom = camBottom;
                    return;
                case 49:
                    players[activePlayer].nextAction = 5;
                    return;
                case 51:
                    players[activePlayer].nextAction = 6;
                    return;
                case 55:
                    if (lookSideways) {
                        shotDir = 4;
                        shotX = players[activePlayer].x - 20 * lookTilesX;
                        shotY = players[activePlayer].y;
                        scrollPhase = 1;
                    }
                    textInput = false;
                    if (!textInput) {
                        players[activePlayer].nextAction = 7;
                        return;
                    }
                    break;
                case 57:
                    if (lookSideways) {
                        shotDir = 5;
                        shotX = players[activePlayer].x + 20 * lookTilesX;
                        shotY = players[activePlayer].y;
                        scrollPhase = 1;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (screen == 2) {
            try {
                if (menuMode == 3) {
                    if (cheatIndex == 0) {
                        if (key == cheatKeysA[cheatIndex]) {
                            cheatIndex++;
                            cheatState = 1;
                        } else if (key == cheatKeysB[cheatIndex]) {
                            cheatIndex++;
                            cheatState = 2;
                        } else {
                            cheatIndex = 0;
                            cheatState = 0;
                        }
                    } else if (cheatIndex > 0) {
                        if (cheatState == 1) {
                            if (key == cheatKeysA[cheatIndex]) {
                                cheatIndex++;
                            } else {
                                cheatIndex = 0;
                                cheatState = 0;
                            }
                        } else if (cheatState == 2) {
                            if (key == cheatKeysB[cheatIndex]) {
                                cheatIndex++;
                            } else {
                                cheatIndex = 0;
                                cheatState = 0;
                            }
                        }
                    }
                    if (cheatIndex >= cheatKeysA.length) {
                        if (cheatState == 1) {
                            if (stage < 17) {
                                advanceStage();
                            }
                        } else {
                            cheatToggle = !cheatToggle;
                        }
                        cheatIndex = 0;
                        cheatState = 0;
                    }
                }
            } catch (Exception e) {
            }
            switch (key) {
                case -7:
                case -5:
                case 8:
                case 53:
                    if (menuCursor < activeMenu.length && activeMenu[menuCursor] == 1) {
                        resetLevel();
                        prevMenuMode = menuMode;
                        previousMenu = activeMenu;
                        activeMenu = confirmMenu;
                        menuMode = 3;
                        menuCursor = (byte) (stage - 1);
                        return;
                    }
                    if (menuMode == 3) {
                        if (cheatActive) {
                            prevMenuMode = menuMode;
                            setProgressBounds(0, screenHeight - fontTableB[2], screenWidth, fontTableB[2]);
                            cutsceneLoaded = false;
                            previousMenu = activeMenu;
                            screen = 4;
                            activeMenu = pauseMenu;
                            menuMode = 1;
                            cheatActive = false;
                        }
                        return;
                    }
                    if (activeMenu[menuCursor] == 3) {
                        screen = 8;
                        setProgressBounds(0, screenHeight - fontTableB[2], screenWidth, fontTableB[2]);
                        drawn = false;
                        cutsceneLoaded = false;
                        activeMenu = pauseMenu;
                        return;
                    }
                    if (activeMenu[menuCursor] == 2) {
                        if (PlayerSprite.lives > 0 && stage <= 17) {
                            screen = 0;
                            SoundFx.stop(1);
                            if (returnScreen == 10) {
                                screen = 10;
                                if (LevelLoader.levelThemes[stage - 1] == 1) {
                                    SoundFx.play(1);
                                    return;
                                }
                                if (LevelLoader.levelThemes[stage - 1] == 2) {
                                    SoundFx.play(2);
                                    return;
                                }
                                SoundFx.play(3);
                            }
                            return;
                        }
                        screen = 9;
                        return;
                    }
                    if (activeMenu[menuCursor] == 9) {
                        SoundFx.stop(0);
                        Game.instance.quit();
                        return;
                    }
                    if (activeMenu[menuCursor] == 13) {
                        prevMenuMode = menuMode;
                        previousMenu = activeMenu;
                        activeMenu = settingsMenu;
                        menuMode = 2;
                        savedMenuIndex = menuCursor;
                        menuCursor = 0;
                        return;
                    }
                    if (activeMenu[menuCursor] == 14) {
                        SoundFx.enabled = !SoundFx.enabled;
                        if (!SoundFx.enabled) {
                            SoundFx.stop(0);
                            return;
                        }
                        SoundFx.setVolume(defaultVolume);
                        SoundFx.play(0);
                        return;
                    }
                    if (activeMenu[menuCursor] == 15) {
                        hintsOn = !hintsOn;
                        return;
                    }
                    if (activeMenu[menuCursor] == 7) {
                        String msg = getText((short) 112);
                        if (lookUpDown) {
                            msg += "\n" + getText((short) 114);
                        }
                        if (lookSideways) {
                            msg += "\n" + getText((short) 115);
                        }
                        setText(msg + "\n\n" + getText((short) 113));
                        screen = 6;
                        return;
                    }
                    if (activeMenu[menuCursor] == 6) {
                        setText(getText((short) 0) + "\n" + getText((short) 22)
                                + version + "\n" + getText((short) 35)
                                + "\n" + getText((short) 38) + "\n"
                                + getText((short) 37) + "\n"
                                + getText((short) 36));
                        screen = 6;
                        return;
                    }
                    if (activeMenu[menuCursor] == 4) {
                        setText(buildScoreList());
                        screen = 5;
                        return;
                    }
                    if (activeMenu[menuCursor] == 5) {
                        prevMenuMode = menuMode;
                        previousMenu = activeMenu;
                        returnScreen = screen;
                        savedMenuIndex = menuCursor;
                        cutsceneLoaded = false;
                        screen = 13;
                        menuMode = 5;
                        return;
                    }
                    return;
                case -6:
                    if (menuMode != 1 && menuMode != 0) {
                        if (menuMode != 2 && menuMode != 4) {
                            if (menuMode == 3) {
                                screen = 2;
                                activeMenu = menuMain;
                                menuMode = 0;
                                menuCursor = 0;
                            }
                            return;
                        }
                        menuMode = prevMenuMode;
                        activeMenu = previousMenu;
                        menuCursor = savedMenuIndex;
                        return;
                    }
                    SoundFx.stop(0);
                    Game.instance.quit();
                    return;
                case 1:
                case 50:
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = (byte) (activeMenu.length - 1);
                    }
                    return;
                case 6:
                case 56:
                    menuCursor++;
                    if (menuCursor > activeMenu.length - 1) {
                        menuCursor = 0;
                    }
                    return;
                default:
                    return;
            }
        }
        if (screen == 6 || screen == 5) {
            switch (key) {
                case -7:
                case 8:
                case 53:
                case 6:
                case 56:
                    if (textCursor != textEnd && textEnd != textValue.length()) {
                        textCursor = textEnd;
                        return;
                    }
                    textCursor = 0;
                    return;
                case -6:
                    if (pendingPause) {
                        restartLevel();
                    }
                    screen = 2;
                    break;
                default:
                    break;
            }
            return;
        }
        if (screen == 7) {
            switch (key) {
                case -7:
                    lowerCase = !lowerCase;
                    if (lowerCase) {
                        nameCase[nameCursor] = 0;
                        return;
                    }
                    nameCase[nameCursor] = 1;
                    return;
                case -6:
                case -5:
                case 8:
                case 53:
                    String name = "";
                    for (byte k = 0; k < nameChars.length; k++) {
                        if (nameCase[k] == 1) {
                            name += charsUpper[nameChars[k]] == '_' ? " "
                                    : String.valueOf(charsUpper[nameChars[k]]);
                        } else {
                            name += charsLower[nameChars[k]] == '_' ? " "
                                    : String.valueOf(charsLower[nameChars[k]]);
                        }
                    }
                    insertScore(PlayerSprite.score, name);
                    setText(buildScoreList());
                    screen = 5;
                    activeMenu = menuMain;
                    menuMode = 0;
                    menuCursor = 0;
                    break;
                case 1:
                case 50:
                    nameChars[nameCursor]++;
                    if (nameChars[nameCursor] > charsUpper.length - 1) {
                        nameChars[nameCursor] = 0;
                        return;
                    }
                    break;
                case 2:
                case 52:
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = (byte) (nameChars.length - 1);
                    }
                    if (nameCursor > nameChars.length - 1) {
                        nameCursor = 0;
                    }
                    lowerCase = nameCase[nameCursor] != 1;
                    return;
                case 5:
                case 54:
                    nameCursor++;
                    if (nameCursor > nameChars.length - 1) {
                        nameCursor = 0;
                    }
                    lowerCase = nameCase[nameCursor] != 1;
                    return;
                case 6:
                case 56:
                    nameChars[nameCursor]--;
                    if (nameChars[nameCursor] < 0) {
                        nameChars[nameCursor] = (byte) (charsUpper.length - 1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (screen == 3) {
            stageEndShown = false;
            if (stage >= 17) {
                screen = 9;
            }
            return;
        }
        if (screen == 13) {
            switch (key) {
                case -7:
                    confirmYes = true;
                    return;
                case -6:
                case -5:
                case 8:
                case 53:
                    if (!confirmYes) {
                        screen = returnScreen;
                        activeMenu = previousMenu;
                        menuMode = prevMenuMode;
                        menuCursor = savedMenuIndex;
                        cutsceneIndex = 0;
                        cutsceneImage = null;
                        return;
                    }
                    confirmYes = false;
                    return;
                case 2:
                case 52:
                    cutsceneLoaded = false;
                    if (cutsceneIndex > 0) {
                        cutsceneIndex--;
                        return;
                    }
                    cutsceneIndex = (byte) (cutsceneCount - 1);
                    return;
                case 5:
                case 54:
                    cutsceneLoaded = false;
                    if (cutsceneIndex < cutsceneCount - 1) {
                        cutsceneIndex++;
                        return;
                    }
                    cutsceneIndex = 0;
                    return;
                default:
                    return;
            }
        }
        if (screen == 12) {
            switch (key) {
                case -7:
                case -6:
                case -5:
                case 8:
                case 53:
                    PlayerSprite.branch = activePlayer == slotA ? (byte) 0 : (byte) 1;
                    enterStageEnd();
                    return;
                case 2:
                case 5:
                case 52:
                case 54:
                    short temp = activePlayer;
                    players[inactivePlayer].idleFrames = 0;
                    activePlayer = inactivePlayer;
                    inactivePlayer = temp;
                    break;
                default:
                    break;
            }
            return;
        }
        if (screen == 10) {
            if ((key == 53 || key == 6 || key == 8 || key == 56) && textInput) {
                if (textCursor != textEnd && textEnd != textValue.length()) {
                    textCursor = textEnd;
                } else {
                    textInput = false;
                }
            }
            if (!textInput && subState == 4) {
                fadeIndex += 2;
                if (fadeIndex >= bonusActor.pixelData.length) {
                    subState = 5;
                }
            }
            return;
        }
        if (screen == 1 && introStep == menuRows) {
            if (key == -6) {
                SoundFx.enabled = false;
                introStep = (byte) (menuRows + 1);
            }
            if (key == -7 || key == 53 || key == 8) {
                SoundFx.enabled = true;
                introStep = (byte) (menuRows + 1);
            }
        }
    }

    public final void setTickPending() {
        tickPending = true;
    }

    // Etiquetas de las teclas de función en las esquinas inferiores
    private void drawTitleText(Graphics g, String first, String second) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Level.none() == -1) {
            int footerY = fontHeightB + fontTableB[2] + 1;
            g.setColor(colorSky);
            String leftText;
            String rightText;
            if (swapText) {
                leftText = first;
                rightText = second;
            } else {
                leftText = second;
                rightText = first;
            }
            if (screen == 1) {
                drawWrappedText(g, rightText, screenWidth - fontTableB[2] - 1,
                        screenHeight - footerY, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
                drawWrappedText(g, rightText, screenWidth - fontTableB[2] + 1,
                        screenHeight - footerY, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
                drawWrappedText(g, rightText, screenWidth - fontTableB[2],
                        screenHeight - footerY - 1, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
                drawWrappedText(g, rightText, screenWidth - fontTableB[2],
                        screenHeight - footerY + 1, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
            }
            drawWrappedText(g, rightText, screenWidth - fontTableB[2],
                    screenHeight - footerY, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
            if (screen == 1) {
                drawWrappedText(g, leftText, fontTableB[2] - 1, screenHeight - footerY,
                        screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                drawWrappedText(g, leftText, fontTableB[2] + 1, screenHeight - footerY,
                        screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                drawWrappedText(g, leftText, fontTableB[2], screenHeight - footerY - 1,
                        screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                drawWrappedText(g, leftText, fontTableB[2], screenHeight - footerY + 1,
                        screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
            }
            drawWrappedText(g, leftText, fontTableB[2], screenHeight - footerY,
                    screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void addProgress(int delta) {
        setProgress(progress + delta);
    }

    private static void setProgress(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        progress = value;
    }

    private static void setProgressBounds(int x, int y, int w, int h) {
        progressX = x;
        progressY = y;
        progressW = w;
        progressH = h;
        progress = 0;
    }

    // Barra de progreso
    private static synchronized void drawProgressBar(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(progressX, progressY, progressW, progressH);
        g.setColor(0x000000);
        if (waveOffset > screenWidth) {
            waveOffset = 0;
        }
        LevelLoader.fillGradient(g, 0, progressY, waveOffset, screenHeight, 0, 0xCC, 0xFF, 0x33, 0x33, 0x99, 1, 0);
        LevelLoader.fillGradient(g, waveOffset, progressY, screenWidth, screenHeight, 0x33, 0x33, 0x99, 0, 0xCC, 0xFF, 1, 0);
        waveOffset += 20;
    }

    // ==================== MOTOR GRÁFICO ====================
    public final synchronized void paint(Graphics g) {
        DirectGraphics gd = DirectUtils.getDirectGraphics(g);
        paintStart = System.currentTimeMillis();
        g.setFont(font);
        if (initialized) {
            if (screen == 0) {
                frameStart = System.currentTimeMillis();
                g.setClip(0, 0, screenWidth, screenHeight);
                try {
                    LevelLoader.renderWorld(g, stage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (triggerActor != null && triggerActor.active
                        && triggerActor.spriteType == 30) {
                    drawActor(g, gd, triggerActor);
                }
                for (short done = 0; done < LevelLoader.type3Count; done++) {
                    Actor spring = LevelLoader.type3Actors[done];
                    if (spring.active && !spring.paused && spring.flipped) {
                        drawActor(g, gd, spring);
                    }
                }
                for (short done = 0; done < LevelLoader.type4Count; done++) {
                    Actor trigger = LevelLoader.type4Actors[done];
                    if (trigger.active && trigger.flipped
                            && trigger.spriteType != 28
                            && trigger.spriteType != 29) {
                        drawActor(g, gd, trigger);
                        int seX = trigger.x - camX;
                        int tmpY = trigger.y + 5 - camY + viewOffsetY;
                        if (players[activePlayer].active
                                && players[activePlayer].startX == trigger.x
                                && players[activePlayer].startY == trigger.y) {
                            if (activePlayer == 0) {
                                drawImageFrame(g, sprites[26], 27, 1, seX + 6, tmpY - 26);
                            } else {
                                drawImageFrame(g, sprites[26], 27, 2, seX + 7, tmpY - 32);
                            }
                        }
                        if (players[inactivePlayer].active
                                && players[inactivePlayer].startX == trigger.x
                                && players[inactivePlayer].startY == trigger.y) {
                            if (inactivePlayer == 0) {
                                drawImageFrame(g, sprites[26], 27, 1, seX + 6, tmpY - 26);
                            } else {
                                drawImageFrame(g, sprites[26], 27, 2, seX + 7, tmpY - 32);
                            }
                        }
                    }
                }
                for (short done = 0; done < LevelLoader.type2Count; done++) {
                    Actor item = LevelLoader.type2Actors[done];
                    if (item.active && item.flipped) {
                        drawActor(g, gd, item);
                    }
                }
                for (short done = 0; done < LevelLoader.type1Count; done++) {
                    Actor enemy = LevelLoader.type1Actors[done];
                    if (enemy.active && enemy.flipped) {
                        if (enemy.spriteType == 12) {
                            drawSegmentedActor(g, gd, enemy);
                            if (enemy.groundTileY >= 0) {
                                enemy.groundTileY--;
                            }
                        } else {
                            drawActor(g, gd, enemy);
                        }
                        if (enemy.groundTileX >= 0) {
                            PlayerSprite.startSprite.x = enemy.x + (enemy.frameWidth >> 1)
                                    - (PlayerSprite.startSprite.frameWidth >> 1);
                            PlayerSprite.startSprite.y = enemy.y - enemy.frameHeight - 5;
                            drawActor(g, gd, PlayerSprite.startSprite);
                            enemy.groundTileX--;
                        }
                    } else if (!enemy.flipped && enemy.spriteType == 12) {
                        enemy.groundTileY = 0;
                    }
                }
                if (players[inactivePlayer].flipped) {
                    if (players[inactivePlayer].groundTileY >= 0) {
                        PlayerSprite.exitSprite.x = players[inactivePlayer].x;
                        PlayerSprite.exitSprite.y = players[inactivePlayer].y;
                        drawActor(g, gd, PlayerSprite.exitSprite);
                        players[inactivePlayer].groundTileY--;
                    }
                    drawActor(g, gd, players[inactivePlayer]);
                    drawActor(g, gd, cameraActor);
                    if (players[inactivePlayer].groundTileX >= 0) {
                        PlayerSprite.startSprite.x = players[inactivePlayer].x + 5;
                        PlayerSprite.startSprite.y = players[inactivePlayer].y
                                - players[inactivePlayer].frameHeight - 5;
                        drawActor(g, gd, PlayerSprite.startSprite);
                        players[inactivePlayer].groundTileX--;
                    }
                }
                if (players[activePlayer].flipped) {
                    if (players[activePlayer].groundTileY >= 0) {
                        PlayerSprite.exitSprite.x = players[activePlayer].x
                                + (players[activePlayer].frameWidth >> 1)
                                - (PlayerSprite.exitSprite.frameWidth >> 1);
                        PlayerSprite.exitSprite.y = players[activePlayer].y
                                - (players[activePlayer].frameHeight >> 1)
                                + (PlayerSprite.exitSprite.frameHeight >> 1);
                        drawActor(g, gd, PlayerSprite.exitSprite);
                        players[activePlayer].groundTileY--;
                    }
                    drawActor(g, gd, players[activePlayer]);
                    drawActor(g, gd, cameraActor);
                    if (players[activePlayer].groundTileX >= 0) {
                        PlayerSprite.startSprite.x = players[activePlayer].x + 5;
                        PlayerSprite.startSprite.y = players[activePlayer].y
                                - players[activePlayer].frameHeight - 5;
                        drawActor(g, gd, PlayerSprite.startSprite);
                        players[activePlayer].groundTileX--;
                    }
                }
                for (short done = 0; done < LevelLoader.type5Count; done++) {
                    Actor projectile = LevelLoader.type5Actors[done];
                    if (projectile.active && projectile.flipped) {
                        drawActor(g, gd, projectile);
                    }
                }
                for (int i = 0; i < EnemyAi.actors.length; i++) {
                    Actor enemy = EnemyAi.actors[i];
                    if (enemy != null && enemy.active && enemy.flipped) {
                        drawActor(g, gd, enemy);
                    }
                }
                players[activePlayer].shotCount = 0;
                for (int i = 0; i < PlayerSprite.actorPool.length; i++) {
                    if (PlayerSprite.actorPool[i] != null
                            && !inView(PlayerSprite.actorPool[i], camX - menuWidth,
                            camY - menuWidth, camRight + menuWidth, camBottom + menuWidth)) {
                        PlayerSprite.actorPool[i].flipped = false;
                        PlayerSprite.actorPool[i].active = false;
                    }
                    if (PlayerSprite.actorPool[i] != null
                            && PlayerSprite.actorPool[i].active
                            && PlayerSprite.actorPool[i].flipped) {
                        drawActor(g, gd, PlayerSprite.actorPool[i]);
                        if (PlayerSprite.actorPool[i] != null
                                && PlayerSprite.actorPool[i].flipped) {
                            EnemyAi.updateActor(PlayerSprite.actorPool[i]);
                            if (PlayerSprite.actorPool[i].flipped
                                    && PlayerSprite.actorPool[i].active) {
                                players[activePlayer].shotCount++;
                            }
                        }
                    }
                }
                drawHud(g);
                g.setClip(screenWidth - arrowImage.getWidth(),
                        screenHeight - (arrowImage.getHeight() >> 1),
                        arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                g.drawImage(arrowImage, screenWidth - arrowImage.getWidth(),
                        screenHeight - arrowImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (textInput) {
                    textEnd = drawBoxedText(g, textCursor, 0, textPad, (byte) 2);
                }
                if (messageTimer > 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(colorText);
                    if (messageTimer % 4 <= 1) {
                        wrapText(g, messageText, 0, 5, lineLimit, screenMargin,
                                (viewHeight >> 1) - textGap, 1);
                    }
                    messageTimer--;
                }
            } else if (screen == 11) {
                if (cutsceneStep <= cutsceneHold) {
                    drawWrappedText(g, getText((short) 28), screenWidth >> 1,
                            (screenHeight >> 1) - screenOffsetY, screenWidth,
                            screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                } else if (cutsceneStep >= cutsceneHold + 1) {
                    g.setColor(colorPanel);
                    g.setClip(0, 0, clipX0, screenHeight);
                    drawBackdrop(g);
                    g.setClip(clipX1, 0, screenWidth, screenHeight);
                    drawBackdrop(g);
                    g.setClip(0, 0, screenWidth, clipY0);
                    drawBackdrop(g);
                    g.setClip(0, clipY1, screenWidth, screenHeight);
                    drawBackdrop(g);
                }
            } else if (screen == 1) {
                if (introStep > 0 && introStep < menuHeight) {
                    // Paleta activa para cada logo (indexada desde 0)
                    g.setColor(logoColors[introStep - 1]);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (logoImage != null) {
                        g.drawImage(logoImage,
                                (screenWidth >> 1) - (logoImage.getWidth() >> 1),
                                screenHeight / 2 - logoImage.getHeight() / 2,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        LevelLoader.fillGradient(g, 0, 0, screenWidth, screenHeight,
                                153, 255, 255, 0, 102, 204, 2, 0);
                        g.setColor(colorGrey);
                        g.fillRect(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY,
                                screenWidth, screenOffsetY);
                        g.setColor(colorLight);
                        g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + menuX,
                                screenWidth, menuTop - fontTableB[2] + menuX + (lineSpacing >> 1) * screenOffsetY);
                        g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + screenOffsetY + menuX,
                                screenWidth, menuTop - fontTableB[2] + screenOffsetY + menuX + (lineSpacing >> 1) * screenOffsetY);
                        drawWrappedText(g, getText((short) 26), screenWidth >> 1,
                                menuTop + (lineSpacing >> 1) * screenOffsetY,
                                screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                        drawProgressBar(g);
                    }
                } else if (introStep > menuHeight) {
                    g.setColor(colorBlue);
                    LevelLoader.fillGradient(g, 0, 0, screenWidth, screenHeight,
                            153, 255, 255, 0, 102, 204, 2, 0);
                    if (introImage != null) {
                        g.drawImage(introImage, (screenWidth >> 1) - (introImage.getWidth() >> 1),
                                titleDrawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(colorGrey);
                        g.fillRect(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY,
                                screenWidth, screenOffsetY);
                        g.setColor(colorLight);
                        g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + menuX,
                                screenWidth, menuTop - fontTableB[2] + menuX + (lineSpacing >> 1) * screenOffsetY);
                        g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + screenOffsetY + menuX,
                                screenWidth, menuTop - fontTableB[2] + screenOffsetY + menuX + (lineSpacing >> 1) * screenOffsetY);
                        drawWrappedText(g, getText((short) 26), screenWidth >> 1,
                                menuTop + (lineSpacing >> 1) * screenOffsetY,
                                screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                        drawProgressBar(g);
                    }
                    if (logoImage != null) {
                        g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1),
                                0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (introStep > menuHeight && introStep < menuRows) {
                        drawProgressBar(g);
                        g.setColor(colorDark);
                        wrapText(g, getText((short) 26), 0, 2, lineLimit, screenMargin - 1, screenHeight - 52, 1);
                        wrapText(g, getText((short) 26), 0, 2, lineLimit, screenMargin + 1, screenHeight - 52, 1);
                        wrapText(g, getText((short) 26), 0, 2, lineLimit, screenMargin, screenHeight - 53, 1);
                        wrapText(g, getText((short) 26), 0, 2, lineLimit, screenMargin, screenHeight - 51, 1);
                        g.setColor(colorText);
                        wrapText(g, getText((short) 26), 0, 2, lineLimit, screenMargin, screenHeight - 52, 1);
                    } else {
                        g.setColor(colorDark);
                        wrapText(g, getText((short) 27), 0, 2, lineLimit, screenMargin - 1, screenHeight - 52, 1);
                        wrapText(g, getText((short) 27), 0, 2, lineLimit, screenMargin + 1, screenHeight - 52, 1);
                        wrapText(g, getText((short) 27), 0, 2, lineLimit, screenMargin, screenHeight - 53, 1);
                        wrapText(g, getText((short) 27), 0, 2, lineLimit, screenMargin, screenHeight - 51, 1);
                        g.setColor(colorText);
                        wrapText(g, getText((short) 27), 0, 2, lineLimit, screenMargin, screenHeight - 52, 1);
                        drawTitleText(g, getText((short) 23), getText((short) 24));
                    }
                }
            } else if (screen == 2 && menuMode == 3) { // mapa
                LevelLoader.fillGradient(g, 0, 0, screenWidth, screenHeight,
                        51, 153, 204, 179, 238, 255, 2, LevelLoader.gradientStep);
                int mapX = (screenWidth >> 1) - (mapImage.getWidth() >> 1);
                g.drawImage(mapImage, mapX, mapTop, Graphics.TOP | Graphics.LEFT);
                for (int st = 1; st <= 17; st++) {
                    short posX = Actor.getFrameValue(44, st - 1, 0);
                    short posY = Actor.getFrameValue(44, st - 1, 1);
                    int markerType = 0;
                    if (PlayerSprite.branch == -1) {
                        if (st == stage) {
                            markerType = 2; // nivel actual
                        }
                        if (st < stage) {
                            markerType = 1; // nivel completado
                        }
                    } else if (PlayerSprite.branch == 0) {
                        if (st == branchStage + 3 || st == branchStage + 4) {
                            markerType = 0;
                        } else {
                            if (st == stage) {
                                markerType = 2;
                            }
                            if (st < stage) {
                                markerType = 1;
                            }
                        }
                    } else if (PlayerSprite.branch == 1) {
                        if (st == branchStage + 1 || st == branchStage + 2) {
                            markerType = 0;
                        } else {
                            if (st == stage) {
                                markerType = 2;
                            }
                            if (st < stage) {
                                markerType = 1;
                            }
                        }
                    }
                    int markX = mapX + posX;
                    int markY = mapTop + posY;
                    short markW = Actor.getFrameValue(45, markerType, 2);
                    short markH = Actor.getFrameValue(45, markerType, 3);
                    g.setClip(markX, markY - markH, markW, markH);
                    g.drawImage(markImage, markX - Actor.getFrameValue(45, markerType, 0),
                            markY - spriteShiftY + (markImage.getHeight() - Actor.getFrameValue(45, markerType, 1)),
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                drawWrappedText(g, getText((short) activeMenu[0]) + " "
                                + (stage > branchStage + 2 ? stage - 2 : stage),
                        screenWidth >> 1, fadeEnd, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                drawTitleText(g, getText((short) 25), getText((short) 12));
                cheatActive = true;
            } else if (screen == 2) { // Menú
                drawBackdrop(g);
                short offsetY = 0;
                byte before = (byte) (activeMenu.length > 4 ? lineSpacing / 2 : 1);
                byte after = (byte) (activeMenu.length > 4 ? lineSpacing / 2 : 1);
                if (activeMenu.length <= lineSpacing) {
                    before = menuCursor;
                    after = (byte) (activeMenu.length - menuCursor - 1);
                }
                for (byte i = (byte) (menuCursor - before); i <= (byte) (menuCursor + after); i++) {
                    byte k = i;
                    if (i < 0) {
                        k = (byte) (activeMenu.length + i);
                    } else if (i > activeMenu.length - 1) {
                        k = (byte) (i - activeMenu.length);
                    }
                    String txt = getText((short) activeMenu[k]);
                    if (activeMenu[k] == 14) { // opción sonido activa/desactiva
                        txt = SoundFx.enabled ? getText((short) activeMenu[k]) + getText((short) 16)
                                : getText((short) activeMenu[k]) + getText((short) 17);
                    } else if (activeMenu[k] == 15) {
                        txt = hintsOn ? getText((short) activeMenu[k]) + getText((short) 16)
                                : getText((short) activeMenu[k]) + getText((short) 17);
                    }
                    if (k == menuCursor) {
                        g.setColor(colorGrey);
                        g.fillRect(0, menuTop + offsetY - fontTableB[2], screenWidth, screenOffsetY);
                        g.setColor(colorLight);
                        g.drawLine(0, menuTop + offsetY - fontTableB[2] + menuX,
                                screenWidth, menuTop + offsetY - fontTableB[2] + menuX);
                        g.drawLine(0, menuTop + offsetY - fontTableB[2] + screenOffsetY + menuX,
                                screenWidth, menuTop + offsetY - fontTableB[2] + screenOffsetY + menuX);
                    }
                    g.setColor(k == menuCursor ? colorSky : colorWhite);
                    drawWrappedText(g, txt, screenWidth >> 1, menuTop + offsetY,
                            screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                    offsetY += screenOffsetY;
                }
                String option2 = null;
                if (menuMode == 1 || menuMode == 0) {
                    option2 = getText((short) 9);
                }
                if (menuMode == 2 || menuMode == 4) {
                    option2 = getText((short) 18);
                }
                drawTitleText(g, getText((short) 19), option2);
                g.setClip((screenWidth >> 1) - (arrowImage.getWidth() >> 1),
                        screenHeight - arrowImage.getHeight(),
                        arrowImage.getWidth(), arrowImage.getHeight());
                g.drawImage(arrowImage, (screenWidth >> 1) - (arrowImage.getWidth() >> 1),
                        screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else if (screen != 4 && screen != 3 && screen != 8 && screen != 9) {
                if (screen == 12) {
                    drawBackdrop(g);
                    int charY = topBarH + fontTableB[2] + 3 + 2 * screenOffsetY
                            + Actor.getFrameValue(players[slotA].spriteType, 0, 3);
                    if (charY + screenOffsetY > screenHeight - bottomBarH) {
                        charY -= screenOffsetY;
                    }
                    drawWrappedText(g, getText((short) 34), screenWidth >> 1,
                            topBarH + fontTableB[2] + 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i <= slotB; i++) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        players[i].y = charY;
                        g.setColor(i == activePlayer ? 52479 : 10066329);
                        g.fillRect(players[i].x - 10 - 1,
                                players[i].y - Actor.getFrameValue(players[i].spriteType, 0, 3) - 1,
                                42, Actor.getFrameValue(players[i].spriteType, 0, 3) + 20 + 2);
                        g.setColor(13158);
                        g.drawRect(players[i].x - 10 - 1,
                                players[i].y - Actor.getFrameValue(players[i].spriteType, 0, 3) - 1,
                                42, Actor.getFrameValue(players[i].spriteType, 0, 3) + 20 + 2);
                        g.setColor(16777215);
                        g.drawRect(players[i].x - 10 - 2,
                                players[i].y - Actor.getFrameValue(players[i].spriteType, 0, 3) - 2,
                                44, Actor.getFrameValue(players[i].spriteType, 0, 3) + 20 + 4);
                    }
                    drawCounterIcons(g, players[activePlayer].x - 30, players[activePlayer].y, barPhase);
                    drawCounterIcons(g, players[inactivePlayer].x - 30, players[inactivePlayer].y, 0);
                    for (int i = 0; i <= slotB; i++) {
                        if (i == activePlayer) {
                            players[i].frameIndex++;
                            sleepFrame(2 * screenOffsetX);
                            Actor.setAnimation(players[i], (byte) 0, false, (byte) -1);
                        } else {
                            players[i].frameIndex++;
                            if (players[i].idleFrames == 20) {
                                Actor.setAnimation(players[i], (byte) 21, false, (byte) -1);
                            } else {
                                Actor.setAnimation(players[i], (byte) 4, false, (byte) -1);
                                players[i].idleFrames++;
                            }
                        }
                        drawActor(g, gd, players[i]);
                    }
                    barPhase += 2;
                    if (barPhase >= 20) {
                        barPhase = 0;
                    }
                    // dibujar frame del mensaje
                    int frameX = (screenWidth >> 1) - (cutsceneFrame.getWidth() >> 1);
                    int frameY = screenHeight - (screenOffsetY >> 1) - (cutsceneFrame.getHeight() >> 1) - 1;
                    int halfW = cutsceneFrame.getWidth() >> 1;
                    int frameH = cutsceneFrame.getHeight();
                    g.setClip(frameX, frameY, halfW, frameH);
                    g.drawImage(cutsceneFrame, frameX, frameY, Graphics.TOP | Graphics.LEFT);
                    int rightX = (screenWidth >> 1) + 2;
                    g.setClip(rightX, frameY, halfW, frameH);
                    g.drawImage(cutsceneFrame, rightX - (cutsceneFrame.getWidth() >> 1), frameY,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawTitleText(g, getText((short) 25), "");
                } else if (screen == 13) {
                    if (!confirmYes) {
                        g.setColor(colorBlue);
                        LevelLoader.fillGradient(g, 0, 0, screenWidth, screenHeight,
                                0, 204, 255, 51, 51, 153, 2, 0);
                    } else {
                        drawBackdrop(g);
                    }
                    if (cutsceneImage != null) {
                        if (!confirmYes) {
                            g.drawImage(cutsceneImage, screenWidth >> 1, 0,
                                    Graphics.TOP | Graphics.HCENTER);
                            int frameX = (screenWidth >> 1) - (cutsceneFrame.getWidth() >> 1);
                            int frameY = screenHeight - (screenOffsetY >> 1)
                                    - (cutsceneFrame.getHeight() >> 1) - 1;
                            int halfW = cutsceneFrame.getWidth() >> 1;
                            int frameH = cutsceneFrame.getHeight();
                            g.setClip(frameX, frameY, halfW, frameH);
                            g.drawImage(cutsceneFrame, frameX, frameY, Graphics.TOP | Graphics.LEFT);
                            int rightX = (screenWidth >> 1) + 2;
                            g.setClip(rightX, frameY, halfW, frameH);
                            g.drawImage(cutsceneFrame, rightX - (cutsceneFrame.getWidth() >> 1),
                                    frameY, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            drawTextBlock(g, getText((short) 116), 0, screenWidth >> 1, titleTop, 1);
                        }
                    } else {
                        g.setColor(colorGrey);
                        g.fillRect(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY,
                                screenWidth, screenOffsetY);
                        g.setColor(colorLight);
                        g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + menuX,
                                screenWidth, menuTop - fontTableB[2] + menuX + (lineSpacing >> 1) * screenOffsetY);
                        g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + screenOffsetY + menuX,
                                screenWidth, menuTop - fontTableB[2] + screenOffsetY + menuX + (lineSpacing >> 1) * screenOffsetY);
                        drawWrappedText(g, getText((short) 26), screenWidth >> 1,
                                menuTop + (lineSpacing >> 1) * screenOffsetY,
                                screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                        drawProgressBar(g);
                    }
                    if (!confirmYes) {
                        drawTitleText(g, getText((short) 21), getText((short) 18));
                    } else {
                        drawTitleText(g, "", getText((short) 18));
                    }
                } else if (screen == 6) {
                    drawBackdrop(g);
                    g.setColor(colorWhite);
                    textEnd = drawWrapped(g, textCursor, screenMargin, titleTop);
                    if (textEnd != textValue.length() || textCursor != 0) {
                        g.setClip((screenWidth >> 1) - (arrowImage.getWidth() >> 1),
                                screenHeight - (arrowImage.getHeight() >> 1),
                                arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                        g.drawImage(arrowImage, (screenWidth >> 1) - (arrowImage.getWidth() >> 1),
                                screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    drawTitleText(g, getText((short) 20), getText((short) 18));
                } else if (screen == 5) {
                    drawBackdrop(g);
                    drawWrappedText(g, getText((short) 4), screenWidth >> 1,
                            topBarH + fontTableB[2] + 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                    drawTextBlock(g, buildScoreList(), 0, 2 * fontTableB[2],
                            topBarH + fontTableB[2] + 3 + screenOffsetY, 4);
                    drawTextBlock(g, buildNameList(), 0, screenWidth - 2 * fontTableB[2],
                            topBarH + fontTableB[2] + 3 + screenOffsetY, 8);
                    drawTitleText(g, " ", getText((short) 18));
                } else if (screen == 7) {
                    drawBackdrop(g);
                    drawWrappedText(g, getText((short) 4), screenWidth >> 1,
                            topBarH + fontTableB[2] + 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                    drawWrappedText(g, getText((short) 11), 10,
                            topBarH + fontTableB[2] + 3 + screenOffsetY, screenWidth,
                            screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                    drawWrappedText(g, String.valueOf(PlayerSprite.score), (screenWidth >> 1) + 24,
                            topBarH + fontTableB[2] + 3 + screenOffsetY, screenWidth,
                            screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                    drawWrappedText(g, getText((short) 10), screenWidth >> 1,
                            topBarH + fontTableB[2] + 3 + 2 * screenOffsetY, screenWidth,
                            screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                    short px = (short) ((screenWidth >> 1) - (nameChars.length * defaultFont >> 1));
                    int rowY = topBarH + fontTableB[2] + 3 + 3 * screenOffsetY;
                    for (byte i = 0; i < nameChars.length; i++) {
                        g.setColor(colorBlack);
                        char[] chars = nameCase[i] == 1 ? charsUpper : charsLower;
                        if (i == nameCursor && cursorVisible) {
                            drawGlyph(g, chars[nameChars[i]], px, rowY, (byte) 0);
                            if (blinkCounter > 10) {
                                cursorVisible = !cursorVisible;
                                blinkCounter = -1;
                            }
                            blinkCounter++;
                        } else if (i == nameCursor && !cursorVisible) {
                            drawGlyph(g, chars[nameChars[i]], px + 1, rowY + 1, (byte) 0);
                            if (blinkCounter > 10) {
                                cursorVisible = !cursorVisible;
                                blinkCounter = -1;
                            }
                            blinkCounter++;
                        } else if (i != nameCursor) {
                            drawGlyph(g, chars[nameChars[i]], px, rowY, (byte) 0);
                        }
                        px += defaultFont;
                    }
                    int pX = screenWidth - fontTableB[2] - Actor.getFrameValue(46, 0, 2) - 2 - defaultFont;
                    int pY = screenHeight - (screenOffsetY >> 1) - (Actor.getFrameValue(46, 0, 3) >> 1) - 1;
                    g.setClip(pX, pY, Actor.getFrameValue(46, 0, 2), Actor.getFrameValue(46, 0, 3));
                    g.drawImage(cutsceneFrame, pX - Actor.getFrameValue(46, 1, 1), pY,
                            Graphics.TOP | Graphics.LEFT);
                    int footerY = fontHeightB + fontTableB[2] + 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (lowerCase) {
                        drawWrappedText(g, "A", screenWidth - fontTableB[2], screenHeight - footerY,
                                screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
                        drawWrappedText(g, "a", screenWidth - fontTableB[2] - fontTableB[2]
                                        - Actor.getFrameValue(46, 0, 2) - 4 - defaultFont,
                                screenHeight - footerY, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        drawWrappedText(g, "a", screenWidth - fontTableB[2], screenHeight - footerY,
                                screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
                        drawWrappedText(g, "A", screenWidth - fontTableB[2] - fontTableB[2]
                                        - Actor.getFrameValue(46, 0, 2) - 4 - defaultFont,
                                screenHeight - footerY, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
                    }
                    drawTitleText(g, " ", getText((short) 25));
                } else if (screen == 10) { // mensaje al empezar el nivel
                    if (subState == 0 || subState == 2 || subState == 3 || subState == 4
                            || subState == 5) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        LevelLoader.renderWorld(g, stage);
                        for (short done = 0; done < LevelLoader.type3Count; done++) {
                            Actor spring = LevelLoader.type3Actors[done];
                            if (spring.active && !spring.paused && spring.flipped) {
                                drawActor(g, gd, spring);
                            }
                        }
                        for (short done = 0; done < LevelLoader.type4Count; done++) {
                            Actor trigger = LevelLoader.type4Actors[done];
                            if (trigger.active && trigger.spriteType != 28
                                    && trigger.spriteType != 29) {
                                drawActor(g, gd, trigger);
                            }
                        }
                        for (short done = 0; done < LevelLoader.type2Count; done++) {
                            Actor item = LevelLoader.type2Actors[done];
                            if (item.active && item.flipped) {
                                drawActor(g, gd, item);
                            }
                        }
                        for (short done = 0; done < LevelLoader.type1Count; done++) {
                            Actor enemy = LevelLoader.type1Actors[done];
                            if (enemy.active && enemy.flipped) {
                                drawActor(g, gd, enemy);
                                if (enemy.groundTileX >= 0) {
                                    PlayerSprite.startSprite.x = enemy.x + (enemy.frameWidth >> 1)
                                            - (PlayerSprite.startSprite.frameWidth >> 1);
                                    PlayerSprite.startSprite.y = enemy.y - enemy.frameHeight - 5;
                                    drawActor(g, gd, PlayerSprite.startSprite);
                                    enemy.groundTileX--;
                                }
                            }
                        }
                        if (players[inactivePlayer].flipped) {
                            drawActor(g, gd, players[inactivePlayer]);
                        }
                        if (players[activePlayer].flipped) {
                            drawActor(g, gd, players[activePlayer]);
                        }
                        drawHud(g);
                    }
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, fadeTop);
                    g.fillRect(0, fadeBottom, screenWidth, screenHeight - fadeBottom);
                    if (textInput) {
                        textEnd = drawBoxedText(g, textCursor, 0, textPad, keyedChar);
                    }
                }
            } else {
                if (screen == 3 && stageEndShown) {
                    drawBackdrop(g);
                    drawEndText(g);
                } else if (screen != 9) {
                    g.setColor(colorGrey);
                    g.fillRect(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY,
                            screenWidth, screenOffsetY);
                    g.setColor(colorLight);
                    g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + menuX,
                            screenWidth, menuTop - fontTableB[2] + menuX + (lineSpacing >> 1) * screenOffsetY);
                    g.drawLine(0, menuTop - fontTableB[2] + (lineSpacing >> 1) * screenOffsetY + screenOffsetY + menuX,
                            screenWidth, menuTop - fontTableB[2] + screenOffsetY + menuX + (lineSpacing >> 1) * screenOffsetY);
                    drawWrappedText(g, getText((short) 26), screenWidth >> 1,
                            menuTop + (lineSpacing >> 1) * screenOffsetY,
                            screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                    drawProgressBar(g);
                } else {
                    drawWrappedText(g, getText((short) 29), screenWidth >> 1,
                            (screenHeight >> 1) - screenOffsetY, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
                }
                drawn = true;
            }
        }
    }

    // Sustituye el primer '$' del texto por el valor
    private static String replaceDollar(String s, String value) {
        int index = s.indexOf('$');
        return s.substring(0, index) + value + s.substring(index + 1, s.length());
    }

    private static void drawCounterIcons(Graphics g, int ix, int y, int off) {
        for (int i = 0; i < (off > 0 ? 3 : 2); i++) {
            ix += 20;
            byte tile = LevelLoader.tileInfo[46];
            byte column = LevelLoader.tileInfo[47];
            short x = (short) (ix - camX);
            short yB = (short) (y - camY + viewOffsetY);
            short clipW = 20;
            int clipX;
            if (x < 0) {
                clipX = 0;
                clipW = (short) (20 + x);
            } else {
                clipX = x;
            }
            if (i == 0) {
                clipW -= off;
            } else {
                if (i != 1) {
                    clipW = (short) off;
                }
                clipX -= off;
            }
            g.setClip(clipX, yB, clipW, 20);
            g.drawImage(tileSheet, (short) (x - column * 20) - off,
                    (short) (yB - tile * 20), Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawBackdrop(Graphics g) {
        g.setColor(colorBlue);
        LevelLoader.fillGradient(g, 0, 0, screenWidth, screenHeight, 0, 204, 255, 51, 51, 153, 2, 0);
        if (screen != 12 && titleBg != null) {
            g.drawImage(titleBg, (screenWidth >> 1) - (titleBg.getWidth() >> 1), titleDrawY,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (logoImage != null) {
            g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1), 0,
                    Graphics.TOP | Graphics.LEFT);
        }
        // borde
        g.setColor(colorLight);
        g.drawLine(0, topBarH, screenWidth, topBarH);
        g.setColor(colorShade);
        g.drawLine(0, topBarH + 1, screenWidth, topBarH + 1);
        g.setColor(colorLight);
        g.drawLine(0, topBarH + 2, screenWidth, topBarH + 2);
        // segunda banda inferior
        g.setColor(colorLight);
        g.drawLine(0, screenHeight - bottomBarH - 2, screenWidth, screenHeight - bottomBarH - 2);
        g.setColor(colorShade);
        g.drawLine(0, screenHeight - bottomBarH - 1, screenWidth, screenHeight - bottomBarH - 1);
        g.setColor(colorLight);
        g.drawLine(0, screenHeight - bottomBarH, screenWidth, screenHeight - bottomBarH);
    }

    // Dibuja la interfaz de usuario del jugador (barras, íconos, texto)
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(31, 5, 7, 14);
        if (activePlayer == 0 && players[activePlayer].shotLevel == 1) {
            g.fillRect(38, 5, 7, 14);
            if (players[activePlayer].charging && players[activePlayer].chargeTimer > 0) {
                int h = players[activePlayer].chargeTimer * 14 / gaugeMax;
                g.setColor(colorChargeBar);
                g.fillRect(38, 19 - h, 7, h);
            }
            drawImageFrame(g, hudIcon, 42, 8, 35, 1 + Actor.getFrameValue(42, 8, 3));
        }
        if (players[activePlayer].priority == 18 && players[activePlayer].flightTime > 0) {
            if (players[activePlayer].flightTime < PlayerSprite.maxFlightTime >> 1) {
                blinkState = !blinkState;
            }
            if (blinkState) {
                int h = players[activePlayer].flightTime * 14 / PlayerSprite.maxFlightTime;
                g.setColor(colorFlightBar);
                g.fillRect(31, 19 - h, 7, h);
            }
        }
        if (activePlayer == 1) {
            int h = players[activePlayer].dashCooldown * 14 / gaugeHeight;
            if (players[activePlayer].dashCooldown >= gaugeHeight >> 1) {
                g.setColor(colorHudRed);
            } else {
                g.setColor(colorHudGreen);
            }
            g.fillRect(31, 5 + h, 7, 14 - h);
        }
        int iX = 4;
        int seX = 12;
        if (activePlayer == 1) {
            iX = 0;
            seX = 11;
        }
        drawImageFrame(g, hudIcon, 42, iX, 1, 1 + Actor.getFrameValue(42, 0, 3));
        if (!players[inactivePlayer].active) {
            drawImageFrame(g, hudIcon, 42, 9, 1, 1 + Actor.getFrameValue(42, 0, 3));
        }
        short barW = Actor.getFrameValue(42, iX + 1, 2);
        short fill = (short) ((barW - healthBarTop - healthBarBottom) * players[activePlayer].health
                / players[activePlayer].maxHealth);
        g.setClip(seX, 1 + barW - healthBarBottom - fill, barW, fill);
        drawImageFrameUnclipped(g, hudIcon, 42, iX + 1, seX, 1 + Actor.getFrameValue(42, 0, 3));
        g.setClip(0, 0, screenWidth, screenHeight);
        if (players[activePlayer].groundTileX >= 0) {
            drawImageFrame(g, hudIcon, 42, iX + 2, seX, 1 + Actor.getFrameValue(42, 0, 3));
        }
        if (players[inactivePlayer].groundTileX >= 0) {
            drawImageFrame(g, hudIcon, 42, iX + 3, 3, 1 + Actor.getFrameValue(42, 0, 3));
        }
        if (PlayerSprite.lives - 1 > 0) {
            drawWrappedText(g, " " + (PlayerSprite.lives - 1), 44,
                    1 + fontTableB[2], screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
        }
        drawWrappedText(g, " " + PlayerSprite.score, screenWidth - fontTableB[2],
                1 + fontTableB[2], screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
    }

    // Texto de la pantalla de fin de nivel
    private void drawEndText(Graphics g) {
        String msg = getText((short) (95 + lastStage - 1));
        msg = msg + "\n" + getText((short) 28);
        msg = msg + "\n" + replaceDollar(getText((short) 30), Integer.toString(PlayerSprite.lives));
        setText(msg + "\n" + replaceDollar(getText((short) 32), Integer.toString(PlayerSprite.score)));
        g.setColor(colorText);
        drawWrapped(g, 0, screenMargin, titleTop);
    }

    // Dibuja un cuadro de texto con margen (usado en mensajes)
    private int drawBoxedText(Graphics g, int cursor, int y, byte lines, byte icon) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        int boxH = lineHeight * (lines + 1) + 10;
        g.fillRect(0, y, viewWidth, boxH);
        g.setColor(colorFrame);
        g.drawRect(1, 1, screenWidth - 3, boxH - 3);
        blinkPhase = (byte) (blinkPhase > 0 ? 0 : 1);
        g.setClip(screenWidth - arrowImage.getWidth() - 3,
                boxH - (arrowImage.getHeight() >> 1) + blinkPhase - 3,
                arrowImage.getWidth(), arrowImage.getHeight() >> 1);
        g.drawImage(arrowImage, screenWidth - arrowImage.getWidth() - 3,
                boxH - arrowImage.getHeight() + blinkPhase - 3,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colorFrame);
        g.drawRect(1, 1, screenWidth - 3, boxH - 3);
        g.drawImage(markerImage, (screenWidth >> 1) - (markerImage.getWidth() >> 1), boxH - 2,
                Graphics.TOP | Graphics.LEFT);
        int nameY = 0;
        if (icon != -1) {
            if (icon == 0) {
                drawWrappedText(g, getText((short) 90), 3, 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                nameY = lineHeight;
            } else if (icon == 1) {
                drawWrappedText(g, getText((short) 91), 3, 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                nameY = lineHeight;
            } else if (icon == 3) {
                drawWrappedText(g, getText((short) 93), 3, 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                nameY = lineHeight;
            } else if (icon == 4) {
                drawWrappedText(g, getText((short) 92), 3, 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                nameY = lineHeight;
            } else if (icon == 2) {
                drawWrappedText(g, getText((short) 94), 3, 3, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
                nameY = lineHeight;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        return wrapText(g, textValue, cursor, lines, viewWidth - 10, 3, y + textGap + nameY, 4);
    }

    // Parte el texto en líneas; devuelve dónde empieza el texto no dibujado
    private int wrapText(Graphics g, String txt, int cursor, int maxLines, int maxWidth,
                         int x, int y, int anchor) {
        int startC = cursor;
        int index = cursor;
        int lines = 0;
        int lineW = 0;
        int prevAnchor = anchor;
        int curAnchor = anchor;
        int delim = cursor;
        int lineStart = cursor;
        while (index < txt.length() && lines < maxLines) {
            lineHeight = fontHeightB + 2 * fontTableB[2];
            char ch = txt.charAt(index);
            int newW = lineW += charW - 1;
            prevAnchor = curAnchor;
            delim = ch == ' ' ? index : delim;
            // los caracteres 1, 2 y 3 cambian la alineación de la línea
            curAnchor = ch == '\n' ? anchor : ch == '\u0003' ? 8 : ch == '\u0002' ? 1
                    : ch == '\u0001' ? 4 : curAnchor;
            if (lineW >= maxWidth) {
                if (lineStart <= delim) {
                    index = delim;
                }
                if (txt.charAt(startC) == ' ') {
                    startC++;
                }
                if (startC < index) {
                    drawWrappedText(g, txt.substring(startC, index), x, y, screenWidth,
                            screenHeight, (byte) 0, prevAnchor);
                    if ((lineW < maxWidth || lineW >= maxWidth && ch == ' ') && newW == lineW) {
                        index++;
                    }
                    startC = index;
                    lineStart = index + 1;
                    y += lineHeight;
                    lines++;
                    lineW = 0;
                    continue;
                }
                drawWrappedText(g, txt.substring(index, startC), x, y, screenWidth,
                        screenHeight, (byte) 0, prevAnchor);
                lineStart = startC + 1;
                index = startC;
                y += lineHeight;
                lines++;
                lineW = 0;
                continue;
            }
            if (ch != '\n' && prevAnchor == curAnchor) {
                index++;
                continue;
            }
            if (txt.charAt(startC) == ' ') {
                startC++;
            }
            drawWrappedText(g, txt.substring(startC, index), x, y, screenWidth,
                    screenHeight, (byte) 0, prevAnchor);
            if ((lineW < maxWidth || lineW >= maxWidth && ch == ' ') && newW == lineW) {
                index++;
            }
            startC = index;
            lineStart = index + 1;
            y += lineHeight;
            lines++;
            lineW = 0;
        }
        if (index == txt.length() && startC < index) {
            drawWrappedText(g, txt.substring(startC, index).trim(), x, y, screenWidth,
                    screenHeight, (byte) 0, prevAnchor);
            startC = index;
        }
        return startC;
    }

    private int drawTextBlock(Graphics g, String txt, int cursor, int x, int y, int anchor) {
        return wrapText(g, txt, cursor, charSpacing, lineLimit, x, y, anchor);
    }

    private int drawWrapped(Graphics g, int cursor, int x, int y) {
        return wrapText(g, textValue, cursor, charSpacing, lineLimit, x, y, 1);
    }

    private void setText(String s) {
        this.textValue = s;
        textEnd = 0;
        textCursor = 0;
    }

    private static void drawImageFrame(Graphics g, Image img, int typeIdx,
                                       int frameIdx, int screenX, int screenY) {
        int finalX = screenX + Actor.getFrameValue(typeIdx, frameIdx, 4);
        int finalY = screenY - spriteShiftY;
        short spriteWidth = Actor.getFrameValue(typeIdx, frameIdx, 2);
        short spriteHeight = Actor.getFrameValue(typeIdx, frameIdx, 3);
        g.setClip(finalX, screenY - spriteHeight, spriteWidth, spriteHeight);
        g.drawImage(img, finalX - Actor.getFrameValue(typeIdx, frameIdx, 0),
                finalY + (img.getHeight() - Actor.getFrameValue(typeIdx, frameIdx, 1)),
                Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Igual que drawImageFrame pero respeta el recorte ya fijado
    private static void drawImageFrameUnclipped(Graphics g, Image img, int typeIdx,
                                                int frameIdx, int x, int y) {
        int finalX = x + Actor.getFrameValue(typeIdx, frameIdx, 4);
        int finalY = y - spriteShiftY;
        g.drawImage(img, finalX - Actor.getFrameValue(typeIdx, frameIdx, 0),
                finalY + (img.getHeight() - Actor.getFrameValue(typeIdx, frameIdx, 1)),
                Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static synchronized void drawActor(Graphics g, DirectGraphics gd, Actor actor) {
        int oClipW = g.getClipWidth();
        int oClipH = g.getClipHeight();
        int clipX = actor.x - camX + Actor.getFrameValue(actor.spriteType, actor.frameValue, 4);
        int clipY = actor.y + 5 - camY + viewOffsetY;
        if (actor.spriteType >= 13 && actor.spriteType <= 15
                || actor.spriteType >= 47 && actor.spriteType <= 49) {
            clipY += Actor.getFrameValue(actor.spriteType, actor.frameValue, 3) - 5;
        }
        int finalX = clipX;
        int spriteWidth = Actor.getFrameValue(actor.spriteType, actor.frameValue, 2);
        int spriteHeight = Actor.getFrameValue(actor.spriteType, actor.frameValue, 3);
        int finalY2 = clipY - spriteShiftY;
        if (actor.spriteType >= 20 && actor.spriteType <= 24 || actor.spriteType == 31) {
            clipY -= 5;
            finalY2 -= 5;
            clipX += 2;
            finalX += 2;
        }
        if (actor.spriteType >= 16 && actor.spriteType <= 18) {
            finalY2 = clipY -= Actor.getFrameValue(actor.spriteType, 0, 3)
                    - Actor.getFrameValue(actor.spriteType, actor.frameValue, 3);
        }
        if (actor.spriteType == 26) {
            clipY += 4;
            finalY2 += 4;
        }
        if (actor.spriteType == 5 && actor.state != 6) {
            clipY -= 8;
            finalY2 -= 8;
        }
        if (clipX < 0) {
            spriteWidth += clipX;
            clipX = 0;
        }
        if (clipY - spriteHeight < 0) {
            spriteHeight = clipY;
        }
        if (finalX + spriteWidth > Level.width) {
            spriteWidth = (short) (Level.width - finalX);
        }
        if (finalY2 > Level.height) {
            spriteHeight -= (short) (finalY2 - Level.height);
            clipY = Level.height;
        }
        g.setClip(clipX, clipY - spriteHeight, spriteWidth, spriteHeight);
        if (Actor.getFrameValue(actor.spriteType, actor.frameValue, 1) > actor.image.getHeight() + 1) {
            // fotograma reflejado horizontalmente
            int over = Actor.getFrameValue(actor.spriteType, actor.frameValue, 1) - actor.image.getHeight();
            gd.drawImage(actor.image,
                    finalX - Actor.getFrameValue(actor.spriteType, actor.frameValue, 0),
                    finalY2 + (actor.image.getHeight() - over), Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(actor.image,
                    finalX - Actor.getFrameValue(actor.spriteType, actor.frameValue, 0),
                    finalY2 + (actor.image.getHeight()
                            - Actor.getFrameValue(actor.spriteType, actor.frameValue, 1)),
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setClip(0, 0, oClipW, oClipH);
    }

    // Draw a segmented actor
    private static void drawSegmentedActor(Graphics g, DirectGraphics gd, Actor actor) {
        int oClipW = g.getClipWidth();
        int oClipH = g.getClipHeight();
        for (int i = actor.size / 20 - 1; i > -1; i--) {
            int n = i * (Actor.getFrameValue(actor.spriteType, actor.frameValue, 2) - 8);
            int clipX = actor.x - camX + Actor.getFrameValue(actor.spriteType, actor.frameValue, 4) + n;
            int clipY = segmentY[i] + 5 - camY + viewOffsetY;
            int seX = clipX;
            int spriteWidth = Actor.getFrameValue(actor.spriteType, actor.frameValue, 2);
            int spriteHeight = Actor.getFrameValue(actor.spriteType, actor.frameValue, 3);
            int finalY = clipY - spriteShiftY;
            if (clipX < 0) {
                spriteWidth += clipX;
                clipX = 0;
            }
            if (clipY - spriteHeight < 0) {
                spriteHeight = clipY;
            }
            if (seX + spriteWidth > Level.width) {
                spriteWidth = (short) (Level.width - seX);
            }
            if (finalY > Level.height) {
                spriteHeight -= (short) (finalY - Level.height);
                clipY = Level.height;
            }
            g.setClip(clipX, clipY - spriteHeight, spriteWidth, spriteHeight);
            if (Actor.getFrameValue(actor.spriteType, actor.frameValue, 1) > actor.image.getHeight() + 1) {
                int over = Actor.getFrameValue(actor.spriteType, actor.frameValue, 1) - actor.image.getHeight();
                gd.drawImage(actor.image,
                        seX - Actor.getFrameValue(actor.spriteType, i == 1 ? actor.frameValue : 0, 0),
                        finalY + (actor.image.getHeight() - over), Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(actor.image,
                        seX - Actor.getFrameValue(actor.spriteType, i == 0 ? actor.frameValue : 0, 0),
                        finalY + (actor.image.getHeight()
                                - Actor.getFrameValue(actor.spriteType, actor.frameValue, 1)),
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            g.setClip(0, 0, oClipW, oClipH);
        }
    }

    public static final boolean touches(Actor a, Actor b) {
        return overlaps(a, b, (short) 0);
    }

    private static boolean overlaps(Actor actor, Actor other, short margin) {
        if (other.spriteType != 5) {
            return other.x + other.frameWidth + margin > actor.x
                    && other.y > actor.y - actor.frameHeight
                    && other.x - margin < actor.x + actor.frameWidth
                    && other.y - other.frameHeight < actor.y;
        }
        return other.x + other.frameWidth + margin > actor.x
                && other.y - 8 > actor.y - actor.frameHeight
                && other.x - margin < actor.x + actor.frameWidth
                && other.y - 8 - other.frameHeight < actor.y;
    }

    private static boolean overlapsSegments(Actor actor, Actor other, short margin) {
        boolean missed = true;
        for (int i = 0; i < other.size / 20; i++) {
            if (other.x + i * (Actor.getFrameValue(other.spriteType, other.frameValue, 2) - 8)
                    + other.frameWidth + margin > actor.x
                    && segmentY[i] > actor.y - actor.frameHeight
                    && other.x + i * (Actor.getFrameValue(other.spriteType, other.frameValue, 2) - 8)
                    - margin < actor.x + actor.frameWidth
                    && segmentY[i] - other.frameHeight < actor.y) {
                missed = false;
                break;
            }
            missed = true;
        }
        return !missed;
    }

    private static boolean inView(Actor actor, int left, int top, int right, int bottom) {
        return actor.x >= left && actor.x + actor.frameWidth <= right
                && actor.y >= top && actor.y - actor.frameHeight <= bottom;
    }

    // Activa un interruptor y prepara el desplazamiento de cámara hacia su objetivo
    private static void triggerAction(Actor actor) {
        if (!actor.paused || actor.spriteType == 26) {
            if (scrollPhase != 0) {
                return;
            }
            SoundFx.play(actor.spriteType == 26 ? 32 : 30);
            if (actor.animId == 0) {
                Actor.setAnimation(actor, (byte) 1, true, (byte) -1);
            } else if (actor.animId == 1) {
                Actor.setAnimation(actor, (byte) 0, true, (byte) -1);
            }
            if (actor.speed == 9 || actor.speed == 16 || actor.speed == 17
                    || actor.speed == 18 || actor.spriteType == 26) {
                actor.paused = true;
            }
            byte slot;
            if ((slot = LevelLoader.addActor((byte) 5, (byte) 32, (byte) 6, actor.x, actor.y,
                    (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                Actor.setAnimation(LevelLoader.type5Actors[slot], (byte) 0, true, (byte) -1);
                LevelLoader.type5Actors[slot].flipped = true;
            }
            for (int i = 0; i < LevelLoader.type2Count; i++) {
                Actor target = LevelLoader.type2Actors[i];
                if (target.spriteType == actor.frameCount && target.active) {
                    if (actor.spriteType != 25 && actor.spriteType != 26) {
                        Actor.setAnimation(target, (byte) 1, true, (byte) 1);
                    } else {
                        scrollPhase = 1;
                        triggerKind = actor.frameCount;
                        triggerSpeed = actor.speed;
                        actor.damage = 20;
                        if ((target.spriteType < 13 || target.spriteType > 15)
                                && (target.spriteType < 47 || target.spriteType > 49)) {
                            target.x = target.startX;
                            target.y = target.startY;
                        }
                        shotX = target.x;
                        shotY = target.y;
                        wasPressed = false;
                        triggerStatus = target.kind;
                        target.kind = 0;
                        if (target.spriteType < 16 || target.spriteType > 18) {
                            Actor.setAnimation(target, (byte) 0, true, (byte) 1);
                        }
                    }
                }
            }
        }
    }

    private void applyTileEffects() {
        for (int i = 0; i < LevelLoader.type2Count; i++) {
            Actor target = LevelLoader.type2Actors[i];
            if (target.spriteType == triggerKind) {
                if (triggerSpeed == 9) {
                    if (triggerStatus == 3) {
                        target.kind = 4;
                    } else {
                        target.kind = 3;
                    }
                } else if (triggerSpeed == 10) {
                    if (target.spriteType >= 16 && target.spriteType <= 18) {
                        if (target.animId != 0 && target.animId != 2) {
                            Actor.setAnimation(target, (byte) 2, true, (byte) 1);
                            if (touches(target, players[activePlayer])) {
                                players[activePlayer].setState((byte) 8);
                            }
                            if (players[inactivePlayer].active && touches(target, players[inactivePlayer])) {
                                players[inactivePlayer].setState((byte) 8);
                            }
                            continue;
                        }
                        Actor.setAnimation(target, (byte) 1, true, (byte) 1);
                        if (touches(target, players[activePlayer])) {
                            if (players[activePlayer].x + players[activePlayer].frameWidth > target.x) {
                                players[activePlayer].x -= 4;
                            } else {
                                players[activePlayer].x += 4;
                            }
                        }
                        if (players[inactivePlayer].active && touches(target, players[inactivePlayer])) {
                            if (players[inactivePlayer].x + players[inactivePlayer].frameWidth > target.x) {
                                players[inactivePlayer].x -= 4;
                            } else {
                                players[inactivePlayer].x += 4;
                            }
                        }
                        continue;
                    }
                    if (target.animId == 2) {
                        Actor.setAnimation(target, (byte) 3, true, (byte) 1);
                        continue;
                    }
                    if (target.animId != 3 && target.animId != 0 && target.animId != 1) {
                        continue;
                    }
                    Actor.setAnimation(target, (byte) 2, true, (byte) 1);
                    if (players[activePlayer].collidedIndex == i) {
                        players[activePlayer].hitBlock = false;
                    }
                } else if (triggerSpeed == 11) {
                    if (triggerStatus != 3) {
                        target.kind = 3;
                    } else {
                        target.kind = 0;
                    }
                } else if (triggerSpeed == 15) {
                    if (triggerStatus != 14) {
                        target.kind = 14;
                    } else {
                        target.kind = 0;
                    }
                } else if (triggerSpeed == 12) {
                    if (triggerStatus != 4) {
                        target.kind = 4;
                    } else {
                        target.kind = 0;
                    }
                } else if (triggerSpeed == 13) {
                    if (triggerStatus != 11) {
                        target.kind = 11;
                    } else {
                        target.kind = 0;
                    }
                } else if (triggerSpeed == 14) {
                    if (triggerStatus != 12) {
                        target.kind = 12;
                    } else {
                        target.kind = 0;
                    }
                } else if (triggerSpeed == 16) {
                    if (target.animId == 2) {
                        Actor.setAnimation(target, (byte) 3, true, (byte) 1);
                    }
                    target.kind = 3;
                    target.damage = 0;
                } else if (triggerSpeed == 17) {
                    if (target.animId == 2) {
                        Actor.setAnimation(target, (byte) 3, true, (byte) 1);
                    }
                    target.kind = 14;
                    target.damage = 0;
                } else if (triggerSpeed == 18) {
                    if (target.animId == 2) {
                        Actor.setAnimation(target, (byte) 3, true, (byte) 1);
                    }
                    target.kind = 4;
                    target.damage = 0;
                } else if (triggerSpeed == 19) {
                    if (target.animId == 2) {
                        Actor.setAnimation(target, (byte) 3, true, (byte) 1);
                    }
                    if (triggerStatus != 7) {
                        target.kind = 7;
                    } else {
                        target.kind = 0;
                    }
                }
            }
        }
        int sfx;
        if (triggerSpeed == 10) {
            if (LevelLoader.levelThemes[stage - 1] == 1) {
                return;
            }
            sfx = LevelLoader.levelThemes[stage - 1] == 2 ? 16 : 17;
        } else {
            sfx = 33;
        }
        SoundFx.play(sfx);
    }

    private static void scrollCamera(int x, int y) {
        camX = x - (players[activePlayer].bounce == -1 ? camLeadX : camLeadX2);
        if (camX < 0) {
            camX = 0;
        }
        camRight = camX + viewWidth;
        camY = y - camHalfH;
        if (camY < 0) {
            camY = 0;
        }
        camBottom = camY + viewHeight;
        if (camBottom > LevelLoader.levelHeight) {
            camBottom = LevelLoader.levelHeight;
            camY = camBottom - viewHeight;
            if (camY < 0) {
                camY = 0;
            }
        }
        prevCamX = camX;
        prevCamRight = camRight;
        prevCamY = camY;
        prevCamBottom = camBottom;
    }

    private static void followCamera(int x, int y, byte step) {
        if (players[activePlayer].bounce == -1) {
            if (camX > x - camLeadX + step) {
                camX -= step;
            } else if (camX < x - camLeadX - step) {
                camX += step;
            } else {
                camX = x - camLeadX;
            }
        } else {
            if (camX < x - camLeadX2 - step) {
                camX += step;
            } else if (camX > x - camLeadX2 + step) {
                camX -= step;
            } else {
                camX = x - camLeadX2;
            }
        }
        if (camY > y - camHalfH + step) {
            camY -= step;
        } else if (camY < y - camHalfH - step) {
            camY += step;
        } else {
            camY = y - camHalfH;
        }
        if (camX < 0) {
            camX = 0;
        }
        camRight = camX + viewWidth;
        if (camRight > LevelLoader.levelWidth) {
            camRight = LevelLoader.levelWidth;
            camX = camRight - viewWidth;
        }
        if (camY < 0) {
            camY = 0;
        }
        camBottom = camY + viewHeight;
        if (camBottom > LevelLoader.levelHeight) {
            camBottom = LevelLoader.levelHeight;
            camY = camBottom - viewHeight;
            if (camY < 0) {
                camY = 0;
            }
        }
    }

    public final void onResume() {
        if (soundPaused) {
            soundPaused = false;
            SoundFx.enabled = true;
            SoundFx.setVolume(defaultVolume);
        }
        if (screen != 1 && screen != 7) {
            SoundFx.play(0);
            return;
        }
        if (screen == 3) {
            stageEndShown = false;
        }
    }

    public final void onPause() {
        if (screen != 1) {
            soundPaused |= SoundFx.enabled;
            SoundFx.stop(0);
            SoundFx.setVolume(0);
            SoundFx.enabled = false;
            if (screen != 7 && screen != 2) {
                pauseGame(false);
            }
        }
    }

    // ==================== MÉTODOS DE SOPORTE ====================
    private static void sleepFrame(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    private void damageEnemy(Actor enemy, int index, short playerIndex, short amount) {
        if (enemy.health != -1 && enemy.state != 6) {
            enemy.health -= amount;
            enemy.groundTileX = 20;
            if (enemy.spriteType >= 5 && enemy.spriteType <= 12) {
                if (players[playerIndex].x < enemy.x && enemy.weight == 1) {
                    enemy.weight = -1;
                    enemy.bounce = -1;
                    Actor.setAnimation(enemy, (byte) 1, true, (byte) -1);
                } else if (players[playerIndex].x > enemy.x && enemy.weight == -1) {
                    enemy.weight = 1;
                    enemy.bounce = 1;
                    Actor.setAnimation(enemy, (byte) 0, true, (byte) -1);
                }
            }
            if (enemy.health <= 0) {
                if (enemy.spriteType != 12) {
                    PlayerSprite.score += enemy.maxSpeed;
                    enemy.maxSpeed >>= 1; // no más puntos
                    if (enemy.spriteType == 5) {
                        SoundFx.play(18);
                    } else if (enemy.spriteType == 6) {
                        SoundFx.play(22);
                    } else if (enemy.spriteType != 7 && enemy.spriteType != 8 && enemy.spriteType != 9) {
                        if (enemy.spriteType == 10) {
                            SoundFx.play(24);
                        } else if (enemy.spriteType == 11) {
                            SoundFx.play(21);
                        }
                    } else {
                        SoundFx.play(23);
                    }
                    if (enemy.flags > 0 && enemy.flags >= 20 && enemy.flags <= 24) {
                        int dropY = enemy.y;
                        if (enemy.flags == 21) {
                            dropY -= 24;
                        }
                        byte slot = LevelLoader.addActor((byte) 3, enemy.flags, (byte) 4, enemy.x, dropY,
                                (byte) 0, (short) 0, (byte) 127, (short) 0, (short) 0, (short) 0, (byte) 0);
                        Actor.setAnimation(LevelLoader.type3Actors[slot], (byte) 0, true, (byte) -1);
                        LevelLoader.type3Actors[slot].flipped = true;
                        LevelLoader.type3Actors[slot].respawnDelay = 0;
                    }
                    LevelLoader.type1Actors[index].state = 6;
                    LevelLoader.type1Actors[index].health = LevelLoader.type1Actors[index].fullHealth;
                    LevelLoader.type1Actors[index].damage = LevelLoader.type1Actors[index].respawnDelay;
                    if (enemy.bounce == 1) {
                        Actor.setAnimation(LevelLoader.type1Actors[index], (byte) 2, true, (byte) -1);
                    } else if (enemy.bounce == -1) {
                        Actor.setAnimation(LevelLoader.type1Actors[index], (byte) 3, true, (byte) -1);
                    }
                    byte slot;
                    if ((slot = LevelLoader.addActor((byte) 5, (byte) 32, (byte) 6, enemy.x, enemy.y,
                            (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                        Actor.setAnimation(LevelLoader.type5Actors[slot], (byte) 0, true, (byte) -1);
                        LevelLoader.type5Actors[slot].flipped = true;
                    }
                    return;
                }
                // enemigo segmentado: pierde un segmento
                enemy.groundTileY = Actor.gravity;
                if (enemy.size / 20 > 0) {
                    bonusCount++;
                    PlayerSprite.score += enemy.maxSpeed;
                    enemy.maxSpeed >>= 1;
                    enemy.size -= 20;
                    for (int i = 0; i < enemy.size / 20; i++) {
                        segmentY[i] = segmentY[i + 1];
                        segmentX[i] = segmentX[i + 1];
                    }
                    enemy.startX += Actor.getFrameValue(enemy.spriteType, enemy.frameValue, 2) - 8;
                    enemy.y = segmentY[0];
                    enemy.x = enemy.startX;
                    LevelLoader.type1Actors[index].health = LevelLoader.type1Actors[index].fullHealth;
                    if (enemy.size / 20 == 0) {
                        SoundFx.play(20);
                        LevelLoader.type1Actors[index].state = 6;
                        bonusActor = LevelLoader.findActor((byte) 4, (byte) 29);
                        setMenuMode(stage);
                    }
                    LevelLoader.spawnStartActor(LevelLoader.bossX - enemy.size, LevelLoader.bossY, (short) 120);
                }
            } else {
                int sfx;
                if (enemy.spriteType == 5) {
                    sfx = 18;
                } else if (enemy.spriteType == 6) {
                    sfx = 22;
                } else if (enemy.spriteType != 7 && enemy.spriteType != 8 && enemy.spriteType != 9) {
                    if (enemy.spriteType == 10) {
                        sfx = 24;
                    } else if (enemy.spriteType == 11) {
                        sfx = 21;
                    } else {
                        if (enemy.spriteType != 12) {
                            return;
                        }
                        sfx = 19;
                    }
                } else {
                    sfx = 23;
                }
                SoundFx.play(sfx);
            }
        }
    }

    private void checkStartAction() {
        if (shotDir != 0 && shotDir != 3) {
            shotDir = 3;
            scrollPhase = 24;
        }
        if (screen == 0) {
            players[activePlayer].charging = false;
            players[activePlayer].nextAction = 10;
            if (players[activePlayer].priority != 11 && players[activePlayer].priority != 12) {
                if (players[activePlayer].priority == 3 || players[activePlayer].priority == 5
                        || players[activePlayer].priority == 7 || players[activePlayer].priority == 8
                        || players[activePlayer].priority == 6 || players[activePlayer].priority == 0
                        || players[activePlayer].priority == 17 || players[activePlayer].priority == 10
                        || players[activePlayer].priority == 18 || players[activePlayer].priority == 19
                        || players[activePlayer].priority == 4 || players[activePlayer].priority == 13
                        || players[activePlayer].priority == 14) {
                    return;
                }
                players[activePlayer].setState((byte) 0);
            } else {
                players[activePlayer].setState((byte) 10);
            }
        }
    }

    // ==================== BUCLE PRINCIPAL ====================
    public final synchronized void tick() {
        tickStart = System.currentTimeMillis();
        if (tickPending) {
            checkStartAction();
        }
        try {
            if (initialized) {
                if (screen == 0) {
                    if (!textInput) {
                        if (players[slotA].animDone) {
                            players[slotA].restartLevel();
                        }
                        if (players[slotB].animDone) {
                            players[slotB].restartLevel();
                        }
                        if (players[slotA].active) {
                            players[slotA].updateState();
                        }
                        if (players[slotB].active) {
                            players[slotB].updateState();
                        }
                        if (!inView(cameraActor, camX - menuWidth, camY - menuWidth,
                                camRight + menuWidth, camBottom + menuWidth) && scrollPhase == 0) {
                            cameraActor.setPosition(camX + camLeadX, camY + camHalfH);
                        }
                        EnemyAi.updateActor(cameraActor);
                        if (touches(players[inactivePlayer], players[activePlayer])) {
                            for (int i = 0; i <= slotB; i++) {
                                players[i].idleFrames = 0;
                                if (players[i].priority == 0) {
                                    Actor.setAnimation(players[i],
                                            (byte) (players[i].bounce == 1 ? 4 : 5), false, (byte) -1);
                                }
                            }
                        }
                        lastCamX = camX;
                        lastCamY = camY;
                        if (wasPressed && scrollPhase != 0) {
                            wasPressed = false;
                            if (scrollPhase < 15 && scrollPhase != -1) {
                                applyTileEffects();
                            }
                            scrollPhase = 0;
                            scrollCamera(players[activePlayer].x, players[activePlayer].y);
                        }
                        if (scrollPhase >= 1 && scrollPhase <= 10) {
                            scrollPhase++;
                        }
                        if (shotDir == 1) {
                            shotX = players[activePlayer].x;
                            shotY = players[activePlayer].y - 20 * lookTilesY;
                        }
                        if (shotDir == 2) {
                            shotX = players[activePlayer].x;
                            shotY = players[activePlayer].y + 20 * lookTilesY;
                        }
                        if (shotDir == 4) {
                            shotX = players[activePlayer].x - 20 * lookTilesX;
                            shotY = players[activePlayer].y;
                        }
                        if (shotDir == 5) {
                            shotX = players[activePlayer].x + 20 * lookTilesX;
                            shotY = players[activePlayer].y;
                        }
                        if (scrollPhase > 10) {
                            followCamera(shotX, shotY, (byte) 24);
                            if (camX == lastCamX && camY == lastCamY) {
                                scrollPhase++;
                            }
                            if (scrollPhase == 15 && (shotDir == 0 || shotDir == 3)) {
                                applyTileEffects();
                            }
                            if (scrollPhase == 25 && (shotDir == 0 || shotDir == 3)) {
                                shotX = players[activePlayer].x;
                                shotY = players[activePlayer].y;
                                scrollPhase = -1;
                            }
                        } else if (scrollPhase < 0) {
                            followCamera(shotX, shotY, (byte) 24);
                            if (camX == lastCamX && camY == lastCamY) {
                                scrollPhase = 0;
                                shotDir = 0;
                            }
                        } else {
                            followCamera(players[activePlayer].x, players[activePlayer].y, (byte) 12);
                        }
                        LevelLoader.scrollToward(camX, lastCamX);
                        for (short done = 0; done < LevelLoader.type1Count; done++) {
                            Actor enemy = LevelLoader.type1Actors[done];
                            if (enemy.active) {
                                if (inView(enemy, camX - menuWidth, camY - menuWidth,
                                        camRight + menuWidth, camBottom + menuWidth)) {
                                    enemy.flipped = true;
                                    enemy.animDone = EnemyAi.updateActor(enemy);
                                } else if (players[inactivePlayer].active
                                        && inView(enemy, prevCamX - menuWidth, prevCamY - menuWidth,
                                        prevCamRight + menuWidth, prevCamBottom + menuWidth)) {
                                    enemy.animDone = EnemyAi.updateActor(enemy);
                                } else if (enemy.state != 6) {
                                    enemy.flipped = false;
                                    enemy.state = 0;
                                }
                                if (enemy.state == 6 && enemy.respawnDelay > 0 && enemy.spriteType != 12) {
                                    // temblor antes de reaparecer
                                    if (!cheatToggle) {
                                        if (enemy.damage < 60 && enemy.damage >= 30) {
                                            if (enemy.damage % 2 < 1) {
                                                enemy.x++;
                                            } else {
                                                enemy.x--;
                                            }
                                        } else if (enemy.damage < 30) {
                                            if (enemy.damage % 2 < 1) {
                                                enemy.x += 2;
                                            } else {
                                                enemy.x -= 2;
                                            }
                                        }
                                    } else if (enemy.damage < 60) {
                                        enemy.damage += 1000;
                                    }
                                    if (enemy.damage == 0) {
                                        if (enemy.bounce == 1) {
                                            Actor.setAnimation(enemy, (byte) 0, true, (byte) -1);
                                        } else if (enemy.bounce == -1) {
                                            Actor.setAnimation(enemy, (byte) 1, true, (byte) -1);
                                        }
                                        enemy.state = 0;
                                    } else {
                                        enemy.damage--;
                                    }
                                }
                            }
                        }
                        for (short done = 0; done < LevelLoader.type2Count; done++) {
                            Actor item = LevelLoader.type2Actors[done];
                            int preX = item.x;
                            int preY = item.y;
                            if (item.active) {
                                if (inView(item, camX - menuWidth, camY - menuWidth,
                                        camRight + menuWidth, camBottom + menuWidth)) {
                                    item.flipped = true;
                                    if (item.spriteType == 19 && item.health < item.fullHealth) {
                                        Actor.setAnimation(item, (byte) 1, true, (byte) -1);
                                    }
                                    for (int i = 0; i < PlayerSprite.actorPool.length; i++) {
                                        Actor shot = PlayerSprite.actorPool[i];
                                        if (shot != null && item.active && item.flipped
                                                && shot.flipped && shot.active && touches(shot, item)
                                                && (item.spriteType < 13 || item.spriteType > 15)
                                                && (item.spriteType < 47 || item.spriteType > 49)
                                                && (item.spriteType != 19 || item.animId != 1)) {
                                            shot.size = shot.damage;
                                            shot.flipped = false;
                                            shot.active = false;
                                            byte slot;
                                            if ((slot = LevelLoader.addActor((byte) 5, (byte) 31, (byte) 7,
                                                    shot.weight == -1 ? item.x + item.frameWidth : item.x,
                                                    shot.y, (byte) 100, (short) 0, (byte) 0, (short) 0,
                                                    (short) 0, (short) 0, (byte) 0)) != -1) {
                                                Actor.setAnimation(LevelLoader.type5Actors[slot], (byte) 0, true, (byte) -1);
                                                LevelLoader.type5Actors[slot].flipped = true;
                                            }
                                        }
                                    }
                                } else {
                                    item.flipped = false;
                                }
                                if (item.spriteType >= 13 && item.spriteType <= 19
                                        || item.spriteType >= 47 && item.spriteType <= 49) {
                                    item.animDone = EnemyAi.updateActor(item);
                                }
                                // arrastrar a los jugadores que están sobre una plataforma móvil
                                for (int i = 0; i < players.length; i++) {
                                    if (players[i].hitBlock && players[i].collidedIndex == done
                                            && (item.spriteType >= 13 && item.spriteType <= 15
                                            || item.spriteType >= 47 && item.spriteType <= 49)) {
                                        int rX = players[i].x;
                                        byte oldWeight = players[i].weight;
                                        if (item.x - preX > 0) {
                                            players[i].weight = 1;
                                        } else if (item.x - preX < 0) {
                                            players[i].weight = -1;
                                        }
                                        int sX = item.x - preX;
                                        int sY = item.y - preY;
                                        players[i].setPosition(players[i].x + sX, players[i].y + sY);
                                        if (!players[i].checkFloorCollision()) {
                                            players[i].setPosition(rX, players[i].y);
                                        }
                                        if (!players[i].isBlockedByTiles((byte) -1)) {
                                            players[i].setPosition(players[i].x + 4, players[i].y);
                                        }
                                        if (!players[i].isBlockedByTiles((byte) 1)) {
                                            players[i].setPosition(players[i].x - 4, players[i].y);
                                        }
                                        players[i].weight = oldWeight;
                                        if (i == 1 && players[slotA].active && players[slotA].onPlatform) {
                                            players[slotA].setPosition(players[slotA].x + sX, players[slotA].y + sY);
                                            if (!players[slotA].isBlockedByTiles((byte) -1)) {
                                                players[slotA].setPosition(players[slotA].x + 4, players[slotA].y);
                                            }
                                            if (!players[slotA].isBlockedByTiles((byte) 1)) {
                                                players[slotA].setPosition(players[slotA].x - 4, players[slotA].y);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < EnemyAi.actors.length; i++) {
                            if (EnemyAi.actors[i] != null
                                    && !inView(EnemyAi.actors[i], camX - menuWidth, camY - menuWidth,
                                    camRight + menuWidth, camBottom + menuWidth)
                                    && !inView(EnemyAi.actors[i], prevCamX - menuWidth, prevCamY - menuWidth,
                                    prevCamRight + menuWidth, prevCamBottom + menuWidth)) {
                                EnemyAi.actors[i].flipped = false;
                                EnemyAi.actors[i].active = false;
                            }
                            if (EnemyAi.actors[i] != null && EnemyAi.actors[i].active) {
                                EnemyAi.updateActor(EnemyAi.actors[i]);
                            }
                        }
                        for (short done = 0; done < LevelLoader.type3Count; done++) {
                            Actor spring = LevelLoader.type3Actors[done];
                            if (spring.active) {
                                if (!spring.paused) {
                                    if (inView(spring, camX - menuWidth, camY - menuWidth,
                                            camRight + menuWidth, camBottom + menuWidth)) {
                                        spring.flipped = true;
                                        EnemyAi.updateActor(spring);
                                    } else {
                                        spring.flipped = false;
                                    }
                                } else {
                                    spring.flipped = false;
                                    if (spring.respawnDelay > 0) {
                                        if (spring.damage == 0) {
                                            spring.paused = false;
                                        } else {
                                            spring.damage--;
                                        }
                                    }
                                }
                            }
                        }
                        for (short done = 0; done < LevelLoader.type4Count; done++) {
                            Actor trigger = LevelLoader.type4Actors[done];
                            if (trigger.active) {
                                if (inView(trigger, camX - menuWidth, camY - menuWidth,
                                        camRight + menuWidth, camBottom + menuWidth)) {
                                    trigger.flipped = true;
                                    EnemyAi.updateActor(trigger);
                                } else {
                                    trigger.flipped = false;
                                }
                                if (trigger.spriteType == 25) {
                                    if (trigger.paused && trigger.damage > 0) {
                                        if (scrollPhase == 0) {
                                            trigger.damage--;
                                        }
                                    } else {
                                        trigger.paused = false;
                                    }
                                }
                            }
                        }
                        for (short done = 0; done < LevelLoader.type5Count; done++) {
                            Actor projectile = LevelLoader.type5Actors[done];
                            if (projectile.active) {
                                EnemyAi.updateActor(projectile);
                                if (!projectile.flipped) {
                                    LevelLoader.type5Actors[done].active = false;
                                }
                            }
                        }
                        Actor.updateAnimation(PlayerSprite.startSprite);
                        Actor.updateAnimation(PlayerSprite.exitSprite);
                        triggerActor = null;
                        bonusActor = null;
                        for (short done = 0; done < LevelLoader.type4Count; done++) {
                            Actor trigger = LevelLoader.type4Actors[done];
                            short fH = trigger.frameHeight;
                            int fR = trigger.x;
                            short fW = trigger.frameWidth;
                            if (players[inactivePlayer].active && players[inactivePlayer].priority != 8
                                    && trigger.spriteType == 30 && trigger.active
                                    && players[inactivePlayer].x > trigger.x + (trigger.frameWidth >> 1)
                                    + (trigger.frameWidth >> 2)) {
                                players[inactivePlayer].grounded = true;
                            }
                            if (players[activePlayer].priority != 8) {
                                if (trigger.spriteType == 30 && trigger.active
                                        && players[activePlayer].x > trigger.x + (trigger.frameWidth >> 1)
                                        + (trigger.frameWidth >> 2)) {
                                    players[activePlayer].grounded = true;
                                }
                                if (trigger.spriteType == 29 || trigger.spriteType == 30) {
                                    trigger.frameHeight = (short) trigger.y;
                                }
                                if (trigger.spriteType == 26) {
                                    trigger.x += 8;
                                    trigger.frameWidth -= 16;
                                }
                                if (trigger.flipped && trigger.active && touches(players[activePlayer], trigger)) {
                                    if (trigger.spriteType == 29) {
                                        bonusActor = trigger;
                                    }
                                    triggerActor = trigger;
                                    if (trigger.speed == 126) { // punto de guardado
                                        short sT = LevelLoader.tileIndexAt(players[activePlayer].x
                                                + (players[activePlayer].frameWidth >> 1), players[activePlayer].y);
                                        if (Math.abs(LevelLoader.tileToPixelY(sT) - players[activePlayer].y) == 0) {
                                            if (players[activePlayer].startX != trigger.x) {
                                                SoundFx.play(34);
                                            }
                                            players[activePlayer].startX = trigger.x;
                                            players[activePlayer].startY = trigger.y;
                                        }
                                    } else if (trigger.spriteType == 28 && !trigger.paused) { // mensajes
                                        if (hintsOn && scrollPhase == 0) {
                                            setText(getText((short) trigger.speed));
                                            textInput = true;
                                            trigger.paused = true;
                                        }
                                    } else if (trigger.spriteType == 29 && !trigger.paused) {
                                        if (stage != finalStage) {
                                            setMenuMode(stage);
                                            trigger.paused = true;
                                        }
                                    } else if (trigger.spriteType == 26 && !trigger.paused) {
                                        triggerAction(trigger);
                                    }
                                }
                            }
                            if (trigger.active && trigger.spriteType == 26 && trigger.paused
                                    && !touches(players[activePlayer], trigger)
                                    && players[inactivePlayer].active
                                    && !touches(players[inactivePlayer], trigger)
                                    && scrollPhase == 0) {
                                triggerAction(trigger);
                                applyTileEffects();
                                scrollPhase = 0;
                                trigger.paused = false;
                                SoundFx.play(31);
                            }
                            trigger.frameHeight = fH;
                            trigger.x = fR;
                            trigger.frameWidth = fW;
                        }
                        for (short done = 0; done < LevelLoader.type3Count; done++) {
                            Actor spring = LevelLoader.type3Actors[done];
                            if (spring.active && spring.flipped && !spring.paused
                                    && touches(players[activePlayer], spring)) {
                                players[activePlayer].hitIndex = done;
                                players[activePlayer].collectItem();
                            }
                        }
                        for (short done = 0; done < LevelLoader.type1Count; done++) {
                            Actor enemy = LevelLoader.type1Actors[done];
                            for (short i = 0; i < players.length; i++) {
                                if (players[i] != null && players[i].active && enemy.active && enemy.flipped
                                        && overlaps(players[i], enemy, (short) 0)
                                        || enemy.spriteType == 12 && players[i] != null && players[i].active
                                        && enemy.active && enemy.flipped
                                        && overlapsSegments(players[i], enemy, (short) 0)) {
                                    if (players[i].spriteType == 1
                                            && (players[i].priority == 13 || players[i].priority == 14)) {
                                        if (enemy.state != 6 && enemy.groundTileX < 0) {
                                            damageEnemy(enemy, done, i, players[i].dashDamage);
                                        }
                                    } else if (players[i].groundTileX < 0 && players[i].priority != 8
                                            && enemy.state != 6) {
                                        if (overlaps(players[i], enemy, (short) 0)) {
                                            players[i].idleFrames = 0;
                                            if (players[i].priority == 0) {
                                                players[i].setState((byte) 0);
                                            }
                                        }
                                        short st = players[i].health;
                                        players[i].health -= enemy.minSpeed > 1
                                                ? (short) (enemy.minSpeed >> 1) : enemy.minSpeed;
                                        if (st > players[i].health) {
                                            players[i].startTimer();
                                            players[i].visible = players[i].health <= 0;
                                            SoundFx.play(players[i] == players[slotA] ? 27 : 26);
                                        }
                                    }
                                }
                            }
                            for (short i = 0; i < players.length; i++) {
                                if (players[i] != null && players[i].active) {
                                    for (int j = 0; j < PlayerSprite.actorPool.length; j++) {
                                        Actor shot = PlayerSprite.actorPool[j];
                                        if (shot != null && enemy.active && enemy.flipped
                                                && shot.flipped && shot.active
                                                && touches(shot, enemy) && enemy.state != 6) {
                                            shot.size = shot.damage;
                                            damageEnemy(enemy, done, i, shot.minSpeed);
                                            shot.active = false;
                                            byte slot;
                                            if ((slot = LevelLoader.addActor((byte) 5, (byte) 31, (byte) 7,
                                                    shot.weight == -1 ? enemy.x + enemy.frameWidth : enemy.x,
                                                    shot.y, (byte) 100, (short) 0, (byte) 0, (short) 0,
                                                    (short) 0, (short) 0, (byte) 0)) != -1) {
                                                Actor.setAnimation(LevelLoader.type5Actors[slot], (byte) 0, true, (byte) -1);
                                                LevelLoader.type5Actors[slot].flipped = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < EnemyAi.actors.length; i++) {
                            if (EnemyAi.actors[i] != null && EnemyAi.actors[i].active) {
                                for (short player = 0; player < players.length; player++) {
                                    if (players[player] != null && players[player].active
                                            && players[player].priority != 8
                                            && touches(players[player], EnemyAi.actors[i])) {
                                        if (players[player].groundTileX < 0
                                                && (players[player].spriteType != 1
                                                || players[player].priority != 13
                                                && players[player].priority != 14)) {
                                            if (touches(players[player], EnemyAi.actors[i])) {
                                                players[player].idleFrames = 0;
                                                if (players[player].priority == 0) {
                                                    players[player].setState((byte) 0);
                                                }
                                            }
                                            players[player].health -= EnemyAi.actors[i].minSpeed;
                                            SoundFx.play(players[player] == players[slotA] ? 27 : 26);
                                            players[player].startTimer();
                                            players[player].visible = players[player].health <= 0;
                                        }
                                        EnemyAi.actors[i].flipped = false;
                                        EnemyAi.actors[i].active = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    long elapsed = System.currentTimeMillis() - frameStart;
                    long wait = screenOffsetX - elapsed;
                    if (wait > 0L) {
                        sleepFrame((int) wait);
                    } else {
                        Thread.yield();
                    }
                    if (players[activePlayer].active && players[activePlayer].grounded
                            && players[activePlayer].x > endGoal.x + (endGoal.frameWidth >> 1) + (endGoal.frameWidth >> 2)
                            && players[inactivePlayer].active && players[inactivePlayer].grounded
                            && players[inactivePlayer].x > endGoal.x + (endGoal.frameWidth >> 1) + (endGoal.frameWidth >> 2)
                            || players[activePlayer].active && players[activePlayer].grounded
                            && !players[inactivePlayer].active
                            && players[activePlayer].x > endGoal.x + (endGoal.frameWidth >> 1) + (endGoal.frameWidth >> 2)) {
                        cutsceneStep = 0; // reiniciar contador animación
                        screen = 11;
                        int crX = players[activePlayer].x - camX + 10;
                        int crY = players[activePlayer].y + 5 - camY + viewOffsetY - 10;
                        clipX0 = 0;
                        clipX1 = screenWidth;
                        clipY0 = 0;
                        clipY1 = screenHeight;
                        irisStepLeft = Math.max(crX / cutsceneSpeed, 1);
                        irisStepRight = Math.max((screenWidth - crX) / cutsceneSpeed, 1);
                        irisStepTop = Math.max(crY / cutsceneSpeed, 1);
                        irisStepBottom = Math.max((screenHeight - crY) / cutsceneSpeed, 1);
                        if (players[activePlayer].active) {
                            players[activePlayer].grounded = false;
                        }
                        if (players[inactivePlayer].active) {
                            players[inactivePlayer].grounded = false;
                        }
                        SoundFx.play(LevelLoader.levelThemes[stage - 1] == 1 ? 5
                                : LevelLoader.levelThemes[stage - 1] == 2 ? 7 : 9);
                    }
                    if (PlayerSprite.lives == 0) {
                        screen = 9; // game over
                        if (menuCursor != 0) {
                            menuCursor = 0;
                        }
                    }
                } else if (screen == 10) {
                    players[activePlayer].idleFrames = 0;
                    players[inactivePlayer].idleFrames = 0;
                    if (subState == 0) {
                        if (fadeTop >= fadeBottom) {
                            subState = 1;
                        } else {
                            fadeTop += 7;
                            fadeBottom -= 7;
                        }
                        sleepFrame(sleepMillis);
                    } else if (subState == 1) {
                        if (stage == finalStage) {
                            PlayerSprite.resetAllActors();
                            players[inactivePlayer].x = bonusActor.x + 40;
                            players[inactivePlayer].y = bonusActor.y;
                            players[inactivePlayer].startX = players[inactivePlayer].x;
                            players[inactivePlayer].startY = players[inactivePlayer].y;
                            players[inactivePlayer].bounce = 1;
                            players[inactivePlayer].weight = 1;
                            savedHealth = players[inactivePlayer].health;
                            players[inactivePlayer].groundTileX = -1;
                            players[inactivePlayer].setState((byte) 0);
                            players[inactivePlayer].flightTime = 0;
                            players[inactivePlayer].nextAction = 10;
                            LevelLoader.bossActor.groundTileY = 0;
                        }
                        EnemyAi.clearActive();
                        PlayerSprite.resetAllActors();
                        players[activePlayer].x = bonusActor.x;
                        players[activePlayer].y = bonusActor.y;
                        players[activePlayer].startX = players[activePlayer].x;
                        players[activePlayer].startY = players[activePlayer].y;
                        players[activePlayer].bounce = 1;
                        players[activePlayer].weight = 1;
                        savedHealth = players[activePlayer].health;
                        players[activePlayer].groundTileX = -1;
                        players[activePlayer].groundTileY = -1;
                        players[activePlayer].setState((byte) 0);
                        players[activePlayer].flightTime = 0;
                        players[activePlayer].nextAction = 10;
                        if (players[inactivePlayer].active) {
                            players[inactivePlayer].groundTileX = -1;
                            players[inactivePlayer].groundTileY = -1;
                        }
                        if (stage == partnerStage) {
                            players[inactivePlayer].active = true;
                            players[inactivePlayer].idleFrames = 0;
                            players[inactivePlayer].bounce = -1;
                            players[inactivePlayer].weight = -1;
                            players[inactivePlayer].setState((byte) 0);
                            players[activePlayer].idleFrames = 0;
                        }
                        players[activePlayer].updateState();
                        if (players[inactivePlayer].active) {
                            players[inactivePlayer].updateState();
                        }
                        scrollCamera(players[activePlayer].x, players[activePlayer].y - fadeLimit);
                        followCamera(players[activePlayer].x, players[activePlayer].y - fadeLimit, (byte) 12);
                        subState = 2;
                        sleepFrame(sleepMillis);
                        fadeTop = screenHeight >> 1;
                        fadeBottom = screenHeight >> 1;
                        fadeIndex = 0;
                        fadePoint = lineHeight * textPad + 10;
                    } else if (subState == 2) {
                        if (fadeTop > fadePoint) {
                            fadeTop -= 7;
                        }
                        fadeBottom += 7;
                        if (fadeTop <= fadePoint && fadeBottom >= screenHeight) {
                            subState = 3;
                            players[activePlayer].nextAction = 0;
                        }
                        sleepFrame(sleepMillis);
                    } else if (subState == 3) {
                        players[activePlayer].updateState();
                        if (players[inactivePlayer].active) {
                            players[inactivePlayer].updateState();
                        }
                        if (Math.abs(players[activePlayer].startX - players[activePlayer].x) >= 60) {
                            subState = 4;
                            players[activePlayer].setState((byte) 0);
                            players[activePlayer].nextAction = 10;
                            players[activePlayer].updateState();
                            if (players[inactivePlayer].active) {
                                players[inactivePlayer].updateState();
                            }
                        }
                        followCamera(players[activePlayer].x, players[activePlayer].y - fadeLimit, (byte) 12);
                        sleepFrame(sleepMillis);
                    } else if (subState == 4) {
                        followCamera(players[activePlayer].x, players[activePlayer].y - fadeLimit, (byte) 12);
                        players[activePlayer].updateState();
                        if (players[inactivePlayer].active) {
                            players[inactivePlayer].updateState();
                        }
                        for (short done = 0; done < LevelLoader.type4Count; done++) {
                            Actor trigger = LevelLoader.type4Actors[done];
                            if (trigger.active && inView(trigger, camX - menuWidth, camY - menuWidth,
                                    camRight + menuWidth, camBottom + menuWidth)) {
                                EnemyAi.updateActor(trigger);
                            }
                        }
                        if (!textInput) {
                            setText(getText((short) bonusActor.pixelData[fadeIndex + 1]));
                            keyedChar = bonusActor.pixelData[fadeIndex];
                            textInput = true;
                        }
                        sleepFrame(sleepMillis);
                    } else if (subState == 5) {
                        fadeTop -= 7;
                        fadeBottom += 7;
                        if (fadeTop <= 0 && fadeBottom >= screenHeight) {
                            subState = 6;
                            players[activePlayer].nextAction = 0;
                        }
                        sleepFrame(sleepMillis);
                    } else if (subState == 6) {
                        if (stage == 17) {
                            cutsceneStep = 0;
                            screen = 11;
                        } else {
                            if (stage == partnerStage) {
                                partnerUnlocked = true;
                            }
                            screen = 0;
                        }
                        players[activePlayer].health = savedHealth;
                        SoundFx.stop(1);
                    }
                } else if (screen == 11) {
                    if (cutsceneStep >= cutsceneHold) {
                        clipX0 += irisStepLeft;
                        clipX1 -= irisStepRight;
                        clipY0 += irisStepTop;
                        clipY1 -= irisStepBottom;
                    }
                    if (cutsceneStep == cutsceneSpeed + cutsceneHold + 1) {
                        if (stage == branchStage) {
                            layoutPlayers();
                        } else {
                            enterStageEnd();
                        }
                    }
                    sleepFrame(fadeTarget);
                    cutsceneStep++;
                } else if (screen == 1) {
                    if (!levelLoaded) {
                        loader = new LoadingTask(this);
                        while (!loader.started) {
                            Thread.yield();
                        }
                        levelLoaded = true;
                    }
                } else if (screen == 2) {
                    sleepFrame(fadeSpeed);
                } else if (screen == 4) {
                    if (drawn) {
                        sleepFrame(100);
                        if (!cutsceneLoaded) {
                            loader = new LoadingTask(this);
                            while (!loader.started) {
                                Thread.yield();
                            }
                            cutsceneLoaded = true;
                        }
                    }
                } else if (screen == 13) {
                    if (!cutsceneLoaded) {
                        loader = new LoadingTask(this);
                        while (!loader.started) {
                            Thread.yield();
                        }
                        cutsceneLoaded = true;
                        loader = null;
                    }
                } else if (screen == 3) {
                    if (!stageEndShown) {
                        advanceStage();
                        screen = 2;
                        menuMode = 3;
                        menuCursor = stage;
                        activeMenu = confirmMenu;
                        previousMenu = menuMain;
                        prevMenuMode = 0;
                        SoundFx.stop(1);
                        SoundFx.play(0);
                    }
                } else if (screen == 8) {
                    if (drawn) {
                        sleepFrame(100);
                        if (!cutsceneLoaded) {
                            loader = new LoadingTask(this);
                            while (!loader.started) {
                                Thread.yield();
                            }
                            cutsceneLoaded = true;
                        }
                    }
                } else if (screen == 9 && drawn) {
                    sleepFrame(1000);
                    if (findScoreSlot(PlayerSprite.score) != -1) {
                        screen = 7;
                        nameCursor = 0;
                    } else {
                        setText(buildScoreList());
                        screen = 5;
                    }
                    activeMenu = menuMain;
                    menuMode = 0;
                    stage = 1;
                    SoundFx.play(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                loadLangData();
                screen = 1;
                introStep = 0;
            } catch (Exception ex) {
            }
        }
    }

    public static void clearLevel() {
        for (byte j = 8; j <= 23; j++) {
            sprites[j] = null;
        }
        LevelLoader.type4Actors = null;
        LevelLoader.type1Actors = null;
        LevelLoader.type3Actors = null;
        LevelLoader.type5Actors = null;
        LevelLoader.type1Count = 0;
        LevelLoader.type4Count = 0;
        LevelLoader.type3Count = 0;
        LevelLoader.type5Count = 0;
        for (int i = 0; i < players.length; i++) {
            players[i].flipped = false;
            players[i].active = false;
        }
        activePlayer = -1;
        inactivePlayer = -1;
        System.gc();
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }

    public static void loadLangData() throws Exception {
        InputStream in = ResourceLoader.class.getResourceAsStream("/lang.dat");
        DataInputStream dis = new DataInputStream(in);
        int count = dis.readInt();
        langStrings = new String[count];
        for (short j = 0; j < count; j++) {
            langStrings[j] = dis.readUTF();
        }
        dis.close();
    }

    public static String getText(short index) {
        return langStrings[index];
    }

    private static void openRecords(String name, byte count) {
        recordName = name;
        scoreCount = count;
        scores = new short[scoreCount];
        names = new String[scoreCount];
        loadHighScores();
    }

    private static void loadHighScores() {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() == 0) {
                String[] defaultNames = {"Eon 1", "Eon 2", "Eon 3", "Eon 4", "Eon 5"};
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                for (int i = 0; i < scoreCount; i++) {
                    dos.writeShort(200 - 40 * i);
                    dos.writeUTF(defaultNames[i]);
                }
                byte[] data = bos.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            byte i = 0;
            while (i < scoreCount) {
                scores[i] = dis.readShort();
                names[i] = dis.readUTF();
                i++;
            }
            dis.close();
            bis.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveHighScores() {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            byte i = 0;
            while (i < scoreCount) {
                dos.writeShort(scores[i]);
                dos.writeUTF(names[i]);
                i++;
            }
            byte[] data = bos.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static int findScoreSlot(short score) {
        byte k = 0;
        while (k < scoreCount) {
            if (scores[k] <= score) {
                return k;
            }
            k++;
        }
        return -1;
    }

    private static void insertScore(short score, String name) {
        for (int i = 0; i < scoreCount; i++) {
            if (score >= scores[i]) {
                for (byte j = (byte) (scoreCount - 1); j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
                scores[i] = score;
                names[i] = name;
                saveHighScores();
                return;
            }
        }
    }

    private static String buildScoreList() {
        String out = "";
        int entries = topBarH + fontTableB[2] + 3 + screenOffsetY
                + screenOffsetY * (scoreCount - 1) + (screenOffsetY >> 1) > screenHeight
                - bottomBarH - 5 ? scoreCount - 1 : scoreCount;
        for (byte j = 0; j < entries; j++) {
            out += scores[j] + "\n";
        }
        return out;
    }

    private static String buildNameList() {
        String out = "";
        int entries = topBarH + fontTableB[2] + 3 + screenOffsetY
                + screenOffsetY * (scoreCount - 1) + (screenOffsetY >> 1) > screenHeight
                - bottomBarH - 5 ? scoreCount - 1 : scoreCount;
        for (byte j = 0; j < entries; j++) {
            out += names[j] + "\n";
        }
        return out;
    }

    private static void saveGame(byte level) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Eon3gamedata", true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(PlayerSprite.lives);
        dos.writeShort(PlayerSprite.score);
        dos.writeByte(PlayerSprite.branch);
        dos.writeByte(level);
        dos.writeShort(players[slotA].health);
        dos.writeByte(players[slotA].shotLevel);
        dos.writeShort(players[slotA].dashDamage);
        dos.writeByte(players[slotA].maxShots);
        dos.writeByte(players[slotA].lifetime);
        dos.writeShort(players[slotB].health);
        dos.writeShort(players[slotB].dashDamage);
        dos.writeShort(gaugeHeight);
        byte[] data = bos.toByteArray();
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        dos.close();
        bos.close();
        rs.closeRecordStore();
    }

    private static byte loadGame() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Eon3gamedata", true);
        byte loadedStage = -1;
        if (rs.getNumRecords() > 0) {
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            PlayerSprite.lives = dis.readByte();
            PlayerSprite.score = dis.readShort();
            PlayerSprite.branch = dis.readByte();
            loadedStage = dis.readByte();
            players[slotA].health = dis.readShort();
            players[slotA].shotLevel = dis.readByte();
            players[slotA].dashDamage = dis.readShort();
            players[slotA].maxShots = dis.readByte();
            players[slotA].lifetime = dis.readByte();
            players[slotB].health = dis.readShort();
            players[slotB].dashDamage = dis.readShort();
            gaugeHeight = dis.readShort();
            dis.close();
            bis.close();
        }
        rs.closeRecordStore();
        return loadedStage;
    }

    public static void saveSettings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Eon3gmsettings", true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(SoundFx.enabled ? 1 : 0);
        dos.writeByte(hintsOn ? 1 : 0);
        byte[] data = bos.toByteArray();
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        dos.close();
        bos.close();
        rs.closeRecordStore();
    }

    public static byte loadSettings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Eon3gmsettings", true);
        if (rs.getNumRecords() > 0) {
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            SoundFx.enabled = dis.readByte() == 1;
            hintsOn = dis.readByte() == 1;
            dis.close();
            bis.close();
        }
        rs.closeRecordStore();
        return -1;
    }

    private static void setFontMetrics(int charW, int charH, int charSpacing, int charCols) {
        GameScreen.charW = charW;
        GameScreen.charH = charH;
        GameScreen.charCols = charCols;
    }

    // Texto con la fuente de mapa de bits, o con la fuente del sistema si no hay
    private void drawWrappedText(Graphics g, String txt, int x, int y,
                                 int w, int h, byte fontIndex, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (bitmapFont) {
            int cols = w / (charW - 1);
            int rows = h / charH;
            int startX = 0;
            int curX = 0;
            int curY = y;
            int row = 0;
            int align = (anchor & 1) > 0 ? 1 : (anchor & 8) > 0 ? 8 : 4;
            if ((anchor & 32) > 0) {
                curY -= charH;
            }
            switch (align) {
                case 1:
                    startX = x - (charW - 1) * txt.length() / 2;
                    break;
                case 4:
                    startX = x;
                    break;
                case 8:
                    startX = x - (charW - 1) * txt.length();
                    break;
                default:
                    break;
            }
            for (int i = 0; i < txt.length() && row <= rows; i++) {
                char c = txt.charAt(i);
                if (i % cols == 0) {
                    curX = startX;
                    if (i > 0) {
                        curY += lineHeight;
                        row++;
                    }
                } else {
                    curX = curX + charW - 1;
                }
                drawGlyph(g, c, curX, curY, fontIndex);
            }
            return;
        }
        g.drawString(txt, x, y, anchor);
    }

    private void drawGlyph(Graphics g, char c, int dx, int dy, byte fontIndex) {
        int iChar = c - 32;
        int oClipX = g.getClipX();
        int oClipY = g.getClipY();
        int oClipW = g.getClipWidth();
        int oClipH = g.getClipHeight();
        g.clipRect(dx, dy, charW, charH);
        if (c < '\u007f') {
            if (fontHeightB == 7 && c >= 'a') {
                iChar -= 32;
            }
            g.drawImage(fontImages[fontIndex], dx - iChar % charCols * charW,
                    dy - iChar / charCols * charH, Graphics.TOP | Graphics.LEFT);
        } else {
            for (int i = 0; i < fontTableA.length; i += 3) {
                if (fontTableA[i] == c) {
                    if (fontTableA[i + 1] >= 65 && fontTableA[i + 1] <= 90 && fontHeightB == 7) {
                        fontTableA[i + 1] -= 32;
                    }
                    // letra base
                    g.drawImage(fontImages[fontIndex], dx - fontTableA[i + 1] % charCols * charW,
                            dy - fontTableA[i + 1] / charCols * charH, Graphics.TOP | Graphics.LEFT);
                    // acento
                    int accentX;
                    int accentY;
                    if (fontTableA[i + 2] != -1 && fontTableA[i + 2] != 6) {
                        accentX = dx - (97 + (fontTableA[i + 2] % 8 >> 1)) % charCols * charW;
                        accentY = dy - fontTableB[fontTableA[i + 2] / 8 + 2] - fontTableB[fontTableA[i + 2] % 2]
                                - (97 + (fontTableA[i + 2] % 8 >> 1)) / charCols * charH;
                        g.setClip(dx, dy - fontTableB[fontTableA[i + 2] / 8 + 2], charW, fontTableB[2]);
                    } else {
                        if (fontTableA[i + 2] == -1 || fontTableA[i + 2] != 6) {
                            continue;
                        }
                        accentX = dx - (97 + (fontTableA[i + 2] % 8 >> 1)) % charCols * charW;
                        accentY = dy + charH - fontTableB[4]
                                - (97 + (fontTableA[i + 2] % 8 >> 1)) / charCols * charH;
                        g.setClip(dx, dy + charH - fontTableB[4], charW, fontTableB[2]);
                    }
                    g.drawImage(fontImages[fontIndex], accentX, accentY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(oClipX, oClipY, oClipW, oClipH);
    }

    // ==================== CONFIGURACIÓN Y CARGA ====================
    /**
     * Carga de los datos de configuración desde el archivo de recursos
     * Analiza valores como dimensiones de texto, márgenes, paletas, etc.
     */
    private static void loadConfig() throws Exception {
        InputStream in = ResourceLoader.class.getResourceAsStream("/config.dat");
        DataInputStream dis = new DataInputStream(in);
        screenOffsetX = dis.readShort();
        sleepMillis = (byte) screenOffsetX;
        dis.readUTF();
        version = dis.readUTF();
        screenOffsetY = dis.readShort();
        lineSpacing = dis.readByte();
        charSpacing = dis.readByte();
        screenMargin = dis.readInt();
        screenMargin = screenWidth >> 1;
        titleTop = dis.readInt();
        textGap = dis.readInt();
        textPad = dis.readByte();
        fadeStep = dis.readShort();
        fadeStart = dis.readShort();
        fadeEnd = dis.readShort();
        dis.readShort();
        dis.readByte();
        dis.readShort();
        fadeSpeed = dis.readByte();
        fadeTarget = dis.readByte();
        frameMillis = dis.readShort();
        menuHeight = dis.readByte();
        menuRows = dis.readByte();
        dis.readShort();
        menuWidth = dis.readShort();
        defaultVolume = dis.readInt();
        menuX = dis.readShort();
        defaultFont = dis.readByte();
        fontHeightB = dis.readByte();
        fontWidthB = dis.readByte();
        fontSize = dis.readByte();
        int len = dis.readInt();
        fontTableA = new short[len];
        for (int k = 0; k < len; k++) {
            fontTableA[k] = dis.readShort();
        }
        len = dis.readInt();
        fontTableB = new short[len];
        for (int k = 0; k < len; k++) {
            fontTableB[k] = dis.readShort();
        }
        bitmapFont = dis.readBoolean();
        len = dis.readInt();
        logoColors = new int[len];
        for (int k = 0; k < len; k++) {
            logoColors[k] = dis.readInt();
        }
        branchStage = dis.readByte();
        rejoinStage = dis.readByte();
        lookUpDown = dis.readBoolean();
        partnerStage = dis.readByte();
        partnerLeadStage1 = dis.readByte();
        partnerLeadStage2 = dis.readByte();
        finalStage = dis.readByte();
        lookSideways = dis.readBoolean();
        lookTilesX = dis.readByte();
        lookTilesY = dis.readByte();
        healthBarBottom = dis.readByte();
        healthBarTop = dis.readByte();
        spriteShiftY = dis.readByte();
        for (int i = 0; i < trackFlags.length; i++) {
            trackFlags[i] = dis.readByte();
        }
        dis.close();
    }

    public final void loadLevelAssets() throws Exception {
        while (screen == 1) {
            if (introStep <= menuHeight && introStep > 0) {
                sleepFrame(frameMillis);
            }
            if (introStep < menuHeight) { // carga de logotipos
                logoImage = ResourceLoader.loadImage("logo" + String.valueOf(introStep + 1) + ".png");
                if (logoImage == null) {
                    introStep = menuHeight;
                }
            }
            if (introStep == menuHeight) {
                introImage = ResourceLoader.loadImage("intro.png");
                logoImage = ResourceLoader.loadImage("logo.png");
                arrowImage = ResourceLoader.loadImage("p1.png");
                cutsceneFrame = ResourceLoader.loadImage("p03.png");
                topBarH = (short) (logoImage.getHeight() + fadeStep);
                bottomBarH = (short) (lineHeight + fadeStart);
                titleDrawY = (short) (topBarH + 2 + (screenHeight - bottomBarH - (topBarH + 2) >> 1)
                        - (introImage.getHeight() >> 1));
                if (screenHeight - bottomBarH - 2 - topBarH <= 5 * screenOffsetY) {
                    lineSpacing = 3;
                }
                menuTop = (short) (topBarH + 2 + (screenHeight - bottomBarH - (topBarH + 2) >> 1)
                        - (screenOffsetY * lineSpacing >> 1));
            }
            if (introStep == menuHeight + 1) {
                openRecords("tsbase", charSpacing);
                addProgress(10);
                LevelLoader.loadTileInfo();
                addProgress(10);
                LevelLoader.loadSpriteData();
                addProgress(5);
                SoundFx.loadSounds();
                LevelLoader.loadImages(this);
                players[slotA] = new PlayerSprite((byte) 0);
                players[slotB] = new PlayerSprite((byte) 1);
                activePlayer = slotA;
                inactivePlayer = slotB;
                cameraActor = new Actor((byte) 2, (byte) 2, 0, 0, (byte) 5,
                        (short) 20, (byte) 0, (short) 0, (short) 0,
                        (short) 0, players[slotA].alpha);
                addProgress(5);
            } else if (introStep == menuRows + 1) {
                SoundFx.play(0);
                activeMenu = menuMain;
                menuMode = 0;
                screen = 2;
            }
            if (introStep < menuRows) {
                introStep++;
            }
        }
    }

    public final void loadLevelResources() {
        try {
            stage = loadGame();
            if (stage == -1) {
                resetLevel();
            } else {
                LevelLoader.loadLevel(this, stage);
            }
        } catch (Exception e) {
            resetLevel();
        }
        EnemyAi.clearActive();
        PlayerSprite.resetAllActors();
        scrollPhase = 0;
        scrollCamera(players[activePlayer].x, players[activePlayer].y);
        followCamera(players[activePlayer].x + 10, players[activePlayer].y, (byte) 12);
        lastCamX = camX;
        lastCamY = camY;
        screen = 2;
        menuMode = 3;
        menuCursor = stage;
        activeMenu = confirmMenu;
        previousMenu = menuMain;
        prevMenuMode = 0;
    }

    public final void startGame() {
        initPlayerState();
        screen = 0;
        SoundFx.stop(1);
        SoundFx.play(LevelLoader.levelThemes[stage - 1] == 1 ? 4
                : LevelLoader.levelThemes[stage - 1] == 2 ? 6 : 8);
        activeMenu = pauseMenu;
        menuMode = 1;
    }

    public static void loadCutscene() {
        cutsceneImage = ResourceLoader.loadImage("c" + String.valueOf(cutsceneIndex + 1) + ".png");
    }
}
