/*
 * Runs every object of a level, built from one level record: the player, enemies, triggers, doors,
 * switches, locks, the chest and scenery. update sends the player to updatePlayer, enemies to
 * updateEnemy and areas to their trigger checks, while think drives doors, switches and locks.
 * Movement always goes moveStep, then travel, then solid, and the body box is rebuilt from the
 * animation frame after each move. The player's progress, money, health and statistics live in
 * statics shared with GameScreen and the save bit groups. A swing counter, compared with each
 * target's lastSwing, lets one swing hit each target only once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a level, built from one level record. Type 0 is the player; 1 level exit, 2 event
 * trigger, 3 door, 4 switch, 5 digit lock, 60 camera zone and 71 the chest are areas; 10-12 and
 * 20-23 enemies; 40 and 43 parallax backgrounds and 41 ground are scenery.
 */
public final class Actor {
    // 画布
    public static Graphics graphics;
    // 主角的状态
    public static byte weaponLevel;
    public static byte armorLevel;
    public static byte skill1Level;
    public static byte skill2Level;
    public static byte skill3Level;
    public static int money;
    public static byte heartCount = 3;
    public static byte energySlots = 2;
    public static byte heartPriceIndex;
    public static byte energyPriceIndex;
    public static int health = 120;
    public static int maxHealth = 120;
    public static int energy = 40;
    public static int maxEnergy = 40;
    // 存档中的位组: 关卡宝箱, 成就, 道具, 秘籍; 各章评价
    public static byte[] levelFlags = new byte[1];
    public static byte[] achievements = new byte[2];
    public static byte[] items = new byte[1];
    public static byte[] skills = new byte[1];
    public static byte[] levelRanks = new byte[6];
    // 统计
    public static int statHits;
    public static int statKills;
    public static int statCombos;
    public static int comboCount;
    public static int bestCombo;
    public static int hitsTaken;
    public static int playTime;
    public static int retryCount;
    public static boolean bonusFlag;
    public static boolean hudHidden;
    public static int hudTimer;
    public static Actor sharedTarget;
    public static int spawnTimer;
    public static int spawnCount;
    public static int waveIndex;
    public static int waveTimer;
    public static boolean bossActive;
    public static boolean gateOpen;
    public static boolean canAttack = true;
    public static boolean invincible;
    public static boolean canMove = true;

    // 按键
    private static final int KEY_LEFT = 4112, KEY_RIGHT = 8256, KEY_JUMP = 16388, KEY_ATTACK = 65568;
    /**
     * Indexed by skill 0-2 in the same order as skillCosts and the skill icon states.
     */
    private static final int[] KEY_SKILLS = {2, 8, 128};
    // 主角的动作
    private static final int IDLE = 0, WALK = 1, JUMP = 2, ATTACK = 3, SKILL = 6, HURT = 9, DEAD = 10;
    // 敌人的动作
    private static final int E_ATTACK = 2, E_HURT = 3, E_DEAD = 4;
    /**
     * Set to 30 by each hit and counted down by updatePlayer; at zero the combo ends, counting in
     * statCombos only if it reached two hits.
     */
    private static int comboTimer;
    /**
     * Raised for each new attack, chained attack or skill, so a target whose lastSwing equals it
     * was already hit by the current swing.
     */
    private static int swing;

    public int type;
    public int id;
    public int layer;
    public int posX;
    public int posY;
    public int spawnX;
    public int spawnY;
    /**
     * Follows posX: set at spawn and again after every travel.
     */
    public int trackX;
    public int velocityX;
    public int velocityY;
    public boolean facingLeft;
    public short[] areaRect;
    public short[] bodyRect = new short[4];
    public boolean alwaysActive;
    public boolean inactive;
    public boolean keepWhenCached;
    public boolean temporary;
    public boolean respawned;
    public Animation animation;
    public Actor attachment;
    public Actor owner;
    public boolean ownedEffect;
    public int hp;
    public int maxHp;
    public int delayedHp;
    /**
     * Door: 0 closed, 1 opening, 2 open and passable. Chest: 0 closed, 1 opened. Lock: 2 puzzle
     * asked for, 1 puzzle running, 0 idle.
     */
    public int phase;
    /**
     * Strikes counted on a switch until it reaches params[1].
     */
    public int stepCounter;
    public boolean triggered;
    public int zoneType;
    public int zoneMode;

