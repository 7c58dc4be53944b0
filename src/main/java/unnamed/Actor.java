package unnamed;

import javax.microedition.lcdui.Graphics;

// 关卡中的物件: 主角, 敌人, 区域, 场景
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
    // 存档中的位组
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

    public int type;
    public int id;
    public int layer;
    public int posX;
    public int posY;
    public int spawnX;
    public int spawnY;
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
    public int phase;
    public int stepCounter;
    public boolean triggered;
    public int zoneType;
    public int zoneMode;

    /**
     * Builds an actor from a level record: 0 type, 1 x, 2 y, 3 layer, 4 id, 5-8 area rect (left,
     * top, right, bottom), 9-11 type parameters, 12 variant.
     */
    public Actor(short[] record) {
        type = record[0];
        posX = spawnX = trackX = record[1];
        posY = spawnY = record[2];
        layer = record[3];
        id = record[4];
        areaRect = new short[]{record[5], record[6], record[7], record[8]};
        animation = GameScreen.getAnimation(type < Drawable.typeAnimations.length ? Drawable.typeAnimations[type] : -1);
    }

    public static void resetStatics() {
    }

    public static void refreshStats() {
    }

    public static void addHealth(int amount, boolean show) {
    }

    public static void addEnergy(int amount, boolean show) {
    }

    public void update() {
    }

    public void think() {
    }

    public void move() {
    }

    public void draw() {
    }

    public void drawOverlay() {
    }

    public void destroy() {
    }

    public void deactivate() {
    }

    public void resetState() {
    }

    public void setAction(int action, boolean loop, boolean restart) {
    }

    public void setOpen(boolean open) {
    }
}
