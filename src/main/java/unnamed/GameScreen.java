/*
 * Runs the whole game on one full-screen MIDP Canvas. A render thread (run) repaints about every
 * 66 ms, and paint() dispatches on the static state number, drawing that screen and reading its
 * input in the same call. Nearly all data is static and shared. setState switches screens and
 * resets per-screen counters. The gameplay state updates actors, camera and HUD, while the loaders
 * fill the animation table, tile map and actor array for a level over successive frames. Key and
 * pointer callbacks collect bits that the end of each paint turns into one-frame "pressed" masks.
 * Progress, achievements and purchase counters share one byte array, saveData, which three
 * routines write in separate sections and then store whole.
 */
package unnamed;

import bw30.GameCenter;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.task.ActivationTask;

/**
 * Runnable supplies the frame loop and CommandListener receives the purchase Form's commands;
 * UpgradeTables, ShopTables and Drawable supply the static tables read throughout.
 */
final class GameScreen extends Canvas implements UpgradeTables, ShopTables, Drawable, Runnable, CommandListener {

    /**
     * Graphics of the paint call in progress. Every static draw helper renders to it, and paint
     * sets it to null when the frame ends, so those helpers only work while paint is running.
     */
    private static Graphics drawGraphics;
    /**
     * Keeps the screen Graphics while the world layers are drawn, so paint can point drawGraphics
     * and Actor.graphics back at it before the HUD is drawn.
     */
    private static Graphics backBufferGraphics;
    /**
     * Extension graphics taken from the current Graphics through DirectUtils; it is fetched again
     * each time drawGraphics is reassigned.
     */
    public static DirectGraphics directGraphics;
    /**
     * Title artwork. loadCommonResources loads it, setState(21) drops it when a level starts
     * loading, and the title loads it again.
     */
    private static Image splashImage;
    private static Image logoImage1;
    private static Image logoImage2;
    /**
     * Loaded for chapter select and by loadCommonResources; cleared when a level starts loading.
     */
    private static Image mapImage;
    private static Image lineImage;
    /**
     * Backdrop for the confirm and intro screens. It stays null if loading failed, and those
     * screens check for that.
     */
    private static Image loadBackground;
    /**
     * Splash logo animation. Splash step 1 creates it and it is released when the splash finishes.
     */
    private static Animation logoAnimation;
    /**
     * Exit animation of state 82. It is loaded lazily and cleared after it plays.
     */
    private static Animation exitAnimation;
    /**
     * Shared UI animation, entry 0 of pack /1. Soft-key labels, box frames, menu backdrops and the
     * pager marker are all pieces of it. It is loaded once by loadCommonResources and never
     * cleared.
     */
    public static Animation uiAnimation;
    private static Animation extraAnimation1;
    private static Animation extraAnimation2;
    private static Animation extraAnimation3;
    /**
     * Level and HUD animations indexed by id 0..50. Ids listed in Drawable.sharedAnimations
     * survive unloadLevel; all others are dropped there and reloaded by loadStep.
     */
    private static Animation[] animations;
    /**
     * texts[0] is the main text set, and its strings[] are indexed by the many numeric text ids in
     * this class; texts[1] is a second set loaded at splash step 3.
     */
    public static Sprite[] texts = new Sprite[2];
    /**
     * Cursor for whichever menu is on screen. Every menu shares it and setState resets it, so each
     * screen opens on its first row; the title opens on row 0 or 1.
     */
    private static int menuIndex;
    /**
     * Set by hideNotify and pauseDisplay. While it is true, run stops calling repaint but keeps
     * its frame timing.
     */
    private static boolean paused;
    /**
     * Frames drawn in the current state. setState resets it, and so does showNotify for most
     * states. Screens time their animations, blinking and load steps from it.
     */
    public static int frameCounter;
    /**
     * Start time of the current frame, used by run to pace frames to 66 ms.
     */
    private static long frameStart;
    private static long frameElapsed;
    /**
     * Screen number that paint dispatches on; 18 ends the run loop. Most changes go through
     * setState, but the quit paths and the purchase flow assign it directly so that setState's
     * resets are skipped.
     */
    private static int state;
    /**
     * State before the last setState. Back actions return there with setState(previousState).
     */
    public static int previousState;
    /**
     * Loaded lazily by drawSnsLogo.
     */
    private static Image snsLogo;
    /**
     * Title entries as ids into texts[0].strings; the same ids choose the action on confirm.
     * titleMenuItemsWithLink adds entries 2 and 3 and is used when the config gives a non-empty
     * link.
     */
    private static int[] titleMenuItems;
    private static int[] titleMenuItemsWithLink;
    private static int[] menuSteps;
    private static int menuStep;
    /**
     * Pause menu entries. The longer list, which adds 59 (the shop) and 3, is used unless
     * soundDisabled is set.
     */
    private static int[] pauseMenuItemsShort;
    private static int[] pauseMenuItems;
    /**
     * Chooses what the confirm screen (state 13) asks and does: 0 returns to the title, 1 quits, 2
     * starts a new game over the save.
     */
    private static int confirmMode;
    /**
     * Help page 1..11 on state 15; page n shows text id 17 + n.
     */
    private static int levelNumber;
    /**
     * Top y of the credits text. drawCredits moves it up one pixel per frame and wraps it back to
     * 176.
     */
    private static int creditsScrollY;
    /**
     * Top y of the intro text on state 19. It starts at 182 and moves up one pixel per frame.
     */
    private static int infoScrollY;
    /**
     * Highlighted chapter 0..5 on chapter select.
     */
    private static int chapterIndex;
    /**
     * Raised when an upgrade or purchase lacks money. The next key or tap only closes the tip box.
     */
    private static boolean showTipBox;
    /**
     * Scroll offsets in pixels for the achievement and skill lists: 0 or a negative multiple of 18
     * (one row).
     */
    private static int statsScroll;
    private static int skillScroll;
    /**
     * Text id of the loading tip, picked once per load.
     */
    private static int loadingTipIndex;
    /**
     * Result panel progress: the width grows to 176 and the alpha to 180, then the title and rank
     * animations step one frame per drawn frame.
     */
    private static int resultWidth;
    private static int resultAlpha;
    private static int resultTitleFrame;
    private static int resultRankFrame;
    /**
     * Values on the result screen that count up toward the level's play time, health percent, best
     * combo and hits taken.
     */
    public static int shownTime;
    private static int shownHealthPercent;
    public static int shownCombo;
    private static int shownHits;
    /**
     * Score of the level just finished. setState(23) clears it, and drawLevelResult tallies it
     * while it is 0.
     */
    static int score;
    // 一次通关中各关得分的总和
    public static int totalScore;
    /**
     * 0..4, found by comparing score with Drawable.rankThresholds.
     */
    private static int rank;
    /**
     * Queue of up to 5 encoded text messages. drawMessageBar shows them one at a time, oldest
     * first.
     */
    private static short[][] messageQueue;
    /**
     * Message bar animation: text x position, bar slide offset (-176 up to 0) and frames left for
     * the current message (80 each).
     */
    private static int messageX;
    private static int messageBarOffset;
    private static int messageTimer;
    /**
     * Number of queued messages. queueMessage drops new ones when it is 5.
     */
    private static int messageCount;
    /**
     * When positive, hides the combo counter for one frame and is then cleared.
     */
    public static int comboSuppress;
    public static boolean controlsEnabled;
    /**
     * Centred dialog box: visible flag, text id and current height. The height grows 20 px per
     * frame until the text fits.
     */
    public static boolean dialogVisible;
    public static int dialogTextIndex;
    private static int dialogY;
    public static int dialogHeight;
    /**
     * Text id of the area name drawn bottom right. A fresh level sets it from
     * Drawable.levelAreaNames, and a checkpoint retry restores it.
     */
    public static int areaNameIndex;
    /**
     * Counter shown top right; it drops by one every 16 frames while positive.
     */
    public static int countdown;
    /**
     * Kill objective: the HUD shows Actor.statKills minus killBase out of killTarget, and hides it
     * while killTarget is 0.
     */
    public static int killBase;
    public static int killTarget;
    /**
     * Enemy whose health bar is drawn; cleared once its delayedHp reaches 0.
     */
    public static Actor targetActor;
    /**
     * Icon state per skill slot: 0 draws the ready piece, 1 the greyed piece, 2 plays an entry
     * that ends in 0, and 3 plays an entry that ends in 1. The skill*Frame fields step those
     * entries.
     */
    public static int skill1State;
    public static int skill2State;
    public static int skill3State;
    public static int skill1Frame;
    public static int skill2Frame;
    public static int skill3Frame;
    /**
     * Frames left in which the HUD loops entry 0 of animation 29 instead of drawing its piece 5.
     */
    public static int hitFlashFrames;
    /**
     * Size measured by the last drawDigits call that needed alignment. drawDigits returns
     * textWidth.
     */
    private static int textWidth;
    private static int textHeight;
    /**
     * Current level. 0..5 are the chapters offered in chapter select; newGame loads 6, which leads
     * to the intro scroll. finishLevel maps 6 to 0 and 7 to 1.
     */
    public static int level;
    /**
     * Checkpoint taken by resetLevel for levels 0..5. drawFailScreen restores it when
     * soundDisabled is set.
     */
    public static int savedAreaName;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static byte savedWeaponLevel;
    public static byte savedArmorLevel;
    public static byte savedSkill1Level;
    public static byte savedSkill2Level;
    public static byte savedSkill3Level;
    public static int savedMoney;
    public static byte savedHeartCount;
    public static byte savedEnergySlots;
    public static byte savedHeartPriceIndex;
    public static byte savedEnergyPriceIndex;
    public static byte[] savedLevelFlags;
    /**
     * Splash loading step, raised once per frame in state 1; steps 1..5 each load one group of
     * resources. It is a byte and setState(0..4) clears it.
     */
    private static byte splashStep;
    /**
     * Set to 1 for each animation id used by an object of the level being loaded; filled at
     * loadStep step 4.
     */
    private static int[] usedAnimations;
    /**
     * Which variants (record field 12) of animations 12, 13 and 14 the level uses, so loadStep
     * builds frame caches only for those variants.
     */
    public static int[] variantFlags0;
    public static int[] variantFlags13;
    public static int[] variantFlags14;
    public static int[] variantFlags12;
    /**
     * Object list of the loaded level: records made of a field-count byte followed by that many
     * little-endian 16-bit fields, with field 0 the actor type. spawnActors reads it again when a
     * level restarts.
     */
    private static byte[] levelObjects;
    /**
     * Signed 16-bit tables read big-endian from pack /12 at splash step 5.
     */
    public static short[][][] moveTable;
    public static short[][] moveParams;
    /**
     * Map size in 14-pixel tiles (columns, rows), and in pixels (mapWidth, mapHeight).
     */
    private static int mapColumns;
    private static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Tile bytes stored row by row: index = column + row * mapColumns.
     */
    private static byte[] tileMap;
    private static Image cachedImage;
    /**
     * Stack of (old tile, index) pairs pushed by blockTile and unwound by restoreTiles.
     * tileBackupTop is -1 when empty, and 500 ints hold 250 blocked tiles.
     */
    private static int[] tileBackup;
    private static int tileBackupTop;
    /**
     * Horizontal scroll of the repeating type-40 backdrop, kept within [-260, 0].
     */
    private static int parallaxX;
    /**
     * Size of actors, visibleActors and freeSlots.
     */
    private static int maxActors;
    /**
     * Player actor. spawnActors sets it from the first type-0 record; it is kept outside actors.
     */
    public static Actor player;
    public static int actorCount;
    /**
     * Actor slots 0..actorCount-1. removeActor leaves a null hole and pushes its index to
     * freeSlots, so every loop over actors skips nulls.
     */
    public static Actor[] actors;
    public static int visibleCount;
    /**
     * Draw list rebuilt each frame by updateSprites, in layer order and then by posY.
     */
    public static Actor[] visibleActors;
    private static int freeSlotCount;
    /**
     * Stack of null indices in actors that addActor reuses before appending.
     */
    private static int[] freeSlots;
    private static int unusedCounter;
    /**
     * Bit tested against updateCamera's flags. Passing it snaps the camera to the player instead
     * of easing.
     */
    public static int cameraResetFlag;
    /**
     * Actor the camera follows; a snap resets it to player.
     */
    public static Actor cameraTarget;
    /**
     * Zone set by enterZone. A type 1 zone clamps the camera horizontally and walls its edges with
     * blocked tiles.
     */
    public static Actor cameraZone;
    /**
     * Top-left of the view in map pixels, and the position the camera eases toward.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * cameraX before the latest update; the parallax backdrop reads the difference.
     */
    private static int previousCameraX;
    /**
     * Step applied this frame: half the remaining distance, capped by cameraSpeed.
     */
    private static int cameraStepX;
    private static int cameraStepY;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * Extra camera bounds, each ignored while 0. Max values are right and bottom edges, so the
     * camera stops at the max minus the screen size.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Current view as {left, top, right, bottom}, used for visibility and update tests.
     */
    public static short[] viewRect;
    /**
     * While true, updateCamera keeps the position and only clamps and shakes it.
     */
    public static boolean cameraLocked;
    /**
     * Frames left of shaking, which are also its amplitude, and the axis; see shake().
     */
    private static int shakeAmount;
    private static boolean shakeVertical;
    /**
     * Per-frame cap on camera steps: 14 while the target's trackX is unchanged, rising by 1 up to
     * 28 while it changes, and 28 when snapping.
     */
    private static int cameraSpeed;
    /**
     * Target's trackX on the previous update, used to tell whether it moved.
     */
    private static int lastTargetX;
    /**
     * Requests a fast catch-up. It is cleared after one horizontal step or when the target leaves
     * the view.
     */
    public static boolean cameraSnap;
    /**
     * Byte offsets of the save sections, computed in the static block from the Actor array
     * lengths.
     */
    private static int achievementOffset;
    private static int statHitsOffset;
    private static int statKillsOffset;
    private static int statCombosOffset;
    private static int itemOffset;
    private static int rankOffset;
    private static int skillOffset;
    private static int purchaseOffset0;
    private static int purchaseOffset1;
    private static int purchaseOffset2;
    private static int purchaseOffset3;
    private static int purchaseOffset4;
    private static int purchaseOffset5;
    private static int purchaseOffset6;
    private static int reviveOffset;
    private static int saveSize;
    /**
     * Whole save record. saveGameData, unlockAchievement and saveFreewap each write only their own
     * sections, then store the full array.
     */
    private static byte[] saveData;
    /**
     * Set when the player confirms a new game. It lets saveGameData lower the stored progress
     * byte, and newGame clears it.
     */
    public static boolean newGameFlag;
    /**
     * Press position, -1 when there is none or it was already used by isTapped.
     */
    private static int pointerX;
    private static int pointerY;
    /**
     * Release position. It must be non-negative for pointerPressed to accept the next press.
     */
    private static int releaseX;
    private static int releaseY;
    /**
     * Key bit masks from keyMask. keysPending collects presses between frames and becomes
     * keysPressed at the end of each paint, so a press is seen for exactly one frame.
     */
    private static int keysPressed;
    private static int keysPending;
    /**
     * Keys currently down, and the held set as of the previous frame plus new presses; isKeyHeld
     * reads keysHeldLast.
     */
    private static int keysHeld;
    private static int keysHeldLast;
    /**
     * Frames the held set has stayed the same; -1 on the frame it changes.
     */
    private static int holdFrames;
    private static int keysReleased;
    /**
     * Last non-empty pressed set and the frames since it was pressed; isKeyRepeated reads them.
     */
    private static int lastKeys;
    private static int lastKeysFrames;
    /**
     * When non-negative, showNotify sets resumeDelay to 3.
     */
    private static int resumeFlag;
    private static int resumeDelay;
    /**
     * URL handed to platformRequest after the run loop ends, when not null.
     */
    private static String platformUrl;
    /**
     * Purchase request built by state 80 for the current item.
     */
    static PurchaseInfo purchase;
    /**
     * Message text and destination: first read from the config, then taken from purchase.
     */
    public static String smsContent;
    public static String smsAddress;
    /**
     * Price per message. It divides the item prices in isPurchased, so it must not be 0.
     */
    private static int unitPrice;
    /**
     * Seven purchasable items indexed by smsItemIndex, filled from the config: description and
     * total price.
     */
    private static String[] itemDescriptions;
    private static int[] itemPrices;
    /**
     * Config text appended to the purchase details page.
     */
    private static String smsSuffix;
    /**
     * When non-empty, the title menu shows the link entry.
     */
    private static String linkUrl;
    /**
     * Credits split on '|'. It stays null when the config text has no '|', and drawCredits then
     * shows text ids 38..58.
     */
    private static String[] creditLines;
    /**
     * Set when the config's last field contains '1'. When set, starting a game needs item 6, the
     * pause menu drops the shop, upgrades do not save, and failing restores the checkpoint instead
     * of respawning everything.
     */
    public static boolean soundDisabled;
    /**
     * Keys expected at the start of each config field, in file order.
     */
    private static String[] configKeys;
    /**
     * Revives left. Items 1 and 5 add two each, and the count is saved at reviveOffset.
     */
    public static int remainingRevives;
    public static boolean fullVersionUnlocked;
    public static boolean specialItemUnlocked;
    /**
     * Item 0..6 the purchase screens are working on.
     */
    public static int smsItemIndex;
    /**
     * Messages counted as sent for each item. An item counts as bought once its count reaches its
     * price divided by unitPrice.
     */
    private static int[] smsSentCounts;
    /**
     * Purchase Form and its commands, built once on the first entry to state 80.
     */
    private static Form smsForm;
    private static Command cmdConfirm;
    private static Command cmdNextPage;
    private static Command cmdBack;
    /**
     * Set on the first purchase of the session whose request has a target. The next successful
     * send resets that item's count to 0 and clears the flag, and until then the form shows extra
     * wording.
     */
    public static boolean smsPending;
    /**
     * Chooses which page the form shows: the details page with confirm, or the first page with
     * next page.
     */
    private static boolean showSmsDetails;
    private static boolean smsWelcomeShown;
    /**
     * 0 while sending, 1 when sent, 2 when failed; state 81 reacts to it.
     */
    public static int smsStatus;
    private static int smsSuccessFrames;
    /**
     * Current step 0..5 of drawNetworkPrompt.
     */
    private static int networkStep;
    private static ActivationTask networkTask;
    private static String networkMessage;
    private static String purchaseResult;

    static {
        // Ids in the title lists are both text ids and actions: 0 new game, 1 continue, 2 open
        // link, 3 state 14, 4 help, 5 credits, 6 quit.
        titleMenuItems = new int[]{0, 1, 4, 5, 6};
        titleMenuItemsWithLink = new int[]{0, 1, 2, 4, 3, 5, 6};
        menuSteps = new int[]{256, 307, 460, 614, 768};
        // Pause ids: 7 resume, 59 shop, 8 back to title, 4 help, 3 state 14, 6 quit.
        pauseMenuItemsShort = new int[]{7, 8, 4, 6};
        pauseMenuItems = new int[]{7, 59, 8, 4, 3, 6};
        messageQueue = new short[5][];
        controlsEnabled = true;
        savedLevelFlags = new byte[1];
        // One flag per animation id; 51 matches the length of animations.
        usedAnimations = new int[51];
        variantFlags0 = new int[4];
        variantFlags13 = new int[3];
        variantFlags14 = new int[2];
        variantFlags12 = new int[4];
        // 4 tables of 3 rows by 50 columns, filled by loadMoveTables.
        moveTable = new short[4][3][50];
        moveParams = new short[6][10];
        tileBackup = new int[500];
        tileBackupTop = -1;
        // maxActors is 600, and the actor, draw-list and free-slot arrays below all use that size.
        maxActors = 600;
        actors = new Actor[600];
        visibleActors = new Actor[maxActors];
        freeSlotCount = 0;
        freeSlots = new int[maxActors];
        unusedCounter = 0;
        // Bit 1, so updateCamera(1) snaps and updateCamera(0) eases.
        cameraResetFlag = 1;
        viewRect = new short[4];
        cameraSnap = false;
        // Offsets of the sections inside the save record
        achievementOffset = 14 + Actor.levelFlags.length;
        statHitsOffset = achievementOffset + Actor.achievements.length;
        // The three stats are 4-byte ints, hence the steps of 4.
        statKillsOffset = statHitsOffset + 4;
        statCombosOffset = statKillsOffset + 4;
        itemOffset = statCombosOffset + 4;
        rankOffset = itemOffset + Actor.items.length;
        skillOffset = rankOffset + Actor.levelRanks.length;
        purchaseOffset0 = skillOffset + Actor.skills.length;
        // Seven one-byte purchase counters, one per item, then one revive byte ends the record.
        purchaseOffset1 = purchaseOffset0 + 1;
        purchaseOffset2 = purchaseOffset1 + 1;
        purchaseOffset3 = purchaseOffset2 + 1;
        purchaseOffset4 = purchaseOffset3 + 1;
        purchaseOffset5 = purchaseOffset4 + 1;
        purchaseOffset6 = purchaseOffset5 + 1;
        reviveOffset = purchaseOffset6 + 1;
        saveSize = reviveOffset + 1;
        saveData = new byte[saveSize];
        newGameFlag = false;
        resumeFlag = -1;
        // parseConfig reads fields in this order: channel id, channel info, msg, num, price, seven
        // description/price pairs, des_pre, des_back, url, about, pre.
        configKeys = new String[]{"channelID=", "channelInfo=", "msg=", "num=", "price=", "p1_des=", "p1_price=", "p2_des=",
                "p2_price=", "p3_des=", "p3_price=", "p4_des=", "p4_price=", "p5_des=", "p5_price=", "p6_des=",
                "p6_price=", "p7_des=", "p7_price=", "des_pre=", "des_back=", "url=", "about=", "pre="};
        smsSentCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
        smsPending = false;
        networkStep = 0;
    }

    /**
     * Starts in state 0, which sets up the fonts on the first paint, with no previous state and in
     * full-screen mode.
     */
    GameScreen(cMidlet midlet) {
        paused = false;
        state = 0;
        previousState = -1;
        frameCounter = 0;
        setFullScreenMode(true);
    }

    /**
     * Called when the canvas leaves the screen, for example when the purchase Form is shown; run
     * stops repainting until showNotify.
     */
    protected final void hideNotify() {
        paused = true;
    }

    /**
     * Resumes repainting and fixes up state after the canvas comes back.
     */
    protected final void showNotify() {
        paused = false;
        // States 1, 21, 23, 4 and 82 keep frameCounter because it drives their sequences. In state
        // 21 it is the load step number, so resetting it would run the load steps again from the
        // start.
        if (state != 1 && state != 21 && state != 23 && state != 4 && state != 82) {
            frameCounter = 0;
        }
        // Coming back to gameplay outside a Cache scene opens the pause menu.
        if (state == 20 && !Cache.active) {
            setState(11);
        }
        if (resumeFlag >= 0 && state != 11) {
            resumeDelay = 3;
        }
        // Drops keys and taps collected while hidden.
        clearInput();
    }

    /**
     * Leaves the paused mode and forces full screen again when the canvas was paused.
     */
    public final void restoreFullScreen() {
        if (paused) {
            paused = false;
            setFullScreenMode(true);
        }
    }

    public static void pauseDisplay() {
        paused = true;
    }