    /**
     * Record fields 9-12, so params[3] holds the variant that also picks the starting action.
     */
    private final short[] params = new short[4];
    private final short[] attackRect = new short[4];
    /**
     * Player actions 3-5 are the attack chain and 6-8 the three skills; enemies use 0 idle, 1 walk
     * and the E_ values.
     */
    private int action;
    private int frame;
    private int frameTicks;
    private boolean looping;
    /**
     * -1 when no move table runs; the player and enemies then fall under gravity in moveStep.
     */
    private int moveIndex = -1;
    private int moveStep;
    /**
     * Player only: frames of invincibility after a hit (30) or a revive (60), and the death
     * counter while dead.
     */
    private int timer;
    /**
     * Enemy frames left before it may attack again, reloaded from column 5 after each attack.
     */
    private int cooldown;
    private boolean nextAttack;
    private boolean onGround;
    /**
     * The swing value that last hit this actor; struck and hitEnemies compare it with swing.
     */
    private int lastSwing;
    /**
     * Set once an enemy attack reaches the player, so one attack deals damage only once.
     */
    private boolean landed;
    private int shownDamage;
    /**
     * Frames left to show shownDamage; an enemy is not removed until it reaches zero.
     */
    private int damageTimer;

    /**
     * Builds an actor from a level record: 0 type, 1 x, 2 y, 3 layer, 4 id, 5-8 area rect (left,
     * top, right, bottom), 9-11 type parameters, 12 variant.
     */
    public Actor(short[] record) {
        // x seeds posX, spawnX and trackX alike, and y seeds posY and spawnY.
        type = record[0];
        posX = spawnX = trackX = record[1];
        posY = spawnY = record[2];
        layer = record[3];
        id = record[4];
        areaRect = new short[]{record[5], record[6], record[7], record[8]};
        System.arraycopy(record, 9, params, 0, 4);
        // Types past the end of the animation table pass -1 instead of indexing out of range.
        animation = GameScreen.getAnimation(type < Drawable.typeAnimations.length ? Drawable.typeAnimations[type] : -1);
        // Enemies take full, maximum and delayed hp from column 0 of their move row, and wait
        // inactive when their first parameter is 1.
        if (kind() >= 0) {
            hp = maxHp = delayedHp = param(0);
            inactive = params[0] == 1;
        } else if (type == 60) {
            zoneType = params[0];
            zoneMode = params[1];
        }
        // The player and enemies take their body box from the animation frame; every other type
        // uses its area rect as its body.
        if (type == 0 || kind() >= 0) {
            updateBody();
        } else {
            System.arraycopy(areaRect, 0, bodyRect, 0, 4);
        }
        // Starts on the record's variant action, looping and from frame 0.
        setAction(record[12], true, true);
    }

    // Enemy kind: the row of GameScreen.moveParams for this type, or -1
    private int kind() {
        // Types 22 and 23 share row 5, so they fight with the same values.
        switch (type) {
            case 10:
                return 0;
            case 11:
                return 1;
            case 12:
                return 2;
            case 20:
                return 3;
            case 21:
                return 4;
            case 22:
            case 23:
                return 5;
            default:
                return -1;
        }
    }

    // hp, attack, speed, sight, reach, cooldown, money, weight
    private int param(int index) {
        return GameScreen.moveParams[kind()][index];
    }

    /** Full health and energy, no combo; the counts of hearts and energy slots set the maxima. */
    public static void resetStatics() {
        // refreshStats runs first so health and energy refill to the new maxima.
        refreshStats();
        health = maxHealth;
        energy = maxEnergy;
        comboCount = 0;
        comboTimer = 0;
        invincible = false;
    }

