package unnamed;

// 关卡脚本
public final class Cache {

    public static boolean active;

    public static void load(byte[] script) {
    }

    public static void update() {
    }

    public static boolean isBusy() {
        return false;
    }

    public static void clear() {
        active = false;
    }
}