    /**
     * Frame loop. Each pass repaints synchronously, then yields until 66 ms have passed. After
     * state 18, it opens any pending URL and destroys the MIDlet.
     */
    public final void run() {
        // State 18 is assigned directly by the quit paths; the loop then finishes and falls
        // through to teardown.
        while (state != 18) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
                // Counts resumeDelay down by one on each drawn frame while it is positive.
                if (resumeDelay > 0) {
                    while (--resumeDelay == 0) {
                    }
                }
                // repaint followed by serviceRepaints runs paint before the loop goes on, so all
                // game logic runs inside paint on this thread's pace. The 10 ms sleep gives other
                // threads time.
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
            // Yields until 66 ms have passed since frameStart, about 15 frames per second. The
            // loop also ends at once when no millisecond has elapsed.
            while ((frameElapsed = System.currentTimeMillis() - frameStart) > 0L && frameElapsed < 66L) {
                Thread.yield();
            }
        }
        // A quit path may leave a URL to open before the MIDlet is destroyed.
        if (platformUrl != null) {
            openPlatformUrl();
        }
        cMidlet.instance.destroyApp(true);
    }

    /**
     * Draws and updates one frame of the current state, then turns the input collected since the
     * last frame into this frame's pressed masks and advances frameCounter. The whole body is in a
     * try block, so a failing frame is logged and skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            drawGraphics = graphics;
            Actor.graphics = graphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            // Full 176x208 screen clip. States that narrow the clip restore this one.
            GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
            switch (state) {
                // Runs for one frame: it creates the animation table and sets up the small system
                // font that Sprite uses for text layout.
                case 0:
                    animations = new Animation[51];
                    Sprite.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    drawGraphics.setFont(Sprite.font);
                    // Character width is measured on one wide character, and line height on the
                    // font, for Sprite's layout.
                    Sprite.charWidth = Sprite.font.charWidth('\u6676');
                    Sprite.lineHeight = Sprite.font.getHeight();
                    setState(1);
                    break;

                case 1: {
                    // done becomes true only on a frame where no load step ran and the logo
                    // animation is on its last frame.
                    boolean done = true;
                    // splashStep rises every frame, so steps 1..5 each load one resource group on
                    // their own frame while the logos are shown.
                    if (++splashStep == 1) {
                        done = false;
                        if (logoAnimation == null) {
                            // A pack must be open while loadAnimation reads its entries and be
                            // closed afterwards; this pattern repeats in the other loaders.
                            Sound.openPack("/2");
                            (logoAnimation = loadAnimation(1)).buildFrameCache(0, 0, -1);
                            logoAnimation.clearDecodedData();
                            Sound.closePack();
                        }
                    } else if (splashStep == 2) {
                        done = false;
                        // Sound.recordStore is called on the save name with false here; every save
                        // routine calls it with true after writing saveData.
                        Sound.recordStore("/guiqi.sav", saveData, false);
                        // Reads item prices, message text, link, credits and soundDisabled from
                        // /free_c1.bin; see parseConfig.
                        parseConfig(Sound.readFile("/free_c1.bin"));
                    } else if (splashStep == 3) {
                        done = false;
                        // texts[1] is switched to mode 3. texts[0] takes its glyphs from pack /11
                        // entry 2 and is marked loaded only after they are in place.
                        texts[1] = new Sprite();
                        texts[1].load(1);
                        texts[1].setMode(3);
                        texts[0] = new Sprite();
                        texts[0].load(0);
                        Sprite mainText = texts[0];
                        Sound.openPack("/11");
                        mainText.glyphs = loadAnimation(2);
                        mainText.glyphs.addMemoryUsage(3);
                        Animation.initFrameSlot(3, 100);
                        Sound.closePack();
                        mainText.loaded = true;
                    } else if (splashStep == 4) {
                        done = false;
                        loadCommonResources();
                    } else if (splashStep == 5) {
                        done = false;
                        loadMoveTables();
                    }
                    // Frames 0..9 show logo1 and frames 10..19 show logo2. A logo that fails to
                    // load is skipped by adding 10 to frameCounter.
                    if (frameCounter < 10) {
                        done = false;
                        GraphicsUtil.clearWhite(drawGraphics, 16777215);
                        if (logoImage1 == null) {
                            try {
                                logoImage1 = Image.createImage("/logo1.png");
                            } catch (Exception ex) {
                            }
                        }
                        if (logoImage1 != null) {
                            GraphicsUtil.drawImageAt(drawGraphics, logoImage1, 88, 104, 3);
                        } else {
                            frameCounter += 10;
                        }
                    } else if (frameCounter < 20) {
                        done = false;
                        GraphicsUtil.clearWhite(drawGraphics, 16777215);
                        if (logoImage2 == null) {
                            try {
                                logoImage2 = Image.createImage("/logo2.png");
                            } catch (Exception ex) {
                            }
                        }
                        if (logoImage2 != null) {
                            GraphicsUtil.drawImageAt(drawGraphics, logoImage2, 88, 104, 3);
                        } else {
                            frameCounter += 10;
                        }
                    } else {
                        // From frame 20 the logo animation plays one frame per drawn frame.
                        // getAnchorType(0) serves as its frame count, and the last frame holds
                        // until loading is done.
                        GraphicsUtil.clearBlack(drawGraphics);
                        int frames = logoAnimation.getAnchorType(0);
                        if (frameCounter - 20 < frames - 1) {
                            done = false;
                            logoAnimation.drawEntry(drawGraphics, 0, frameCounter - 20, 88, 104, 0, 0, 0);
                        } else {
                            logoAnimation.drawEntry(drawGraphics, 0, frames - 1, 88, 104, 0, 0, 0);
                        }
                    }
                    // Drops the splash assets before the title screen so their memory can be
                    // reclaimed.
                    if (done) {
                        logoAnimation = null;
                        logoImage2 = null;
                        logoImage1 = null;
                        setState(4);
                    }
                    break;
                }

                // Yes/no prompt; every key shown moves on to state 4.
                case 2:
                    GraphicsUtil.clearBlack(drawGraphics);
                    Sprite.drawWrappedString(drawGraphics,
                            "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff0c\u5173\u95ed\u58f0\u97f3\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545\uff0c\u8fdb\u5165\u6e38\u620f\u540e\u53ef\u5728\u9009\u9879\u4e2d\u6539\u53d8",
                            88, 104, 3, 136, 20, 15658666);
                    drawSoftKeys(2, 3);
                    // Key masks come from keyMask: 131072 is key code -7, and 327712 combines key
                    // codes -6 and -5 with number key 5.
                    if (isKeyPressed(131072) || softKeyPressed() || isKeyPressed(327712) || leftSoftPressed()) {
                        setState(4);
                    }
                    break;

                case 3:
                    GraphicsUtil.clearBlack(drawGraphics);
                    break;

                // Title art with text blinking on frames 6..9 of every 10; any key or tap opens
                // the title menu.
                case 4:
                    // Shift binds looser than minus, so 176 - width >> 1 is (176 - width) >> 1,
                    // which centres the image.
                    GraphicsUtil.drawImageAt(drawGraphics, splashImage, 176 - splashImage.getWidth() >> 1, 208 - splashImage.getHeight() >> 1, 0);
                    if (frameCounter % 10 > 5) {
                        Sprite.drawString(drawGraphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 192, 3, 15393194);
                    }
                    if (anyKeyPressed() || screenTapped()) {
                        setState(10);
                    }
                    break;

                // Title menu: only the selected entry is shown on a bar, and left/right cycle
                // through the entries.
                case 10: {
                    GraphicsUtil.clearBlack(drawGraphics);
                    int[] items;
                    if (linkUrl != null && !linkUrl.equals("")) {
                        items = titleMenuItemsWithLink;
                    } else {
                        items = titleMenuItems;
                    }
                    GraphicsUtil.drawImageAt(drawGraphics, splashImage, 176 - splashImage.getWidth() >> 1, 208 - splashImage.getHeight() >> 1, 0);
                    GraphicsUtil.fillTranslucentRect(drawGraphics, 0, 167, 176, 20, 3223857, 200);
                    texts[0].drawText(drawGraphics, texts[0].strings[items[menuIndex]], 88, 177, 3);
                    menuStep = menuSteps.length - 1;
                    // The arrows at both ends of the bar bob one pixel every two frames.
                    GraphicsUtil.drawArrow(drawGraphics, 16755200, 2, 10 - (frameCounter >> 1 & 1), 177);
                    GraphicsUtil.drawArrow(drawGraphics, 16755200, 3, 171 + (frameCounter >> 1 & 1), 177);
                    // 20500 is up, left, 2 and 4, and 41280 is down, right, 6 and 8 (keyMask
                    // bits). Taps on the left or right 45 px of the bar do the same, and the index
                    // wraps at both ends.
                    if ((isKeyPressed(20500) || isTapped(0, 167, 45, 20)) && menuStep >= menuSteps.length - 1) {
                        menuStep = 0;
                        if (--menuIndex < 0) {
                            menuIndex = items.length - 1;
                        }
                    } else if ((isKeyPressed(41280) || isTapped(131, 167, 45, 20)) && menuStep >= menuSteps.length - 1) {
                        menuStep = 0;
                        if (++menuIndex >= items.length) {
                            menuIndex = 0;
                        }
                    } else if (isKeyPressed(327712) || isTapped(48, 162, 80, 30)) {
                        loadSaveData();
                        if (items[menuIndex] == 0) {
                            // With soundDisabled set, item 6 must be bought before playing, so the
                            // purchase form opens for it. smsItemIndex is set after setState,
                            // which is fine because state 80 reads it on the next paint.
                            if (soundDisabled && !isPurchased(6)) {
                                setState(80);
                                smsItemIndex = 6;
                            } else if (newGameFlag) {
                                newGame();
                            } else {
                                confirmMode = 2;
                                setState(13);
                            }
                        } else if (items[menuIndex] == 1) {
                            if (soundDisabled && !isPurchased(6)) {
                                setState(80);
                                smsItemIndex = 6;
                            } else if (newGameFlag) {
                                newGame();
                            } else {
                                loadSaveData();
                                setState(12);
                            }
                        } else if (items[menuIndex] == 2) {
                            // The link entry stores the URL, which run's teardown would also open,
                            // and opens it through the platform now.
                            platformUrl = linkUrl;
                            openPlatformUrl();
                        } else if (items[menuIndex] == 4) {
                            setState(15);
                        } else if (items[menuIndex] == 3) {
                            setState(14);
                        } else if (items[menuIndex] == 5) {
                            setState(17);
                        } else if (items[menuIndex] == 6) {
                            confirmMode = 1;
                            setState(13);
                        }
                    }
                    // Drawn last so that its soft-key handling runs after the menu's own checks.
                    drawSnsLogo();
                    break;
                }

                case 11:
                    drawPauseMenu();
                    break;

                case 12:
                    drawChapterSelect();
                    break;

                case 13:
                    GraphicsUtil.clearBlack(drawGraphics);
                    if (loadBackground != null) {
                        GraphicsUtil.drawImageAt(drawGraphics, loadBackground, 88, 104, 10);
                        GraphicsUtil.drawImageRegion(drawGraphics, loadBackground, 88, 104, 2, 10);
                    }
                    // The message depends on confirmMode; the actions below use the same three
                    // modes.
                    if (confirmMode == 1) {
                        Sprite.drawWrappedString(drawGraphics, "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", 88, 104, 3, 136, 2, 15658666);
                    } else if (confirmMode == 0) {
                        Sprite.drawWrappedString(drawGraphics, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 88, 104, 3, 136, 2,
                                15658666);
                    } else if (confirmMode == 2) {
                        Sprite.drawWrappedString(drawGraphics,
                                "\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u6e05\u9664\u6240\u6709\u5b58\u6863\uff0c\u786e\u5b9a\u7ee7\u7eed\u5417\uff1f",
                                88, 104, 3, 136, 3, 15658666);
                    }
                    drawSoftKeys(2, 3);
                    if (isKeyPressed(327712) || leftSoftPressed()) {
                        if (confirmMode == 1) {
                            // Quit: assigning 18 directly ends the run loop after this frame.
                            state = 18;
                        } else if (confirmMode == 0) {
                            // Returning to the title frees the level first.
                            unloadLevel();
                            setState(10);
                        } else if (confirmMode == 2) {
                            // newGame relies on this flag so that saveGameData resets the stored
                            // progress byte.
                            newGameFlag = true;
                            newGame();
                        }
                    } else if (isKeyPressed(131072) || softKeyPressed()) {
                        // Back returns to whichever screen opened the confirmation.
                        setState(previousState);
                    }
                    break;

                // Info screen with a fixed line of text; only back leaves it.
                case 14:
                    GraphicsUtil.clearBlack(drawGraphics);
                    if (loadBackground != null) {
                        GraphicsUtil.drawImageAt(drawGraphics, loadBackground, 88, 104, 10);
                        GraphicsUtil.drawImageRegion(drawGraphics, loadBackground, 88, 104, 2, 10);
                    }
                    texts[0].drawText(drawGraphics, texts[0].strings[3], 88, 26, 17);
                    Sprite.drawString(drawGraphics, "\u65e0\u97f3\u4e50\u7248\u672c", 88, 78, 17, 16777215);
                    drawSoftKeys(-1, 4);
                    if (isKeyPressed(131072) || softKeyPressed()) {
                        setState(previousState);
                    }
                    break;

                case 15:
                    GraphicsUtil.clearBlack(drawGraphics);
                    texts[0].drawText(drawGraphics, texts[0].strings[4], 88, 26, 17);
                    // Page n shows text id 17 + n, so pages 1..11 use ids 18..28, with the page
                    // number printed below.
                    texts[0].drawTextWrapped(drawGraphics, texts[0].strings[18 + levelNumber - 1], 88, 104, 3, 132);
                    Sprite.drawString(drawGraphics, levelNumber + " / " + 11, 88, 188, 17, 16777215);
                    drawSoftKeys(-1, 4);
                    // The decrement sits inside the && so it runs only when a key matched. Left
                    // (4112: left or 4) and up (16388: up or 2) go back a page and wrap from 1 to
                    // 11; right and down (8256, 33024) wrap from 11 to 1.
                    if ((isKeyPressed(4112) || isKeyPressed(16388)) && --levelNumber <= 0) {
                        levelNumber = 11;
                    }
                    if ((isKeyPressed(8256) || isKeyPressed(33024)) && ++levelNumber > 11) {
                        levelNumber = 1;
                    }
                    if (isKeyPressed(131072) || softKeyPressed()) {
                        setState(previousState);
                    }
                    break;

                case 17:
                    drawCredits();
                    break;

                case 19:
                    drawInfoScroll();
                    break;

                // Gameplay frame: update the world, move the camera, draw background, effects and
                // sprites, draw the HUD and overlays, then handle puzzle, pager or menu input.
                case 20:
                    // A running Cache scene advances before any actor.
                    if (Cache.active) {
                        Cache.update();
                    }
                    player.update();
                    if (player.attachment != null) {
                        player.attachment.update();
                    }
                    // Actors update in slot order, and removed slots are null.
                    for (int index = 0; index < actorCount; index++) {
                        if (actors[index] != null) {
                            // alwaysActive actors update wherever they are.
                            if (actors[index].alwaysActive) {
                                actors[index].update();
                                // Checked again because an update may remove the actor from its
                                // slot.
                                if (actors[index] != null && actors[index].attachment != null) {
                                    actors[index].attachment.update();
                                }
                            } else if (actors[index].layer >= 100 && !actors[index].inactive && (actors[index].type != 1 && actors[index].type != 2
                                    && actors[index].type != 3 && actors[index].type != 4 && actors[index].type != 5 && actors[index].type != 30
                                    && actors[index].type != 31 && actors[index].type != 32 && actors[index].type != 34
                                    && actors[index].type != 70 && actors[index].type != 60
                                    ? Sound.abs(actors[index].posX - (cameraX + 88)) <= 176
                                    : Sound.intersects(viewRect, actors[index].areaRect) || Sound.intersects(player.areaRect, actors[index].areaRect))) {
                                actors[index].update();
                                if (actors[index] != null && actors[index].attachment != null) {
                                    actors[index].attachment.update();
                                }
                            }
                        }
                    }
                    // The camera moves after all actors so it follows this frame's positions.
                    updateCamera(0);
                    GraphicsUtil.clearBlack(drawGraphics);
                    // Saves the screen Graphics so that drawGraphics and Actor.graphics can be
                    // pointed back at it after the world layers are drawn.
                    backBufferGraphics = drawGraphics;
                    directGraphics = DirectUtils.getDirectGraphics(drawGraphics);
                    GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
                    // Background actors (layer below 100) come first, then pending screen effects,
                    // then the sorted sprites, then the effect flag update.
                    updateEntities();
                    if (ScreenEffects.pendingFlags != 0) {
                        ScreenEffects.processPending();
                    }
                    updateSprites();
                    if (ScreenEffects.effectFlags != 0) {
                        ScreenEffects.updateFlags();
                    }
                    Actor.graphics = drawGraphics = backBufferGraphics;
                    directGraphics = DirectUtils.getDirectGraphics(drawGraphics);
                    GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
                    // The HUD is drawn only when no Cache scene, pager, puzzle, hidden HUD or
                    // letterbox is active.
                    if (!Cache.active && !TextPager.active && DigitPuzzle.state == 0 && !Actor.hudHidden && !ScreenEffects.letterboxActive) {
                        // Each heart holds 40 health and each energy slot 20, and the remainder
                        // partly fills the next one. Example: health 95 gives 2 full hearts and a
                        // third clipped to 15 * 9 / 40 = 3 px of its 9 px fill.
                        int fullHearts = Actor.health / 40;
                        int partialHeart = Actor.health % 40;
                        int fullEnergy = Actor.energy / 20;
                        int partialEnergy = Actor.energy % 20;
                        getAnimation(29).drawPiece(drawGraphics, 0, 0, 0, 0, 0, 0);
                        int heartX = 29;
                        // Heart slots sit 11 px apart from x 29; the last slot uses piece 3
                        // instead of piece 1.
                        for (int slot = 0; slot < Actor.heartCount; slot++) {
                            if (slot == Actor.heartCount - 1) {
                                getAnimation(29).drawPiece(drawGraphics, 3, heartX, 12, 0, 0, 0);
                            } else {
                                getAnimation(29).drawPiece(drawGraphics, 1, heartX, 12, 0, 0, 0);
                            }
                            if (slot < fullHearts) {
                                getAnimation(29).drawPiece(drawGraphics, 2, heartX, 12, 0, 0, 0);
                            } else if (slot == fullHearts && partialHeart > 0) {
                                GraphicsUtil.setClipRect(drawGraphics, heartX, 12, partialHeart * 9 / 40, 6);
                                getAnimation(29).drawPiece(drawGraphics, 2, heartX, 12, 0, 0, 0);
                                GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
                            }
                            heartX += 11;
                        }
                        // The energy row sits at y 18 with a 12 px fill. Example: energy 50 gives
                        // 2 full slots and 10 * 12 / 20 = 6 px of the third.
                        int energyX = 28;
                        for (int slot = 0; slot < Actor.energySlots; slot++) {
                            if (slot == Actor.energySlots - 1) {
                                getAnimation(29).drawPiece(drawGraphics, 3, energyX, 18, 0, 0, 0);
                            } else {
                                getAnimation(29).drawPiece(drawGraphics, 1, energyX, 18, 0, 0, 0);
                            }
                            if (slot < fullEnergy) {
                                getAnimation(29).drawPiece(drawGraphics, 4, energyX, 18, 0, 0, 0);
                            } else if (slot == fullEnergy && partialEnergy > 0) {
                                GraphicsUtil.setClipRect(drawGraphics, energyX, 18, partialEnergy * 12 / 20, 6);
                                getAnimation(29).drawPiece(drawGraphics, 4, energyX, 18, 0, 0, 0);
                                GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
                            }
                            energyX += 11;
                        }
                        // While hitFlashFrames counts down, entry 0 of animation 29 loops on
                        // frameCounter in place of piece 5.
                        if (hitFlashFrames > 0) {
                            getAnimation(29).drawEntry(drawGraphics, 0, frameCounter % getAnimation(29).getAnchorType(0), 0, 0, 0, 0, 0);
                            hitFlashFrames--;
                        } else {
                            getAnimation(29).drawPiece(drawGraphics, 5, 0, 0, 0, 0, 0);
                        }
                        drawNumber(drawGraphics, Actor.money, 35, 25, 20, 0);
                        // Skill icons, one block per slot. States 2 and 3 advance one frame per
                        // drawn frame and settle in 0 and 1 once their entry's frame count is
                        // reached.
                        if (skill1State == 0) {
                            getAnimation(29).drawPiece(drawGraphics, 8, 0, 208, 0, 0, 0);
                        } else if (skill1State == 1) {
                            getAnimation(29).drawPiece(drawGraphics, 9, 0, 208, 0, 0, 0);
                        } else if (skill1State == 2) {
                            getAnimation(29).drawEntry(drawGraphics, 4, skill1Frame++, 0, 208, 0, 0, 0);
                            if (skill1Frame >= getAnimation(29).getAnchorType(4)) {
                                skill1State = 0;
                            }
                        } else if (skill1State == 3) {
                            getAnimation(29).drawEntry(drawGraphics, 1, skill1Frame++, 0, 208, 0, 0, 0);
                            if (skill1Frame >= getAnimation(29).getAnchorType(1)) {
                                skill1State = 1;
                            }
                        }
                        if (skill2State == 0) {
                            getAnimation(29).drawPiece(drawGraphics, 12, 0, 208, 0, 0, 0);
                        } else if (skill2State == 1) {
                            getAnimation(29).drawPiece(drawGraphics, 13, 0, 208, 0, 0, 0);
                        } else if (skill2State == 2) {
                            getAnimation(29).drawEntry(drawGraphics, 5, skill2Frame++, 0, 208, 0, 0, 0);
                            if (skill2Frame >= getAnimation(29).getAnchorType(5)) {
                                skill2State = 0;
                            }
                        } else if (skill2State == 3) {
                            getAnimation(29).drawEntry(drawGraphics, 2, skill2Frame++, 0, 208, 0, 0, 0);
                            if (skill2Frame >= getAnimation(29).getAnchorType(2)) {
                                skill2State = 1;
                            }
                        }
                        if (skill3State == 0) {
                            getAnimation(29).drawPiece(drawGraphics, 16, 0, 208, 0, 0, 0);
                        } else if (skill3State == 1) {
                            getAnimation(29).drawPiece(drawGraphics, 17, 0, 208, 0, 0, 0);
                        } else if (skill3State == 2) {
                            getAnimation(29).drawEntry(drawGraphics, 6, skill3Frame++, 0, 208, 0, 0, 0);
                            if (skill3Frame >= getAnimation(29).getAnchorType(6)) {
                                skill3State = 0;
                            }
                        } else if (skill3State == 3) {
                            getAnimation(29).drawEntry(drawGraphics, 3, skill3Frame++, 0, 208, 0, 0, 0);
                            if (skill3Frame >= getAnimation(29).getAnchorType(3)) {
                                skill3State = 1;
                            }
                        }
                        int maxHp;
                        // The bar is 63 px wide inside a 65x6 black box. delayedHp is drawn first
                        // in one colour and hp over it in another, so the part between them stays
                        // visible. Example: maxHp 200 and hp 100 give 100 * 63 / 200 = 31 px.
                        if (targetActor != null && (maxHp = targetActor.maxHp) != 0) {
                            GraphicsUtil.setPaintColor(drawGraphics, 0);
                            GraphicsUtil.fillRect(drawGraphics, 102, 166, 65, 6);
                            GraphicsUtil.setPaintColor(drawGraphics, 6691584);
                            GraphicsUtil.fillRect(drawGraphics, 103, 167, targetActor.delayedHp * 63 / maxHp, 4);
                            GraphicsUtil.setPaintColor(drawGraphics, 13123864);
                            GraphicsUtil.fillRect(drawGraphics, 103, 167, targetActor.hp * 63 / maxHp, 4);
                            // The bar goes away once the delayed value has also reached 0.
                            if (targetActor.delayedHp <= 0) {
                                targetActor = null;
                            }
                        }
                        texts[0].drawText(drawGraphics, texts[0].strings[areaNameIndex], 171, 178, 10);
                        if (dialogVisible) {
                            // Full height is the wrapped text height at width 112 plus 41 px. The
                            // box grows 20 px per frame up to it and stays centred on y 104.
                            int fullHeight = texts[0].measureHeight(texts[0].strings[dialogTextIndex], 112) + 41;
                            if (dialogHeight < fullHeight) {
                                if ((dialogHeight += 20) > fullHeight) {
                                    dialogHeight = fullHeight;
                                }
                            } else if (dialogHeight > fullHeight) {
                                dialogHeight = fullHeight;
                            }
                            dialogY = 104 - (dialogHeight >> 1);
                            drawFrame(drawGraphics, 18, dialogY, 140, dialogHeight, 1118464, true);
                            // Text and the closing prompt appear only once the box is fully open.
                            // Key 0 (mask 1) or a tap near the bottom of the box closes it.
                            if (dialogHeight == fullHeight) {
                                texts[0].drawTextWrapped(drawGraphics, texts[0].strings[dialogTextIndex], 88, dialogY + 10, 17, 112);
                                texts[0].drawText(drawGraphics, texts[0].strings[75], 88, dialogY + dialogHeight - 3, 33);
                                if ((isKeyPressed(1) || isTapped(38, dialogY + dialogHeight - 23, 100, 40)) && dialogVisible) {
                                    dialogVisible = false;
                                }
                            }
                        }
                        // The combo counter shows from 2 hits on, and comboSuppress can hide it
                        // for one frame.
                        if (Actor.comboCount > 1 && state == 20) {
                            if (comboSuppress > 0) {
                                comboSuppress = 0;
                            } else {
                                // Drawn four times in black, each one pixel off (left, right, up,
                                // down), then in white on top, which outlines the text.
                                Sprite.drawString(drawGraphics, Actor.comboCount + " \u65a9", 9, 40, 20, 0);
                                Sprite.drawString(drawGraphics, Actor.comboCount + " \u65a9", 11, 40, 20, 0);
                                Sprite.drawString(drawGraphics, Actor.comboCount + " \u65a9", 10, 39, 20, 0);
                                Sprite.drawString(drawGraphics, Actor.comboCount + " \u65a9", 10, 41, 20, 0);
                                Sprite.drawString(drawGraphics, Actor.comboCount + " \u65a9", 10, 40, 20,
                                        16777215);
                            }
                        }
                        // Counts down once every 16 frames, the same rate as playTime.
                        if (countdown > 0) {
                            if ((frameCounter & 0xf) == 0) {
                                countdown--;
                            }
                            // The label gets the same black outline, and the value is
                            // right-aligned to the screen edge in another colour.
                            Sprite.drawString(drawGraphics, "\u5012\u8ba1\u65f6", 150, 23, 24, 0);
                            Sprite.drawString(drawGraphics, "\u5012\u8ba1\u65f6", 152, 23, 24, 0);
                            Sprite.drawString(drawGraphics, "\u5012\u8ba1\u65f6", 151, 22, 24, 0);
                            Sprite.drawString(drawGraphics, "\u5012\u8ba1\u65f6", 151, 24, 24, 0);
                            Sprite.drawString(drawGraphics, "\u5012\u8ba1\u65f6", 151, 23, 24, 16777215);
                            Sprite.drawString(drawGraphics, "" + countdown, 176, 23, 24, 16776960);
                        }
                        if (killTarget > 0) {
                            Sprite.drawString(drawGraphics, "\u6740\u654c\u6570", 150, 41, 24, 0);
                            Sprite.drawString(drawGraphics, "\u6740\u654c\u6570", 152, 41, 24, 0);
                            Sprite.drawString(drawGraphics, "\u6740\u654c\u6570", 151, 40, 24, 0);
                            Sprite.drawString(drawGraphics, "\u6740\u654c\u6570", 151, 42, 24, 0);
                            Sprite.drawString(drawGraphics, "\u6740\u654c\u6570", 151, 41, 24, 16777215);
                            // Progress counts kills made since killBase was set.
                            Sprite.drawString(drawGraphics, (Actor.statKills - killBase) + "/" + killTarget, 176, 41, 24,
                                    16776960);
                        }
                        drawMessageBar();
                    }
                    // Letterbox, fade and flicker are drawn over the HUD.
                    if (ScreenEffects.letterboxActive) {
                        ScreenEffects.renderLetterbox(drawGraphics);
                    }
                    if (ScreenEffects.fadeActive || ScreenEffects.fadingIn || ScreenEffects.fadingOut || ScreenEffects.fadeOutAfterIn) {
                        ScreenEffects.renderFade(drawGraphics);
                    }
                    if (ScreenEffects.flickerActive) {
                        ScreenEffects.renderFlicker(drawGraphics);
                    }
                    GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 71);
                    GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
                    if (TextPager.active) {
                        Graphics pagerGraphics = drawGraphics;
                        if (TextPager.wrappedLines != null) {
                            if (TextPager.panelHeight == 60) {
                                if (TextPager.wrappedLines != null && TextPager.wrappedLines[TextPager.paragraphIndex] != null && TextPager.wrappedLines[TextPager.paragraphIndex][0] != null && TextPager.wrappedLines[TextPager.paragraphIndex][0][0] < 0) {
                                    // Each frame the portrait offset moves 30 px toward 0 from the
                                    // -110 set on a speaker change: -110, -80, -50, -20, then
                                    // clamped to 0.
                                    if (TextPager.portraitOffset < 0) {
                                        if ((TextPager.portraitOffset += 30) > 0) {
                                            TextPager.portraitOffset = 0;
                                        }
                                    } else if (TextPager.portraitOffset > 0) {
                                        TextPager.portraitOffset = 0;
                                    }
                                    switch (TextPager.speaker) {
                                        case -255:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, TextPager.portraitOffset, 138, 1, 0, 0);
                                            }
                                            break;
                                        case -254:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, 176 - TextPager.portraitOffset, 138, 0, 0, 0);
                                            }
                                            break;
                                        case -253:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, 176 - TextPager.portraitOffset, 138, 0, 0, 0);
                                            }
                                            break;
                                        case -252:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, 176 - TextPager.portraitOffset, 138, 0, 0, 0);
                                            }
                                            break;
                                        case -251:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, 176 - TextPager.portraitOffset, 138, 0, 0, 0);
                                            }
                                            break;
                                        case -250:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, 176 - TextPager.portraitOffset, 138, 0, 0, 0);
                                            }
                                            break;
                                        case -249:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, 176 - TextPager.portraitOffset, 138, 0, 0, 0);
                                            }
                                            break;
                                        case -248:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, 176 - TextPager.portraitOffset, 138, 0, 0, 0);
                                            }
                                            break;
                                        case -247:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, TextPager.portraitOffset, 138, 1, 0, 0);
                                            }
                                            break;
                                        case -246:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, TextPager.portraitOffset, 138, 1, 0, 0);
                                            }
                                            break;
                                        case -245:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, TextPager.portraitOffset, 138, 1, 0, 0);
                                            }
                                            break;
                                        case -244:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, TextPager.portraitOffset, 138, 1, 0, 0);
                                            }
                                            break;
                                        case -243:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, TextPager.portraitOffset, 138, 1, 0, 0);
                                            }
                                            break;
                                        case -242:
                                            if (getAnimation(-1) != null) {
                                                getAnimation(-1).drawPiece(pagerGraphics, 0, TextPager.portraitOffset, 138, 1, 0, 0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The panel grows 20 px per frame to 60 (20, 40, 60), and text is
                            // drawn only at full height.
                            if (TextPager.panelHeight < 60) {
                                if ((TextPager.panelHeight += 20) > 60) {
                                    TextPager.panelHeight = 60;
                                }
                            } else if (TextPager.panelHeight > 60) {
                                TextPager.panelHeight = 60;
                            }
                            GraphicsUtil.setPaintColor(pagerGraphics, 1118464);
                            GraphicsUtil.fillRect(pagerGraphics, 0, 196 - TextPager.panelHeight, 176, TextPager.panelHeight);
                            GraphicsUtil.setPaintColor(pagerGraphics, 11184810);
                            GraphicsUtil.drawLine(pagerGraphics, 0, 196 - TextPager.panelHeight, 176, 196 - TextPager.panelHeight);
                            GraphicsUtil.drawLine(pagerGraphics, 0, 196, 176, 196);
                            if (TextPager.panelHeight == 60) {
                                // Page p of the paragraph shows lines p * linesPerPage through (p
                                // + 1) * linesPerPage - 1.
                                int firstLine = TextPager.pageIndex * TextPager.linesPerPage;
                                TextPager.font.drawTextLines(pagerGraphics, TextPager.wrappedLines[TextPager.paragraphIndex], 5, 141, 20, firstLine, firstLine + TextPager.linesPerPage - 1);
                                uiAnimation.drawPiece(pagerGraphics, 40, 136, 196, 0, 0, 0);
                            }
                        }
                    }
                    // The digit puzzle draws over everything else.
                    if (DigitPuzzle.state != 0) {
                        DigitPuzzle.render(drawGraphics);
                    }
                    // Soft-key labels appear only when no scene, pager or puzzle owns the screen;
                    // the right-hand label depends on soundDisabled.
                    if (!Cache.active && !TextPager.active && DigitPuzzle.state == 0) {
                        if (!soundDisabled) {
                            drawSoftKeys(0, -1);
                            Sprite.drawString(drawGraphics, "\u5546\u57ce", 176, 208, 40, 16753999);
                        } else {
                            drawSoftKeys(0, 1);
                        }
                    }
                    // Adds one to playTime every 16 frames, about once a second at the 66 ms pace.
                    // The result screen shows it as mm:ss.
                    if ((frameCounter & 0xf) == 0) {
                        Actor.playTime++;
                    }
                    // While the puzzle is active it takes the input, and the rest of this frame's
                    // input handling is skipped.
                    if (DigitPuzzle.state != 0) {
                        DigitPuzzle.update();
                        break;
                    }
                    if (TextPager.active) {
                        // # (mask 1024) or a tap in the bottom-right corner closes the whole text.
                        if (TextPager.panelHeight == 60 && (isKeyPressed(1024) || isTapped(131, 188, 45, 20))) {
                            TextPager.reset();
                            break;
                        }
                        // Confirm or a tap on the panel moves to the next page, then the next
                        // paragraph, then closes the pager. A paragraph whose first code differs
                        // from the current speaker resets portraitOffset so the portrait slides in
                        // again.
                        if (TextPager.panelHeight == 60 && (isKeyPressed(327712) || isTapped(0, 136, 176, 60))) {
                            if (TextPager.pageIndex < TextPager.pageCounts[TextPager.paragraphIndex] - 1) {
                                TextPager.pageIndex++;
                                break;
                            }
                            if (TextPager.paragraphIndex < TextPager.paragraphCount - 1) {
                                TextPager.pageIndex = 0;
                                TextPager.paragraphIndex++;
                                if (TextPager.speaker != TextPager.wrappedLines[TextPager.paragraphIndex][0][0]) {
                                    TextPager.portraitOffset = -110;
                                    TextPager.speaker = TextPager.wrappedLines[TextPager.paragraphIndex][0][0];
                                }
                                break;
                            }
                            TextPager.reset();
                        }
                        break;
                    }
                    // The pause menu (mask 131072) and the game menus (mask 262144, state 30) open
                    // only when no Cache scene is running.
                    if (!Cache.active) {
                        if (isKeyPressed(131072) || softKeyPressed()) {
                            setState(11);
                        } else if (isKeyPressed(262144) || leftSoftPressed()) {
                            setState(30);
                        }
                    }
                    break;

                // Level loading: one loadStep per frame, with a progress bar and a random tip.
                case 21:
                    GraphicsUtil.clearBlack(drawGraphics);
                    // The bar fills 176 px over 58 frames, the same count as the load steps.
                    if (frameCounter > 0) {
                        GraphicsUtil.setPaintColor(drawGraphics, 0);
                        GraphicsUtil.fillRect(drawGraphics, 0, 157, 176, 7);
                        GraphicsUtil.setPaintColor(drawGraphics, 1118481);
                        GraphicsUtil.drawLine(drawGraphics, 0, 157, 176, 157);
                        GraphicsUtil.drawLine(drawGraphics, 0, 163, 176, 163);
                        GraphicsUtil.setPaintColor(drawGraphics, 13311);
                        GraphicsUtil.fillRect(drawGraphics, 0, 158, frameCounter * 176 / 58, 5);
                    }
                    // The tip is picked once, on the first frame that runs a load step.
                    if (frameCounter == 1) {
                        loadingTipIndex = Sound.random(29, 36);
                    }
                    texts[0].drawTextWrapped(drawGraphics, texts[0].strings[loadingTipIndex], 88, 78, 17, 132);
                    // loadStep returns true from step 58 on, and frameCounter > 58 then ends
                    // loading on frame 59 at the earliest.
                    if (loadStep(frameCounter) && frameCounter > 58) {
                        // resetLevel(true) starts fresh level stats and the checkpoint. Level 6
                        // shows the intro scroll before play.
                        resetLevel(true);
                        if (level == 6) {
                            setState(19);
                        } else {
                            setState(20);
                        }
                    }
                    break;

                case 23:
                    // Chapters 0..5: frame 0 draws the panel, frame 1 unlocks the achievement with
                    // the chapter's number if it is still locked, and from then on the tally runs
                    // until a key is pressed after it ends.
                    if (level >= 0 && level <= 5) {
                        if (frameCounter == 1) {
                            if (!Sound.isBitSet(Actor.achievements, level)) {
                                unlockAchievement(level);
                            }
                        } else {
                            GraphicsUtil.drawImageAt(drawGraphics, null, 0, 0, 0);
                            if (drawLevelResult() && (anyKeyPressed() || screenTapped())) {
                                finishLevel();
                            }
                            drawMessageBar();
                        }
                    } else if (frameCounter < 10) {
                        GraphicsUtil.fillTranslucentRect(drawGraphics, 0, 0, 176, 208, 0, 45);
                    } else {
                        finishLevel();
                    }
                    break;

                case 24:
                    drawFailScreen();
                    break;

                // Closing text screen; any key or tap saves, frees the level and returns to the
                // title.
                case 25:
                    GraphicsUtil.clearBlack(drawGraphics);
                    GraphicsUtil.fillRect(drawGraphics, 0, 0, 176, 208);
                    texts[0].drawTextWrapped(drawGraphics, texts[0].strings[159], 88, 104, 3, 136);
                    GraphicsUtil.setPaintColor(drawGraphics, 3223857);
                    GraphicsUtil.fillRect(drawGraphics, 0, 182, 176, 20);
                    if (frameCounter % 10 > 5) {
                        Sprite.drawString(drawGraphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 192, 3, 15393194);
                    }
                    if (anyKeyPressed() || screenTapped()) {
                        saveGameData();
                        unloadLevel();
                        setState(10);
                    }
                    break;

                case 30:
                    drawMapMenu();
                    break;

                case 31:
                    drawUpgradeMenu();
                    break;

                case 32:
                    drawBuyMenu();
                    break;

                case 33:
                    drawSkillMenu();
                    break;

                case 34:
                    drawItemMenu();
                    break;

                case 35:
                    drawStatsMenu();
                    break;

                case 36:
                    drawShopMenu();
                    break;

                case 80:
                    // The Form and commands are built once and reused, and their command events go
                    // to the canvas's commandAction.
                    if (smsForm == null) {
                        smsForm = new Form("");
                        cmdBack = new Command("\u8fd4\u56de", Command.BACK, 1);
                        cmdNextPage = new Command("\u4e0b\u4e00\u9875", Command.OK, 1);
                        cmdConfirm = new Command("\u786e\u8ba4", Command.OK, 1);
                        smsForm.setCommandListener(cMidlet.canvas);
                    }
                    // A purchase request is made for the current item's price on each entry. The
                    // first one of the session with a target sets smsPending; otherwise the
                    // message, destination and unit price are copied from it.
                    if ((purchase = PaymentCodes.createPurchase("100", "001", "00", "000", "" + itemPrices[smsItemIndex])).getTarget() != null && !smsWelcomeShown) {
                        smsPending = true;
                        smsWelcomeShown = true;
                    } else if (purchase != null) {
                        smsContent = purchase.getContent();
                        smsAddress = purchase.getAddress();
                        unitPrice = purchase.getUnitPrice();
                    }
                    // All commands are removed first so the form shows exactly one OK command for
                    // its page, plus back.
                    smsForm.removeCommand(cmdConfirm);
                    smsForm.removeCommand(cmdNextPage);
                    smsForm.removeCommand(cmdBack);
                    if (showSmsDetails) {
                        smsForm.addCommand(cmdConfirm);
                        smsForm.addCommand(cmdBack);
                        smsForm.deleteAll();
                        smsForm.append(buildSmsText());
                    } else {
                        smsForm.addCommand(cmdNextPage);
                        smsForm.addCommand(cmdBack);
                        smsForm.deleteAll();
                        smsForm.append(smsPending ? "\u6b22\u8fce\u4f7f\u7528\u7075\u9b42\u4e4b\u5203!\n\u77ed\u4fe1\u70b9\u64ad\uff0c" + itemDescriptions[smsItemIndex] + "\n" + "                                                              *" : "\u77ed\u4fe1\u70b9\u64ad\uff0c" + itemDescriptions[smsItemIndex] + "\n" + "                                                              *");
                    }
                    // Showing the Form hides the canvas, so repainting stops until the purchase
                    // flow returns to the canvas.
                    cMidlet.display.setCurrent(smsForm);
                    break;

                // Purchase status screen, driven by smsStatus.
                case 81:
                    GraphicsUtil.setPaintColor(drawGraphics, 0);
                    GraphicsUtil.fillRect(drawGraphics, 0, 0, 176, 208);
                    switch (smsStatus) {
                        case 0:
                            Sprite.drawString(drawGraphics, "\u77ed\u4fe1\u53d1\u9001\u4e2d...", 88, 104, 17, 16777215);
                            break;

                        case 1:
                            Sprite.drawString(drawGraphics, "\u77ed\u4fe1\u53d1\u9001\u6210\u529f...", 88, 104, 17, 16777215);
                            // Leaves after a key, or once the counter passes 10 frames.
                            smsSuccessFrames++;
                            if (anyKeyPressed() || smsSuccessFrames > 10) {
                                // Counts one more sent message. The first send after smsPending is
                                // not counted, because the count goes back to 0.
                                smsSentCounts[smsItemIndex]++;
                                if (smsPending) {
                                    smsSentCounts[smsItemIndex] = 0;
                                    smsPending = false;
                                }
                                // Once enough messages are counted, the item takes effect. Items
                                // 1, 4 and 5, and item 2 below weapon level 7, reset their counter
                                // so they can be bought again; items 0, 3 and 6 keep it and stay
                                // bought.
                                if (isPurchased(smsItemIndex)) {
                                    switch (smsItemIndex) {
                                        case 0:
                                            fullVersionUnlocked = true;
                                            setState(20);
                                            break;
                                        case 1:
                                            smsSentCounts[smsItemIndex] = 0;
                                            remainingRevives += 2;
                                            setState(36);
                                            break;
                                        case 2:
                                            // At weapon level 7 or higher the counter is kept.
                                            // Once the level reaches 8, isPurchased(2) stays true
                                            // and the shop stops offering the item.
                                            if (Actor.weaponLevel < 7) {
                                                smsSentCounts[smsItemIndex] = 0;
                                            }
                                            Actor.weaponLevel++;
                                            setState(36);
                                            break;
                                        case 3:
                                            specialItemUnlocked = true;
                                            setState(36);
                                            break;
                                        case 4:
                                            smsSentCounts[smsItemIndex] = 0;
                                            Actor.money += 30000;
                                            setState(36);
                                            break;
                                        case 5:
                                            smsSentCounts[smsItemIndex] = 0;
                                            remainingRevives += 2;
                                            Actor.money += 20000;
                                            setState(36);
                                            break;
                                        case 6:
                                            setState(10);
                                            break;
                                        default:
                                            break;
                                    }
                                    showSmsDetails = false;
                                } else {
                                    // Not bought yet: back to the form on its details page for the
                                    // next message. The state is assigned directly, which keeps
                                    // frameCounter and input.
                                    state = 80;
                                    showSmsDetails = true;
                                }
                                // The counters and game progress are saved after every counted
                                // message.
                                saveFreewap();
                                saveGameData();
                            }
                            break;

                        case 2:
                            Sprite.drawString(drawGraphics, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25...", 88, 104, 17, 16777215);
                            if (frameCounter % 5 > 2) {
                                Sprite.drawString(drawGraphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed...", 88, 156, 17, 13421772);
                            }
                            if (anyKeyPressed()) {
                                switch (smsItemIndex) {
                                    // Item 0 also frees the level, then falls through to reopen
                                    // the form like the other items.
                                    case 0:
                                        unloadLevel();
                                    case 6:
                                        setState(80);
                                        break;
                                    case 1:
                                        setState(80);
                                        break;
                                    case 2:
                                        setState(80);
                                        break;
                                    case 3:
                                        setState(80);
                                        break;
                                    case 4:
                                        setState(80);
                                        break;
                                    case 5:
                                        setState(80);
                                        break;
                                    default:
                                        break;
                                }
                                showSmsDetails = false;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case 82:
                    GraphicsUtil.clearBlack(drawGraphics);
                    // Reached from states 1 or 2, it plays entry 2 once and then shows the title
                    // splash.
                    if (previousState == 2 || previousState == 1) {
                        exitAnimation.drawEntry(drawGraphics, 2, frameCounter, 0, 0, 0, 0, 0);
                        if (frameCounter >= exitAnimation.getAnchorType(2) - 1) {
                            exitAnimation = null;
                            setState(4);
                        }
                    } else {
                        // Otherwise the first frame frees the level and loads the animation, and
                        // later frames show a still frame of it. Either soft action quits, and
                        // only the 327712 action leaves a URL for teardown.
                        if (exitAnimation == null) {
                            try {
                                unloadLevel();
                                Sound.openPack("/2");
                                (exitAnimation = loadAnimation(2)).buildFrameCache(0, 0, -1);
                                exitAnimation.clearDecodedData();
                                Sound.closePack();
                            } catch (Exception ex) {
                            }
                        } else {
                            exitAnimation.drawEntry(drawGraphics, 3, 0, 0, 0, 0, 0, 0);
                        }
                        if (isKeyPressed(327712) || leftSoftPressed()) {
                            platformUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
                            state = 18;
                        } else if (isKeyPressed(131072) || softKeyPressed()) {
                            platformUrl = null;
                            state = 18;
                        }
                    }
                    break;

                // Quit prompt: both actions end the run loop, and only the 131072 action clears
                // the pending URL.
                case 83:
                    GraphicsUtil.clearBlack(drawGraphics);
                    drawSoftKeys(2, 3);
                    if (isKeyPressed(327712) || leftSoftPressed()) {
                        state = 18;
                    } else if (isKeyPressed(131072) || softKeyPressed()) {
                        platformUrl = null;
                        state = 18;
                    }
                    break;

                // The ranking screen draws with the paint Graphics directly.
                case 85:
                    RankScreen.drawState(graphics);
                    break;

                case 100:
                    drawNetworkPrompt();
                    break;

                default:
                    break;
            }
            // drawGraphics is valid only during paint.
            drawGraphics = null;
            // Input rollover: a non-empty pressed set is remembered for isKeyRepeated, and keys
            // collected since the last frame become the next frame's keysPressed.
            if (keysPressed != 0) {
                lastKeys = keysPressed;
                lastKeysFrames = 0;
            }
            lastKeysFrames++;
            // holdFrames restarts at -1 when the held set changes and then counts up while
            // anything is held, so it reads 0 on the first frame of a new hold.
            if (keysHeldLast != keysHeld) {
                holdFrames = -1;
            }
            if (keysHeldLast != 0) {
                holdFrames++;
            }
            keysHeldLast = keysHeld;
            keysPressed = keysPending;
            keysPending = 0;
            keysReleased = 0;
            frameCounter++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Performs the entry actions for newState, then resets frameCounter, records the previous
     * state, clears input and collects garbage. Code that must keep frameCounter or input assigns
     * state directly instead.
     */
    public static void setState(int newState) {
        switch (newState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // The splash and title states all restart the splash loading steps.
                splashStep = 0;
                break;

            case 10:
                // The title reloads the shared assets, since loading a level dropped the splash
                // art. It starts on entry 0 when a new game is pending and on entry 1 otherwise.
                loadCommonResources();
                menuStep = 0;
                if (newGameFlag) {
                    menuIndex = 0;
                } else {
                    menuIndex = 1;
                }
                break;

            case 11:
                try {
                    if (loadBackground == null) {
                        loadBackground = Image.createImage("/ui_loadbg.png");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                menuIndex = 0;
                break;

            case 12:
                try {
                    if (mapImage == null) {
                        mapImage = Image.createImage("/ui_map.png");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Chapter select starts on the current level.
                chapterIndex = level;
                break;

            case 14:
                menuIndex = 0;
                break;

            case 15:
                levelNumber = 1;
                break;

            case 17:
                creditsScrollY = 52;
                break;

            case 19:
                infoScrollY = 182;
                break;

            case 21:
                // Loading drops the title images to free memory and makes sure the loading
                // backdrop and result line exist.
                splashImage = null;
                mapImage = null;
                try {
                    if (loadBackground == null) {
                        loadBackground = Image.createImage("/ui_loadbg.png");
                    }
                    if (lineImage == null) {
                        lineImage = Image.createImage("/ui_line.png");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 23:
                // Clears the result panel and counters; score 0 makes drawLevelResult tally again.
                resultWidth = 0;
                resultAlpha = 0;
                resultTitleFrame = 0;
                resultRankFrame = 0;
                shownTime = 0;
                shownHealthPercent = 0;
                shownCombo = 0;
                shownHits = 0;
                score = 0;
                rank = 0;
                break;

            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // Every game menu opens at the top with both list scrolls reset.
                menuIndex = 0;
                statsScroll = 0;
                skillScroll = 0;
                break;

            case 80:
                menuIndex = 0;
                break;

            default:
                break;
        }
        frameCounter = 0;
        previousState = state;
        state = newState;
        clearInput();
        Sound.collectGarbage();
    }

    /**
     * Draws a logo in the bottom-right corner that bobs 1 px every 4 frames. It also handles the
     * title's soft keys: 131072 hands the display to GameCenter.enter when RankScreen.sendEnabled
     * is set, and 262144 re-enters the title, which resets menuIndex.
     */
    private static void drawSnsLogo() {
        if (snsLogo == null) {
            try {
                snsLogo = Image.createImage("/snslogo.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        drawGraphics.drawImage(snsLogo, 176, 208 + frameCounter / 4 % 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (isKeyPressed(131072)) {
            if (RankScreen.sendEnabled) {
                GameCenter.enter(cMidlet.instance, cMidlet.display, cMidlet.canvas);
            }
        } else if (isKeyPressed(262144)) {
            setState(10);
        }
    }

    /**
     * Pause menu. Rows are 17 px apart from y 52, the highlight follows menuIndex, and up/down
     * wrap.
     */
    private static void drawPauseMenu() {
        int[] items;
        if (!soundDisabled) {
            items = pauseMenuItems;
        } else {
            items = pauseMenuItemsShort;
        }
        GraphicsUtil.clearBlack(drawGraphics);
        // The highlight bar starts 3 px above its row and is 20 px tall.
        GraphicsUtil.fillTranslucentRect(drawGraphics, 0, 52 + menuIndex * 17 - 3, 176, 20, 3223857, 200);
        int offsetY = 0;
        for (int row = 0; row < items.length; row++) {
            texts[0].drawText(drawGraphics, texts[0].strings[items[row]], 88, offsetY + 52, 17);
            offsetY += 17;
        }
        drawSoftKeys(2, -1);
        if (isKeyPressed(20500)) {
            if (--menuIndex < 0) {
                menuIndex = items.length - 1;
            }
        } else if (isKeyPressed(41280)) {
            if (++menuIndex >= items.length) {
                menuIndex = 0;
            }
        } else if (!isKeyPressed(327712) && !leftSoftPressed() && !isTapped(48, 52 + 17 * menuIndex, 80, 17)) {
            for (int row = 0; row < items.length; row++) {
                if (isTapped(48, 52 + row * 17, 80, 17)) {
                    menuIndex = row;
                }
            }
        } else {
            // Item ids map to actions: 7 resume, 59 shop, 8 confirm return to title, 3 state 14, 4
            // help, 6 confirm quit.
            if (items[menuIndex] == 7) {
                setState(20);
            } else if (items[menuIndex] == 59) {
                setState(36);
            } else if (items[menuIndex] == 8) {
                confirmMode = 0;
                setState(13);
            } else if (items[menuIndex] == 3) {
                setState(14);
            } else if (items[menuIndex] == 4) {
                setState(15);
            } else if (items[menuIndex] == 6) {
                confirmMode = 1;
                setState(13);
            }
        }
    }

    /**
     * Credits scroll up one pixel per frame inside a clip from y 52 to 176, and back leaves.
     */
    private static void drawCredits() {
        GraphicsUtil.clearBlack(drawGraphics);
        texts[0].drawText(drawGraphics, texts[0].strings[5], 88, 26, 17);
        GraphicsUtil.setClipRect(drawGraphics, 0, 52, 176, 124);
        if (creditLines != null) {
            int totalHeight = 0;
            for (int line = 0; line < creditLines.length; line++) {
                Sprite.drawWrappedString(drawGraphics, creditLines[line], 88, creditsScrollY + totalHeight, 17, 156, 20, 16777215);
                totalHeight += Sprite.wrappedHeight(creditLines[line], 156);
            }
            // Wraps to 176 once the whole block has passed above y 52.
            if (--creditsScrollY < 52 - totalHeight) {
                creditsScrollY = 176;
            }
        } else {
            for (int line = 38; line <= 58; line++) {
                texts[0].drawText(drawGraphics, texts[0].strings[line], 88, creditsScrollY + 18 * (line - 38), 17);
            }
            if (--creditsScrollY < -308) {
                creditsScrollY = 176;
            }
        }
        GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
        drawSoftKeys(-1, 4);
        if (isKeyPressed(131072) || softKeyPressed()) {
            setState(previousState);
        }
    }

    /**
     * Intro scroll shown after level 6 loads. It moves up a pixel per frame, and up/down shift it
     * 20 px.
     */
    private static void drawInfoScroll() {
        GraphicsUtil.clearBlack(drawGraphics);
        if (loadBackground != null) {
            GraphicsUtil.drawImageAt(drawGraphics, loadBackground, 88, 104, 10);
            GraphicsUtil.drawImageRegion(drawGraphics, loadBackground, 88, 104, 2, 10);
        }
        drawGraphics.setClip(0, 26, 176, 156);
        int lineY = infoScrollY;
        for (int line = 0; line < Drawable.introLines.length; line++) {
            // drawWrappedString returns the height it drew, and a 15 px gap separates paragraphs.
            lineY += Sprite.drawWrappedString(drawGraphics, Drawable.introLines[line], 22, lineY, 20, 132, 10, 15658666);
            lineY += 15;
        }
        // Restarts at 182 once the last paragraph ends above y 26; scrolling back past 182 is
        // clamped.
        if (lineY < 26) {
            infoScrollY = 182;
        } else if (infoScrollY > 182) {
            infoScrollY = 182;
        }
        // Moves up one pixel every frame, on top of any manual shift below.
        infoScrollY--;
        drawGraphics.setClip(0, 0, 176, 208);
        drawSoftKeys(-1, 4);
        // Back goes straight into gameplay.
        if (isKeyPressed(131072) || softKeyPressed()) {
            setState(20);
        } else if (isKeyPressed(33024) || isKeyHeld(33024)) {
            infoScrollY -= 20;
        } else if (isKeyPressed(16388) || isKeyHeld(16388)) {
            infoScrollY += 20;
        }
    }

    /**
     * Lists chapters 1..6, 25 px apart, and lets the player pick one that has been reached.
     */
    private static void drawChapterSelect() {
        GraphicsUtil.clearBlack(drawGraphics);
        for (int chapter = 0; chapter <= 5; chapter++) {
            String title = "\u7b2c" + (chapter + 1) + "\u7ae0";
            if (chapter == chapterIndex) {
                Sprite.drawString(drawGraphics, title, 88, 30 + chapter * 25, 17, 16777215);
            } else if (chapter > Sound.getByte(saveData, 0)) {
                Sprite.drawString(drawGraphics, title, 88, 30 + chapter * 25, 17, 7816260);
            } else {
                Sprite.drawString(drawGraphics, title, 88, 30 + chapter * 25, 17, 16711680);
            }
        }
        drawSoftKeys(2, 4);
        if (isKeyPressed(16388)) {
            chapterIndex = chapterIndex - 1 < 0 ? 5 : chapterIndex - 1;
        } else if (isKeyPressed(33024)) {
            chapterIndex = chapterIndex + 1 > 5 ? 0 : chapterIndex + 1;
        } else if (isKeyPressed(4112) || isKeyPressed(8256)) {
        } else if (isKeyPressed(327712) || leftSoftPressed()) {
            // Only a reached chapter starts loading.
            if (chapterIndex <= Sound.getByte(saveData, 0)) {
                level = chapterIndex;
                setState(21);
            }
        } else if (isKeyPressed(131072) || softKeyPressed()) {
            setState(10);
        } else {
            for (int chapter = 0; chapter <= 5; chapter++) {
                if (isTapped(48, 30 + chapter * 25, 80, 20)) {
                    chapterIndex = chapter;
                }
            }
        }
    }

    /**
     * Box shown when money is short, with text id 65 centred in it.
     */
    private static void drawTipBox() {
        drawFrame(drawGraphics, 43, 79, 90, 50, 11154176, false);
        texts[0].drawText(drawGraphics, texts[0].strings[65], 88, 104, 3);
    }

    /**
     * Status page. Background actors still think and move and sprites are drawn behind a dark
     * panel, which shows heart and energy rows, health and energy numbers, and attack, defense,
     * best combo and crit rate from the upgrade tables. Left opens the stats page (35), right the
     * upgrades (31).
     */
    private static void drawMapMenu() {
        updateEntities();
        updateSprites();
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 4, 174, 204, 1118464);
        int fullHearts = Actor.health / 40;
        int partialHeart = Actor.health % 40;
        int fullEnergy = Actor.energy / 20;
        int partialEnergy = Actor.energy % 20;
        int heartX = 21;
        for (int slot = 0; slot < Actor.heartCount; slot++) {
            uiAnimation.drawPiece(drawGraphics, 10, heartX, 0, 0, 0, 0);
            if (slot < fullHearts) {
                uiAnimation.drawPiece(drawGraphics, 15, heartX, 0, 0, 0, 0);
            } else if (slot == fullHearts && partialHeart > 0) {
                // Hearts are 14 px here, so health 95 fills 2 hearts and 15 * 14 / 40 = 5 px of
                // the third.
                GraphicsUtil.setClipRect(drawGraphics, heartX, 0, partialHeart * 14 / 40, 208);
                uiAnimation.drawPiece(drawGraphics, 15, heartX, 0, 0, 0, 0);
                GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
            }
            heartX += 14;
        }
        // The row ends with a closing piece half a slot after the last heart.
        uiAnimation.drawPiece(drawGraphics, 11, heartX - 7, 0, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 9, 18, 0, 0, 0, 0);
        int energyX = 21;
        for (int slot = 0; slot < Actor.energySlots; slot++) {
            uiAnimation.drawPiece(drawGraphics, 13, energyX, 0, 0, 0, 0);
            if (slot < fullEnergy) {
                uiAnimation.drawPiece(drawGraphics, 16, energyX, 0, 0, 0, 0);
            } else if (slot == fullEnergy && partialEnergy > 0) {
                GraphicsUtil.setClipRect(drawGraphics, energyX, 0, partialEnergy * 14 / 20, 208);
                uiAnimation.drawPiece(drawGraphics, 16, energyX, 0, 0, 0, 0);
                GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
            }
            energyX += 14;
        }
        uiAnimation.drawPiece(drawGraphics, 14, energyX - 7, 0, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 12, 18, 0, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 8, 0, 0, 0, 0, 0);
        drawDigits(Actor.health + "/" + Actor.maxHealth, 90, 41, 20, 1);
        drawDigits(Actor.energy + "/" + Actor.maxEnergy, 98, 69, 20, 1);
        drawNumber(drawGraphics, UpgradeTables.attackValues[Actor.weaponLevel], 55, 116, 20, 1);
        drawNumber(drawGraphics, UpgradeTables.defenseValues[Actor.armorLevel], 120, 116, 20, 1);
        drawNumber(drawGraphics, Actor.bestCombo, 55, 135, 20, 1);
        drawNumber(drawGraphics, UpgradeTables.critRates[Actor.weaponLevel], 120, 135, 20, 1);
        uiAnimation.drawEntry(drawGraphics, 0, frameCounter % uiAnimation.getAnchorType(0), 0, 0, 0, 0, 0);
        drawSoftKeys(-1, 4);
        if (isKeyPressed(4112) || isTapped(0, 0, 40, 30)) {
            setState(35);
        } else if (isKeyPressed(8256) || isTapped(136, 0, 40, 30)) {
            setState(31);
        } else if (isKeyPressed(131072) || softKeyPressed()) {
            setState(20);
        }
    }

    /**
     * Upgrade page with five rows (weapon, armor, three skills). Each shows its displayed level
     * and next cost, and confirm buys the selected upgrade.
     */
    private static void drawUpgradeMenu() {
        updateEntities();
        updateSprites();
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 4, 174, 204, 1118464);
        uiAnimation.drawPiece(drawGraphics, 18, 0, 0, 0, 0, 0);
        // The highlight rows are 18 px apart from y 55.
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 55 + menuIndex * 18, 174, 15, 4801850);
        uiAnimation.drawPiece(drawGraphics, 17, 0, 0, 0, 0, 0);
        uiAnimation.drawEntry(drawGraphics, 0, frameCounter % uiAnimation.getAnchorType(0), 0, 0, 0, 0, 0);
        // With anchor 24 (top right) drawNumber returns the number's width, which places the coin
        // icon 15 px left of it.
        int moneyWidth = drawNumber(drawGraphics, Actor.money, 161, 40, 24, 1);
        uiAnimation.drawPiece(drawGraphics, 29, 161 - moneyWidth - 15, 40, 0, 0, 0);
        // Levels run 0..8 and are shown as 1..9. The next cost sits at index level + 1, so at
        // level 8 only the level is drawn.
        if (Actor.weaponLevel < 8) {
            drawNumber(drawGraphics, Actor.weaponLevel + 1, 85, 56, 20, 1);
            drawNumber(drawGraphics, UpgradeTables.weaponCosts[Actor.weaponLevel + 1], 161, 56, 24, 1);
        } else {
            drawNumber(drawGraphics, Actor.weaponLevel + 1, 85, 56, 20, 1);
        }
        if (Actor.armorLevel < 8) {
            drawNumber(drawGraphics, Actor.armorLevel + 1, 85, 74, 20, 1);
            drawNumber(drawGraphics, UpgradeTables.armorCosts[Actor.armorLevel + 1], 161, 74, 24, 1);
        } else {
            drawNumber(drawGraphics, Actor.armorLevel + 1, 85, 74, 20, 1);
        }
        if (Actor.skill1Level < 8) {
            drawNumber(drawGraphics, Actor.skill1Level + 1, 85, 92, 20, 1);
            drawNumber(drawGraphics, UpgradeTables.skill1Costs[Actor.skill1Level + 1], 161, 92, 24, 1);
        } else {
            drawNumber(drawGraphics, Actor.skill1Level + 1, 85, 92, 20, 1);
        }
        if (Actor.skill2Level < 8) {
            drawNumber(drawGraphics, Actor.skill2Level + 1, 85, 110, 20, 1);
            drawNumber(drawGraphics, UpgradeTables.skill2Costs[Actor.skill2Level + 1], 161, 110, 24, 1);
        } else {
            drawNumber(drawGraphics, Actor.skill2Level + 1, 85, 110, 20, 1);
        }
        if (Actor.skill3Level < 8) {
            drawNumber(drawGraphics, Actor.skill3Level + 1, 85, 128, 20, 1);
            drawNumber(drawGraphics, UpgradeTables.skill3Costs[Actor.skill3Level + 1], 161, 128, 24, 1);
        } else {
            drawNumber(drawGraphics, Actor.skill3Level + 1, 85, 128, 20, 1);
        }
        int labelWidth;
        // Detail lines show current-next values. drawText's return value serves as the x where the
        // digits start.
        switch (menuIndex) {
            case 0:
                if (Actor.weaponLevel < 8) {
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[13], 12, 153, 20);
                    drawDigits(UpgradeTables.attackValues[Actor.weaponLevel] + "-" + UpgradeTables.attackValues[Actor.weaponLevel + 1], labelWidth, 153, 20, 5);
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[14], 12, 171, 20);
                    drawDigits(UpgradeTables.critRates[Actor.weaponLevel] + "%-" + UpgradeTables.critRates[Actor.weaponLevel + 1] + "%", labelWidth, 171, 20, 5);
                } else {
                    texts[0].drawText(drawGraphics, texts[0].strings[76], 88, 167, 3);
                }
                break;

            case 1:
                if (Actor.armorLevel < 8) {
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[15], 12, 153, 20);
                    drawDigits(UpgradeTables.defenseValues[Actor.armorLevel] + "-" + UpgradeTables.defenseValues[Actor.armorLevel + 1], labelWidth, 153, 20, 5);
                } else {
                    texts[0].drawText(drawGraphics, texts[0].strings[76], 88, 167, 3);
                }
                break;

            case 2:
                if (Actor.skill1Level < 8) {
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[16], 12, 153, 20);
                    drawDigits(UpgradeTables.skill1Power[Actor.skill1Level] + "-" + UpgradeTables.skill1Power[Actor.skill1Level + 1], labelWidth, 153, 20, 5);
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[17], 12, 171, 20);
                    drawDigits(UpgradeTables.skill1Energy[Actor.skill1Level] + "-" + UpgradeTables.skill1Energy[Actor.skill1Level + 1], labelWidth, 171, 20, 5);
                } else {
                    texts[0].drawText(drawGraphics, texts[0].strings[76], 88, 167, 3);
                }
                break;

            case 3:
                if (Actor.skill2Level < 8) {
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[13], 12, 153, 20);
                    drawDigits(UpgradeTables.skill2Power[Actor.skill2Level] + "-" + UpgradeTables.skill2Power[Actor.skill2Level + 1], labelWidth, 153, 20, 5);
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[17], 12, 171, 20);
                    drawDigits(UpgradeTables.skill2Energy[Actor.skill2Level] + "-" + UpgradeTables.skill2Energy[Actor.skill2Level + 1], labelWidth, 171, 20, 5);
                } else {
                    texts[0].drawText(drawGraphics, texts[0].strings[76], 88, 167, 3);
                }
                break;

            case 4:
                if (Actor.skill3Level < 8) {
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[13], 12, 153, 20);
                    drawDigits(UpgradeTables.skill3Power[Actor.skill3Level] + "-" + UpgradeTables.skill3Power[Actor.skill3Level + 1], labelWidth, 153, 20, 5);
                    labelWidth = texts[0].drawText(drawGraphics, texts[0].strings[17], 12, 171, 20);
                    drawDigits(UpgradeTables.skill3Energy[Actor.skill3Level] + "-" + UpgradeTables.skill3Energy[Actor.skill3Level + 1], labelWidth, 171, 20, 5);
                } else {
                    texts[0].drawText(drawGraphics, texts[0].strings[76], 88, 167, 3);
                }
                break;

            default:
                break;
        }
        if (showTipBox) {
            drawTipBox();
        }
        drawSoftKeys(2, 4);
        // An open tip box takes the next key or tap only to close itself.
        if (showTipBox && (anyKeyPressed() || screenTapped())) {
            showTipBox = false;
        } else if (isKeyPressed(16388)) {
            if (--menuIndex < 0) {
                menuIndex = 4;
            }
        } else if (isKeyPressed(33024)) {
            if (++menuIndex > 4) {
                menuIndex = 0;
            }
        } else if (isKeyPressed(327712) || leftSoftPressed()) {
            switch (menuIndex) {
                case 0:
                    if (Actor.weaponLevel < 8) {
                        // Buying spends the next level's cost and raises the level, and it saves
                        // only when soundDisabled is off. Example: at weapon level 2 the price is
                        // weaponCosts[3].
                        if (Actor.money >= UpgradeTables.weaponCosts[Actor.weaponLevel + 1]) {
                            Actor.money -= UpgradeTables.weaponCosts[Actor.weaponLevel + 1];
                            Actor.weaponLevel++;
                            if (!soundDisabled) {
                                saveGameData();
                            }
                        } else {
                            showTipBox = true;
                        }
                    }
                    break;

                case 1:
                    if (Actor.armorLevel < 8) {
                        if (Actor.money >= UpgradeTables.armorCosts[Actor.armorLevel + 1]) {
                            Actor.money -= UpgradeTables.armorCosts[Actor.armorLevel + 1];
                            Actor.armorLevel++;
                            if (!soundDisabled) {
                                saveGameData();
                            }
                        } else {
                            showTipBox = true;
                        }
                    }
                    break;

                case 2:
                    if (Actor.skill1Level < 8) {
                        if (Actor.money >= UpgradeTables.skill1Costs[Actor.skill1Level + 1]) {
                            Actor.money -= UpgradeTables.skill1Costs[Actor.skill1Level + 1];
                            Actor.skill1Level++;
                            if (!soundDisabled) {
                                saveGameData();
                            }
                            // If the upgraded skill now needs more energy than the player has, its
                            // icon plays the greyed transition (state 3).
                            if (Actor.energy < UpgradeTables.skill1Energy[Actor.skill1Level]) {
                                skill1Frame = 0;
                                skill1State = 3;
                            }
                        } else {
                            showTipBox = true;
                        }
                    }
                    break;

                case 3:
                    if (Actor.skill2Level < 8) {
                        if (Actor.money >= UpgradeTables.skill2Costs[Actor.skill2Level + 1]) {
                            Actor.money -= UpgradeTables.skill2Costs[Actor.skill2Level + 1];
                            Actor.skill2Level++;
                            if (!soundDisabled) {
                                saveGameData();
                            }
                            if (Actor.energy < UpgradeTables.skill2Energy[Actor.skill2Level]) {
                                skill2Frame = 0;
                                skill2State = 3;
                            }
                        } else {
                            showTipBox = true;
                        }
                    }
                    break;

                case 4:
                    if (Actor.skill3Level < 8) {
                        if (Actor.money >= UpgradeTables.skill3Costs[Actor.skill3Level + 1]) {
                            Actor.money -= UpgradeTables.skill3Costs[Actor.skill3Level + 1];
                            Actor.skill3Level++;
                            if (!soundDisabled) {
                                saveGameData();
                            }
                            if (Actor.energy < UpgradeTables.skill3Energy[Actor.skill3Level]) {
                                skill3Frame = 0;
                                skill3State = 3;
                            }
                        } else {
                            showTipBox = true;
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (isKeyPressed(4112) || isTapped(0, 0, 40, 30)) {
            setState(30);
        } else if (isKeyPressed(8256) || isTapped(136, 0, 40, 30)) {
            setState(32);
        } else if (isKeyPressed(131072) || softKeyPressed()) {
            setState(20);
        } else {
            for (int row = 0; row < 5; row++) {
                if (isTapped(0, 55 + row * 18, 176, 15)) {
                    menuIndex = row;
                }
            }
        }
    }

    /**
     * Buy page. Rows 0 and 1 open the skill and item lists, and rows 2 and 3 buy a heart or an
     * energy slot from the escalating price tables.
     */
    private static void drawBuyMenu() {
        int ownedSkills = 0;
        int ownedItems = 0;
        for (int index = 0; index < ShopTables.skillEntries.length; index++) {
            if (Sound.isBitSet(Actor.skills, index)) {
                ownedSkills++;
            }
        }
        for (int index = 0; index < Drawable.itemEntries.length; index++) {
            if (Sound.isBitSet(Actor.items, index)) {
                ownedItems++;
            }
        }
        updateEntities();
        updateSprites();
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 4, 174, 204, 1118464);
        uiAnimation.drawPiece(drawGraphics, 20, 0, 0, 0, 0, 0);
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 55 + menuIndex * 19, 174, 15, 4801850);
        uiAnimation.drawPiece(drawGraphics, 19, 0, 0, 0, 0, 0);
        uiAnimation.drawEntry(drawGraphics, 0, frameCounter % uiAnimation.getAnchorType(0), 0, 0, 0, 0, 0);
        int moneyWidth = drawNumber(drawGraphics, Actor.money, 161, 40, 24, 1);
        uiAnimation.drawPiece(drawGraphics, 29, 161 - moneyWidth - 15, 40, 0, 0, 0);
        drawDigits(ownedSkills + "/" + ShopTables.skillEntries.length, 80, 56, 20, 1);
        drawDigits(ownedItems + "/" + Drawable.itemEntries.length, 80, 75, 20, 1);
        drawDigits(Actor.heartCount + "/" + 10, 80, 94, 20, 1);
        // Hearts stop at 10 and energy slots at 7. A price shows only below the cap and while the
        // price table has an entry.
        if (Actor.heartCount < 10 && Actor.heartPriceIndex < ShopTables.heartPrices.length) {
            drawNumber(drawGraphics, ShopTables.heartPrices[Actor.heartPriceIndex], 161, 94, 24, 1);
        }
        drawDigits(Actor.energySlots + "/" + 7, 80, 113, 20, 1);
        if (Actor.energySlots < 7 && Actor.energyPriceIndex < ShopTables.energyPrices.length) {
            drawNumber(drawGraphics, ShopTables.energyPrices[Actor.energyPriceIndex], 161, 113, 24, 1);
        }
        switch (menuIndex) {
            case 0:
                texts[0].drawTextWrapped(drawGraphics, texts[0].strings[71], 20, 148, 20, 136);
                break;

            case 1:
                texts[0].drawTextWrapped(drawGraphics, texts[0].strings[72], 20, 148, 20, 136);
                break;

            case 2:
                if (Actor.heartCount >= 10) {
                    texts[0].drawTextWrapped(drawGraphics, texts[0].strings[77], 20, 148, 20, 136);
                } else if (Actor.heartPriceIndex >= ShopTables.heartPrices.length) {
                    texts[0].drawTextWrapped(drawGraphics, texts[0].strings[67], 20, 148, 20, 136);
                } else {
                    drawDigits("40", texts[0].drawText(drawGraphics, texts[0].strings[9], 20, 148, 20), 148, 20, 5);
                }
                break;

            case 3:
                if (Actor.energySlots >= 7) {
                    texts[0].drawTextWrapped(drawGraphics, texts[0].strings[77], 20, 148, 20, 136);
                } else if (Actor.energyPriceIndex >= ShopTables.energyPrices.length) {
                    texts[0].drawTextWrapped(drawGraphics, texts[0].strings[67], 20, 148, 20, 136);
                } else {
                    drawDigits("20", texts[0].drawText(drawGraphics, texts[0].strings[10], 20, 148, 20), 148, 20, 5);
                }
                break;

            default:
                break;
        }
        if (showTipBox) {
            drawTipBox();
        }
        drawSoftKeys(2, 4);
        if (showTipBox && (anyKeyPressed() || screenTapped())) {
            showTipBox = false;
        } else if (isKeyPressed(16388)) {
            if (--menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (isKeyPressed(33024)) {
            if (++menuIndex > 3) {
                menuIndex = 0;
            }
        } else if (isKeyPressed(327712) || leftSoftPressed()) {
            switch (menuIndex) {
                case 0:
                    setState(33);
                    break;

                case 1:
                    setState(34);
                    break;

                case 2:
                    if (Actor.heartCount < 10 && Actor.heartPriceIndex < ShopTables.heartPrices.length) {
                        if (Actor.money >= ShopTables.heartPrices[Actor.heartPriceIndex]) {
                            Actor.money -= ShopTables.heartPrices[Actor.heartPriceIndex];
                            Actor.heartCount++;
                            Actor.heartPriceIndex++;
                            // A heart adds 40 to maxHealth and refills health, matching the 40
                            // health per heart in the HUD.
                            Actor.health = Actor.maxHealth += 40;
                            Actor.addHealth(40, false);
                            Actor.refreshStats();
                            if (!soundDisabled) {
                                saveGameData();
                            }
                        } else {
                            showTipBox = true;
                        }
                    }
                    break;

                case 3:
                    if (Actor.energySlots < 7 && Actor.energyPriceIndex < ShopTables.energyPrices.length) {
                        if (Actor.money >= ShopTables.energyPrices[Actor.energyPriceIndex]) {
                            Actor.money -= ShopTables.energyPrices[Actor.energyPriceIndex];
                            // An energy slot adds 20 to maxEnergy and refills energy.
                            Actor.energySlots++;
                            Actor.energyPriceIndex++;
                            Actor.maxEnergy += 20;
                            Actor.addEnergy(20, false);
                            Actor.energy = Actor.maxEnergy;
                            Actor.refreshStats();
                            if (!soundDisabled) {
                                saveGameData();
                            }
                        } else {
                            showTipBox = true;
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (isKeyPressed(4112) || isTapped(0, 0, 40, 30)) {
            setState(31);
        } else if (isKeyPressed(8256) || isTapped(136, 0, 40, 30)) {
            setState(35);
        } else if (isKeyPressed(131072) || softKeyPressed()) {
            setState(20);
        } else {
            for (int row = 0; row < 4; row++) {
                if (isTapped(0, 55 + row * 19, 176, 15)) {
                    menuIndex = row;
                }
            }
        }
    }

    /**
     * Scrolling skill list with four visible rows; locked entries show text id 118.
     */
    private static void drawSkillMenu() {
        GraphicsUtil.fillColoredRect(drawGraphics, 15, 28, 146, 156, 1118464);
        int highlightY = 49 + menuIndex * 18 + skillScroll;
        GraphicsUtil.fillColoredRect(drawGraphics, 14, highlightY, 148, 18, 4801850);
        uiAnimation.drawPiece(drawGraphics, 21, 14, 24, 0, 0, 0);
        // Four 18 px rows show in a 72 px clip from y 49, shifted by skillScroll.
        GraphicsUtil.setClipRect(drawGraphics, 0, 49, 176, 72);
        int rowY = 49 + skillScroll;
        for (int index = 0; index < ShopTables.skillEntries.length; index++) {
            if (Sound.isBitSet(Actor.skills, index)) {
                texts[0].drawText(drawGraphics, texts[0].strings[ShopTables.skillEntries[index][0]], 54, rowY + 3, 20);
            } else {
                texts[0].drawText(drawGraphics, texts[0].strings[118], 54, rowY + 3, 20);
            }
            rowY += 18;
        }
        GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
        int iconY = 49;
        for (int row = 0; row < 4; row++) {
            uiAnimation.drawPiece(drawGraphics, 22, 34, iconY, 0, 0, 0);
            iconY += 18;
        }
        GraphicsUtil.fillColoredRect(drawGraphics, 144, 49, 1, 72, 9536768);
        // The scroll thumb moves over a 70 px track and its height is 280 / count + 1. Example: 8
        // entries at scroll -36 give y 49 + 17 + 1 = 67 and height 36.
        GraphicsUtil.fillColoredRect(drawGraphics, 143, 49 - 70 * skillScroll / 18 / ShopTables.skillEntries.length + 1, 3, 280 / ShopTables.skillEntries.length + 1, 16042771);
        if (Sound.isBitSet(Actor.skills, menuIndex)) {
            texts[0].drawTextWrapped(drawGraphics, texts[0].strings[ShopTables.skillEntries[menuIndex][1]], 21, 154, 6, 138);
        } else {
            texts[0].drawText(drawGraphics, texts[0].strings[68], 21, 154, 20);
        }
        if (isKeyPressed(16388)) {
            if (--menuIndex < 0) {
                menuIndex = 0;
            }
            // Keeps the selection in view: when it would pass above the top row or below the
            // fourth row (offset 54), the list scrolls one row.
            if (menuIndex * 18 + skillScroll < 0) {
                skillScroll += 18;
            }
        } else if (isKeyPressed(33024)) {
            if (++menuIndex > ShopTables.skillEntries.length - 1) {
                menuIndex = ShopTables.skillEntries.length - 1;
            }
            if (menuIndex * 18 + skillScroll > 54) {
                skillScroll -= 18;
            }
        } else if (isKeyPressed(327712) || isKeyPressed(131072) || leftSoftPressed() || softKeyPressed()) {
            setState(32);
        } else if (skillScroll > -(ShopTables.skillEntries.length - 4) * 18 && isTapped(136, 101, 20, 20)) {
            if (++menuIndex > ShopTables.skillEntries.length - 1) {
                menuIndex = ShopTables.skillEntries.length - 1;
            }
            skillScroll -= 18;
        } else if (skillScroll < 0 && isTapped(136, 49, 20, 20)) {
            if (--menuIndex < 0) {
                menuIndex = 0;
            }
            skillScroll += 18;
        } else {
            for (int row = 0; row < 4; row++) {
                if (isTapped(14, 49 + row * 18, 110, 18)) {
                    // A row tap selects entry -skillScroll / 18 + row. Example: scroll -36 and row
                    // 1 select entry 3.
                    menuIndex = -skillScroll / 18 + row;
                }
            }
        }
    }

    /**
     * Two-column grid of items. Owned items show their name and the description of the selection;
     * others show placeholder text.
     */
    private static void drawItemMenu() {
        GraphicsUtil.fillColoredRect(drawGraphics, 15, 28, 146, 156, 1118464);
        // Even entries go in the left column (highlight x 24, text x 44) and odd ones in the right
        // (89, 109), with row index >> 1 at 18 px. Example: entry 5 is the right column, third
        // row, y 85.
        int highlightX = (menuIndex & 1) == 0 ? 24 : 89;
        int highlightY = 49 + (menuIndex >> 1) * 18;
        GraphicsUtil.fillColoredRect(drawGraphics, highlightX, highlightY, 65, 18, 4801850);
        uiAnimation.drawPiece(drawGraphics, 23, 14, 24, 0, 0, 0);
        for (int index = 0; index < Drawable.itemEntries.length; index++) {
            int cellX = (index & 1) == 0 ? 44 : 109;
            int cellY = 49 + (index >> 1) * 18;
            if (Sound.isBitSet(Actor.items, index)) {
                texts[0].drawText(drawGraphics, texts[0].strings[Drawable.itemEntries[index][1]], cellX, cellY, 20);
            } else {
                texts[0].drawText(drawGraphics, texts[0].strings[118], cellX, cellY + 3, 20);
            }
            uiAnimation.drawPiece(drawGraphics, 24, cellX - 20, cellY, 0, 0, 0);
        }
        if (Sound.isBitSet(Actor.items, menuIndex)) {
            texts[0].drawTextWrapped(drawGraphics, texts[0].strings[Drawable.itemEntries[menuIndex][2]], 21, 154, 6, 138);
        } else {
            texts[0].drawText(drawGraphics, texts[0].strings[69], 21, 154, 6);
        }
        // Up and down move by 2 to stay in the same column; left and right move within the row.
        if (isKeyPressed(16388)) {
            if (menuIndex - 2 >= 0) {
                menuIndex -= 2;
            }
        } else if (isKeyPressed(33024)) {
            if (menuIndex + 2 < Drawable.itemEntries.length) {
                menuIndex += 2;
            }
        } else if (isKeyPressed(4112)) {
            if ((menuIndex & 1) != 0) {
                menuIndex--;
            }
        } else if (isKeyPressed(8256)) {
            if ((menuIndex & 1) == 0 && menuIndex + 1 < Drawable.itemEntries.length) {
                menuIndex++;
            }
        } else if (isKeyPressed(327712) || isKeyPressed(131072) || leftSoftPressed() || softKeyPressed()) {
            setState(32);
        } else {
            for (int index = 0; index < Drawable.itemEntries.length; index++) {
                if (isTapped((index & 1) == 0 ? 44 : 109, 49 + (index >> 1) * 18, 65, 18)) {
                    menuIndex = index;
                }
            }
        }
    }

    /**
     * Achievement list with five visible 18 px rows in a 90 px clip, plus the description of the
     * selected achievement.
     */
    private static void drawStatsMenu() {
        updateEntities();
        updateSprites();
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 4, 174, 204, 1118464);
        uiAnimation.drawPiece(drawGraphics, 27, 0, 0, 0, 0, 0);
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 37 + menuIndex * 18 + statsScroll, 174, 15, 4801850);
        uiAnimation.drawPiece(drawGraphics, 25, 0, 0, 0, 0, 0);
        uiAnimation.drawEntry(drawGraphics, 0, frameCounter % uiAnimation.getAnchorType(0), 0, 0, 0, 0, 0);
        GraphicsUtil.setClipRect(drawGraphics, 0, 37, 176, 90);
        int rowOffset = 0;
        for (int index = 0; index < Drawable.achievementEntries.length; index++) {
            if (Sound.isBitSet(Actor.achievements, index)) {
                texts[0].drawText(drawGraphics, texts[0].strings[Drawable.achievementEntries[index][0]], 88, rowOffset + 40 + statsScroll, 17);
            } else {
                texts[0].drawText(drawGraphics, texts[0].strings[118], 88, rowOffset + 40 + statsScroll, 17);
            }
            rowOffset += 18;
        }
        GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
        int iconY = 36;
        for (int row = 0; row < 5; row++) {
            uiAnimation.drawPiece(drawGraphics, 26, 23, iconY, 0, 0, 0);
            iconY += 18;
        }
        GraphicsUtil.fillColoredRect(drawGraphics, 153, 37, 1, 90, 9536768);
        // The thumb moves over an 88 px track and its height is 440 / count + 1, where 440 is 88
        // times the 5 visible rows.
        GraphicsUtil.fillColoredRect(drawGraphics, 152, 37 - 88 * statsScroll / 18 / Drawable.achievementEntries.length + 1, 3, 440 / Drawable.achievementEntries.length + 1, 16042771);
        if (Sound.isBitSet(Actor.achievements, menuIndex)) {
            texts[0].drawTextWrapped(drawGraphics, texts[0].strings[Drawable.achievementEntries[menuIndex][1]], 88, 167, 3, 146);
        } else {
            texts[0].drawText(drawGraphics, texts[0].strings[70], 88, 167, 3);
        }
        drawSoftKeys(-1, 4);
        if (isKeyPressed(16388)) {
            if (--menuIndex < 0) {
                menuIndex = 0;
            }
            if (menuIndex * 18 + statsScroll < 0) {
                statsScroll += 18;
            }
        } else if (isKeyPressed(33024)) {
            if (++menuIndex > Drawable.achievementEntries.length - 1) {
                menuIndex = Drawable.achievementEntries.length - 1;
            }
            // 72 is the offset of the fifth visible row, the last one that fits.
            if (menuIndex * 18 + statsScroll > 72) {
                statsScroll -= 18;
            }
        } else if (isKeyPressed(4112) || isTapped(0, 0, 40, 30)) {
            setState(32);
        } else if (isKeyPressed(8256) || isTapped(136, 0, 40, 30)) {
            setState(30);
        } else if (isKeyPressed(131072) || softKeyPressed()) {
            setState(20);
        } else if (statsScroll > -(Drawable.achievementEntries.length - 5) * 18 && isTapped(145, 107, 20, 20)) {
            if (++menuIndex > Drawable.achievementEntries.length - 1) {
                menuIndex = Drawable.achievementEntries.length - 1;
            }
            statsScroll -= 18;
        } else if (statsScroll < 0 && isTapped(145, 37, 20, 20)) {
            if (--menuIndex < 0) {
                menuIndex = 0;
            }
            statsScroll += 18;
        } else {
            for (int row = 0; row < 5; row++) {
                if (isTapped(0, 37 + row * 18, 133, 15)) {
                    menuIndex = -statsScroll / 18 + row;
                }
            }
        }
    }

    /**
     * Shop of purchasable items, one row per Drawable.shopEntries entry (text id, description id,
     * item index). The price shows unless the item is already bought.
     */
    private static void drawShopMenu() {
        updateEntities();
        updateSprites();
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 4, 174, 204, 1118464);
        GraphicsUtil.fillColoredRect(drawGraphics, 1, 37 + menuIndex * 18, 174, 15, 4801850);
        uiAnimation.drawPiece(drawGraphics, 28, 0, 0, 0, 0, 0);
        int rowY = 40;
        for (int row = 0; row < Drawable.shopEntries.length; row++) {
            texts[0].drawText(drawGraphics, texts[0].strings[Drawable.shopEntries[row][0]], 55, rowY, 17);
            // The price is hidden for item 2 once it is bought at weapon level 8 or more, and for
            // item 3 once bought.
            if ((Actor.weaponLevel < 8 || Drawable.shopEntries[row][2] != 2 || !isPurchased(2)) && (Drawable.shopEntries[row][2] != 3 || !isPurchased(3))) {
                drawNumber(drawGraphics, itemPrices[Drawable.shopEntries[row][2]], 126, rowY, 24, 5);
                texts[0].drawText(drawGraphics, texts[0].strings[284], 146, rowY, 24);
            }
            rowY += 18;
        }
        texts[0].drawTextWrapped(drawGraphics, texts[0].strings[Drawable.shopEntries[menuIndex][1]], 88, 164, 3, 156);
        if (menuIndex == 0) {
            // The first row also shows remainingRevives.
            drawDigits("\u5269\u4f59\u6b21\u6570" + remainingRevives, 88, 193, 33, 5);
        }
        drawSoftKeys(2, 4);
        if (!isKeyPressed(327712) && !leftSoftPressed()) {
            if (isKeyPressed(16388)) {
                if (--menuIndex < 0) {
                    menuIndex = Drawable.shopEntries.length - 1;
                }
            } else if (isKeyPressed(33024)) {
                if (++menuIndex >= Drawable.shopEntries.length) {
                    menuIndex = 0;
                }
            } else if (isKeyPressed(131072) || softKeyPressed()) {
                setState(20);
            }
        } else {
            // Item 2 opens the purchase form while the weapon level is below 8; any other item
            // opens it only if not yet bought. Otherwise confirm does nothing.
            if ((smsItemIndex = Drawable.shopEntries[menuIndex][2]) == 2 && Actor.weaponLevel < 8) {
                setState(80);
                return;
            }
            if (smsItemIndex != 2 && !isPurchased(smsItemIndex)) {
                setState(80);
            }
        }
    }

    /**
     * Tallies the level score once, then plays the result panel. Returns true once the rank
     * animation has finished, which lets the caller leave on a key.
     */
    private static boolean drawLevelResult() {
        if (score == 0) {
            // The time score is the row-6 points at the first column whose limit in the level's
            // row is at or above playTime.
            for (int index = 0; index < Drawable.timeThresholds[0].length; index++) {
                if (Actor.playTime <= Drawable.timeThresholds[level][index]) {
                    score += Drawable.timeThresholds[6][index];
                    break;
                }
            }
            // Drawable.healthScores holds (percent, points) pairs; the first pair whose percent of
            // maxHealth is reached scores. Combo and hit scores use the same pair scheme, with a
            // minimum combo and a maximum number of hits.
            for (int index = 0; index < Drawable.healthScores.length; index += 2) {
                if (Actor.health >= Actor.maxHealth * Drawable.healthScores[index] / 100) {
                    score += Drawable.healthScores[index + 1];
                    break;
                }
            }
            for (int index = 0; index < Drawable.comboScores.length; index += 2) {
                if (Actor.bestCombo >= Drawable.comboScores[index]) {
                    score += Drawable.comboScores[index + 1];
                    break;
                }
            }
            for (int index = 0; index < Drawable.hitScores.length; index += 2) {
                if (Actor.hitsTaken <= Drawable.hitScores[index]) {
                    score += Drawable.hitScores[index + 1];
                    break;
                }
            }
            // Flat bonuses: no retries, bonusFlag, and combos of 100 or 200 and above; only the
            // higher combo bonus applies.
            if (Actor.retryCount == 0) {
                score += Drawable.bonusScores[3];
            }
            if (Actor.bonusFlag) {
                score += Drawable.bonusScores[0];
            }
            if (Actor.bestCombo >= 200) {
                score += Drawable.bonusScores[2];
            } else if (Actor.bestCombo >= 100) {
                score += Drawable.bonusScores[1];
            }
            // Rank 4 needs rankThresholds[3], down to rank 0 below rankThresholds[0].
            if (score >= Drawable.rankThresholds[3]) {
                rank = 4;
            } else if (score >= Drawable.rankThresholds[2]) {
                rank = 3;
            } else if (score >= Drawable.rankThresholds[1]) {
                rank = 2;
            } else if (score >= Drawable.rankThresholds[0]) {
                rank = 1;
            } else {
                rank = 0;
            }
            // totalScore adds every tallied level, and the best rank per level is kept.
            totalScore += score;
            if (Actor.levelRanks[level] < rank) {
                Actor.levelRanks[level] = (byte) rank;
            }
            // With -1 nothing is unlocked; the call only stores ranks and stats in the save.
            unlockAchievement(-1);
            boolean allAtLeastThree = true;
            boolean allAtLeastFour = true;
            // Achievement 12 needs rank 4 in all six chapters, and achievement 11 needs rank 3 or
            // more in all six.
            for (int chapter = 0; chapter < 6; chapter++) {
                if (Actor.levelRanks[chapter] < 4) {
                    allAtLeastFour = false;
                }
                if (Actor.levelRanks[chapter] < 3) {
                    allAtLeastThree = false;
                }
            }
            if (!Sound.isBitSet(Actor.achievements, 12) && allAtLeastFour) {
                unlockAchievement(12);
            }
            if (!Sound.isBitSet(Actor.achievements, 11) && allAtLeastThree) {
                unlockAchievement(11);
            }
        }
        GraphicsUtil.fillTranslucentRect(drawGraphics, 0, 25, resultWidth, 150, 0, resultAlpha);
        if (lineImage != null) {
            GraphicsUtil.setPaintColor(drawGraphics, 11184810);
            GraphicsUtil.drawLine(drawGraphics, 0, 25, resultWidth, 25);
            GraphicsUtil.drawLine(drawGraphics, 0, 175, resultWidth, 175);
            GraphicsUtil.drawImageAt(drawGraphics, lineImage, resultWidth - 176, 25, 0);
            GraphicsUtil.drawImageAt(drawGraphics, lineImage, resultWidth - 176, 175, 0);
        }
        // The panel width goes 0, 60, 120, 180 and is then clamped to 176; alpha goes 0..200 in
        // steps of 40 and is clamped to 180. The counters start once both have settled.
        if (resultWidth < 176) {
            resultWidth += 60;
        } else if (resultWidth > 176) {
            resultWidth = 176;
        }
        if (resultAlpha < 180) {
            resultAlpha += 40;
        } else if (resultAlpha > 180) {
            resultAlpha = 180;
        }
        if (resultWidth == 176 && resultAlpha == 180) {
            getAnimation(30).drawEntry(drawGraphics, 0, resultTitleFrame, 5, 25, 0, 0, 0);
            if (resultTitleFrame < getAnimation(30).getAnchorType(0) - 1) {
                resultTitleFrame++;
            } else {
                // playTime is shown as zero-padded mm:ss; for example 125 gives 02:05.
                drawDigits((shownTime / 60 < 10 ? "0" + shownTime / 60
                        : "" + shownTime / 60) + ":"
                        + (shownTime % 60 < 10 ? "0" + shownTime % 60
                        : "" + shownTime % 60), 90, 68, 20, 1);
                // Time, combo and hit counters add (target >> 4) + 1 per frame, finishing in about
                // 16 frames; health percent steps by (health >> 4) + 1. Each counter starts only
                // after the one before it has finished.
                if ((shownTime += (Actor.playTime >> 4) + 1) >= Actor.playTime) {
                    shownTime = Actor.playTime;
                }
                if (shownTime == Actor.playTime) {
                    drawDigits(shownHealthPercent + "%", 90, 84, 20, 1);
                    if ((shownHealthPercent += (Actor.health >> 4) + 1) >= Actor.health * 100 / Actor.maxHealth) {
                        shownHealthPercent = Actor.health * 100 / Actor.maxHealth;
                    }
                }
                if (shownTime == Actor.playTime && shownHealthPercent == Actor.health * 100 / Actor.maxHealth) {
                    drawNumber(drawGraphics, shownCombo, 90, 99, 20, 1);
                    if ((shownCombo += (Actor.bestCombo >> 4) + 1) >= Actor.bestCombo) {
                        shownCombo = Actor.bestCombo;
                    }
                }
                if (shownTime == Actor.playTime && shownHealthPercent == Actor.health * 100 / Actor.maxHealth && shownCombo == Actor.bestCombo) {
                    drawNumber(drawGraphics, shownHits, 90, 114, 20, 1);
                    if ((shownHits += (Actor.hitsTaken >> 4) + 1) >= Actor.hitsTaken) {
                        shownHits = Actor.hitsTaken;
                    }
                }
                int bonusY = 134;
                // Bonus lines stack 16 px apart from y 134.
                if (Actor.bonusFlag) {
                    texts[0].drawText(drawGraphics, texts[0].strings[313], 90, 134, 6);
                    bonusY += 16;
                }
                if (Actor.bestCombo >= 200) {
                    texts[0].drawText(drawGraphics, texts[0].strings[315], 90, bonusY, 6);
                    bonusY += 16;
                } else if (Actor.bestCombo >= 100 && Actor.bestCombo < 200) {
                    texts[0].drawText(drawGraphics, texts[0].strings[314], 90, bonusY, 6);
                    bonusY += 16;
                }
                if (Actor.retryCount == 0) {
                    texts[0].drawText(drawGraphics, texts[0].strings[316], 90, bonusY, 6);
                }
                // After all counters finish, the rank entry (rank + 1) plays. On its last frame
                // the prompt blinks and the method returns true.
                if (shownTime == Actor.playTime && shownHealthPercent == Actor.health * 100 / Actor.maxHealth && shownCombo == Actor.bestCombo && shownHits == Actor.hitsTaken) {
                    int rankAction = 1 + rank;
                    getAnimation(30).drawEntry(drawGraphics, rankAction, resultRankFrame, 120, 60, 0, 0, 0);
                    if (resultRankFrame >= getAnimation(30).getAnchorType(rankAction) - 1) {
                        if (frameCounter % 10 > 5) {
                            Sprite.drawString(drawGraphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 160, 3, 15393194);
                        }
                        return true;
                    }
                    resultRankFrame++;
                }
            }
        }
        return false;
    }

    /**
     * Messages beyond five waiting are dropped.
     */
    public static void queueMessage(short[] message) {
        if (messageCount < 5) {
            messageQueue[messageCount] = message;
            messageCount++;
        }
    }

    /**
     * Shows the oldest queued message on a bar for 80 frames, then shifts the queue.
     */
    private static void drawMessageBar() {
        if (messageCount > 0) {
            if (messageTimer > 0) {
                // The bar slides in 60 px per frame: -176, -116, -56, then 0. Text appears only
                // once it is at 0.
                if (messageBarOffset < 0) {
                    if ((messageBarOffset += 60) > 0) {
                        messageBarOffset = 0;
                    }
                } else if (messageBarOffset > 0) {
                    messageBarOffset = 0;
                } else if (messageBarOffset == 0) {
                    GraphicsUtil.fillTranslucentRect(drawGraphics, 0, 148, 176, 20, 2953737, 200);
                    texts[0].drawText(drawGraphics, messageQueue[0], messageX, 158, 6);
                    // The text moves 10 px per frame until x 40, then 2 px: -50, -40, ..., 40, 42.
                    if (messageX < 40) {
                        messageX += 10;
                    } else {
                        messageX += 2;
                    }
                }
                GraphicsUtil.setPaintColor(drawGraphics, 11184810);
                GraphicsUtil.drawLine(drawGraphics, 0, 148, messageBarOffset + 176, 148);
                GraphicsUtil.drawLine(drawGraphics, 0, 168, messageBarOffset + 176, 168);
                // The timer also runs during the slide-in. At 0 the queue shifts down one, and the
                // next call sets up the next message.
                if (--messageTimer <= 0) {
                    for (int index = 0; index < messageCount - 1; index++) {
                        messageQueue[index] = messageQueue[index + 1];
                    }
                    messageCount--;
                }
            } else {
                // Start of a message: the bar is hidden 176 px to the left, the text is at -50,
                // and it lasts 80 frames.
                messageX = -50;
                messageBarOffset = -176;
                messageTimer = 80;
            }
        }
    }

    /**
     * Draws uiAnimation pieces as labels in the bottom-left and bottom-right corners; -1 leaves a
     * corner empty.
     */
    public static void drawSoftKeys(int leftIcon, int rightIcon) {
        if (leftIcon != -1) {
            uiAnimation.drawPiece(drawGraphics, leftIcon, 0, 193, 0, 0, 0);
        }
        if (rightIcon != -1) {
            uiAnimation.drawPiece(drawGraphics, rightIcon, 158, 193, 0, 0, 0);
        }
    }

    /**
     * Box of the given size filled with color and edged with uiAnimation pieces 31..38 under a
     * clip to the box. Piece 39 is added at the top centre when withTop is set.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color, boolean withTop) {
        GraphicsUtil.setClipRect(graphics, x, y, width, height);
        GraphicsUtil.fillColoredRect(drawGraphics, x + 2, y + 2, width - 4, height - 4, color);
        uiAnimation.drawPiece(drawGraphics, 31, x, y, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 34, x, y + height, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 37, x, y, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 38, x + width, y, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 32, x, y, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 33, x + width, y, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 35, x, y + height, 0, 0, 0);
        uiAnimation.drawPiece(drawGraphics, 36, x + width, y + height, 0, 0, 0);
        GraphicsUtil.setClipRect(drawGraphics, 0, 0, 176, 208);
        if (withTop) {
            uiAnimation.drawPiece(drawGraphics, 39, x + (width >> 1), y, 0, 0, 0);
        }
    }

    /**
     * Draws value in the digit glyphs of animation 28 and returns drawDigits' textWidth.
     */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int anchor, int style) {
        return drawDigits(value + "", x, y, anchor, style);
    }

    /**
     * Draws text with digit glyphs from animation 28 and falls back to the font for other
     * characters. Anchors use MIDP Graphics bits (1 HCENTER, 2 VCENTER, 8 RIGHT, 32 BOTTOM); a
     * first pass measures the text when one of those bits is set.
     */
    private static int drawDigits(String text, int x, int y, int anchor, int style) {
        // [0] first glyph of the digit set, [1] line height, [2] extra spacing
        int[] styleInfo = new int[3];
        switch (style) {
            case 0:
                styleInfo[0] = 0;
                styleInfo[1] = 10;
                styleInfo[2] = 0;
                break;
            case 1:
                styleInfo[0] = 10;
                styleInfo[1] = 10;
                styleInfo[2] = 0;
                break;
            case 2:
                styleInfo[0] = 25;
                styleInfo[1] = 20;
                styleInfo[2] = 0;
                break;
            case 3:
                styleInfo[0] = 23;
                styleInfo[1] = 20;
                styleInfo[2] = 0;
                break;
            case 4:
                styleInfo[0] = 24;
                styleInfo[1] = 20;
                styleInfo[2] = 0;
                break;
            case 5:
                styleInfo[0] = 27;
                styleInfo[1] = 10;
                styleInfo[2] = 0;
                break;
            default:
                break;
        }
        // 0x2b is 1 | 2 | 8 | 32, so a top-left anchor such as 20 skips measuring and textWidth
        // keeps its old value.
        if ((anchor & 0x2b) != 0) {
            textWidth = 0;
            textHeight = styleInfo[1];
            int width = 0;
            for (int index = 0; index < text.length(); index++) {
                char ch = text.charAt(index);
                // ch - 48 turns '0'..'9' into 0..9, which is added to the style's first glyph.
                int digit = ch - 48;
                int glyph;
                if (digit >= 0 && digit <= 9) {
                    // Style 1 also has glyphs for '/', ':' and '%'; style 5 for '-' and '%';
                    // styles 2..4 for one extra character (glyph 26).
                    glyph = digit + styleInfo[0];
                } else if (style == 1) {
                    if (ch == '/') {
                        glyph = 20;
                    } else if (ch == ':') {
                        glyph = 21;
                    } else {
                        if (ch != '%') {
                            width += Sprite.font.charWidth(ch);
                            continue;
                        }
                        glyph = 22;
                    }
                } else if (style != 2 && style != 3 && style != 4) {
                    if (style != 5) {
                        width += Sprite.font.charWidth(ch);
                        continue;
                    }
                    if (ch == '-') {
                        glyph = 37;
                    } else {
                        if (ch != '%') {
                            width += Sprite.font.charWidth(ch);
                            continue;
                        }
                        glyph = 38;
                    }
                } else {
                    if (ch != '\u65a9') {
                        width += Sprite.font.charWidth(ch);
                        continue;
                    }
                    glyph = 26;
                }
                int frame = getAnimation(28).getPieceTile(glyph, 0);
                // A glyph's width is its tile's cellWidths byte plus the style spacing; style 1
                // overlaps glyphs by 1 px.
                width += (getAnimation(28).cellWidths[frame] & 0xff) + styleInfo[2];
                if (style == 1) {
                    width--;
                }
            }
            if (width > textWidth) {
                textWidth = width;
            }
            // Example: anchor 24 (top right) with width 30 at x 161 starts the text at x 131;
            // anchor 17 would subtract 15.
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        // The drawing pass repeats the measuring pass's glyph choice and advance, so the two must
        // be changed together.
        int drawX = x;
        int drawY = y;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            int digit = ch - 48;
            int glyph;
            if (digit >= 0 && digit <= 9) {
                glyph = digit + styleInfo[0];
            } else if (style == 1) {
                if (ch == '/') {
                    glyph = 20;
                } else if (ch == ':') {
                    glyph = 21;
                } else {
                    if (ch != '%') {
                        Sprite.drawString(drawGraphics, "" + ch, drawX, drawY, 0, 16777215);
                        drawX += Sprite.font.charWidth(ch);
                        continue;
                    }
                    glyph = 22;
                }
            } else if (style != 2 && style != 3 && style != 4) {
                if (style != 5) {
                    Sprite.drawString(drawGraphics, "" + ch, drawX, drawY, 0, 16777215);
                    drawX += Sprite.font.charWidth(ch);
                    continue;
                }
                if (ch == '-') {
                    glyph = 37;
                } else {
                    if (ch != '%') {
                        Sprite.drawString(drawGraphics, "" + ch, drawX, drawY, 0, 16777215);
                        drawX += Sprite.font.charWidth(ch);
                        continue;
                    }
                    glyph = 38;
                }
            } else {
                if (ch != '\u65a9') {
                    Sprite.drawString(drawGraphics, "" + ch, drawX, drawY, 0, 16777215);
                    drawX += Sprite.font.charWidth(ch);
                    continue;
                }
                glyph = 26;
            }
            getAnimation(28).drawPiece(drawGraphics, glyph, drawX, drawY, 0, 0, 0);
            drawX += (getAnimation(28).cellWidths[getAnimation(28).getPieceTile(glyph, 0)] & 0xff) + styleInfo[2];
            if (style == 1) {
                drawX--;
            }
        }
        // The returned width is fresh only when the anchor required measuring.
        return textWidth;
    }

    /**
     * Failure screen. A key or tap either restores the checkpoint (soundDisabled) or rebuilds all
     * actors from the level objects, then resumes play.
     */
    private static void drawFailScreen() {
        GraphicsUtil.clearBlack(drawGraphics);
        Sprite.drawString(drawGraphics, "\u5931\u8d25", 88, 104, 3, 16711680);
        if ((frameCounter & 7) > 4) {
            Sprite.drawString(drawGraphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 148, 3, 15393194);
        }
        if (anyKeyPressed() || screenTapped()) {
            // Checkpoint path: temporary actors are removed, types 2, 3 and 4 are reset, and
            // active actors of types 10..13 and 20..23 return to their spawn points, marked
            // respawned and inactive.
            if (soundDisabled) {
                for (int index = 0; index < actorCount; index++) {
                    if (actors[index] != null) {
                        if (actors[index].temporary) {
                            removeActor(actors[index]);
                        } else if (actors[index].type == 3) {
                            if (actors[index].phase == 2) {
                                actors[index].setOpen(false);
                            } else {
                                actors[index].inactive = false;
                            }
                        } else if (actors[index].type == 2) {
                            actors[index].inactive = false;
                        } else if (actors[index].type == 4) {
                            actors[index].stepCounter = 0;
                            actors[index].triggered = false;
                        } else if ((actors[index].type == 10 || actors[index].type == 12 || actors[index].type == 11 || actors[index].type == 13
                                || actors[index].type == 20 || actors[index].type == 21 || actors[index].type == 22 || actors[index].type == 23) && !actors[index].inactive) {
                            actors[index].respawned = true;
                            actors[index].inactive = true;
                            actors[index].alwaysActive = false;
                            actors[index].posX = actors[index].spawnX;
                            actors[index].posY = actors[index].spawnY;
                        }
                    }
                }
                // Player position, equipment, money and shop counters go back to the values taken
                // by resetLevel.
                areaNameIndex = savedAreaName;
                player.posX = savedPlayerX;
                player.posY = savedPlayerY;
                Actor.weaponLevel = savedWeaponLevel;
                Actor.armorLevel = savedArmorLevel;
                Actor.skill1Level = savedSkill1Level;
                Actor.skill2Level = savedSkill2Level;
                Actor.skill3Level = savedSkill3Level;
                Actor.money = savedMoney;
                Actor.heartCount = savedHeartCount;
                Actor.energySlots = savedEnergySlots;
                Actor.heartPriceIndex = savedHeartPriceIndex;
                Actor.energyPriceIndex = savedEnergyPriceIndex;
                // The loop covers index 0 only; savedLevelFlags has one slot.
                for (int index = 0; index <= 0; index++) {
                    Actor.levelFlags[index] = savedLevelFlags[index];
                }
                player.resetState();
                player.setAction(0, false, false);
                // resetLevel(false) keeps the time, hit and combo stats and takes a new checkpoint
                // from the restored values.
                resetLevel(false);
                setState(20);
                return;
            }
            // Without soundDisabled, every actor is rebuilt from levelObjects and the level starts
            // fresh.
            clearActors();
            spawnActors();
            resetLevel(true);
            setState(20);
        }
    }

    /**
     * Frees the level. After level 6 it goes to chapter select on chapter 1 (level 0), after level
     * 7 on level 1, both saving first; any other level goes on to the ranking screen.
     */
    private static void finishLevel() {
        unloadLevel();
        if (level == 6) {
            level = 0;
            saveGameData();
            setState(12);
            return;
        }
        if (level == 7) {
            level = 1;
            saveGameData();
            setState(12);
            return;
        }
        setState(85);
    }

    /**
     * Resets camera, screen effects, HUD and per-level flags for a start or retry. For chapters
     * 0..5 it also takes the checkpoint, and with fresh set it clears the level stats.
     */
    private static void resetLevel(boolean fresh) {
        previousCameraX = cameraX;
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraLocked = false;
        cameraSpeed = 0;
        // cameraResetFlag makes updateCamera snap to the player and clear the extra bounds.
        updateCamera(cameraResetFlag);
        Actor.resetStatics();
        ScreenEffects.fadeActive = false;
        ScreenEffects.fadingIn = false;
        ScreenEffects.fadingOut = false;
        ScreenEffects.effectFlags = 0;
        ScreenEffects.pendingFlags = 0;
        ScreenEffects.shakeX = 0;
        ScreenEffects.shakeY = 0;
        // The letterbox starts fully closed (104 is half the 208 px height), with 0 as its target
        // and speed 20.
        ScreenEffects.letterboxHeight = 104;
        ScreenEffects.letterboxTarget = 0;
        ScreenEffects.letterboxSpeed = 20;
        ScreenEffects.letterboxActive = true;
        Actor.hudHidden = false;
        Actor.hudTimer = 0;
        controlsEnabled = true;
        dialogVisible = false;
        targetActor = null;
        // Each skill icon starts ready or greyed depending on whether current energy covers that
        // skill's cost.
        if (Actor.energy < UpgradeTables.skill1Energy[Actor.skill1Level]) {
            skill1State = 1;
        } else {
            skill1State = 0;
        }
        if (Actor.energy < UpgradeTables.skill2Energy[Actor.skill2Level]) {
            skill2State = 1;
        } else {
            skill2State = 0;
        }
        if (Actor.energy < UpgradeTables.skill3Energy[Actor.skill3Level]) {
            skill3State = 1;
        } else {
            skill3State = 0;
        }
        skill1Frame = 0;
        skill2Frame = 0;
        skill3Frame = 0;
        hitFlashFrames = 0;
        messageCount = 0;
        countdown = 0;
        killBase = 0;
        killTarget = 0;
        TextPager.active = false;
        TextPager.cacheLoaded = false;
        DigitPuzzle.state = 0;
        DigitPuzzle.solved = false;
        // The checkpoint covers area name, player position, equipment, money, shop counters and
        // levelFlags[0].
        if (level >= 0 && level <= 5) {
            savedAreaName = areaNameIndex;
            savedPlayerX = player.posX;
            savedPlayerY = player.posY;
            savedWeaponLevel = Actor.weaponLevel;
            savedArmorLevel = Actor.armorLevel;
            savedSkill1Level = Actor.skill1Level;
            savedSkill2Level = Actor.skill2Level;
            savedSkill3Level = Actor.skill3Level;
            savedMoney = Actor.money;
            savedHeartCount = Actor.heartCount;
            savedEnergySlots = Actor.energySlots;
            savedHeartPriceIndex = Actor.heartPriceIndex;
            savedEnergyPriceIndex = Actor.energyPriceIndex;
            for (int index = 0; index <= 0; index++) {
                savedLevelFlags[0] = Actor.levelFlags[0];
            }
            Actor.spawnTimer = 0;
            Actor.spawnCount = 0;
            Actor.waveIndex = 0;
            Actor.waveTimer = 0;
            Actor.bossActive = false;
            Actor.gateOpen = false;
            Actor.canAttack = true;
            Actor.invincible = false;
            Actor.canMove = true;
            // A fresh start resets the area name and the stats scored by drawLevelResult.
            if (fresh) {
                areaNameIndex = Drawable.levelAreaNames[level];
                Actor.hitsTaken = 0;
                Actor.bestCombo = 0;
                Actor.playTime = 0;
                Actor.retryCount = 0;
                Actor.bonusFlag = false;
            }
        }
    }

    /**
     * Clears level state, actors, Cache, tile map and non-shared animations so the next level or
     * the title loads into free memory.
     */
    private static void unloadLevel() {
        controlsEnabled = true;
        dialogVisible = false;
        targetActor = null;
        skill1State = 0;
        skill2State = 0;
        skill3State = 0;
        skill1Frame = 0;
        skill2Frame = 0;
        skill3Frame = 0;
        hitFlashFrames = 0;
        messageCount = 0;
        countdown = 0;
        killBase = 0;
        killTarget = 0;
        TextPager.active = false;
        TextPager.cacheLoaded = false;
        DigitPuzzle.state = 0;
        DigitPuzzle.solved = false;
        clearActors();
        levelObjects = null;
        player = null;
        Actor.sharedTarget = null;
        Cache.clear();
        tileMap = null;
        Sound.collectGarbage();
        // Ids listed in Drawable.sharedAnimations stay loaded across levels; the rest are dropped.
        for (int id = 0; id < 51; id++) {
            boolean shared = false;
            for (int entry = 0; entry < Drawable.sharedAnimations.length; entry++) {
                if (id == Drawable.sharedAnimations[entry][0]) {
                    shared = true;
                    break;
                }
            }
            if (animations[id] != null && !shared) {
                animations[id] = null;
            }
        }
        // Clears the draw list and the animation reference of each actor in it so their images can
        // be reclaimed.
        for (int index = 0; index < maxActors; index++) {
            if (visibleActors[index] != null) {
                visibleActors[index].animation = null;
                visibleActors[index] = null;
            }
        }
        if (cameraTarget != null) {
            cameraTarget.animation = null;
        }
        cameraTarget = null;
        cachedImage = null;
        Sound.collectGarbage();
    }

    /**
     * Loads title, map, loading and line images and the UI animation from pack /1, each only if
     * missing. Any failure is logged and the rest is skipped.
     */
    private static void loadCommonResources() {
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/splash.png");
            }
            if (mapImage == null) {
                mapImage = Image.createImage("/ui_map.png");
            }
            if (loadBackground == null) {
                loadBackground = Image.createImage("/ui_loadbg.png");
            }
            if (lineImage == null) {
                lineImage = Image.createImage("/ui_line.png");
            }
            Sound.openPack("/1");
            if (uiAnimation == null) {
                uiAnimation = loadAnimation(0);
            }
            if (extraAnimation1 == null) {
                extraAnimation1 = loadAnimation(-1);
            }
            if (extraAnimation3 == null) {
                extraAnimation3 = loadAnimation(-1);
            }
            if (extraAnimation2 == null) {
                extraAnimation2 = loadAnimation(-1);
            }
            Sound.closePack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Loads one part of the level per frame; returns true once everything is loaded
    private static boolean loadStep(int step) {
        // Steps: 1 nothing, 2 tile map, 3 objects and Cache data, 4 scan of used animations, 5..55
        // one animation id each, 56 close pack, 57 spawn actors, 58 and later done.
        try {
            if (step != 1) {
                if (step == 2) {
                    // Entry 1 of the level pack is the tile array. After 2 skipped bytes, the
                    // column and row counts follow as ints. Tiles stored as -1 become 0.
                    Sound.openPack(Drawable.levelFiles[level]);
                    byte[] mapData = Sound.readEntry(1);
                    Sound.skip(2);
                    mapColumns = Sound.readInt();
                    mapRows = Sound.readInt();
                    tileMap = mapData;
                    mapWidth = mapColumns * 14;
                    mapHeight = mapRows * 14;
                    Sound.closePack();
                    for (int index = 0; index < tileMap.length; index++) {
                        if (tileMap[index] == -1) {
                            tileMap[index] = 0;
                        }
                    }
                    // Empties the blocked-tile stack for the new map.
                    tileBackupTop = -1;
                } else if (step == 3) {
                    // Entry 0 is kept in levelObjects for spawning, and entry 3 goes to Cache.
                    Sound.openPack(Drawable.levelFiles[level]);
                    byte[] objectData = Sound.readEntry(0);
                    byte[] cacheData = Sound.readEntry(3);
                    Sound.closePack();
                    levelObjects = objectData;
                    Cache.load(cacheData);
                } else if (step == 4) {
                    // Pack /2 stays open from here until step 56, because steps 5..55 read
                    // animations from it.
                    Sound.openPack("/2");
                    short[] record = new short[20];
                    for (int index = 0; index < usedAnimations.length; index++) {
                        usedAnimations[index] = 0;
                    }
                    for (int index = 0; index < variantFlags0.length; index++) {
                        variantFlags0[index] = 0;
                    }
                    for (int index = 0; index < variantFlags14.length; index++) {
                        variantFlags14[index] = 0;
                    }
                    for (int index = 0; index < variantFlags12.length; index++) {
                        variantFlags12[index] = 0;
                    }
                    for (int index = 0; index < variantFlags13.length; index++) {
                        variantFlags13[index] = 0;
                    }
                    // Walks the object records and marks the animations and variants used by their
                    // actor types.
                    int offset = 0;
                    while (offset < levelObjects.length) {
                        byte fieldCount = levelObjects[offset++];
                        for (int field = 0; field < fieldCount; field++) {
                            // The low byte comes first and the high byte is sign-extended, so each
                            // field is a signed 16-bit value; for example 0x10 0x01 gives 272.
                            record[field] = (short) ((levelObjects[offset++] & 0xff) + (levelObjects[offset++] << 8));
                        }
                        if (record[0] < Drawable.typeAnimations.length && Drawable.typeAnimations[record[0]] != -1) {
                            int animationId = Drawable.typeAnimations[record[0]];
                            short variant = record[12];
                            usedAnimations[animationId] = 1;
                            if (animationId == -1) {
                                variantFlags0[variant] = 1;
                                continue;
                            }
                            if (animationId == 13) {
                                variantFlags13[variant] = 1;
                                continue;
                            }
                            if (animationId == 12) {
                                variantFlags12[variant] = 1;
                                continue;
                            }
                            if (animationId == 14) {
                                variantFlags14[variant] = 1;
                            }
                        }
                    }
                } else if (step < 56) {
                    int id;
                    if ((id = step - 5) != -1 && animations[id] == null) {
                        int entry = 0;
                        // A shared animation loads once, with the optional tint and alpha from its
                        // table row, and keeps its slot across levels.
                        while (entry < Drawable.sharedAnimations.length) {
                            if (id != Drawable.sharedAnimations[entry][0]) {
                                entry++;
                                continue;
                            }
                            if (Drawable.sharedAnimations[entry][0] != -1 && animations[Drawable.sharedAnimations[entry][0]] == null) {
                                animations[id] = loadAnimation(Drawable.sharedAnimations[entry][0]);
                                if (Drawable.sharedAnimations[entry][1] != -1) {
                                    animations[id].applyTint(0, Drawable.sharedAnimations[entry][1]);
                                }
                                if (Drawable.sharedAnimations[entry][2] != -1) {
                                    animations[id].applyAlphaLevel(0, Drawable.sharedAnimations[entry][2]);
                                }
                                // Shared animation 30 keeps its decoded data without a frame
                                // cache; 35 also caches variants 1 and 2.
                                if (Drawable.sharedAnimations[entry][0] != -1 && Drawable.sharedAnimations[entry][0] != 30 && Drawable.sharedAnimations[entry][0] != -1 && Drawable.sharedAnimations[entry][0] != -1) {
                                    if (Drawable.sharedAnimations[entry][0] == 35) {
                                        animations[id].buildFrameCache(1, 0, -1);
                                        animations[id].buildFrameCache(2, 0, -1);
                                    }
                                    animations[id].buildFrameCache(0, 0, -1);
                                    animations[id].clearDecodedData();
                                }
                            }
                            break;
                        }
                        // Then animations listed for this level in Drawable.levelAnimations.
                        if (animations[id] == null) {
                            for (int entryIndex = 0; entryIndex < Drawable.levelAnimations[level].length; entryIndex++) {
                                if (id == Drawable.levelAnimations[level][entryIndex]) {
                                    animations[id] = loadAnimation(id);
                                    animations[id].buildFrameCache(0, 0, -1);
                                    animations[id].clearDecodedData();
                                    break;
                                }
                            }
                        }
                        // Then animations used by this level's objects.
                        if (animations[id] == null && usedAnimations[id] == 1) {
                            animations[id] = loadAnimation(id);
                            // Ids 20 and 37..40 keep their decoded data without a frame cache. Ids
                            // 12, 13 and 14 cache only the variants found in step 4, and id 0 is
                            // cached with 70 as the last argument.
                            if (id != 20 && (id < 37 || id > 40)) {
                                if (id != -1 && id != -1) {
                                    if (id == 12) {
                                        for (int variant = 0; variant < variantFlags12.length; variant++) {
                                            if (variantFlags12[variant] == 1) {
                                                animations[id].buildFrameCache(variant, 0, -1);
                                            }
                                        }
                                    } else if (id == -1) {
                                        for (int variant = 0; variant < variantFlags0.length; variant++) {
                                            if (variantFlags0[variant] == 1) {
                                                animations[id].buildFrameCache(variant, 0, -1);
                                            }
                                        }
                                    } else if (id == 14) {
                                        for (int variant = 0; variant < variantFlags14.length; variant++) {
                                            if (variantFlags14[variant] == 1) {
                                                animations[id].buildFrameCache(variant, 0, -1);
                                            }
                                        }
                                    } else if (id == 13) {
                                        for (int variant = 0; variant < variantFlags13.length; variant++) {
                                            if (variantFlags13[variant] == 1) {
                                                animations[id].buildFrameCache(variant, 0, -1);
                                            }
                                        }
                                    } else if (id == 0) {
                                        animations[id].buildFrameCache(0, 0, 70);
                                    } else {
                                        animations[id].buildFrameCache(0, 0, -1);
                                    }
                                } else if (level == 3) {
                                    animations[id].buildFrameCache(1, 0, -1);
                                } else {
                                    animations[id].buildFrameCache(0, 0, -1);
                                }
                                animations[id].clearDecodedData();
                            }
                        }
                    }
                } else if (step == 56) {
                    Sound.closePack();
                } else if (step == 57) {
                    // Needs levelObjects from step 3 and the animations loaded above.
                    spawnActors();
                } else if (step > 57) {
                    return true;
                }
            }
            // Collects garbage after every step to keep the peak memory low.
            Sound.collectGarbage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Creates one Actor per level object record and registers it.
     */
    private static void spawnActors() {
        short[] record = new short[20];
        int offset = 0;
        while (offset < levelObjects.length) {
            byte fieldCount = levelObjects[offset++];
            for (int field = 0; field < fieldCount; field++) {
                record[field] = (short) ((levelObjects[offset++] & 0xff) + (levelObjects[offset++] << 8));
            }
            Actor actor;
            // Type 0 records create the player. Only the first is kept, and it is not put in
            // actors.
            if ((actor = new Actor(record)).type == 0) {
                if (player == null) {
                    player = actor;
                }
                continue;
            }
            addActor(actor);
        }
    }

    /**
     * Destroys every actor and resets the slot counts, the player and the camera zone.
     */
    private static void clearActors() {
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] != null) {
                actors[index].destroy();
                actors[index] = null;
            }
        }
        actorCount = 0;
        freeSlotCount = 0;
        player = null;
        cameraZone = null;
        // Also restores the tiles blocked by zones, since those zone actors are gone.
        restoreTiles();
    }

    /**
     * Reads the move tables from pack /12 as big-endian 16-bit values, unlike the little-endian
     * level records.
     */
    private static void loadMoveTables() {
        Sound.openPack("/12");
        int offset = 0;
        byte[] tableData = Sound.readEntry(0);
        for (int table = 0; table < moveTable.length; table++) {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 50; column++) {
                    moveTable[table][row][column] = (short) (((tableData[offset] & 0xff) << 8) + (tableData[offset + 1] & 0xff));
                    offset += 2;
                }
            }
        }
        int paramOffset = 0;
        byte[] paramData = Sound.readEntry(1);
        for (int row = 0; row < moveParams.length; row++) {
            for (int column = 0; column < moveParams[row].length; column++) {
                moveParams[row][column] = (short) (((paramData[paramOffset] & 0xff) << 8) + (paramData[paramOffset + 1] & 0xff));
                paramOffset += 2;
            }
        }
        Sound.closePack();
    }

    /**
     * Id -1 means no animation and gives null. Otherwise it reads entry id of the pack currently
     * open, so a pack must be open.
     */
    public static Animation loadAnimation(int id) {
        if (id == -1) {
            return null;
        }
        Animation animation = new Animation();
        animation.loadFromBytes(Sound.readEntry(id), 0);
        return animation;
    }

    /**
     * Returns the loaded animation for id, or null for -1 or an id not loaded.
     */
    public static Animation getAnimation(int id) {
        if (id != -1) {
            return animations[id];
        }
        return null;
    }

    /**
     * Thinks, moves and draws background actors (layer below 100) near the view; it runs before
     * the sprites so they are painted underneath.
     */
    private static void updateEntities() {
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] != null && actors[index].layer < 100) {
                // (cameraX - spawnX) << 2 is computed before the division by 5, so types 40 and 43
                // trail at 4/5 of camera speed. Example: a camera 100 px past spawnX puts them 80
                // px past it.
                if ((actors[index].type == 40 || actors[index].type == 43) && cameraX + 176 > actors[index].spawnX) {
                    actors[index].posX = actors[index].spawnX + (cameraX - actors[index].spawnX << 2) / 5;
                }
                // Updated only within one screen to the right of the view and 1408 px (eight
                // screen widths) to its left.
                if (actors[index].posX <= cameraX + 176 && cameraX - actors[index].posX <= 1408) {
                    actors[index].think();
                    actors[index].move();
                    if (Sound.intersects(viewRect, actors[index].bodyRect)) {
                        if (actors[index].type == 40) {
                            // Backdrop copies are 260 px apart, so the scroll wraps to 0 outside
                            // [-260, 0].
                            if (parallaxX < -260 || parallaxX > 0) {
                                parallaxX = 0;
                            }
                            // Level 3 draws the backdrop from frame 1 and puts frame 0 back
                            // afterwards.
                            if (level == 3) {
                                actors[index].animation.currentFrame = 1;
                                actors[index].animation.drawEntry(drawGraphics, 2, 0, parallaxX, -cameraY, 0, 0, 0);
                                actors[index].animation.drawEntry(drawGraphics, 2, 0, parallaxX + 260, -cameraY, 0, 0, 0);
                                actors[index].animation.currentFrame = 0;
                            } else {
                                actors[index].animation.drawEntry(drawGraphics, 2, 0, parallaxX, -cameraY, 0, 0, 0);
                                actors[index].animation.drawEntry(drawGraphics, 2, 0, parallaxX + 260, -cameraY, 0, 0, 0);
                            }
                            // Scrolls 1 px left per frame plus a fifth of the camera's movement
                            // since the last update.
                            parallaxX = --parallaxX - (cameraX - previousCameraX) / 5;
                        }
                        actors[index].draw();
                    }
                }
            }
        }
    }

    /**
     * Out-of-range columns, rows below the map and rows above it all read as 20, the same value
     * blockTile writes.
     */
    public static int getTile(int column, int row) {
        if (column >= 0 && column < mapColumns && row < mapRows) {
            if (row < 0) {
                return 20;
            }
            return tileMap[column + row * mapColumns];
        }
        return 20;
    }

    /**
     * Pushes the old tile and its index, then writes 20; indices at or past the end of the map are
     * ignored.
     */
    private static void blockTile(int column, int row, int tile) {
        int index;
        if ((index = column + row * mapColumns) < tileMap.length) {
            tileBackup[++tileBackupTop] = tileMap[index];
            tileBackup[++tileBackupTop] = index;
            tileMap[index] = 20;
        }
    }

    /**
     * Pops pairs in reverse order, so a tile blocked twice gets its original value back last.
     */
    private static void restoreTiles() {
        while (tileBackupTop > 0) {
            int index = tileBackup[tileBackupTop--];
            tileMap[index] = (byte) tileBackup[tileBackupTop--];
        }
    }

    /**
     * Rebuilds the draw list and draws it: each actor, then its attachment, then its overlay.
     */
    private static void updateSprites() {
        visibleCount = 0;
        for (int index = 0; index < actorCount; index++) {
            // An actor is listed when it is kept during a Cache scene, or when it is on layer 100
            // or higher, is not one of types 1..5, 30..32, 34 or 70, and is visible. Layers
            // 100..199 are skipped while screen effects are pending. Type 60 is visible when its
            // area touches the view; others need to be within 176 px of the view centre with their
            // body in view.
            if (actors[index] != null && (Cache.active && actors[index].keepWhenCached || actors[index].layer >= 100 && (actors[index].layer >= 200 || ScreenEffects.pendingFlags == 0) && (actors[index].type
                    != 1 && actors[index].type != 2 && actors[index].type != 3 && actors[index].type != 4 && actors[index].type != 5 && actors[index].type != 30
                    && actors[index].type != 31 && actors[index].type != 32 && actors[index].type != 34 && actors[index].type != 70)
                    && (actors[index].type == 60 ? Sound.intersects(viewRect, actors[index].areaRect) : Sound.abs(cameraX + 88 - actors[index].posX) <= 176 && Sound.intersects(viewRect, actors[index].bodyRect)))) {
                insertVisible(actors[index]);
            }
        }
        // The player is always drawn.
        insertVisible(player);
        for (int index = 0; index < visibleCount; index++) {
            visibleActors[index].draw();
            if (visibleActors[index].attachment != null) {
                visibleActors[index].attachment.draw();
            }
            visibleActors[index].drawOverlay();
        }
    }

    /**
     * Insertion sort: skips entries on a lower layer, then entries with a smaller posY, and shifts
     * the rest up one slot.
     */
    private static void insertVisible(Actor actor) {
        int position;
        for (position = 0; position < visibleCount && visibleActors[position].layer < actor.layer; position++) {
        }
        for (; position < visibleCount && visibleActors[position].posY < actor.posY; position++) {
        }
        for (int slot = visibleCount; slot > position; slot--) {
            visibleActors[slot] = visibleActors[slot - 1];
        }
        visibleActors[position] = actor;
        visibleCount++;
    }

    /**
     * Types 13 and 33 are never stored, and type 71 is skipped once the current level's bit in
     * levelFlags is set. Free holes are filled first; when all 600 slots are used the actor is
     * dropped.
     */
    public static void addActor(Actor actor) {
        if (actor.type != 13 && actor.type != 33) {
            if (Sound.isBitSet(Actor.levelFlags, level) && actor.type == 71) {
                return;
            }
            if (freeSlotCount > 0) {
                actors[freeSlots[--freeSlotCount]] = actor;
                return;
            }
            if (actorCount >= maxActors) {
                return;
            }
            actors[actorCount++] = actor;
        }
    }

    /**
     * An ownedEffect actor also destroys its owner's attachment. The actor's slot is nulled and
     * its index pushed to freeSlots; actors not in the array, like the player, are left as they
     * are.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.ownedEffect) {
            actor.owner.attachment.destroy();
            actor.owner.attachment = null;
        }
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] == actor) {
                actors[index].destroy();
                actors[index] = null;
                freeSlots[freeSlotCount++] = index;
                return;
            }
        }
    }

    /**
     * Looks up an actor by id, checking the player first, then the slots in order; returns null
     * when none matches.
     */
    public static Actor findActor(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] != null && actors[index].id == id) {
                return actors[index];
            }
        }
        return null;
    }

    /**
     * Moves the camera toward its target with look-ahead and a vertical dead band, clamps it to
     * the map and any zone or extra bounds, applies shake, and updates viewRect.
     */
    public static void updateCamera(int flags) {
        previousCameraX = cameraX;
        if ((flags & cameraResetFlag) != 0) {
            cameraTarget = player;
            cameraZone = null;
            cameraOffsetY = 0;
            cameraOffsetX = 0;
        }
        if ((flags & cameraResetFlag) != 0) {
            cameraTarget = player;
            cameraZone = null;
            cameraOffsetY = 0;
            cameraOffsetX = 0;
        }
        if (!cameraLocked) {
            // Look-ahead: facing left keeps the target 132 px from the left edge, otherwise 44 px,
            // leaving more view in front of it.
            cameraTargetX = cameraTarget.facingLeft ? cameraTarget.posX - 132 : cameraTarget.posX - 44;
            // Vertical dead band: the body's top stays at least 28 px below the view top, and its
            // bottom at least 28 px above the view bottom.
            if (cameraTarget.bodyRect[1] < cameraTargetY + 28) {
                cameraTargetY = cameraTarget.bodyRect[1] - 28;
            } else if (cameraTarget.bodyRect[3] > cameraTargetY + 208 - 28) {
                cameraTargetY = cameraTarget.bodyRect[3] + 28 - 208;
            }
            // Inside a type 1 zone the target is clamped horizontally to the zone rectangle and
            // vertically to the map.
            if (cameraZone != null && cameraZone.areaRect != null && cameraZone.zoneType == 1) {
                short zoneLeft = cameraZone.areaRect[0];
                short zoneRight = cameraZone.areaRect[2];
                int zoneBottom = mapHeight;
                if (cameraTargetX < zoneLeft) {
                    cameraTargetX = zoneLeft;
                } else if (cameraTargetX + 176 > zoneRight) {
                    cameraTargetX = zoneRight - 176;
                }
                if (cameraTargetY < 0) {
                    cameraTargetY = 0;
                } else if (cameraTargetY + 208 > zoneBottom) {
                    cameraTargetY = zoneBottom - 208;
                }
            }
            // A snap is cancelled when the target's trackX changes to a point outside the current
            // view.
            if (cameraSnap && lastTargetX != cameraTarget.trackX && (cameraTarget.trackX < cameraX || cameraTarget.trackX > cameraX + 176)) {
                cameraSnap = false;
            }
            if (cameraSnap) {
                cameraSpeed = 28;
            } else if (lastTargetX != cameraTarget.trackX) {
                if (cameraSpeed < 28) {
                    cameraSpeed++;
                }
            } else {
                cameraSpeed = 14;
            }
            lastTargetX = cameraTarget.trackX;
            // A snap jumps straight to the target and clears the extra bounds.
            if ((flags & cameraResetFlag) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraStepX = 0;
                cameraStepY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal easing runs only while the target moves or a snap is requested, and
                // vertical easing only while it has vertical velocity.
                if (cameraTarget.velocityX == 0 && !cameraSnap) {
                    cameraStepX = 0;
                } else {
                    cameraStepX = clampStep(cameraTargetX - cameraX, cameraSpeed);
                    cameraSnap = false;
                }
                if (cameraTarget.velocityY != 0) {
                    cameraStepY = clampStep(cameraTargetY - cameraY, cameraSpeed);
                } else {
                    cameraStepY = 0;
                }
                cameraX += cameraStepX;
                cameraY += cameraStepY;
            }
        }
        // Map edges come first, then the extra bounds, which can override them.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - 176) {
            cameraX = mapWidth - 176;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - 208) {
            cameraY = mapHeight - 208;
        }
        if (cameraMinX > 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraMaxX > 176 && cameraX > cameraMaxX - 176) {
            cameraX = cameraMaxX - 176;
        }
        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraMaxY > 208 && cameraY > cameraMaxY - 208) {
            cameraY = cameraMaxY - 208;
        }
        // A map shorter than the screen pins cameraY to mapHeight - 208, which is negative.
        if (208 > mapHeight) {
            cameraY = mapHeight - 208;
        }
        // The sign alternates on the odd remaining counts: shake 5 gives offsets -5, +4, -3, +2,
        // -1 over five frames.
        if (shakeAmount > 0) {
            int amount = shakeAmount;
            if ((shakeAmount & 1) != 0) {
                amount = -amount;
            }
            if (shakeVertical) {
                cameraY += amount;
            } else {
                cameraX += amount;
            }
            shakeAmount--;
        }
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 176);
        viewRect[3] = (short) (cameraY + 208);
    }

    /**
     * Half the distance, capped to ±limit. Example: distance 100 with limit 14 gives 14; distance
     * -9 gives -4.
     */
    private static int clampStep(int distance, int limit) {
        int step;
        if ((step = distance / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    /**
     * Ignored while a shake is running. A positive amount shakes vertically and a negative one
     * horizontally; the magnitude sets both the frames and the pixels.
     */
    public static void shake(int amount) {
        if (shakeAmount == 0) {
            if (amount > 0) {
                shakeAmount = amount;
                shakeVertical = true;
                return;
            }
            shakeAmount = -amount;
            shakeVertical = false;
        }
    }

    /**
     * Sets the camera zone. A type 1 zone (in mode 1 taken from the current view) gets two-tile
     * walls of blocked tiles at both side edges. Example: area x 280..560 and y 0..208 blocks
     * columns 19, 20, 40 and 41 in rows 0..15.
     */
    public static void enterZone(Actor zone) {
        cameraZone = zone;
        if (zone.zoneType == 1) {
            if (zone.zoneMode == 1) {
                cameraZone.areaRect[0] = (short) cameraX;
                cameraZone.areaRect[1] = (short) cameraY;
                cameraZone.areaRect[2] = (short) (cameraX + 176);
                cameraZone.areaRect[3] = (short) (cameraY + 208);
            }
            int left = cameraZone.areaRect[0] / 14;
            int top = cameraZone.areaRect[1] / 14;
            int right = cameraZone.areaRect[2] / 14;
            int bottom = cameraZone.areaRect[3] / 14 + 1;
            // In mode 1 the left wall column moves one tile further left, and 1 is used if that
            // falls below 0.
            if (zone.zoneMode == 1 && --left < 0) {
                left = 1;
            }
            // No walls are built when either edge column is 0.
            if (left != 0 && right != 0) {
                for (int row = top; row <= bottom; row++) {
                    blockTile(left, row, 20);
                    blockTile(left - 1, row, 20);
                    blockTile(right, row, 20);
                    blockTile(right + 1, row, 20);
                }
            }
        }
    }

    /**
     * Restores the walls of a type 1 zone and clears the camera zone; a zone must be set before
     * this call.
     */
    public static void leaveZone() {
        if (cameraZone.zoneType == 1) {
            restoreTiles();
        }
        cameraZone = null;
    }

    // Reads the stored save data into the game state
    private static void loadSaveData() {
        // Purchase counters come first because the isPurchased calls just below read them.
        smsSentCounts[0] = Sound.getByte(saveData, purchaseOffset0);
        smsSentCounts[1] = Sound.getByte(saveData, purchaseOffset1);
        smsSentCounts[2] = Sound.getByte(saveData, purchaseOffset2);
        smsSentCounts[3] = Sound.getByte(saveData, purchaseOffset3);
        smsSentCounts[4] = Sound.getByte(saveData, purchaseOffset4);
        smsSentCounts[5] = Sound.getByte(saveData, purchaseOffset5);
        smsSentCounts[6] = Sound.getByte(saveData, purchaseOffset6);
        remainingRevives = Sound.getByte(saveData, reviveOffset);
        fullVersionUnlocked = isPurchased(0);
        specialItemUnlocked = isPurchased(3);
        // Fixed fields, in the order saveGameData writes them.
        level = Sound.getByte(saveData, 0);
        Actor.armorLevel = Sound.getByte(saveData, 1);
        Actor.weaponLevel = Sound.getByte(saveData, 2);
        Actor.skill1Level = Sound.getByte(saveData, 3);
        Actor.skill2Level = Sound.getByte(saveData, 4);
        Actor.skill3Level = Sound.getByte(saveData, 5);
        Actor.money = Sound.getInt(saveData, 6);
        Actor.heartCount = Sound.getByte(saveData, 10);
        Actor.energySlots = Sound.getByte(saveData, 11);
        Actor.heartPriceIndex = Sound.getByte(saveData, 12);
        Actor.energyPriceIndex = Sound.getByte(saveData, 13);
        // Every levelFlags entry is read from byte 14.
        for (int index = 0; index < Actor.levelFlags.length; index++) {
            Actor.levelFlags[index] = Sound.getByte(saveData, 14);
        }
        for (int index = 0; index < Actor.achievements.length; index++) {
            Actor.achievements[index] = Sound.getByte(saveData, achievementOffset + index);
        }
        Actor.statHits = Sound.getInt(saveData, statHitsOffset);
        Actor.statKills = Sound.getInt(saveData, statKillsOffset);
        Actor.statCombos = Sound.getInt(saveData, statCombosOffset);
        for (int index = 0; index < Actor.items.length; index++) {
            Actor.items[index] = Sound.getByte(saveData, itemOffset + index);
        }
        for (int index = 0; index < Actor.levelRanks.length; index++) {
            Actor.levelRanks[index] = Sound.getByte(saveData, rankOffset + index);
        }
        for (int index = 0; index < Actor.skills.length; index++) {
            Actor.skills[index] = Sound.getByte(saveData, skillOffset + index);
        }
    }

    /**
     * Writes the fixed fields and levelFlags, then stores the whole buffer. Byte 0 only moves
     * forward unless newGameFlag is set, so replaying an earlier chapter keeps the furthest
     * progress.
     */
    public static void saveGameData() {
        Sound.log("Saving Game Data: level " + level);
        if (newGameFlag || Sound.getByte(saveData, 0) <= level) {
            Sound.putByte(saveData, 0, level);
        }
        Sound.putByte(saveData, 1, Actor.armorLevel);
        Sound.putByte(saveData, 2, Actor.weaponLevel);
        Sound.putByte(saveData, 3, Actor.skill1Level);
        Sound.putByte(saveData, 4, Actor.skill2Level);
        Sound.putByte(saveData, 5, Actor.skill3Level);
        Sound.putInt(saveData, 6, Actor.money);
        Sound.putByte(saveData, 10, Actor.heartCount);
        Sound.putByte(saveData, 11, Actor.energySlots);
        Sound.putByte(saveData, 12, Actor.heartPriceIndex);
        Sound.putByte(saveData, 13, Actor.energyPriceIndex);
        for (int index = 0; index < Actor.levelFlags.length; index++) {
            Sound.putByte(saveData, 14, Actor.levelFlags[index]);
        }
        Sound.recordStore("/guiqi.sav", saveData, true);
    }

    /**
     * Unlocks one achievement and queues its message; -1 unlocks nothing. In both cases it writes
     * achievements, stats, items, ranks and skills into saveData and stores it.
     */
    public static void unlockAchievement(int achievement) {
        Sound.log("Saving Game Data: achieve " + achievement);
        if (achievement >= 0) {
            queueMessage(Sprite.concat(texts[0].strings[83], texts[0].strings[Drawable.achievementEntries[achievement][0]]));
            Sound.setBit(Actor.achievements, achievement, true);
        }
        for (int index = 0; index < Actor.achievements.length; index++) {
            Sound.putByte(saveData, achievementOffset + index, Actor.achievements[index]);
        }
        Sound.putInt(saveData, statHitsOffset, Actor.statHits);
        Sound.putInt(saveData, statKillsOffset, Actor.statKills);
        Sound.putInt(saveData, statCombosOffset, Actor.statCombos);
        for (int index = 0; index < Actor.items.length; index++) {
            Sound.putByte(saveData, itemOffset + index, Actor.items[index]);
        }
        for (int index = 0; index < Actor.levelRanks.length; index++) {
            Sound.putByte(saveData, rankOffset + index, Actor.levelRanks[index]);
        }
        for (int index = 0; index < Actor.skills.length; index++) {
            Sound.putByte(saveData, skillOffset + index, Actor.skills[index]);
        }
        Sound.recordStore("/guiqi.sav", saveData, true);
    }

    /**
     * Writes the seven purchase counters and revives, refreshes the two unlock flags from them,
     * and stores the buffer.
     */
    public static void saveFreewap() {
        Sound.log("Saving Game Data: freewap");
        Sound.putByte(saveData, purchaseOffset0, smsSentCounts[0]);
        Sound.putByte(saveData, purchaseOffset1, smsSentCounts[1]);
        Sound.putByte(saveData, purchaseOffset2, smsSentCounts[2]);
        Sound.putByte(saveData, purchaseOffset3, smsSentCounts[3]);
        Sound.putByte(saveData, purchaseOffset4, smsSentCounts[4]);
        Sound.putByte(saveData, purchaseOffset5, smsSentCounts[5]);
        Sound.putByte(saveData, purchaseOffset6, smsSentCounts[6]);
        Sound.putByte(saveData, reviveOffset, remainingRevives);
        fullVersionUnlocked = isPurchased(0);
        specialItemUnlocked = isPurchased(3);
        Sound.recordStore("/guiqi.sav", saveData, true);
    }

    /**
     * Resets all progress and stats to a starting character (3 hearts, 2 energy slots), saves
     * every section, then loads level 6. Both callers arrive with newGameFlag set, so saveGameData
     * writes progress 0.
     */
    private static void newGame() {
        level = 0;
        Actor.armorLevel = 0;
        Actor.weaponLevel = 0;
        Actor.skill1Level = 0;
        Actor.skill2Level = 0;
        Actor.skill3Level = 0;
        Actor.money = 0;
        Actor.heartCount = 3;
        Actor.energySlots = 2;
        Actor.heartPriceIndex = 0;
        Actor.energyPriceIndex = 0;
        for (int index = 0; index < Actor.levelFlags.length; index++) {
            Actor.levelFlags[index] = 0;
        }
        for (int index = 0; index < Actor.achievements.length; index++) {
            Actor.achievements[index] = 0;
        }
        Actor.statHits = 0;
        Actor.statKills = 0;
        Actor.statCombos = 0;
        for (int index = 0; index < Actor.items.length; index++) {
            Actor.items[index] = 0;
        }
        for (int index = 0; index < Actor.levelRanks.length; index++) {
            Actor.levelRanks[index] = 0;
        }
        for (int index = 0; index < Actor.skills.length; index++) {
            Actor.skills[index] = 0;
        }
        totalScore = 0;
        saveGameData();
        unlockAchievement(-1);
        newGameFlag = false;
        // Level 6 is loaded first; after it, the intro scroll and play follow, and finishLevel
        // later moves on to chapter 1.
        level = 6;
        setState(21);
    }

    /**
     * Maps key codes to bits: number keys 0..9 to 1..512, # to 1024, * to 2048, and codes -1..-7
     * to 16384, 32768, 4096, 8192, 65536, 262144 and 131072. Menus test sums such as 327712 (-6,
     * -5 and 5).
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True when any key in mask was down at the previous frame or pressed since.
     */
    public static boolean isKeyHeld(int mask) {
        if ((keysHeldLast & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when a key in mask was pressed since the previous frame; each press is seen for one
     * frame.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when exactly the same key set as the last press is pressed again while lastKeysFrames
     * is below 5.
     */
    public static boolean isKeyRepeated(int mask) {
        if ((keysPressed & mask) != 0 && keysPressed == lastKeys && lastKeysFrames < 5) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Consumes the press when it lies inside the rectangle, so only the first check that matches
     * in a frame sees it. Positions at 0 or off screen never match.
     */
    public static boolean isTapped(int x, int y, int width, int height) {
        if (pointerX > 0 && pointerY > 0 && pointerX < 176 && pointerY < 208 && Sound.contains(pointerX, pointerY, x, y, width, height)) {
            pointerX = -1;
            pointerY = -1;
            return true;
        }
        return false;
    }

    /**
     * Checks the press against the 30x30 bottom-right corner. The press is not consumed, so this
     * keeps returning true while the pointer stays down.
     */
    private static boolean softKeyPressed() {
        if (Sound.contains(pointerX, pointerY, 146, 178, 30, 30)) {
            releaseX = -1;
            releaseY = -1;
            return true;
        }
        return false;
    }

    /**
     * Checks the press against the 30x30 bottom-left corner; like softKeyPressed it does not
     * consume the press.
     */
    public static boolean leftSoftPressed() {
        if (Sound.contains(pointerX, pointerY, 0, 178, 30, 30)) {
            releaseX = -1;
            releaseY = -1;
            return true;
        }
        return false;
    }

    /**
     * Any press on screen; it is not consumed.
     */
    private static boolean screenTapped() {
        return Sound.contains(pointerX, pointerY, 0, 0, 176, 208);
    }

    /**
     * Release is set to 0 so the next press is accepted.
     */
    public static void clearInput() {
        pointerX = -1;
        pointerY = -1;
        releaseX = 0;
        releaseY = 0;
        keysHeld = 0;
        keysHeldLast = 0;
        keysPressed = 0;
        keysPending = 0;
        keysReleased = 0;
    }

    /**
     * Adds the key to the pending and held masks.
     */
    protected final void keyPressed(int keyCode) {
        keysPending |= keyMask(keyCode);
        // While a Cache scene is busy in gameplay, any pending set other than mask 131072 alone
        // wipes all input, so only that key gets through.
        if (Cache.isBusy() && keysPending != 131072 && state == 20) {
            clearInput();
            return;
        }
        // New presses also go into keysHeldLast, so isKeyHeld sees a key pressed and released
        // between two frames until the end of the next paint.
        keysHeldLast |= keysPending;
        keysHeld |= keysPending;
    }

    /**
     * Releases collect until the next frame, and held keys drop at once.
     */
    protected final void keyReleased(int keyCode) {
        keysReleased |= keyMask(keyCode);
        keysHeld &= ~keysReleased;
    }

    /**
     * Takes a press only after a release (or clearInput), so one touch gives one press.
     */
    protected final void pointerPressed(int x, int y) {
        if (releaseX >= 0 || releaseY >= 0) {
            pointerX = x;
            pointerY = y;
            releaseX = -1;
            releaseY = -1;
        }
    }

    /**
     * Clears the press and records the release, which lets the next press through.
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = -1;
        pointerY = -1;
        releaseX = x;
        releaseY = y;
    }

    /**
     * Errors from platformRequest are ignored.
     */
    private static void openPlatformUrl() {
        try {
            cMidlet.instance.platformRequest(platformUrl);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the config as a fixed sequence of fields. Each is a 2-byte big-endian length followed
     * by that many UTF-8 bytes holding "key=value", and valueAfter keeps the value. Any error
     * stops parsing, leaving later fields as they were.
     */
    private static void parseConfig(byte[] data) {
        try {
            // Example: bytes 0x00 0x09 followed by "msg=hello" in the msg field give smsContent
            // "hello".
            int length = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
            // Fields 0 and 1 are read only to move past them.
            parseInt(valueAfter(new String(data, 2, length, "UTF-8"), configKeys[0]));
            int offset = length + 2;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            valueAfter(new String(data, offset, length, "UTF-8"), configKeys[1]);
            offset += length;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            smsContent = valueAfter(new String(data, offset, length, "UTF-8"), configKeys[2]);
            offset += length;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            smsAddress = valueAfter(new String(data, offset, length, "UTF-8"), configKeys[3]);
            offset += length;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            unitPrice = parseInt(valueAfter(new String(data, offset, length, "UTF-8"), configKeys[4]));
            offset += length;
            // The item arrays are created on the first parse only.
            if (itemDescriptions == null) {
                itemDescriptions = new String[7];
                itemPrices = new int[7];
            }
            // Item i uses key 5 + 2i for its description and 6 + 2i for its price.
            for (int item = 0; item < 7; item++) {
                length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
                itemDescriptions[item] = valueAfter(new String(data, offset, length, "UTF-8"), configKeys[5 + item * 2]);
                offset += length;
                length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
                itemPrices[item] = parseInt(valueAfter(new String(data, offset, length, "UTF-8"), configKeys[6 + item * 2]));
                offset += length;
            }
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            // Field 19 is read only to move past it.
            valueAfter(new String(data, offset, length, "UTF-8"), configKeys[19]);
            offset += length;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            smsSuffix = valueAfter(new String(data, offset, length, "UTF-8"), configKeys[20]);
            offset += length;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            linkUrl = valueAfter(new String(data, offset, length, "UTF-8"), configKeys[21]);
            offset += length;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            String credits = valueAfter(new String(data, offset, length, "UTF-8"), configKeys[22]);
            // Example: "A|B|C" counts 3 lines and becomes {"A", "B", "C"}. Text without '|' leaves
            // creditLines as it was.
            int lineCount = 1;
            for (int index = 0; index < credits.length(); index++) {
                if (credits.charAt(index) == '|') {
                    lineCount++;
                }
            }
            if (lineCount != 1) {
                creditLines = new String[lineCount];
                int start = 0;
                for (int line = 0; line < lineCount; line++) {
                    int end;
                    if ((end = credits.indexOf("|", start)) >= 0) {
                        creditLines[line] = credits.substring(start, end);
                        start = end + 1;
                    } else {
                        creditLines[line] = credits.substring(start);
                    }
                }
            }
            offset += length;
            length = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
            // soundDisabled is set when the last field's value contains '1'.
            soundDisabled = valueAfter(new String(data, offset, length, "UTF-8"), configKeys[23]).indexOf("1") >= 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns everything after the first occurrence of key, or an empty string when the key is
     * absent.
     */
    private static String valueAfter(String text, String key) {
        String value = "";
        if (text.indexOf(key) != -1) {
            int keyLength = key.length();
            value = text.substring(text.indexOf(key) + keyLength);
        }
        return value;
    }

    /**
     * Empty text gives 0; other non-numeric text throws NumberFormatException, which parseConfig
     * catches.
     */
    private static int parseInt(String text) {
        return (!text.equals("")) ? Integer.valueOf(text).intValue() : 0;
    }

    /**
     * Handles the purchase Form: next page shows the details, confirm starts sending and returns
     * to the canvas on the status screen, and back returns according to the item.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == smsForm) {
            if (command == cmdNextPage) {
                smsForm.removeCommand(cmdNextPage);
                smsForm.addCommand(cmdConfirm);
                smsForm.deleteAll();
                smsForm.append(buildSmsText());
                return;
            }
            if (command == cmdConfirm) {
                // Assigned directly so the status screen starts with smsStatus 0 and without
                // setState's resets.
                state = 81;
                smsSuccessFrames = 0;
                smsStatus = 0;
                SmsSender.send();
                cMidlet.display.setCurrent(cMidlet.canvas);
                return;
            }
            if (command == cmdBack) {
                showSmsDetails = false;
                try {
                    switch (smsItemIndex) {
                        case 0:
                            unloadLevel();
                            break;
                        case 1:
                            // Back from the revive item with no health and no revives left goes to
                            // the failure screen; otherwise to the shop.
                            if (Actor.health <= 0 && remainingRevives <= 0) {
                                setState(24);
                                return;
                            }
                            setState(36);
                            return;
                        case 2:
                            setState(36);
                            return;
                        case 3:
                            setState(36);
                            return;
                        case 4:
                            setState(36);
                            return;
                        case 5:
                            setState(36);
                            return;
                        case 6:
                            break;
                        default:
                            return;
                    }
                    // Items 0 and 6 return to the title, item 0 after freeing the level.
                    setState(10);
                } finally {
                    cMidlet.display.setCurrent(cMidlet.canvas);
                }
            }
        }
    }

    /**
     * Details page text: unit price, message count, total price, the config suffix, the purchase
     * description, and messages sent versus still needed (getCount() minus the sent count). The
     * smsPending variant adds one extra line.
     */
    private static String buildSmsText() {
        return smsPending ? "\u4fe1\u606f\u8d39" + purchase.getUnitPrice() + "\u5143/\u6761\uff0c\u5171"
                + purchase.getCount() + "\u6761\uff0c\u5408\u8ba1" + itemPrices[smsItemIndex]
                + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002"
                + smsSuffix + "\n" + purchase.getDescription() + "\n" + "\u60a8\u5df2\u7ecf\u53d1\u9001"
                + smsSentCounts[smsItemIndex] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001" + (purchase.getCount() - smsSentCounts[smsItemIndex])
                + "\u6761\u77ed\u4fe1\u3002" + "\n"
                + "\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002"
                + "\n" + "                                                              *"
                : "\u4fe1\u606f\u8d39" + purchase.getUnitPrice() + "\u5143/\u6761\uff0c\u5171"
                + purchase.getCount() + "\u6761\uff0c\u5408\u8ba1" + itemPrices[smsItemIndex]
                + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002"
                + smsSuffix + "\n" + purchase.getDescription() + "\n" + "\u60a8\u5df2\u7ecf\u53d1\u9001"
                + smsSentCounts[smsItemIndex] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001" + (purchase.getCount() - smsSentCounts[smsItemIndex])
                + "\u6761\u77ed\u4fe1\u3002" + "\n"
                + "                                                              *";
    }

    /**
     * Bought once the sent count reaches price / unitPrice. Example: price 4 and unit price 2 need
     * 2 counted messages.
     */
    private static boolean isPurchased(int item) {
        return smsSentCounts[item] >= itemPrices[item] / unitPrice;
    }

    /**
     * Network activation flow for item 6: prompt, then creating the task, then showing its
     * message, then starting it and recording the purchase, then the result.
     */
    private static void drawNetworkPrompt() {
        GraphicsUtil.clearBlack(drawGraphics);
        switch (networkStep) {
            case 0:
                Sprite.drawString(drawGraphics, "\u6309\u786e\u5b9a\u540e", 88, 84, 17, 16777215);
                Sprite.drawString(drawGraphics, "\u9700\u8981\u8054\u7f51", 88, 104, 17, 16777215);
                Sprite.drawString(drawGraphics, "\u8bf7\u7a0d\u7b49\u4e00\u6bb5\u65f6\u95f4", 88, 124, 17, 16777215);
                drawSoftKeys(2, 4);
                if (isKeyPressed(262144)) {
                    networkStep = 1;
                } else if (isKeyPressed(131072) || softKeyPressed()) {
                    setState(10);
                }
                break;

            case 1:
                // A new task is made each time the flow reaches this step, including retries.
                networkTask = new ActivationTask();
                networkMessage = "\u786e\u8ba4\u6fc0\u6d3b\uff0c\u5373\u5f00\u59cb\u6e38\u620f\uff0c\u8ba9\u60a8\u7684\u624b\u673a\u5145\u6ee1\u4e2a\u6027\u3001\u4e0e\u4f17\u4e0d\u540c\uff0c\u4ec5\u97002\u5143\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a13800000000";
                networkStep = 2;
                break;

            case 2:
                if (networkTask == null) {
                    drawGraphics.setColor(16777215);
                    Sprite.drawWrappedString(drawGraphics, "\u8054\u7f51\u672a\u6210\u529f\uff0c\u6309\u786e\u5b9a\u91cd\u8bd5\u8054\u7f51", 88, 10, 17, 176, 10, 16777215);
                    drawSoftKeys(2, 4);
                    if (isKeyPressed(262144)) {
                        networkStep = 1;
                    } else if (isKeyPressed(131072)) {
                        setState(10);
                    }
                } else {
                    Sprite.drawWrappedString(drawGraphics, networkMessage, 88, 10, 17, 176, 10, 16777215);
                    drawSoftKeys(2, 4);
                    if (isKeyPressed(262144)) {
                        networkStep = 3;
                    } else if (isKeyPressed(131072)) {
                        networkStep = 0;
                    }
                }
                break;

            case 3:
                // Marks item 6 bought by adding exactly the messages its price needs, then saves
                // counters and progress.
                networkTask.start();
                purchaseResult = "1";
                if (purchaseResult == "1") {
                    smsSentCounts[6] += itemPrices[6] / unitPrice;
                    saveFreewap();
                    saveGameData();
                    networkStep = 4;
                } else {
                    networkStep = 5;
                }
                break;

            case 4:
                // Success leads back to the title once item 6 counts as bought; otherwise confirm
                // returns to the message step.
                if (isPurchased(6)) {
                    Sprite.drawString(drawGraphics, "\u8d2d\u4e70\u6210\u529f", 88, 104, 17, 16777215);
                } else {
                    Sprite.drawString(drawGraphics, "\u8ba1\u8d39\u6210\u529f", 88, 104, 17, 16777215);
                }
                drawSoftKeys(2, -1);
                if (isKeyPressed(262144)) {
                    if (isPurchased(6)) {
                        setState(10);
                    } else {
                        networkStep = 2;
                    }
                }
                break;

            case 5:
                Sprite.drawString(drawGraphics, "\u8ba1\u8d39\u5931\u8d25", 88, 104, 17, 16777215);
                drawSoftKeys(2, -1);
                if (isKeyPressed(262144)) {
                    networkStep = 1;
                }
                break;

            default:
                break;
        }
    }
}