    public static void refreshStats() {
        // Each heart is worth 40 health and each slot 20 energy: 3 hearts and 2 slots give 120 and
        // 40, the starting values.
        maxHealth = heartCount * 40;
        maxEnergy = energySlots * 20;
        // Lowering the maxima also clamps the current values down.
        if (health > maxHealth) {
            health = maxHealth;
        }
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    public static void addHealth(int amount, boolean hurt) {
        // Clamped into 0..maxHealth; e.g. health 30 with amount -50 gives 0, which updatePlayer
        // takes as death.
        health = Math.max(0, Math.min(maxHealth, health + amount));
        if (hurt) {
            GameScreen.hitFlashFrames = 6;
        }
    }

    /** The flag matches addHealth's; a change of energy shows nothing. */
    public static void addEnergy(int amount, boolean show) {
        energy = Math.max(0, Math.min(maxEnergy, energy + amount));
    }

    // The energy each skill costs at its level
    private static int[] skillCosts() {
        // Each skill's cost is read from its own table at its own level.
        return new int[]{UpgradeTables.skill1Energy[skill1Level], UpgradeTables.skill2Energy[skill2Level], UpgradeTables.skill3Energy[skill3Level]};
    }

    // Skill icon states: 0 ready, 1 short of energy, 2 just used, 3 just became short
    private static void updateSkillIcons(int[] costs) {
        // Only two changes happen here: ready turns short once energy drops below the cost, and
        // short turns ready once energy reaches it again; states 2 and 3 are not changed here.
        int[] states = {GameScreen.skill1State, GameScreen.skill2State, GameScreen.skill3State};
        for (int skill = 0; skill < 3; skill++) {
            if (states[skill] == 0 && energy < costs[skill]) {
                setSkillIcon(skill, 3);
            } else if (states[skill] == 1 && energy >= costs[skill]) {
                setSkillIcon(skill, 0);
            }
        }
    }

    /**
     * Every state change also restarts that icon's frame at 0.
     */
    private static void setSkillIcon(int skill, int state) {
        if (skill == 0) {
            GameScreen.skill1State = state;
            GameScreen.skill1Frame = 0;
        } else if (skill == 1) {
            GameScreen.skill2State = state;
            GameScreen.skill2Frame = 0;
        } else {
            GameScreen.skill3State = state;
            GameScreen.skill3Frame = 0;
        }
    }

    public void update() {
        if (type == 0) {
            updatePlayer();
        } else if (kind() >= 0) {
            updateEnemy();
        } else if (type == 71) {
            // Phase 0 gates the chest so touching or striking it opens it only once.
            if (phase == 0 && (touches(this) || struck(this))) {
                phase = 1;
                setAction(1, false, true);
                // Marks the level's chest as found, then sets the reward's bit: parameter 0 of 0
                // picks the skill bits, anything else the item bits, with parameter 1 as the bit.
                Sound.setBit(levelFlags, GameScreen.level, true);
                Sound.setBit(params[0] == 0 ? skills : items, params[1], true);
                bonusFlag = true;
                GameScreen.queueMessage(GameScreen.texts[0].strings[params[0] == 0 ? ShopTables.skillEntries[params[1]][0] : Drawable.itemEntries[params[1]][1]]);
                checkAchievements();
                GameScreen.unlockAchievement(-1);
            }
        } else if (!triggered && (type == 1 && GameScreen.killTarget == 0 || type == 2 || type == 60) && touches(this)
                // a camera zone starts once the player is clear of the wall columns that enterZone raises at its left edge
                && (type != 60 || GameScreen.player.bodyRect[0] >= areaRect[0] + 14)) {
            // The exit and a camera zone stay triggered; an event trigger only marks itself
            // inactive. The exit opens only while no kill quota is pending.
            triggered = type == 1 || type == 60;
            inactive = type == 2;
            if (type == 1) {
                GameScreen.setState(23);
            } else if (type == 2) {
                if (params[0] != 0) {
                    GameScreen.dialogVisible = true;
                    GameScreen.dialogTextIndex = params[0];
                    GameScreen.dialogHeight = 0;
                }
                if (params[1] != 0) {
                    GameScreen.areaNameIndex = params[1];
                }
            } else {
                // The zone records the kill count now as its base and takes its quota from
                // parameter 2.
                GameScreen.enterZone(this);
                GameScreen.killBase = statKills;
                GameScreen.killTarget = params[2];
                for (int index = 0; index < GameScreen.actorCount; index++) {
                    Actor actor = GameScreen.actors[index];
                    // Wakes every enemy whose x lies inside the zone's left and right edges, so
                    // the quota can be met.
                    if (actor != null && actor.kind() >= 0 && actor.posX >= areaRect[0] && actor.posX <= areaRect[2]) {
                        actor.inactive = false;
                    }
                }
            }
        } else if (type == 60 && triggered && !inactive && statKills - GameScreen.killBase >= GameScreen.killTarget) {
            // Ends the zone once kills since entry reach the quota: base 12 and quota 5 end it at
            // statKills 17.
            GameScreen.leaveZone();
            GameScreen.killTarget = 0;
            inactive = true;
        }
        animate();
    }

    /** Scenery and the doors, switches and locks below layer 100 think here. */
    public void think() {
        // An opening door switches to open once it reaches the last frame of action 1; from then
        // on solid no longer blocks it.
        if (type == 3 && phase == 1 && frame == animation.getAnchorType(1) - 1) {
            phase = 2;
            setAction(2, true, true);
        } else if (type == 4 && !triggered && struck(this) && ++stepCounter >= params[1]) {
            triggered = true;
            setAction(1, true, true);
            GameScreen.shake(4);
            openDoor(params[0]);
        } else if (type == 5 && phase == 2 && !GameScreen.isKeyPressed(KEY_ATTACK)) {
            // opened a frame after the key that asked for it, so that key does not confirm it
            phase = 1;
            DigitPuzzle.start(params[0], params[1]);
        } else if (type == 5 && phase == 1 && DigitPuzzle.state == 0) {
            // Runs once the puzzle is back to state 0: a solved puzzle opens door params[2], a
            // failed one shows a message.
            phase = 0;
            if (DigitPuzzle.solved) {
                triggered = true;
                openDoor(params[2]);
            } else {
                GameScreen.queueMessage(GameScreen.texts[0].strings[244]);
            }
        }
    }

    private static void openDoor(int doorId) {
        // An id with no actor opens nothing.
        Actor door = GameScreen.findActor(doorId);
        if (door != null) {
            door.setOpen(true);
        }
    }

    public void move() {
        animate();
    }

    public void draw() {
        // Type 40 is never drawn here, nor is an actor without an animation.
        if (animation == null || type == 40) {
            return;
        }
        // While invincible the player blinks: frames where timer has bit 1 set are skipped, two
        // shown and two hidden, but never while dead.
        if (type == 0 && timer > 0 && (timer & 2) != 0 && action != DEAD) {
            return;
        }
        int x = posX - GameScreen.cameraX;
        int y = posY - GameScreen.cameraY;
        // Ground repeats its frame every 28 pixels across the area, drawing only the tiles that
        // overlap the 176 pixels right of cameraX.
        if (type == 41) {
            for (int left = areaRect[0]; left < areaRect[2]; left += 28) {
                if (left + 28 > GameScreen.cameraX && left < GameScreen.cameraX + 176) {
                    animation.drawEntry(graphics, action, 0, left - GameScreen.cameraX, areaRect[1] - GameScreen.cameraY, 0, 0, 0);
                }
            }
            return;
        }
        animation.drawEntry(graphics, action, frame, x, y, facingLeft ? 1 : 0, 0, 0);
    }

    /** The damage an enemy took, shown over it for a moment. */
    public void drawOverlay() {
        if (damageTimer > 0) {
            damageTimer--;
            // The number starts 12 pixels above the body's top, offset by damageTimer - 10, and
            // rises one pixel a frame. A crit's 30 frames begin 20 lower and use style 1 for the
            // first 10.
            GameScreen.drawNumber(graphics, shownDamage, posX - GameScreen.cameraX, bodyRect[1] - GameScreen.cameraY - 12 - (10 - damageTimer), 17, damageTimer > 20 ? 1 : 0);
        }
    }

    public void destroy() {
        animation = null;
        attachment = null;
        owner = null;
    }

    public void deactivate() {
        inactive = true;
    }

    /** Back to standing: no move, hurt, attack or death under way. */
    public void resetState() {
        moveIndex = -1;
        timer = 0;
        cooldown = 0;
        nextAttack = false;
        velocityX = 0;
        velocityY = 0;
        updateBody();
    }

    public void setAction(int newAction, boolean loop, boolean restart) {
        // The same action without restart keeps its frame and only changes looping, so walking or
        // idling set every frame keeps animating.
        if (newAction != action || restart) {
            action = newAction;
            frame = 0;
            frameTicks = 0;
        }
        looping = loop;
    }

    public void setOpen(boolean open) {
        // Opening plays action 1 once and think then moves the door to phase 2; closing loops
        // action 0.
        phase = open ? 1 : 0;
        setAction(open ? 1 : 0, !open, true);
    }

    private boolean actionDone() {
        // Done once the last frame has shown for at least one tick; no animation counts as done at
        // once.
        return animation == null || frame >= animation.getAnchorType(action) - 1 && frameTicks >= 1;
    }

    private void animate() {
        if (animation == null || action >= animationActions()) {
            return;
        }
        // A frame lasts two ticks: a four-frame action ends after eight. Without looping the last
        // frame holds while frameTicks keeps rising.
        if (++frameTicks >= 2) {
            if (frame < animation.getAnchorType(action) - 1) {
                frame++;
                frameTicks = 0;
            } else if (looping) {
                frame = 0;
                frameTicks = 0;
            }
        }
    }

    private int animationActions() {
        // No anchor table means no actions, so animate does nothing.
        return animation.anchorStarts == null ? 0 : animation.anchorStarts.length;
    }

    private void updateBody() {
        if (animation == null) {
            return;
        }
        // An action beyond the animation's table falls back to action 0's box; box 0 here, box 1
        // in attackBox.
        animation.computeEntryRect(bodyRect, action < animationActions() ? action : 0, frame, 0, facingLeft ? 1 : 0, 0, 0);
        toLevel(bodyRect);
    }

    // From a rect around the actor's origin to level coordinates
    private void toLevel(short[] rect) {
        rect[0] += posX;
        rect[1] += posY;
        rect[2] += posX;
        rect[3] += posY;
    }

    // The attack box of the current frame, in level coordinates; false when the frame has none
    private boolean attackBox() {
        animation.computeEntryRect(attackRect, action, frame, 1, facingLeft ? 1 : 0, 0, 0);
        // A zero-width box means the frame carries no attack.
        if (attackRect[2] == attackRect[0]) {
            return false;
        }
        toLevel(attackRect);
        return true;
    }

    private static boolean touches(Actor area) {
        return GameScreen.player != null && Sound.intersects(GameScreen.player.bodyRect, area.areaRect);
    }

    // Whether the player's current swing reaches the area and has not hit it yet
    private static boolean struck(Actor target) {
        Actor player = GameScreen.player;
        // Only the player's attack chain and skills (actions 3-8) strike, and a target already hit
        // by this swing is passed over.
        if (player == null || player.action < ATTACK || player.action >= HURT || target.lastSwing == swing || !player.attackBox()
                || !Sound.intersects(player.attackRect, target.areaRect)) {
            return false;
        }
        // Marks the target, so later calls in the same swing return false.
        target.lastSwing = swing;
        return true;
    }

    private static boolean solid(int x, int y) {
        // Tiles are 14 pixels; negative coordinates become -1 because integer division would round
        // -5 to column 0.
        if (GameScreen.getTile(x < 0 ? -1 : x / 14, y < 0 ? -1 : y / 14) != 0) {
            return true;
        }
        for (int index = 0; index < GameScreen.actorCount; index++) {
            Actor door = GameScreen.actors[index];
            // Doors block inside their area until they reach phase 2.
            if (door != null && door.type == 3 && door.phase != 2 && x >= door.areaRect[0] && x < door.areaRect[2]
                    && y >= door.areaRect[1] && y < door.areaRect[3]) {
                return true;
            }
        }
        return false;
    }

    /** Moves by dx, dy against solid tiles and closed doors, then falls unless on the ground. */
    private void travel(int dx, int dy) {
        // posX is the body's centre and posY its feet; half reaches one pixel inside the body's
        // side.
        int half = (bodyRect[2] - bodyRect[0]) / 2 - 1;
        // Negative: the offset from the feet up to two pixels below the body's top.
        int top = bodyRect[1] - posY + 2;
        int startX = posX;
        int startY = posY;
        int step = dx < 0 ? -1 : 1;
        // Moves one pixel at a time so a wall stops it exactly, testing the column just past the
        // body at feet, head and middle height. A dx of 4 with a wall 2 pixels off moves 2.
        for (int moved = 0; moved != dx; moved += step) {
            int edge = posX + step * (half + 1);
            if (solid(edge, posY - 1) || solid(edge, posY + top) || solid(edge, posY + top / 2)) {
                break;
            }
            posX += step;
        }
        step = dy < 0 ? -1 : 1;
        // Only a blocked downward step sets onGround; an upward bump leaves it false.
        onGround = false;
        for (int moved = 0; moved != dy; moved += step) {
            // Falling tests the row at the feet, rising the row at the head.
            int edge = step > 0 ? posY : posY + top - 1;
            if (solid(posX - half, edge) || solid(posX + half, edge)) {
                onGround = step > 0;
                break;
            }
            posY += step;
        }
        // A zero or downward dy that was never blocked still checks the row under the feet, so a
        // standing actor stays grounded.
        if (!onGround && dy >= 0) {
            onGround = solid(posX - half, posY) || solid(posX + half, posY);
        }
        // Velocities hold the pixels actually moved, which moveStep uses to build up falling
        // speed.
        velocityX = posX - startX;
        velocityY = posY - startY;
        trackX = posX;
        updateBody();
    }

    // Starts moving along one of the move tables (0 jump, 1 knockback, 2 dash, 3 enemy knockback)
    private void startMove(int table) {
        // Restarts at step 0 even when the same table is running.
        moveIndex = table;
        moveStep = 0;
    }

    // Moves one step of the running move table, or falls, plus walk pixels sideways
    private void moveStep(int walk) {
        // Walk pixels are added to whatever the table or the fall gives.
        int dx = walk;
        int dy;
        if (moveIndex >= 0) {
            short[][] move = GameScreen.moveTable[moveIndex];
            // Jump and dash rows move toward the way the actor faces; knockback tables 1 and 3
            // move the other way.
            dx += facingLeft == (moveIndex == 1 || moveIndex == 3) ? move[0][moveStep] : -move[0][moveStep];
            dy = move[1][moveStep];
            // Row 2 marks a table's last step; 50 steps end it regardless.
            if (move[2][moveStep] == 1 || ++moveStep >= 50) {
                moveIndex = -1;
            }
        } else {
            // A grounded actor pushes 1 pixel down to keep contact; in the air speed grows by 1
            // each frame up to 10, e.g. 0, 1, 2 ... 10.
            dy = onGround ? 1 : Math.min(10, velocityY + 1);
        }
        travel(dx, dy);
    }

    private void updatePlayer() {
        // Checked before anything else, so the player does nothing until the full version is
        // owned.
        if (playTime == 0 && GameScreen.level >= 1 && GameScreen.level <= 5 && !GameScreen.fullVersionUnlocked) {
            // 试玩版: 第二章起要先购买完整版
            GameScreen.smsItemIndex = 0;
            GameScreen.setState(80);
            return;
        }
        if (Cache.timed && GameScreen.countdown == 0) {
            // 倒计时到零
            health = 0;
        }
        // A kill quota set outside a camera zone is dropped once met, which frees the level exit.
        if (GameScreen.killTarget > 0 && GameScreen.cameraZone == null && statKills - GameScreen.killBase >= GameScreen.killTarget) {
            GameScreen.killTarget = 0;
        }
        if (health <= 0) {
            Cache.timed = false;
            if (action != DEAD) {
                setAction(DEAD, false, true);
                moveIndex = -1;
                timer = 0;
            } else if (++timer == 20) {
                if (GameScreen.remainingRevives > 0) {
                    GameScreen.remainingRevives--;
                    GameScreen.saveFreewap();
                    health = maxHealth;
                    setAction(IDLE, true, true);
                    // A revive restores full health and gives 60 frames of invincibility.
                    timer = 60;
                } else if (!GameScreen.soundDisabled) {
                    GameScreen.smsItemIndex = 1;
                    GameScreen.setState(80);
                    // Back to 19 so the next frame reaches 20 again and repeats the check after
                    // the offer screen.
                    timer = 19;
                } else {
                    retryCount++;
                    GameScreen.setState(24);
                }
            }
            animate();
            moveStep(0);
            return;
        }
        if (timer > 0) {
            timer--;
        }
        invincible = timer > 0;
        // One energy point every 8 frames.
        if ((GameScreen.frameCounter & 7) == 0) {
            addEnergy(1, false);
        }
        int[] costs = skillCosts();
        updateSkillIcons(costs);
        if (comboTimer > 0 && --comboTimer == 0) {
            if (comboCount > 1) {
                statCombos++;
            }
            comboCount = 0;
        }
        // Keys count only with no busy script, open pager or digit puzzle, and while canMove is
        // set.
        boolean controls = GameScreen.controlsEnabled && !Cache.isBusy() && !TextPager.active && DigitPuzzle.state == 0 && canMove;
        int walk = 0;
        if (action == HURT) {
            if (moveIndex < 0) {
                setAction(IDLE, true, true);
            }
        } else if (action >= ATTACK) {
            // Pressing attack during the first two chain steps (actions 3 and 4) queues the next,
            // so the chain ends at action 5 and skills never chain.
            if (controls && GameScreen.isKeyPressed(KEY_ATTACK) && action < ATTACK + 2) {
                nextAttack = true;
            }
            // Hits are tested every frame of an attack; swing and lastSwing keep it to one hit per
            // enemy.
            if (attackBox()) {
                hitEnemies();
            }
            if (actionDone()) {
                if (nextAttack) {
                    nextAttack = false;
                    // A chained step is a new swing, so it can hit the same enemies again.
                    swing++;
                    setAction(action + 1, false, true);
                } else {
                    setAction(IDLE, true, true);
                }
            }
        } else if (controls) {
            // Left wins when both directions are held; walking is 4 pixels a frame.
            if (GameScreen.isKeyHeld(KEY_LEFT) || GameScreen.isKeyPressed(KEY_LEFT)) {
                facingLeft = true;
                walk = -4;
            } else if (GameScreen.isKeyHeld(KEY_RIGHT) || GameScreen.isKeyPressed(KEY_RIGHT)) {
                facingLeft = false;
                walk = 4;
            }
            if (GameScreen.isKeyPressed(KEY_JUMP) && onGround) {
                startMove(0);
            }
            if (GameScreen.isKeyPressed(KEY_ATTACK) && canAttack) {
                // Attack next to an unsolved lock asks for its puzzle instead of swinging; with
                // several locks touched, the last one found in the list wins.
                Actor lock = null;
                for (int index = 0; index < GameScreen.actorCount; index++) {
                    Actor actor = GameScreen.actors[index];
                    if (actor != null && actor.type == 5 && !actor.triggered && touches(actor)) {
                        lock = actor;
                    }
                }
                if (lock != null) {
                    lock.phase = 2;
                } else {
                    swing++;
                    setAction(ATTACK, false, true);
                }
            }
            // Skills start only if no attack began this frame, paying their energy cost at once;
            // skill 1 also dashes with table 2.
            for (int skill = 0; skill < 3 && action < ATTACK && canAttack; skill++) {
                if (GameScreen.isKeyPressed(KEY_SKILLS[skill]) && energy >= costs[skill]) {
                    addEnergy(-costs[skill], false);
                    setSkillIcon(skill, 2);
                    swing++;
                    setAction(SKILL + skill, false, true);
                    if (skill == 1) {
                        startMove(2);
                    }
                }
            }
            if (action < ATTACK) {
                // Restart is false so the walk or idle cycle continues rather than restarting each
                // frame.
                setAction(moveIndex == 0 || !onGround ? JUMP : walk != 0 ? WALK : IDLE, true, false);
            }
        }
        // No walking during an attack or skill; a dash or knockback table still moves the player.
        moveStep(action >= ATTACK && action < HURT ? 0 : walk);
        animate();
    }

    /** The player's swing hits every enemy and switch it reaches once: damage, crit, combo. */
    private void hitEnemies() {
        // Enemies still waiting for their zone are skipped unless respawned.
        for (int index = 0; index < GameScreen.actorCount; index++) {
            Actor enemy = GameScreen.actors[index];
            // an enemy still waiting for its camera zone can't be hit, so the zone's kill target stays within reach
            if (enemy == null || enemy.kind() < 0 || enemy.hp <= 0 || enemy.lastSwing == swing || enemy.inactive && !enemy.respawned
                    || !Sound.intersects(attackRect, enemy.bodyRect)) {
                continue;
            }
            enemy.lastSwing = swing;
            int damage;
            // Skills deal their table's power at their own level.
            if (action >= SKILL) {
                int[][] power = {UpgradeTables.skill1Power, UpgradeTables.skill2Power, UpgradeTables.skill3Power};
                damage = power[action - SKILL][action == SKILL ? skill1Level : action == SKILL + 1 ? skill2Level : skill3Level];
            } else {
                // Each chain step adds 2: with attack value 10, the third hit (action 5) deals 14.
                damage = UpgradeTables.attackValues[weaponLevel] + (action - ATTACK) * 2;
            }
            // Crit when the roll is at most the weapon's crit rate; it doubles damage after the
            // chain bonus.
            boolean critical = Sound.random(1, 100) <= UpgradeTables.critRates[weaponLevel];
            if (critical) {
                damage *= 2;
            }
            enemy.hurt(damage, !facingLeft, critical);
            statHits++;
            comboCount++;
            comboTimer = 30;
            if (comboCount > bestCombo) {
                bestCombo = comboCount;
            }
            // Each hit also restores one energy point.
            addEnergy(1, false);
            checkAchievements();
        }
    }

    private static void checkAchievements() {
        boolean allItems = true;
        for (int item = 0; item < Drawable.itemEntries.length; item++) {
            allItems &= Sound.isBitSet(items, item);
        }
        boolean allSkills = true;
        for (int skill = 0; skill < ShopTables.skillEntries.length; skill++) {
            allSkills &= Sound.isBitSet(skills, skill);
        }
        // Bits 6-10: combo of 100, 100 kills, all items, all skills, weapon level 8 or higher.
        boolean[] met = {bestCombo >= 100, statKills >= 100, allItems, allSkills, weaponLevel >= 8};
        for (int index = 0; index < met.length; index++) {
            // Only unset bits unlock, so each achievement fires once.
            if (met[index] && !Sound.isBitSet(achievements, 6 + index)) {
                GameScreen.unlockAchievement(6 + index);
            }
        }
    }

    // An enemy takes damage from the player, pushed away from fromLeft's side
    private void hurt(int damage, boolean fromLeft, boolean critical) {
        hp -= damage;
        shownDamage = damage;
        // Crits keep their number up 30 frames instead of 20.
        damageTimer = critical ? 30 : 20;
        GameScreen.targetActor = this;
        inactive = false;
        facingLeft = fromLeft;
        // hp stops at 0; the kill counts, pays the row's money column and starts the death action.
        if (hp <= 0) {
            hp = 0;
            statKills++;
            money += param(6);
            setAction(E_DEAD, false, true);
            checkAchievements();
        } else {
            setAction(E_HURT, false, true);
            // Only enemies with a weight below 2 are knocked back.
            if (param(7) < 2) {
                startMove(3);
            }
        }
    }

    private void updateEnemy() {
        // A respawned enemy comes back with full hp, no move, cooldown or velocity, idling.
        if (respawned) {
            respawned = false;
            hp = delayedHp = maxHp;
            resetState();
            setAction(0, true, true);
        }
        // delayedHp trails hp down by 2 per frame: from 20 to 12 it takes 4 frames.
        if (delayedHp > hp) {
            delayedHp = Math.max(hp, delayedHp - 2);
        }
        if (hp <= 0) {
            // Removed only after the death animation ends, delayedHp reaches 0 and the damage
            // number is gone.
            if (actionDone() && delayedHp <= 0 && damageTimer == 0) {
                GameScreen.removeActor(this);
            }
            animate();
            return;
        }
        Actor player = GameScreen.player;
        // Positive when the player is to the right.
        int distance = player.posX - posX;
        if (cooldown > 0) {
            cooldown--;
        }
        int walk = 0;
        if (action == E_HURT) {
            if (actionDone() && moveIndex < 0) {
                setAction(0, true, true);
            }
        } else if (action == E_ATTACK) {
            // The first attack frame whose box meets the player deals the row's attack value, once
            // per attack.
            if (attackBox() && !landed && Sound.intersects(attackRect, player.bodyRect)) {
                landed = true;
                player.takeHit(param(1), !facingLeft);
            }
            if (actionDone()) {
                setAction(0, true, true);
                // The cooldown starts only after the attack animation ends.
                cooldown = param(5);
            }
        } else if (health > 0) {
            facingLeft = distance < 0;
            // Attacks when within reach plus 8 pixels and less than 30 pixels off vertically;
            // waits idle while cooling down.
            if (Sound.abs(distance) <= param(4) + 8 && Sound.abs(player.posY - posY) < 30) {
                if (cooldown == 0) {
                    landed = false;
                    setAction(E_ATTACK, false, true);
                } else {
                    setAction(0, true, false);
                }
            } else if (Sound.abs(distance) <= param(3)) {
                // Chases within sight at the row's speed; beyond it, idles. Once the player is
                // dead no branch runs.
                walk = distance < 0 ? -param(2) : param(2);
                setAction(1, true, false);
            } else {
                setAction(0, true, false);
            }
        }
        moveStep(walk);
        animate();
    }

    /** The player is hit: damage less defence, invincible frames, knockback and shake. */
    private void takeHit(int attack, boolean fromLeft) {
        // Hits during invincibility or after death are ignored.
        if (invincible || health <= 0) {
            return;
        }
        // Defence subtracts but at least 1 gets through: attack 10 against defence 12 deals 1.
        addHealth(-Math.max(1, attack - UpgradeTables.defenseValues[armorLevel]), true);
        hitsTaken++;
        // 30 frames of invincibility, during which the player blinks.
        timer = 30;
        invincible = true;
        facingLeft = fromLeft;
        nextAttack = false;
        setAction(HURT, false, true);
        // Any queued chain attack is cancelled and knockback table 1 pushes the player back.
        startMove(1);
        GameScreen.shake(-3);
    }
}
